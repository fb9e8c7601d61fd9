/*
 * Builds and checks a compact machine identity: the absolute String hash of some machine value,
 * paired with a type digit that says which kind of value it came from. getInstance walks the
 * PatternResolver sources in a fixed order and caches the first id it can build; if it builds
 * none, the fixed fallback id is kept. toString writes the hash digits followed by the type digit,
 * and the public String constructor reads that text back, or builds a wildcard pattern when the
 * text has dots. isValidForThisMachine re-reads the source named by the stored type and compares.
 */
package com.miretra.util.license;

import com.miretra.logging.HeadwayLogger;
import com.miretra.util.PatternResolver;

import java.util.StringTokenizer;

// Identifies the machine a license is bound to
public class MachineId {

	/**
	 * Type codes must stay single digits, because toString appends one digit and the String
	 * constructor reads back only the last character.
	 */
	public static final int MAC_ADDRESS = 0;
	public static final int IP_ADDRESS = 1;
	public static final int DISK_SERIAL = 2;
	public static final int ANY_OF_LIST = 3;
	public static final int FALLBACK_TYPE = 4;
	public static final int HARDWARE_ID_TYPE = 5;
	public static final int ALTERNATE_ID_TYPE = 6;
	public static final int PROPERTY_ID_TYPE = 7;
	public static final int VOLUME_ID_TYPE = 8;

	private final int idHash;

	private final int idType;

	/**
	 * getInstance tests cachedId against this object by identity to see whether any source has
	 * produced an id yet.
	 */
	private static final MachineId FALLBACK_ID = new MachineId("hullabaloo", FALLBACK_TYPE);

	/**
	 * Set only for dotted strings, which have type ANY_OF_LIST; null for every other id.
	 */
	private final MachineIdPattern pattern;

	/**
	 * Computed on the first getInstance call and returned unchanged by later calls.
	 */
	private static MachineId cachedId = null;

	public static void main(String[] args) {

		if (args.length == 0) {
			HeadwayLogger.info("THIS MACHINE'S ID: " + getInstance());
			return;
		}
		// The type is not printed; it is passed only so the value's hash can be shown.
		MachineId mid = new MachineId(args[0], FALLBACK_TYPE);

		HeadwayLogger.info("VALUE: " + args[0] + " .... GIVES ID: " + mid.idHash);
	}

	/**
	 * Example: "a".hashCode() is 97, so with MAC_ADDRESS the id has hash 97 and toString gives
	 * "970".
	 */
	private MachineId(String vStr, int kind) {

		if (vStr == null) {
			throw new IllegalArgumentException("Machine id value cannot be null");
		}

		idHash = Math.abs(vStr.hashCode());
		idType = kind;
		pattern = null;
	}

	/**
	 * Parses the toString form, so "970" gives hash 97 and type 0; a one-character or non-numeric
	 * string throws NumberFormatException, and an empty one throws
	 * StringIndexOutOfBoundsException.
	 */
	public MachineId(String vStr) {

		if (vStr == null) {
			throw new IllegalArgumentException("Machine id string value cannot be null");
		} else if (vStr.indexOf('.') == -1) {
			// not pattern based
			idHash = Integer.parseInt(vStr.substring(0, vStr.length() - 1));
			idType = Integer.parseInt(vStr.substring(vStr.length() - 1));
			pattern = null;
		} else {
			// Ids of this type are compared through pattern, not through the hash.
			idHash = Integer.MIN_VALUE;
			idType = ANY_OF_LIST;
			try {
				pattern = new MachineIdPattern(vStr);
			} catch (Exception ex) {
				throw new IllegalArgumentException("Invalid machine id string");
			}
		}

	}

