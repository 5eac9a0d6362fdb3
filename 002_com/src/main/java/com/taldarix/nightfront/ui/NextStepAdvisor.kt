/*
 * Turns a transit's next step into a one-line instruction, or returns null when the work has no
 * next step.
 */
package com.taldarix.nightfront.ui

/** The "Next: …" hint for a transit's next step, or null when there is none. */
internal object NextStepAdvisor {

    fun describeNext(work: TransitWork): String? {
        val step = work.nextStep ?: return null
        // The when is an expression over the enum, so it must cover all five ObservingStep values;
        // adding a step needs a new branch here.
        return when (step) {
            ObservingStep.MAKE_FITS ->
                "Next: Make FITS set — convert the frames into one fits folder for HOPS or AstroImageJ."
            ObservingStep.CALIBRATE ->
                "Next: Calibrate — build this night's masters and calibrate ${work.pendingCalibrations()} light" +
                    "${if (work.pendingCalibrations() == 1) "" else "s"} in PixInsight."
            ObservingStep.FIND_COMPARISONS ->
                "Next: Find comparison stars — no comparison stars are saved with this transit; choose " +
                    "them the way Reserve does, then measure."
            ObservingStep.PHOTOMETRY ->
                "Next: Photometry — plate-solve and measure the ${work.calibrated} calibrated " +
                    "frames in AperturePhotometry."
            ObservingStep.LIGHT_CURVE ->
                "Next: Light curve — every frame is measured; mark the transit and write the reports."
        }
    }
}
