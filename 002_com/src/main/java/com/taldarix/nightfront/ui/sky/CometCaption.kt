package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.app.TailOffsetConfig
import com.taldarix.nightfront.ui.OffsetMessages
import java.time.LocalDate

/**
 * Caption lines for a comet frame: the tail offset ([offsetLine], or "On the
 * head"), the tail angle ([tailCaption]), the phase angle when the tail
 * reports one ([phaseLine]), and a warning when the offset is past half the
 * frame's short side ([headOutsideLine]).
 */
internal class CometCaption(
    val offsetLine: String,
    val tailCaption: String,
    val phaseLine: String?,
    val headOutsideLine: String?,
) {
    companion object {

        /** Caption words for [date] relative to [tonight]. */
        fun describeDate(date: LocalDate, tonight: LocalDate): String = if (date == tonight) {
            "tonight"
        } else {
            "on $date"
        }

        /**
         * A missing offset state and a null describeOffset result both give "On the head".
         */
        fun buildCaption(
            motionFrame: CometFrame,
            offsetState: TailOffsetConfig?,
            todayText: String,
            apertureShortSideDeg: Double?,
        ): CometCaption {
            val separation = offsetState?.separationArcsec
            val line = separation?.let { arc ->
                OffsetMessages.describeOffset(
                    separationArcmin = arc,
                    angleDeg = offsetState?.angleFromTailDeg ?: 0.0,
                ) ?: "On the head"
            } ?: "On the head"
            val truthfulAngle = OffsetMessages.tailAngleMessage(
                tailPaDeg = motionFrame.tail.positionAngleDeg,
                direction = todayText,
            )
            // The phase angle is told only when the tail lies nearly edge-on.
            val phaseLine = if (motionFrame.tail.isNearEdgeOn) {
                OffsetMessages.phaseAngleMessage(motionFrame.tail.phaseAngleDeg)
            } else {
                null
            }
            // Separation is in arcseconds, so the short side in degrees is scaled by 3600 and
            // halved. For example, a 0.5 degree side gives a limit of 900 arcsec. There is no
            // warning without both values.
            val farOffsetLine =
                if (separation != null &&
                    apertureShortSideDeg != null &&
                    separation > (apertureShortSideDeg * 3600.0) / 2.0
                ) {
                    "Past half the frame's short side, so the head can fall outside the " +
                        "frame, depending on rotation."
                } else {
                    null
                }
            return CometCaption(
                offsetLine = line,
                tailCaption = truthfulAngle,
                phaseLine = phaseLine,
                headOutsideLine = farOffsetLine,
            )
        }
    }
}
