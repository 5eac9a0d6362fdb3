package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.processing.ScanConstants
import com.taldarix.nightfront.skymap.FilterIntegration
import com.taldarix.nightfront.skymap.PostRowInput
import com.taldarix.nightfront.skymap.PostSystem
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.BookingForm
import com.taldarix.nightfront.ui.ProjectView as Target
import com.taldarix.nightfront.ui.TargetActions
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import kotlin.io.path.extension
import kotlin.io.path.name

/**
 * Picks the project folder for a target, finds the newest finished image in it
 * (depth-first walk that skips hidden, `calibrated`, `stacked`, `inbox` and the
 * scan pipeline's [ScanConstants.rejectedFolderNames] folders; JPEG/PNG/TIFF
 * only, newest mtime wins), decides which row seeds the upload, assembles the
 * night-wide frame summary from the grouped bookings, and builds the
 * image-selection seeding plan.
 */
internal object ProjectImages {

    /**
     * Lowercased once here so the folder-name check during the walk ignores case.
     */
    private val skippedFolderNames: Set<String> =
        ScanConstants.rejectedFolderNames().map { it.lowercase(Locale.ROOT) }.toSet() +
            setOf("calibrated", "stacked", "inbox")

    private val imageExtensions = setOf("jpg", "jpeg", "png", "tif", "tiff")

    /** The first of the two folders that is an existing directory. */
    fun pickDirectory(targetFolder: Path?, projectFolder: Path?): Path? =
        ifDirectory(targetFolder) ?: ifDirectory(projectFolder)

    /** Keep only an existing directory; anything else means "not found". */
    fun ifDirectory(path: Path?): Path? =
        path?.takeIf { runCatching { Files.isDirectory(it) }.getOrDefault(false) }

    /**
     * Newest `.jpg`/`.jpeg`/`.png`/`.tif`/`.tiff` under [root] by file mtime,
     * walking depth-first and skipping hidden and pipeline folders. Unreadable
     * folders are skipped.
     */
    fun findNewestImage(root: Path): Path? {
        // Starting at Long.MIN_VALUE lets any readable mtime win. The strict > at the comparison
        // keeps the first file met when mtimes tie, so ties follow directory listing order.
        var bestTime = Long.MIN_VALUE
        var bestPath: Path? = null

        fun scanNewest(dir: Path) {
            // An unreadable folder yields an empty list, so the walk skips it instead of failing.
            // The listing is copied out and the stream closed before recursing, so only one stream
            // is open at a time.
            val entries = runCatching { Files.newDirectoryStream(dir).use { it.toList() } }
                .getOrDefault(emptyList())
            for (entry in entries) {
                val name = entry.name
                if (Files.isDirectory(entry)) {
                    if (name.startsWith(".") || name.lowercase(Locale.ROOT) in skippedFolderNames) {
                        continue
                    }
                    scanNewest(entry)
                } else if (
                    entry.extension.lowercase(Locale.ROOT) in imageExtensions && Files.isRegularFile(entry)
                ) {
                    // A file whose mtime cannot be read is left out rather than ending the search.
                    val time = runCatching { Files.getLastModifiedTime(entry).toMillis() }.getOrNull()
                    if (time != null && time > bestTime) {
                        bestTime = time
                        bestPath = entry
                    }
                }
            }
        }

        scanNewest(root)
        return bestPath
    }

    /**
     * Whether the picked [folder] is the [selectedFolder] rather than the
     * target's own [targetFolder].
     */
    fun matchesSelectedFolder(folder: Path?, targetFolder: Path?, selectedFolder: Path?): Boolean =
        folder != null && selectedFolder != null &&
            folder == selectedFolder && folder != targetFolder

