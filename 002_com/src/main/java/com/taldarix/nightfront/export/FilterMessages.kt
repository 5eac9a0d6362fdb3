package com.taldarix.nightfront.export

/** Shared wording for filter-resolution messages. */
internal object FilterMessages {
    /**
     * This delegates to the dark-set wording, so both checks describe an unlisted filter
     * identically.
     */
    fun describeMissingFilter(filterName: String): String =
        DarkSetMessages.filterNotListedMessage(filterName)
}
