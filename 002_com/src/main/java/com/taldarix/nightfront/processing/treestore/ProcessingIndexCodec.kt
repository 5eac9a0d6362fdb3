/*
 * Converts a rig's processing index between three forms: the JSON document of the index file,
 * per-record row maps for a shared tree store, and a canonical key-sorted JSON string. loadIndex
 * reads through the store opened by openStore and createStore, and falls back to parsing the file
 * directly with parseRaw. Both paths end in the same schema check. rowsOf splits a ProcessingIndex
 * into named record tables, and docOf reassembles one from those rows by layering them over the
 * encoded default index. canonical gives a stable text form for writing and comparing documents.
 * The lazily built default tree is the only shared state, and rowsOf and docOf both depend on it.
 */
package com.taldarix.nightfront.processing.treestore

import com.taldarix.nightfront.processing.FlatPick
import com.taldarix.nightfront.processing.FrameSelectionLimit
import com.taldarix.nightfront.processing.MasterAnnotationDto
import com.taldarix.nightfront.processing.ProcessingIndex
import com.taldarix.nightfront.processing.ProjectLink
import com.taldarix.nightfront.processing.ProjectObjectNames
import com.taldarix.nightfront.processing.ProjectStackingOverride
import com.taldarix.nightfront.processing.ReviewedLights
import com.taldarix.nightfront.processing.RigFolder
import com.taldarix.nightfront.processing.RigIndexStore
import com.taldarix.nightfront.processing.StackUnit
import com.taldarix.nightfront.processing.StackedLights
import com.taldarix.nightfront.processing.StackedMaster
import com.taldarix.nightfront.store.SharedStore
import com.taldarix.nightfront.store.SharedStores
import com.taldarix.nightfront.store.StoreLog
import com.taldarix.nightfront.store.SyncRecord
import com.taldarix.nightfront.store.SyncStore
import com.taldarix.nightfront.processing.treestore.TreeStore
import com.taldarix.nightfront.processing.Version2

import java.io.IOException
import java.nio.charset.CharacterCodingException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

internal object ProcessingIndexCodec {
    /**
     * Both failures carry the detail needed to report them: the message of the decoding error, or
     * the schema version that was found.
     */
    sealed class IndexException(message: String) : Exception(message) {
        class UnparseableException(val detail: String?) : IndexException("unparseable: $detail")
        class SchemaVersionException(val version: Int) : IndexException("schema $version")
    }

    /**
     * encodeDefaults makes every field appear in the output, even when it equals its default.
     * rowsOf needs this to compare each key with the default tree, and canonical needs it so that
     * equal documents always produce the same text.
     */
    private val strictJson = Json {
        encodeDefaults = true
    }

    /**
     * Unknown keys are ignored and relaxed syntax is accepted, so a document or cell holding
     * fields this build does not model still decodes.
     */
    private val lenientJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Top-level keys of the encoded index that have their own record tables in rowsOf. They are
     * kept out of the generic rig_setting rows so that no value is stored twice.
     */
    private val topLevelKeys = setOf(
        "projects", "projectNames", "projectStacking", "projectObjectNames",
        "projectFlatPicks", "reviewedLights", "stackedLights", "masterAnnotations",
        "associationOverrides", "masterPreCalibration",
    )

    /**
     * The encoded form of a default ProcessingIndex, built once on first use. rowsOf compares
     * against it, and docOf starts from it as the base document.
     */
    private val defaultTreeHolder = lazy {
        val defaults = ProcessingIndex()
        strictJson.encodeToJsonElement(ProcessingIndex.serializer(), defaults).jsonObject
    }

    private val defaultTree: JsonObject get() = defaultTreeHolder.value

    // Per record, the fields an older build may not know, with the version that added each.
    private val fieldDefaults: Map<String, Map<String, String?>> = mapOf(
        "project_stacking" to mapOf("frame_selection_limits_json" to null),
        "project_link" to mapOf("target_id" to null, "managed" to null),
        "master_annotation" to mapOf("readout_mode_name" to null, "rotator_deg" to null),
    )

