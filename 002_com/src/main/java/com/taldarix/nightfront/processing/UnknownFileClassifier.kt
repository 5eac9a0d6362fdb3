/*
 * Classifies every path as UNKNOWN without inspecting it, whatever its location.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Path

object UnknownFileClassifier : LocalityClassifier {
    override fun classify(path: Path): PathLocality {
        return PathLocality.UNKNOWN
    }
}
