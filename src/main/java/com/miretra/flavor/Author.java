package com.miretra.flavor;

import com.miretra.util.xml.XmlUtils;

import org.jdom.Element;

public class Author implements ProviderInfo {

    /**
     * name, url and email are all required attributes.
     */
    public Author(Element author) {

        name = XmlUtils.requireAttribute(author, "name").getValue();
        url = XmlUtils.requireAttribute(author, "url").getValue();
        email = XmlUtils.requireAttribute(author, "email").getValue();
    }


    public String getVendor() {
        return name;
    }


    /**
     * Returns the url attribute, not a product name.
     */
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
