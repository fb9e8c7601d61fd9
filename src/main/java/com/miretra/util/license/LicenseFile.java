package com.miretra.util.license;

import com.miretra.logging.HeadwayLogger;
import com.miretra.util.PatternResolver;
import com.miretra.util.options.Options;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;

/**
 * Encapsulates information in a license file.
 * 
 */
public final class LicenseFile implements License {

	private final Options properties;
	private final MachineId hostKey;

	/**
	 * Create a license object from the options provided.
	 * 
	 * @param options
	 *            name-value pairs
	 */
	public LicenseFile(Options options) {
		this.properties = new Options(options);
		// Verify the vendor and the host key
		if (!"headway".equals(getProperty(VENDOR)))
			throw new BadLicenseException("Not a valid Headway license");
		String k = options.get(HOST);
		if (k == null) {
			this.hostKey = null;
		} else {
			try {
				this.hostKey = new MachineId(k);
			} catch (Exception ex) {
				throw new BadLicenseException("Invalid host key " + k);
			}
		}
	}
	
	public String getPublicKey() {
		return null;
	}
	
	public String getLicensee() {
		return this.properties.get(LICENSEE);
	}
	
	public String getVendor() {
		return this.properties.get(VENDOR);
	}

	public Calendar getExpiryDate() {
		return this.getDate(EXPIRES, true);
	}

	public String getExpiryText() {
		return this.formatDate(EXPIRES, true);
	}

	public Calendar getCreatedDate() {
		return this.getDate(CREATED, false);
	}

	public String getCreatedText() {
		return this.formatDate(CREATED, false);
	}
	
	/**
	 * Return all the property names in the license file.
	 */
	public String[] getPropertyNames() {
		return this.properties.keys();
	}
	
	public String getProperty(String key) {
		return this.properties.get(key);
	}
			
    public boolean hasHostKey() {
        return hostKey != null;
    }

    /**
	 * Check that the license's host key (if any) is valid for this machine.
	 * 
	 * @return true if the license is valid here
	 */
	public boolean isValidHost() {
		if (this.hostKey != null) {
			try {
				return this.hostKey.isValidForThisMachine();
			} catch (Exception ex) {
				throw new RuntimeException("Unexpected error validating host key (" + this.properties.get(HOST) + "). Please contact support");
			}
		}
		return true;
	}
	
	/**
	 * Check that the license's mac address (if any) is valid for this machine
	 * @return true if no mac address is given or one of this machine's addresses matches
	 * @throws Exception
	 */
	public boolean isValidMac() throws Exception {
		String macAddr;
		if((macAddr = this.properties.get(MAC)) != null) {
		    HeadwayLogger.info("Licensing is validating against the following MAC address: " + macAddr);
		    String[] macArray = MacAddresses.getMacAddresses();
		    HeadwayLogger.info("This machine has " + macArray.length + " MAC addresses ");
		    for(int i = 0; i < macArray.length; i++) {
		        HeadwayLogger.info("MAC address #" + i + " = " + macArray[i]);
		        if(macAddr.equalsIgnoreCase(macArray[i]))
		            return true;
		    }
		    HeadwayLogger.warning("Licensing: No MAC addresses match!");
		    return false;
		} else {
		    HeadwayLogger.info("Licensing (internal message) MAC address is null. Okay.");
		    return true;
		}
		
	}
        

	    /**
	     *  check the valid serial number information from the pattern
	     *  resolver. 
	     */
	    public boolean isValidSerial() {
	        String serial = this.properties.get(SERIAL);
	        if (serial != null) {
	        	if (serial.equalsIgnoreCase(PatternResolver.getDefault().getSerial())) {
	        		return true;
	        	} else {
	        		return false;
	        	}
	        }
	        return true;
	    }

	public boolean isExpired() {
		Calendar due = this.getExpiryDate();
		return due != null && due.before(Calendar.getInstance());
	}
	
	public boolean isNotYetValid() {
		Calendar due = this.getCreatedDate();
		return due != null && due.after(Calendar.getInstance());
	}

	/**
	 * Check that the given file's name matches the license's filename property.
	 */
	public boolean isValidFilename(File f, boolean fromPrefs) {
		String expectedFilename = this.properties.get(FILENAME);
		if (expectedFilename != null) {
			return expectedFilename.equals(f.getName());
        } else if (fromPrefs) {
			return true;
		} else {
			return false;
		}
	}
    
	private long parseLongProperty(String key) {
		String val = this.properties.get(key);
		if (val != null) {
			try {
				return Long.parseLong(val);
			} catch (NumberFormatException ex) {
				// format issue.
				throw new BadLicenseException("Non-numeric value for license property '" + key + "'");
			}
		}
		return -1;
	}
	
	/**
	 * Get a parsed calendar instance for the given date property.
	 */	
	public Calendar getDate(String key,boolean value) {
		Calendar c = null;
		long date = parseLongProperty(key);
		if (date >= 0) {
			c = Calendar.getInstance();
			c.setTimeInMillis(date);
			// Force the appropriate reference time within the date, since it is just a day.
			if (value) { 
				c.set(Calendar.HOUR_OF_DAY, 23);
				c.set(Calendar.MINUTE, 59);
				c.set(Calendar.SECOND, 59);
			} else {
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 1);
			}
		}
		return c;
	}

	/**
	 * Reformat a date in a defined property according to the current locale.
	 */
	public String formatDate(String key, boolean value) {
		Calendar c = getDate(key,value);
		return c == null ? null : DateFormat.getDateInstance().format(c.getTime());
	}

}