    private val longListSerializer: KSerializer<List<Long>> = ListSerializer(Long.serializer())
    private val stringListSerializer: KSerializer<List<String>> = ListSerializer(String.serializer())
    private val stringMapSerializer: KSerializer<Map<String, String>> =
        MapSerializer(String.serializer(), String.serializer())
    private val flatPickListSerializer: KSerializer<List<FlatPick>> = ListSerializer(FlatPick.serializer())
    private val frameLimitListSerializer: KSerializer<List<FrameSelectionLimit>> =
        ListSerializer(FrameSelectionLimit.serializer())

    /**
     * Any decoding error, whatever its type, is rewrapped as UnparseableException. A document that
     * decodes but does not report schema version 1 is rejected afterwards.
     */
    fun parseRaw(text: String): ProcessingIndex {
        val doc = try {
            lenientJson.decodeFromString(ProcessingIndex.serializer(), text)
        } catch (e: Exception) {
            throw IndexException.UnparseableException(e.message)
        }
        checkSchema(doc)
        return doc
    }

    private fun checkSchema(doc: ProcessingIndex) {
        if (doc.schemaVersion != 1) throw IndexException.SchemaVersionException(doc.schemaVersion)
    }

    /**
     * Reads the index through the tree store when one can be opened for the rig, and otherwise
     * reads the index file as text. A store read that returns null becomes a NoSuchFileException
     * for the file.
     */
    fun loadIndex(rig: RigFolder): ProcessingIndex {
        val file = RigIndexStore.indexFile(rig)
        // With no tree store for the rig, the file is the only source, and its read or parse
        // errors reach the caller unchanged.
        val store = openStore(rig) ?: return parseRaw(Files.readString(file))
        val doc = try {
            // Transient I/O failures are retried inside readWithRetry. IOException and
            // IndexException are rethrown as they are, so only other failures of the store reach
            // the fallback below.
            readWithRetry(file) { store.read(::parseRaw) }
        } catch (e: IOException) {
            throw e
        } catch (e: IndexException) {
            throw e
        } catch (e: Exception) {
            // Any other store failure is logged and answered from the file's text instead, which
            // still goes through parseRaw and its schema check.
            StoreLog.warn("tree store: could not read $file through its store: $e")
            return parseRaw(Files.readString(file))
        } ?: throw NoSuchFileException(file.toString(), null, "it vanished while it was read")
        // The document may have been built by docOf, which does no schema check of its own, so the
        // check is repeated here.
        checkSchema(doc)
        return doc
    }

    /**
     * Makes at most three attempts, 100 ms apart. A CharacterCodingException, and the IOException
     * from the third attempt, are thrown. Exceptions that are not IOException are never retried.
     */
    private fun <T> readWithRetry(file: Path, read: () -> T): T {
        var attempt = 0
        while (true) {
            try {
                return read()
            } catch (e: IOException) {
                // The counter is incremented only when the error is not a coding error. Attempts 1
                // and 2 retry, and attempt 3 throws.
                if (e is CharacterCodingException || ++attempt >= 3) throw e
                StoreLog.warn("tree store: $file did not answer ($e); trying again")
                Thread.sleep(100)
            }
        }
    }

    /**
     * runCatching discards any failure from opening or refreshing the store, so this call never
     * throws.
     */
    fun refreshIndex(rig: RigFolder) {
        runCatching {
            openStore(rig)?.refresh(::parseRaw)
        }
    }

    /**
     * Returns null when TreeStore provides no store for the rig's path. loadIndex uses that null
     * to choose the file-only path.
     */
    fun openStore(rig: RigFolder): SharedStore<ProcessingIndex>? {
        val store = TreeStore.openTreeStore(rig.path) ?: return null
        return createStore(store, rig)
    }

    /**
     * Connects the store to this codec. rowsOf and docOf convert between the document and rows,
     * canonical supplies the encoded text, and the rig's index file is passed as the backup path.
     */
    fun createStore(store: SyncStore, rig: RigFolder): SharedStore<ProcessingIndex> {
        val file = RigIndexStore.indexFile(rig)
        // Each configured record name gets a null entry, and the map holds no other names.
        val deletesUnsupported = TreeStoreConfig.recordNames.associateWith { null as Set<String>? }
        return SharedStore(
            sidecarAccess = store,
            sidecarBackupPath = file,
            sidecarTables = deletesUnsupported,
            rowsOf = ::rowsOf,
            docOf = ::docOf,
            encode = ::canonical,
        )
    }

