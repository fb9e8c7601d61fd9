package com.miretra.util.license;

import com.miretra.logging.HeadwayLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * Compute CRC32 for a file
 */

public class Checksum {
	
	/**
	 * Compute a checksum of the given file.
	 * 
	 * @param filename --
	 *            the filename
	 * @return the checksum, or -1 if there is an error
	 */
	public static long computeChecksum(String filename) {
		try {
			InputStream in = null;
			CheckedInputStream cis;
			try {
				cis = new CheckedInputStream(new FileInputStream(filename), new CRC32());
				long fileLength = new File(filename).length();
			} catch (FileNotFoundException e) {
				HeadwayLogger.info("File not found.");
				return -1;
			}
			byte[] buf = new byte[128];
			while (cis.read(buf) >= 0) {
				// Read file and compute checksum
			}
			long checksum = cis.getChecksum().getValue();
			cis.close();
			return checksum;
		} catch (IOException e) {
			HeadwayLogger.logStackTrace(e);
			return -1;
		}
	}
	
	/**
	 * Logs the checksum of the file named by the single argument.
	 * @param args
	 */
	public static void main(String[] args) {
		if (args.length != 1) {
			HeadwayLogger.info("Usage: java Checksum filename");
		} else {
			long check = computeChecksum(args[0]);
			HeadwayLogger.info(check + " " + args[0]);
		}
	}
}
