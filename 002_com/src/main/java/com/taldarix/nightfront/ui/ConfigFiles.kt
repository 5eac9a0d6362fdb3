package com.taldarix.nightfront.ui

import java.io.File

/** Paths of config files, as the tabs name them. */
object ConfigFiles {
    /** Whether [a] and [b] name the same file once made absolute and normalized. */
    fun samePath(a: String, b: String): Boolean =
        File(a).absoluteFile.normalize() == File(b).absoluteFile.normalize()
}
