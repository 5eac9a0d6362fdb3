/*
 * Turns exceptions into short one-line descriptions, hiding URLs and secrets and capping length by
 * code points.
 */
package com.taldarix.nightfront.events

object ErrorFormatter {

    private val urlPattern = Regex("""https?://\S+""")

    fun truncate(text: String, maxCodePoints: Int): String {
        require(maxCodePoints >= 1) {
            "maxCodePoints must be at least 1, was $maxCodePoints"
        }
        if (text.codePointCount(0, text.length) <= maxCodePoints) return text
        // Keeps maxCodePoints minus one code points and appends an ellipsis, so with 5 the text
        // abcdefg becomes abcd…, and a surrogate pair is never split.
        val kept = text.substring(0, text.offsetByCodePoints(0, maxCodePoints - 1))
        return kept + "…"
    }

    fun describe(cause: Throwable,
                 redactor: SecretRedactor = SecretRedactor.empty): String {
        val type = cause::class.simpleName ?: "error"
        val message = cause.message
            ?.replace(urlPattern, "<url>")
            ?.let(redactor::redact)
            ?.trim()
            .orEmpty()
        return if (message.isEmpty()) type else truncate("$type: $message", 160)
    }
}
