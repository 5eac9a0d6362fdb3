/*
 * Holds one seeing category's label, block count and median arcseconds.
 */
package com.taldarix.nightfront.ninalog

data class SeeingCategoryStat(val label: String, val blocks: Int, val medianArcsec: Double)
