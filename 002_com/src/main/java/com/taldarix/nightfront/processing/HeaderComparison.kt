package com.taldarix.nightfront.processing

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/** Compares the FITS header keywords of two frames. */
object HeaderComparison {
    /** The uppercased header keywords of the FITS file at [path]; a header that cannot be read throws. */
    fun readKeywords(path: Path): Map<String, String> =
        Files.newInputStream(path).use { stream ->
            when (val result = FitsHeaderReader.read(stream)) {
                is HeaderResult.Ok -> result.header.keywords
                is HeaderResult.Failed -> throw IOException("$path: ${result.reason}")
            }
        }

    /** How many of [reference]'s keywords [candidate] lacks or holds with another value. */
    fun countMismatches(reference: Map<String, String>, candidate: Map<String, String>): Int =
        reference.count { (keyword, value) -> candidate[keyword] != value }
}
