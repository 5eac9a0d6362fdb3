package com.taldarix.nightfront.model

/**
 * The fixed position behind [motion], or null for a sampled track.
 */
fun toFixedPosition(motion: MotionModel): OrbitalTrack? =
    when(motion) {
        is OrbitalTrack -> motion
        is TailOffsetTrack -> motion.base
        is SampledTrack -> null
    }
