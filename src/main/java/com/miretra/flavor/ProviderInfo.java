package com.miretra.flavor;

/**
 * Information about the flavor provider.  This is the entity that owns the
 * flavor and who you talk to if you have any questions about it.
 */
public interface ProviderInfo {

    /**
     * @return Vendor name
     */
    public String getVendor();

    /**
     * @return Product Name
     */
    public String getProductName();

    /**
     * @return Contact
     */
    public String getContact();
}
