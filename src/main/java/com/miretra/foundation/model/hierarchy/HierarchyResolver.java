package com.miretra.foundation.model.hierarchy;

import com.miretra.foundation.model.Assembly;
import com.miretra.foundation.model.Element2;

/**
 * Tells a {@link FolderOrganizer} where each assembly belongs: the name of its parent folder,
 * split at the separator, and the element the folders hang from.
 */
public interface HierarchyResolver {

  public char getSeparator();

  /**
   * Put in front of every folder key, or null for none.
   */
  public String getPrefix();

  /**
   * The parent folder name of the assembly, or null to leave it where it is.
   */
  public String getParentName(Assembly assembly);

  public Element2 getParentContainer(Assembly assembly, String parentName, Object parentKey);

}
