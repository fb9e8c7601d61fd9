/*
 * Something that counts and lists its violations; severity levels run from 0 to 2.
 */
package com.miretra.foundation.layering.runtime;

import java.util.List;

public interface RuntimeAggregate {

	public static final int
		SEVERITY_NONE = 0,
		SEVERITY_LOW = 1,
		SEVERITY_HIGH = 2;

	public int countViolations();

	public List getViolations();

}
