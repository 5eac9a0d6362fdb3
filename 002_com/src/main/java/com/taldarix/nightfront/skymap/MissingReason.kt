package com.taldarix.nightfront.skymap

/** What keeps ASTAP from being tried ([AstapLocator.LocateResult2.Missing]). */
enum class MissingReason {
    NO_EXECUTABLE,
    NO_DATABASE,
}
