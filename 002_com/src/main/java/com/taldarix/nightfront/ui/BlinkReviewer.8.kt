package com.taldarix.nightfront.ui

import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.taldarix.nightfront.processing.BlinkSettings
import com.taldarix.nightfront.processing.CalibratedMatcher
import com.taldarix.nightfront.processing.CandidateFile
import com.taldarix.nightfront.processing.DraftResult
import com.taldarix.nightfront.processing.FrameHeader
import com.taldarix.nightfront.processing.LightRemovalPlanner
import com.taldarix.nightfront.processing.LightsBlinkAssembler
import com.taldarix.nightfront.processing.PathFilter
import com.taldarix.nightfront.processing.RulingFolderTidier
import com.taldarix.nightfront.processing.TargetNameResolver

/**
 * Review actions around the blink: tidying ruled folders, moving staged
 * files, assembling the blink and listing lights that fail calibration.
 */
class BlinkReviewer(
    private val scope: CoroutineScope,
    private val setMessage: (String) -> Unit,
    private val setError: (String) -> Unit,
    private val setDetail: (String) -> Unit,
    private val setBusy: (String?) -> Unit,
    private val rescan: suspend (Boolean) -> Unit,
) {
    /**
     * Moves the files of [plan] into their ruled folders, reports what moved,
     * what could not be moved and what is still on disk, then rescans.
     */
    fun tidyFolders(label: String, plan: RulingFolderTidier.Planner.Plan) {
        scope.launch {
            try {
                val outcome = BackgroundWork.run("tidying $label") { RulingFolderTidier.tidy(plan) }
                val report = buildString {
                    append("Tidied $label: ${outcome.moved} file(s) moved for ${plan.rulings.size} ruling(s)")
                    if (plan.refused.isNotEmpty()) {
                        append("; ${plan.refused.size} ruling(s) refused")
                    }
                    append(".")
                    if (outcome.unmoved.isNotEmpty()) {
                        append("\n${outcome.unmoved.size} file(s) could not be moved and stay where they were:\n")
                        // Only the first few failures are listed.
                        append(outcome.unmoved.take(6).joinToString("\n"))
                    }
                    if (outcome.stillOnDisk.isNotEmpty()) {
                        append("\nStill on disk, so those rulings keep their old placement: ")
                        append(outcome.stillOnDisk.joinToString(", ") { it.fileName.toString() })
                    }
                }
                setMessage(report)
                setDetail(report)
                // Only reached after a successful tidy; on failure the message asks the user to
                // rescan.
                rescan(true)
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine stops instead of being reported as a
                // failed tidy; the finally block still clears the busy state.
                if (e is CancellationException) throw e
                setError("The folder tidy failed: ${e.message ?: e::class.simpleName} — rescan to see where the files are.")
            } finally {
                // Runs on success, failure and cancellation, so the busy indicator never stays on.
                setBusy(null)
            }
        }
    }

    /** Moves one staged file, capturing any failure in the result. */
    suspend fun moveStaged(order: DraftResult.Moves.MoveOrder): Result<Path> =
        withContext(Dispatchers.IO) {
            // Without copy options, Files.move fails if the destination already exists, so an
            // existing file is never overwritten; any failure comes back as a failed Result
            // instead of being thrown.
            runCatching { Files.move(order.source, order.destination) }
        }

    suspend fun resolveTarget(order: DraftResult.Moves.MoveOrder, ref: FolderRef): String =
        withContext(Dispatchers.IO) {
            // Resolving the name may read the library on disk, so it runs on the IO dispatcher.
            TargetNameResolver.resolve(order.name, ref.folder.library.root, order.source)
        }

    suspend fun assembleBlink(
        settings: BlinkSettings,
        lights: List<CandidateFile>,
        limit: Int,
        fileNames: (Path) -> List<String>,
        calibratedDir: Path,
        headers: Map<Path, FrameHeader>,
    ): LightsBlinkAssembler.Assembly {
        val isOnlineOnly: (Path) -> Boolean = PathFilter::isOnlineOnly
        val filesUnder: (Path) -> Map<String, List<Path>>? = CalibratedMatcher::filesUnder
        return withContext(Dispatchers.IO) {
            LightsBlinkAssembler.assemble(
                settings,
                lights,
                limit,
                { filesUnder(calibratedDir) },
                fileNames,
                isOnlineOnly,
            ) { headers[it] }
        }
    }

    /**
     * One row per light that fails calibration, each with the plan for
     * discarding its calibrated copy, or the reason that cannot be done.
     */
    suspend fun calibrationFailures(
        calibratedDir: Path,
        failed: List<Pair<CandidateFile, String>>,
        fileNames: (Path) -> List<String>,
        targetName: String,
        rejectedRoot: Path,
        moveCalibrated: Boolean,
    ): List<ReviewRow> = withContext(Dispatchers.IO) {
        // Null when the calibrated folder cannot be read.
        val match = CalibratedMatcher.filesUnder(calibratedDir)?.let { files ->
            CalibratedMatcher.match(failed.map { it.first.path }, files, fileNames)
        }
        // Keeps the order and count of failed, one row per entry, duplicates included.
        failed.map { (light, reason) ->
            val outcome = when {
                // An unreadable calibrated folder blocks every row, since no light can be matched
                // to its calibrated copy.
                match == null -> LightRemovalPlanner.Outcome.Blocked(
                    "the calibrated folder is unreadable, so this frame's calibrated copy cannot be discarded — check the share, rescan, blink again",
                )
                // Checked before planning, so a light with several calibrated matches never gets a
                // removal plan.
                light.path in match.ambiguous -> LightRemovalPlanner.Outcome.Blocked(
                    "several calibrated files carry this light's name (both engines ran, or another session) — remove one and rescan",
                )
                else -> LightRemovalPlanner.plan(
                    LightRemovalPlanner.Request(light.path, light.source),
                    match.calibratedFor[light.path],
                    targetName,
                    rejectedRoot,
                    moveCalibrated,
                )
            }
            ReviewRow(
                light.path.fileName?.toString() ?: light.path.toString(),
                light.label,
                listOf("fails calibration: $reason"),
                outcome,
            )
        }
    }
}
