package com.taldarix.nightfront.update

/** Loads the manifest text at a URL. */
fun interface ManifestLoader {
    /**
     * Failures are reported as FetchOutcome.Failed; ManifestFetcher returns them rather than
     * throwing.
     */
    fun load(url: String): FetchOutcome
}
