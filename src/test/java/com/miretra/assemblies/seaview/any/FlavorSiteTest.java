/*
 * Reads a flavor site from the stubs/flavor-site folder as a file URI and compares it with the
 * flavors installed under stubs/flavors, whose licenses come from the temporary folder.
 * FlavorRepositoryModel is checked with both values of its boolean flag. The installed list is
 * also checked to find its flavor from a model's flavor descriptor.
 */
package com.miretra.assemblies.seaview.any;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.assemblies.seaview.FolderLicenseSettings;
import com.miretra.flavor.FlavorList;
import com.miretra.flavor.FlavorLoader;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.xb.XbModel;
import com.miretra.runner.ShopModels;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Flavors: the stand-in site offers javasrc 1.1 over the installed 1.0. */
class FlavorSiteTest {

  @TempDir
  File dir;

  @Test
  void siteOffersTheNewerFlavorOnly() throws Exception {
    FlavorSite site = new FlavorSite(new File("stubs/flavor-site").toURI().toString(), null);
    FlavorList installed = new FlavorLoader(new File("stubs/flavors"), new FolderLicenseSettings(dir));
    assertEquals(1, installed.getNamedFlavorCount());

    // A null message means an update was found; with nothing installed, the site reports that
    // instead.
    assertNull(site.checkForUpdates(installed), "an update is available");
    assertEquals("There are no flavors installed.", site.checkForUpdates(new FlavorLoader(dir, null)));

    FlavorRepositoryModel notInstalled = new FlavorRepositoryModel(installed, false, null);
    notInstalled.setRepository(site.openRepository());
    assertEquals(1, notInstalled.getRowCount());
    assertEquals("javasrc", ((FlavorRepository.AvailableFlavor) notInstalled.getRowObject(0)).name);
    assertEquals(Boolean.FALSE, notInstalled.getValueAt(0, 0));
    // Ticking the checkbox in column 0 sets the row's installed flag.
    notInstalled.setValueAt(Boolean.TRUE, 0, 0);
    assertTrue(((FlavorRepository.AvailableFlavor) notInstalled.getRowObject(0)).installed, "ticked for installing");

    // Built with true and a flavor named other, the model shows none of the site's rows.
    FlavorRepositoryModel other = new FlavorRepositoryModel(installed, true, new com.miretra.flavor.FlavorInfo("other", "1.0", null));
    other.setRepository(site.openRepository());
    assertEquals(0, other.getRowCount());
  }

  @Test
  void installedFlavorIsFoundForAModelOfIt() throws Exception {
    FlavorList installed = new FlavorLoader(new File("stubs/flavors"), new FolderLicenseSettings(dir));
    ModelComponent model = new ModelComponent(new XbModel(new Graph(), null), null);
    model.flavorDescriptor = ShopModels.resource("v1.xml").getPath();
    assertEquals("javasrc", installed.fromModel(model).getName());
    // Both lookups are expected to return the same flavor object.
    assertSame(installed.fromModel(model), installed.fromDocument(model.root));
  }
}
