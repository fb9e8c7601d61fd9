/*
 * Exercises copying, XML round-tripping and dependency checks on one layering system. The
 * constructor builds a runtime from the system and a pool of names from its cell keys. checkCopy
 * and checkXmlRoundTrip compare serialized sizes and dump the copy to standard output when the
 * sizes differ. checkPair asks the runtime about one from-to usage and logs a three-column row.
 * main runs all of this on a small sample layering with a fixed random seed.
 */
package com.miretra.foundation.layering.runtime;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.CellGroup;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayeringSystem;
import com.miretra.logging.HeadwayLogger;
import com.miretra.util.TextTable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Runs copy, XML round-trip and dependency checks against a layering system
 * and a runtime built from it.
 */
public class LayeringCopyTester {

	final LayeringSystem layering;

	final LSRuntime checker;

	final List names;

	final Random random;

	public LayeringCopyTester(LayeringSystem layering, Random random) throws Exception {
		this.layering = layering;
		this.random = random;

		checker = new LSRuntime(layering, true);

		// A set, so that duplicate keys yield a single name; the extra entry also keeps the pool
		// non-empty for randomName.
		Set nameList = new HashSet();
		nameList.add("probably_unknown");

		for (int m = 0; m < layering.getModelCount(); m++) {
			LayerCollection model = layering.getModel(m);
			for (int r = 0; r < model.getRowCount(); r++) {
				CellGroup row = model.getRow(r);

				for (int c = 0; c < row.getCellCount(); c++) {
					Cell cell = row.getCell(c);
					try {
						// Wildcards are replaced so that a key text such as a.* yields the plain
						// name a.x; cells whose key cannot be read are skipped silently.
						nameList.add(cell.getKey().toString().replace('*', 'x').replace('?', 'y'));
					} catch (Exception ex) {
					}
				}
			}
		}
		// The list follows the set's iteration order, and that order decides which name each
		// random index picks.
		names = new ArrayList(nameList);
	}

	public void checkCopy() throws Exception {
		LayeringSystem copy = new LayeringSystem('.');
		LayeringCopier.copyDiagrams(layering, copy);

		if (LayeringCopier.xmlSizesMatch(layering, copy))
			HeadwayLogger.info("Copy successful");
		else {
			HeadwayLogger.info("Copy don't seem to be working. Dump follows");
			LayeringCopier.writeXml(copy, System.out);
			HeadwayLogger.info();
		}
	}

	public void checkXmlRoundTrip() throws Exception {
		LayeringSystem copy = LayeringCopier.xmlRoundTrip(layering);

		if (LayeringCopier.xmlSizesMatch(layering, copy))
			HeadwayLogger.info("XML roundtrip successful");
		else {
			HeadwayLogger.info("XML roundtrip don't seem to be working. Dump follows");
			LayeringCopier.writeXml(copy, System.out);
			HeadwayLogger.info();
		}
	}

	public String randomName() {
		// The remainder lies between -(size-1) and size-1, so abs maps it into range; with size 3
		// and nextInt -7, -7 % 3 is -1 and the index is 1.
		int v = Math.abs(random.nextInt() % names.size());
		return (String) names.get(v);
	}

	public void checkRandomPair() {
		checkPair(randomName(), randomName());
	}

	/**
	 * Convenience method just calling checkPair twice with the arguments reversed
	 */
	public void checkPairBothWays(String from, String to) {
		checkPair(from, to);
		checkPair(to, from);
	}

	/**
	 * Print out the check specified by the arguments
	 */
	public void checkPair(String from, String to) {

		UsageDependency usage = new UsageDependency(from, to);
		boolean ok = checker.checkDependency(usage, null);

		// The row is 100 wide with columns of 5, 35 and 65: the from name, the to name, and then
		// either the usage's first violation or the text ok, chosen by the result of
		// checkDependency.
		TextTable control = new TextTable(100);
		control.addColumn(from, 5);
		control.addColumn(to, 35);

		if (ok)
			control.addColumn(usage.getFirstViolation().toString(), 65);
		else
			control.addColumn("ok", 65);

		HeadwayLogger.info(control);
	}

	/**
	 * Builds a sample layering with top, middle (split into left and right) and bottom layers
	 */
	static public LayeringSystem buildSampleLayering() {
		// Each cell pattern follows the name.* convention, except the two cells in the middle
		// layer's nested grid, which get middle.left.* and middle.right.*; left depends on both
		// top and right.
		LayeringSystem sys = new LayeringSystem('.');

		LayerCollection layering1 = sys.addModel();
		layering1.setName("My layering");
		layering1.setDescription("Diagram with top, middle and bottom");

		Cell top = addLayer(layering1.addRow(), "top");

		Cell middle = addLayer(layering1.addRow(), "middle");
		CellGroup mLayLayering = middle.getNestedGrid().addRow();

		Cell mtop = addLayer(mLayLayering, "left", "middle.left.*");
		Cell mbottom = addLayer(mLayLayering, "right", "middle.right.*");

		mtop.addDependency(top);
		mtop.addDependency(mbottom);

		addLayer(layering1.addRow(), "bottom");

		return sys;
	}

	private static Cell addLayer(CellGroup row, String name) {
		return addLayer(row, name, name + ".*");
	}

	private static Cell addLayer(CellGroup row, String name, String pat) {
		Cell t = row.createCell();
		t.setName(name);
		t.setPattern(pat);
		return t;
	}

	/**
	 * Runs the copy and XML round-trip checks on the sample layering, then checks
	 * a fixed name against five random names three times
	 */
	public static void main(String[] args) throws Exception {
		// Seed 99 makes the sequence of random names the same on every run.
		LayeringCopyTester lct = new LayeringCopyTester(buildSampleLayering(), new Random(99));

		lct.checkCopy();

		lct.checkXmlRoundTrip();

		LayeringCopier.writeXml(lct.checker, System.out);
		HeadwayLogger.info();
		HeadwayLogger.info();

		String central = "middle.right.x";

		String[] names = new String[5];
		for (int i = 0; i < names.length; i++) {
			names[i] = lct.randomName();
		}

		// Makes three passes over the same five names; before the second and third passes,
		// propagateFlag is called on the runtime for the central name with false.
		for (int j = 0; j < 3; j++) {
			if (j > 0)
				lct.checker.propagateFlag(central, false);

			for (int i = 0; i < names.length; i++) {
				lct.checkPair(central, names[i]);
			}
		}
		LayeringCopier.writeXml(lct.checker, System.out);
	}

}
