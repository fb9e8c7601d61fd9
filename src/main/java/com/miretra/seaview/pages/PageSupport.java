package com.miretra.seaview.pages;

/**
 * Marks a language pack whose projects can be shown in the report pages.
 */
public interface PageSupport {
}
