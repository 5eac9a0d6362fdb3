package com.taldarix.nightfront.skymap

/** Chooses the survey source to use. */
object SurveyTargetResolver {

    private val surveyUrls = setOf(
        "simg.de/P/NSNS/DR0_2/ohs8",
        "simg.de/P/NSNS/DR0_2/halpha8",
        "simg.de/P/NSNS/DR0_2/oiii8",
        "simg.de/P/NSNS/DR0_2/sii8"
    )

    /** Returns [current] if it is a known survey, requestable and equatorial; otherwise the default source. */
    fun resolveTarget(current: HipsSurvey?): HipsSurvey {
        // Null, an unlisted URL, a non-requestable survey or any other coordinate system all fall
        // back to the default source.
        if (current != null &&
            current.id in surveyUrls &&
            current.isValid &&
            current.frame == "equatorial") {
            return current
        }
        return SurveyCatalog.getDefaultSource()
    }
}
