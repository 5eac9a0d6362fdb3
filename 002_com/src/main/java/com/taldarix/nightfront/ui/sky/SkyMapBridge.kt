package com.taldarix.nightfront.ui.sky

/** The main window's name for the sky map's actions on one open config: [ReservationActions]. */
typealias SkyMapBridge = ReservationActions
