package com.taldarix.nightfront.ui

import java.time.LocalDate

// Editor state for an in-progress reservation.
data class ReservationDraft(
    val id: String? = null,
    val hostTargetId: String? = null,
    val date: LocalDate,
    val startText: String = "",
    val endText: String = "",
    val useUtc: Boolean = false,
    val filter: String? = null,
    val exposureSeconds: Int? = null,
    val maxExposureSeconds: Int? = null,
    val defocusText: String = "",
    val note: String = "",
    val storedStartEpochSec: Long? = null,
    val storedEndEpochSec: Long? = null,
    val useRigDarkSet: Boolean = false,
    val windowFixed: Boolean = false,
)
