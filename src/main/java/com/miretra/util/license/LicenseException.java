package com.miretra.util.license;

/**
 * Exception thrown when our license system throws an error of some sort.
 * Note that determination of the cause of the exception depends on an enumerated
 * set of reason codes.
 *  
 */
public class LicenseException extends Exception {

	/**
	 * no license file was found
	 */
    public static final int NOT_FOUND = 0;
    
    /**
     * license is not valid for this machine's id
     */
    public static final int INVALID_MACHINE = 1;
    
    /**
     * license duration expired
     */
    public static final int EXPIRED = 2;
    
    /**
     * error computing host machine's id
     */
    public static final int MACHINE_ID_ERROR = 3;
    
    /**
     * wrong language edition of product
     */
    public static final int WRONG_LANGUAGE = 4;
    
    /**
     * error reading license file
     */
    public static final int READ_ERROR = 5;
    
    /**
     * bad license filename
     */
    public static final int BAD_FILENAME = 6;
    
    /**
     * Unknown error.
     */
    public static final int UNKNOWN_ERROR = 7;
    
    /**
     * invalid mac address
     */
    public static final int INVALID_MAC = 8;
    
    /**
     * mac address computing error
     */
    public static final int MAC_ADDRESS_ERROR = 9;
    
    public static final int JAVA_VERSION_ERROR = 10;

    /**
     * the cause of the exception
     */
    public final int reason;
    
    /**
     * associated license, if applicable
     */
    public final License license;
    
    /**
     * Create a LicenseException based on its reason code.
     * 
     * @param l -- the license who's problem is reported by this exception
     * @param reason -- the problem
     */
    public LicenseException(License l, int reason) {
        super();
        this.license = l;
        this.reason = reason;
    }

    /**
     * Create a LicenseException based on its reason code with a message.
     * 
     * @param l -- the license who's problem is reported by this exception
     * @param reason -- the problem
     * @param message -- the exception message
     */
    public LicenseException(License l, int reason, String message) {
        super(message);
        this.license = l;
        this.reason = reason;
    }
    
    /**
     * Create a LicenseException based on its reason code with a message.
     * 
     * @param l -- the license who's problem is reported by this exception
     * @param reason -- the problem
     * @param message -- the exception message
     * @param cause -- the cause of the exception
     */
    public LicenseException(License l, int reason, String message, Throwable cause) {
        super(message, cause);
        this.license = l;
        this.reason = reason;
    }
    
    /**
     * Create a LicenseException based on its reason code (cause)
     * 
     * @param l -- the license who's problem is reported by this exception
     * @param reason -- the problem
     * @param cause -- the cause of the exception
     */
    public LicenseException(License l, int reason, Throwable cause) {
        super(cause);
        this.license = l;
        this.reason = reason;
    }

    /**
     * human readable representation
     */
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("Application License Problem: ");
        if (reason == NOT_FOUND)
            b.append("License file not found");
        else if (reason == INVALID_MACHINE)
            b.append("License is not valid for this machine (id)");   
        else if (reason == INVALID_MAC)
            b.append("License is not valid for this machine (mac address)");
        else if (reason == EXPIRED)
            b.append("License has expired");
        else if (reason == MACHINE_ID_ERROR)
            b.append("Error retrieving machine id");
        else if (reason == WRONG_LANGUAGE)
            b.append("License not valid for this language edition");
        else if (reason == READ_ERROR)
            b.append("Error reading license file");
        else if (reason == BAD_FILENAME)
            b.append("Bad license filename");
        else if (reason == MAC_ADDRESS_ERROR)
            b.append("Error obtaining mac address for this machine. Please upgrade if you are using a Java version less than 1.6" );
        else 
            if (reason == UNKNOWN_ERROR) {
                b.append("Unknow error. Please contact support for assistance.");
            }
        return b.toString();
    }
    
    /**
     * @see java.lang.Throwable#getMessage()
     */
    public String getMessage() {
        return this.toString();
    }
}
