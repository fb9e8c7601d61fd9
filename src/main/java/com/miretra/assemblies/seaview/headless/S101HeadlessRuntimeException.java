package com.miretra.assemblies.seaview.headless;

/**
 * Thrown by a headless task to fail the run, for example the build when violations were found.
 */
public class S101HeadlessRuntimeException extends RuntimeException {

	public S101HeadlessRuntimeException(String message) {
		super(message);
	}
}
