package com.taldarix.nightfront.move

import com.taldarix.nightfront.app.AppPreferencesData
import java.nio.file.Path
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

object PreferenceImporter {

    /** The policy of each known top-level preferences key; keys missing here are not carried. */
    private val policies = mapOf(
        "openFiles" to ConflictPolicy.REMAP,
        "activeFileIndex" to ConflictPolicy.REMAP,
        "recentFiles" to ConflictPolicy.REMAP,
        "lastConfigDir" to ConflictPolicy.REMAP,
        "lastExportDir" to ConflictPolicy.REMAP,
        "lastHorizonDir" to ConflictPolicy.REMAP,
        "lastDialogDir" to ConflictPolicy.REMAP,
        "diagnosticsExpanded" to ConflictPolicy.CARRY,
        "pixinsightExePath" to ConflictPolicy.ASK,
        "projectsRootPath" to ConflictPolicy.ASK,
        "flatIntegration" to ConflictPolicy.CARRY,
        "stacking" to ConflictPolicy.CARRY,
        "sirilExePath" to ConflictPolicy.ASK,
        "workingRootPath" to ConflictPolicy.ASK,
        "workingRootHistory" to ConflictPolicy.NEVER,
        "calibrationEngine" to ConflictPolicy.CARRY,
        "offerFlatBlinkBeforeBuild" to ConflictPolicy.CARRY,
        "blinkGroupByFilter" to ConflictPolicy.CARRY,
        "processingBySystem" to ConflictPolicy.CARRY,
        "processingMigrated" to ConflictPolicy.CARRY,
        "windowMaximized" to ConflictPolicy.NEVER,
        "windowX" to ConflictPolicy.NEVER,
        "windowY" to ConflictPolicy.NEVER,
        "windowWidth" to ConflictPolicy.NEVER,
        "windowHeight" to ConflictPolicy.NEVER,
        "remoteServerByHost" to ConflictPolicy.ASK,
        "remotePeers" to ConflictPolicy.CARRY,
        "notifications" to ConflictPolicy.CARRY,
        "ninaLogsBySystem" to ConflictPolicy.CARRY,
        "phd2LogsBySystem" to ConflictPolicy.ASK,
        "uiTheme" to ConflictPolicy.CARRY,
        "plannedSort" to ConflictPolicy.CARRY,
        "aavsoObserverCode" to ConflictPolicy.CARRY,
        "vizierMirror" to ConflictPolicy.NEVER,
        "astapExePath" to ConflictPolicy.ASK,
        "astrometryNet" to ConflictPolicy.SECRET,
        "skyGalleryDir" to ConflictPolicy.ASK,
        "skyImagery" to ConflictPolicy.CARRY,
        "ninaSkyCacheDir" to ConflictPolicy.ASK,
        "checkForUpdates" to ConflictPolicy.CARRY,
        "lastUpdateCheckUtc" to ConflictPolicy.NEVER,
        "skippedUpdateVersion" to ConflictPolicy.CARRY,
    )

    /** The result of opening a bundle's preferences for a NEW machine. */
    data class ImportedPreferences(
        val json: JsonObject,
        val dropped: List<String>,
        val toAsk: List<String>,
    ) {
        override fun toString(): String = "Imported(json=$json, dropped=$dropped, toAsk=$toAsk)"
    }

