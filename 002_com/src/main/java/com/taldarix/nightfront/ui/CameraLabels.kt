package com.taldarix.nightfront.ui

import com.taldarix.nightfront.model.CameraControls
import com.taldarix.nightfront.model.SensorType

object CameraLabels {
    /** One-line description of the sensor type. */
    fun cameraDescription(sensor: SensorType): String = when (sensor) {
        // CMOS is written as OBSTYPE=CCD like a CCD, so only the added note tells the two sensors
        // apart in the file.
        SensorType.CMOS -> "A CMOS camera: the AAVSO transit file is submitted as OBSTYPE=CCD, as AAVSO asks, with a note that the camera is CMOS"
        SensorType.CCD -> "A CCD camera: the AAVSO transit file says OBSTYPE=CCD"
        SensorType.DSLR -> "A DSLR: the AAVSO transit file says OBSTYPE=DSLR"
    }

    /** Labels for the correction capabilities actually present:
     *  ["Offset", "Readout"], or [] when none. */
    fun correctionLabels(controls: CameraControls): List<String> = listOfNotNull(
        if (controls.hasOffset) "Offset" else null,
        if (controls.hasReadoutMode) "Readout" else null,
    )
}
