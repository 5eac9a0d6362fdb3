package com.taldarix.nightfront.skymap

/**
 * Whether a record can be shown on the map. When ready, [transform] returns the updated record;
 * when not, [reason] says why.
 */
sealed interface Readiness {
    /**
     * Data-class equality compares the lambda by identity, so separately built Ready values
     * differ.
     */
    data class Ready(val transform: (GalleryEntry) -> GalleryEntry) : Readiness
    data class Refused(val reason: String) : Readiness
}
