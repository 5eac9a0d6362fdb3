package com.taldarix.nightfront.processing

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

/** Parses `"algo:hex"` digest specs and checks bytes against the expected hex digest. */
object DigestSpecParser {
    /**
     * Returns null when the spec is null or blank, the hex side is empty, or the algorithm name is
     * unrecognised or unavailable.
     */
    fun parseSpec(spec: String?): DigestChecker? {
        if (spec.isNullOrBlank()) return null
        // With no colon, both algo and hex are empty, so the spec yields null.
        val algo = spec.substringBefore(':', "").trim().lowercase(Locale.ROOT)
        val hex = spec.substringAfter(':', "").trim()
        if (hex.isEmpty()) return null
        val javaName =
            when (algo) {
                "sha256", "sha-256" -> "SHA-256"
                "sha512", "sha-512" -> "SHA-512"
                "sha1", "sha-1" -> "SHA-1"
                "sha3-256" -> "SHA3-256"
                "sha3-512" -> "SHA3-512"
                else -> return null
            }
        return try {
            DigestChecker(hex, MessageDigest.getInstance(javaName))
        } catch (_: NoSuchAlgorithmException) {
            null
        }
    }

    /** One-shot convenience: parse [spec] and verify the first [length] [bytes]; null when the spec is unparseable. */
    fun verify(spec: String?, bytes: ByteArray, length: Int): Boolean? =
        parseSpec(spec)?.apply { update(bytes, 0, length) }?.matches()

    class DigestChecker(private val expectedHex: String, private val digest: MessageDigest) {
        fun update(bytes: ByteArray, offset: Int, length: Int) {
            digest.update(bytes, offset, length)
        }

        // digest() resets the MessageDigest, so a second matches call compares the hash of no
        // bytes.
        fun matches(): Boolean = digest.digest().toHex().equals(expectedHex, ignoreCase = true)
    }

    /**
     * %02x keeps leading zeros: 0x0A becomes "0a", and negative bytes print as two digits.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
