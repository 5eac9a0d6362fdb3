package com.taldarix.nightfront.remote

import java.nio.file.Path

/** Runs [block], mapping a [MissingKeyException] from a required lookup into a failed [Outcome]. */
fun <T> captureResult(block: () -> T): Outcome<T> = try {
    Outcome.Success(block())
} catch (exception: MissingKeyException) {
    // Only a missing key becomes a Failure, carrying that key; any other exception from block
    // still propagates.
    Outcome.Failure(exception.key)
}

/** [requireValue] keyed by the path's string form. */
fun CacheLookup.requireValueAt(path: Path): TreePath = TreePath(requireValue(path.toString()))

/** Reads a required entry by key, throwing [MissingKeyException] when this cache has not resolved it. */
fun CacheLookup.requireValue(key: String): String =
    lookup(key) ?: throw MissingKeyException(key)