    /**
     * The outbound carry-over JSON: every top-level key under its
     * [ConflictPolicy]:
     *
     * - NEVER keys are not carried;
     * - SECRET keys are carried with [keepSecrets] (or when null);
     *   otherwise they are left out, their `apiKey` is recorded as a
     *   removed secret and the item is named as stripped;
     * - all other keys are carried. Without [keepSecrets] the
     *   token-bearing ones (`remotePeers`, `remoteServerByHost`,
     *   `notifications`) are stripped, and nested properties unknown to
     *   the [AppPreferencesData] schema are dropped and named in
     *   notCarried;
     * - keys NOT in [policies] are not carried, and say so in notCarried.
     *
     * [displayNames] (machine id -> current name, from registered systems)
     * stamps a missing per-system displayName in `processingBySystem`.
     */
    fun carryOver(
        json: JsonObject,
        keepSecrets: Boolean,
        displayNames: Map<String, String>,
    ): CarriedPreferences {
        // Each collector feeds one field of the result. removedSecrets is a set, so a value met
        // twice is recorded once.
        val stripped = mutableListOf<StrippedSecret>()
        val removedSecrets = mutableSetOf<String>()
        val notCarried = mutableListOf<String>()
        // A LinkedHashMap keeps the input's key order in the carried JSON.
        val carried = LinkedHashMap<String, JsonElement>()
        for ((key, value) in json) {
            // A key missing from policies gets null here, so an unknown item is reported rather
            // than carried silently. NEVER items are left out without any note.
            when (policies[key]) {
                null -> notCarried += "The preferences item " +
                    "\"$key\" is not known to this NightFront; " +
                    "it was not carried."
                ConflictPolicy.NEVER -> Unit
                // A JSON null SECRET item is carried as it is, because it holds no secret to
                // strip.
                ConflictPolicy.SECRET ->
                    if (!keepSecrets && value !is JsonNull) {
                        // Only the `apiKey` value is recorded as a removed
                        // secret; the whole item is left out.
                        collectSecretsAt(value, setOf("apiKey"), removedSecrets)
                        // The label is fixed because astrometryNet is the only SECRET key in
                        // policies.
                        stripped += StrippedSecret("astrometry-net", "the Sky map's astrometry.net key")
                    } else {
                        carried[key] = value
                    }
                else -> {
                    // Secrets are stripped before sanitizeTopLevel runs, so a removed channel or
                    // token is never also reported as an unknown item. Display names are stamped
                    // whether or not secrets are kept.
                    val prepared = when (key) {
                        "remotePeers" ->
                            if (keepSecrets) value else stripPeerTokens(value, stripped, removedSecrets)
                        "remoteServerByHost" ->
                            if (keepSecrets) value else stripServerToken(value, stripped, removedSecrets)
                        "processingBySystem" -> applyDisplayNames(value, displayNames)
                        "notifications" ->
                            // The Telegram and Pushover channels are stripped;
                            // other channels are carried.
                            if (keepSecrets) value else stripMessagingSecrets(value, stripped, removedSecrets)
                        else -> value
                    }
                    // With keepSecrets the value is carried unchecked. Unknown nested properties
                    // are then kept, not dropped.
                    carried[key] = if (keepSecrets) prepared else sanitizeTopLevel(key, prepared, notCarried)
                }
            }
        }
        // notCarried lists messages in the order the keys were met.
        return CarriedPreferences(JsonObject(carried), stripped, removedSecrets, notCarried)
    }

    /**
     * Drops the nested properties of a carried top-level value that the
     * [AppPreferencesData] schema does not know, naming each in [notCarried].
     */
    private fun sanitizeTopLevel(
        key: String,
        value: JsonElement,
        notCarried: MutableList<String>,
    ): JsonElement {
        // A top-level key the schema does not know is carried as it is.
        val descriptor = AppPreferencesData.serializer().descriptor
        // -3 is kotlinx.serialization's CompositeDecoder.UNKNOWN_NAME, returned for a name the
        // descriptor lacks.
        val index = descriptor.getElementIndex(key)
        if (index == -3) return value
        val unknown = mutableListOf<String>()
        // The path prefix ends in a dot so that child names join as "key.child".
        val sanitized =
            sanitizeValue(
                value,
                descriptor.getElementDescriptor(index),
                "$key.",
                unknown,
            )
        // The same unknown property in several list or map entries gives the same path, so each
        // path is reported once.
        for (path in unknown.distinct()) {
            notCarried += "The preferences item " +
                "\"$path\" is not known to this NightFront; " +
                "it was not carried."
        }
        return sanitized
    }

