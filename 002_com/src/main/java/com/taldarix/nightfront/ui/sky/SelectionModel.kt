package com.taldarix.nightfront.ui.sky

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.discovery.CatalogObject

/**
 * The sky map's browser: the tab whose frame it shows, the action that frame came from, and the
 * object picked on it with its detail, tag and flag.
 */
class SelectionModel {
    var name: String? by mutableStateOf(null)
        private set
    var pendingAction: FrameSource? by mutableStateOf(null)
        private set
    var obj: CatalogObject? by mutableStateOf(null)
        private set
    // Held apart from their getters, whose setters would clash with setDetail/setTag/setFlagged on the JVM.
    private val detailState = mutableStateOf<FrameComparison?>(null)
    private val tagState = mutableStateOf("")
    private val flaggedState = mutableStateOf(false)
    val detail: FrameComparison? get() = detailState.value
    val tag: String get() = tagState.value
    val flagged: Boolean get() = flaggedState.value

    /** Shows tab [tabId]'s frame, started from [action]; what was picked on the earlier frame is cleared. */
    fun show(tabId: String, action: FrameSource?) {
        name = tabId
        pendingAction = action
        obj = null
        detailState.value = null
        tagState.value = ""
        flaggedState.value = false
    }

    fun setObject(catalogObject: CatalogObject?) {
        obj = catalogObject
    }

    fun setDetail(comparison: FrameComparison?) {
        detailState.value = comparison
    }

    fun setTag(text: String) {
        tagState.value = text
    }

    fun setFlagged(flagged: Boolean) {
        flaggedState.value = flagged
    }
}
