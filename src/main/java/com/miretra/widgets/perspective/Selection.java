package com.miretra.widgets.perspective;

/**
 * Something selected in one of a perspective's views.
 */
public interface Selection {
}
