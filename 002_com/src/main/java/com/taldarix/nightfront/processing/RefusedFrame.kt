package com.taldarix.nightfront.processing

import java.nio.file.Path

/** A frame that was refused, with the reason. */
data class RefusedFrame(override val source: Path, val reason: String) : ImportResult
