package com.taldarix.nightfront.model

import kotlinx.serialization.Serializable

/**
 * Identifies which twilight definition to use.
 */
@Serializable
enum class TwilightType {
    /**
     * Serialized by constant name, so renaming a constant breaks stored values.
     */
    CIVIL,
    NAUTICAL,
    ASTRONOMICAL,
}
