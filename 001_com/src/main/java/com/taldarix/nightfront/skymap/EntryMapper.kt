package com.taldarix.nightfront.skymap

/** Maps surveys to their credits in order, cut off by the paired enable flags. */
internal object EntryMapper {
    /**
     * Survey id → credit for [surveys] in order, stopping at the first survey preceded by a
     * false entry in [flags]; indexes past the end of [flags] count as true.
     */
    fun mapEnabled(surveys: List<HipsSurvey>, flags: List<Boolean>): Map<String, String> {
        val out = linkedMapOf<String, String>()
        for ((i, s) in surveys.withIndex()) {
            // Survey i is kept only if every flag before i is true; its own flag doesn't decide
            // it. Survey 0 is always included.
            if (i != 0 && !(0 until i).all { flags.getOrElse(it) { true } }) break
            out[s.id] = s.credit
        }
        return out
    }
}
