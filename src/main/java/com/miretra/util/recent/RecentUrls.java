/*
 * Keeps recent items as URLs, stored by their string form under "recent-urls" by default. When
 * restoring, it drops malformed strings and file URLs whose file no longer exists.
 */
package com.miretra.util.recent;

import java.io.File;
import java.net.URL;

/**
 * @see RecentList
 */
public class RecentUrls extends RecentList {

  public RecentUrls(int maxSize) {
    this(maxSize, "recent-urls");
  }
  
  public RecentUrls(int maxSize, String propertyKey) {
    super(maxSize, propertyKey);
  }

  protected String toPersistString(Object nativeObject) {
    if(nativeObject==null) return null;
    else return ((URL) nativeObject).toString();
  }

  protected Object fromPersistString(String persistString) {
    try {
      URL url = new URL(persistString);
      // Only file-protocol URLs are checked on disk, so an "http" URL is returned without a check.
      if(url.getProtocol().startsWith("file")) {
        File file = new File(url.getFile());
        if(!file.exists()) return null;
      }
      return url;
    } catch(Exception ex) {
      // A malformed string makes the URL constructor throw, so that entry is skipped like a
      // missing file.
      return null;
    }
  }
}
