package com.miretra.tools.build;

import com.miretra.assemblies.seaview.any.AnyLanguagePack;

/**
 * The language pack the build wizard opens repositories with: the pack of this edition, used
 * without a browser, only to list the projects and snapshots of a repository.
 */
public class BuildHandlerFactory extends AnyLanguagePack {
}
