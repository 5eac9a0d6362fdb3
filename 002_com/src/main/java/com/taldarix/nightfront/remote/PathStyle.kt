package com.taldarix.nightfront.remote

/**
 * Path flavor of a folder written as text: [WINDOWS_DRIVE] (`D:\x`),
 * [WINDOWS_UNC] (`\\h\s` or `//h/s`), [POSIX] (`/x`, relative, empty).
 */
enum class PathStyle {
    WINDOWS_DRIVE,
    WINDOWS_UNC,
    POSIX;

    companion object {
        fun detect(path: String): PathStyle = when {
            // Both separator spellings count as UNC, so "//h/s" is never taken for POSIX.
            path.startsWith("\\\\") || path.startsWith("//") -> WINDOWS_UNC
            // The length check guards the index; "C:" alone is a drive, while "1:" falls through
            // to POSIX.
            path.length >= 2 && path[1] == ':' && path[0].isLetter() -> WINDOWS_DRIVE
            else -> POSIX
        }
    }
}
