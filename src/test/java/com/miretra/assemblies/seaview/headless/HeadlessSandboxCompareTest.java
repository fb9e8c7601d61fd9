/*
 * Builds an AnyProject whose model source returns the v1 shop model and gives it two restructuring
 * sets. "as-is" stays empty, and "renamed" holds one rename of package shop.util to common.
 * compare-sandboxes runs with the project supplied by an override and applies each named set to
 * its own load. The first model therefore keeps shop.util, while the second shows it as
 * shop.common. A sandbox name that the project lacks makes execute throw.
 */
package com.miretra.assemblies.seaview.headless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.miretra.assemblies.seaview.FolderLicenseSettings;
import com.miretra.assemblies.seaview.any.AnyLanguagePack;
import com.miretra.assemblies.seaview.any.AnyProject;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.restructuring.Chain;
import com.miretra.foundation.restructuring.history.RestructureSets;
import com.miretra.foundation.xb.ModelSource;
import com.miretra.foundation.xb.XbModel;
import com.miretra.runner.ShopModels;
import com.miretra.seaview.FileSource;
import com.miretra.util.job.Job;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HeadlessSandboxCompareTest {

	@TempDir
	File dir;

	/** Each sandbox of the project is applied to its own load of the model, and a missing one stops the run. */
	@Test
	void sandboxesAreAppliedToTwoLoads() throws Exception {
		AnyLanguagePack pack = new AnyLanguagePack();
		// the model data as the flavor's runner leaves it, read behind the flavor's license check
		AnyProject project = new AnyProject(pack) {
			public ModelSource createExecutable() {
				return new ModelSource() {
					public boolean isAvailable() { return true; }
					public boolean isRemote() { return false; }
					public XbModel load(Job progress) throws Exception { return ShopModels.load("v1.xml"); }
				};
			}
		};
		// A separate composition of v1, used only to find the package the rename action refers to.
		ModelComponent m = ShopModels.composition("v1.xml");
		RestructureSets sets = project.getRestructuring();
		sets.createSet("as-is");
		// createSet returns the new set, so the rename is added to it inline.
		sets.createSet("renamed").addAction(Chain.createRename(m.findElement("package:shop.util"), "common"));
		FileSource spec = new FileSource(pack, new File(dir, "p.xml"), project);
		HeadlessSandboxCompare compare = new HeadlessSandboxCompare("compare-sandboxes") {
			protected FileSource loadProjectSpec(HeadlessArguments args) {
				return spec;
			}
		};
		// No operation argument is needed, because execute is called on the command itself.
		HeadlessMain driver = new HeadlessMain(pack, new FolderLicenseSettings(dir));

		compare.execute(new HeadlessArguments(driver, new String[] { "sandbox1=as-is", "sandbox2=renamed" }));
		// Both models are queried by the same key, "package:shop.util"; after the rename only the
		// full name differs.
		assertEquals("shop.util", compare.firstModel.findElement("package:shop.util").getFullName(true));
		assertEquals("shop.common", compare.secondModel.findElement("package:shop.util").getFullName(true));

		// "gone" names no set of the project, so the run stops with an exception.
		assertThrows(RuntimeException.class, () -> compare.execute(new HeadlessArguments(driver, new String[] { "sandbox1=as-is", "sandbox2=gone" })));
	}
}
