package com.taldarix.nightfront.ui

/**
 * The result of reading one frame: the bytes came through, the file was
 * not found, or the read failed with a message.
 */
sealed interface Frame {
    /**
     * This is not a data class, so equality compares instances, not byte contents.
     */
    class LoadedData(val bytes: ByteArray) : Frame
    data object NotFound : Frame
    class ReadError(val message: String) : Frame
}
