package com.taldarix.nightfront.ui

/**
 * The update-path copy: small, named strings so the user-facing language stays in one place.
 */
object UpdateMessages {
    /** The notice that a new NightFront version is available. */
    fun availableMessage(version: String): String = "NightFront $version is available"

    /** The message for refusing a download while a processing pass runs. */
    fun progressMessage(label: String?): String {
        // "backup" becomes "Backup is in progress; ...". A null label becomes "A processing run is
        // in progress; ...".
        val what = label?.replaceFirstChar { it.uppercase() } ?: "A processing run"
        return "$what is in progress; download once it finishes."
    }

    /** The confirmation that the installer was downloaded and checked. */
    fun downloadedMessage(detail: String): String = "Downloaded and checked. $detail"

    /** The message when the installer cannot be started. */
    fun installerFailedMessage(what: String): String =
        "The installer could not be started ($what)."
}
