package com.taldarix.nightfront.update

import java.nio.file.Path

/** Outcome of verifying a manifest: the verified file, or the reason it was refused. */
sealed interface ManifestResult {
    data class Verified(val file: Path) : ManifestResult
    /**
     * A refusal carries only a readable reason, never a file.
     */
    data class Refused(val message: String) : ManifestResult
}
