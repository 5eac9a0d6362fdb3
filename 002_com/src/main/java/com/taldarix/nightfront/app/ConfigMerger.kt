package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.DispatchRuleWeight
import com.taldarix.nightfront.model.DispatchScoringConfig
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNames
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Keeps a session-config rewrite from deleting the parts of the config file this version of
 * NightFront does not model.
 *
 * The write keeps every key the file holds that the models do not know, together with its
 * current value, by merging it back into the serialized config.
 */
object ConfigMerger {

    /**
     * Parses a config file into its JSON object without modeling it — the baseline the save merges
     * over. `null` (with a warning on stderr) when the file cannot be parsed or does not hold a JSON
     * object.
     */
    fun parseObject(text: String): JsonObject? {
        // Any failure, not just a syntax error, falls back to writing without a baseline.
        val parsed = try {
            ConfigFileUpdater.lenientJson.parseToJsonElement(text)
        } catch (error: Throwable) {
            // Only the first line of the parser's message goes into the warning.
            warn("the config could not be parsed as JSON (${error.message?.lineSequence()?.firstOrNull()}), " +
                "so no key this version does not know can be kept from it")
            return null
        }
        // A top-level array or scalar cannot carry unknown keys to keep.
        val obj = parsed as? JsonObject
        if (obj == null) warn("the config is not a JSON object, so no key this version does not know " +
            "can be kept from it")
        return obj
    }

    /** A failed stderr write is ignored, so a warning never throws. */
    private fun warn(message: String) {
        try {
            System.err.println("NightFront: warning: $message.")
        } catch (_: Throwable) {
        }
    }

    /**
     * Malformed UTF-8 sequences decode to replacement characters rather than failing.
     */
    fun parseObject(rawBytes: ByteArray): JsonObject? = parseObject(String(rawBytes, Charsets.UTF_8))

    /**
     * The JSON text to write for [config]: [config] serialized normally, with the unknown keys of
     * [baseline] merged over it.
     */
    fun encodeConfig(config: SessionConfig, baseline: JsonObject?): String {
        // This is the text written when there is no baseline or nothing to add.
        val exact = ConfigFileUpdater.prettyJson.encodeToString(
            SessionConfig.serializer(),
            SessionConfigFeatures.withDetectedFeatures(config)
        )
        if (baseline == null) return exact
        // Re-parses our own output so it can be merged as a tree; if it is somehow not an object,
        // the plain text is written and the file's extra keys are dropped.
        val serialized = ConfigFileUpdater.prettyJson.parseToJsonElement(exact) as? JsonObject ?: return exact
        val merged = mergeObjects(serialized, baseline, SessionConfig.serializer().descriptor)
        // Identity, not equality: the same reference means no unknown key was added anywhere, so
        // the text written is exactly the normal serialization.
        if (merged === serialized) return exact
        return ConfigFileUpdater.prettyJson.encodeToString(JsonElement.serializer(), merged)
    }

    /**
     * [base] keeps its own keys, values and order; known nested objects are merged key by key,
     * known arrays element by element, and keys the file holds that [descriptor] does not recognize
     * are appended whole, in the file's order. Returns [base] itself (same reference) when nothing
     * was added or merged into, so callers can short-circuit.
     */
    fun mergeObjects(base: JsonObject, overlay: JsonObject, descriptor: SerialDescriptor): JsonObject {
        val ignored = ignoredKeys(descriptor)
        var changed = false
        // Preallocated with a little room beyond [base] for keys appended from the file.
        val merged = LinkedHashMap<String, JsonElement>(base.size + 4)
        for ((key, baseValue) in base) {
            val index = descriptor.getElementIndex(key)
            val overlayValue = overlay[key]
            val value = when {
                // A key outside the descriptor (index -3) is not modeled, and a key the file does
                // not hold has nothing to merge.
                index == -3 || overlayValue == null -> baseValue
                // A section written as null where the file holds an object: the file's object is
                // merged into the inner model's defaults.
                baseValue is JsonNull && overlayValue is JsonObject -> {
                    val inner = descriptor.getElementDescriptor(index)
                    mergeByDescriptor(overlayValue, inner) ?: baseValue
                }
                else -> mergeValues(baseValue, overlayValue, descriptor.getElementDescriptor(index))
            }
            // Nested merges return their input unchanged when nothing was added, so a reference
            // comparison is enough.
            if (value !== baseValue) changed = true
            merged[key] = value
        }
        for ((key, value) in overlay) {
            // Only keys this model does not know are taken from the file.
            if (key !in ignored && key !in merged) {
                merged[key] = value
                changed = true
            }
        }
        // Returning [base] itself lets every caller up the tree detect "no change" by reference.
        return if (changed) JsonObject(merged) else base
    }

