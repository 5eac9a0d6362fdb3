package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.GalleryEntry
import com.taldarix.nightfront.skymap.GalleryStore
import com.taldarix.nightfront.skymap.LinkStatus
import kotlinx.coroutines.CoroutineScope

/** The link status of [entry] in [store], or null if looking it up fails. */
internal suspend fun CoroutineScope.loadLinkStatus(store: GalleryStore, entry: GalleryEntry): LinkStatus? =
    runCatching { store.linkStatus(entry) }.getOrNull()
