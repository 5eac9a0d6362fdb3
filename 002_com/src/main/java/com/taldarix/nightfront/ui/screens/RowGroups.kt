package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.ui.BookingForm

/** Runs of neighbouring rows that share a grid ([BookingForm.checkOut]); a row outside any grid is a run of its own. */
fun List<BookingForm>.groupConsecutive(): List<List<BookingForm>> {
    val groups = ArrayList<MutableList<BookingForm>>()
    for (row in this) {
        val last = groups.lastOrNull()
        if (last != null && row.checkOut != null && last.first().checkOut == row.checkOut) last += row
        else groups += mutableListOf(row)
    }
    return groups
}
