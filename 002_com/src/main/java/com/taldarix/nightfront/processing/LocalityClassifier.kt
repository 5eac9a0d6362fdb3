package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * Classifies one filesystem path's locality.
 */
interface LocalityClassifier {
    /**
     * This is a three-way result: callers must handle UNKNOWN separately from LOCAL and NOT_LOCAL.
     */
    fun classify(path: Path): PathLocality
}
