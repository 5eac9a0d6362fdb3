package com.taldarix.nightfront.update

import java.io.IOException
import java.nio.file.Path

object InstallerSignature {
    /** Certificate policy EKUs that mark the publisher's signing identity. */
    private val signingPolicies = setOf("1.3.6.1.4.1.311.97.0.0.0.0")

    /** Checks a signature verdict: the status must be Valid, the subject
     *  must name the expected publisher, the issuer must be the expected
     *  signing service and the certificate must carry one of
     *  [signingPolicies]. Returns null when all hold, else the reason. */
    fun checkSignature(
        verdict: SignatureInfo,
        expectedCn: String = "Sample Publisher",
        expectedO: String = "Sample Publisher",
    ): String? {
        return when {
            // The order matters: "NotSigned" needs its own message before the generic Valid check.
            // Both comparisons are trimmed and ignore case.
            verdict.status.trim().equals("NotSigned", true) ->
                "The downloaded installer is not signed. Nothing was installed."
            // The reported status is cut to 60 characters.
            !verdict.status.trim().equals("Valid", true) ->
                "The downloaded installer's signature is not valid (${verdict.status.trim().take(60)}). Nothing was installed."
            // CN and O must match exactly, and case counts. A null subject parses to an empty map
            // and is refused.
            parseFields(verdict.subject.orEmpty()).let { it["CN"] != expectedCn || it["O"] != expectedO } ->
                "The downloaded installer is signed by someone other than the publisher. Nothing was installed."
            // A valid chain and a matching subject are not enough on their
            // own: the issuer family is checked first as the cheap refusal,
            // then the EKUs must include the publisher's signing policy.
            !(parseFields(verdict.issuer.orEmpty())["CN"]?.startsWith("Microsoft ID Verified CS") ?: false) ->
                "The downloaded installer's certificate was not issued through the expected signing service. Nothing was installed."
            // A null EKU list is refused.
            verdict.ekus.orEmpty().none { it.trim() in signingPolicies } ->
                "The downloaded installer's certificate does not carry the publisher's signing identity. Nothing was installed."
            else -> null
        }
    }

    /**
     * Only IOException becomes a reason; other exceptions propagate. The default publisher names
     * apply.
     */
    fun verify(installer: Path, verifier: SignatureVerifier): String? = try {
        checkSignature(verifier.verify(installer))
    } catch (e: IOException) {
        "The downloaded installer's signature could not be checked (${e::class.simpleName}: ${e.message.orEmpty()}). Nothing was installed.".take(400)
    }

    /** `CN=Name, O=Organization, …` — comma-separated pairs, double quotes
     *  guarding a comma, a backslash escaping the next character, keys
     *  upper-cased. The first occurrence of a key wins. */
    fun parseFields(text: String): Map<String, String> {
        val fields = LinkedHashMap<String, String>()
        val name = StringBuilder()
        val value = StringBuilder()
        var inName = true
        var quoted = false

        fun flush() {
            val key = name.toString().trim().uppercase()
            // A segment with no '=' or with an empty key is dropped.
            if (key.isNotEmpty() && !inName) fields.putIfAbsent(key, value.toString().trim())
            name.setLength(0)
            value.setLength(0)
            inName = true
        }

        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                // Only the first '=' splits, so later ones stay in the value.
                inName && c == '=' -> inName = false
                inName -> name.append(c)
                // A backslash as the last character has nothing to escape and is kept as is.
                c == '\\' && i + 1 < text.length -> { i++; value.append(text[i]) } // escaped, taken literally
                // The quotes themselves are left out of the value.
                c == '"' -> quoted = !quoted
                c == ',' && !quoted -> flush()
                else -> value.append(c)
            }
            i++
        }
        // The last pair has no trailing comma. "CN=\"Doe, J\", O=Org, CN=X" gives {CN=Doe, J;
        // O=Org}.
        flush()
        return fields
    }
}
