/*
 * Checks formatFailures. Newest failures come first, each named by its channel and by a display
 * name for its step. The list is capped at the limit with the rest counted, and a failure with
 * neither channel nor step gets a bare line.
 */
package com.taldarix.nightfront.ui

import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals

class FailureSummaryTest {
    @Test
    fun `the latest notification failures come first, named by channel and step, with the rest counted`() {
        val at = Instant.parse("2024-03-01T22:00:00Z")
        // All four failures share one instant, so only list position marks the latest. The last
        // two come out first, and the first two are counted as earlier.
        val failures = listOf(
            NotificationFailure(ChannelKind.TELEGRAM, "import", "old", at),
            NotificationFailure(null, null, "older", at),
            NotificationFailure(ChannelKind.PUSHOVER, "calibrate", "token rejected", at),
            NotificationFailure(ChannelKind.TELEGRAM, "stack", "chat blocked", at),
        )
        assertEquals(
            listOf(
                "Telegram notification failed (Stack): chat blocked",
                "Pushover notification failed (Calibration): token rejected",
                "… and 2 earlier notification failures",
            ),
            formatFailures(failures, limit = 2),
        )
        assertEquals(listOf("Notification failed: older"), formatFailures(failures.subList(1, 2)))
    }
}
