package com.taldarix.nightfront.skymap

/** A sky texture read by direction: the value at the unit vector (x, y, z). */
interface TextureSampler {
    fun sample(x: Double, y: Double, z: Double): Float
}
