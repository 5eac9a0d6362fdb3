package com.taldarix.nightfront.store

import java.nio.file.Files
import java.nio.file.Path

/** Size and last-modified time of a file: a cache entry stays valid while its file's stamp is unchanged. */
object FileStamp {
    data class Value(val size: Long, val modifiedMs: Long)

    /** The stamp of [file], or null when it does not exist or cannot be read. */
    fun read(file: Path): Value? = runCatching {
        Value(Files.size(file), Files.getLastModifiedTime(file).toMillis())
    }.getOrNull()
}
