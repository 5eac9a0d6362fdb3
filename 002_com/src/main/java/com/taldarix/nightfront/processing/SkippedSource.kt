/*
 * Pairs a source path, kept private, with a marker string.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Path

data class SkippedSource(private val source: Path, val marker: String)
