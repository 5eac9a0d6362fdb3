package com.taldarix.nightfront.ui

/** "N transit host(s) skipped". */
fun skippedMessage(count: Int): String =
    "$count transit host${if (count == 1) "" else "s"} skipped"

/** A note steering the user to a host's own card when a card has no lights
 *  but transit hosts were skipped under it. Null otherwise. */
fun calibrationWarning(
    cardLights: Int, otherLights: Int, cardSkipped: Int, otherSkipped: Int
): String? = if ((cardLights == 0 && cardSkipped > 0) || (otherLights == 0 && otherSkipped > 0))
    "Only transit hosts have work; calibrate or stack a host from its own card." else null
