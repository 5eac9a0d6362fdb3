package com.taldarix.nightfront.baseline

/** What kind of wall-clock/identifier value a masked field carried; [token] is the replacement. */
enum class VolatileKind(val token: String) {
    /**
     * Each kind carries only its replacement token, used as the masked text.
     */
    TIMESTAMP("<timestamp>"),           // wall-clock instants
    EPOCH_SEC("<epoch-sec>"),           // epoch-second values
    MILLIS("<millis>"),                 // millisecond values
    UUID("<uuid-N>"),                   // generated identifiers
}
