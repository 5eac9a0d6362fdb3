/*
 * Removes private details from log text. `sanitize` first collects site coordinates from the raw
 * input and adds them to the caller's hints. It then passes the text through a fixed chain:
 * literal secrets, e-mails, user paths, host names, device ids, coordinates and other secrets.
 * Extraction must come before the coordinate pass, because that pass erases the numbers the
 * bare-number check needs. Each pass is also public and can be called on its own.
 */
package com.taldarix.nightfront.ninalog

import kotlin.math.abs

/**
 * Regex-based redaction of user names, host names, device serials, site coordinates, secrets and
 * e-mail addresses in log text.
 */
object LogRedactor {
    /**
     * Group 1 keeps the drive and profile folder, and group 2 takes the next path segment. For
     * example, "C:\Users\someone\AppData" becomes "C:\Users\<user>\AppData".
     */
    private val windowsUserPathPattern =
        Regex("""(?i)(\b[A-Z]:[\\/]+(?:Users|Documents and Settings)[\\/]+)([^\\/\r\n|'"<>:*?]+)""")
    /**
     * The prefix must follow the start of the text, whitespace, a quote, "=" or "(", so a /home
     * inside a longer path segment is left alone.
     */
    private val unixHomePattern =
        Regex("""((?:^|[\s'"=(])/(?:home|Users)/)([^/\s'"<>]+)""")
    /**
     * The lookahead requires a backslash after the host, so a bare "\\name" with no share after it
     * is not matched.
     */
    private val uncHostPattern =
        Regex("""(\\\\)([^\\\s/'"<>|]+)(?=\\)""")
    private val machineNamePattern =
        Regex("""(?i)\b(machine ?name|computer ?name|host ?name)(\s*[:=]\s*)([^\s,;'"]+)""")

    private val usbInstancePattern =
        Regex("""(?i)(VID_[0-9A-F]{4}&PID_[0-9A-F]{4}(?:&MI_[0-9A-F]{2})?\\)([^\\,\s|'"]+)""")
    /**
     * The two alternatives fill groups 1–3 and groups 4–6 respectively, which is why
     * `redactDeviceIds` checks group 1 to tell them apart. Values need at least three characters.
     */
    private val serialPattern =
        Regex(
            """(?i)\b(serial(?: ?(?:number|no\.?|#))?)(\s*[:=#]\s*|\s+)([A-Za-z0-9][A-Za-z0-9_.-]{2,})""" +
                """|(?<![A-Za-z0-9])(S/N|SN)(\s*[:=#]\s*)([A-Za-z0-9][A-Za-z0-9_.-]{2,})""",
        )

    /**
     * Group 3 takes the value: optional sign, a decimal point or comma, an exponent,
     * degree/minute/second parts and an "m", "°" or "deg" unit. Keys allow an optional space
     * between words.
     */
    private val coordinateAssignmentPattern =
        Regex(
            """(?i)\b(nightfront ?site ?latitude|nightfront ?site ?longitude|""" +
                """site ?latitude|site ?longitude|site ?elevation|latitude|longitude|""" +
                """elevation(?:Meters)?|lat|lon|lng)\b([\"']?\s*[:=]\s*[\"']?)""" +
                """(-?\d+(?:[.,]\d+)?(?:[eE][-+]?\d+)?(?:\s*[°'\"]\s*\d+(?:[.,]\d+)?)*(?:\s*(?:m|°|deg))?)""",
        )
    /**
     * Matches a decimal with 1–3 integer digits and at least 3 fraction digits that is not
     * touching word characters or dots. "48.1234" matches, but "1.23" does not.
     */
    private val bareCoordinatePattern = Regex("""(?<![\w.])-?\d{1,3}\.\d{3,}(?![\w.])""")
    /**
     * Takes two or three comma-separated numbers after the label, but `parseCoordinates` uses only
     * the first two.
     */
    private val logSitePattern = Regex(
        """(?i)(Save Night's Log site:\s*)([-+]?\d+(?:\.\d+)?(?:[eE][-+]?\d+)?(?:\s*,\s*[-+]?\d+(?:\.\d+)?""" +
            """(?:[eE][-+]?\d+)?){1,2})""",
    )
    private val siteNearArgPattern = Regex(
        """(?i)(--site-near\s*=\s*["']?)([-+]?\d+(?:\.\d+)?(?:[eE][-+]?\d+)?(?:\s*,\s*[-+]?\d+(?:\.\d+)?""" +
            """(?:[eE][-+]?\d+)?){1,2})""",
    )
    /**
     * Latitude and longitude sit in groups 2 and 4, with the separator in group 3, so the
     * replacement can keep the original spacing.
     */
    private val siteNearPairPattern = Regex(
        """(?i)(--site-near\s*\(\s*|profile location\s*\(\s*)([-+]?\d+(?:\.\d+)?(?:[eE][-+]?\d+)?)""" +
            """(\s*,\s*)([-+]?\d+(?:\.\d+)?(?:[eE][-+]?\d+)?)""",
    )

