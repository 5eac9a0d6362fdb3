/*
 * Hashes bytes with SHA-256, giving 64 lowercase hex characters, two per digest byte.
 */
package com.taldarix.nightfront.ui

import java.security.MessageDigest

object Sha256Hex {
    /** Lowercase hex SHA-256 of [bytes]. */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
