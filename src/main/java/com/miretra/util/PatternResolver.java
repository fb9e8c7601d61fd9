package com.miretra.util;

import com.miretra.util.license.MacAddresses;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Tells which platform the program runs on and finds the values that identify this machine
 * (MAC, IP and host addresses, hardware and volume ids) for the machine id of a license. A value
 * that cannot be found is null.
 * <p>
 * These system properties steer the machine id: <code>machineid.property</code> gives the id
 * itself, <code>machineid.mac=true</code> prefers the MAC address, <code>machineid.alternate=true</code>
 * uses the alternate hardware id, <code>machineid.trace=true</code> prints lookup errors, and
 * <code>machineid.serial</code> is this installation's serial number.
 */
public class PatternResolver {

  private static final PatternResolver DEFAULT = new PatternResolver();

  private final String os = System.getProperty("os.name", "").toLowerCase();

  public static PatternResolver getDefault() {
    return DEFAULT;
  }

  public boolean isWindows() {
    return os.startsWith("windows");
  }

  public boolean isMac() {
    return os.startsWith("mac");
  }

  public boolean isUnixLike() {
    return !isWindows();
  }

  public boolean usePropertyId() {
    return getPropertyId() != null;
  }

  public String getPropertyId() {
    return System.getProperty("machineid.property");
  }

  public boolean useMacAddress() {
    return Boolean.getBoolean("machineid.mac");
  }

  public boolean useAlternateId() {
    return Boolean.getBoolean("machineid.alternate");
  }

  public boolean isTraceEnabled() {
    return Boolean.getBoolean("machineid.trace");
  }

  public String getSerial() {
    return System.getProperty("machineid.serial");
  }

  /**
   * @return the MAC addresses of all interfaces that have one, or null if they cannot be read
   */
  public String[] getMacAddresses() {
    try {
      return MacAddresses.getMacAddresses();
    }
    catch (Exception ex) {
      return null;
    }
  }

  /**
   * @return the MAC address of the interface that carries the local host's address
   */
  public String getApiMacAddress() {
    try {
      NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
      byte[] mac = ni == null ? null : ni.getHardwareAddress();
      return mac == null ? null : MacAddresses.formatAddress(mac);
    }
    catch (Exception ex) {
      return null;
    }
  }

  /**
   * @return the second MAC address of this machine, if it has two
   */
  public String getSecondaryMacAddress() {
    String[] macs = getMacAddresses();
    return macs != null && macs.length > 1 ? macs[1] : null;
  }

  /**
   * Reads the interface addresses that the system lists under /sys/class/net, for when Java shows
   * none.
   *
   * @return the first address that is not all zeros, or the all-zero address if there is none
   */
  public String getFallbackMacAddress() {
    File[] nets = new File("/sys/class/net").listFiles();
    if (nets != null) {
      java.util.Arrays.sort(nets);
      for (int i = 0; i < nets.length; i++) {
        try {
          BufferedReader r = new BufferedReader(new FileReader(new File(nets[i], "address")));
          try {
            String a = r.readLine();
            if (a != null && a.matches("[0-9a-fA-F:]{17}") && !a.matches("[0:]*"))
              return a.replace(':', '-').toUpperCase();
          }
          finally {
            r.close();
          }
        }
        catch (Exception ignore) {
        }
      }
    }
    return MacAddresses.formatAddress(new byte[6]);
  }

  /**
   * @return the serial number of the Windows system volume, or null elsewhere
   */
  public String getWinVolumeString() {
    if (!isWindows())
      return null;
    String line = lastLine(new String[] {"cmd", "/c", "vol", "C:"}, false);
    if (line == null)
      return null;
    int i = line.lastIndexOf(' ');
    return line.substring(i + 1).trim();
  }

  public String getDiskSerial() {
    return getWinVolumeString();
  }

  public String getHardwareId() {
    return findHardwareId(false);
  }

  /**
   * Reads the machine's hardware id: the machine-id file on Linux, the platform UUID on Mac and
   * Windows.
   */
  public String findHardwareId(boolean printStackTrace) {
    if (isMac()) {
      String line = lastLine(new String[] {"sh", "-c", "ioreg -rd1 -c IOPlatformExpertDevice | grep IOPlatformUUID"}, printStackTrace);
      return line == null ? null : line.replaceAll(".*=\\s*\"?([^\"]*)\"?.*", "$1");
    }
    if (isWindows())
      return lastLine(new String[] {"wmic", "csproduct", "get", "UUID"}, printStackTrace);
    String[] files = {"/etc/machine-id", "/var/lib/dbus/machine-id"};
    for (int i = 0; i < files.length; i++) {
      File f = new File(files[i]);
      if (!f.canRead())
        continue;
      try {
        BufferedReader r = new BufferedReader(new FileReader(f));
        try {
          String s = r.readLine();
          if (s != null && s.trim().length() > 0)
            return s.trim();
        }
        finally {
          r.close();
        }
      }
      catch (Exception ex) {
        if (printStackTrace)
          ex.printStackTrace();
      }
    }
    return null;
  }

  public String getIpAddress() {
    try {
      return InetAddress.getLocalHost().getHostAddress();
    }
    catch (Exception ex) {
      return null;
    }
  }

  /**
   * @return the addresses of all interfaces but the loopback one, or null if they cannot be read
   */
  public String[] getIpAddresses() {
    try {
      List l = new ArrayList();
      for (Enumeration e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();) {
        NetworkInterface ni = (NetworkInterface) e.nextElement();
        if (ni.isLoopback())
          continue;
        for (Enumeration a = ni.getInetAddresses(); a.hasMoreElements();)
          l.add(((InetAddress) a.nextElement()).getHostAddress());
      }
      return (String[]) l.toArray(new String[l.size()]);
    }
    catch (Exception ex) {
      return null;
    }
  }

  /**
   * @return the local host's address
   */
  public String getHostAddress() {
    return getIpAddress();
  }

  /**
   * @return the IPv4 addresses that the local host's name resolves to
   */
  public String[] getHostAddresses() {
    List l = new ArrayList();
    try {
      InetAddress[] all = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
      for (int i = 0; i < all.length; i++)
        if (all[i] instanceof Inet4Address)
          l.add(all[i].getHostAddress());
    }
    catch (Exception ignore) {
    }
    return (String[]) l.toArray(new String[l.size()]);
  }

  /**
   * @return the IPv4 addresses of all interfaces
   */
  public String[] getOtherHostAddresses() {
    List l = new ArrayList();
    try {
      for (Enumeration e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();) {
        NetworkInterface ni = (NetworkInterface) e.nextElement();
        for (Enumeration a = ni.getInetAddresses(); a.hasMoreElements();) {
          InetAddress ia = (InetAddress) a.nextElement();
          if (ia instanceof Inet4Address)
            l.add(ia.getHostAddress());
        }
      }
    }
    catch (Exception ignore) {
    }
    return (String[]) l.toArray(new String[l.size()]);
  }

  /**
   * Runs a command and returns the last non-blank line it prints, or null.
   */
  private static String lastLine(String[] cmd, boolean printStackTrace) {
    try {
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
      String line, last = null;
      while ((line = r.readLine()) != null)
        if (line.trim().length() > 0)
          last = line.trim();
      r.close();
      p.waitFor();
      return last;
    }
    catch (Exception ex) {
      if (printStackTrace)
        ex.printStackTrace();
      return null;
    }
  }
}