    /**
     * The key may carry a letter prefix, as in "myApiKey". The value ends at whitespace, a quote,
     * "&", ",", ";" or ")".
     */
    private val secretAssignmentPattern =
        Regex(
            """(?i)\b([A-Za-z_]*(?:api[_-]?key|apikey|access[_-]?key|secret|token|password|passwd|pwd|user[_-]?key|app[_-]?key|chat[_-]?id))\b([\"']?\s*[:=]\s*[\"']?)([^\s\"'&,;)]+)""",
        )
    private val bearerTokenPattern =
        Regex("""(?i)\b(Bearer|Basic)\s+[A-Za-z0-9._~+/-]+=*""")
    private val urlSecretPattern =
        Regex("""(?i)([?&](?:key|api_?key|token|user|access_token|auth)=)([^&\s"']+)""")
    /**
     * Requires 24 or more letters and digits, including at least one of each, so long all-letter
     * words survive. The "<redacted>" text it writes can never match it again.
     */
    private val longTokenPattern =
        Regex("""(?<![A-Za-z0-9_])(?=[A-Za-z0-9]*\d)(?=[A-Za-z0-9]*[A-Za-z])[A-Za-z0-9]{24,}(?![A-Za-z0-9_])""")
    private val emailPattern =
        Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\.[A-Za-z0-9-]+)*\.[A-Za-z]{2,}""")

    /**
     * For example, an input containing "--site-near=48.1234,11.5678" adds 48.1234 and 11.5678 to
     * the hints. A bare "48.1234" elsewhere in the same text is then redacted too. Duplicates in
     * the list are harmless because lookups use `any`.
     */
    fun sanitize(input: String, extraHints: ScrubHints): String {
        val coordinates = extractCoordinates(input)
        val hints = if (coordinates.isEmpty()) extraHints else extraHints.copy(siteCoordinatesDeg = extraHints.siteCoordinatesDeg + coordinates)

        return input
            .let { redactKnownNames(it, hints) }
            .let(::redactEmails)
            .let(::redactUserPaths)
            .let { redactHostNames(it, hints) }
            .let(::redactDeviceIds)
            .let { redactCoordinates(it, hints) }
            .let(::redactSecrets)
    }

    fun redactUserPaths(input: String): String =
        input
            .replace(windowsUserPathPattern) { "${it.groupValues[1]}<user>" }
            .replace(unixHomePattern) { "${it.groupValues[1]}<user>" }

    /**
     * Hinted names shorter than two characters, or equal to "<host>", are skipped. Each remaining
     * name is escaped and matched case-insensitively, but only where no letter, digit, "_" or "-"
     * touches it.
     */
    fun redactHostNames(input: String, extraHints: ScrubHints): String {
        var output = input
            .replace(uncHostPattern) { "${it.groupValues[1]}<host>" }
            .replace(machineNamePattern) { "${it.groupValues[1]}${it.groupValues[2]}<host>" }

        extraHints.machineNames
            .filter { it.length >= 2 && it != "<host>" }
            .forEach { name ->
                output = output.replace(Regex("(?i)(?<![A-Za-z0-9_-])${Regex.escape(name)}(?![A-Za-z0-9_-])"), "<host>")
            }
        return output
    }

    fun redactDeviceIds(input: String): String =
        input
            .replace(usbInstancePattern) { "${it.groupValues[1]}<serial>" }
            .replace(serialPattern) { match ->
                val (prefix, separator, value) = if (match.groupValues[1].isNotEmpty()) {
                    Triple(match.groupValues[1], match.groupValues[2], match.groupValues[3])
                } else {
                    Triple(match.groupValues[4], match.groupValues[5], match.groupValues[6])
                }
                if (value.any(Char::isDigit)) "${prefix}${separator}<serial>" else match.value
            }

    /**
     * Gathers values from the log-site line, the --site-near forms and NightFront-site
     * assignments, in that order. A plain "latitude=…" is redacted where it stands but is not
     * added here.
     */
    fun extractCoordinates(input: String): List<Double> {
        val explicit = mutableListOf<Double>()
        logSitePattern.findAll(input).forEach { parseCoordinates(explicit, it.groupValues[2]) }
        siteNearArgPattern.findAll(input).forEach { parseCoordinates(explicit, it.groupValues[2]) }
        siteNearPairPattern.findAll(input).forEach {
            parseCoordinates(explicit, it.groupValues[2])
            parseCoordinates(explicit, it.groupValues[4])
        }

        // Only assignments whose key starts with "NightFront site" count as site coordinates.
        coordinateAssignmentPattern.findAll(input).filter(::isSiteCoordinateKey).forEach {
            parseCoordinates(explicit, it.groupValues[3])
        }

        return explicit
    }

    /**
     * The bare-number pass runs only when hints hold coordinates; otherwise every short decimal
     * would stay.
     */
    fun redactCoordinates(input: String, extraHints: ScrubHints): String {
        var output = input
            .replace(coordinateAssignmentPattern, ::replaceCoordinateAssignment)
            .replace(logSitePattern, ::replaceLogSiteCoordinates)
            .replace(siteNearArgPattern, ::replaceSiteNearArg)
            .replace(siteNearPairPattern, ::replaceSiteNearPair)

        if (extraHints.siteCoordinatesDeg.isNotEmpty()) {
            output = output.replace(bareCoordinatePattern) { match ->
                replaceKnownCoordinate(extraHints, match)
            }
        }

        return output
    }

    /**
     * The longTokenPattern pass comes last, so values that earlier passes have already replaced
     * are never counted as long tokens.
     */
    fun redactSecrets(input: String): String =
        input
            .replace(secretAssignmentPattern, ::replaceSecretAssignment)
            .replace(bearerTokenPattern, ::replaceBearerToken)
            .replace(urlSecretPattern, ::replaceUrlSecret)
            .replace(longTokenPattern, "<redacted>")

    fun redactEmails(input: String): String =
        input.replace(emailPattern, "<email>")

    /**
     * The replacement is literal and case-sensitive. Secrets shorter than four characters are
     * ignored, so very short values are not blanked out wherever they appear.
     */
    private fun redactKnownNames(input: String, extraHints: ScrubHints): String {
        var output = input
        extraHints.literalSecrets
            .filter { it.length >= 4 }
            .forEach { secret -> output = output.replace(secret, "<redacted>") }
        return output
    }

    /**
     * Only the first two comma parts are read, so a third value such as elevation is dropped. The
     * `abs` check drops values that are not finite: "1e999" parses to Infinity and is rejected,
     * and NaN fails the comparison. The function returns `target` with the new values added.
     */
    private fun parseCoordinates(target: MutableList<Double>, raw: String): List<Double> =
        raw
            .split(',')
            .take(2)
            .mapNotNullTo(target) { it.trim().toDoubleOrNull()?.takeIf { value -> abs(value) <= Double.MAX_VALUE } }

    /**
     * Spaces are removed first, so "NightFront site latitude" and "nightfrontsitelatitude" both
     * count as site keys.
     */
    private fun isSiteCoordinateKey(match: MatchResult): Boolean {
        val key = match.groupValues[1].replace(" ", "")
        return key.startsWith("nightfrontsite", ignoreCase = true)
    }

    private fun replaceCoordinateAssignment(match: MatchResult): String =
        match.groupValues[1] + match.groupValues[2] + "<redacted>"

    private fun replaceLogSiteCoordinates(match: MatchResult): String =
        match.groupValues[1] + "<redacted>"

    private fun replaceSiteNearArg(match: MatchResult): String =
        match.groupValues[1] + "<redacted>"

    private fun replaceSiteNearPair(match: MatchResult): String =
        match.groupValues[1] + "<redacted>" + match.groupValues[3] + "<redacted>"

    /**
     * The tolerance is 0.001 degrees. With a hint of 48.1234, "48.1239" (a difference of 0.0005)
     * is redacted, while "48.1250" (a difference of 0.0016) is kept.
     */
    private fun replaceKnownCoordinate(extraHints: ScrubHints, match: MatchResult): String =
        match
            .value
            .toDoubleOrNull()
            ?.takeIf { token -> extraHints.siteCoordinatesDeg.any { abs(it - token) < 0.001 } }
            ?.let { "<redacted>" }
            ?: match.value

    private fun replaceSecretAssignment(match: MatchResult): String =
        match.groupValues[1] + match.groupValues[2] + "<redacted>"

    /**
     * Whatever whitespace stood after the scheme word becomes a single space.
     */
    private fun replaceBearerToken(match: MatchResult): String =
        "${match.groupValues[1]} <redacted>"

    private fun replaceUrlSecret(match: MatchResult): String =
        match.groupValues[1] + "<redacted>"
}
