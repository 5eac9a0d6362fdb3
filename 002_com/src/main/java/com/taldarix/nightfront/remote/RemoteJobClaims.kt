package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.ProjectFolder
import com.taldarix.nightfront.remote.RemoteJobClaims.ClaimResource.Masters
import com.taldarix.nightfront.remote.RemoteJobClaims.ClaimResource.Project
import com.taldarix.nightfront.remote.RemoteJobClaims.ClaimResource.Subs
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Read/write claims a remote job holds while it runs, so that local actions can wait for it.
 *
 * A `WRITE` claim conflicts with every claim on the same resource; a `READ` claim only with
 * writers. Master and sub claims are per rig: claims on different rigs never conflict.
 * Projects match by ID, or by rig and folder name.
 */
object RemoteJobClaims {

    /**
     * READ and READ coexist; WRITE excludes any other access to the same resource.
     */
    enum class AccessMode { READ, WRITE }

    /**
     * Resources of different kinds never overlap, even on the same rig.
     */
    sealed interface ClaimResource {
        data class Project(
            val rig: String,
            val project: String,
            val projectId: String?,
        ) : ClaimResource

        data class Masters(val rig: String) : ClaimResource

        data class Subs(val rig: String) : ClaimResource
    }

    /**
     * A resource paired with how it is used; see conflicts for which pairs collide.
     */
    data class Claim(
        val resource: ClaimResource,
        val access: AccessMode,
    )

    /** Who holds a claim, for the "must wait" message. */
    data class Holder(
        val localId: String,
        val kind: String,
        val jobLabel: String,
        val peerName: String,
        val sentAt: Instant?,
    )

    /**
     * Ties a claim to the remote job holding it, so a blocked action can say what it waits for.
     */
    data class Mark(
        val claim: Claim,
        val holder: Holder,
    )

    /**
     * The claims an in-flight remote job with [kind] holds. [project]/[projectId] name the
     * project folder; [rig] is the rig whose masters/subs the job touches. A blank [project]
     * yields no project claim.
     */
    fun claimsFor(
        kind: String,
        rig: String,
        project: String,
        projectId: String? = null,
    ): List<Claim> {
        /**
         * Shadows the parameter. A blank name gives null, which listOfNotNull drops, so no project
         * claim is made.
         */
        val project = if (project.isBlank()) null
        else Claim(Project(rig, project, projectId), AccessMode.WRITE)
        /**
         * Kinds not listed take the broadest set: a project write plus writes of the rig's masters
         * and subs.
         */
        return when (kind) {
            // Calibrate and Stack only read the rig's masters.
            "calibrate", "stack" ->
                listOfNotNull(project, Claim(Masters(rig), AccessMode.READ))
            // Masters writes the rig's masters and subs, and claims no project.
            "masters" -> listOf(
                Claim(Masters(rig), AccessMode.WRITE),
                Claim(Subs(rig), AccessMode.WRITE),
            )
            else -> listOfNotNull(
                project,
                Claim(Masters(rig), AccessMode.WRITE),
                Claim(Subs(rig), AccessMode.WRITE),
            )
        }
    }

    /** The marks a [PendingRemoteJob] made when it was dispatched. */
    fun marksFor(job: PendingRemoteJob): List<Mark> {
        // All marks of one job share this holder, so any of them names the same job.
        val holder = Holder(
            localId = job.localId,
            kind = job.kind,
            jobLabel = job.describe,
            peerName = job.peerName,
            sentAt = PendingRemoteJobStore.parseInstant(job.dispatchedAt),
        )
        // Marks keep projectId, so a running job blocks its project by ID as well as by folder
        // name.
        return claimsFor(job.kind, job.rigFolderName, job.projectFolderName, job.projectId)
            .map { Mark(it, holder) }
    }

    /** A write of a project together with a read of its rig's masters. */
    fun projectAndMastersClaims(rig: String, project: String, projectId: String?): List<Claim> =
        listOf(
            Claim(Project(rig, project, projectId), AccessMode.WRITE),
            Claim(Masters(rig), AccessMode.READ),
        )

    /** Convenience overload for call sites that have a [ProjectFolder]. */
    fun projectAndMastersClaims(folder: ProjectFolder): List<Claim> =
        projectAndMastersClaims(folder.rig.name, folder.name, folder.id)

    /** The same claims as [projectAndMastersClaims]. */
    fun projectClaims(rig: String, project: String, projectId: String?): List<Claim> =
        projectAndMastersClaims(rig, project, projectId)

    /** A read of a whole project — its input, outputs and workspace — and nothing else. */
    fun projectReadClaims(rig: String, project: String, projectId: String?): List<Claim> =
        listOf(Claim(Project(rig, project, projectId), AccessMode.READ))

    /** A write of a whole project — its input, outputs and workspace — and nothing else. */
    fun projectWriteClaims(rig: String, project: String, projectId: String?): List<Claim> =
        listOf(Claim(Project(rig, project, projectId), AccessMode.WRITE))

    /** Convenience overload for call sites that have a [ProjectFolder]. */
    fun projectWriteClaims(folder: ProjectFolder): List<Claim> =
        projectWriteClaims(folder.rig.name, folder.name, folder.id)

