package com.taldarix.nightfront.ui

/** ReservationPlanner's name for the timeline markers: [SessionMarker]. */
typealias OverlayMarker = SessionMarker
