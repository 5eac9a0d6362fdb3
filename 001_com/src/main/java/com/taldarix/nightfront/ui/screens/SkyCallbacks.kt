package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.ui.BookingForm as TargetEditorState

/**
 * Per-target handlers: frame on sky (optional), move by three offsets, and open on AstroBin.
 */
class SkyCallbacks(
    val onFrameOnSky: ((TargetEditorState) -> Unit)?,
    val onMove: (TargetEditorState, Double, Double, Double) -> Unit,
    val onAstroBin: (TargetEditorState) -> Unit,
)
