package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.PlanVariantStore
import com.taldarix.nightfront.app.SeasonalPlanStore
import java.io.File

/** Side effects of opening and closing a tab. */
object FileActions {
    fun listRelatedFiles(file: File): List<File> =
        listOf(file, PlanVariantStore.sidecarFile(file)) + SeasonalPlanStore.listPlanFiles(file)

    /** Reads each existing file through to the end, ignoring failures. */
    fun readFiles(files: List<File>) {
        // One 64 KiB buffer is reused for every file, and the bytes read are discarded.
        val buffer = ByteArray(64 * 1024)
        files.forEach { file ->
            runCatching {
                if (file.isFile) {
                    file.inputStream().use { stream -> while (stream.read(buffer) >= 0) {} }
                }
            }
        }
    }

    /** Closing a tab: prunes the file's plan variants, then syncs its seasonal plans; failures are ignored. */
    fun removeFile(file: File, isBfroea: Boolean = false, referencedSiteIds: Collection<String>? = null) {
        // Each step has its own runCatching, so a failed prune still lets the plan sync run.
        runCatching { PlanVariantStore.pruneFile(file, folderScan = isBfroea) }
        runCatching {
            // Only null reads ids from the file. An empty collection is passed through as given.
            val siteIds = referencedSiteIds ?: SeasonalPlanStore.readSiteIds(file)
            SeasonalPlanStore.syncPlans(file, autoAccept = isBfroea, referencedSiteIds = siteIds)
        }
    }
}
