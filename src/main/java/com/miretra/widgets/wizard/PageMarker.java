package com.miretra.widgets.wizard;

/**
 * Marker interface for wizard pages.
 */

public interface PageMarker {}
