package com.miretra.seaview.pages;

import com.miretra.seaview.SeaviewApplication;

/**
 * A language pack that is also the page of a project in the reports: the views it configures
 * show the project's page settings.
 */
public interface ProjectPage extends SeaviewApplication {
}
