package com.taldarix.nightfront.update

/** Result of one manifest fetch. [Failed.httpStatus] is set only for non-2xx HTTP
 *  responses; it stays null for transport and URL failures. */
sealed interface FetchOutcome {
    /**
     * Loaded is a plain class, so two outcomes with equal text are not equal.
     */
    class Loaded(val text: String) : FetchOutcome
    data class Failed(val reason: String, val httpStatus: Int? = null) : FetchOutcome {
        val hasHttpStatus: Boolean
            get() = httpStatus != null
    }
}
