package com.taldarix.nightfront.ui

import com.taldarix.nightfront.model.MoonAvoidanceTable

/** The Moon table being viewed, with the site it belongs to. */
data class MoonViewedTable(val site: String, val table: MoonAvoidanceTable)
