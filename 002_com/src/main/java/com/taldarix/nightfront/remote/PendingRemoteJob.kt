package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.CosmeticRunRecord
import com.taldarix.nightfront.processing.Debayering
import com.taldarix.nightfront.processing.RecordedMasters
import com.taldarix.nightfront.processing.RigRunFolders
import com.taldarix.nightfront.processing.SessionFolders
import kotlinx.serialization.Serializable
import java.nio.file.Path

/**
 * A remote job persisted for background submission and resume. Everything needed to rebuild the job's
 * file references and ingest plans is carried here, serialized to disk. There is one class for all run
 * kinds; [kind] dispatches the behaviour:
 *
 *  - `calibrate`: a calibrate run on one project. Carries the debayer choices, the library tags
 *    ([rigId]/[projectId]/[markerFolder]) and the calibration masters + resample codes.
 *  - `masters`: build the master calibration frames for a rig. Carries the [masters] ingest plan and the rig tag.
 *  - `stack`: a planned stack. Carries the [stack] ingest plan and the [astrobin] facts.
 */
@Serializable
data class PendingRemoteJob(
    val localId: String,
    /** Which runner this job is, e.g. `calibrate`, `stack` or `masters`. See the class doc. */
    val kind: String,
    val peerId: String,
    val peerName: String,
    /** Last-known address of the peer. */
    val peerAddress: String,
    /** The project being processed; blank for a masters build. */
    val projectName: String,
    val rigFolderName: String,
    val projectFolderName: String,
    /** Engine label of the run; blank for a masters build. */
    val engineLabel: String,
    /** The instant the dispatch started, as a String. */
    val dispatchedAt: String,
    /** Tree root path as a String (rebuilt to a [java.nio.file.Path] when resolving input paths). */
    val treeRoot: String,
    /** Optional working root path as a String. */
    val workingRoot: String? = null,
    val lights: List<String>,
    val wantedForms: Map<String, String> = emptyMap(),
    val dateObsMillis: Map<String, Long> = emptyMap(),
    val cosmetic: CosmeticRunRecord? = null,
    val jobFingerprint: String,
    // --- Server-accepted job identity ---
    /** The server-assigned job id, null until known. */
    val jobId: String? = null,
    /** The instant the server accepted the job, null until known. */
    val acceptedAt: String? = null,
    /** The instant the server started the job, null until known. */
    val serverStartedAt: String? = null,
    // --- Ingest plans ---
    /** The planned-stack ingest plan; only set for a `stack` job. */
    val stack: StackIngestPlan? = null,
    /** The master-build ingest plan; only set for a `masters` job. */
    val masters: MastersIngestPlan? = null,
    /** The AstroBin ingest facts captured at submit; see [AstroBinIngestFacts]. */
    val astrobin: AstroBinIngestFacts? = null,
    /** The run's input-frame count, taken from the dispatch at submit. */
    val inputCount: Int? = null,
    // --- Library tags ---
    /** Rig-profile id of the run, null when rigless. */
    val rigId: String? = null,
    /** Library project id, or null. */
    val projectId: String? = null,
    /** The marker-file folder path as a String, or null. */
    val markerFolder: String? = null,
    /** Path-string → recorded calibration masters. */
    val calibrationMasters: Map<String, RecordedMasters> = emptyMap(),
    /** Path-string → resample code. */
    val calibrationResample: Map<String, Int> = emptyMap(),
) {
    /**
     * The local input paths this job depends on, rebuilt from the persisted [treeRoot], [rigFolderName],
     * [projectFolderName], and [markerFolder].
     */
    fun resolveInputPaths(): List<Path> {
        // Path.of throws on a malformed persisted string, and runCatching turns that into a null
        // rig root, so a job whose stored tree root no longer parses still resumes instead of
        // failing here.
        val rigRoot = runCatching { Path.of(treeRoot).resolve(rigFolderName) }.getOrNull()
        // The search roots depend on kind and project. Example: rig root /t/R, project P, session
        // folders A and B give /t/R/P, /t/R/A/P and /t/R/B/P. A non-masters job with a blank
        // project folder falls back to the rig root alone.
        val projectRoots = when {
            // With no usable rig root there are no project roots, but a parseable marker folder is
            // still returned.
            rigRoot == null -> emptyList()
            // This is checked before the project folder, so a masters job always gets just the rig
            // folder. This holds even if projectFolderName were set.
            kind== "masters" -> listOf(rigRoot)
            // The project folder directly under the rig comes first, then the same project name
            // under each session folder, in SessionFolders.folderNames order.
            projectFolderName.isNotBlank() -> listOf(rigRoot.resolve(projectFolderName)) +
                SessionFolders.folderNames.map { rigRoot.resolve(it).resolve(projectFolderName) }
            else -> listOf(rigRoot)
        }
        // The marker folder goes first, then the project roots. distinct keeps the first
        // occurrence, so a marker folder equal to a root stays in front. Paths are compared as
        // values, not resolved on disk, so spellings that differ only lexically are both kept.
        return buildList {
            // A marker folder string that fails to parse is dropped silently. The project roots
            // are still returned.
            markerFolder?.let { runCatching { Path.of(it) }.getOrNull()?.let(::add) }
            // The project roots are never null at this point. Their order from the when block is
            // kept.
            addAll(projectRoots)
        }.distinct()
    }

    /** This job with the server's identity from [receipt]: its job id, and its accept and start times when reported. */
    fun withResult(receipt: RemoteJobReceipt): PendingRemoteJob = copy(
        jobId = receipt.jobId,
        acceptedAt = receipt.acceptedAt?.toString() ?: acceptedAt,
        serverStartedAt = receipt.serverStartedAt ?: serverStartedAt,
    )

    /** The rig folder this job ran against, tagged with its rig id. */
    fun toRigTarget(): RigRunFolders = RigRunFolders(rigId ?: stack?.rigId ?: masters?.rigId, rigFolderName)

    /** The human-readable "<Operation> of <Target>" run label for user-facing messages. */
    val describe: String
        get() = when (kind) {
            "calibrate" -> "Calibrate of $projectName"
            "stack" -> "Stack of $projectName"
            "masters" -> "Build masters for $rigFolderName"
            else -> "$kind of ${projectName.ifBlank { rigFolderName }}"
        }

    /** Rebuilds the calibration plan with [Path] keys from the persisted string-keyed maps. */
    fun toPathMaps(): CalibrationIngestPlan = CalibrationIngestPlan(
        wantedForms = wantedForms.entries.associate { (path, id) -> Path.of(path) to Debayering.fromId(id) },
        dateObsMillis = dateObsMillis.entries.associate { (path, millis) -> Path.of(path) to millis },
        rigFolderName = rigFolderName,
        projectFolderName = projectFolderName,
        rigId = rigId,
        projectId = projectId,
        masters = calibrationMasters.entries.associate { (path, recorded) -> Path.of(path) to recorded },
        resample = calibrationResample.entries.associate { (path, code) -> Path.of(path) to code },
    )

    /**
     * Each factory fixes kind and fills only the fields its run kind uses. The plan, rig and
     * project fields for other kinds keep their null or empty defaults. Paths are stored with
     * toString, so resolveInputPaths and toPathMaps rebuild them with Path.of. forCalibrate
     * flattens its Path-keyed maps to string keys, and toPathMaps turns them back into Path keys;
     * debayer choices are stored by id. Only forCalibrate stores the cosmetic record and the
     * calibration maps. Only forStack stores AstroBin facts. forMasters leaves projectName,
     * projectFolderName and engineLabel empty.
     */
    companion object {
        /**
         * Build a masters job from the ingest plan and the dispatch echo at submit time.
         * The resume coords ([treeRoot]/[lights]) are taken from the dispatch as given.
         */
        fun forMasters(
            localId: String,
            peerId: String,
            peerName: String,
            plan: MastersIngestPlan,
            treeRoot: Path,
            workingRoot: Path?,
            prepared: PreparedDispatch,
        ): PendingRemoteJob =
            PendingRemoteJob(
                localId = localId,
                kind = "masters",
                peerId = peerId,
                peerName = peerName,
                peerAddress = prepared.peer,
                // A masters build belongs to no project.
                projectName = "",
                rigFolderName = plan.rigFolderName,
                projectFolderName = "",
                // A masters build has no engine label.
                engineLabel = "",
                dispatchedAt = prepared.dispatchedAt.toString(),
                treeRoot = treeRoot.toString(),
                workingRoot = workingRoot?.toString(),
                lights = prepared.localFrames.map { it.toString() },
                jobFingerprint = prepared.jobFingerprint,
                masters = plan,
                inputCount = prepared.inputCount,
                rigId = plan.rigId,
            )

        /**
         * Build a planned-stack job from the ingest plan and the dispatch echo at submit time.
         * Mirrors [forCalibrate]'s coords; [astrobin] carries the ingest facts captured at submit.
         */
        fun forStack(
            localId: String,
            peerId: String,
            peerName: String,
            projectName: String,
            plan: StackIngestPlan,
            treeRoot: Path,
            workingRoot: Path?,
            prepared: PreparedDispatch,
            astrobin: AstroBinIngestFacts?,
        ): PendingRemoteJob =
            PendingRemoteJob(
                localId = localId,
                kind = "stack",
                peerId = peerId,
                peerName = peerName,
                peerAddress = prepared.peer,
                projectName = projectName,
                rigFolderName = plan.rigFolderName,
                projectFolderName = plan.projectFolderName,
                engineLabel = plan.engineLabel,
                dispatchedAt = prepared.dispatchedAt.toString(),
                treeRoot = treeRoot.toString(),
                workingRoot = workingRoot?.toString(),
                lights = prepared.localFrames.map { it.toString() },
                jobFingerprint = prepared.jobFingerprint,
                stack = plan,
                astrobin = astrobin,
                inputCount = prepared.inputCount,
                rigId = plan.rigId,
                projectId = plan.projectId,
            )

        /**
         * Build a calibrate job from the calibration plan and the dispatch echo at submit time.
         * The resume coords ([treeRoot]/[lights]) are taken from the dispatch as given.
         */
        fun forCalibrate(
            localId: String,
            peerId: String,
            peerName: String,
            projectName: String,
            engineLabel: String,
            plan: CalibrationIngestPlan,
            treeRoot: Path,
            workingRoot: Path?,
            prepared: PreparedDispatch,
        ): PendingRemoteJob =
            PendingRemoteJob(
                localId = localId,
                kind = "calibrate",
                peerId = peerId,
                peerName = peerName,
                peerAddress = prepared.peer,
                projectName = projectName,
                rigFolderName = plan.rigFolderName,
                projectFolderName = plan.projectFolderName,
                engineLabel = engineLabel,
                dispatchedAt = prepared.dispatchedAt.toString(),
                treeRoot = treeRoot.toString(),
                workingRoot = workingRoot?.toString(),
                lights = prepared.localFrames.map { it.toString() },
                wantedForms = plan.wantedForms.entries.associate { (k, v) -> k.toString() to v.id },
                dateObsMillis = plan.dateObsMillis.entries.associate { (k, v) -> k.toString() to v },
                cosmetic = prepared.cosmetic,
                jobFingerprint = prepared.jobFingerprint,
                inputCount = prepared.inputCount,
                rigId = plan.rigId,
                projectId = plan.projectId,
                calibrationMasters = plan.masters.entries.associate { (k, v) -> k.toString() to v },
                calibrationResample = plan.resample.entries.associate { (k, v) -> k.toString() to v },
            )
    }
}
