/*
 * Result of buildNightReport: one GuideNight per date with usable frames, newest first.
 */
package com.taldarix.nightfront.ninalog

data class Phd2GuideReport(val nights: List<GuideNight>)
