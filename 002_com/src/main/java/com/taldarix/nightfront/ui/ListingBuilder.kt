package com.taldarix.nightfront.ui

/** A target's listing on the Targets page: its booking form, with the exposure plan lines as its events. */
typealias ListingBuilder = BookingForm
