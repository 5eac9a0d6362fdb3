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

/** The version as "major.minor" (the first two dot-separated parts), for stamps that change only
 *  with a minor release. */
fun majorMinorVersion(): String = version.split('.').take(2).joinToString(".")

/** The running build's version under the names its callers read it by. */
object AppVersion {
    @get:JvmName("versionValue")
    val version: String get() = com.taldarix.nightfront.app.version
    val VERSION: String get() = version
    @get:JvmName("currentValue")
    val current: String get() = version

    fun version(): String = version
    fun getVersion(): String = version
    fun current(): String = version

    /** The name a processing server reports when none is set: "NightFront <version>". */
    fun defaultServerName(): String = "NightFront $version"
}
