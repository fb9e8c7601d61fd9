package com.miretra.util.load;

/**
 * Listens to the loading of serialized elements; a loader passes it on to the elements it loads
 * beneath.
 */
public interface LoadListener {
}
