/*
 * Serializable two-value target category; kotlinx encodes each constant by name, so renaming one
 * changes its encoded form.
 */
package com.taldarix.nightfront.model

import kotlinx.serialization.Serializable

@Serializable
enum class TargetCategory {
    ACTIVE,

    PLANNED,
}
