package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/** Outcome of planning a night. */
@Serializable
enum class PlanStatus {
    /**
     * Constants serialize by name, so renaming one breaks previously stored values.
     */
    PLANNED,

    NOTHING_TO_PLAN,

    NO_DARK_TIME,

    NO_FORECAST,
}
