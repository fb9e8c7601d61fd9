/*
 * Publishes the v1 model, together with settings for a javasrc runner project, as snapshot 1.0.0
 * of "shop". It then runs compare-baseline with the local v2 project, supplied through a
 * loadProjectSpec override. The comparison XML must carry the snapshot label "shop [1.0.0]" and
 * include shop.ui.Checkout.
 */
package com.miretra.assemblies.seaview.headless;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretra.assemblies.seaview.FolderLicenseSettings;
import com.miretra.assemblies.seaview.any.AnyProject;
import com.miretra.runner.ShopModels;
import com.miretra.seaview.FileSource;
import com.miretra.seaview.RepositoryFactory;
import com.miretra.seaview.Snapshot;
import com.miretra.util.xml.XmlWriter;

import java.io.ByteArrayOutputStream;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HeadlessBaselineCompareTest {

	@TempDir
	File dir;

	/** The v1 model is the baseline of "shop" and the local project has v2: the class v2 adds shows in the comparison. */
	@Test
	void comparesTheLocalProjectWithTheLatestSnapshot() throws Exception {
		ArchitectureViolationPublisherTest.Pack pack = new ArchitectureViolationPublisherTest.Pack();
		// the baseline was published from a runner project of the flavor
		File repo = new File(dir, "repo");
		ByteArrayOutputStream xb = new ByteArrayOutputStream();
		// The serialized v1 graph becomes the snapshot's model component.
		pack.getXBReaderWriter().createWriter().write(new XmlWriter(xb), ShopModels.load("v1.xml").graph);
		AnyProject made = new AnyProject(pack);
		made.setSetting(AnyProject.USE_RUNNER_KEY, "true");
		made.setSetting(AnyProject.FLAVOR_NAME_KEY, "javasrc");
		made.setSetting("params.src", "src");
		Map components = new HashMap();
		components.put(Snapshot.MODEL_FILE, xb.toByteArray());
		// Settings are written relative to the repository folder, with the second argument false,
		// as the other fixture does.
		components.put(Snapshot.SETTINGS_FILE, new Document(made.toSettingsElement(repo, false)));
		RepositoryFactory.create(pack, repo, null).publish("shop", "1.0.0", new Date(), 6, components);
		// Uses the shared local project, whose model source returns the v2 data.
		final FileSource spec = ArchitectureViolationPublisherTest.localProject(pack, dir, "v2.xml");
		HeadlessBaselineCompare compare = new HeadlessBaselineCompare("compare-baseline") {
			protected FileSource loadProjectSpec(HeadlessArguments args) {
				return spec;
			}
		};
		File out = new File(dir, "out/compare.xml");
		HeadlessMain driver = new HeadlessMain(pack, new FolderLicenseSettings(dir));
		// run is called on the command directly, so the arguments need no operation entry;
		// output-file names the XML read next.
		compare.run(new HeadlessArguments(driver, new String[] { "repository=" + repo, "project=shop", "output-file=" + out }));
		// Reads the whole output as UTF-8 text, so the label and class name can be matched as
		// plain substrings.
		String xml = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		assertTrue(xml.contains("<snapshot-label>shop [1.0.0]</snapshot-label>") && xml.contains("shop.ui.Checkout"), xml);
	}
}