    /**
     * One [PostRowInput] for the night, from the grouped bookings: the first
     * booking's metadata plus per-filter accepted seconds summed by filter name.
     */
    fun buildFrameSummary(forms: List<BookingForm>, settings: PostSystem?): PostRowInput {
        // Throws NoSuchElementException on an empty list, so callers must pass at least one
        // booking. Metadata comes from this first booking only.
        val f = forms.first()
        // Keeps filters in first-seen order. For example, L 300 s, R 120 s and L 600 s give L 900,
        // R 120.
        val filters = LinkedHashMap<String, Double>()
        for (form in forms) {
            for (plan in form.events) {
                // Zero or negative seconds never add a filter entry.
                if (plan.acceptedSeconds > 0) {
                    filters.merge(plan.filter.name, plan.acceptedSeconds.toDouble(), Double::plus)
                }
            }
        }
        // A blank or null email falls back to the booking name. The room code is cut to its first
        // 10 characters.
        return PostRowInput(
            objectText = f.email?.takeIf { it.isNotBlank() } ?: f.name,
            rigText = settings?.name.orEmpty(),
            targetId = f.contact,
            integration = filters.map { FilterIntegration(it.key, it.value) },
            positionDeg = if (f.motion != null) null else f.booking.raDeg to f.booking.decDeg,
            capturedFromText = f.roomCode?.take(10).orEmpty(),
            system = settings,
        )
    }

    /** The settings context for [target], or the bare defaults when it is null. */
    fun resolveSettings(state: AnalysisState, target: Target?): PostSystem? =
        SkyHome.resolveTarget(state, target)

    /**
     * The image-selection seeding plan: folder resolution, the choice between
     * the two rows, and the newest-image pick.
     */
    fun planImageSelection(
        targetFolder: Path?,
        selectedFolder: Path?,
        settingsRow: PostRowInput,
        sessionRow: PostRowInput,
    ): PostLookupOutcome {
        // The target's own folder wins whenever it exists; the selected folder is used only as a
        // fallback.
        val folder = pickDirectory(targetFolder, selectedFolder)
        // The session row is used only when the fallback folder was actually taken and differs
        // from the target folder.
        val row = if (matchesSelectedFolder(folder, targetFolder, selectedFolder)) {
            sessionRow
        } else {
            settingsRow
        }
        val newest = folder?.let { findNewestImage(it) }
        return if (newest != null) {
            PostLookupOutcome(
                seeds = listOf(PostRowSeed(newest, row)),
                template = row,
                notice = null,
                folder = folder,
            )
        } else if (folder == null) {
            // No targetFolder is set here because no folder was found.
            PostLookupOutcome(
                seeds = emptyList(),
                template = row,
                notice = "No project folder on this computer: choose the final image with Choose files… (the other fields are filled in).",
            )
        } else {
            PostLookupOutcome(
                seeds = emptyList(),
                template = row,
                notice = "No JPEG, PNG or TIFF in the project folder: choose the final image with Choose files… (the other fields are filled in).",
                folder = folder,
            )
        }
    }

    /**
     * Seed the posting session with the night's frame summary, unless it is
     * already seeded. The plan is built lazily by the session.
     */
    fun applyFrameSummary(
        session: BandSwitchState,
        state: AnalysisState,
        forms: List<BookingForm>,
    ) {
        // Returns early when already seeded, so a second call never replaces the existing plan.
        if (session.isSeeded()) return
        // checkOut takes precedence over name when looking up the target.
        val name = forms.first().let { it.checkOut ?: it.name }
        val entry = state.catalog.projectNamed(name)
        val target = TargetActions.findTargetByName(state, name)
        val targetFolder = target?.folderPath
        val settingsRow = buildFrameSummary(forms, resolveSettings(state, null))
        // Without a gallery entry, both rows are the same, so the folder choice cannot change the
        // row.
        val sessionRow = if (entry == null) {
            settingsRow
        } else {
            buildFrameSummary(forms, resolveSettings(state, entry))
        }
        val selectedFolder = entry?.folder?.path
        session.setPendingFrame { planImageSelection(targetFolder, selectedFolder, settingsRow, sessionRow) }
    }
}
