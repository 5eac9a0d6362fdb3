package com.taldarix.nightfront.update

/**
 * An Authenticode signature inspection as reported by PowerShell: the status [status] (e.g. "Valid",
 * "HashMismatch", "NotSigned"), the signer certificate [subject] and [issuer], and the signer
 * certificate's enhanced key usage OIDs [ekus] (each `EKU=` line's value, in order; null when none was
 * reported).
 */
data class SignatureInfo(val status: String, val subject: String?, val issuer: String?, val ekus: List<String>?)
