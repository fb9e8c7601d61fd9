package com.miretra.seaview;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.foundation.layering.CellOverride;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.operation.CreateModelOp;
import com.miretra.foundation.layering.runtime.CellDependency;
import com.miretra.foundation.layering.runtime.MutableRuntime;
import com.miretra.foundation.model.Edges;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.windowlets.WindowletFixtures;
import com.miretra.seaview.browser.windowlets.codemap.CodemapDiagramViewerWindowlet;
import com.miretra.seaview.browser.windowlets.diagrams.DiagramListWindowlet;
import com.miretra.util.job.AbstractJobExecutor;
import com.miretra.util.job.Job;
import com.miretra.util.job.JobLifecycleListener;
import com.miretra.util.options.Options;
import com.miretra.widgets.app.ApplicationContext;

import java.io.File;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Project > Compare with snapshot on alpha-2 of the demo repository, as the browser runs it: the
 * dependencies that the compared snapshot lacks are new in a diagram made from the code map,
 * where its arrows and the diagrams list draw them in purple, until Project > Clear comparison.
 */
class SnapshotCompareTest {

  @TempDir
  File dir;

  final AbstractJobExecutor jobs = new AbstractJobExecutor(true) {
  };

  ProjectBrowser browser;

  @Test
  void marksTheDependenciesTheComparedSnapshotLacksAsNewUntilCleared() throws Exception {
    Depot depot = DemoRepository.create(WindowletFixtures.PACK, dir).getDepot("alpha");
    Snapshot latest = depot.findSnapshotByLabel("alpha-2");
    latest.new LoadJob().run();
    ApplicationContext app = WindowletFixtures.app();
    app.setOptions(new Options());
    browser = new ProjectBrowser(app, WindowletFixtures.workspace("getLanguage", WindowletFixtures.PACK,
        "getJobManager", jobs), false) {
      // loaded above, as the reload that loadModel starts would load it
      public void startReload(boolean recalc, boolean notifySrcMgr) {
      }
    };
    browser.loadModel(latest);
    ModelHub hub = new ModelHub(browser, null);
    SwingUtilities.invokeAndWait(() -> {
      new CodemapDiagramViewerWindowlet(hub, null);
      new DiagramListWindowlet(hub, null);
      hub.setModel(latest);
    });
    // the code map toolbar's Create architecture diagram
    MutableRuntime runtime = browser.getCollabHolder().getRuntime();
    LayerCollection map = browser.getCodemapBrowser().getLayering().getActiveModel();
    SwingUtilities.invokeAndWait(() -> runtime.performEdit(new CreateModelOp(runtime, map)));
    LayerCollection diagram = runtime.getModel(runtime.getModelCount() - 1);
    assertEquals("[]", newDependencies(diagram));

    compare(depot.findSnapshotByLabel("alpha-1"));
    assertEquals("[C2->C3, C3->C0]", newDependencies(diagram), "alpha-1 has no C3");
    compare(latest);
    assertEquals("[]", newDependencies(diagram));
    compare(depot.findSnapshotByLabel("alpha-1"));
    compare(null);
    assertEquals("[]", newDependencies(diagram), "cleared");
  }

  /** Runs the compare job of the browser, with the snapshot or null to clear, to its end. */
  void compare(Snapshot snapshot) throws Exception {
    CountDownLatch started = new CountDownLatch(1), done = new CountDownLatch(1);
    jobs.addJobListener(new JobLifecycleListener() {
      public void jobStarting(Job job) {
        started.countDown();
      }

      public void jobFinished(Job job, boolean successful) {
        if (started.getCount() == 0)
          done.countDown();
      }
    });
    browser.compareSnapshot(snapshot);
    assertTrue(done.await(10, TimeUnit.SECONDS));
  }

  /** The dependencies of the diagram flagged new, as its arrows and the diagrams list read them. */
  static String newDependencies(LayerCollection diagram) {
    TreeSet found = new TreeSet();
    for (Iterator i = diagram.getOverrides().iterator(); i.hasNext();) {
      CellOverride dep = (CellOverride) i.next();
      if ((((CellDependency) dep).getFlags() & Edges.NEW) != 0)
        found.add(dep.getSource().getName() + "->" + dep.getTarget().getName());
    }
    return found.toString();
  }
}
