/*
 * Keeps recently used repository locations in a bounded list, saved as URL strings under a
 * preference base (by default "recent-repositories") and rebuilt from them.
 */
package com.miretra.seaview.repository;

import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.RepositoryLocation;
import com.miretra.util.recent.RecentList;

import java.net.URL;

public class RecentRepositories extends RecentList {

  public RecentRepositories(int maxSize) {
    this(maxSize, "recent-repositories");
  }

  public RecentRepositories(int maxSize, String prefBase) {
    super(maxSize, prefBase);
  }

  @Override
  public boolean push(Object proxy) {
    // The cast means only RepositoryLocation values can be pushed; anything else throws
    // ClassCastException.
    return super.push((RepositoryLocation) proxy);
  }

  @Override
  protected String toPersistString(Object proxy) {
    try {
      return ((RepositoryLocation) proxy).getUrlString();
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  protected Object fromPersistString(String persistString) {
    try {
      // Each saved string is parsed back as a URL; a malformed entry is logged and becomes null,
      // which reloadRepositories later skips.
      return new RepositoryLocation(new URL(persistString));
    } catch (Exception e) {
      HeadwayLogger.info("Bad repository proxy: " + persistString);
      return null;
    }
  }

}
