package com.taldarix.nightfront.forecast

/**
 * A failed forecast fetch. The cause, when given, is preserved for diagnostics and logging.
 */
class ForecastException(message: String, cause: Throwable? = null) :
    RuntimeException(message, cause)
