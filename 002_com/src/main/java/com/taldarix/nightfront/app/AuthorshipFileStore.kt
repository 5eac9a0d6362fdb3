package com.taldarix.nightfront.app

import kotlinx.serialization.json.Json
import java.io.File

/**
 * Authorship persistence for a plan, kept next to its file as `<name>.authorship.json`.
 */
internal object AuthorshipFileStore {

    private val prettyJson = Json {
        encodeDefaults = true
        prettyPrint = true
    }
    private val lenientJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Only the last extension is dropped, so plan night.v2.json maps to night.v2.authorship.json
     * in the same directory.
     */
    fun authorshipFile(plan: File): File =
        File(plan.parentFile, "${plan.nameWithoutExtension}.authorship.json")

    /** Writes the authorship file for [plan]. */
    fun save(plan: File, authorship: PlanAuthorship) {
        // writeText replaces any existing authorship file.
        authorshipFile(plan).writeText(prettyJson.encodeToString(PlanAuthorship.serializer(), authorship))
    }

    fun delete(plan: File) {
        // Best-effort: failures are ignored.
        runCatching { authorshipFile(plan).delete() }
    }
}
