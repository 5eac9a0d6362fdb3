package com.taldarix.nightfront.replication

import com.taldarix.nightfront.baseline.ArtifactKind
import com.taldarix.nightfront.baseline.VolatileKind as ValueKind
import com.taldarix.nightfront.baseline.VolatileRule as ProvenanceEntry
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Owns one replication run's provenance bookkeeping.
 *
 * [normalize] replaces known file paths with their tokens, rewrites the JSON
 * values that [ProvenanceRegistry] lists for the artifact's kind (UUIDs are
 * aliased, other kinds collapse to their constant token; a rule with
 * `skipIfPresent` leaves values already present in the input untouched), and
 * then verifies that no minted UUID, wall-clock time or duration field is
 * left in the output.
 */
class ReplicationContext(
    /** File paths and the tokens that replace them. */
    private val pathTokens: List<Pair<File, String>>,
    /** The input text; values found here are not treated as minted. */
    private val inputsText: String,
    /** Epoch seconds when the run began; lower bound of the wall-clock window. */
    private val runStartEpochSec: Long,
) {
    /** Shared alias table: one UUID maps to one token across all artifacts. */
    private val uuidAliases = LinkedHashMap<String, String>()

    /** Rule -> delivered-occurrence count. */
    private val ruleHits = HashMap<ProvenanceEntry, Int>()

    /** `(rule, kind, normalizedValue) x count` summary lines. */
    private val replacementLog = ArrayList<String>()

    /** UUID shape; a match that is not in the input is an unlisted minted value. */
    private val uuidRegex =
        Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

    /** ISO-8601-shaped wall-clock date or time. */
    private val timestampRegex = Regex(
        """\d{4}-\d{2}-\d{2}[T ]\d{2}:\d{2}""" + """(:\d{2}(\.\d{1,9})?)?""" + """(Z|[+-]\d{2}:\d{2})?""",
    )

    /** Epoch seconds/millis NUMBERS (10 or 13 digits); surrounding digit/dot rejected. */
    private val epochRegex = Regex("""(?<![\d.])(\d{10}|\d{13})(?![\d.])""")

    /** The wall-clock-duration field shape; JSON artifacts only. */
    private val durationRegex = Regex("""\"(\w*(?:Millis|Nanos|millis|nanos))\"\s*:\s*(-?\d)""")

    private fun replacePaths(text: String): String {
        // CRLF becomes LF before any matching, so every output is LF-only and a path split by a CR
        // still matches.
        var result = text.replace("\r\n", "\n")
        // Longest path first, so a path that is a prefix of another does not pre-empt it.
        for ((file, token) in pathTokens.sortedByDescending { it.first.absolutePath.length }) {
            // Replace the native, forward-slash and backslash-doubled (JSON-escaped)
            // forms of the path; on POSIX all three collapse to one literal.
            val native = file.absolutePath
            val forward = native.replace('\\', '/')
            val backslashDoubled = native.replace("\\", "\\\\")
            // The doubled form goes first so that a native path which is its prefix (a drive root
            // ending in a backslash) cannot split it.
            for (form in listOf(backslashDoubled, native, forward).distinct()) {
                result = result.replace(form, token)
            }
        }
        return result
    }

    /** One alias per distinct UUID, numbered by first appearance. */
    private fun aliasUuid(uuid: String): String =
        uuidAliases.getOrPut(uuid) { "<uuid-${uuidAliases.size + 1}>" }

    /** Registers an alias for every UUID that does not occur in the input. */
    fun registerAliases(uuids: List<String>) {
        for (uuid in uuids) {
            // This is a plain substring test: a UUID that appears anywhere in the input text, even
            // inside a longer token, gets no alias.
            if (uuid !in inputsText) aliasUuid(uuid)
        }
    }

    /**
     * Replaces paths, rewrites registry-listed JSON values (or, for text,
     * the aliased UUIDs), then verifies the result.
     */
    fun normalize(text: String, kind: ArtifactKind, rel: String): String {
        var result = replacePaths(text)
        // Only JSON kinds go through the tree. Their UUIDs outside listed paths are not aliased
        // here and fail verification.
        if (kind != ArtifactKind.TEXT) result = rewriteJson(result, kind, rel)
        if (kind == ArtifactKind.TEXT) {
            // JSON artifacts already aliased their UUID values in rewriteJson;
            // text artifacts get a blanket replace from the alias table.
            for ((uuid, alias) in uuidAliases) {
                result = result.replace(uuid, alias)
            }
        }
        // Verification runs on the final text and throws instead of returning, so a residual value
        // aborts the artifact.
        verifyNormalized(result, kind, rel)
        return result
    }

    /**
     * Rewrites every registry-listed value for [kind] by replacing its
     * `"key": value` occurrences in the text, located through the parsed tree,
     * so every byte outside the rewritten values is preserved.
     *
     * Each `(key, value)` pair must occur exactly as often as the rules
     * delivered it; otherwise an unlisted path carries the same value and the
     * run fails.
     */
    private fun rewriteJson(text: String, kind: ArtifactKind, rel: String): String {
        val rules = com.taldarix.nightfront.replication.entries.filter { it.role == kind }
        // With no rules for this kind the text is returned unparsed, but it is still verified
        // afterwards.
        if (rules.isEmpty()) return text
        val root = runCatching { Json.parseToJsonElement(text) }
            .getOrElse { throw IllegalStateException("$rel: expected JSON for role $kind — ${it.message}") }
        // (key, node text) -> (encoded token, delivered count).
        val delivered = LinkedHashMap<Pair<String, String>, Pair<String, Int>>()
        for (rule in rules) {
            for ((key, node) in resolveRulePath(root, rule.path)) {
                // Hits count every resolved node, including nulls and values skipped as already
                // present in the input.
                ruleHits[rule] = (ruleHits[rule] ?: 0) + 1
                if (node is JsonNull) continue
                // `content` is the unquoted string or the raw number text. That is the form
                // aliased and looked up in the input.
                val captured = node.content
                if (rule.mintedOnly && captured in inputsText) continue
                val mapped = if (rule.kind == ValueKind.UUID) aliasUuid(captured) else rule.kind.token
                // The token is always emitted as a quoted JSON string, so a numeric value becomes
                // a string after rewriting.
                val encoded = JsonPrimitive(mapped).toString()
                // `node.toString()` is the encoded form (quoted for strings), which is what gets
                // searched for in the raw text.
                val slot = key to node.toString()
                val current = delivered[slot]
                // Equal (key, value) pairs from different rules or array elements add up to one
                // expected count.
                delivered[slot] = encoded to ((current?.second ?: 0) + 1)
            }
        }
        var result = text
        for ((slot, tokenAndCount) in delivered) {
            val (key, value) = slot
            val (token, count) = tokenAndCount
            val occurrences = findKeyValueRanges(result, key, value)
            if (occurrences.size != count) {
                error(
                    "$rel: \"$key\": $value occurs ${occurrences.size} times as a key/value " +
                        "pair but the rules account for $count — an unlisted path carries the " +
                        "same value",
                )
            }
            // Descending offsets keep every range valid across the in-place splices.
            for (range in occurrences.sortedByDescending { it.first }) {
                result = result.replaceRange(
                    range,
                    replaceValueInRange(result, range, key, token),
                )
            }
            // A value starting with a quote is logged as a string, anything else as a number.
            replacementLog.add("$rel: $key ${if (value.startsWith("\"")) "string" else "number"} \u2192 $token \u00d7$count")
        }
        return result
    }

    /** Swaps the value slot inside one `"key"<ws>:<ws>value` range for [token]. */
    private fun replaceValueInRange(
        text: String,
        range: IntRange,
        key: String,
        token: String,
    ): String {
        val occurrence = text.substring(range)
        // First ':' after the key's closing quote.
        var valueStart = occurrence.indexOf(':', key.length + 2) + 1
        while (valueStart < occurrence.length && occurrence[valueStart].isWhitespace()) {
            valueStart++
        }
        // The range ends where the old value ends, so prefix plus token drops the old value
        // entirely.
        return occurrence.substring(0, valueStart) + token
    }

    /**
     * Occurrences of `"key": value`: the value must end at a delimiter
     * (`,` `}` `]` or whitespace) or at the end of the text, so a longer value
     * that merely starts with [value] is not matched.
     */
    private fun findKeyValueRanges(text: String, key: String, value: String): List<IntRange> {
        val needle = "\"$key\""
        val found = ArrayList<IntRange>()
        var from = 0
        while (true) {
            val at = text.indexOf(needle, from)
            if (at < 0) break
            // Advancing by one character keeps the scan going past a needle that was not followed
            // by the value.
            from = at + 1
            var p = at + needle.length
            while (p < text.length && text[p].isWhitespace()) p++
            if (p < text.length && text[p] == ':') {
                p++
                while (p < text.length && text[p].isWhitespace()) p++
                if (text.startsWith(value, p)) {
                    val end = p + value.length
                    // With a value of `12`, the text `"n": 123` is rejected because the character
                    // after `12` is a digit.
                    if (end >= text.length || text[end] == ',' || text[end] == '}' ||
                        text[end] == ']' || text[end].isWhitespace()
                    ) {
                        found.add(at until end)
                    }
                }
            }
        }
        return found
    }

    /**
     * Resolves a rule's dotted path (a `[*]` suffix spreads over an array) to
     * the (terminal key, primitive node) hits it names.
     */
    private fun resolveRulePath(
        root: JsonElement,
        pathRule: String,
    ): List<Pair<String, JsonPrimitive>> {
        val segments = pathRule.split('.')
        var currents: List<JsonElement> = listOf(root)
        var terminalKey = ""
        for (segment in segments) {
            val wildcard = segment.endsWith("[*]")
            val key = segment.removeSuffix("[*]")
            terminalKey = key
            // A missing key or a non-object parent drops that branch silently, so an absent path
            // yields no hits.
            currents = currents.flatMap { node ->
                val child = (node as? JsonObject)?.get(key) ?: return@flatMap emptyList()
                // `[*]` on something that is not an array yields nothing.
                if (wildcard) (child as? JsonArray)?.toList() ?: emptyList() else listOf(child)
            }
        }
        // A path must resolve to a KEY, not to an array container.
        require(!segments.last().endsWith("[*]")) { "A rule path must end on a key: $pathRule" }
        // Objects and arrays at the end are dropped. JsonNull is a JsonPrimitive and stays, and
        // rewriteJson skips it.
        return currents.mapNotNull { node -> (node as? JsonPrimitive)?.let { terminalKey to it } }
    }

    /**
     * Residual checks over the normalized output: fails on UUIDs that are not
     * in the input, on timestamps and epoch numbers inside the run window, and
     * (for JSON) on duration fields.
     */
    fun verifyNormalized(text: String, kind: ArtifactKind, rel: String) {
        val now = Instant.now().epochSecond
        // The window runs from 300 s before the run start to 300 s after this check.
        val windowLow = runStartEpochSec - RUN_BOUNDARY_SLACK_SEC
        val windowHigh = now + RUN_BOUNDARY_SLACK_SEC
        for (match in uuidRegex.findAll(text)) {
            if (match.value !in inputsText) {
                error("$rel: unlisted minted UUID ${match.value} — ${contextAt(text, match.range.first)}")
            }
        }
        for (match in timestampRegex.findAll(text)) {
            // A timestamp fails only if some reading falls inside the window, so older or fixed
            // times pass.
            if (epochCandidates(match.value).any { it in windowLow..windowHigh }) {
                error("$rel: wall-clock timestamp ${match.value} not on the normalization list — ${contextAt(text, match.range.first)}")
            }
        }
        for (match in epochRegex.findAll(text)) {
            val raw = match.value.toLong()
            // Thirteen digits are read as millis: 1700000000123 becomes 1700000000 s.
            val seconds = if (match.value.length == 13) raw / 1000 else raw
            if (seconds in windowLow..windowHigh) {
                error("$rel: wall-clock epoch number ${match.value} not on the normalization list — ${contextAt(text, match.range.first)}")
            }
        }
        if (kind != ArtifactKind.TEXT) {
            // Any duration-named field fails regardless of its value. Only the first one is
            // reported.
            durationRegex.findAll(text).firstOrNull()?.let {
                error("$rel: duration field \"${it.groupValues[1]}\" not on the normalization list — ${contextAt(text, it.range.first)}")
            }
        }
    }

    /** Every epoch-second reading of a timestamp-shaped serialized time. */
    private fun epochCandidates(serialized: String): List<Long> {
        val candidates = ArrayList<Long>()
        // This reading succeeds only when the text carries a zone designator.
        runCatching { Instant.parse(serialized.replace(' ', 'T')).epochSecond }
            .onSuccess { candidates.add(it) }
        runCatching {
            // `take(19)` keeps `yyyy-MM-ddTHH:mm:ss`, dropping fractions. A 16-character minute
            // form gets `:00` appended.
            val raw = serialized.replace(' ', 'T').substringBefore('Z').take(19)
                .let { if (it.length == 16) "$it:00" else it }
            LocalDateTime.parse(raw, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
        }.getOrNull()?.let {
            // Zoneless times are tried as both UTC and system-local, so either interpretation
            // inside the window fails.
            candidates.add(it.toEpochSecond(ZoneOffset.UTC))
            candidates.add(it.atZone(ZoneId.systemDefault()).toEpochSecond())
        }
        return candidates
    }

    private fun contextAt(text: String, index: Int): String {
        // When there is no earlier newline, -1 + 1 starts at the beginning of the text.
        val line = text.substring(text.lastIndexOf('\n', index) + 1)
        return line.substringBefore('\n').trim().take(200)
    }

    private companion object {
        /** Slack around the run window, in seconds. */
        const val RUN_BOUNDARY_SLACK_SEC = 300L
    }
}
