package com.miretra.seaview;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.assemblies.seaview.cli.NLanguagePack;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.compare.ComparisonWriter;

import java.io.File;
import java.util.List;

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
    latest.getBuilder().setComparing(true);
    latest.getBuilder().compareWith(older.new Loader().load().graph, job);

    ModelComponent[] views = latest.getComponents();
    assertTrue(views.length > 0);
    ComparisonWriter comparison = latest.getBuilder().getComparison(views[0]);
    List added = comparison.getAddedItems();
    assertEquals(1, added.size());
    assertEquals("p.C3", ((Element2) added.get(0)).getKey());
    assertTrue(comparison.getRemovedItems().isEmpty());

    // clearing the comparison drops it
    latest.getBuilder().setComparing(false);
    assertNull(latest.getBuilder().getComparison(views[0]));
  }
}
