/*
 * Exception that carries a message plus the file it concerns, held privately.
 */
package com.taldarix.nightfront.mosaic

import java.io.File

class FileException(private val file: File, message: String) : Exception(message)
