package com.miretra.widgets.app;

import java.util.StringTokenizer;

/**
 * A version object comprises three major/minor/patch values and an optional (non-numeric)
 * qualifier, e.g. 'xxx' in version 0.0.0xxx.
 */

public class Version implements Comparable {

    /**
     * A version is immutable; every field is final and set once in the constructor.
     */
    private final int major, minor, patch;

    private final String qualifier;

    public Version(int major, int minor, int patch) {
        this(major, minor, patch, null);
    }

    public Version(int major, int minor, int patch, String qualifier) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.qualifier = qualifier;
    }

    public final int getMajor() {
        return this.major;
    }

    public final int getMinor() {
        return this.minor;
    }

    public final int getPatch() {
        return this.patch;
    }

    public final String getMajorMinor() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.major).append(".").append(minor);
        return sb.toString();
    }

    public final int[] toIntArray() {
        return new int[]{this.major, this.minor, this.patch};
    }

    /**
     * ordering is: major first, minor second, patch third. The qualifier is not compared.
     * Anything that is not a version compares as -1.
     *
     * @param o
     * @return
     */

    public int compareTo(Object o) {
        // A non-Version or null always yields -1, whichever side it is on, so such an ordering is
        // not symmetric.
        if (o == null || !(o instanceof Version)) {
            return -1;
        }
        Version other = (Version) o;
        return compareVersions(other);
    }

    public int compareVersions(Version other) {
        // compare major/minor/patch
        final int[] thisArray = this.toIntArray();
        final int[] otherArray = other.toIntArray();
        for (int i = 0; i < thisArray.length; i++) {
            // Only the sign is meaningful to callers; the size is the raw difference, e.g. 2.1.0
            // against 2.3.0 gives -2.
            int res = thisArray[i] - otherArray[i];
            if (res != 0) {
                return res;
            }
        }
        return 0;
    }

    /**
     * Returns null if no qualifier
     *
     * @return
     */
    public final String getQualifier() {
        return this.qualifier;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.major);
        sb.append(".");
        sb.append(this.minor);
        sb.append(".");
        sb.append(this.patch);
        // The qualifier is appended with no separator, so parse("2.1.2-alpha", true) prints as
        // "2.1.2alpha".
        if (this.qualifier != null) {
            sb.append(this.qualifier);
        }
        return sb.toString();
    }

    /**
     * @param s a 3 digits version optionally followed by some qualifier. Examples: '2.1.2' or '2.1.2-alpha'
     * @param includePatch whether the patch number and qualifier are parsed; otherwise only major and minor are read
     * @return
     */
    public static Version parse(String s, boolean includePatch) {
        try {
            // Empty tokens are skipped, so "2..1" reads as major 2, minor 1. Tokens after the
            // third are ignored.
            final StringTokenizer strtok = new StringTokenizer(s, ".");
            int major = Integer.parseInt(strtok.nextToken());
            // Fewer than two tokens, a null string or a non-numeric part ends up as
            // IllegalArgumentException via the outer catch.
            int minor = Integer.parseInt(strtok.nextToken());
            // now the hard tail
            int patch = 0;
            String q = null;
            // Without includePatch, or with only two tokens, patch is 0 and the qualifier null.
            if (includePatch && strtok.hasMoreTokens()) {
                // looks like <int>something, extract something and the <int> part:
                final String t = strtok.nextToken();
                int i = indexOfNonDigit(t);
                // The value i > 0 means digits followed by text, e.g. "2rc1" gives patch 2,
                // qualifier "rc1". With i of 0 (leading non-digit) or -1 (all digits), the plain
                // parse below is used.
                if (i > 0) {
                    patch = Integer.parseInt(t.substring(0, i));
                    // optional qualifier
                    q = t.substring(i);
                    if (q.startsWith("-") || q.startsWith("_")) {// drop a leading separator
                        q = q.substring(1);
                    }
                } else {
                    // no qualifier, try to parse straight away:
                    try {
                        // A leading sign parses here too, so "-3" gives patch -3. A token like
                        // "beta" leaves patch 0 and drops the text.
                        patch = Integer.parseInt(t);// will work if t is a basic int
                    } catch (Exception x) {
                        // not a number: patch stays 0
                    }
                }
            }
            return new Version(major, minor, patch, q);
        } catch (Exception x) {
            throw new IllegalArgumentException("Not a valid version string: " + s);
        }
    }

    /**
     * Returns -1 for an empty or all-digit string.
     */
    private static int indexOfNonDigit(String t) {
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (!Character.isDigit(c)) {
                return i;
            }
        }
        return -1;
    }
}
