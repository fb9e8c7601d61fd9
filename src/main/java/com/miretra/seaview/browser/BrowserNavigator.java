package com.miretra.seaview.browser;

/**
 * A source of navigations that only replays the browser's history (back and forward): the views
 * that sent them first do not answer them again.
 */
public interface BrowserNavigator {
}
