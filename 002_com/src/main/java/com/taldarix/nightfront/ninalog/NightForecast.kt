package com.taldarix.nightfront.ninalog

import java.time.LocalDate

/**
 * The forecast behind one night's plan: its basis, blocks and the record counts behind it.
 */
data class NightForecast(
    val night: LocalDate,
    val basis: ForecastCoverage,
    val blocks: List<ForecastBlock>,
    val records: Int,
    val governing: Int,
    val otherSiteRecords: Int,
    val monitorLogged: Boolean,
    val conditionsFile: Boolean,
    val conditionsUnreadable: Int,
    val skippedHistoryLines: Int,
)
