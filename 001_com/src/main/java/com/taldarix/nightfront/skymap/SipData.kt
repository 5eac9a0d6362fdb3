package com.taldarix.nightfront.skymap

/**
 * Whether the solver returned distortion (SIP) terms.
 */
sealed interface SipData {
    /** Raw SIP bytes, kept as given. */
    class Present(
        val bytes: ByteArray,
    ) : SipData

    /**
     * Singleton. Present is not a data class, so two Present values compare by reference.
     */
    data object Absent : SipData
}