    /**
     * Value-level merge for a schema element: objects are merged key by key, arrays elementwise,
     * anything else keeps [base]'s value — the dialog's edit always wins over the file's on a plain
     * scalar.
     */
    private fun mergeValues(base: JsonElement, overlay: JsonElement,
                            descriptor: SerialDescriptor): JsonElement {
        // An inline value class is encoded as its underlying value, so there is nothing to merge.
        if (descriptor.isInline) return base
        return when (descriptor.kind) {
            StructureKind.CLASS, StructureKind.OBJECT ->
                if (base is JsonObject && overlay is JsonObject) mergeObjects(base, overlay, descriptor) else base
            StructureKind.LIST ->
                if (base is JsonArray && overlay is JsonArray) mergeArrays(base, overlay, descriptor.getElementDescriptor(0)) else base
            else -> base
        }
    }

    /**
     * An object in the file sitting where the dialog wrote `null`: its keys merge into the inner
     * model's defaults. `null` when the model has no defaults here or nothing was merged.
     */
    private fun mergeByDescriptor(overlay: JsonObject, descriptor: SerialDescriptor): JsonObject? {
        // A nullable element's descriptor name carries a trailing "?", while the map is keyed by
        // the non-null name.
        val skeleton = defaults[descriptor.serialName.removeSuffix("?")] ?: return null
        val merged = mergeObjects(skeleton, overlay, descriptor)
        // With only known keys in the file, the skeleton comes back unchanged and the section
        // stays `null`. Known scalars keep the default's value, so only unknown keys bring the
        // section back.
        return if (merged === skeleton) null else merged
    }

    /**
     * Pairs an array's elements by a declared identity key, but only where it is sound: an element is
     * merged only when its identity occurs exactly once in each array, so an ambiguous id never
     * copies one element's unknown fields into another.
     */
    private fun mergeArrays(base: JsonArray, overlay: JsonArray,
                            descriptor: SerialDescriptor): JsonArray {
        // An array type with no identity key is kept as the dialog wrote it, so unknown fields
        // inside its elements are not carried over.
        val extractor = extractorFor(descriptor) ?: return base
        val overlayIndex = indexByKey(overlay, extractor)
        // Only object elements with an identity are counted. Elements without one are never
        // paired.
        val keyCount = base.mapNotNull { (it as? JsonObject)?.let(extractor) }
            .groupingBy { it }.eachCount()
        var changed = false
        val result = base.map { element ->
            if (element !is JsonObject) return@map element
            val key = extractor(element) ?: return@map element
            // An identity seen twice in [base] is ambiguous, so those elements are left as
            // written. [indexByKey] already drops identities repeated in [overlay].
            if (keyCount[key] != 1) return@map element
            val added = overlayIndex[key] ?: return@map element
            val merged = mergeObjects(element, added, descriptor)
            if (merged !== element) changed = true
            merged
        }
        return if (changed) JsonArray(result) else base
    }

    private fun indexByKey(elements: JsonArray, keyOf: (JsonObject) -> String?):
        Map<String, JsonObject> {
        // First occurrence fixes the slot; a repeat revokes it — never reinstated by a third copy.
        // value == null is exactly the ambiguity sentinel (real objects are never null).
        val slots = HashMap<String, JsonObject?>()
        for (element in elements) {
            val obj = element as? JsonObject ?: continue
            val key = keyOf(obj) ?: continue
            slots[key] = if (key in slots) null else obj
        }
        @Suppress("UNCHECKED_CAST")
        return slots.filterValues { it != null } as Map<String, JsonObject>
    }

