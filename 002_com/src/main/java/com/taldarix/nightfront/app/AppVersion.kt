package com.taldarix.nightfront.app

private val version: Lazy<String> = lazy(::readVersion)

/**
 * The app's version string for display in the header, or "dev" when the classpath carries no `version.txt`.
 * Read from the classpath only once.
 */
fun appVersion(): String = version.value

/**
 * The leading slash searches from the classpath root; trim drops a trailing newline in the file.
 */
private fun readVersion(): String =
    object {}.javaClass.getResourceAsStream("/version.txt")?.readBytes()?.decodeToString()?.trim() ?: "dev"
