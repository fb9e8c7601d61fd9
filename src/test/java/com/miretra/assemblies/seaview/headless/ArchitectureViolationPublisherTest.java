/*
 * Holds fixtures that the other headless tests share, and checks the architecture-violations
 * operation. Pack loads the flavors from ShopModels. localProject wraps an AnyProject whose model
 * source returns a named ShopModels data file. repository publishes the v1 model as the baseline
 * of "shop" and attaches one enforced layer diagram built from name and pattern rows. Both tests
 * run the publisher with onlyNew=true against the v2 data. With output files, it writes one new
 * violation to XML, JSON and a diagram image; without them, it still prints the summary to
 * standard output.
 */
package com.miretra.assemblies.seaview.headless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretra.assemblies.seaview.FolderLicenseSettings;
import com.miretra.assemblies.seaview.any.AnyLanguagePack;
import com.miretra.assemblies.seaview.any.AnyProject;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayeringSystem;
import com.miretra.foundation.xb.ModelSource;
import com.miretra.foundation.xb.XbModel;
import com.miretra.runner.ShopModels;
import com.miretra.seaview.FileSource;
import com.miretra.seaview.RepositoryFactory;
import com.miretra.util.job.Job;
import com.miretra.util.xml.XmlWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchitectureViolationPublisherTest {

	@TempDir
	File dir;

	/** The edition's language pack, with the stand-in flavor for reading and writing model data. */
	static class Pack extends AnyLanguagePack {
		/**
		 * Flavors load in the constructor, so every Pack can read and write model data at once.
		 */
		Pack() throws Exception {
			setFlavorsDirAndLoad(ShopModels.FLAVORS, ShopModels.noLicenses());
		}
	}

	/** The local project: the runner's data file, read behind the flavor's license check. */
	static FileSource localProject(AnyLanguagePack pack, File dir, final String data) {
		// The anonymous subclass replaces createExecutable, so loading the project returns the
		// named ShopModels data directly.
		AnyProject project = new AnyProject(pack) {
			public ModelSource createExecutable() {
				return new ModelSource() {
					// Reports an available, local source whose load ignores the progress job.
					public boolean isAvailable() { return true; }
					public boolean isRemote() { return false; }
					public XbModel load(Job progress) throws Exception { return ShopModels.load(data); }
				};
			}
		};
		// p.xml is only the file name the source is bound to.
		return new FileSource(pack, new File(dir, "p.xml"), project);
	}

	/** A repository whose project "shop" has the v1 model as baseline and one enforced diagram. */
	static File repository(AnyLanguagePack pack, File dir, String[][] rows) throws Exception {
		// The base folder is returned so that callers can pass it as the repository argument.
		File base = new File(dir, "repo");
		RepositoryFactory repo = RepositoryFactory.create(pack, base, null);
		ByteArrayOutputStream xb = new ByteArrayOutputStream();
		// Serializes v1's graph once with the pack's writer; the same bytes serve as both
		// model.hsx and lite.hsx.
		pack.getXBReaderWriter().createWriter().write(new XmlWriter(xb), ShopModels.load("v1.xml").graph);
		Map components = new HashMap();
		components.put("model.hsx", xb.toByteArray());
		components.put("lite.hsx", xb.toByteArray());
		AnyProject made = new AnyProject(pack);
		// The baseline settings point at v1's data file.
		made.setSetting(AnyProject.DATAFILE_KEY, ShopModels.resource("v1.xml").getPath());
		components.put("settings.hsx", new Document(made.toSettingsElement(base, false)));
		// Publishes the baseline of project "shop" under label "1.0.0".
		repo.publish("shop", "1.0.0", new Date(), 6, components);
		LayeringSystem sys = new LayeringSystem('.');
		LayerCollection d = sys.addModel();
		d.setName("layers");
		d.setEnforced(true);
		// Each row i gets one cell at index 0, named rows[i][0] and matching rows[i][1]. Earlier
		// rows are higher layers, so ui, core, util puts util at the bottom.
		for (int i = 0; i < rows.length; i++) {
			d.addRow();
			d.getRow(i).createCell().setName(rows[i][0]);
			d.getRow(i).getCell(0).setPattern(rows[i][1]);
		}
		// Stores model 0 of the layering system as the diagrams of the shop depot.
		repo.setDiagrams(repo.getDepot("shop"), sys.toElement(0));
		return base;
	}

	@Test
	void publisherWritesTheNewViolationsOfTheLocalProject() throws Exception {
		Pack pack = new Pack();
		File repo = repository(pack, dir, new String[][] { { "ui", "shop.ui.*" }, { "core", "shop.core.*" }, { "util", "shop.util.*" } });
		final FileSource spec = localProject(pack, dir, "v2.xml");
		// The out folder does not exist yet; the publisher creates it and writes diagram0.png
		// beside the XML file.
		File out = new File(dir, "out/violations.xml");
		HeadlessMain driver = new HeadlessMain(pack, new FolderLicenseSettings(dir));
		File json = new File(dir, "violations.json");
		String[] args = { "operation=architecture-violations", "repository=" + repo, "project=shop", "output-file=" + out, "onlyNew=true",
				"json-output-file=" + json };

		// from the driver, the task stops at its license check
		assertEquals(HeadlessMain.STATUS_ERROR, driver.run(new HeadlessArguments(driver, args)));
		// The failed driver run leaves no output file.
		assertTrue(!out.exists());

		// Bypasses project loading in the same way as the other headless tests.
		ArchitectureViolationPublisher publisher = new ArchitectureViolationPublisher("architecture-violations") {
			protected FileSource loadProjectSpec(HeadlessArguments a) {
				return spec;
			}
		};
		publisher.execute(new HeadlessArguments(driver, args));
		Element root = new SAXBuilder().build(out).getRootElement();
		// Exactly one violation is counted: Money in util uses Priced in core, which runs upward
		// against ui, core, util. It is marked new relative to the v1 baseline.
		assertEquals("1", root.getAttributeValue("violationCount"));
		Element v = root.getChild("violation");
		assertEquals("shop.util.Money", v.getAttributeValue("from"));
		assertEquals("shop.core.Priced", v.getAttributeValue("to"));
		assertEquals("true", v.getAttributeValue("new"));
		assertTrue(new File(dir, "out/diagram0.png").length() > 0);
		// The JSON names both the diagram and the offending class.
		String text = new String(java.nio.file.Files.readAllBytes(json.toPath()), "UTF-8");
		assertTrue(text.contains("from diagram layers") && text.contains("shop.util.Money"), text);
	}

	@Test
	void publisherWithoutAnOutputFileStillPrintsTheSummary() throws Exception {
		Pack pack = new Pack();
		File repo = repository(pack, dir, new String[][] { { "ui", "shop.ui.*" }, { "core", "shop.core.*" }, { "util", "shop.util.*" } });
		final FileSource spec = localProject(pack, dir, "v2.xml");
		HeadlessMain driver = new HeadlessMain(pack, new FolderLicenseSettings(dir));
		String[] args = { "operation=architecture-violations", "repository=" + repo, "project=shop", "onlyNew=true" };
		// Swaps System.out to capture the summary; the finally block restores it, so a failure
		// cannot leave later output going into the buffer.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush pushes each println into the buffer at once.
		System.setOut(new PrintStream(out, true));
		try {
			new ArchitectureViolationPublisher("architecture-violations") {
				protected FileSource loadProjectSpec(HeadlessArguments a) {
					return spec;
				}
			}.execute(new HeadlessArguments(driver, args));
		} finally {
			System.setOut(old);
		}
		// The expected text keeps the double space before "violation(s)", so it must match the
		// printed summary character for character.
		assertTrue(out.toString().contains("There were 1 *new*  violation(s) found"), out.toString());
	}
}
