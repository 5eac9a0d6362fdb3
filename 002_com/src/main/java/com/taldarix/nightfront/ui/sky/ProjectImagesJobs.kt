package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.GalleryEntry

// A piece of ProjectImages that nothing calls, moved here unchanged.
internal object ProjectImagesJobs {

    /** Among the entries for [targetName], the one with the greatest sort key. */
    fun findEntry(entries: List<GalleryEntry>, targetName: String): GalleryEntry? =
        entries.filter { it.targetName == targetName }.maxByOrNull { it.sortKey ?: "" }
}
