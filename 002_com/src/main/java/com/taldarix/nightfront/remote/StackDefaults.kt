package com.taldarix.nightfront.remote

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Defaulting for stack jobs.
 *
 * Absent fields in the `settings` of a `job.type == "stack"` job are filled
 * from [defaults]. Only stack jobs and only keys the caller omitted are
 * touched; explicit values and any other shape are returned unchanged.
 */
object StackDefaults {
    /** Defaulting map: settings key → default value. */
    private val defaults: Map<String, JsonPrimitive> = linkedMapOf(
        "psfTolerance" to JsonPrimitive(0.5),
        "nameMastersWithDateAndIntegration" to JsonPrimitive(false),
    )

    /** Fill [defaults] into a stack job's `settings` for every key the caller
     *  omitted. Any other shape is returned unchanged. */
    fun applyDefaults(element: JsonElement): JsonElement {
        val root = element as? JsonObject ?: return element
        val job = root["job"] as? JsonObject ?: return element
        if ((job["type"] as? JsonPrimitive)?.content != "stack") return element
        val settings = job["settings"] as? JsonObject ?: return element

        // A key that is present with any value, even JSON null, counts as given and is not
        // defaulted.
        val missing = defaults.filterKeys { it !in settings }
        // When nothing is missing, the caller's element is returned unchanged.
        if (missing.isEmpty()) return element

        // This builds new objects and leaves the input untouched. Adding missing only inserts
        // absent keys, so explicit settings survive.
        return JsonObject(
            root + ("job" to JsonObject(job + ("settings" to JsonObject(settings + missing)))))
    }
}