    /** Writes of a rig's whole task tree: its masters and its sub exposures. */
    fun rigWriteClaims(rig: String): List<Claim> = listOf(
        Claim(Masters(rig), AccessMode.WRITE),
        Claim(Subs(rig), AccessMode.WRITE),
    )

    /** A write of a rig's master library. */
    fun mastersWriteClaims(rig: String): List<Claim> =
        listOf(Claim(Masters(rig), AccessMode.WRITE))

    /** A write of a rig's sub exposures. */
    fun subsWriteClaims(rig: String): List<Claim> =
        listOf(Claim(Subs(rig), AccessMode.WRITE))

    /** Do two claims refer to overlapping paths with at least one writer? */
    fun conflicts(a: Claim, b: Claim): Boolean =
        resourcesConflict(a.resource, b.resource) &&
            (a.access == AccessMode.WRITE || b.access == AccessMode.WRITE)

    /**
     * Different resource kinds never conflict. Projects conflict when both IDs are present and
     * equal, or when rig and folder name are equal, so a shared ID matches even across renamed
     * folders. Every comparison ignores case.
     */
    private fun resourcesConflict(e1: ClaimResource, e2: ClaimResource): Boolean = when (e1) {
        is Project -> e2 is Project &&
            (
                // Projects match by ID when both have one, or by rig and folder name.
                (e1.projectId != null && e2.projectId != null &&
                    e1.projectId.equals(e2.projectId, ignoreCase = true)) ||
                    (e1.rig.equals(e2.rig, ignoreCase = true) &&
                        e1.project.equals(e2.project, ignoreCase = true))
            )
        is Masters -> e2 is Masters && e1.rig.equals(e2.rig, ignoreCase = true)
        is Subs -> e2 is Subs && e1.rig.equals(e2.rig, ignoreCase = true)
    }

    /** First job whose claims block [claims], or null when the action may proceed. */
    fun findBlockingMark(claims: List<Claim>, marks: List<Mark>): Mark? =
        marks.firstOrNull { mark ->
            claims.any { trying ->
                conflicts(trying, mark.claim)
            }
        }

    /**
     * The "must wait" message for an attempted [action] blocked by [marks], or null when none of
     * them conflicts with the attempted [claims]. Dates use the `MMM d HH:mm` rendering.
     */
    fun waitMessage(
        action: String,
        claims: List<Claim>,
        marks: List<Mark>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String? {
        // Only the first conflicting mark, in the order of marks, is named, even when several jobs
        // block the action.
        val mark = findBlockingMark(claims, marks) ?: return null
        val holder = mark.holder
        // With no sentAt the "(sent …)" part is left out entirely.
        val sent = holder.sentAt
            ?.let { " (sent ${timeFormatter.withZone(zone).format(it)})" }.orEmpty()
        val resourceText = when (val resource = mark.claim.resource) {
            is Project ->
                "it reads and writes ${resource.project}'s files until NightFront collects it"
            is Masters ->
                if (mark.claim.access == AccessMode.READ) {
                    "it reads ${resource.rig}'s masters, so none of them may be replaced, moved " +
                        "or removed until NightFront collects it"
                } else {
                    "it is writing ${resource.rig}'s master library, so every Calibrate, Stack " +
                        "and Build on that rig waits for it — projects on other rigs are unaffected"
                }
            is Subs ->
                "it builds from ${resource.rig}'s calibration subs, so none of them may be " +
                    "moved until NightFront collects it — other rigs are unaffected"
        }
        // The message names the peer twice: once as where the job runs, once as the one whose loss
        // makes abandoning the job the way to stop waiting.
        return "$action must wait: ${holder.jobLabel} is running on ${holder.peerName}$sent, " +
            "and $resourceText. NightFront collects it by itself when it finishes; if " +
            "${holder.peerName} is gone for good, Abandon remote job… on the Processing page " +
            "stops waiting for it."
    }

    /** The message telling that a pending remote job's hold is lifted. */
    fun holdMessage(job: PendingRemoteJob): String {
        // Every branch of claimsFor includes a Masters claim, so labels always has at least one
        // entry. projectId is omitted because only names reach the text.
        val labels = claimsFor(
            kind = job.kind,
            rig = job.rigFolderName,
            project = job.projectFolderName,
        ).map { claim ->
            when (val resource = claim.resource) {
                is Project -> resource.project
                is Masters -> "${resource.rig}'s masters"
                is Subs -> "${resource.rig}'s calibration subs"
            }
        }
        // One label stays as is. ["M31", "R1's masters", "R1's calibration subs"] becomes "M31,
        // R1's masters and R1's calibration subs".
        val target = when (labels.size) {
            0, 1 -> labels.joinToString()
            else -> labels.dropLast(1).joinToString(", ") + " and " + labels.last()
        }
        // A single label (calibrate or stack with a blank project) takes "it"; two or more take
        // "them".
        val plural = if (labels.size == 1) "it" else "them"
        return "Its hold on $target is lifted, so every Processing action may use $plural again."
    }

    fun unverifiedWaitMessage(action: String, holder: String): String =
        "$action must wait: $holder NightFront cannot tell whether a job sent to another machine " +
            "is using these files. Move that file aside to continue — any job it listed will then " +
            "not be collected."

    /**
     * Has no zone of its own; waitMessage sets one per call because an Instant cannot be formatted
     * without it. MMM follows the default locale.
     */
    private val timeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM d HH:mm")
}
