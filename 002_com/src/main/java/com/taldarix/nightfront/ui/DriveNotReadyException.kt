/*
 * An exception whose message uses only the file's name and asks to retry shortly.
 */
package com.taldarix.nightfront.ui

import java.io.File

class DriveNotReadyException(private val file: File) :
    Exception("the drive holding ${file.name} isn't answering yet; try again in a moment")
