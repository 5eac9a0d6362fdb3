/*
 * Bundles untyped items, an optional screening result, a date, a count and an optional label, all
 * read-only.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.discovery.ScreeningResult
import java.time.LocalDate

class SightingTable(
    val items: List<Any>,
    val source: ScreeningResult?,
    val date: LocalDate,
    val count: Int,
    val label: String?,
)
