package com.taldarix.nightfront.skymap

/**
 * The kinds an added survey entry may use; entries of any other kind are rejected.
 */
object ReservedSurveyKeys {
    /**
     * Only entries of these kinds are parsed into surveys.
     */
    val keys = setOf("id", "url", "folder")
}
