/*
 * Computes the SHA-256 of a byte array as lowercase hex, two digits per byte.
 */
package com.taldarix.nightfront.store

import java.security.MessageDigest

object HexDigests {
    fun hexSha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
            "%02x".format(it) }

}
