/*
 * Display data for prediction error: headline, per-night rows and text lines.
 */
package com.taldarix.nightfront.ninalog

data class PredictionErrorView(
    val headline: String,
    val nights: List<NightErrorRow>,
    val lines: List<String>,
)