    private fun recordOlderBuild(
        store: SyncStore,
        older: ProcessingIndex,
        pending: Map<String, List<String>>,
        propertiesWritten: Map<String, Map<String, Set<String>>>,
    ) {
        val changed = changedKeys(pending, propertiesWritten, older.writtenByVersion)
        if (changed.isEmpty()) return
        val notice = TreeStoreLabels.describeRecords(changed)
        SharedStores.postNotice(store, "older-build", notice)
        try {
            store.putRecordValue("pending_notice_older_build", notice)
        } catch (t: Throwable) {
            StoreLog.warn("tree store: could not keep the older-build notice of ${store.context}: $t")
        }
    }

    /**
     * A missing written-by version counts as older. A missing running version, or a version either
     * side cannot parse, counts as not older. Otherwise the result is the parsed comparison, true
     * only when the written version is strictly lower.
     */
    fun isOlderVersion(writtenByVersion: String?, runningVersion: String?): Boolean {
        if (writtenByVersion == null) return true
        if (runningVersion == null) return false
        val running = Version2.parse(runningVersion) ?: return false
        val file = Version2.parse(writtenByVersion) ?: return false
        return file < running
    }

    /**
     * Returns the display labels of records that have pending facts or written properties listed
     * in fieldDefaults. Labels follow the order of TreeStoreConfig.recordNames.
     */
    fun changedKeys(
        pending: Map<String, List<String>>,
        propertiesWritten: Map<String, Map<String, Set<String>>>,
        runningVersion: String?,
    ): List<String> {
        val keys = mutableListOf<String>()
        for (record in TreeStoreConfig.recordNames) {
            // Pending facts are considered only when runningVersion is null. The writtenByVersion
            // entry of rig_setting is never counted as a fact.
            val facts = if (runningVersion != null) emptyList() else pending[record].orEmpty()
                .filterNot { record == "rig_setting" && it == "writtenByVersion" }
            val fields = fieldDefaults[record] ?: emptyMap()
            val properties = propertiesWritten[record] ?: emptyMap()
            // A property name counts only if fieldDefaults lists it for this record, and
            // isOlderVersion is then called with the running version and that field's listed
            // value.
            val otherBuild = properties.values.any { names ->
                names.any { fields.containsKey(it) && isOlderVersion(runningVersion, fields[it]) }
            }
            if (facts.isNotEmpty() || otherBuild) keys.add(TreeStoreLabels.labelFor(record))
        }
        // Several records can map to the same label, so duplicate labels are removed while the
        // first occurrence keeps its place.
        return keys.distinct()
    }

    /**
     * The row key of a stacked master is built from the project key and the unit's target, binning
     * and filter key, with null parts passed through to SharedStore.encode.
     */
    fun unitKey(projectKey: String, unit: StackUnit): String =
        encodeKey("p" to projectKey, "t" to unit.target, "b" to unit.binning, "f" to unit.filterKey)

    private fun encodeKey(vararg pairs: Pair<String, String?>): String = SharedStore.encode(mapOf(*pairs))

    /**
     * Keeps null as null and stores true as 1 and false as 0. Readers test for a nonzero value.
     */
    private fun boolToLong(b: Boolean?): Long? = b?.let { if (it) 1L else 0L }

