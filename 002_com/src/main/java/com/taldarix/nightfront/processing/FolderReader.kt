package com.taldarix.nightfront.processing

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import java.nio.file.Files

/** Reads a rig folder's sub records: the header and measured lines of its sub-record file. */
object FolderReader {
    private val json = Json { ignoreUnknownKeys = true }

    /** The file beside the rig's index that holds its sub-record lines, one JSON object a line. */
    fun subRecordsFile(rig: RigFolder) = rig.path.resolve("nightfront-subs.jsonl")

    /** The rig's lines, or why they could not be read; a rig with no file gives neither. */
    fun read(rig: RigFolder): Pair<SubframeCatalog.FlatCollectionSummary?, String?> {
        val file = subRecordsFile(rig)
        if (!Files.isRegularFile(file)) return null to null
        val lines = runCatching { Files.readAllLines(file) }.getOrElse {
            return null to "${rig.name}: the sub records could not be read (${it.message ?: it::class.simpleName})"
        }
        val headers = HashMap<Long, SubHeaderLine>()
        val measured = HashMap<Long, SubMeasuredLine>()
        var ignored = 0
        // A later line with the same DATE-OBS replaces an earlier one; a line of no known type is ignored.
        for (line in lines.map { it.trim() }.filter { it.isNotEmpty() }) {
            val read = runCatching {
                val obj = json.parseToJsonElement(line).jsonObject
                when ((obj["type"] as? JsonPrimitive)?.contentOrNull) {
                    "header" -> json.decodeFromJsonElement(SubHeaderLine.serializer(), obj).also { headers[it.dateObsMillis] = it }
                    "measured" -> json.decodeFromJsonElement(SubMeasuredLine.serializer(), obj).also { measured[it.dateObsMillis] = it }
                    else -> null
                }
            }.getOrNull()
            if (read == null) ignored++
        }
        return SubframeCatalog.FlatCollectionSummary(headers, measured, ignored) to null
    }
}
