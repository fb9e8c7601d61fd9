package com.miretra.seaview.repository;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.assemblies.seaview.cli.NLanguagePack;
import com.miretra.seaview.Depot;
import com.miretra.seaview.DemoRepository;
import com.miretra.seaview.RepositoryLocation;
import com.miretra.util.Resources;
import com.miretra.util.options.Options;
import com.miretra.widgets.icons.IconCache;

import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The repository panels on a repository folder: the chooser connects and picks a project and
 * its latest snapshot, the compare page lists the snapshots to compare with.
 */
class RepositoryPanelsTest {

	@TempDir
	File dir;

	@Test
	void chooserConnectsAndComparePageListsTheSnapshots() throws Exception {
		System.setProperty("java.awt.headless", "true");
		NLanguagePack pack = new NLanguagePack();
		DemoRepository.create(pack, new File(dir, "repo"));
		RepositoryContext context = new RepositoryContext(pack, new IconCache(Resources.getResourcePath("/images/")));
		context.setOptions(new Options());
		context.setRecentRepositories(new RecentRepositories(10));
		context.getRecentRepositories().push(new RepositoryLocation(new File(dir, "repo").toURI().toURL()));

		DepotChooserPanel chooser = chooser(context);
		Depot depot = chooser.getSelectedDepot();
		assertEquals("alpha", depot.getName());
		assertEquals("alpha-2", chooser.getSelectedSnapshot().getLabel());
		assertNull(chooser.getError());
		assertTrue(chooser.validate(null));
		assertEquals("alpha", context.getOptions().getSection("recents").get("last-project"));

		CompareSnapshotPanel compare = new CompareSnapshotPanel(context, null);
		compare.loadData(depot);
		assertEquals(2, compare.historyModel.getRowCount());
		assertEquals("alpha-2", compare.getSelectedSnapshot().getLabel());
		// from a snapshot, only those listed after it (the older ones) are offered
		compare.loadData(depot.findSnapshotByLabel("alpha-2"));
		assertEquals(1, compare.historyModel.getRowCount());
		assertEquals("alpha-1", compare.getSelectedSnapshot().getLabel());
		assertNull(compare.getError());
		compare.loadData(depot.findSnapshotByLabel("alpha-1"));
		assertNull(compare.getSelectedSnapshot());
		assertEquals("Please select a snapshot", compare.getError());

		// a folder that holds no repository: nothing to choose
		context.getRecentRepositories().push(new RepositoryLocation(new File(dir, "none").toURI().toURL()));
		DepotChooserPanel failed = chooser(context);
		assertNull(failed.getSelectedDepot());
		assertNull(failed.getCurrentProject());
		assertEquals("Please select a repository project", failed.getError());
	}

	@Test
	void theMessageRowOfAFailedConnectionIsNoProject() throws Exception {
		System.setProperty("java.awt.headless", "true");
		RepositoryContext context = new RepositoryContext(new NLanguagePack(), new IconCache(Resources.getResourcePath("/images/")));
		context.setOptions(new Options());
		context.setRecentRepositories(new RecentRepositories(10));
		context.getRecentRepositories().push(new RepositoryLocation(new File(dir, "none").toURI().toURL()));
		DepotChooserPanel failed = chooser(context);
		SwingUtilities.invokeAndWait(() -> failed.projectList.getSelectionModel().setSelectionInterval(0, 0));
		assertNull(failed.getSelectedDepot());
		assertEquals("Please select a repository project", failed.getError());
	}

	/** Makes the chooser and waits until its connection has filled the project list. */
	private static DepotChooserPanel chooser(RepositoryContext context) throws Exception {
		DepotChooserPanel[] made = new DepotChooserPanel[1];
		// on the Swing thread, as the program makes it: its file chooser loads folders in the background
		SwingUtilities.invokeAndWait(() -> made[0] = new DepotChooserPanel(context) {
			public String getTitle() {
				return "Open from repository";
			}

			public String getDescription() {
				return null;
			}
		});
		DepotChooserPanel chooser = made[0];
		for (int i = 0; i < 200 && "Connecting...".equals(chooser.projectList.getModel().getValueAt(0, 0)); i++) {
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> { });
		}
		SwingUtilities.invokeAndWait(() -> { });
		return chooser;
	}
}
