package com.taldarix.rng

import java.util.Random

/** A source of random numbers for the optimizer; a seeded one repeats its sequence. */
interface LongRng {
    fun nextLong(): Long

    fun nextDouble(): Double

    fun nextInt(bound: Int): Int
}

/** A [LongRng] over [Random]: the same seed gives the same stream; no seed draws a fresh one. */
class SeededRng(seed: Long) : LongRng {
    constructor() : this(Random().nextLong())

    private val random = Random(seed)

    override fun nextLong(): Long = random.nextLong()

    override fun nextDouble(): Double = random.nextDouble()

    override fun nextInt(bound: Int): Int = random.nextInt(bound)
}
