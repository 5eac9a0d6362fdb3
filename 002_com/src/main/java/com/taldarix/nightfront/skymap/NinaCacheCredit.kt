package com.taldarix.nightfront.skymap

/**
 * رصيد ذاكرة NINA المؤقّتة للسماء: نصّ الرصيد وشارة اعترافٍ اختياريّة.
 */
internal data class NinaCacheCredit(
    /** نصّ الرصيد المعروض. */
    val credit: String,
    /** شارة الاعتراف؛ `null` حين لا تتوفّر. */
    val acknowledgment: SkyAcknowledgment?,
) {
    companion object {
        /** [swapped]: حزمة السماء الشماليّة مستعملةٌ بدل المصدر الافتراضيّ. */
        fun build(swapped: Boolean): NinaCacheCredit {
            if (!swapped) {
                // المصدر الافتراضيّ، بلا شارة
                return NinaCacheCredit(
                    credit = "NINA sky cache (your copy): ${SurveyCatalog.getDefaultSource().credit}",
                    acknowledgment = null,
                )
            }
            // The Northern Sky credit comes from this fixed survey ID in the catalogue.
            val framing = SurveyCatalog.getById("simg.de/P/NSNS/DR0_2/ohs8")
            // غياب المسح أو رصيده يُعوَّض برخصةٍ ثابتة، وتغيب الشارة معه
            return NinaCacheCredit(
                credit = "NINA sky cache (your copy), Northern Sky pack: ${framing?.credit ?: "CC BY-NC-SA"}",
                acknowledgment = framing?.acknowledgment?.let {
                    // The badge keeps the survey's acknowledgment text under a NINA-specific
                    // label.
                    SkyAcknowledgment("NINA sky cache, Northern Sky pack", it)
                },
            )
        }
    }
}
