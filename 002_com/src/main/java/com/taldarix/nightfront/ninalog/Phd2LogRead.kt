package com.taldarix.nightfront.ninalog

/**
 * The result of parsing one PHD2 guide log: its guiding sessions ([Phd2Session])
 * and the counts the parse observed.
 */
data class Phd2LogRead(
    private val file: String,
    val sessions: List<Phd2Session>,
    val stats: Phd2ParseStats,
)
