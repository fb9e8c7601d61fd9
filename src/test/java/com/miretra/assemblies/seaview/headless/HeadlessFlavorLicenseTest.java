/*
 * Writes a minimal project file naming the javasrc flavor, its runner and a source folder. It then
 * runs compare-sandboxes through HeadlessMain, with flavor-home pointing at stubs/flavors.
 * System.err is captured meanwhile. The run must end with the error status, and the log must carry
 * the unlicensed-flavor message and this machine's id.
 */
package com.miretra.assemblies.seaview.headless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretra.assemblies.seaview.FolderLicenseSettings;
import com.miretra.util.license.MachineId;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HeadlessFlavorLicenseTest {

	@TempDir
	File dir;

	/** Without a display, the flavor's license refusal fails the operation and the log says what the notice says. */
	@Test
	void flavorRefusalIsLoggedAndFailsTheOperation() throws Exception {
		File project = new File(dir, "p.hsp");
		try (FileWriter w = new FileWriter(project)) {
			// The properties flavorname, use-runner and params.src mirror the settings that
			// javasrcProject sets in code; the source folder is the temporary folder.
			w.write("<project><language>gen</language>"
					+ "<property><name>flavorname</name><value>javasrc</value></property>"
					+ "<property><name>use-runner</name><value>true</value></property>"
					+ "<property><name>params.src</name><value>" + dir + "</value></property></project>");
		}
		HeadlessMain driver = new HeadlessMain(new ArchitectureViolationPublisherTest.Pack(), new FolderLicenseSettings(dir));
		String[] args = { "operation=compare-sandboxes", "local-project=" + project, "flavor-home=stubs/flavors",
				"sandbox1=a", "sandbox2=b", "output-file=" + new File(dir, "out.xml") };
		// Captures System.err for the run, restoring it in finally so a failed assertion does not
		// leave the buffer in place.
		PrintStream old = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			assertEquals(HeadlessMain.STATUS_ERROR, driver.run(new HeadlessArguments(driver, args)));
		} finally {
			System.setErr(old);
		}
		// The machine id is joined into the text through its string form, so the check matches
		// whatever id the running machine reports.
		assertTrue(log.toString().contains("[ERROR] Operation compare-sandboxes failed: Unlicensed flavor: javasrc. "
				+ "Sorry, you need a license to use this flavor.") && log.toString().contains("The id on this machine is "
				+ MachineId.getInstance() + "."), log.toString());
	}
}
