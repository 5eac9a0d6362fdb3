package com.taldarix.nightfront.model

/** The orbital track under a motion, through a tail offset; null for any other motion. */
fun orbitalTrackOrNull(motion: MotionModel?): OrbitalTrack? = when (motion) {
    is OrbitalTrack -> motion
    is TailOffsetTrack -> motion.base
    else -> null
}
