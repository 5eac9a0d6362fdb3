/*
 * Checks that FrameDiagnostics.diagnose reports only frames with a problem, listed by file name,
 * with one reason text and one kind per problem.
 */
package com.taldarix.nightfront.processing

import kotlin.test.Test
import kotlin.test.assertEquals

class FrameDiagnosticsTest {
    @Test
    fun onlyFramesWithABrokenSignalAreReportedWithEveryReason() {
        val clean = FrameMeasurement(path = "C:\\night\\m31_001.xisf", rowBanding = 0.05, eccentricity = 0.6, elongationCoherence = 0.5)
        val trailed = FrameMeasurement(path = "/night/m31_002.xisf", trails = 2, cloudExtinction = 0.2, fwhmTilt = -0.2)
        val found = FrameDiagnostics.diagnose(listOf(clean, trailed))
        // The clean frame's measurements raise nothing, so only the trailed frame is listed, by
        // its bare file name.
        assertEquals(listOf("m31_002.xisf"), found.map { it.fileName })
        // A tilt of -0.2 is shown as 20%, so the sign is dropped.
        assertEquals(listOf("2 trails", "cloud extinction 0.20 mag", "FWHM tilt 20%"), found.single().reasons)
        assertEquals(
            listOf(FrameDiagnostics.DiagnosisKind.TRAILS, FrameDiagnostics.DiagnosisKind.CLOUD_EXTINCTION, FrameDiagnostics.DiagnosisKind.FWHM_TILT),
            found.single().kinds,
        )
    }
}
