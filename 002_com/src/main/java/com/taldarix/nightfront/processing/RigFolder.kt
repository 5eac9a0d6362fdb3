package com.taldarix.nightfront.processing

import java.nio.file.Path

/** A rig folder: its [path] and display [name]. */
data class RigFolder(val path: Path, val name: String)
