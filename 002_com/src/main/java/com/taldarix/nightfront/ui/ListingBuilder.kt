package com.taldarix.nightfront.ui

/** A target's listing on the Targets page: its booking form, with the exposure plan lines as its events. */
/** A target of the list as the planner's and the sky map's callbacks name it: its form. */
typealias ListingBuilder = BookingForm
