package com.miretra.foundation.xb;

/**
 * Writes and reads the XB blocks of one kind of model graph.
 */
public interface XBHandler {

  public XBWriter createWriter();

  public XBReader getReader();

  /**
   * The reader for the alternate format of the block.
   */
  public XBReader getAltReader();

}
