package com.taldarix.nightfront.processing

/**
 * Tells whether a single frame is a master calibration frame.
 */
object MasterFrameFilter {

    /** True when [header] is flagged as a master or its file name starts with "master" (any case). */
    fun isMasterFrame(header: FrameHeader): Boolean {
        if (header.isMaster) return true

        // A path with no file-name part, such as a root, is never a master.
        val fileName = header.path.fileName?.toString() ?: return false
        return fileName.startsWith("master", ignoreCase = true)
    }
}
