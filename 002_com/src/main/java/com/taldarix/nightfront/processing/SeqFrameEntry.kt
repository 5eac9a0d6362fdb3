package com.taldarix.nightfront.processing

/**
 * One frame entry of a sequence.
 *
 * @property position the frame's position value.
 * @property fileIndex the 0-based index of the frame's file.
 * @property included whether the frame is included.
 */
data class SeqFrameEntry(val position: Int, val fileIndex: Int, val included: Boolean)
