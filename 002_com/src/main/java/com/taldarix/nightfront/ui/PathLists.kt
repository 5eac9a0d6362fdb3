package com.taldarix.nightfront.ui

import java.nio.file.Path

/** [current] followed by the [added] paths not already in it; one path named two ways counts once. */
fun mergeUniquePaths(current: List<Path>, added: List<Path>): List<Path> =
    (current + added).distinctBy { it.toAbsolutePath().normalize() }
