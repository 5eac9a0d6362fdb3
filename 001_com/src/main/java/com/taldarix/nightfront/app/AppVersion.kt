package com.taldarix.nightfront.app

import java.io.InputStream

/**
 * The running build's version string, read from the `version.txt` resource at the classpath root,
 * or `"dev"` when no descriptor is on the classpath.
 */
val version: String by lazy(::readVersion)

/**
 * Reads `version.txt` from the classpath root.
 *
 * @return The trimmed version read from the resource, or `"dev"` when the resource is absent.
 */
private fun readVersion() = VersionResourceAnchor().javaClass
    .getResourceAsStream("/version.txt")
    ?.run(InputStream::readBytes)
    ?.run(ByteArray::decodeToString)
    ?.trim()
    ?: "dev"
