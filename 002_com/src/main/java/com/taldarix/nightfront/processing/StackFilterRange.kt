package com.taldarix.nightfront.processing

/**
 * One filter's span within a Siril sequence and the name of the master it
 * is stacked into.
 **/
data class StackFilterRange(
    val filter: String,
    val from: Int,
    val to: Int,
    val outputName: String,
    /**
     * The keep-best wFWHM ceiling, or null when unselected; [init] refuses
     * a ceiling that is not finite and positive.
     **/
    val keepBestMaxWfwhm: Double? = null,
) {
    init {
        // NaN and infinities fail isFinite; zero and negatives fail the second test.
        keepBestMaxWfwhm?.let { rank ->
            require(rank.isFinite() && rank > 0.0) {
                "$filter: a keep-best wFWHM ceiling of $rank would select nothing"
            }
        }
    }
    /**
     * Init blocks run in declaration order, so a bad ceiling is reported before a bad range or
     * name.
     */
    init {
        require(from >= 1) {
            "Siril sequence indices are 1-based: `select $filter $from …` would fail the script"
        }
        require(to >= from) {
            "$filter: an empty or inverted range ($from..$to) selects nothing"
        }
        require(outputName.isNotBlank()) { "$filter: a master needs a name for -out=" }
        // Both separators are refused, so -out= never names a path on any platform.
        require(outputName.none { it.isWhitespace() || it == '/' || it == '\\' }) {
            "$filter: -out=$outputName is written unquoted — it must be a bare stem, no path, no spaces"
        }
    }

    /**
     * The range is inclusive: from 3 to 7 gives 5 frames.
     */
    val frameCount: Int get() = to - from + 1
}
