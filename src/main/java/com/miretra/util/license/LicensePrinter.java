/*
 * Prints a license's properties to a stream as a two-column table, one row per property, all from
 * within the constructor. Known fields come first in a fixed order, and expiry and creation are
 * shown as locale-formatted dates rather than raw values. Each row's key is recorded in
 * printedKeys, so the last pass over the license's property names prints only the properties not
 * yet shown.
 */
package com.miretra.util.license;

import com.miretra.logging.HeadwayLogger;
import com.miretra.util.TextTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Utility class for printing out the details of a license file
 * 
 */
public class LicensePrinter {

	private final License l;

	/**
	 * Filled by printLine. This lets the constructor's last loop skip EXPIRES and CREATED, whose
	 * raw millisecond values would otherwise print a second time.
	 */
	private final Set printedKeys = new HashSet();

	private final PrintStream out;

	public LicensePrinter(License l, PrintStream out) {
		this.l = l;
		this.out = out;

		this.printField(License.HOST);
		// Runs right after the host row, so this machine's ID appears directly beneath the
		// license's ID, and only when the two differ.
		this.warnIfMachineMismatch(License.HOST);
		this.printField(License.VENDOR);
		this.printField(License.LICENSEE);
		this.printLine(License.EXPIRES, l.getExpiryText());
		this.printField(License.FILENAME);
		this.printLine(License.CREATED, l.getCreatedText());

		String[] names = l.getPropertyNames();
		for (int i = 0; i < names.length; i++) {
			if (this.printedKeys.contains(names[i]))
				continue;
			this.printField(names[i]);
		}
	}

	private void warnIfMachineMismatch(String property) {
		if (this.l.getProperty(property) == null)
			return;

		if (!this.l.getProperty(property).equals(MachineId.getInstance().toString()))
			this.printLine("This Machine's ID", MachineId.getInstance().toString());
	}

	private void printField(String key) {
		this.printLine(key, this.l.getProperty(key));
	}

	private void printLine(String key, String value) {
		// A missing property still gets a row, showing none.
		if (value == null)
			value = "none";

		TextTable t = new TextTable(80);
		t.setPadding(' ');
		String label = key;
		if (key == License.HOST) {
			label = "Machine ID of License file";
		}
		t.addColumn(label, 5);
		t.addColumn(value, 40);
		this.out.println(t);
		this.printedKeys.add(key);
	}

	public static void main(String args[]) throws Exception {
		HeadwayLogger.info("Headway License Printer");
		if (args.length > 0) {
			File f = new File(args[0]).getAbsoluteFile();
			HeadwayLogger.info("Reading license file: " + f);
			LicenseReader r = new LicenseReader(RsaDecoder.getInstance());
			License lic = r.load(new FileInputStream(f));
			new LicensePrinter(lic, System.out);
		} else
			HeadwayLogger.info("Usage: " + LicensePrinter.class + " <filename>");
	}
}
