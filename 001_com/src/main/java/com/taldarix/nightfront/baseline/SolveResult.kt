package com.taldarix.nightfront.baseline

/**
 * What [capture] hands back: the block's [value] (null when it threw), the [stdout] and [stderr]
 * written while it ran, and the [error] it threw, if any.
 */
class SolveResult<T>(
    val value: T?,
    val stdout: String,
    val stderr: String,
    val error: Throwable?,
)
