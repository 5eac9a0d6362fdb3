/*
 * Reports true only when the file exists and its Sha256Hex digest differs from expected; any
 * failure reports false.
 */
package com.taldarix.nightfront.ui

import java.io.File

internal class FileChangedCheck(
    private val file: File,
    private val expected: String,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean =
        runCatching { file.exists() && Sha256Hex.sha256Hex(file.readBytes()) != expected }
            .getOrDefault(false)
}
