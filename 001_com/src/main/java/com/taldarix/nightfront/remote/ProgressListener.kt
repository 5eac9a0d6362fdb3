package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.StageResult

/** Receives stage progress callbacks. */
interface ProgressListener {
    /**
     * Required, unlike onStageResult and onNote, which default to doing nothing.
     */
    fun onStart(name: String)

    /**
     * Also required; no default body.
     */
    fun onFinish(name: String)

    /** Receives a stage's [result]; does nothing by default. */
    fun onStageResult(name: String, result: StageResult) {}

    /** Receives a note; does nothing by default. */
    fun onNote(message: String?) {}
}
