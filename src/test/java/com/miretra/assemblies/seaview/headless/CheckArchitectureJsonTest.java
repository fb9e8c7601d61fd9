package com.miretra.assemblies.seaview.headless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretra.assemblies.seaview.FolderLicenseSettings;
import com.miretra.assemblies.seaview.export.ArchitectureViolation;
import com.miretra.assemblies.seaview.export.SourceFile;
import com.miretra.seaview.FileSource;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** check-architecture's JSON output: the language pack writes the violations as JSON. */
class CheckArchitectureJsonTest {

	@TempDir
	File dir;

	@Test
	void writesTheViolationsAsJson() throws Exception {
		ArchitectureViolationPublisherTest.Pack pack = new ArchitectureViolationPublisherTest.Pack();
		File broken = ArchitectureViolationPublisherTest.repository(pack, new File(dir, "a"),
				new String[][] { { "ui", "shop.ui.*" }, { "core", "shop.core.*" }, { "util", "shop.util.*" } });
		final FileSource spec = ArchitectureViolationPublisherTest.localProject(pack, dir, "v2.xml");
		File out = new File(dir, "out");
		File json = new File(dir, "check-architecture.json");
		HeadlessMain driver = new HeadlessMain(pack, new FolderLicenseSettings(dir));
		String[] args = { "operation=check-architecture", "repository=" + broken, "project=shop", "output-dir=" + out,
				"json-output-file=" + json, "link-URL=http://localhost/arch", "fail-on-violations=true" };
		ArchitecturePublishTask task = new ArchitecturePublishTask("check-architecture") {
			protected FileSource loadProjectSpec(HeadlessArguments a) {
				return spec;
			}
		};
		assertThrows(S101HeadlessRuntimeException.class, () -> task.execute(new HeadlessArguments(driver, args)));
		String text = new String(Files.readAllBytes(json.toPath()), "UTF-8");
		assertTrue(text.contains("Architecture Violation") && text.contains("http://localhost/arch"), text);

		// with util above core, each of core's three uses of util is an issue with its own id
		args[1] = "repository=" + ArchitectureViolationPublisherTest.repository(pack, new File(dir, "b"),
				new String[][] { { "ui", "shop.ui.*" }, { "util", "shop.util.*" }, { "core", "shop.core.*" } });
		assertThrows(S101HeadlessRuntimeException.class, () -> task.execute(new HeadlessArguments(driver, args)));
		text = new String(Files.readAllBytes(json.toPath()), "UTF-8");
		assertTrue(text.contains("\"Extra-1\"") && text.contains("\"Extra-2\""), text);
	}

	@Test
	void escapesQuotesBackslashesAndControlCharacters() {
		assertEquals("{\"file\" : \"C:\\\\src\\\\a\\\"b\\\".java\" , \"encoding\" : \"tab\\u0009\"}\n",
				new SourceFile("C:\\src\\a\"b\".java", "tab\t").toString());
	}

	@Test
	void closesAViolationWithoutEvents() {
		assertEquals("{\"checker\" : \"c\",\n\t\"extra\" : \"x\",\n\t\"file\" : \"f\",\n\t\"function\" : \"m\",\n\t\"subcategory\" : \"s\"\n\t}",
				new ArchitectureViolation("c", "x", "f", "m", "s").toString());
	}
}
