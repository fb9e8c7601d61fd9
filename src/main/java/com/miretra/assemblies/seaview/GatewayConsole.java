package com.miretra.assemblies.seaview;

import com.miretra.brands.Branding;
import com.miretra.foundation.model.Dicer;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.benchmark.Benchmark;
import com.miretra.foundation.layering.LayeringSystem;
import com.miretra.foundation.xb.XbModel;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.Depot;
import com.miretra.seaview.Project;
import com.miretra.seaview.RepositoryLocation;
import com.miretra.seaview.SeaviewApplication;
import com.miretra.seaview.Snapshot;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

/**
 * This class provides a simple console for accessing repositories.
 * <p>
 * It opens a repository, selects a project and a snapshot in it and builds benchmark
 * graphs from the selected snapshot. When used as a command line interface, it lists
 * the projects and snapshots of the repository given by URL.
 */
public class GatewayConsole {

  /**
   * Field initializers run before the constructor. An empty dicer array fails here with an index
   * error, before the null check below is reached.
   */
  private final SeaviewApplication languagePack = SeaviewGlobals.getLanguagePack();

  private Dicer dicer = languagePack.getDicers()[0];

  private Project repository;

  private Depot project;

  private Snapshot snapshot;

  /**
   * Constructs a new console using the default language pack and its first dicer.
   */
  public GatewayConsole() {

    // A null first dicer means the language pack cannot dice, and construction fails.
    if (dicer == null)
      throw new IllegalArgumentException(
          "The language pack for '" + languagePack.getDisplayName()
              + "' does not support dicing!");
  }

  /**
   * Returns the project repository in use.
   * 
   * @return the Project instance representing the repository in use.
   */
  public Project getRepository() {
    return repository;
  }

  /**
   * Returns the project in use.
   * 
   * @return the Depot instance representing the project in use.
   */
  public Depot getProject() {
    return project;
  }

  /**
   * Returns the snapshot in use.
   * 
   * @return the Snapshot instance representing the snapshot in use.
   */
  public Snapshot getSnapshot() {
    return snapshot;
  }

  /**
   * Sets a dicer for use in all graphs built from a snapshot.
   * 
   * @param key A key uniquely identifying the dicer to use.
   */
  public void setDicer(String key) {

    if (languagePack == null)
      throw new IllegalStateException(
          "Must set language pack before you can set dicer!");

    Dicer[] dicers = languagePack.getDicers();
    // The first dicer whose symbolic name equals the key is used. A null or unmatched key throws
    // and leaves the current dicer in place.
    for (int i = 0; i < dicers.length; i++)
      if (dicers[i].getTypeName().equals(key)) {
        this.dicer = dicers[i];
        return;
      }

    throw new IllegalArgumentException("Couldn't find a dicer with symbolic name '" + key
        + "'");
  }

  /**
   * Opens a repository for subsequent processing.
   * 
   * @param repositoryUrl The location of the repository in Web URL form.
   * @throws Exception if the repository cannot be opened.
   */
  public void openRepository(URL repositoryUrl) throws Exception {

    if (languagePack == null)
      throw new IllegalStateException(
          "Must set language pack before you can open a repository!");

    // Replaces only the repository. Any project and snapshot chosen earlier stay selected until
    // selectProject is called again.
    repository = new RepositoryLocation(repositoryUrl).open(languagePack);
  }

  /**
   * Returns a list of all available projects in the repository.
   * <p>
   * In order to have been included in the returned list, a project must have at least
   * one snapshot. This ensures that #selectProject does not fail.
   * 
   * @return a list of projects in the repository
   */
  public String[] getProjectNames() {

    if (repository == null)
      throw new IllegalStateException(
          "Must open repository before you can check for projects!");

    List projects = new ArrayList();
    // Depots without snapshots are left out, so any returned name can be passed to selectProject
    // without hitting its no-snapshot error.
    for (int i = 0; i < repository.getDepotCount(); i++) {

      // We only add projects to the list of projects if they have at least one
      // snapshot. This is to ensure that a selectProject() call will never fail
      if (repository.getDepot(i).getNumSnapshots() > 0)
        projects.add(repository.getDepot(i).getName());
    }

    String[] projectNames = new String[projects.size()];
    projects.toArray(projectNames);

    return projectNames;
  }

  /**
   * Sets the project in use.
   * 
   * @param name the name of the project to use.
   */
  public void selectProject(String name) {

    if (repository == null)
      throw new IllegalStateException(
          "Must open repository before you can set a project!");

    Depot depot = repository.getDepot(name);
    // An unknown name throws NoSuchElementException carrying the name. The current project and
    // snapshot stay selected in that case.
    if (depot == null)
      throw new NoSuchElementException(name);

    if (depot.getNumSnapshots() == 0)
      throw new IllegalArgumentException("Repository project '" + name
          + "' has no snapshots");

    // Selecting a project always resets the snapshot to index 0, which getSnapshotLabels documents
    // as the most recent.
    project = depot;
    snapshot = depot.getSnapshotAt(0);
  }

