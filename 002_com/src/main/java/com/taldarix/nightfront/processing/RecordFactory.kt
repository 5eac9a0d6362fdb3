@file:JvmName("RecordFactory")

package com.taldarix.nightfront.processing

import com.taldarix.nightfront.model.CameraControls

/**
 * Clears the offset and readout mode values of a record when the camera
 * cannot report those controls.
 */
fun filterSettings(caps: CameraControls, s: FrameHeader): FrameHeader {
    // With both controls present, the record is returned as is, without a copy.
    if (caps.hasOffset && caps.hasReadoutMode) return s
    return s.copy(
        offset = if (caps.hasOffset) s.offset else null,
        readoutModeName = if (caps.hasReadoutMode) s.readoutModeName else null,
        // The sub name keys carry the offset too; clear it when the camera has no offset.
        subNameKeys =
            if (caps.hasOffset) s.subNameKeys else s.subNameKeys?.copy(offset = null),
    )
}

/**
 * Applies the same clearing to a resolved master: its settings, its top-level offset and readout
 * mode, and its source entries keyed "offset" or "readoutMode".
 */
fun filterResult(caps: CameraControls, r: ResolvedMaster): ResolvedMaster {
    if (caps.hasOffset && caps.hasReadoutMode) return r
    val settings = filterSettings(caps, r.header)
    return r.copy(
        header = settings,
        offset = if (caps.hasOffset) r.offset else null,
        readoutModeName = if (caps.hasReadoutMode) r.readoutModeName else null,
        // Drop source entries for controls the camera lacks.
        sources = r.sources.filterNot {
            (it.key == "offset" && !caps.hasOffset) ||
                (it.key == "readoutMode" && !caps.hasReadoutMode)
        },
    )
}
