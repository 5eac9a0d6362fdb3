package com.taldarix.nightfront.export

/**
 * Reserved filter-name words: "pick" and "exoplanets".
 */
object SpecialFilterNames {
    /**
     * isCustomFilter excludes these words, and a null filter name compares as "pick" in reshoot
     * checks.
     */
    val specialFilters: Set<String> = setOf("pick", "exoplanets")
}
