/*
 * Turns a schedule and an imaging session into per-night output. writeNightFiles encodes one
 * sequence JSON per twilight range into a folder, attaches or removes authorship for each file,
 * and can archive the same bytes. buildTargetReport collects dated per-night notes and then the
 * notes that cover all nights. Both functions sort the session's twilight ranges by start and pass
 * each range's position in that sorted list as the window index to the export helpers. Each
 * night's date is the local date of its range start in the session location's zone.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.AuthorshipFileStore
import com.taldarix.nightfront.app.PlanAuthorship
import com.taldarix.nightfront.export.ExportSettings
import com.taldarix.nightfront.export.buildNinaSequence
import com.taldarix.nightfront.export.describeWindowNotes
import com.taldarix.nightfront.export.nightFront
import com.taldarix.nightfront.export.TargetPlanner
import com.taldarix.nightfront.export.TargetSettings
import com.taldarix.nightfront.model.CameraControls
import com.taldarix.nightfront.model.FilterDefinition
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.Schedule
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.resolveZoneId
import com.taldarix.nightfront.store.PlanArchive
import kotlinx.serialization.json.JsonElement
import java.io.File
import java.time.Instant

/** Tonight's targets files and the report that goes with them. */
object TargetsExport {
    /**
     * Writes one TargetsForTonight file per night, saves or clears its authorship, and archives it
     * when an archive folder is given. Returns the written file names.
     */
    fun writeNightFiles(
        folder: File,
        schedule: Schedule,
        session: ImagingSession,
        targets: List<Target>,
        filters: List<FilterDefinition>,
        exportSettings: ExportSettings,
        targetSettings: TargetSettings?,
        authorship: PlanAuthorship?,
        archiveFolder: File? = null,
        cameraControls: CameraControls = CameraControls.DEFAULT,
    ): List<String> {
        // Sorting by start second makes the window index count nights in time order, and
        // buildNinaSequence receives only that index.
        val ranges = session.twilightRanges.sortedBy { it.first }
        val written = ArrayList<String>()
        // With no twilight ranges, no file is written and an empty list is returned; otherwise one
        // name is added per range.
        ranges.indices.forEach { window ->
            val date = Instant.ofEpochSecond(ranges[window].first).atZone(resolveZoneId(session.location)).toLocalDate()
            val plan = buildNinaSequence(
                schedule,
                session,
                window,
                targets,
                filters,
                targetSettings,
                exportSettings,
                cameraControls,
            )
            val file = File(folder, "TargetsForTonight_$date.json")
            // The same JSON string is written to disk and archived as UTF-8 bytes, so the archived
            // copy matches the file.
            val json = nightFront.encodeToString(JsonElement.serializer(), plan)
            file.writeText(json)
            // With no authorship, the authorship store's delete is called for this file, so
            // attribution saved for an earlier file of the same name does not carry over.
            if (authorship != null) {
                AuthorshipFileStore.save(file, authorship)
            } else {
                AuthorshipFileStore.delete(file)
            }
            archiveFolder?.let {
                // The archive label uses the strategy id, falls back to the lowercased author
                // name, and is null when there is no authorship.
                PlanArchive.archivePlan(
                    it.toPath(),
                    "targets-for-tonight",
                    date,
                    file.name,
                    json.toByteArray(Charsets.UTF_8),
                    authorship?.strategyId ?: authorship?.authoredBy?.name?.lowercase(),
                )
            }
            written.add(file.name)
        }
        return written
    }

    /**
     * The target report: each night's notes prefixed with its date, followed by the notes that
     * cover all nights.
     */
    fun buildTargetReport(
        schedule: Schedule,
        session: ImagingSession,
        filters: List<FilterDefinition>,
        exportSettings: ExportSettings,
        targetSettings: TargetSettings?,
    ): List<String> {
        val zone = resolveZoneId(session.location)
        val ranges = session.twilightRanges.sortedBy { it.first }
        val lines = ArrayList<String>()
        ranges.forEachIndexed { window, range ->
            val date = Instant.ofEpochSecond(range.first).atZone(zone).toLocalDate()
            schedule.describeWindowNotes(
                session,
                window,
                targetSettings,
                filters,
                exportSettings,
            ).forEach { lines.add("$date: $it") }
        }
        // The notes for all nights come after every dated line, and + returns a new list.
        return lines + TargetPlanner.describeNights(schedule, session, exportSettings, filters)
    }
}
