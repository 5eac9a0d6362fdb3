package com.taldarix.nightfront.move

import java.nio.file.Path

/**
 * The listing of a tree: the files found under it, plus any entries that
 * could not be read.
 */
data class TreeListing(
    val files: List<Pair<Path, String>>,
    val unreadable: List<String>,
)
