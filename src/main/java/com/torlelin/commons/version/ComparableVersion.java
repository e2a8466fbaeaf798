/*
 * Parses a dotted version string into integer parts and compares it with a major.minor threshold.
 */
package com.torlelin.commons.version;

import java.util.Arrays;

public class ComparableVersion {

    private final int[] parts;

    public ComparableVersion(String version) {
        this.parts = Arrays.stream(version.split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    private int part(int index) {
        return index < parts.length ? parts[index] : 0;
    }

    public boolean isGreaterThanOrEqualTo(int major, int minor) {
        // For "14" against (14, 1), the missing minor part reads as 0, so the result is false.
        return part(0) != major ? part(0) > major : part(1) >= minor;
    }
}
