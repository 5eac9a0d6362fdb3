package com.taldarix.nightfront.move

import java.nio.file.Path

/** Lists the files under a path, flagging entries it could not read. */
fun interface TreeScanner {
    /**
     * Entries that could not be read go into the listing's unreadable list, not into files.
     */
    fun scan(path: Path): TreeListing
}
