package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.FilterPreferenceRule
import com.taldarix.nightfront.model.PreferenceCondition
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonTransformingSerializer
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Tolerant reader for the filter-preference rule list. Rules whose condition name is not
 * a known [PreferenceCondition] are dropped on the way in; known rules survive.
 */
object PreferenceRuleListSerializer : JsonTransformingSerializer<List<FilterPreferenceRule>>(
    ListSerializer(FilterPreferenceRule.serializer())) {

    /**
     * Runs before the list decoder and only removes entries, never rewriting them.
     */
    override fun transformDeserialize(element: JsonElement): JsonElement {
        // A non-array is passed on unchanged, so the list decoder rejects it.
        if (element !is JsonArray) return element
        val known = PreferenceCondition.entries.mapTo(LinkedHashSet()) { it.name }
        return JsonArray(element.filter { entry ->
            val condition = (entry as? JsonObject)?.get("condition")?.jsonPrimitive?.contentOrNull
            // A missing or null condition is kept; the rule decoder decides.
            condition == null || condition in known // not ours to judge → let the base decide
        })
    }
}