    /**
     * Produces one map per record table, each keyed by record id with column values. docOf
     * reverses this, and fields that are not in any table are carried in rig_setting rows.
     */
    fun rowsOf(index: ProcessingIndex): Map<String, Map<String, Map<String, Any?>>> {
        val json = strictJson.encodeToJsonElement(ProcessingIndex.serializer(), index).jsonObject

        val rigSettings = linkedMapOf<String, Map<String, Any?>>()
        for ((key, value) in json) {
            if (key in topLevelKeys) continue
            // Only keys whose encoded value differs from the default tree get a row, stored as
            // JSON text. A key left at its default has no row, and docOf restores it from the
            // default tree.
            if (defaultTree[key] != value) rigSettings[key] = mapOf("value_json" to value.toString())
        }

        val stackedMasters = linkedMapOf<String, Map<String, Any?>>()
        for ((projectKey, stacked) in index.stackedLights) {
            // ord records the master's position in its project's list so that docOf can restore
            // the order. The first master gets ord 0, the next 1.
            stacked.masters.forEachIndexed { i, m ->
                val key = unitKey(projectKey, m.unit)
                stackedMasters[key] = mapOf(
                    "project_key" to projectKey,
                    "unit_target" to m.unit.target,
                    "unit_binning" to m.unit.binning,
                    "unit_filter_key" to m.unit.filterKey,
                    "paths_json" to strictJson.encodeToString(stringListSerializer, m.paths),
                    "ran_over_json" to strictJson.encodeToString(longListSerializer, m.ranOver),
                    "integrated_json" to strictJson.encodeToString(longListSerializer, m.integrated),
                    "form" to m.form,
                    "drizzle" to boolToLong(m.drizzle),
                    "stacked_at_utc" to m.stackedAtUtc,
                    "ord" to i.toLong(),
                    "integer_resample" to m.integerResample.toLong(),
                )
            }
        }

        val associations = linkedMapOf<String, Map<String, Any?>>()
        for ((groupKey, byKind) in index.associationOverrides) {
            for ((kind, file) in byKind) {
                val key = encodeKey("g" to groupKey, "k" to kind)
                associations[key] = mapOf(
                    "group_key" to groupKey,
                    "kind" to kind,
                    "master" to file,
                )
            }
        }

        // Every table name appears in the result even when its map is empty.
        return mapOf<String, Map<String, Map<String, Any?>>>(
            "rig_setting" to rigSettings,
            "project_link" to index.projects.mapValues { (_, link) ->
                mapOf(
                    "target_key" to link.targetKey,
                    "notes" to link.notes,
                    "target_id" to link.targetId,
                    "managed" to boolToLong(link.managed),
                )
            },
            "project_name" to index.projectNames.mapValues { (_, name) ->
                mapOf("folder_name" to name)
            },
            "project_stacking" to index.projectStacking.mapValues { (_, ps) ->
                val filter = ps.frameSelectionLimits
                mapOf(
                    "drizzle" to boolToLong(ps.drizzle),
                    "drizzle_scale" to ps.drizzleScale,
                    "framing" to ps.framing,
                    "frame_selection_limits_json" to
                        if (filter.isNotEmpty()) {
                            // An empty limit list is stored as null, and docOf reads a null cell
                            // back as an empty list, so both cases round-trip to the same value.
                            strictJson.encodeToString(frameLimitListSerializer, filter)
                        } else null,
                )
            },
            "project_object_names" to index.projectObjectNames.mapValues { (_, names) ->
                mapOf(
                    "merge_into_json" to strictJson.encodeToString(stringMapSerializer, names.mergeInto),
                    "separate_json" to strictJson.encodeToString(stringListSerializer, names.separate),
                    "skip_json" to strictJson.encodeToString(stringListSerializer, names.skip),
                )
            },
            "project_flat_picks" to index.projectFlatPicks.mapValues { (_, picks) ->
                mapOf("picks_json" to strictJson.encodeToString(flatPickListSerializer, picks))
            },
            "reviewed_lights" to index.reviewedLights.mapValues { (_, rl) ->
                mapOf(
                    "date_obs_json" to strictJson.encodeToString(longListSerializer, rl.dateObsMillis),
                    "reviewed_at_utc" to rl.reviewedAtUtc,
                )
            },
            "stacked_lights" to index.stackedLights.mapValues { (_, sl) ->
                mapOf(
                    "date_obs_json" to strictJson.encodeToString(longListSerializer, sl.dateObsMillis),
                    "stacked_at_utc" to sl.stackedAtUtc,
                )
            },
            "stacked_master" to stackedMasters,
            "master_annotation" to index.masterAnnotations.mapValues { (_, ma) ->
                mapOf(
                    "gain" to ma.gain?.toLong(),
                    "offset" to ma.offset?.toLong(),
                    "readout_mode_name" to ma.readoutModeName,
                    "temp_c" to ma.tempC?.toLong(),
                    "exposure_sec" to ma.exposureSec,
                    "binning" to ma.binning,
                    "filter" to ma.filter,
                    "rotator_deg" to ma.rotatorDeg,
                )
            },
            "association_override" to associations,
            "master_pre_calibration" to index.masterPreCalibration.entries.associate { (key, master) ->
                encodeKey("o" to key) to mapOf("override_key" to key, "master" to master)
            },
        )
    }

