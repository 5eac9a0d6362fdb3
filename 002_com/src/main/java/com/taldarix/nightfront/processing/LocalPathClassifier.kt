package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * Reports a path as [PathLocality.NOT_LOCAL] when the checker matches it,
 * and as [PathLocality.UNKNOWN] otherwise.
 */
class LocalPathClassifier(private val checker: PathFilter) : LocalityClassifier {
    /**
     * The path is handed to the checker as given, with no normalising or resolving first.
     */
    override fun classify(path: Path): PathLocality =
        if (checker.matches(path)) PathLocality.NOT_LOCAL else PathLocality.UNKNOWN
}
