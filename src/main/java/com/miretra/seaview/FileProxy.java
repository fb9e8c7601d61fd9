package com.miretra.seaview;

import java.io.File;

/**
 * A project reached through its project file.
 */
public class FileProxy extends ProjectProxy {

	public final File file;

	public FileProxy(File file) {
		this.file = file;
	}

	@Override
	public String getLabel() {
		return file.getAbsolutePath();
	}

	@Override
	public String toString() {
		return getLabel();
	}
}