  /**
   * Returns a list of all available snapshots in the current project as an array of
   * Strings. Note that the list is ordered with the most recent snapshot first.
   * 
   * @return a list of snapshot labels in the current project.
   */
  public String[] getSnapshotLabels() {

    if (project == null)
      throw new IllegalStateException(
          "Must set a repository project before you can check for snapshots!");

    String[] snapshotNames = new String[project.getNumSnapshots()];
    for (int i = 0; i < snapshotNames.length; i++)
      snapshotNames[i] = project.getSnapshotAt(i).getLabel();

    return snapshotNames;
  }

  /**
   * Sets the snapshot in use.
   * 
   * @param label the label of the snapshot to use.
   */
  public void selectSnapshot(String label) {

    if (project == null)
      throw new IllegalStateException(
          "Must set a repository project before you can set a snapshot!");

    // The local variable shadows the field, so a failed lookup leaves the previous snapshot
    // selected.
    Snapshot snapshot = project.findSnapshotByLabel(label);
    if (snapshot == null)
      throw new IllegalArgumentException("Repository project '" + project.getName()
          + "' does not contain a snapshot called " + label);

    this.snapshot = snapshot;
  }

  /**
   * Creates a <code>Benchmark</code> of the primitive graph of the current snapshot.
   * 
   * @return a benchmark for the current snapshot.
   * @throws Exception if a problem occurs building the primitive graph.
   */
  public Benchmark createGraphBenchmark() throws Exception {

    if (snapshot == null)
      throw new IllegalStateException(
          "Must set a project/snapshot before before you can create a benchmark!");

    Graph graph = snapshot.getGraph(dicer);
    return new Benchmark(graph);
  }

  /**
   * Creates a <code>Benchmark</code> of the lite view graph of the current snapshot.
   * 
   * @return a benchmark for the current snapshot, or null if the lite view has no graph.
   * @throws Exception if a problem occurs building the graph.
   */
  public Benchmark createLiteBenchmark() throws Exception {

    if (snapshot == null)
      throw new IllegalStateException(
          "Must set a project/snapshot before before you can create a benchmark!");

    // The lite-view flag stays set on the snapshot after this call.
    snapshot.setLiteView(true);
    XbModel model = snapshot.new Loader()
        .load();

    Graph graph = model.graph;
    if (graph != null)
      return new Benchmark(graph);
    else
      return null;
  }

  public final URL getDiagramsURL() {

    if (project == null)
      throw new IllegalStateException(
          "Must set a repository project before you can set a snapshot!");

    return project.getDiagramsURL();
  }

  public final InputStream getDiagramsStream() throws IOException {

    if (project == null)
      throw new IllegalStateException(
          "Must set a repository project before you can set a snapshot!");

    return project.getDiagramsReadStream();
  }

  /**
   * Main access point
   */
  public static void main(String[] args) throws Exception {

    HeadwayLogger.info(Branding.getBrand().getAppName() + " Gateway Console (build "
        + SeaviewGlobals.version.getQualifier() + ")");
    HeadwayLogger.info("Usage: <repository-url> [<project-name>]");

    GatewayConsole console = new GatewayConsole();

    // args[0] is the repository URL and args[1] the project name; any further arguments are
    // ignored.
    if (args.length > 0) {
      HeadwayLogger.info();
      HeadwayLogger.info("Connecting to repository at " + args[0]);
      console.openRepository(new URL(args[0]));
      HeadwayLogger.info("  Succesfuly connected. The following projects are available:");

      String[] projects = console.getProjectNames();
      for (int i = 0; i < projects.length; i++)
        HeadwayLogger.info("    " + projects[i]);

      if (args.length > 1) {
        HeadwayLogger.info();
        HeadwayLogger.info("Selecting project " + args[1]);
        console.selectProject(args[1]);
        HeadwayLogger.info("  Project selected. The following snapshots are available:");

        String[] labels = console.getSnapshotLabels();
        for (int i = 0; i < labels.length; i++)
          HeadwayLogger.info("    " + labels[i]);

        HeadwayLogger.info();
        URL url = console.getDiagramsURL();
        HeadwayLogger.info("Checking for diagrams at " + url);
        URLConnection conn = url.openConnection();
        // Caching is off so the last-modified header reflects a fresh request.
        conn.setUseCaches(false);
        HeadwayLogger
            .info("  Last modified: " + conn.getHeaderField("last-modified"));

        HeadwayLogger.info();
        HeadwayLogger.info("Reading layering stream...");
        LayeringSystem layering = null;
        try {
          InputStream in = conn.getInputStream();
          try {
            SAXBuilder builder = new SAXBuilder();
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document d = builder.build(in);
            layering = new LayeringSystem(d.getRootElement(), true);
          } finally {
            in.close();
          }
          HeadwayLogger
              .info("  Success. The layering definition for this project contains "
                  + layering.getModelCount() + " diagrams");
        } catch (FileNotFoundException e) {
          HeadwayLogger.info("  This project does not define any diagrams");
        }

        HeadwayLogger.info();
        HeadwayLogger.info("Selecting latest snapshot");
        // Index 0 is the most recent snapshot, and selectProject has already ensured there is at
        // least one.
        console.selectSnapshot(console.getSnapshotLabels()[0]);
        HeadwayLogger.info("  Snapshot selected. Loading primitive graph...");
        Benchmark benchmark = console.createGraphBenchmark();
        HeadwayLogger.info("    Primitive graph successfully loaded (#nodes= "
            + benchmark.getNodes().length + ")");

      }
    }

  }

}
