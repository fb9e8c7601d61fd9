package com.miretra.runner;

import com.miretra.flavor.Flavor;
import com.miretra.flavor.FlavorLoader;
import com.miretra.flavor.metrics.CompositionView;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.ViewSettings;
import com.miretra.foundation.xb.XbModel;
import com.miretra.util.job.PseudoJob;
import com.miretra.util.license.LicenseSettings;

import java.io.File;
import java.lang.reflect.Proxy;

/**
 * Test inputs: the stand-in flavor of stubs/flavors and the two versions of the shop sources
 * under src/test/resources/model, with their data files.
 */
public class ShopModels {

  public static final File FLAVORS = new File("stubs/flavors");

  /**
   * License settings that hold no license at all: every query answers null, false or 0.
   */
  public static LicenseSettings noLicenses() {
    return (LicenseSettings) Proxy.newProxyInstance(ShopModels.class.getClassLoader(),
        new Class[] { LicenseSettings.class }, (proxy, method, args) -> {
          Class r = method.getReturnType();
          return r == boolean.class ? Boolean.FALSE : r == int.class ? Integer.valueOf(0) : null;
        });
  }

  public static Flavor flavor() throws Exception {
    return new FlavorLoader(FLAVORS, noLicenses()).findFlavorByName("javasrc");
  }

  public static File resource(String name) {
    return new File(ShopModels.class.getResource("/model/" + name).getPath());
  }

  /**
   * Reads a data file with the loader that the runner's load uses after the license check.
   */
  public static XbModel load(String dataFile) throws Exception {
    ModelRunner runner = new ModelRunner(null, flavor(), resource(dataFile).getPath());
    return new XbModel(new GraphDataLoader(new PseudoJob("load", false, false), runner).graph, runner);
  }

  public static ModelComponent composition(String dataFile) throws Exception {
    return new CompositionView().createComponent(load(dataFile), new PseudoJob("build", false, false), new ViewSettings());
  }
}
