package com.taldarix.nightfront.remote.server

import java.nio.file.Files
import java.nio.file.Path

/**
 * A writability probe for a directory: checks that a file can actually be *created*
 * there, rather than reading attributes as [Files.isWritable] does.
 */
object WriteProbe {
    /**
     * Returns null when a file can really be created in [path]; otherwise a short reason
     * fragment describing the failure.
     *
     * On success the probe temp file is deleted, retrying up to 10 times with a short
     * pause between attempts.
     */
    fun probeWritable(path: Path): String? {
        val created =
            runCatching {
                // A uniquely named temp file, so concurrent probes never collide and no existing
                // file is touched.
                Files.createTempFile(path, ".nightfront-write-probe-", ".tmp")
            }

        val failure = created.exceptionOrNull()

        if (failure == null) {
            // Deletion failures are swallowed. The directory is reported writable even if the
            // probe file stays behind.
            deleteProbe(created.getOrThrow())
            return null
        }

        // The fragment is built to follow other text, e.g. "… because a file could not be created
        // in /x (Access is denied)".
        val detail = failure.message ?: failure::class.simpleName
        return "a file could not be created in $path ($detail)"
    }

    private fun deleteProbe(probe: Path) {
        // At most 10 attempts with 50 ms between them, so about 450 ms of waiting in the worst
        // case.
        val attempts = 10

        repeat(attempts) { attempt ->
            // Files.deleteIfExists does not throw for a missing file, so success means
            // the probe is gone; a throw means it is still there and worth another try.
            if (runCatching { Files.deleteIfExists(probe) }.isSuccess) {
                return
            }

            if (attempt < attempts - 1) {
                runCatching { Thread.sleep(50) }
            }
        }
    }
}
