package com.taldarix.nightfront.ui

import java.awt.Desktop
import java.net.URI
import java.net.URLEncoder

/** AstroBin URLs, filter number parsing and opening pages in a browser. */
object AstroBinLinks {

    sealed interface FilterInput {
        data object Blank : FilterInput
        data class Id(val id: Int) : FilterInput
        data class Invalid(val message: String) : FilterInput
    }

    /** The filter number inside an AstroBin equipment URL. */
    private val filterPattern = Regex("""/filter/(\d+)(?:[/?#]|$)""", RegexOption.IGNORE_CASE)

    /** Collapse whitespace runs to single spaces and trim — used to build AstroBin search URLs. */
    fun normalizeWhitespace(text: String): String = buildString {
        var lastWasWhitespace = false
        for (char in text.trim()) {
            if (char.isWhitespace()) {
                // A space is queued only after something has been appended, so the output never
                // starts with a space.
                lastWasWhitespace = isNotEmpty()
                continue
            }
            // A whitespace run is written as one space, and only before the next visible
            // character. For example, "  a \t b " becomes "a b".
            if (lastWasWhitespace) append(' ')
            lastWasWhitespace = false
            append(char)
        }
    }

    fun searchUrl(query: String): String =
        "https://www.astrobin.com/search/?q=" +
            URLEncoder.encode(normalizeWhitespace(query), "UTF-8")

    /**
     * Both null and blank values are skipped in favour of the next choice.
     */
    fun firstNonBlank(preferred: String?, fallback: String?, default: String): String =
        normalizeWhitespace(listOf(preferred, fallback).firstOrNull { !it.isNullOrBlank() } ?: default)

    /** A bare number or an AstroBin filter URL; anything else is rejected with guidance. */
    fun parseFilter(raw: String): FilterInput {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return FilterInput.Blank
        // Only ASCII digits count as a bare number. In a URL, the number must be followed by '/',
        // '?', '#' or the end, so "/filter/42abc" is rejected.
        val digits = if (trimmed.all { it in '0'..'9' }) trimmed
        else filterPattern.find(trimmed)?.groupValues?.get(1)
            ?: return FilterInput.Invalid(
                "Enter the filter's AstroBin number, or paste its equipment page's URL"
            )
        // Digits too large for an Int give null, and zero is refused, so "00" is invalid.
        val idFilter = digits.toIntOrNull()
        return if (idFilter != null && idFilter > 0) FilterInput.Id(idFilter)
        else FilterInput.Invalid("$digits is not an AstroBin filter number")
    }

    fun openFilterExplorer(): String? =
        openInBrowser(
            "https://app.astrobin.com/equipment/explorer/filter",
            "The AstroBin filter explorer is"
        )

    fun openSearch(query: String): String? =
        openInBrowser(searchUrl(query), "The AstroBin search is")

    /** Opens the URL; returns null on success, otherwise a message that includes the URL. */
    private fun openInBrowser(url: String, fallbackPrefix: String): String? {
        // getDesktop can throw, for example when headless. That case gets the same message, so the
        // URL is still shown.
        val desktop = runCatching { Desktop.getDesktop() }.getOrNull()
        if (desktop == null || !desktop.isSupported(Desktop.Action.BROWSE)) {
            return "No browser could be opened from here. $fallbackPrefix $url"
        }
        // A malformed URI is also caught here and reported with the URL.
        val failure = runCatching { desktop.browse(URI(url)) }.exceptionOrNull()
        return if (failure == null) null
        else "Could not open a browser (${failure.message ?: failure.javaClass.simpleName}). $fallbackPrefix $url"
    }
}
