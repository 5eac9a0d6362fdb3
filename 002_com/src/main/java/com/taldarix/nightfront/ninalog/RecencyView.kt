package com.taldarix.nightfront.ninalog

/** A recency view: a title, a note and its rows. */
data class RecencyView(
    val title: String,
    val note: String,
    val rows: List<RecencyRow>,
)
