/*
 * Represents a project tied to a flavor, whose model comes either from a data file or from running
 * the flavor's runner. The loading constructor resolves the flavor from the saved name, version
 * and site settings when the runner is used, or by parsing the data file setting otherwise;
 * setAssociate records a chosen flavor in those settings. Whenever a flavor is resolved or set it
 * is pushed into the language pack's transformations, so rule parsing follows the flavor handed
 * over last. createExecutable turns the settings into a ModelRunner.
 */
package com.miretra.assemblies.seaview.any;

import com.miretra.assemblies.seaview.SeaviewProject;
import com.miretra.flavor.Flavor;
import com.miretra.flavor.FlavorInfo;
import com.miretra.flavor.RunnerContext;
import com.miretra.runner.ModelRunner;
import com.miretra.foundation.xb.ModelSource;
import com.miretra.logging.HeadwayLogger;
import com.miretra.util.options.Options;
import com.miretra.util.io.StreamReaderThread;

import java.io.File;
import java.io.InputStream;

import org.jdom.Element;

/**
 * A project which uses a flavor and either a data file or a runner.
 */
public class AnyProject extends SeaviewProject {
  
  //~ Static fields/initializers ................................................................................................................

  public static final String USE_RUNNER_KEY      = "use-runner";
  public static final String DATAFILE_KEY        = "datafile";
  /**
   * Written by setAssociate and read back by the loading constructor when use-runner is on.
   */
  public static final String FLAVOR_NAME_KEY     = "flavorname", 
                             FLAVOR_VERSION_KEY  = "flavorversion", 
                             FLAVOR_SITE_KEY     = "flavorsite";
  
  //~ Instance fields ...............................................................................................................

  private final AnyLanguagePack languagePack;
  
  private Flavor flavor;
  
  //~ Constructors ..................................................................................................................

  /** 
   * New project, no associate yet
   */
  public AnyProject(AnyLanguagePack languagePack) {
    super(languagePack);
    this.languagePack = languagePack;
  }
  
  /** 
   * Copy constructor; the flavor is taken over from the given project.
   */
  public AnyProject(AnyLanguagePack languagePack, AnyProject p) {
    super(p);
    this.languagePack = languagePack;
    // The copy refers to the same Flavor object as the source project.
    this.flavor = p.flavor;
  }
  
  /** 
   * At load time the flavor is looked up and handed to the transformations.
   */
  public AnyProject(AnyLanguagePack languagePack, Element e, File f) {
    super(languagePack, e, f);
    this.languagePack = languagePack;
    
    FlavorInfo flavorInfo = null; 
    
    // Runner projects identify their flavor by the stored settings, data-file projects by the file
    // path itself; a project with neither fails here rather than in createExecutable.
    if (getBooleanSetting(USE_RUNNER_KEY)) {
      flavorInfo = new FlavorInfo(getSetting(FLAVOR_NAME_KEY), getSetting(FLAVOR_VERSION_KEY), 
          getSetting(FLAVOR_SITE_KEY));
    } else {
      String t = getDataFile();
      if (t == null)
        throw new IllegalStateException("Bad project (need a data file or a runner)");
      
      flavorInfo = FlavorInfo.parse(t);
    }
    
    // When no installed flavor matches, flavor stays null and the transformations keep whatever
    // flavor they had.
    if (flavorInfo != null)
      this.flavor = this.languagePack.getFlavors().findFlavorFor(flavorInfo);
      
    if (flavor != null)
      this.languagePack.transformations.setFlavor(flavor);
    
  }  
  
  //~ Methods .......................................................................................................................
  
  @Override
  protected Options createSettings() {
    return new Options();
  }
  
  public String getDataFile() {
    return getSetting(DATAFILE_KEY);
  }  
  
  public Options getParameters() {
    // Built over the current settings, so runner parameters saved by the parameters page are
    // included.
    return new Options(settings);
  }
  
  void setAssociate(Flavor flavor) {
    if (flavor != null) {
      this.flavor = flavor;
      
      setSetting(FLAVOR_NAME_KEY, flavor.getName());
      setSetting(FLAVOR_VERSION_KEY, flavor.getVersion().toString());
      // No site is known when a flavor is picked directly, so a fixed placeholder is stored.
      setSetting(FLAVOR_SITE_KEY, "unknown");
      
      this.languagePack.transformations.setFlavor(flavor);      
    } else
      throw new IllegalArgumentException("Flavor cannot be null.");
  }
  
  public Flavor getFlavor() {
    return this.flavor;
  }
  

  @Override
  protected void writeSettingsBody(Element e, File file) {
  }

  @Override
  protected boolean settingsMatch(Options settings1, Options settings2) {
    return settings1.matches(settings2);
  }

  @Override
  protected boolean matchesProject(SeaviewProject prj) {
    return true;
  }

  public ModelSource createExecutable() {
    if (flavor != null) {
      String t = getDataFile();
      String[] args = null;
      
      // For a runner, the path handed to ModelRunner is the runner context's temp file instead of
      // the datafile setting, together with the built arguments.
      if (getBooleanSetting(USE_RUNNER_KEY)) {
        RunnerContext context = new RunnerContext(this.flavor, this.settings, this.getProjectDir());
        
        args = flavor.getRunner().buildArguments(context);
        t = context.getTempFile().getAbsolutePath();
      }
      
      return new ModelRunner(languagePack, flavor, t, args);
    } 
    
    // A runner needs an installed flavor
    if (getBooleanSetting(USE_RUNNER_KEY))
      throw new RuntimeException("Flavor must be installed in order to use a runner.");
    
    // Without a flavor only the data file path is passed, with no arguments.
    return new ModelRunner(languagePack, null, getDataFile(), null);
    
  }

  /**
   * Launches the runner of a fixed example flavor as an external process and logs its output until
   * it exits.
   */
  public static void runExample(String args[]) throws Exception {
    AnyLanguagePack lpack = new AnyLanguagePack();
    lpack.onControllerSet();
    
    Flavor flavor = lpack.getFlavors().findFlavorByName("com.miretra.examples.osgi");
    Options pr = new Options();
    pr.put("params.dir", "c:/eclipse/plugins");
    RunnerContext context = new RunnerContext(flavor, pr, null);
    String[] args2 = flavor.getRunner().buildArguments(context);
    HeadwayLogger.info(args2);
    Process process = Runtime.getRuntime().exec(args2);
    
    // Both streams are drained on their own threads so the child cannot stall on a full output
    // pipe before waitFor returns.
    StreamReaderThread[] pumpers = new StreamReaderThread[] { 
        new OutputPumper(process.getInputStream()),new OutputPumper(process.getErrorStream())};

    for (int i = 0; i < pumpers.length; i++) {
      // Index 0 is standard output and index 1 standard error, matching the array order.
      String prefix = i == 0 ? "[Out] " : "[Err] ";
      pumpers[i].setPrefix(prefix);
      pumpers[i].start();
    }

    process.waitFor();
  }
  
  private static class OutputPumper extends StreamReaderThread {

    OutputPumper(InputStream in) {
      super(in);
    }

    @Override
    protected void processLine(String prefix, String string) {
      HeadwayLogger.info(prefix + string);
    }

  }  
  
}
