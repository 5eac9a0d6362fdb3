package com.taldarix.nightfront.remote.server

import java.security.SecureRandom
import java.util.Base64

/**
 * The shared bearer secret: 32 random bytes, base64url-encoded with no padding.
 */
object TokenGenerator {
    fun newToken(random: SecureRandom = SecureRandom()): String {
        val bytes = ByteArray(32)
        random.nextBytes(bytes)
        // 32 bytes encode to 43 URL-safe characters. This fits in a header without escaping.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
}
