package com.taldarix.nightfront.model

/**
 * An altitude sample and the problem it shows, if any. [sentence] is lazy so the text is only
 * built when it is asked for.
 */
class AltitudeProblem(
    val altitudeDeg: Double,
    val problemId: String?,
    private val sentence: (() -> String)?,
) {
    /** The problem id with its sentence -- null when no problem won. */
    fun toPair(): Pair<String, String>? =
        problemId?.let { it to sentence!!() }
}
