package com.miretra.seaview;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.assemblies.seaview.cli.NLanguagePack;
import com.miretra.foundation.model.ModelComponent;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A snapshot opened from a repository and compared with an older one of its depot, as Project >
 * Compare with snapshot does: each view of the model is compared with the same view of the
 * older snapshot.
 */
class SnapshotCompareTest {

  @TempDir
  File dir;

  @Test
  void comparesTheViewsWithAnOlderSnapshot() throws Exception {
    Depot depot = DemoRepository.create(new NLanguagePack(), dir).getDepot("alpha");
    Snapshot latest = depot.findSnapshotByLabel("alpha-2");
    Snapshot older = depot.findSnapshotByLabel("alpha-1");
    ProjectSource.LoadJob job = latest.new LoadJob();
    job.run();
    ModelComponent[] views = latest.getComponents();
    assertTrue(views.length > 0);

    // as the compare job does: the older snapshot's views are built with the open model's source,
    // and the views are then handed the open model's components
    latest.getBuilder().setComparing(true);
    latest.getBuilder().compareWith(older.new Loader().load().graph, job);
    assertArrayEquals(views, latest.getComponents());
  }
}
