package com.taldarix.nightfront.skymap

/** Sky surveys, each with its survey ID. */
enum class SkySurvey(val surveyId: String) {
    /**
     * Each surveyId is a fixed string; renaming the entry does not change it.
     */
    BROADBAND("CDS/P/DSS2/color"),
    NARROWBAND("simg.de/P/NSNS/DR0_2/ohs8"),
}
