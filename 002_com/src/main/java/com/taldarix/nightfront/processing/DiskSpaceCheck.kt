package com.taldarix.nightfront.processing

/**
 * The result of checking the working volume's free space before a group
 * is stacked.
 */
sealed class DiskSpaceCheck {
    /** The volume can hold the stack: [usableBytes] free for [neededBytes]. */
    data class Sufficient(val neededBytes: Long, val usableBytes: Long) : DiskSpaceCheck()

    /** It cannot: [neededBytes] are needed, but only [usableBytes] remain. */
    data class TooLittle(val neededBytes: Long, val usableBytes: Long) : DiskSpaceCheck() {
        /** The message for this shortfall. */
        val describeShortfall: String
            get() = "not enough free space to stack this group: it needs about ${toMegabytes(neededBytes)} MB " +
                "of working space, and ${toMegabytes(usableBytes)} MB is free"
    }

    /** Free space could not be read. */
    data class Unknown(val neededBytes: Long, val reason: String) : DiskSpaceCheck() {
        /** The warning message. */
        val describeUnknown: String
            get() = "\u26a0\ufe0f could not read the free space on the working volume ($reason) — " +
                "this group needs about ${toMegabytes(neededBytes)} MB. Continuing anyway."
    }

    /** Bytes as whole megabytes, rounded down. */
    protected fun toMegabytes(bytes: Long): Long = bytes / 1048576L
}
