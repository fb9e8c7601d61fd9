/*
 * Reads the name, url and email attributes, all required, from an XML element and serves them
 * through ProviderInfo. The url is returned as the product name and the email as the contact.
 */
package com.miretra.flavor;

import com.miretra.util.xml.XmlUtil;

import org.jdom.Element;

public class Author implements ProviderInfo {

    public Author(Element author) {

        name = XmlUtil.getRequiredAttribute(author, "name").getValue();
        url = XmlUtil.getRequiredAttribute(author, "url").getValue();
        email = XmlUtil.getRequiredAttribute(author, "email").getValue();
    }


    public String getVendor() {
        return name;
    }


    public String getProductName() {
        return url;
    }


    public String getContact() {
        return email;
    }


    private final String name;

    private final String url;

    private final String email;
}
