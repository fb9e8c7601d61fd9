/*
 * Pushes four project proxies into a RecentProjects of size 5, one file path twice, and checks
 * that the list holds three entries, newest first, with the repeated file moved up instead of
 * added again.
 */
package com.miretra.seaview.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.miretra.seaview.ProjectProxy;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Opening a project again moves it to the front of the recent projects instead of listing it twice. */
class RecentProjectsTest {

	@TempDir
	File dir;

	@Test
	void eachProjectIsListedOnce() throws Exception {
		File file = new File(dir, "p.hsp");
		// The project file is created on disk before its path is pushed.
		file.createNewFile();
		RecentProjects recent = new RecentProjects(5);
		recent.push(ProjectProxy.fromString(file.getPath()));
		recent.push(ProjectProxy.fromString("file:/repo/#alpha"));
		recent.push(ProjectProxy.fromString(file.getPath()));
		recent.push(ProjectProxy.fromString("file:/repo/#alpha#lite"));

		// Trace: four pushes with one repeat leave 3 entries, so "#alpha" and "#alpha#lite" count
		// as different projects.
		assertEquals(3, recent.size());
		assertEquals("file:/repo/#alpha#lite", ((ProjectProxy) recent.get(0)).getLabel());
		assertEquals(file.getAbsolutePath(), ((ProjectProxy) recent.get(1)).getLabel());
		assertEquals("file:/repo/#alpha", ((ProjectProxy) recent.get(2)).getLabel());
	}
}
