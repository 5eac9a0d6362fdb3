package com.taldarix.nightfront.processing

import java.nio.file.Path

/** Orders paths by their full string form. */
internal class PathNameComparator : Comparator<Path> {

    /**
     * This is case-sensitive, code-unit order, so "B.fits" sorts before "a.fits".
     */
    override fun compare(first: Path, second: Path): Int =
        first.toString().compareTo(second.toString())
}
