/*
 * Holds one night's report as display-ready pieces: text lines, figures, an optional table and an
 * optional timeline.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDate

/**
 * Null fields mark absent sections, and flats and timeline default to null when omitted.
 */
data class NightReportView(
    val night: LocalDate,
    val title: String,
    val inProgress: String?,
    val figures: List<Figure>,
    val planNote: String?,
    val table: TableView?,
    val darkness: List<String>,
    val source: String,
    val flats: String? = null,
    val timeline: NightTimeline? = null,
)
