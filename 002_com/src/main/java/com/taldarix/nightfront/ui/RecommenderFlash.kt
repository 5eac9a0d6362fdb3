package com.taldarix.nightfront.ui

/**
 * Request to flash chart row [rowIdx]. [token] grows with each request (see
 * [nextFlash]) so that repeated flashes of the same row stay distinct.
 */
data class RecommenderFlash(val rowIdx: Int, val token: Long)
