package com.taldarix.nightfront.processing

/** [CalibrationTool] under the name the settings window and the remote requests use. */
typealias CalibrationEngine = CalibrationTool
