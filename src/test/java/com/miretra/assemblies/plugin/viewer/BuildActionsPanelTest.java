/*
 * Checks which action set the build-data viewer's Actions tab shows. The test builds two
 * ActionSequence objects over a shop model and writes them with their own toXml into actions.xml
 * in a temporary folder. It then calls loadActions on that folder and counts the table rows. A
 * file that holds only "first" shows that set's single action. Once "plan" is committed and
 * written as well, its two actions are shown, the move first.
 */
package com.miretra.assemblies.plugin.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.restructuring.Chain;
import com.miretra.foundation.restructuring.api.IAction;
import com.miretra.foundation.restructuring.history.ActionSequence;
import com.miretra.runner.ShopModels;
import com.miretra.util.xml.XmlUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The build-data viewer's Actions tab on an actions.xml that the sets' own toXml wrote. */
class BuildActionsPanelTest {

	@TempDir
	File dir;

	/** The tab lists the actions of the set the file marks as current, or else of the first set. */
	@Test
	void listsTheActionsOfTheCurrentSetOrElseTheFirst() throws Exception {
		// Both sets refer to elements of this one model, found by their element names.
		ModelComponent m = ShopModels.composition("v1.xml");
		ActionSequence first = new ActionSequence("first", m.view.getLabel());
		first.addAction(Chain.createRename(m.findElement("package:shop.ui"), "view"));
		ActionSequence plan = new ActionSequence("plan", m.view.getLabel());
		plan.addAction(Chain.createMove(m.findElement("shop.util.Money"), m.findElement("package:shop.core")));
		plan.addAction(Chain.createRename(m.findElement("package:shop.ui"), "view"));
		BuildActionsPanel tab = new BuildActionsPanel();

		// With a single set and no set marked current, the tab falls back to the first set, which
		// has one rename action.
		write(first);
		tab.loadActions(dir.getPath());
		assertEquals(1, tab.tableModel.getRowCount());

		// Resetting the cursor and committing makes plan's toXml mark it as the current set, so
		// the tab picks it over "first" and lists its two actions in the order they were added.
		plan.resetCursor();
		plan.commit();
		write(first, plan);
		tab.loadActions(dir.getPath());
		assertEquals(2, tab.tableModel.getRowCount());
		assertEquals("Move shop.util.Money to shop.core", ((IAction) tab.tableModel.getRowObject(0)).getDescription());
	}

	/**
	 * Wraps each set's toXml(false) in an actions root in the order given, and overwrites
	 * actions.xml in the temporary folder each time.
	 */
	private void write(ActionSequence... sets) throws Exception {
		Element actions = new Element("actions");
		for (ActionSequence set : sets)
			actions.addContent(set.toXml(false));
		try (OutputStream os = new FileOutputStream(new File(dir, "actions.xml"))) {
			XmlUtil.OUTPUTTER.output(actions, os);
		}
	}
}
