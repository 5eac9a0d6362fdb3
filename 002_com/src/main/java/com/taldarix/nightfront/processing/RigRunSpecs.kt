package com.taldarix.nightfront.processing

/**
 * The [RigRunFolders] that key [rig]'s run folders: the rig id stored in [index], the rig's
 * current folder name, and the folder name [index] stores alongside the rig id, if any.
 */
fun create(
    rig: RigFolder,
    index: ProcessingIndex,
): RigRunFolders =
    RigRunFolders(
        rigId = index.rigId,
        rigName = rig.name,
        legacyNames = listOfNotNull(index.rigFolderNameAtMint),
    )
