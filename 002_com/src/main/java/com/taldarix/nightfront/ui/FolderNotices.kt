package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.ProcessingIndex

/**
 * The Processing page's one-line notices.
 */
internal object FolderNotices {
    fun invertFlag(managed: Boolean): Boolean = !managed

    /**
     * The rig's filing layout as one sentence; [mixed] when some projects still sit
     * outside the managed folders.
     */
    fun managedLayoutNotice(managed: Boolean, mixed: Boolean): String = when {
        // The mixed flag matters only while managed; the flat layout's sentence ignores it.
        managed && mixed -> "Managed — some projects still sit outside Active, Planned and " +
            "Completed; adopt below to finish moving them."
        managed -> "Managed — Active, Planned and Completed folders; NightFront keeps target " +
            "folders in step with the targets."
        else -> "Flat — projects sit directly in the rig folder. Adopt the managed layout " +
            "to sort them by status."
    }

    /**
     * Why the scan button is waiting: another run in flight wins over this index's own
     * scan. Null means it is clickable.
     */
    fun scanWaitNotice(indexScanning: Boolean, foreignInFlight: String?): String? = when {
        // A foreign run is checked first, so its name shows even while this index is also
        // scanning.
        foreignInFlight != null -> "Waiting for $foreignInFlight to finish — this button turns " +
            "on by itself when it does."
        indexScanning -> "Waiting for the scan to finish — this button turns on by itself when it does."
        else -> null
    }

    /**
     * The other folders under the Projects root as one line, singular-aware: those that
     * also serve [system], those serving other systems, and the unclaimed ones.
     */
    fun otherFoldersSummary(
        moreServing: Int,
        otherSystems: Int,
        unclaimed: Int,
        system: String,
    ): String {
        // For example, 1, 2 and 0 with system X give "1 more folder also serves X · 2 folders
        // serve other systems".
        val parts = mutableListOf<String>()
        if (moreServing > 0) parts.add(
            "$moreServing more folder" + (if (moreServing == 1) "" else "s") + " also serve" +
                (if (moreServing == 1) "s" else "") + " " + system,
        )
        if (otherSystems > 0) parts.add(
            "$otherSystems folder" + (if (otherSystems == 1) "" else "s") + " serve" +
                (if (otherSystems == 1) "s" else "") + " other systems",
        )
        if (unclaimed > 0) parts.add("$unclaimed unclaimed")
        return if (parts.isEmpty()) "no other folders under the Projects root"
            else parts.joinToString(" · ")
    }

    /** Adds [target] to the systems the index is the primary for when [claim], removes it otherwise; unchanged if already so. */
    fun withTargetClaim(index: ProcessingIndex, target: String, claim: Boolean): ProcessingIndex =
        when {
            // Each branch copies only on a real change; otherwise the same index is returned.
            claim && target !in index.primaryFor -> index.copy(primaryFor = index.primaryFor + target)
            !claim && target in index.primaryFor -> index.copy(primaryFor = index.primaryFor - target)
            else -> index
        }
}
