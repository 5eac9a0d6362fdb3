package com.taldarix.nightfront.processing

import java.nio.file.Path

/** A frame that could not be decoded at all. */
data class FailedFrame(
    override val source: Path,
    val reason: String,
) : ImportResult
