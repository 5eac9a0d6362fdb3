package com.taldarix.nightfront.processing

/**
 * A missing os.name property counts as no match, which falls through to RejectAllFilter.
 */
private fun osNameContains(name: String): Boolean =
    System.getProperty("os.name")?.contains(name, ignoreCase = true) ?: false

/**
 * The [Options] for the current OS, chosen from the `os.name` property: one for Windows,
 * one for macOS, [RejectAllFilter] elsewhere.
 */
object PlatformSelector {
fun forCurrentOs(): PathFilter =
    when {
        // Windows is tested before Mac, so a name containing both picks HiddenFileChecker.
        osNameContains("Windows") -> HiddenFileChecker()
        osNameContains("Mac") -> MacPolicy()
        else -> RejectAllFilter()
    }
}
