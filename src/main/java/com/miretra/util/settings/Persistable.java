package com.miretra.util.settings;

import com.miretra.util.options.Options;

/**
 * Something that keeps its state in the options: it saves it there, and restores it from there
 * when the options are read back.
 */
public interface Persistable {

  public void save(Options node);

  public void restore(Options node);
}