    /**
     * Drop object properties absent from the schema, naming their dotted
     * paths in [unknown], and recurse into the known ones. Maps and lists
     * recurse into every child value against the schema's value or element
     * type, so unknown leaves inside them are dropped the same way.
     */
    private fun sanitizeValue(
        value: JsonElement,
        descriptor: SerialDescriptor,
        path: String,
        unknown: MutableList<String>,
    ): JsonElement {
        // A value whose JSON shape does not match the schema kind (for example, a string where a
        // class is expected) is returned unchanged, not dropped.
        return when (descriptor.kind) {
            StructureKind.CLASS,
            StructureKind.OBJECT,
            -> {
                val obj = value as? JsonObject ?: return value
                val sanitized = LinkedHashMap<String, JsonElement>()
                for ((name, child) in obj) {
                    // -3 is CompositeDecoder.UNKNOWN_NAME: the schema has no property of this
                    // name.
                    val index = descriptor.getElementIndex(name)
                    if (index == -3) {
                        unknown += "$path$name"
                        continue
                    }
                    sanitized[name] = sanitizeValue(child, descriptor.getElementDescriptor(index), "$path$name.", unknown)
                }
                JsonObject(sanitized)
            }
            // Map keys are free-form and never checked. Element 1 of a map descriptor is the value
            // type (element 0 is the key), and "*" stands for any key in the reported path.
            StructureKind.MAP -> {
                val obj = value as? JsonObject ?: return value
                JsonObject(
                    obj.mapValues { (_, child) ->
                        sanitizeValue(
                            child,
                            descriptor.getElementDescriptor(1),
                            "$path*.",
                            unknown,
                        )
                    },
                )
            }
            // For example, "remotePeers." becomes "remotePeers[]." so an unknown peer property
            // reads "remotePeers[].foo".
            StructureKind.LIST -> {
                val arr = value as? JsonArray ?: return value
                JsonArray(
                    arr.map { child ->
                        sanitizeValue(child, descriptor.getElementDescriptor(0), path.removeSuffix(".") + "[].", unknown)
                    },
                )
            }
            else -> value
        }
    }

    /**
     * Removes the Telegram and Pushover channels from the notifications
     * object, recording their secret fields (`botToken`; `appToken` and
     * `userKey`) in [removed] and naming them in [stripped].
     */
    private fun stripMessagingSecrets(
        value: JsonElement,
        stripped: MutableList<StrippedSecret>,
        removed: MutableSet<String>,
    ): JsonElement {
        val obj = value as? JsonObject ?: return value
        // This copies the original, so channels other than Telegram and Pushover pass through
        // untouched.
        val out = LinkedHashMap<String, JsonElement>(obj)
        // An absent or JSON-null channel holds nothing to strip and produces no stripped entry.
        obj["telegram"]?.takeIf { it !is JsonNull }?.let {
            collectSecretsAt(it, setOf("botToken"), removed)
            out.remove("telegram")
            stripped +=
                StrippedSecret("telegram", "the Telegram bot token (link the chat again)")
        }
        obj["pushover"]?.takeIf { it !is JsonNull }?.let {
            collectSecretsAt(it, setOf("appToken", "userKey"), removed)
            out.remove("pushover")
            stripped += StrippedSecret(
                "pushover",
                "the Pushover app token and user key",
            )
        }
        return JsonObject(out)
    }

    /**
     * Inside a `remotePeers` array: each peer's non-empty `token` is
     * recorded in [removed], named in [stripped] and blanked.
     */
    private fun stripPeerTokens(
        value: JsonElement,
        stripped: MutableList<StrippedSecret>,
        removed: MutableSet<String>,
    ): JsonElement {
        // A value that is not an array is carried unchanged.
        val arr = value as? JsonArray ?: return value
        return JsonArray(
            arr.map { entry ->
                val peer = entry as? JsonObject
                val token = (peer?.get("token") as? JsonPrimitive)?.contentOrNull
                // Non-object entries and peers with no token, or an empty one, are kept as they
                // are and not reported.
                if (peer == null || token.isNullOrEmpty()) {
                    entry
                } else {
                    removed.add(token)
                    // The peer is labelled by name, then by host, then generically.
                    val name = (peer["name"] as? JsonPrimitive)?.contentOrNull
                        ?: (peer["host"] as? JsonPrimitive)?.contentOrNull
                        ?: "a peer"
                    stripped += StrippedSecret("remote-peer", "the token of the processing peer $name")
                    // The token is blanked, not removed, so the peer entry keeps its `token`
                    // property.
                    JsonObject(
                        LinkedHashMap(peer).apply { put("token", JsonPrimitive("")) },
                    )
                }
            },
        )
    }