	/**
	 * Tries a hierarchy of id types until one succeeds; the result is cached.
	 */
	public static MachineId getInstance() {
		if (cachedId == null) {
			// Starting from the fallback lets each later step check whether an earlier source
			// already produced an id.
			cachedId = FALLBACK_ID;

			// Used only for the findHardwareId result; switched to ALTERNATE_ID_TYPE when
			// useAlternateId is set.
			int kind = HARDWARE_ID_TYPE;
			boolean printStackTrace = false;

			// The property id wins, and the first MAC address stands in when the property value is
			// null.
			if (PatternResolver.getDefault().usePropertyId()) {
				String val = PatternResolver.getDefault().getPropertyId();
				if (val != null) {
					cachedId = new MachineId(val, PROPERTY_ID_TYPE);
				}
				if (cachedId == FALLBACK_ID) {
					String[] mids = PatternResolver.getDefault().getMacAddresses();
					if (mids != null && mids.length > 0 && mids[0] != null) {
						cachedId = new MachineId(mids[0], MAC_ADDRESS);
					}
				}
			}
			// When enabled, this block assigns a new MAC-based id and replaces any property id set
			// above; it logs each address with its hash first.
			if (PatternResolver.getDefault().useMacAddress()) {
				String[] mids = PatternResolver.getDefault().getMacAddresses();
				if (mids != null) {
					for (int i = 0; i < mids.length; i++) {
						HeadwayLogger.info("getInstanceForThisMachine 1) Found MAC address \"" + mids[i] + "\" " + Math.abs(mids[i].hashCode()));
					}
				}
				String x = PatternResolver.getDefault().getApiMacAddress();
				if (x != null && !x.isEmpty()) {
					HeadwayLogger.info("getInstanceForThisMachine 2) Found MAC address \"" + x + "\" " + Math.abs(x.hashCode()));
				}
				if (mids != null && mids.length > 0 && mids[0] != null) {
					cachedId = new MachineId(mids[0], MAC_ADDRESS);
				} else if (x != null && !x.isEmpty()) {
					cachedId = new MachineId(x, MAC_ADDRESS);
				} else {
					x = PatternResolver.getDefault().getFallbackMacAddress();
					// A null fallback address makes the constructor throw IllegalArgumentException
					// out of getInstance.
					cachedId = new MachineId(x, MAC_ADDRESS);
				}
				if (cachedId == FALLBACK_ID) {
					String volume = PatternResolver.getDefault().getWinVolumeString();
					if (volume != null) {
						cachedId = new MachineId(volume, VOLUME_ID_TYPE);
					} else {
						HeadwayLogger.info("getWinVolumeString called but returned null");
					}
				}
			}

			// Sources are tried in this order: first MAC, API MAC, secondary MAC (each returns at
			// once), then hardware id, IP address, IP list and disk serial.
			if (cachedId == FALLBACK_ID) {
				if (PatternResolver.getDefault().isTraceEnabled()) {
					printStackTrace = true;
				}
				if (PatternResolver.getDefault().useAlternateId()) {
					printStackTrace = true;
					kind = ALTERNATE_ID_TYPE;
				}

				String s = firstValue(PatternResolver.getDefault().getMacAddresses());

				if (s != null) {
					cachedId = new MachineId(s, MAC_ADDRESS);
					return cachedId;
				}
				if (cachedId == FALLBACK_ID) {
					String u = null;
					s = PatternResolver.getDefault().getApiMacAddress();
					// Unlike the MAC block above, an empty API address is accepted here.
					if (s != null) {
						cachedId = new MachineId(s, MAC_ADDRESS);
						return cachedId;
					} else {
						s = PatternResolver.getDefault().getSecondaryMacAddress();
						if (s != null) {
							cachedId = new MachineId(s, MAC_ADDRESS);
							return cachedId;
						}
					}
				}
				s = PatternResolver.getDefault().findHardwareId(printStackTrace);

				if (s != null) {
					cachedId = new MachineId(s, kind);
				} else {
					s = PatternResolver.getDefault().getIpAddress();

					if (s == null) {
						s = firstValue(PatternResolver.getDefault().getIpAddresses());
					}

					if (s != null) {
						cachedId = new MachineId(s, IP_ADDRESS);
					} else {
						s = PatternResolver.getDefault().getDiskSerial();
						if (s != null) {
							cachedId = new MachineId(s, DISK_SERIAL);
						}
					}
				}
			}
		}

		return cachedId;
	}

	/**
	 * Returns null for a null or empty array; the first element itself may be null.
	 */
	private static String firstValue(String[] values) {
		return values != null && values.length > 0 ? values[0] : null;
	}

	/**
	 * Hash digits followed by the type digit, the form the public constructor parses back.
	 */
	@Override
	public String toString() {
		return String.valueOf(idHash) + String.valueOf(idType);
	}

	/**
	 * Only hash and type are compared, so any two ANY_OF_LIST ids are equal whatever their
	 * patterns.
	 */
	@Override
	public boolean equals(Object o) {
		boolean areEqual = false;

		if ((o != null) && (o instanceof MachineId)) {
			MachineId mid = (MachineId) o;
			areEqual = ((idHash == mid.idHash) && (idType == mid.idType));
		}

		return areEqual;
	}

	/**
	 * Sum of the two compared fields, so equal ids give equal hash codes.
	 */
	@Override
	public int hashCode() {
		return (idHash + idType);
	}

