package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * The on-disk document. Every field has a default, and an unwritten `schemaVersion` is treated
 * as v1.
 */
@Serializable
data class BlinkDraftFile(
    val schemaVersion: Int = 1,
    val projects: Map<String, Map<String, BlinkDraft>> = emptyMap(),
    val lights: Map<String, Map<String, BlinkDraft>> = emptyMap(),
) {
    /**
     * Move a project's entries from [oldName] to [newName], so a renamed project keeps its blink drafts.
     * If [newName] already holds data, that wins (live drafts are never overwritten with a stale key).
     * A no-op for blank/equal/unknown names, returning this instance unchanged.
     */
    fun renameProject(oldName: String, newName: String): BlinkDraftFile {
        // Names that differ only in surrounding whitespace count as equal.
        val oldKey = oldName.trim()
        val newKey = newName.trim()
        if (oldKey.isEmpty() || newKey.isEmpty() || oldKey == newKey) return this
        val nextProjects = renameProjectKey(projects, oldKey, newKey)
        val nextLights = renameProjectKey(lights, oldKey, newKey)
        // Identity holds because renameProjectKey returns its input unchanged whenever nothing
        // moved.
        return if (nextProjects === projects && nextLights === lights) this
        else copy(projects = nextProjects, lights = nextLights)
    }

    private fun renameProjectKey(
        data: Map<String, Map<String, BlinkDraft>>,
        oldKey: String,
        newKey: String,
    ): Map<String, Map<String, BlinkDraft>> {
        if (newKey in data) return data // target occupied — leave the old key alone
        val moved = data[oldKey] ?: return data
        return (data - oldKey) + (newKey to moved)
    }

    /**
     * Re-stamp every project bucket under [rename], which takes an original project name and returns
     * its new name, or null for a project it doesn't know about (left untouched). A rename can be a
     * chain of changes, a swap, and a merge all at once, which a series of [renameProject] steps can't
     * express (a swap would clobber one bucket while moving the other; a merge's later move would
     * overwrite). Each resolved bucket folds into whatever already sits at its final name rather than
     * replacing it, so two survivors merging never loses either's drafts. A no-op returns this instance
     * unchanged, so callers can compare by identity.
     */
    fun renameProjects(rename: (String) -> String?): BlinkDraftFile {
        val nextProjects = remapKeys(projects, rename)
        val nextLights = remapKeys(lights, rename)
        return if (nextProjects === projects && nextLights === lights) this
        else copy(projects = nextProjects, lights = nextLights)
    }

    /** Remap one dimension's project buckets, folding colliding renames (merge) together. Iterates in
     *  sorted-name order so a merge's fold is deterministic (alphabetical) regardless of map ordering. */
    private fun remapKeys(
        data: Map<String, Map<String, BlinkDraft>>,
        rename: (String) -> String?,
    ): Map<String, Map<String, BlinkDraft>> {
        // Starts as data itself, so when every name is skipped the same instance comes back and
        // renameProjects can compare by identity.
        var result = data
        // Sort so a collision (merge) is folded alphabetically regardless of map ordering.
        for (name in data.keys.toSortedSet()) {
            // A null target leaves the bucket where it is.
            val target = rename(name) ?: continue
            if (target == name) continue
            // Reads result rather than data, so a bucket that an earlier step folded into carries
            // what it received.
            val moved = result[name] ?: continue
            // In Map plus, entries on the right win, so a draft already at the target outlives a
            // moved draft with the same key: moving {a=1, b=2} onto {b=3} gives {a=1, b=3}.
            result = (result - name) + (target to (moved + (result[target] ?: emptyMap())))
        }
        return result
    }
}
