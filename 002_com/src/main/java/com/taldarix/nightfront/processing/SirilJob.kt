package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * A complete Siril invocation: the script to run, its working directory, the
 * copies to stage before it runs and the per-frame path map.
 */
data class SirilJob(
    /** Produces the full Siril script when it is needed. */
    val scriptText: () -> String,
    /** The directory the script runs in. */
    val workdir: Path,
    /** Copies Siril must see before the script runs. */
    val stageIn: List<StagedCopy>,
    /** One staged frame per input. */
    val frames: List<SirilFrame>,
    /** Optionally applied to each output. */
    val stamp: ((Path) -> Unit)? = null,
    /** Where the conversion receipt is written, if any. */
    val conversionReceipt: Path? = null,
    /** The number of inputs the conversion receipt must account for. */
    val conversionInputCount: Int? = null,
    /** Whether the working directory is removed afterwards. */
    val cleanupWorkdir: Boolean = true
)
