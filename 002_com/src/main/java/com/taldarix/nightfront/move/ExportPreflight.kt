package com.taldarix.nightfront.move

import com.taldarix.nightfront.processing.BlinkDraftStore
import com.taldarix.nightfront.processing.ProcessingStep
import com.taldarix.nightfront.processing.ProjectsRoot
import com.taldarix.nightfront.processing.RigIdentity
import com.taldarix.nightfront.processing.RigIndexStore
import com.taldarix.nightfront.processing.listFolders
import com.taldarix.nightfront.remote.PendingRemoteJobStore
import com.taldarix.nightfront.remote.PendingRemoteJobStore.RemoteJobsResult
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.io.path.name

/**
 * Checks run before an export. [collectBlockers] lists what stops an export;
 * [carryDrafts] migrates each rig's stores and reports the blink drafts that could not
 * be carried.
 */
public object ExportPreflight {
    /** Plain-language reasons an export cannot start now; empty when it may. */
    public fun collectBlockers(
        step: ProcessingStep,
        remoteJobStore: PendingRemoteJobStore,
        dirtyNames: List<String>,
    ): List<String> =
        buildList {
            // When isAvailable is true, it is treated as a run in progress and blocks the export.
            if (step.isAvailable) {
                val running = step.displayName.takeIf(String::isNotEmpty)?.let { " ($it)" } ?: ""
                add("A processing run is in progress$running. Wait for it to finish.")
            }
            // A job list that cannot be read also blocks, so an export never starts with the
            // remote state unknown.
            when (val remote = remoteJobStore.readJobsResult()) {
                is RemoteJobsResult.Ok ->
                    if (remote.jobs.isNotEmpty()) {
                        val word = if (remote.jobs.size == 1) "job" else "jobs"
                        add("Finish or cancel ${remote.jobs.size} remote $word first.")
                    }
                is RemoteJobsResult.Unreadable ->
                    add(
                        "The remote job list could not be read (${remote.reason}).",
                    )
            }
            if (dirtyNames.isNotEmpty()) {
                add("Save or revert ${dirtyNames.joinToString(", ")} first.")
            }
        }

    /**
     * For each rig folder under [rigsRoot]: records which rig owns its scratch draft file
     * (with the rig id when valid) and migrates the rig's stores, collecting failures.
     * Then each draft in [draftsDir] not named by a rig id is reported unless a draft
     * under its rig's id exists.
     */
    public fun carryDrafts(
        rigsRoot: Path?,
        draftsDir: Path,
    ): DraftCarry {
        val failures = mutableListOf<String>()
        // A missing root, a root that is not a folder, or a failed listing all give no rigs. Every
        // draft not keyed by a rig id is then reported as belonging to no rig.
        val rigs =
            rigsRoot?.takeIf { Files.isDirectory(it) }?.let { root ->
                runCatching { listFolders(ProjectsRoot(root)) }
                    .getOrDefault(emptyList())
            } ?: emptyList()

        // scratch draft-file name → owning rig (display name plus rig-id when valid).
        val scratchOwners = mutableMapOf<String, Pair<String, String?>>()
        for (rig in rigs) {
            val scratchName = RigIndexStore.localStorePath(rig, "blink-drafts").name
            // If loading fails, the rig is still recorded as an owner, with no rig id, but its
            // stores are not migrated.
            val index = runCatching { RigIndexStore.load(rig).index }.getOrNull()
            val rigId =
                index
                    ?.rigId
                    ?.takeIf { RigIdentity.isRigId(it) }
            // When two rigs share a scratch file name, the later rig replaces the earlier one as
            // owner.
            scratchOwners[scratchName] = rig.name to rigId
            if (index != null) {
                failures += RigIndexStore.migrateStores(rig, index)
            }
        }

        val leftovers = mutableListOf<String>()
        for (residentName in BlinkDraftStore.listDraftNames(draftsDir)) {
            if (RigIdentity.isRigId(residentName)) continue // already keyed by rig id
            // The lookup key is the draft name plus ".json", so draft "abc" is matched against
            // "abc.json".
            val scratchFile = "$residentName.json"
            val owner = scratchOwners[scratchFile]
            val rigId = owner?.second
            leftovers +=
                when {
                    // This continue skips the append, so nothing is reported for this draft.
                    rigId != null && BlinkDraftStore.hasDraft(draftsDir.resolve("$rigId.json")) ->
                        continue // a draft exists under the rig id
                    owner != null ->
                        "Drafts for rig ${owner.first} were not carried: open " +
                            "Processing once, then export again."
                    else ->
                        "The blink drafts $scratchFile belong to no rig under the " +
                            "Projects root, so they were not carried."
                }
        }
        return DraftCarry(failures, leftovers)
    }

    /**
     * Submits a no-op through [launch] and waits up to [timeoutMs] for it; true when it
     * completed in time, false on timeout or any other exception.
     */
    public fun runWithTimeout(
        launch: ((() -> Unit) -> Future<*>),
        timeoutMs: Long,
    ): Boolean {
        return try {
            // The no-op only shows that the launcher runs work. A timeout, a failure, an interrupt
            // or a rejected submission all end in false.
            launch {}.get(timeoutMs, TimeUnit.MILLISECONDS)
            true
        } catch (_: Exception) {
            false
        }
    }

    public data class DraftCarry(
        private val failures: List<String>,
        private val leftovers: List<String>,
    ) {
        /**
         * Migration failures are listed first, then drafts left behind.
         */
        public val allEntries: List<String> get() = failures + leftovers
    }
}