    /**
     * Inside the `remoteServerByHost` map: each entry's `token` is
     * recorded in [removed], named in [stripped] and removed.
     */
    private fun stripServerToken(
        value: JsonElement,
        stripped: MutableList<StrippedSecret>,
        removed: MutableSet<String>,
    ): JsonElement {
        val obj = value as? JsonObject ?: return value
        return JsonObject(
            obj.mapValues { (host, entryValue) ->
                val server = entryValue as? JsonObject
                val token = server?.get("token")
                // Unlike a peer token, the server token is removed from the entry entirely. A null
                // token counts as absent.
                if (server == null || token == null || token is JsonNull) {
                    entryValue
                } else {
                    // This is a deep collection, so a token stored as an object or array has every
                    // nested string recorded.
                    collectSecrets(token, removed)
                    stripped += StrippedSecret("remote-server", "this computer's processing-server token (as $host)")
                    JsonObject(LinkedHashMap(server).apply { remove("token") })
                }
            },
        )
    }

    /**
     * Stamp a missing or blank per-system `displayName` with the machine's
     * current registered name from [displayNames]. Existing names are never
     * overwritten.
     */
    private fun applyDisplayNames(
        value: JsonElement,
        displayNames: Map<String, String>,
    ): JsonElement {
        val obj = value as? JsonObject ?: return value
        // With no registered names there is nothing to stamp, and the object is returned as is.
        if (displayNames.isEmpty()) return obj
        return JsonObject(
            obj.mapValues { (id, entryValue) ->
                val entry = entryValue as? JsonObject
                val current = (entry?.get("displayName") as? JsonPrimitive)?.contentOrNull
                val wanted = displayNames[id]?.trim()
                // A blank current name counts as missing. A registered name that is blank after
                // trimming is never stamped.
                if (entry == null || !current.isNullOrBlank() || wanted.isNullOrEmpty()) {
                    entryValue
                } else {
                    JsonObject(LinkedHashMap(entry).apply { put("displayName", JsonPrimitive(wanted)) })
                }
            },
        )
    }

    /** Every non-empty string value anywhere inside [value] (deep). */
    fun collectSecrets(
        value: JsonElement,
        into: MutableSet<String>,
    ) {
        // Only string primitives count. Numbers, booleans, nulls and empty strings are never
        // recorded.
        when (value) {
            is JsonObject -> {
                for (child in value.values) collectSecrets(child, into)
            }
            is JsonArray -> {
                for (child in value) collectSecrets(child, into)
            }
            is JsonPrimitive -> if (value.isString && value.content.length > 0) into.add(value.content)
        }
    }

    /** [collectSecrets] scoped to the named properties of an object. */
    private fun collectSecretsAt(
        value: JsonElement,
        keys: Set<String>,
        into: MutableSet<String>,
    ) {
        // A value that is not an object has no named properties, so nothing is collected.
        val obj = value as? JsonObject ?: return
        for (key in keys) obj[key]?.let { collectSecrets(it, into) }
    }

    /**
     * Preferences object properties absent from THIS reader's
     * [AppPreferencesData] schema, as dotted paths. Free-form maps walk
     * EVERY child against the value type.
     */
    fun listUnknownKeys(json: JsonObject): List<String> {
        val unknown = mutableListOf<String>()
        // Paths come out like "foo", "notifications.foo", "processingBySystem.*.foo" or
        // "remotePeers[].foo", and duplicates are not removed here.
        listUnknownPaths(json, AppPreferencesData.serializer().descriptor, "", unknown)
        return unknown
    }

