package com.taldarix.nightfront.skymap

/**
 * The attribution for surveys served from your own copy (the NINA sky cache): the credit text and,
 * for the Northern Sky pack, an optional acknowledgment block.
 */
data class NinaCacheCredit(val credit: String, val acknowledgment: Acknowledgment?) {

    companion object {
        /**
         * Builds the cache credit. When [northernSky] is true, the credit and acknowledgment are
         * borrowed from the survey "simg.de/P/NSNS/DR0_2/ohs8" (credit falling back to "CC BY-NC-SA"
         * when it is missing); otherwise the credit is that of the default survey, without an
         * acknowledgment.
         */
        fun create(northernSky: Boolean): NinaCacheCredit {
            // The non-Northern Sky credit never carries an acknowledgment.
            if (!northernSky) {
                val copy = "NINA sky cache (your copy): ${HipsSurveys.defaultSurvey.credit}"
                return NinaCacheCredit(copy, null)
            }
            val source = HipsSurveys.getSurvey("simg.de/P/NSNS/DR0_2/ohs8")
            // If the survey is not found, the credit falls back to the license text and the
            // acknowledgment is null.
            val source_credit = source?.credit ?: "CC BY-NC-SA"
            val credit = "NINA sky cache (your copy), Northern Sky pack: $source_credit"
            val block = source?.acknowledgment
            // An acknowledgment is built only when the survey exists and has its own
            // acknowledgment block.
            val acknowledgment = if (source != null && block != null) {
                Acknowledgment("NINA sky cache, Northern Sky pack", block)
            } else null
            return NinaCacheCredit(credit, acknowledgment)
        }
    }
}
