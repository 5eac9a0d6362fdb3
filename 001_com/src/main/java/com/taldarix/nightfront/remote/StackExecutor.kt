package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.ProgressEvent
import com.taldarix.nightfront.processing.StackSpec

/**
 * Executes a stack described by a [StackSpec].
 */
interface StackExecutor {
    /**
     * Stack as [spec] describes and return the result.
     *
     * @param onEvent receives progress events while the stack runs; ignores them by default.
     */
    fun executeStack(
        spec: StackSpec,
        listener: ProgressListener,
        cancelled: () -> Boolean,
        onEvent: (ProgressEvent) -> Unit = {},
    ): StackResult
}
