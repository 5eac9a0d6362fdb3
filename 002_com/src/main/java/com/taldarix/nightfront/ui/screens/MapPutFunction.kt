package com.taldarix.nightfront.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.taldarix.nightfront.processing.FrameAssigner

private class MapPutFunction(
    private val map: SnapshotStateMap<FrameAssigner.RowProposal, Boolean>,
    private val key: FrameAssigner.RowProposal,
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = putValue(p1)

    fun putValue(p1: Boolean) {
        // Overwrites any earlier flag for this key; Compose readers of the snapshot map see the
        // change.
        map[key] = p1
    }
}
