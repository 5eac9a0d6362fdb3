package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.CardModifierSet
import com.taldarix.nightfront.skymap.EditDetailsInput
import com.taldarix.nightfront.skymap.GalleryEntry
import com.taldarix.nightfront.skymap.Label2
import com.taldarix.nightfront.skymap.Readiness
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Builds the label for the entry; a thrown failure becomes a Refused readiness
// carrying its message.
internal class RunRenderCoroutine(
    private val entry: GalleryEntry,
    private val input: EditDetailsInput,
    private val modifiers: CardModifierSet,
) {
    /**
     * Label build failures reach callers only as Refused readiness, never as exceptions.
     */
    suspend fun run(): Readiness = withContext(Dispatchers.IO) {
        // Falls back to toString() when there is no message, so the reason is never null.
        runCatching { Label2.buildLabel(entry, input, modifiers) }
            .getOrElse { Readiness.Refused(it.message ?: it.toString()) }
    }
}
