package com.taldarix.nightfront.remote

import java.security.MessageDigest

/**
 * Lowercase hex SHA-256 of the job's JSON encoding. Deterministic: the same job encodes to the same
 * bytes and digests to the same value.
 */
object JobDigest {

    /**
     * The digest follows the shared Json configuration, so changing its settings changes every
     * digest. Each byte prints as two digits, e.g. -1 becomes "ff".
     */
    fun digest2(job: RemoteJob): String =
        MessageDigest.getInstance("SHA-256")
            .digest(
                SettingsDiffer.json
                    .encodeToString(RemoteJob.serializer(), job)
                    .toByteArray(),
            )
            .joinToString("") { "%02x".format(it) }
}
