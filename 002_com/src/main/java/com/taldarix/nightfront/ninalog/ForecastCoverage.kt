package com.taldarix.nightfront.ninalog

/**
 * How a log's forecast cross-reference is covered.
 */
enum class ForecastCoverage {
    DIRECT,
    INDIRECT,
    WEATHERLESS,
    NO_RECORD,
    NOT_COVERED,
    NO_HISTORY,
}
