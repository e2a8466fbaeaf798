/*
 * Immutable pair of an old and a new target id with value equality, so pairs can act as set
 * members or map keys.
 */
package com.torlelin.iosinfra.api.service.webinspector;

import java.util.Objects;

public class ProvisionalTargetPair {
    private final String oldTargetId;
    private final String newTargetId;

    ProvisionalTargetPair(String oldTargetId, String newTargetId) {
        this.oldTargetId = oldTargetId;
        this.newTargetId = newTargetId;
    }

    public String getOldTargetId() {
        return oldTargetId;
    }

    public String getNewTargetId() {
        return newTargetId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProvisionalTargetPair)) return false;
        ProvisionalTargetPair that = (ProvisionalTargetPair) o;
        // Pairs are equal only when both ids match position by position, so (a, b) and (b, a) are
        // different pairs.
        return getOldTargetId().equals(that.getOldTargetId()) &&
                getNewTargetId().equals(that.getNewTargetId());
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps equal pairs in the same
        // hash bucket.
        return Objects.hash(getOldTargetId(), getNewTargetId());
    }
}
