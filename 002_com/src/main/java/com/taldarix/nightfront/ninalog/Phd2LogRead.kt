package com.taldarix.nightfront.ninalog

/**
 * The result of parsing one PHD2 guide log: its guiding sessions ([ProcessingIndexLoad])
 * and the counts the parse observed.
 */
data class Phd2LogRead(
    private val file: String,
    val sessions: List<ProcessingIndexLoad>,
    val stats: Phd2ParseStats,
)
