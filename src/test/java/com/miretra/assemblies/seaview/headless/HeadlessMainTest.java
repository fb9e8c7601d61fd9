package com.miretra.assemblies.seaview.headless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretra.assemblies.seaview.FolderLicenseSettings;

import java.io.File;
import java.io.FileWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HeadlessMainTest {

	@TempDir
	File dir;

	/** A config as the build wizard writes it: each operation runs, a missing one is skipped, the worst status is the exit status. */
	@Test
	void driverRunsTheOperationsOfAConfig() throws Exception {
		File conf = new File(dir, "conf.xml");
		try (FileWriter w = new FileWriter(conf)) {
			w.write("<headless><operations>"
					+ "<operation type=\"check-xs\"/>"
					+ "<operation type=\"machine-id\"/>"
					+ "<operation type=\"compare-baseline\"><argument name=\"output-file\" value=\"const(THIS_FILE)/out/compare.xml\"/></operation>"
					+ "</operations><arguments><argument name=\"output-file\" value=\"other.xml\"/></arguments></headless>");
		}
		HeadlessMain driver = new HeadlessMain(null, new FolderLicenseSettings(dir));
		HeadlessArguments args = new HeadlessArguments(driver, conf);

		// the operation's own argument wins, and const(THIS_FILE) is the config's folder
		HeadlessCommand compare = driver.createCommand("compare-baseline");
		compare.setParameters(((HeadlessOperation) args.getOperations().get(2)).getParameters());
		assertEquals(new File(dir, "out/compare.xml").getPath(), compare.getArgument("output-file", args));
		assertEquals(null, driver.createCommand("check-xs"));

		// compare-baseline fails: the config names no repository
		assertEquals(HeadlessMain.STATUS_ERROR, driver.run(args));
		assertEquals(HeadlessMain.STATUS_WARNING, driver.run(new HeadlessArguments(driver, new String[] { "operation=report-xs", "operation=machine-id" })));
		assertEquals(HeadlessMain.STATUS_OK, driver.run(new HeadlessArguments(driver, new String[] { "operation=machine-id" })));
		assertThrows(IllegalArgumentException.class, () -> new HeadlessArguments(driver, new String[] { "machine-id" }));
	}

	/** A missing config is reported in one line, and the driver exits with its error status. */
	@Test
	void aConfigThatCannotBeReadIsReportedWithTheErrorStatus() throws Exception {
		File missing = new File(dir, "missing.xml");
		Process driver = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), HeadlessMain.class.getName(), missing.getPath())
				.directory(dir).redirectErrorStream(true).start();
		String output = new String(driver.getInputStream().readAllBytes());

		assertEquals(HeadlessMain.STATUS_ERROR, driver.waitFor(), output);
		assertTrue(output.contains("[ERROR] " + missing.getPath() + " (No such file or directory)"), output);
		assertFalse(output.contains("Exception"), output);
	}
}
