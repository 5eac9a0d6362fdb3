package com.taldarix.nightfront.model

import kotlinx.serialization.Serializable

/** How a preference's value is compared. */
@Serializable
enum class PreferenceComparator {
    /** The preference asks for at least its value. */
    AT_LEAST,
    /** The preference asks for at most its value. */
    AT_MOST,
}
