package com.miretra.widgets.state;

/**
 * The state a browser panel keeps for its widgets while it is open.
 */
public class WidgetState {
}
