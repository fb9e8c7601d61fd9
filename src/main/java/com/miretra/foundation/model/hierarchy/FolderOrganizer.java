/*
 * Puts each top-level assembly that the resolver gives a parent name into a chain of folders made
 * from that name. A folder is looked up in the model by its key and is created only when it is
 * missing, so assemblies that share a parent name end up in the same folder. Assemblies with a
 * null parent name, and children that are not assemblies, stay where they are.
 */
package com.miretra.foundation.model.hierarchy;

import com.miretra.foundation.model.Assembly;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ElementIterator;
import com.miretra.foundation.model.ModelComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves the top-level assemblies of a model into folders named by their parent names, one folder
 * per segment of the name.
 */
public class FolderOrganizer {

  private final HierarchyResolver resolver;
  private final String folderTypeName;

  public FolderOrganizer(HierarchyResolver resolver, String folderTypeName) {
    this.resolver = resolver;
    this.folderTypeName = folderTypeName;
  }

  public void apply(ModelComponent model) {
    // The top level is copied into a list before any assembly is moved, so the loop never walks a
    // child list that it is changing.
    List tops = new ArrayList();
    for (ElementIterator i = model.root.childIterator(); i.hasNext();)
      tops.add(i.next());
    for (int i = 0; i < tops.size(); i++) {
      if (!(tops.get(i) instanceof Assembly))
        continue;
      Assembly a = (Assembly) tops.get(i);
      String parentName = resolver.getParentName(a);
      if (parentName != null) {
        Object key = folderKey(parentName);
        Element2 container = resolver.getParentContainer(a, parentName, key);
        folderFor(model, container, parentName).addChild(a);
      }
    }
  }

  /**
   * A null prefix counts as empty; for example, type "folder", no prefix and path "a.b" give the
   * key "folder:a.b".
   */
  private Object folderKey(String path) {
    String prefix = resolver.getPrefix();
    return folderTypeName + ":" + (prefix != null ? prefix : "") + path;
  }

  private Element2 folderFor(ModelComponent model, Element2 container, String path) {
    Element2 folder = model.findElement(folderKey(path));
    if (folder == null) {
      // With '.' as separator, "a.b.c" first makes or finds "a.b" (and "a" through it), then adds
      // a folder named "c" under it; with no separator, sep+1 is 0 and the whole path becomes the
      // name under container.
      int sep = path.lastIndexOf(resolver.getSeparator());
      Element2 parent = sep < 0 ? container : folderFor(model, container, path.substring(0, sep));
      folder = new Element2(folderKey(path), path.substring(sep + 1));
      parent.addChild(folder);
    }
    return folder;
  }
}
