package com.taldarix.nightfront.processing

import java.nio.file.Path

/** A copied frame: its [source] and the [destination] it was copied to. */
data class StagedCopy(val source: Path, val destination: Path)
