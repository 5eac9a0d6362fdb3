package com.taldarix.nightfront.move

import java.nio.file.Path
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Removes recorded secrets from the settings files the move carries. The secret values found are
 * located wherever they still sit in the files and replaced, so every place a key lives is cleaned.
 */
internal object ConfigSanitizer {

    /** Writes the cleaned JSON back out. */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Prepares one carried settings file. With [includeSecrets] the bytes pass through untouched.
     * Otherwise the Astrospheric key preference is removed, and its value is returned in
     * [Stripped.removedSecrets] so every other file can be scrubbed of the same value. A file that
     * cannot be read as JSON is dropped, since its copy might hold a key this pass could not find.
     */
    fun sanitizeConfig(bytes: ByteArray, name: String, includeSecrets: Boolean): Stripped {
        // Nothing is added to the removed set here, so other files are not scrubbed either.
        if (includeSecrets) return Stripped(bytes, emptyList(), emptySet())
        val root = parseJsonObject(bytes) ?: return Stripped(
            null,
            emptyList(),
            emptySet(),
            "$name could not be read as JSON, so its copy was not carried (it may hold an API key).",
        )
        val key = "astrosphericApiKey"
        if (!root.containsKey(key)) return Stripped(bytes, emptyList(), emptySet())

        val removed = linkedSetOf<String>()
        PreferenceImporter.collectSecrets(root.getValue(key), removed)
        val stripped = root.filterKeys { it != key }
        // The preference is dropped even when it yields no secret, but only a yielded secret is
        // reported.
        val report = if (removed.isEmpty()) {
            emptyList()
        } else {
            listOf(StrippedSecret("astrospheric", "the Astrospheric key of the config $name"))
        }
        return Stripped(
            json.encodeToString(JsonElement.serializer(), JsonObject(stripped)).toByteArray(),
            report,
            removed,
        )
    }

    /**
     * Prepares `sites.json`: each remote site's `apiKey` is removed, value and all, and every
     * key found joins [Stripped.removedSecrets] for the rest of the move to clean.
     * A `sites.json` that cannot be read as JSON is dropped, since its copy may hold keys this pass
     * could not find. A file without a `sites` array or without any `apiKey` passes through untouched.
     */
    fun sanitizeSites(bytes: ByteArray, includeSecrets: Boolean): Stripped {
        if (includeSecrets) return Stripped(bytes, emptyList(), emptySet())
        val root = parseJsonObject(bytes) ?: return Stripped(
            null,
            emptyList(),
            emptySet(),
            "sites.json could not be read as JSON, so it was not carried (it may hold API keys).",
        )
        val sites = root["sites"] as? JsonArray ?: return Stripped(bytes, emptyList(), emptySet())

        val report = mutableListOf<StrippedSecret>()
        val removed = linkedSetOf<String>()
        var changed = false
        val cleaned = sites.map { site ->
            val obj = site as? JsonObject
            if (obj == null) return@map site
            val key = obj["apiKey"] ?: return@map site
            // An explicit null apiKey still counts as a change, so the entry is removed and the
            // file rewritten, but it yields no secret or report.
            changed = true
            if (key !is JsonNull) {
                PreferenceImporter.collectSecrets(key, removed)
                val name = (obj["siteName"] as? JsonPrimitive)?.contentOrNull
                    ?: (obj["id"] as? JsonPrimitive)?.contentOrNull
                    ?: "a site"
                // Only a non-blank text key is reported; other non-null forms still feed the
                // removed set.
                if (!(key as? JsonPrimitive)?.contentOrNull.isNullOrBlank()) {
                    report += StrippedSecret("astrospheric", "the Astrospheric key of the site $name")
                }
            }
            JsonObject(obj.filterKeys { it != "apiKey" })
        }
        // With no apiKey anywhere, the original bytes carry, keeping their formatting.
        if (!changed) return Stripped(bytes, emptyList(), emptySet())
        // Other top-level fields stay; only the sites array is replaced.
        val result = JsonObject(root + mapOf("sites" to JsonArray(cleaned)))
        return Stripped(json.encodeToString(JsonElement.serializer(), result).toByteArray(), report, removed)
    }

    /**
     * Removes [secrets] from the bytes of a copy that is about to travel: every occurrence of a
     * value in the text is replaced. Only values of at least eight characters are considered.
     * Returns null when none of them occurs in the text.
     */
    fun removeSecrets(bytes: ByteArray, secrets: Collection<String>): ByteArray? {
        // A value of seven characters is left in the text even where it occurs; eight or more are
        // replaced.
        val values = secrets.filter { it.length >= 8 }
        if (values.isEmpty()) return null
        val text = bytes.toString(Charsets.UTF_8)
        // Null tells the caller nothing matched, so the original bytes can be kept as they are.
        if (values.none(text::contains)) return null
        var cleaned = text
        for (value in values) cleaned = cleaned.replace(value, "<removed by NightFront: secret>")
        return cleaned.toByteArray()
    }

    /** Parses carried bytes as a JSON object, reporting any failure as null. */
    fun parseJsonObject(bytes: ByteArray): JsonObject? = try {
        // A leading byte-order mark is dropped first; otherwise the parse fails and the caller
        // drops the file as unreadable.
        MoveSupport.prefsJson.parseToJsonElement(bytes.toString(Charsets.UTF_8).removePrefix("\ufeff")) as? JsonObject
    } catch (e: Throwable) {
        null
    }

    /** A description like "sites.json in config". */
    fun describeFile(path: Path): String = "${path.fileName} in ${path.parent ?: "its folder"}"

    /** What sanitizing one file produced. */
    data class Stripped(
        val bytes: ByteArray?,
        val stripped: List<StrippedSecret>,
        val removedSecrets: Set<String>,
        /** Set when the file was dropped; null when it carried. */
        val problem: String? = null,
    )
}
