package com.miretra.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A root that named resources are found under: either a folder on disk, or a path on the class
 * path. Names are taken relative to the root; a leading '/' is ignored.
 */
public class Resources {

  private static final Resources DEFAULT = new Resources(null, "/");

  /** the folder, or null for the class path */
  private final File dir;

  /** the path under the folder or on the class path, always ending with '/' */
  private final String path;

  private Resources(File dir, String path) {
    this.dir = dir;
    this.path = path.endsWith("/") ? path : path + "/";
  }

  /**
   * @return the resources on the class path
   */
  public static Resources getDefault() {
    return DEFAULT;
  }

  /**
   * @return the resources in the given folder
   */
  public static Resources create(File dir) {
    return new Resources(dir, "/");
  }

  /**
   * @return the resources under the given path on the class path
   */
  public static Resources getResourcePath(String path) {
    return getDefault().resolve(path);
  }

  /**
   * @return the resources under the given path within this root
   */
  public Resources resolve(String sub) {
    return new Resources(dir, path + strip(sub));
  }

  /**
   * @return the resource's URL
   * @throws FileNotFoundException if there is no such resource
   */
  public URL getUrl(String name) throws FileNotFoundException {
    String p = path + strip(name);
    if (dir == null) {
      URL u = Resources.class.getResource(p);
      if (u == null)
        throw new FileNotFoundException(p);
      return u;
    }
    File f = new File(dir, p.substring(1));
    if (!f.exists())
      throw new FileNotFoundException(f.getPath());
    try {
      return f.toURI().toURL();
    }
    catch (MalformedURLException ex) {
      throw new FileNotFoundException(f.getPath());
    }
  }

  /**
   * @return the resource's file: under the folder, or where the class path has it on disk; null
   *         for a class-path resource that is missing or not a plain file
   */
  public File getFile(String name) {
    if (dir != null)
      return new File(dir, (path + strip(name)).substring(1));
    URL u = Resources.class.getResource(path + strip(name));
    if (u == null || !"file".equals(u.getProtocol()))
      return null;
    try {
      return new File(u.toURI());
    }
    catch (Exception ex) {
      return null;
    }
  }

  public InputStream openStream(String name) throws FileNotFoundException {
    if (dir != null)
      return new FileInputStream(new File(dir, (path + strip(name)).substring(1)));
    try {
      return getUrl(name).openStream();
    }
    catch (FileNotFoundException ex) {
      throw ex;
    }
    catch (IOException ex) {
      throw new FileNotFoundException(name + ": " + ex.getMessage());
    }
  }

  private static String strip(String name) {
    return name.startsWith("/") ? name.substring(1) : name;
  }

  public String toString() {
    return (dir == null ? "classpath:" : dir.getPath()) + path;
  }
}
