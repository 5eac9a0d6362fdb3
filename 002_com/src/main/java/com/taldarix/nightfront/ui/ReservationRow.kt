package com.taldarix.nightfront.ui

/** One reservation card on the Reservations screen. `status` is "walled", "infeasible",
 *  "off-plan" or "unreadable". [canDelete] is false for unreadable rows without an id.
 *  [caption] is a neutral note; [editBlockedNote] explains why the row cannot be edited;
 *  [rowsDifferNote] flags a visit whose configured exposures differ from its target's rows. */
class ReservationRow(
    val id: String?,
    val title: String,
    val windowUtc: String,
    val windowLocal: String,
    val detail: String,
    val status: String,
    val reason: String?,
    val canEdit: Boolean,
    val canDelete: Boolean,
    val startEpochSec: Long?,
    val caption: String? = null,
    val editBlockedNote: String? = null,
    val rowsDifferNote: String? = null,
)