    /**
     * This walks the same way as sanitizeValue but only reports; it builds no new JSON.
     */
    private fun listUnknownPaths(
        value: JsonElement,
        descriptor: SerialDescriptor,
        path: String,
        unknown: MutableList<String>,
    ) {
        when (descriptor.kind) {
            StructureKind.CLASS,
            StructureKind.OBJECT,
            -> {
                val obj = value as? JsonObject ?: return
                for ((name, child) in obj) {
                    val index = descriptor.getElementIndex(name)
                    // -3 is CompositeDecoder.UNKNOWN_NAME.
                    if (index == -3) {
                        unknown += "$path$name"
                    } else {
                        listUnknownPaths(child, descriptor.getElementDescriptor(index), "$path$name.", unknown)
                    }
                }
            }
            StructureKind.MAP -> {
                val obj = value as? JsonObject ?: return
                for (child in obj.values) listUnknownPaths(child, descriptor.getElementDescriptor(1), "$path*.", unknown)
            }
            StructureKind.LIST -> {
                val arr = value as? JsonArray ?: return
                for (child in arr) {
                    listUnknownPaths(child, descriptor.getElementDescriptor(0), path.removeSuffix(".") + "[].", unknown)
                }
            }
            else -> Unit
        }
    }

    /**
     * Resolve a preferences bundle against THIS machine. Recorded paths
     * are remapped through [remapper] and, where required, checked for
     * presence here; failures land in the dropped list or in [toAsk]. The
     * open files' active index is re-based around the files that survived.
     */
    fun importPreferences(
        json: JsonObject,
        remapper: PathRemapper,
        exporterOs: String,
        thisOs: String,
        isPresent: (Path) -> Boolean,
    ): ImportedPreferences {
        val dropped = mutableListOf<String>()
        val toAsk = mutableListOf<String>()
        // Starting from a copy means every key not handled below passes through unchanged. That
        // includes string keys whose value is blank or not a string.
        val out = LinkedHashMap<String, JsonElement>(json)

        // Open images + active index: remap each, drop the dead, re-base
        // the active index onto the surviving list.
        val openFiles = stringsOf(json["openFiles"] as? JsonArray)
        // A missing or non-integer index is treated as 0.
        val oldActive = (json["activeFileIndex"] as? JsonPrimitive)?.intOrNull ?: 0
        val mapped = mutableListOf<String>()
        // The active index stays 0 if the old active file is dropped or the old index is out of
        // range. For example, files [a,b,c] with active 2 and b missing give [a,c] with active 1.
        // If c is missing instead, they give [a,b] with active 0.
        var newActive = 0
        openFiles.forEachIndexed { index, raw ->
            val path = resolveFile(remapper, raw)?.takeIf(isPresent)
            if (path == null) {
                dropped += "The open file $raw was not found on this computer."
            } else {
                if (index == oldActive) newActive = mapped.size
                mapped += path.toString()
            }
        }
        // Neither key is added when the bundle lacked it.
        if ("openFiles" in json) out["openFiles"] = JsonArray(mapped.map { JsonPrimitive(it) })
        if ("activeFileIndex" in json) out["activeFileIndex"] = JsonPrimitive(newActive)

        // Recent files keep their order, and missing ones are dropped with a note each.
        if ("recentFiles" in json) {
            val recents =
                stringsOf(json["recentFiles"] as? JsonArray)
                    .mapNotNull { raw ->
                        resolveFile(remapper, raw)?.takeIf(isPresent)?.toString()
                            ?: run {
                                dropped += "The recent file $raw was not found on this computer."
                                null
                            }
                    }
            out["recentFiles"] = JsonArray(recents.map { JsonPrimitive(it) })
        }

        // Browse dirs: remap a directory string; unresolved → drop.
        for (key in listOf("lastConfigDir", "lastExportDir", "lastHorizonDir", "lastDialogDir")) {
            val raw = stringValueOf(json, key) ?: continue
            val path = resolveFile(remapper, raw)?.takeIf(isPresent)
            // An unresolved browse dir is removed without a note or a question, because it has no
            // user-facing value.
            if (path == null) out.remove(key) else out[key] = JsonPrimitive(path.toString())
        }

        // Folders: remapped without a presence check; unresolved → drop + ask.
        for ((key, label) in listOf(
            "projectsRootPath" to "the Projects root",
            "skyGalleryDir" to "the Sky gallery folder",
            "workingRootPath" to "the working root",
            "ninaSkyCacheDir" to "the NINA sky cache folder",
        )) {
            val raw = stringValueOf(json, key) ?: continue
            // There is no presence check here, so a folder that maps but does not yet exist is
            // kept. Only a path the remapper cannot map is dropped.
            val path = resolveFile(remapper, raw)
            if (path == null) {
                out.remove(key)
                toAsk += "Choose $label (it was $raw)."
            } else {
                out[key] = JsonPrimitive(path.toString())
            }
        }

        // Executables: only a same-OS move carries them; otherwise find-on-ask.
        for ((key, label) in listOf(
            "pixinsightExePath" to "PixInsight",
            "sirilExePath" to "Siril",
            "astapExePath" to "ASTAP",
        )) {
            val raw = stringValueOf(json, key) ?: continue
            val path =
                if (exporterOs == thisOs) {
                    resolveFile(remapper, raw)?.takeIf(isPresent)
                } else {
                    null
                }
            if (path == null) {
                out.remove(key)
                toAsk += "Find $label on this computer (it was $raw)."
            } else {
                out[key] = JsonPrimitive(path.toString())
            }
        }

        // Per-system processing paths, PHD2 logs (ask), and sky imagery
        // "added folder" entries.
        (json["processingBySystem"] as? JsonObject)?.let {
            out["processingBySystem"] = sanitizeSystems(it, remapper, isPresent, toAsk)
        }
        (json["phd2LogsBySystem"] as? JsonObject)?.let { logs ->
            val remapped = LinkedHashMap<String, JsonElement>()
            for ((system, entryValue) in logs) {
                // A blank or non-string entry is dropped silently: it is neither remapped nor
                // asked about.
                val raw = (entryValue as? JsonPrimitive)?.takeIf { it.isString }?.content
                    ?.takeIf { it.isNotBlank() }
                    ?: continue
                val path = resolveFile(remapper, raw)
                if (path == null) {
                    // Ask, naming the system by its display name when it has one.
                    val systemName =
                        ((json["processingBySystem"] as? JsonObject)?.get(system) as? JsonObject)
                            ?.get("displayName")
                            ?.let { (it as? JsonPrimitive)?.contentOrNull }
                            ?.takeIf { it.isNotBlank() }
                            ?: system
                    toAsk += "Choose the PHD2 logs folder for $systemName (it was $raw)."
                } else {
                    remapped[system] = JsonPrimitive(path.toString())
                }
            }
            // When no entry survives, the key is removed instead of leaving an empty map.
            if (remapped.isEmpty()) {
                out.remove("phd2LogsBySystem")
            } else {
                out["phd2LogsBySystem"] = JsonObject(remapped)
            }
        }
        (json["skyImagery"] as? JsonObject)?.let { imagery ->
            val added = imagery["added"] as? JsonArray
            // Without an "added" array the imagery object is kept unchanged.
            if (added != null) {
                val remapped =
                    added.mapNotNull { entry ->
                        val obj = entry as? JsonObject
                        if (obj == null) {
                            // Entries that are not objects, entries that are not folders and
                            // entries with no location are kept as they are. Only folders that
                            // cannot be found are removed.
                            entry
                        } else {
                            val kind = (obj["kind"] as? JsonPrimitive)?.contentOrNull
                            val location = (obj["location"] as? JsonPrimitive)?.contentOrNull
                            if (kind != "folder" || location == null) {
                                entry
                            } else {
                                val path = resolveFile(remapper, location)?.takeIf(isPresent)
                                if (path == null) {
                                    // The message names the survey by its id, or by its folder
                                    // when it has none.
                                    val id = (obj["id"] as? JsonPrimitive)?.contentOrNull ?: location
                                    dropped +=
                                        "The added sky survey $id reads the folder " +
                                        "$location, which was not found on this computer."
                                    null
                                } else {
                                    JsonObject(
                                        LinkedHashMap(obj).apply { put("location", JsonPrimitive(path.toString())) },
                                    )
                                }
                            }
                        }
                    }
                out["skyImagery"] = JsonObject(LinkedHashMap(imagery).apply { put("added", JsonArray(remapped)) })
            }
        }

        return ImportedPreferences(JsonObject(out), dropped, toAsk)
    }

