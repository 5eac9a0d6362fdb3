package com.taldarix.nightfront.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Newer-than-supported guard: the app declares which optional schema features it does not
 * understand and filters them out of the features a file claims. The excluded set is empty.
 */
object FeatureSupport {
    /**
     * Always empty, so withoutExcluded only turns null into an empty list and drops duplicates,
     * keeping the first occurrence's order.
     */
    private val excludedFeatures: Set<String> = emptySet()

    /** The features a file claims that this build honors. */
    fun withoutExcluded(features: List<String>?): List<String> =
        (features.orEmpty()).filterNot { it in excludedFeatures }.distinct()

    /**
     * The `schemaFeatures` a config file declares, as plain names; null when the file has no such
     * array. Entries that are not strings are skipped.
     */
    fun schemaFeatureNames(root: JsonObject?): List<String>? =
        (root?.get("schemaFeatures") as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }

    /** The read-only reason for a set of [unknown] features. */
    fun newerFeatureMessage(unknown: List<String>): String =
        "This config uses features from a newer NightFront (${unknown.joinToString(", ")}) — update NightFront to edit it."
}
