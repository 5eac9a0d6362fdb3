package com.taldarix.nightfront.skymap

/**
 * One `astap_cli` attempt: the field of view it was given, its downsampling level (null for
 * ASTAP's own choice) and its exit code (null when it did not exit by itself).
 */
data class ProcessResult(val fovDeg: Double, val level: Int?, val exitCode: Int?)
