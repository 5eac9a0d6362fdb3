/*
 * Wraps FeasibilityCalculator.evaluate for one session as a suspend function object, so the
 * evaluation can be handed off and run later.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.scheduler.FeasibilityCalculator
import com.taldarix.nightfront.scheduler.FeasibilityReport

internal class ModelLoadLambda(
    private val session: ImagingSession,
) : suspend () -> FeasibilityReport {
    override suspend fun invoke(): FeasibilityReport = FeasibilityCalculator.evaluate(session)
}