    /**
     * Per-system `{displayName, downloadFolder, cosmeticCorrection{defectMapPath}}`:
     * the download folder is remapped, the defect map is remapped and
     * presence-checked. Unresolved → removed + "ask", naming the system by
     * its display name (or its id).
     */
    private fun sanitizeSystems(
        systems: JsonObject,
        remapper: PathRemapper,
        isPresent: (Path) -> Boolean,
        toAsk: MutableList<String>,
    ): JsonObject {
        // systemName is the map key. It names the system in questions when there is no non-blank
        // displayName.
        fun sanitize(
            systemName: String,
            entry: JsonElement,
        ): JsonElement {
            val obj = entry as? JsonObject ?: return entry
            val name = (obj["displayName"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() } ?: systemName
            val out = LinkedHashMap<String, JsonElement>(obj)
            (obj["downloadFolder"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }?.let { raw ->
                val path = resolveFile(remapper, raw)
                // The download folder is only remapped, with no presence check, as with the
                // top-level folders.
                if (path == null) {
                    out.remove("downloadFolder")
                    toAsk += "Choose the download folder for $name (it was $raw)."
                } else {
                    out["downloadFolder"] = JsonPrimitive(path.toString())
                }
            }
            (obj["cosmeticCorrection"] as? JsonObject)?.let { cc ->
                (cc["defectMapPath"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }?.let { raw ->
                    val path = resolveFile(remapper, raw)?.takeIf(isPresent)
                    // cosmeticCorrection is rewritten only when it holds a non-blank
                    // defectMapPath. Otherwise it stays as in the bundle.
                    out["cosmeticCorrection"] =
                        JsonObject(
                            LinkedHashMap(cc).apply {
                                // The defect map is a file that must exist here, so it is
                                // presence-checked, unlike the download folder.
                                if (path == null) {
                                    remove("defectMapPath")
                                    toAsk += "Choose the defect map for $name (it was $raw)."
                                } else {
                                    put("defectMapPath", JsonPrimitive(path.toString()))
                                }
                            },
                        )
                }
            }
            return JsonObject(out)
        }
        return JsonObject(systems.mapValues { (systemName, entry) -> sanitize(systemName, entry) })
    }

    /**
     * Non-string elements are skipped. A missing or non-array value gives an empty list.
     */
    private fun stringsOf(array: JsonArray?): List<String> =
        array?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content } ?: emptyList()

    /**
     * This returns null for an absent, non-string or blank value, so callers leave that key as it
     * is in the output.
     */
    private fun stringValueOf(
        json: JsonObject,
        key: String,
    ): String? = (json[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }

    /** A recorded path resolved to a concrete path (Mapped results only). */
    private fun resolveFile(
        remapper: PathRemapper,
        stored: String,
    ): Path? = (remapper.mapPath(stored) as? PathRemapper.Mapping.Mapped)?.toPath()

    /**
     * The settings portion of a movement export: the carried-over
     * preferences JSON, the stripped secrets, the removed secret values,
     * and the items deliberately not carried.
     */
    data class CarriedPreferences(
        val json: JsonObject,
        val stripped: List<StrippedSecret>,
        val removedSecrets: Set<String>,
        val notCarried: List<String>,
    ) {
        override fun toString(): String =
            "Carried(json=$json, stripped=$stripped, removedSecrets=$removedSecrets, notCarried=$notCarried)"
    }
}
