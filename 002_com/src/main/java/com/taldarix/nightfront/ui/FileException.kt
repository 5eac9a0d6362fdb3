package com.taldarix.nightfront.ui

import java.io.File

/**
 * An exception tied to the file it concerns.
 */
class FileException(private val file: File, message: String) : Exception(message)
