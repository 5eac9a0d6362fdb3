package com.taldarix.nightfront.ui

import java.io.File

/** Holds a [file]. */
interface FileHolder {
    /**
     * The file is nullable and writable, so implementers must allow for holding none.
     */
    var file: File?
}
