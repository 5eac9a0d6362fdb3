package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * What the byte-identity check found, split into frames with a byte-identical twin in
 * the library and frames duplicated locally.
 */
data class ByteIdentity(
    val libraryTwins: Map<Path, ResolvedMaster>,
    val localDuplicates: Map<Path, ResolvedMaster>,
)
