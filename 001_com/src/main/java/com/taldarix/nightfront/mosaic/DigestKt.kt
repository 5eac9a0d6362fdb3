package com.taldarix.nightfront.mosaic

import java.security.MessageDigest

/**
 * Hex SHA-256 of the given bytes.
 */
fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(it) }
