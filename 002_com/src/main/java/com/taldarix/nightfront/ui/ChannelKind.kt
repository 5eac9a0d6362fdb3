package com.taldarix.nightfront.ui

/** A notification transport and its display name. */
enum class ChannelKind(val label: String) {
    /**
     * Display text lives in label, so renaming a constant leaves the shown name unchanged.
     */
    TELEGRAM("Telegram"),
    PUSHOVER("Pushover"),
}
