package com.taldarix.nightfront.ui

/** A message about reservations, identified by [id]. */
class ReservationMessage(private val id: String, val message: String)
