package com.taldarix.nightfront.update

import java.nio.file.Path

/** Receives a file path. */
fun interface PathHandler {
    /**
     * A fun interface, so a lambda can serve as a handler.
     */
    fun handle(path: Path)
}