	/**
	 * Rebuilds an id from the live source for the stored type and compares it; unknown types give
	 * false.
	 */
	public boolean isValidForThisMachine() {
		HeadwayLogger.info("Testing MachineID for this machine for type " + this.toString());

		if (HARDWARE_ID_TYPE == idType) {
			// Hardware ids use getHardwareId, while alternate ids re-run findHardwareId with
			// tracing on.
			return matchesAddress(PatternResolver.getDefault().getHardwareId(), HARDWARE_ID_TYPE);
		} else if (ALTERNATE_ID_TYPE == idType) {
			return matchesAddress(PatternResolver.getDefault().findHardwareId(true), ALTERNATE_ID_TYPE);
		} else if (MAC_ADDRESS == idType) {
			String addresses[] = PatternResolver.getDefault().getMacAddresses();
			if (addresses != null) {
				for (int i = 0; i < addresses.length; i++) {
					HeadwayLogger.info("isValidForThisMachine: Found MAC address \"" + addresses[i] + "\" " + Math.abs(addresses[i].hashCode()));
				}
			}
			// Any listed MAC may match; the API address is tried only if none does.
			if (matchesAnyAddress(addresses, MAC_ADDRESS)) {
				return true;
			} else {
				String x = PatternResolver.getDefault().getApiMacAddress();
				if (x == null || x.isEmpty()) {
					HeadwayLogger.info("isValidForThisMachine: No valid MAC addresses found");
					return false;
				} else {
					HeadwayLogger.info("isValidForThisMachine: Found API MAC address \"" + x + "\" " + Math.abs(x.hashCode()));
					return matchesAddress(x, MAC_ADDRESS);
				}
			}
		} else if (IP_ADDRESS == idType) {
			if (matchesAddress(PatternResolver.getDefault().getIpAddress(), IP_ADDRESS)) {
				return true;
			}
			return matchesAnyAddress(PatternResolver.getDefault().getIpAddresses(), IP_ADDRESS);
		} else if (DISK_SERIAL == idType) {
			return matchesAddress(PatternResolver.getDefault().getDiskSerial(), DISK_SERIAL);
		} else if (PROPERTY_ID_TYPE == idType) {
			return matchesAddress(PatternResolver.getDefault().getPropertyId(), PROPERTY_ID_TYPE);
		} else if (VOLUME_ID_TYPE == idType) {
			return matchesAddress(PatternResolver.getDefault().getWinVolumeString(), VOLUME_ID_TYPE);
		} else if (FALLBACK_TYPE == idType) {
			// True only when the hash equals FALLBACK_ID's, which does not depend on the machine.
			return equals(FALLBACK_ID);
		} else if (ANY_OF_LIST == idType) {
			// The host address is tried first, then each host address and each other host address,
			// all parsed as dotted patterns.
			if (matchesPattern(PatternResolver.getDefault().getHostAddress())) {
				return true;
			} else {
				String alternates[] = PatternResolver.getDefault().getHostAddresses();
				for (int i = 0; i < alternates.length; i++) {
					if (matchesPattern(alternates[i])) {
						return true;
					}
				}
				alternates = PatternResolver.getDefault().getOtherHostAddresses();
				for (int i = 0; i < alternates.length; i++) {
					if (matchesPattern(alternates[i])) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * A null value never matches; otherwise it is hashed as the given kind and compared with
	 * equals.
	 */
	private boolean matchesAddress(String vStr, int kind) {
		return (vStr == null) ? (false) : (equals(new MachineId(vStr, kind)));
	}

	private boolean matchesAnyAddress(String[] vStrs, int kind) {
		if (vStrs == null) {
			return false;
		}
		for (int i = 0; i < vStrs.length; i++) {
			if (matchesAddress(vStrs[i], kind)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Any exception while parsing or matching, such as a null or non-numeric address, counts as no
	 * match.
	 */
	private boolean matchesPattern(String vStr) {
		try {
			return pattern.matches(new MachineIdPattern(vStr));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Parses a dotted pattern into parts, storing "*" as -1 so it matches any value; "10.0.*.5"
	 * becomes [10, 0, -1, 5].
	 */
	private class MachineIdPattern {
		final int[] parts;

		MachineIdPattern(String s) throws Exception {
			StringTokenizer st = new StringTokenizer(s, ".");
			parts = new int[st.countTokens()];
			for (int i = 0; i < parts.length; i++) {
				String p = st.nextToken();
				if (p.equals("*")) {
					parts[i] = -1;
				} else {
					// Math.abs makes "-3" and "3" the same part; a non-integer part throws
					// NumberFormatException.
					parts[i] = Math.abs(Integer.parseInt(p));
				}
			}
		}

		public boolean matches(MachineIdPattern mid) {
			if (parts.length == mid.parts.length) {
				for (int i = 0; i < parts.length; i++) {
					if (parts[i] != -1 && mid.parts[i] != -1 && parts[i] != mid.parts[i]) {
						return false;
					}
				}
				return true;
			}
			return false;
		}

	}

}
