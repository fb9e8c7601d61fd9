/*
 * Lists the hardware addresses of this machine's network interfaces. NetworkInterface is reached
 * through reflection, and each address is formatted as two uppercase hex digits per byte joined by
 * hyphens. For example, the bytes 10 and -1 become 0A-FF. LicenseFile.isValidMac compares a
 * license's MAC value against these strings, ignoring case.
 */
package com.miretra.util.license;

import com.miretra.logging.HeadwayLogger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * MacAddresses provides the Mac Addresses of the machine.
 * WARNING: Uses Java 1.6 or higher
 */
public class MacAddresses {
    
    /**
     * The String.format method, looked up on the first formatByte call and reused for every later
     * byte.
     */
    private static Method method;
    
    /**
     * @return mac addresses formatted as strings
     */
    public static String[] getMacAddresses() throws Exception {
        // The list holds only non-null raw addresses, so every slot of the array below gets
        // filled. If no interface reports an address, the result is an empty array.
        List macAddresses = collectInterfaces(false);
        
        String[] mac = new String[macAddresses.size()];
        
        for (int i = 0; i < mac.length; i++) {
            byte[] rawMac = (byte[]) macAddresses.get(i);
            if (rawMac != null) {
                mac[i] = formatAddress(rawMac);
            }
        }
        return mac;
    }
    
    /**
     * @return -- all of the MAC addresses of all the interfaces
     * @throws Exception
     */
    private static List collectInterfaces(boolean print) throws Exception {
        List rawMacAddresses = new ArrayList();
        
        
        // reflectively load classes for Java 1.6 or greater
        Class interfaceClass = Class.forName("java.net.NetworkInterface");
        
        Method getNetworkInterfaces = interfaceClass.getMethod("getNetworkInterfaces");
        Method getHardwareAddress = interfaceClass.getMethod("getHardwareAddress");
        Method getDisplayName = interfaceClass.getMethod("getDisplayName");
        
        Enumeration interfaces = (Enumeration) getNetworkInterfaces.invoke(null);
        while(interfaces.hasMoreElements()) {
            Object nextElement = interfaces.nextElement();
            byte[] rawMac = (byte[]) getHardwareAddress.invoke(nextElement);

            // Interfaces that report no hardware address are left out of the result.
            if(rawMac != null) {
                rawMacAddresses.add(rawMac);
                if (print) {
                    HeadwayLogger.info("  ");
                    HeadwayLogger.info(formatAddress(rawMac));
                    HeadwayLogger.info("   // ");
                    HeadwayLogger.info(getDisplayName.invoke(nextElement));
                    HeadwayLogger.info();
                }
            }
        } 
        return rawMacAddresses;
    }
    
    /**
     * String format an array of bytes
     * @param rawMac
     * @return
     */
    public static String formatAddress(byte[] rawMac) {
        StringBuffer sb = new StringBuffer();
        for(int k = 0; k < rawMac.length; k++) {
            if(k > 0)
                sb.append('-');
            sb.append(formatByte(rawMac[k]));
        }
        return sb.toString();
    }
    
    /**
     * Formats a byte as two hex digits, calling String.format reflectively.
     */
    static String formatByte(byte b) {
        try {
            if (method == null) {
                Class stringClass = String.class;
                method = stringClass.getMethod("format", new Class[]{String.class, Object[].class});
            }
            // %1$02X pads to two uppercase hex digits, and a negative byte prints as its unsigned
            // value, so -1 becomes FF. The inner Object[] is the varargs array passed to format.
            Object[] args = new Object[] {"%1$02X", new Object[] {new Byte(b)}};
            String s = (String) method.invoke(null, args);
            return s;
        } catch (Exception e) {
            // Reflection failures are rethrown unchecked, so they propagate through
            // getMacAddresses to callers such as isValidMac.
            throw new RuntimeException(e);
        }
    }
    
    public static void printMacAddresses(String[] args) throws Exception {
        try {
            HeadwayLogger.info("Listing mac addresses: ");
            // Passing true logs each address together with the interface's display name. Any
            // failure is logged here rather than thrown.
            collectInterfaces(true);
            HeadwayLogger.info("Done. Bye bye");
        }
        catch(Exception e) {
            HeadwayLogger.info("Whoops, something went wrong! Please ensure JRE version >= 1.6)");
            HeadwayLogger.info("Stack trace follows:");
            HeadwayLogger.logStackTrace(e);
        }
        
    }
    
   
}