    private fun stringField(obj: JsonObject, name: String): String? =
        (obj[name] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

    /** The identity key of this array type's elements, if any. */
    private fun extractorFor(descriptor: SerialDescriptor): ((JsonObject) -> String?)? =
        keyExtractors[descriptor.serialName.removeSuffix("?")]

    /** Keys the model knows: every property name plus any alias it would also read. */
    private fun ignoredKeys(descriptor: SerialDescriptor): Set<String> {
        val out = HashSet<String>(descriptor.elementsCount * 2)
        for (i in 0 until descriptor.elementsCount) {
            out.add(descriptor.getElementName(i))
            descriptor.getElementAnnotations(i).filterIsInstance<JsonNames>().forEach { out.addAll(it.names) }
        }
        return out
    }

    /** Stock defaults keyed by descriptor name, built from the shipped models once. */
    private val defaults: Map<String, JsonObject> by lazy {
        mapOf(
            OpticsConfig.serializer().descriptor.serialName to
                encodeValue(OpticsConfig.serializer(), OpticsConfig()),
            DispatchScoringConfig.serializer().descriptor.serialName to
                encodeValue(DispatchScoringConfig.serializer(), DispatchScoringConfig.DEFAULT),
        )
    }

    /**
     * The cast holds for both defaults, since each model encodes as a JSON object.
     */
    private fun <T> encodeValue(serializer: KSerializer<T>, value: T): JsonObject =
        ConfigFileUpdater.prettyJson.parseToJsonElement(ConfigFileUpdater.prettyJson.encodeToString(serializer, value)) as JsonObject

    /** The identity of keyed-array elements in [SessionConfig]'s model, keyed by descriptor name. */
    private val keyExtractors: Map<String, (JsonObject) -> String?> by lazy {
        val targetId: (JsonObject) -> String? = { targetIdOf(it) }
        val name: (JsonObject) -> String? = { nameOf(it) }
        val ruleId: (JsonObject) -> String? = { ruleIdOf(it) }
        val id: (JsonObject) -> String? = { idOf(it) }
        val designation: (JsonObject) -> String? = { designationOf(it) }
        val siteKey: (JsonObject) -> String? = { siteKeyOf(it) }
        val typeExposure: (JsonObject) -> String? = { typeExposureKeyOf(it) }
        val filterExposure: (JsonObject) -> String? = { filterExposureKeyOf(it) }
        // The three filter types share one identity rule. Reservations and site entries both pair
        // by "id".
        mapOf(
            TargetConfig.serializer().descriptor.serialName to targetId,
            FilterConfig.serializer().descriptor.serialName to typeExposure,
            TemplateFilterConfig.serializer().descriptor.serialName to typeExposure,
            VariantFilterConfig.serializer().descriptor.serialName to typeExposure,
            MoonProfileConfig.serializer().descriptor.serialName to name,
            ExposureTemplateConfig.serializer().descriptor.serialName to name,
            ExposureVariantConfig.serializer().descriptor.serialName to name,
            FilterDefinitionConfig.serializer().descriptor.serialName to name,
            ReservationConfig.serializer().descriptor.serialName to id,
            ComparisonStarConfig.serializer().descriptor.serialName to designation,
            VisitExposureConfig.serializer().descriptor.serialName to filterExposure,
            DispatchRuleWeight.serializer().descriptor.serialName to ruleId,
            SiteEntryConfig.serializer().descriptor.serialName to id,
            MoonTableConfig.serializer().descriptor.serialName to siteKey,
        )
    }

    private fun targetIdOf(c: JsonObject): String? = stringField(c, "targetId")

    private fun nameOf(c: JsonObject): String? = stringField(c, "name")

    private fun ruleIdOf(c: JsonObject): String? = stringField(c, "ruleId")

    private fun idOf(c: JsonObject): String? = stringField(c, "id")

    private fun designationOf(c: JsonObject): String? = stringField(c, "designation")

    private fun siteKeyOf(c: JsonObject): String? = stringField(c, "siteKey")

    /** Identity from type and exposure time — both fields, or none. */
    private fun typeExposureKeyOf(c: JsonObject): String? {
        val type = stringField(c, "type")
        val seconds = stringField(c, "exposureSeconds")
        return if (type != null && seconds != null) "$type\u0000$seconds" else null
    }

    /** Identity from filter and exposure time — both fields, or none. */
    private fun filterExposureKeyOf(c: JsonObject): String? {
        val filter = stringField(c, "filter")
        val seconds = stringField(c, "exposureSeconds")
        return if (filter != null && seconds != null) "$filter\u0000$seconds" else null
    }
}
