/*
 * Holds a count of subs and two nullable ratios, noise and star.
 */
package com.taldarix.nightfront.ninalog

data class BlockSubs(val subs: Int, val noiseRatio: Double?, val starRatio: Double?)
