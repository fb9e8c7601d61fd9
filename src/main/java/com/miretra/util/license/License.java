package com.miretra.util.license;

import java.util.Calendar;

/**
 * License details.
 */
public interface License {
    
	/**
	 * Property name for the licensee's name.
	 */
    public final String LICENSEE="licensee";
    
    
    /**
     * Property name for hostname - ie the machine the license is valid for.
     * This property is optional - if it is absent then the license will be
     * valid for any machine.
     */
    public final String HOST="host";

    /**
     * Property name for a mac address - ie the mac address the license is valid for.
     * This property is optional.
     */
    public final String MAC="mac";
    
    /**
     * Property name for a serial. An optional property. 
     * If it is present the serial must match or the
     * license is not valid.
     */
    public final String SERIAL="serial";
    
	/**
	 * Property name for the licensee expiry date. This property is optional.
	 */
    public final String EXPIRES="expires";
        
	/**
	 * Property name for the licensee created date. This property is optional.
	 */
    public final String CREATED="created";
    
    /**
     * Property name for the license file name.
     * Optional.
     */
    public final String FILENAME="filename";

    /**
     * Property name for the vendor
     */
    public final String VENDOR="vendor";
    
	/** Get the licensee property.
	 */
     public String getLicensee();
     
 	/** Get the vendor property.
 	 */
      public String getVendor();
    
	/** 
	 * Check that the license is valid for this host.
	 * @return true if the license is valid here
	 */
	public boolean isValidHost();
	
	/** 
	 * Check the license's serial against our serial.
	 * 
	 * @return true if matching or no serial provided
	 */
	public boolean isValidSerial();
	
	/**
	 * @return true if the license has expired
	 */
	public boolean isExpired();
	
	/**
	 * @return true if license isn't yet valid
	 */
	public boolean isNotYetValid();
    
	/** 
	 * Get the licensee's expiry date
	 * @return the expiry date, or null if non is applicable
	 */
	public Calendar getExpiryDate();
    
	/** 
	 * @return a formatted text version of the expiry date if present
	 */
	public String getExpiryText();
	
	/** 
	 * Get the licensee's created date
	 * @return the created date, or null if non is applicable
	 */
	public Calendar getCreatedDate();
	
	/** 
	 * @return a formatted text version of the created date if present
	 */
	public String getCreatedText();
    
	/** 
	 * @return an array of names of the license's properties
	 */
	public String[] getPropertyNames();

	/**
	 * Get the value of a property
	 * @return the requested value, or null if it is non-existent
	 */
	public String getProperty(String key);
	
	/**
	 * Get the public key for this license.
	 * 
	 * @return public key, or null if we're using the default one
	 */
	public String getPublicKey();
    
}
