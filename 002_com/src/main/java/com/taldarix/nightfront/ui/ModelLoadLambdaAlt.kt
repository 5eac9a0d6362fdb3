/*
 * Works the same way as ModelLoadLambda: a suspend function object that returns
 * FeasibilityCalculator.evaluate for the session it was built with.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.scheduler.FeasibilityCalculator
import com.taldarix.nightfront.scheduler.FeasibilityReport

internal class ModelLoadLambdaAlt(
    private val session: ImagingSession,
) : suspend () -> FeasibilityReport {
    override suspend fun invoke(): FeasibilityReport = FeasibilityCalculator.evaluate(session)
}
