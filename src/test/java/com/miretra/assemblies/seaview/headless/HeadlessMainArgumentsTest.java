package com.miretra.assemblies.seaview.headless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The headless driver started as its launchers start it, on arguments it cannot read. */
class HeadlessMainArgumentsTest {

	@TempDir
	File dir;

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
