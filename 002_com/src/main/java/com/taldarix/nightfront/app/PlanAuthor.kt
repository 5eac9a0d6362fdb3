/*
 * Serializable enum with three values, GA, MANUAL and GENERATED, for plan authorship.
 */
package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

@Serializable
enum class PlanAuthor {
    GA,
    MANUAL,
    GENERATED,
}
