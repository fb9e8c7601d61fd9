package com.miretra.util.recent;

import com.miretra.util.settings.Persistable;
import com.miretra.util.options.Options;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A class that manages a list of recently used items.
 */
public class RecentList implements Persistable {

  private final int maxSize;

  private final List items = new ArrayList();

  private final List pinned = new ArrayList();

  private final List listeners = new ArrayList();

  private final String key;

  /**
   * @param maxSize the maximum number of items to keep
   */
  public RecentList(int maxSize) {
    this(maxSize, "recents");
  }

  /**
   * @param maxSize the maximum number of items to keep
   * @param key the key to store items under
   */
  public RecentList(int maxSize, String key) {
    this.maxSize = maxSize;
    this.key = key;
  }

  /**
   * Accepts an object as a recent item. The object is placed at the front of
   * the list; if it is already in the list it is moved there from its
   * existing position.
   *
   * @return true if the recents have changed
   */
  public boolean push(Object nativeObjectKey) {
    if (nativeObjectKey == null) {
      return false;
    }

    int index = items.indexOf(nativeObjectKey);
    boolean result;
    // Already at the front: nothing changes and listeners are not notified.
    if (index == 0) {
      result = false;
    } else if (index == -1) {
      items.add(0, nativeObjectKey);
      result = true;
    } else {
      items.remove(index);
      items.add(0, nativeObjectKey);
      result = true;
    }

    if (result) {
      notifyListeners();
    }
    return result;
  }

  public boolean accepts(Object nativeObjectKey) {
    return false;
  }

  public int getMaxSize() {
    return maxSize;
  }

  public int size() {
    // The list may hold more than maxSize items; get(row) can still reach the ones past the cap.
    return items.size() > maxSize ? maxSize : items.size();
  }

  public Object get(int row) {
    return items.get(row);
  }

  public Object getFirst() {
    return items.size() == 0 ? null : items.get(0);
  }

  public void setItems(List _items) {
    // Skips notification when both the old and new contents are empty.
    if (items.size() == 0 && _items.size() == 0) {
      return;
    }
    items.clear();
    items.addAll(_items);
    notifyListeners();
  }

  public void pin(Object nativeObjectKey) {
    pinned.add(nativeObjectKey);
  }

  public void unpin(Object key) {
    pinned.remove(key);
  }

  public void addListener(RecentListener listener) {
    listeners.add(listener);
    // A new listener is told at once about existing items.
    if (items.size() > 0) {
      listener.onChanged(this);
    }
  }

  public void removeListener(RecentListener listener) {
    listeners.remove(listener);

  }

  private void notifyListeners() {
    for (int i = 0; i < listeners.size(); i++) {
      ((RecentListener) listeners.get(i)).onChanged(this);
    }
  }

  public void save(Options node) {
    Options arrayNode = node.getSection(key);
    Iterator it = items.iterator();

    int i = 0;
    // i counts only items that produced a string, so keys run "1".."n" without gaps; restore stops
    // at the first missing number.
    while (it.hasNext() && i < maxSize) {
      String str = toPersistString(it.next());
      if (str != null) {
        i++;
        arrayNode.put(String.valueOf(i), str);
      }
    }
  }

  public void restore(Options node) {
    Map set = new HashMap();
    Options arrayNode = node.getSection(key);
    int i = 1;

    List _items = new ArrayList();

    for (;;) {
      String str = arrayNode.get(String.valueOf(i));

      if (str == null) {
        break;
      }

      Object nativeObjectKey = fromPersistString(str);

      // Duplicates are judged by toString, so the first (most recent) of two objects with the same
      // string form is kept.
      if (nativeObjectKey != null && set.get(nativeObjectKey.toString()) == null) {
        _items.add(nativeObjectKey);
        set.put(nativeObjectKey.toString(), nativeObjectKey.toString());
      }

      i++;
    }

    // Pinned items missing from the stored list go at the end; this check uses equals, not
    // toString.
    Iterator it = pinned.iterator();
    while (it.hasNext()) {
      Object element = it.next();
      if (!_items.contains(element)) {
        _items.add(element);
      }
    }

    setItems(_items);
  }

  protected String toPersistString(Object nativeObjectKey) {

    return nativeObjectKey == null ? null : nativeObjectKey.toString();
  }

  protected Object fromPersistString(String persistString) {
    return persistString;
  }
}
