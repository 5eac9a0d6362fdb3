package com.taldarix.nightfront.processing

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

object SirilSequenceParser {

    fun parseFile(path: Path): SeqResult {
        val text = try {
            Files.readString(path)
        } catch (e: IOException) {
            return SeqResult.Failed("cannot read ${path.fileName}: ${e.message ?: e.javaClass.simpleName}")
        } catch (e: RuntimeException) {
            return SeqResult.Failed(
                "cannot read ${path.fileName}: ${e.message ?: e.javaClass.simpleName}",
            )
        }
        return parse(text!!)
    }

    fun parse(text: String): SeqResult {
        var sequenceName: String? = null
        var declaredFrameCount: Int? = null
        var declaredSelectedCount: Int? = null
        var referencePosition: Int? = null
        var sawHeader = false
        val frames = ArrayList<SeqFrameEntry>()
        // Per-layer, per-frame weighted FWHM from the `R` lines.
        val registrationByLayer = sortedMapOf<Int, MutableList<Double?>>()

        for (rawLine in text.lineSequence()) {
            val line = rawLine.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            when (line.first()) {
                'S' -> if (!sawHeader) {
                    sawHeader = true
                    val nameMatch = Regex("'([^']*)'").find(line)
                    sequenceName = nameMatch?.groupValues?.get(1)
                    // Numbers are read only after the closing quote, so digits inside the name are
                    // never counted.
                    val numbers = (if (nameMatch != null) line.substring(nameMatch.range.last + 1) else line.drop(1))
                        .trim().split(Regex("\\s+")).mapNotNull(String::toIntOrNull)
                    // Non-integer tokens are dropped before indexing. For example, "S 'm' 1 20 18
                    // 0 3" gives [1,20,18,0,3], which yields 20 frames, 18 selected and reference
                    // 3.
                    declaredFrameCount = numbers.getOrNull(1)
                    declaredSelectedCount = numbers.getOrNull(2)
                    referencePosition = numbers.getOrNull(4)
                }
                'I' -> {
                    val fields = line.split(Regex("\\s+"))
                    val filenum = fields.getOrNull(1)?.toIntOrNull()
                        ?: return SeqResult.Failed("frame line ${frames.size + 1} states no file number: '$line'")
                    // A missing or non-numeric inclusion field counts as included; only 0
                    // excludes.
                    val included = fields.getOrNull(2)?.toIntOrNull()?.let { it != 0 } ?: true
                    frames += SeqFrameEntry(position = frames.size + 1, fileIndex = filenum, included = included)
                }
                'R' -> {
                    val fields = line.split(Regex("\\s+"))
                    // The layer number follows the `R` in the same token.
                    val layerToken = fields[0].drop(1)
                    // A bare R or a non-digit suffix skips the line.
                    val layer = layerToken.takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
                        ?.toIntOrNull() ?: continue
                    // An FWHM that is missing, non-finite or not positive is stored as null, so
                    // the slot still advances the count.
                    registrationByLayer.getOrPut(layer) { ArrayList() } +=
                        fields.getOrNull(2)?.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0 }
                }
            }
        }
        if (!sawHeader) return SeqResult.Failed("not a Siril sequence file (no 'S' header line)")
        if (frames.isEmpty()) return SeqResult.Failed("the sequence names no frames")
        // The header position is treated as 0-based: 3 becomes 4, and a negative value becomes
        // null.
        val referenceOneBased = referencePosition?.takeIf { it >= 0 }?.plus(1)
        // Entries without a usable FWHM stay null in the lists.
        @Suppress("UNCHECKED_CAST")
        val weightedFwhmByLayer = registrationByLayer.mapValues { it.value.toList() } as Map<Int, List<Double>>
        return SeqResult.Ok(
            SirilSequence(
                name = sequenceName,
                declaredFrameCount = declaredFrameCount,
                declaredSelectedCount = declaredSelectedCount,
                referencePosition = referenceOneBased,
                frames = frames,
                weightedFwhmByLayer = weightedFwhmByLayer,
            )
        )
    }
}
