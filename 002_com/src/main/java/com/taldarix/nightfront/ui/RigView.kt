package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.InboxRouting
import com.taldarix.nightfront.processing.ProcessingIndex
import com.taldarix.nightfront.processing.RigFolder

/**
 * One rig's Processing view: its folder, the loaded index, the index's message and which
 * system the folder serves (null when not known).
 */
data class RigView(
    val folder: RigFolder,
    val index: ProcessingIndex,
    val indexMessage: String?,
    val servesBy: String?,
) {
    /**
     * True exactly when the serving system is known; toSnapshot below picks index parts by
     * constructor position.
     */
    val hasServesBy: Boolean get() = servesBy != null

    /** The snapshot for the inbox router: the folder plus the index's parts it routes by. */
    fun toSnapshot(): InboxRouting.RigLayout = InboxRouting.RigLayout(
        folder,
        index.component9(),
        index.component29(),
        index.component3(),
        index.component4(),
        index.component8(),
        index.component15(),
    )
}
