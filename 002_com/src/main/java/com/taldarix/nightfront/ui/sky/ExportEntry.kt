package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.EditDetailsInput
import com.taldarix.nightfront.skymap.EntryFormMapper
import com.taldarix.nightfront.skymap.GalleryEntry
import com.taldarix.nightfront.skymap.ObjectResolver
import com.taldarix.nightfront.skymap.PostSystem
import com.taldarix.nightfront.skymap.PreviewState
import kotlinx.coroutines.CoroutineScope

/** Builds the preview state for [entry] from [form]; a thrown error
 *  becomes [PreviewState.Refused] carrying its message. */
internal suspend fun CoroutineScope.buildPreviewState(
    entry: GalleryEntry,
    form: EditDetailsInput,
    postSystems: List<PostSystem>,
    resolver: ObjectResolver,
): PreviewState =
    runCatching { EntryFormMapper.buildUpdate(entry, form, postSystems, resolver) }
        .getOrElse { e -> PreviewState.Refused(e.message ?: e.toString()) }
