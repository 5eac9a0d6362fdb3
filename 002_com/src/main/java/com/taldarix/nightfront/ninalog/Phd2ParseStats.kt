package com.taldarix.nightfront.ninalog

/**
 * Counts observed while parsing PHD2 guide logs.
 */
data class Phd2ParseStats(
    private val headerBlocks: Int = 0,
    private val sessions: Int = 0,
    private val unterminatedSessions: Int = 0,
    private val calibrationBlocks: Int = 0,
    private val strayEnds: Int = 0,
    private val rowsOutsideSession: Int = 0,
    val malformedLines: Int = 0,
    private val strayInfo: Int = 0,
    private val unknownInfo: Int = 0,
    /** Sessions found again with the same begin time in another file ([Phd2Log.read]). */
    private val duplicateSessions: Int = 0,
) {
    /**
     * Fieldwise sum.
     */
    operator fun plus(other: Phd2ParseStats) = Phd2ParseStats(
        headerBlocks = headerBlocks + other.headerBlocks,
        sessions = sessions + other.sessions,
        unterminatedSessions = unterminatedSessions + other.unterminatedSessions,
        calibrationBlocks = calibrationBlocks + other.calibrationBlocks,
        strayEnds = strayEnds + other.strayEnds,
        rowsOutsideSession = rowsOutsideSession + other.rowsOutsideSession,
        malformedLines = malformedLines + other.malformedLines,
        strayInfo = strayInfo + other.strayInfo,
        unknownInfo = unknownInfo + other.unknownInfo,
        duplicateSessions = duplicateSessions + other.duplicateSessions,
    )
}
