/*
 * Runs check-architecture against a repository whose "shop" project has a three-layer enforced
 * diagram, once through HeadlessMain.run and once through a task. The driver run gives the error
 * status and creates no output folder. The task's loadProjectSpec returns the in-memory local
 * project; it writes the violations, the diagram list, a PNG and the CSV report, and it throws
 * because fail-on-violations is set. With util folded into core's layer, the same task completes
 * and reports zero violations.
 */
package com.miretra.assemblies.seaview.headless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretra.assemblies.seaview.FolderLicenseSettings;
import com.miretra.seaview.FileSource;

import java.io.File;

import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchitecturePublishTaskTest {

	@TempDir
	File dir;

	/**
	 * The override hands the task the prepared FileSource, instead of one read from the project
	 * argument.
	 */
	private ArchitecturePublishTask task(final FileSource spec) {
		return new ArchitecturePublishTask("check-architecture") {
			protected FileSource loadProjectSpec(HeadlessArguments a) {
				return spec;
			}
		};
	}

	/** The build gate: it stops at the license from the driver; behind it, it fails the build on a broken diagram and passes on an obeyed one. */
	@Test
	void checkArchitectureGatesTheBuild() throws Exception {
		ArchitectureViolationPublisherTest.Pack pack = new ArchitectureViolationPublisherTest.Pack();
		File broken = ArchitectureViolationPublisherTest.repository(pack, new File(dir, "a"),
				new String[][] { { "ui", "shop.ui.*" }, { "core", "shop.core.*" }, { "util", "shop.util.*" } });
		FileSource spec = ArchitectureViolationPublisherTest.localProject(pack, dir, "v2.xml");
		File out = new File(dir, "out");
		HeadlessMain driver = new HeadlessMain(pack, new FolderLicenseSettings(dir));
		String[] args = { "operation=check-architecture", "repository=" + broken, "project=shop", "output-dir=" + out,
				"output-file=" + new File(out, "report.csv"), "fail-on-violations=true" };

		// A failed run comes back from driver.run as a status, not as an exception, and it leaves
		// no output folder behind.
		assertEquals(HeadlessMain.STATUS_ERROR, driver.run(new HeadlessArguments(driver, args)));
		assertTrue(!out.exists());

		S101HeadlessRuntimeException failed = assertThrows(S101HeadlessRuntimeException.class,
				() -> task(spec).execute(new HeadlessArguments(driver, args)));
		// The message begins with the violation count, here one for the v2 data against the
		// three-layer diagram.
		assertTrue(failed.getMessage().startsWith("There were 1 "), failed.getMessage());
		assertEquals("1", new SAXBuilder().build(new File(out, "violations.xml")).getRootElement().getAttributeValue("count"));
		assertEquals("layers", new SAXBuilder().build(new File(out, "diagrams.xml")).getRootElement().getChild("diagram").getAttributeValue("name"));
		assertTrue(new File(out, "diagram0.png").length() > 0);
		assertTrue(new File(out, "report.csv").length() > 0);

		// With shop.util.* sharing core's cell, the v2 data obeys the diagram.
		File obeyed = ArchitectureViolationPublisherTest.repository(pack, new File(dir, "b"),
				new String[][] { { "ui", "shop.ui.*" }, { "core", "shop.core.*,shop.util.*" } });
		// args[1] is the repository argument. Replacing it keeps every other argument, including
		// the output folder, so violations.xml is overwritten.
		args[1] = "repository=" + obeyed;
		// No exception is thrown here, because zero violations leave fail-on-violations nothing to
		// fail on.
		task(spec).execute(new HeadlessArguments(driver, args));
		assertEquals("0", new SAXBuilder().build(new File(out, "violations.xml")).getRootElement().getAttributeValue("count"));
	}
}
