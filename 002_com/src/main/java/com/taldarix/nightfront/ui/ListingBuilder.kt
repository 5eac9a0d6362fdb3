package com.taldarix.nightfront.ui

/** A target of the list as the planner's and the sky map's callbacks name it: its form. */
typealias ListingBuilder = BookingForm