    /**
     * Rebuilds an index from table rows. rig_setting rows override keys of the default tree before
     * decoding, and then each table replaces its collection wholesale through copy. A missing
     * table yields an empty collection.
     */
    fun docOf(rowsFor: Map<String, List<SyncRecord>>): ProcessingIndex {
        val merged = linkedMapOf<String, JsonElement>()
        // Starting from the full default tree means that any key without a rig_setting row decodes
        // to its default value.
        merged.putAll(defaultTree)
        for (row in rowsFor["rig_setting"] ?: emptyList()) {
            val key = row.recordId
            // A row without value_json leaves that key at its default. The row's record id is used
            // as the top-level key.
            val raw = row.getString("value_json") ?: continue
            merged[key] = Json.parseToJsonElement(raw)
        }
        val doc = lenientJson.decodeFromJsonElement(ProcessingIndex.serializer(), JsonObject(merged))

        // Masters are grouped by project_key, with a missing key grouped under the empty string.
        // Within a group they are sorted by ord, where a missing ord sorts last, and ties are
        // broken by record id.
        val stackedMaster = (rowsFor["stacked_master"] ?: emptyList())
            .groupBy { it.getString("project_key") ?: "" }
            .mapValues { (_, rows) ->
                rows
                    .sortedWith(compareBy<SyncRecord> { it.getLong("ord") ?: Long.MAX_VALUE }.thenBy { it.recordId })
                    .map { row ->
                        val unit = StackUnit(
                            target = row.getString("unit_target"),
                            binning = row.getString("unit_binning"),
                            filterKey = row.getString("unit_filter_key"),
                        )
                        // Missing JSON cells decode as empty lists, a missing drizzle value
                        // becomes false, and a missing integer_resample value becomes 1.
                        StackedMaster(
                            unit = unit,
                            paths = lenientJson.decodeFromString(stringListSerializer, row.getString("paths_json") ?: "[]"),
                            ranOver = lenientJson.decodeFromString(longListSerializer, row.getString("ran_over_json") ?: "[]"),
                            integrated = lenientJson.decodeFromString(longListSerializer, row.getString("integrated_json") ?: "[]"),
                            form = row.getString("form"),
                            drizzle = (row.getLong("drizzle") ?: 0L) != 0L,
                            stackedAtUtc = row.getString("stacked_at_utc"),
                            integerResample = (row.getLong("integer_resample") ?: 1L).toInt(),
                        )
                    }
            }

        val stackedLights = linkedMapOf<String, StackedLights>()
        for (row in rowsFor["stacked_lights"] ?: emptyList()) {
            stackedLights[row.recordId] = StackedLights(
                dateObsMillis = lenientJson.decodeFromString(longListSerializer, row.getString("date_obs_json") ?: "[]"),
                stackedAtUtc = row.getString("stacked_at_utc"),
                masters = stackedMaster[row.recordId] ?: emptyList(),
            )
        }
        // Masters whose project has no stacked-lights row still need an entry.
        for ((projectKey, masters) in stackedMaster) {
            // A stacked-lights row found earlier keeps its dates and time. Only projects without
            // such a row get an entry that holds nothing but their masters.
            if (!stackedLights.containsKey(projectKey)) {
                stackedLights[projectKey] = StackedLights(masters = masters)
            }
        }

        val associations = linkedMapOf<String, MutableMap<String, String>>()
        for (row in rowsFor["association_override"] ?: emptyList()) {
            val groupKey = row.getString("group_key") ?: continue
            // The group is created before kind and master are checked, so a row that lacks either
            // one can leave an empty group. canonical later drops empty groups from its output.
            val byKind = associations.getOrPut(groupKey) { linkedMapOf() }
            val kind = row.getString("kind") ?: continue
            val master = row.getString("master") ?: continue
            byKind[kind] = master
        }

        val projects = (rowsFor["project_link"] ?: emptyList()).associate { row ->
            row.recordId to ProjectLink(
                targetKey = row.getString("target_key"),
                notes = row.getString("notes"),
                targetId = row.getString("target_id"),
                managed = row.getLong("managed")?.let { it != 0L },
            )
        }

        // A row without folder_name maps to an empty name rather than being dropped.
        val projectNames = (rowsFor["project_name"] ?: emptyList()).associate { row ->
            row.recordId to (row.getString("folder_name") ?: "")
        }

        val projectStacking = (rowsFor["project_stacking"] ?: emptyList()).associate { row ->
            row.recordId to ProjectStackingOverride(
                drizzle = row.getLong("drizzle")?.let { it != 0L },
                drizzleScale = row.getDouble("drizzle_scale"),
                framing = row.getString("framing"),
                frameSelectionLimits = row.getString("frame_selection_limits_json")
                    ?.let { lenientJson.decodeFromString(frameLimitListSerializer, it) }
                    ?: emptyList(),
            )
        }

        val objectNames = (rowsFor["project_object_names"] ?: emptyList()).associate { row ->
            row.recordId to ProjectObjectNames(
                mergeInto = lenientJson.decodeFromString(stringMapSerializer, row.getString("merge_into_json") ?: "{}"),
                separate = lenientJson.decodeFromString(stringListSerializer, row.getString("separate_json") ?: "[]"),
                skip = lenientJson.decodeFromString(stringListSerializer, row.getString("skip_json") ?: "[]"),
            )
        }

        val flatPicks = (rowsFor["project_flat_picks"] ?: emptyList()).associate { row ->
            row.recordId to lenientJson.decodeFromString(flatPickListSerializer, row.getString("picks_json") ?: "[]")
        }

        val reviewedLights = (rowsFor["reviewed_lights"] ?: emptyList()).associate { row ->
            row.recordId to ReviewedLights(
                dateObsMillis = lenientJson.decodeFromString(longListSerializer, row.getString("date_obs_json") ?: "[]"),
                reviewedAtUtc = row.getString("reviewed_at_utc"),
            )
        }

        val masterAnnotations = (rowsFor["master_annotation"] ?: emptyList()).associate { row ->
            row.recordId to MasterAnnotationDto(
                gain = row.getLong("gain")?.toInt(),
                offset = row.getLong("offset")?.toInt(),
                readoutModeName = row.getString("readout_mode_name"),
                tempC = row.getLong("temp_c")?.toInt(),
                exposureSec = row.getDouble("exposure_sec"),
                binning = row.getString("binning"),
                filter = row.getString("filter"),
                rotatorDeg = row.getDouble("rotator_deg"),
            )
        }

        // Rows lacking either the override key or the master are skipped. The map key comes from
        // the override_key column, not from the row's encoded record id.
        val masterPreCalibration = (rowsFor["master_pre_calibration"] ?: emptyList())
            .mapNotNull { row ->
                val key = row.getString("override_key") ?: return@mapNotNull null
                val master = row.getString("master") ?: return@mapNotNull null
                key to master
            }
            .toMap()

        // Only the table-backed collections are replaced, so every other field keeps the value
        // decoded from the merged rig settings.
        return doc.copy(
            projects = projects,
            masterAnnotations = masterAnnotations,
            associationOverrides = associations,
            projectFlatPicks = flatPicks,
            masterPreCalibration = masterPreCalibration,
            projectStacking = projectStacking,
            reviewedLights = reviewedLights,
            stackedLights = stackedLights,
            projectObjectNames = objectNames,
            projectNames = projectNames,
        )
    }

    /**
     * Groups of association overrides that are empty are removed before encoding, so a document
     * with empty groups and one without them give the same string.
     */
    fun canonical(doc: ProcessingIndex): String {
        val trimmed = doc.copy(associationOverrides = doc.associationOverrides.filterValues { it.isNotEmpty() })
        return sortKeys(strictJson.encodeToJsonElement(ProcessingIndex.serializer(), trimmed)).toString()
    }

    /**
     * Object keys are sorted at every depth, while arrays keep their element order. For example,
     * {"b":[{"d":1,"c":2}],"a":0} becomes {"a":0,"b":[{"c":2,"d":1}]}.
     */
    private fun sortKeys(element: JsonElement): JsonElement = when (element) {
        is JsonObject -> JsonObject(LinkedHashMap(element.entries.sortedBy { it.key }.associate { (k, v) -> k to sortKeys(v) }))
        is JsonArray -> JsonArray(element.map(::sortKeys))
        else -> element
    }
}
