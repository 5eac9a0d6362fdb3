package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.ImagingSystemProcessing
import java.io.File

/**
 * The bundle export's pure planning: the entries that go into the zip, and the settings whose
 * display name changed.
 */
internal object ExportPlanner {
    /**
     * Build the export entries: one per tab, plus each standalone project file that is a regular
     * file and not already open in a tab.
     */
    fun collectExportEntries(
        tabs: List<AnalysisState>,
        standaloneProjectFiles: List<File>,
    ): List<ConfigStamper.StampOutcome> {
        // Paths are compared in absolute form, so a standalone file given as a relative path still
        // matches the same file open in a tab. Tabs with no project file add nothing to this set.
        val tabFiles = tabs.mapNotNull { it.file?.absoluteFile }.toSet()
        val tabEntries = tabs.map { ConfigStamper.stampTab(it) }
        val standalone = standaloneProjectFiles
            .filter { it.absoluteFile !in tabFiles && it.isFile }
            .map { ConfigStamper.withStampId(it) }
        // Tab entries come first in tab order, then standalone files in their given order.
        return tabEntries + standalone
    }

    /** The settings whose display name differs from [before] once ids are assigned, as id -> new name. */
    fun diffSettings(
        before: Map<String, ImagingSystemProcessing>,
        after: Collection<ImagingSystemRef>,
    ): Map<String, String> {
        val idsWritten = ConfigStamper.assignMissingIds(before, after)
        return idsWritten.mapNotNull { (id, updated) ->
            val name = updated.displayName
            // An id missing from before counts as renamed. A null new name never appears in the
            // result.
            if (name != null && before[id]?.displayName != name) id to name else null
        }.toMap()
    }
}
