package com.taldarix.nightfront.processing

import java.nio.file.Path

/** A folder and the size in bytes of the intermediates kept in it. */
data class KeptIntermediates(val folder: Path, val bytes: Long)
