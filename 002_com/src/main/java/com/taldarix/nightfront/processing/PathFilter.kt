package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * Decides whether a filesystem path should be treated as a frame.
 */
fun interface PathFilter {
    /**
     * A fun interface, so a lambda can supply the check.
     */
    fun matches(path: Path): Boolean
}
