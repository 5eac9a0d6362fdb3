/*
 * Holds a path and two byte counts with value semantics: equality, hashing and printing use the
 * same three fields, so equal instances hash alike and work as set or map keys.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Path

public class CollisionInfo(
    private val existing: Path,
    private val existingSizeBytes: Long,
    private val incomingSizeBytes: Long,
) {
    override fun toString(): String {
        return "Collision(existing=$existing, existingSizeBytes=$existingSizeBytes, incomingSizeBytes=$incomingSizeBytes)"
    }

    override fun hashCode(): Int {
        // Folds the fields in declared order with multiplier 31, so swapping the two sizes usually
        // gives a different hash.
        var result = existing.hashCode()
        result = 31 * result + existingSizeBytes.hashCode()
        result = 31 * result + incomingSizeBytes.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CollisionInfo) return false
        if (existing != other.existing) return false
        if (existingSizeBytes != other.existingSizeBytes) return false
        if (incomingSizeBytes != other.incomingSizeBytes) return false
        return true
    }
}
