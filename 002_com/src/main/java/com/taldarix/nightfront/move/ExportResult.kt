package com.taldarix.nightfront.move

import java.nio.file.Path

/** The outcome of one export. */
public sealed interface ExportResult {
    /**
     * @property manifest what went in.
     * @property bytes final file size.
     */
    public data class Written(val file: Path, val bytes: Long, val manifest: MoveManifest) : ExportResult

    /** The export was refused; [reason] says why. */
    public data class Refused(val reason: String) : ExportResult

    /** The export failed; [reason] says why. */
    public data class Failed(val reason: String) : ExportResult

    /** The export was cancelled. */
    public data object Cancelled : ExportResult
}
