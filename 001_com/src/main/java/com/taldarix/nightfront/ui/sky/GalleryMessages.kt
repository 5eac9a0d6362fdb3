package com.taldarix.nightfront.ui.sky

import java.nio.file.Path

/**
 * User-facing sky-map copy. An unreadable index has to say, plainly, that
 * nothing is shown *and nothing will be written*.
 */
internal object GalleryMessages {
    /** The message shown when the sky map cannot start. */
    fun startFailureMessage(e: Throwable): String =
        "The sky map could not start: ${e.message ?: e::class.simpleName}."

    /** A gallery folder that is not there, e.g. on a drive or share that is offline. */
    fun galleryMissingMessage(dir: Path): String =
        "The gallery folder $dir is not there. If it is on a drive or share " +
            "that is offline, bring it back and open the Sky tab again."

    /** No `gallery.json` in a folder the user pointed at. */
    fun noGalleryMessage(dir: Path): String =
        "No gallery in $dir (there is no gallery.json). " +
            "Choose the gallery's own folder, or use Create a gallery… for a new one."

    /** The folder already holds a gallery — point the user there instead. */
    fun galleryExistsMessage(dir: Path): String =
        "$dir already holds a gallery. Use Open an existing gallery… " +
            "so nothing in it is replaced."

    /** The gallery's index exists but cannot be read; [cause] says why. */
    fun indexReadFailureMessage(cause: String): String =
        "The gallery's index could not be read, so nothing is shown and nothing " +
            "will be written: $cause"
}
