package com.taldarix.nightfront.processing

/**
 * Something that can choose rejection limits for one group.
 */
fun interface LimitChooser {
    /**
     * Returns the decision for the one group in the request. Being a fun interface, a lambda can
     * serve as a chooser.
     */
    fun choose(request: FrameSelectionRequest): LimitDecision
}
