package com.taldarix.nightfront.update

import java.nio.file.Path

/**
 * Inspects a downloaded install package's Authenticode signature.
 */
interface SignatureVerifier {
    /**
     * Reports the signature of [file]: the status plus the signer certificate subject/issuer and key
     * usages. Throws [java.io.IOException] when the inspection itself cannot be performed (timed out,
     * unparsable output).
     */
    fun verify(file: Path): SignatureInfo
}
