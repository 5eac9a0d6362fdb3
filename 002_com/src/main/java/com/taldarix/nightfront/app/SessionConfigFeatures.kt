package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.Binning
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Helpers for the session config's schema features.

object SessionConfigFeatures {

    /** Feature keys this helper detects and manages. */
    val SectionKeys: Set<String> = setOf("reservations", "motion", "sites", "transit-binning")

    // True when the binning code decodes to a factor above 1.
    private fun isMultiValued(binning: Int?): Boolean = Binning.toBinning(binning) > 1

    // True when the session's transitBinning, its transitDarkSet, or any reservation's binning
    // or dark set uses a multi-valued code.
    private fun usesTransitBinning(c: SessionConfig): Boolean {
        if (isMultiValued(c.transitBinning)) return true
        if (isMultiValued(c.transitDarkSet?.binning)) return true
        // A null reservation list counts as none, so only the session-level codes decide.
        return (c.reservations ?: emptyList()).any { r ->
            isMultiValued(r.binning) || isMultiValued(r.darkSet?.binning)
        }
    }

    // Stamps `schemaFeatures` from what the parsed config actually uses, touching only
    // the keys it owns in each direction: a present section is recorded, an absent one forgotten.
    // Other keys keep their order; the config is returned unchanged when nothing differs.
    fun withDetectedFeatures(c: SessionConfig): SessionConfig {
        var keys = c.schemaFeatures ?: emptyList()
        // Appends a missing key at the end, and an absent section removes every copy of its key.
        // Duplicates of a present key are left as they are.
        fun setPresent(key: String, present: Boolean) {
            val has = key in keys
            keys = when {
                present && !has -> keys + key
                !present && has -> keys.filterNot { it == key }
                else -> keys
            }
        }
        setPresent("reservations", !c.reservations.isNullOrEmpty())
        setPresent("motion", c.targets.any { it.motion != null })
        // One site doesn't mark the feature; it takes at least two.
        setPresent("sites", (c.sites ?: emptyList()).size >= 2)
        setPresent(
            "transit-binning",
            usesTransitBinning(c),
        )
        // List equality is order-sensitive, so any added or removed key yields a copy; otherwise
        // the same instance comes back.
        return if (keys == (c.schemaFeatures ?: emptyList<String>())) {
            c
        } else {
            // An emptied list is written as null, so the field is dropped rather than kept empty.
            c.copy(schemaFeatures = keys.ifEmpty { null })
        }
    }

    // Strip owned section keys, keeping third-party features (dedup, order kept).
    // Falls back to [SectionKeys] when the caller doesn't supply a candidate set.
    fun excludeKeys(keys: List<String>?, candidates: Set<String> = SectionKeys): List<String> =
        (keys ?: emptyList()).filter { it !in candidates }.distinct()

    // The `schemaFeatures` array from a loaded file, keeping only string entries;
    // null when the key is missing or not an array.
    fun extractSchemaFeatures(c: JsonObject?): List<String>? =
        (c?.get("schemaFeatures") as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }

    // Shared sentence base of [describeRejection].
    fun describeNewerFeatures(keys: List<String>): String =
        "This config uses features from a newer NightFront (${keys.joinToString(", ")})" +
            " — update NightFront to edit it."

    // User-facing rejection for a file carrying unmodeled schema features: [describeNewerFeatures]
    // plus a note that [title] was left untouched.
    fun describeRejection(keys: List<String>, title: String): String =
        describeNewerFeatures(keys) + " Nothing was written to $title."
}
