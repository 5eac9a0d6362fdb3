package com.taldarix.nightfront.events

import java.net.URLEncoder

/**
 * Scrubs secrets out of text.
 *
 * Any bot token in the `bot<id>:<secret>` form is caught by pattern. Each given secret is also
 * caught as given, by the part after its first `:`, and by the URL-encoded form of both, longest
 * first. A `<redacted>` marker is left in place of each so the reader can see that something was
 * there.
 */
class SecretRedactor(secrets: Collection<String>) {

    /**
     * Longest first, so a value that sits inside a longer one cannot be replaced first and leave
     * the rest of the longer one in the text.
     */
    private val redactions: List<String> = secrets
        .asSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .flatMap { token ->
            sequenceOf(token, token.substringAfter(':', ""))
        }
        .filter { it.isNotEmpty() }
        .flatMap { value -> sequenceOf(value, URLEncoder.encode(value, Charsets.UTF_8)) }
        .distinct()
        .sortedByDescending { it.length }
        .toList()

    fun redact(text: String): String {
        // The pattern runs before the listed values, so it also covers tokens that were never
        // passed in.
        var out = tokenPattern.replace(text, "bot<redacted>")
        for (value in redactions) {
            out = out.replace(value, "<redacted>")
        }
        return out
    }

    companion object {
        /** A bot token as `bot<id>:<secret>`. */
        private val tokenPattern = Regex("bot\\d+:[\\w-]+")

        val empty = SecretRedactor(emptyList())
    }
}
