package com.taldarix.nightfront.ninalog

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path

/**
 * A parse input identified only by a name, a size and a way to open a fresh stream of it.
 */
class FileStreamSource(
    /** Display name. */
    val name: String,
    /** Byte length. */
    val size: Long,
    /** Opens a new stream. */
    val opener: () -> InputStream,
) {
    /**
     * fromPath reads the size once, at creation. Each opener call opens a new stream that the
     * caller must close.
     */
    companion object {
        /** A source backed by a file on disk. */
        fun fromPath(path: Path): FileStreamSource =
            FileStreamSource(
                name = path.fileName.toString(),
                size = Files.size(path),
                opener = { Files.newInputStream(path) },
            )
    }
}
