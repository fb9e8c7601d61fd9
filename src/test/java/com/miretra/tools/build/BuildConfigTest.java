/*
 * Exercises the build wizard's BuildConfig as an XML document: each operation is initialized from
 * the config, turned into an element and added, and the write helper makes paths relative before
 * saving. The saved file is read back both by HeadlessConfiguration and by BuildConfig.loadConfig,
 * and fresh operation objects take their enabled state from a loaded config through applySettings.
 * The tests cover paths written under const(THIS_FILE), the baseline and left-out operations
 * surviving a reopen, a second open dropping the first file's operations, and paths kept absolute
 * when relative paths are off.
 */
package com.miretra.tools.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretra.assemblies.seaview.headless.HeadlessConfiguration;
import com.miretra.assemblies.seaview.headless.HeadlessOperation;
import com.miretra.assemblies.seaview.headless.HeadlessParameter;
import com.miretra.util.xml.XmlUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildConfigTest {

	/** The wizard's config, written as the last step writes it, is read by the driver's reader and opened again. */
	@Test
	void wizardConfigReadsBackWithRelativePaths(@TempDir File dir) throws Exception {
		File out = new File(dir, "out");
		File conf = new File(dir, "conf.xml");
		BuildConfig config = new BuildConfig();
		// Paths are made relative to this file's folder when written, as the const(THIS_FILE)
		// values below show.
		config.setConfigFile(conf);
		config.setOutputDir(out);
		// The operation name is saved in the file; the second test reads it back as the baseline
		// parameter.
		config.setOperationName("1.0.0");
		config.addArgument("repository", new File(dir, "repo").getAbsolutePath());
		config.addArgument("local-project", new File(dir, "spec/p.xml").getAbsolutePath());
		config.addArgument("output-dir", out.getAbsolutePath());
		CheckArchitectureOperation op = new CheckArchitectureOperation();
		// Each operation is initialized from the config before its element is built, and the same
		// order is kept for the second operation.
		op.initialize(config);
		config.addOperation(op.toElement(config));
		CheckXsOperation xs = new CheckXsOperation();
		xs.initialize(config);
		config.addOperation(xs.toElement(config));
		write(config, conf);

		HeadlessConfiguration read = new HeadlessConfiguration(conf.getPath());
		HeadlessOperation checked = (HeadlessOperation) read.getOperations().get(0);
		assertEquals("check-architecture", checked.getName());
		// the option the task reads under the same name
		assertEquals("false", ((HeadlessParameter) checked.getParameters().get("onlyNew")).value);
		// The output file is built from the output directory and the operation name, so
		// dir/out/check-architecture.csv is written as
		// const(THIS_FILE)/out/check-architecture.csv.
		assertEquals("const(THIS_FILE)/out/check-architecture.csv", ((HeadlessParameter) checked.getParameters().get("output-file")).value);
		// relative to the config's folder, as every other path
		assertEquals("const(THIS_FILE)/out/xs-offenders.xml", ((HeadlessParameter) ((HeadlessOperation) read.getOperations().get(1)).getParameters().get("output-file")).value);
		assertEquals("const(THIS_FILE)/out", ((HeadlessParameter) ((HeadlessOperation) read.getOperations().get(1)).getParameters().get("output-dir")).value);
		assertEquals("const(THIS_FILE)/spec/p.xml", ((HeadlessParameter) read.getArguments().get("local-project")).value);
		// The repository argument keeps its absolute path while local-project and output-dir were
		// made relative.
		assertEquals(new File(dir, "repo").getAbsolutePath(), ((HeadlessParameter) read.getArguments().get("repository")).value);

		BuildConfig reopened = new BuildConfig();
		reopened.setConfigFile(conf);
		reopened.loadConfig(conf);
		// The loaded output directory can carry a "/./" segment, which is removed before comparing
		// it with the absolute path.
		assertEquals(out.getAbsolutePath(), reopened.getOutputDir().getPath().replace("/./", "/"));
		assertEquals("check-architecture", ((HeadlessOperation) reopened.getOperationMap().get("check-architecture")).getName());

		// not a headless configuration
		File other = new File(dir, "other.xml");
		try (OutputStream os = new FileOutputStream(other)) {
			os.write("<project/>".getBytes());
		}
		// A file whose root is not a headless configuration is refused with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new HeadlessConfiguration(other.getPath()));
	}

	/** File > Open shows what the file holds: the saved baseline, and an operation left out is off, so Finish writes them back. */
	@Test
	void openShowsTheSavedBaselineAndTheOperationsLeftOut(@TempDir File dir) throws Exception {
		File conf = new File(dir, "conf.xml");
		BuildConfig config = new BuildConfig();
		config.setConfigFile(conf);
		config.setOutputDir(dir);
		// This name comes back later as the check's baseline parameter.
		config.setOperationName("alpha-1");
		config.addArgument("output-dir", dir.getAbsolutePath());
		CheckArchitectureOperation op = new CheckArchitectureOperation();
		op.initialize(config);
		config.addOperation(op.toElement(config));
		write(config, conf);

		BuildConfig opened = new BuildConfig();
		opened.setConfigFile(conf);
		opened.loadConfig(conf);
		GeneralSettingsPanel general = new GeneralSettingsPanel();
		general.loadData(opened);
		// Validating after loadData writes the panel's values back into the opened config, so the
		// saved name must survive that round trip.
		general.validate(opened);
		assertEquals("alpha-1", opened.getOperationName());
		ReportMetricsOperation metrics = new ReportMetricsOperation();
		metrics.applySettings(opened);
		// The metrics operation was never written to the file, so applying the opened settings
		// leaves it disabled.
		assertFalse(metrics.isEnabled());
		CheckArchitectureOperation again = new CheckArchitectureOperation();
		again.initialize(opened);
		again.applySettings(opened);
		assertTrue(again.isEnabled());
		// An element rebuilt from the reopened config carries the saved name alpha-1 as its
		// baseline.
		assertEquals("alpha-1", ((HeadlessParameter) new HeadlessOperation(again.toElement(opened)).getParameters().get("baseline")).value);
	}

	/** File > Open twice on the action's one config: the second shows only its file, and Finish writes only its operations. */
	@Test
	void aSecondOpenHoldsOnlyItsFile(@TempDir File dir) throws Exception {
		File a = new File(dir, "a.xml"), b = new File(dir, "b.xml");
		BuildConfig first = new BuildConfig();
		first.setConfigFile(a);
		first.setOutputDir(dir);
		CheckArchitectureOperation arch = new CheckArchitectureOperation();
		arch.initialize(first);
		first.addOperation(arch.toElement(first));
		write(first, a);
		BuildConfig second = new BuildConfig();
		second.setConfigFile(b);
		second.setOutputDir(dir);
		CheckXsOperation xs = new CheckXsOperation();
		xs.initialize(second);
		second.addOperation(xs.toElement(second));
		write(second, b);

		// the first file opened and finished, then the second opened
		first.loadConfig(a);
		// The file is switched to b and then loaded, as a second File > Open on the same config
		// does.
		first.setConfigFile(b);
		first.loadConfig(b);
		CheckArchitectureOperation again = new CheckArchitectureOperation();
		again.applySettings(first);
		// The architecture check came only from a.xml, so after loading b it is off.
		assertFalse(again.isEnabled());
		// After the second load the operations element holds no children, so Finish writes only
		// the operations that are added again.
		assertTrue(first.getChild("operations").getChildren().isEmpty());
	}

	/** With "Make paths relative" off, every path is written as chosen. */
	@Test
	void pathsStayAbsoluteWhenNotMadeRelative(@TempDir File dir) throws Exception {
		File out = new File(dir, "out");
		BuildConfig config = new BuildConfig();
		config.setConfigFile(new File(dir, "conf.xml"));
		// Relative paths are turned off before any path is added, so that every path keeps the
		// value it was given.
		config.setRelativePaths(false);
		config.setOutputDir(out);
		config.addArgument("output-dir", out.getAbsolutePath());
		CheckXsOperation xs = new CheckXsOperation();
		xs.initialize(config);
		HeadlessOperation written = new HeadlessOperation(xs.toElement(config));
		// makePathsRelative is still called and must leave every value as it was given.
		config.makePathsRelative();

		assertEquals(out.getAbsolutePath(), ((HeadlessParameter) written.getParameters().get("output-dir")).value);
		assertEquals(new File(out, "xs-offenders.xml").getAbsolutePath(), ((HeadlessParameter) written.getParameters().get("output-file")).value);
		// The single argument element keeps its absolute output-dir value.
		assertEquals(out.getAbsolutePath(), config.getChild("arguments").getChild("argument").getAttributeValue("value"));
	}

	private static void write(BuildConfig config, File conf) throws Exception {
		// Paths are made relative first, then the whole config is written as XML;
		// try-with-resources closes the stream even if writing fails.
		config.makePathsRelative();
		try (OutputStream os = new FileOutputStream(conf)) {
			XmlUtil.OUTPUTTER.output(config, os);
		}
	}
}
