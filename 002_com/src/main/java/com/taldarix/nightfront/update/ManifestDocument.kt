package com.taldarix.nightfront.update

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * The update manifest, fetched and typed.
 *
 * schema is an int (1 is the only shape accepted), "app" and "plugin" are
 * release nodes or null. A release carries a version, optional notes and
 * its installer entries. [parse] refuses the whole document when it is not
 * JSON, not an object or not schema 1; a release node of the wrong shape
 * becomes null on its own, and a malformed installer entry is skipped.
 */
data class ManifestDocument(
    val schema: Int,
    val app: ManifestRelease?,
    val plugin: ManifestRelease?,
) {
    companion object {
        private val json = Json {
            ignoreUnknownKeys = true
            isLenient = false
        }

        private val sha256Pattern = Regex("^[0-9a-f]{64}$")

        /** The document as the program understands it, or null when it
         *  isn't that document: unparsable JSON, not a JSON object, or a
         *  schema other than 1. */
        fun parse(text: String): ManifestDocument? {
            // A parse error or a root that is an array or primitive gives null.
            val root = runCatching { json.parseToJsonElement(text) }.getOrNull() as? JsonObject ?: return null
            // The schema must be present as a number equal to 1.
            val schema = (root["schema"] as? JsonPrimitive)?.intOrNull
            if (schema != 1) return null

            return ManifestDocument(
                schema = schema,
                app = parseRelease(root["app"]),
                plugin = parseRelease(root["plugin"]),
            )
        }

        /** A release node, or null when the side is not listed or the node
         *  lacks a non-empty version. */
        private fun parseRelease(node: Any?): ManifestRelease? {
            val obj = node as? JsonObject ?: return null
            // The version is trimmed, so a whitespace-only version drops the release.
            val version = stringField(obj, "version")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            // A missing or non-array "installers" gives an empty list, and the release is still
            // kept.
            val installers = (obj["installers"] as? JsonArray)
                ?.mapNotNull { parseInstaller(it) }.orEmpty()
            // Notes are not trimmed. Only blank notes become null.
            val notes = stringField(obj, "notes")?.takeIf { it.isNotBlank() }
            return ManifestRelease(version = version, notes = notes, installers = installers)
        }

        private fun parseInstaller(node: Any?): ManifestInstaller? {
            val obj = node as? JsonObject ?: return null
            val platform = stringField(obj, "platform") ?: return null
            val kind = stringField(obj, "kind") ?: return null
            val url = stringField(obj, "url")?.takeIf { it.isNotBlank() } ?: return null
            // Uppercase hex and surrounding spaces are accepted, and the hash is stored trimmed
            // and lowercase.
            val sha = stringField(obj, "sha256")?.trim()?.lowercase()?.takeIf { sha256Pattern.matches(it) } ?: return null
            // A fractional or non-numeric size skips the entry.
            val size = (obj["size"] as? JsonPrimitive)?.longOrNull ?: return null
            // A size of zero is allowed.
            if (size < 0L) return null
            return ManifestInstaller(platform, kind, url, size, sha)
        }

        /** A string where one is owed — and only there: a number where a
         *  string was promised is not coerced into one. */
        private fun stringField(obj: JsonObject, key: String): String? =
            (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
    }
}
