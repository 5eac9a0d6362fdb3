package com.taldarix.nightfront.processing

import com.taldarix.nightfront.processing.PixInsightScriptWriter.MasterKeyword
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Locale

/**
 * Writes keywords into the primary header of an existing FITS file.
 *
 * - a keyword that already exists is **replaced**: its old card is dropped
 *   and the new card is written after the remaining cards;
 * - any other keyword is **appended** after the last existing card,
 *   before `END`;
 * - if the grown header needs another 2880-byte block, the file is
 *   **rewritten** with the new header and the data copied unchanged.
 *
 * Cards are written as `KEYWORD= value / comment`, with the key trimmed
 * and upper-cased.
 */
internal object FitsHeaderWriter {
    /**
     * Replaces matching keywords and appends the rest into the header of
     * the FITS at [path]. Returns a one-line summary for the user-facing
     * log (replaced vs appended counts, plus whether the header grew).
     * [keywords] must not be empty.
     */
    fun writeKeywords(path: Path, keywords: List<MasterKeyword>): String {
        // Checked before the file is opened, so an empty call never reads or rewrites it.
        require(keywords.isNotEmpty()) { "no keywords to write" }
        val existing = readHeader(path)

        val replaceNames =
            keywords.mapTo(linkedSetOf()) {
                // Names are normalised the same way as existing card names and formatCard output,
                // so "exptime " matches an EXPTIME card.
                it.name.trim().uppercase(Locale.ROOT)
            }
        // Existing cards for the keywords being written are dropped here
        // and written again at the end; the dropped names give the
        // replaced count.
        val replaced = mutableSetOf<String>()
        val kept =
            existing.cards.filterNot { card ->
                val name =
                    card.substring(0, 8).trim().uppercase(Locale.ROOT)
                (name in replaceNames).also { if (it) replaced += name }
            }
        val newCards = keywords.map { formatCard(it) }
        val updated = kept + newCards

        // The full header is `updated` + END, 36 cards per 2880-byte block.
        val neededBlocks =
            ((updated.size + 1) + 36 - 1) /
                36
        // The header never shrinks. With fewer cards it keeps the old block count and pads with
        // blanks, so the data offset stays put. For example, 70 cards plus END fit in 2 blocks,
        // while 72 plus END need 3.
        val newHeaderBytes =
            renderHeader(updated, maxOf(neededBlocks, existing.blocks))

        if (neededBlocks <= existing.blocks) {
            // In-place: every card is 80 bytes, the header keeps its
            // block count, and the data offset is unchanged.
            RandomAccessFile(path.toFile(), "rw").use { file ->
                file.seek(0L)
                file.write(newHeaderBytes)
            }
        } else {
            // The old header fills existing.blocks × 2880 bytes from offset 0, and the data starts
            // right after it. With 2 old blocks, the copy starts at byte 5760.
            replaceHeader(path, newHeaderBytes, existing.blocks.toLong() * 2880)
        }

        // Each name in replaced matched at least one old card, so every other new card counts as
        // an addition.
        val appended = newCards.size - replaced.size
        val grew =
            neededBlocks > existing.blocks
        val growth = if (grew) {
            " (header grown by ${neededBlocks - existing.blocks} block)"
        } else {
            ""
        }
        return "replaced ${replaced.size}, appended $appended keyword(s)$growth"
    }

    /**
     * Quotes a value source for a FITS card: numeric tokens
     * (incl. `E`/`D` exponents; `TRUE`/`FALSE` are *not* numbers and get
     * quoted) go unquoted and trimmed, everything else becomes a
     * single-quoted string with embedded quotes doubled. Blank input
     * yields `''`.
     */
    fun quoteValue(source: String): String {
        // Only the number test uses the trimmed text. A quoted string keeps its own spaces, so "
        // it's " becomes "' it''s '".
        val trimmed = source.trim()
        return if (NUMBER_TOKEN.matches(trimmed)) {
            trimmed
        } else {
            "'${source.replace("'", "''")}'"
        }
    }

    private class FitsHeader(val cards: List<String>, val blocks: Int)

    private fun readHeader(path: Path): FitsHeader {
        Files.newInputStream(path).use { input ->
            val block = ByteArray(2880)
            val cards = mutableListOf<String>()
            var blocks = 0
            var sawSimple = false
            while (true) {
                var filled = 0
                // read may return fewer bytes than asked, so keep reading until the block is full
                // or the stream ends.
                while (filled < 2880) {
                    val read = input.read(block, filled, 2880 - filled)
                    if (read < 0) break
                    filled += read
                }
                if (filled != 2880) {
                    throw IllegalArgumentException(
                        "not a FITS file (truncated header): ${path.fileName}"
                    )
                }
                blocks++
                repeat(36) {
                    val card =
                        String(block, it * 80, 80,
                            Charsets.US_ASCII)
                    val name =
                        card.substring(0, 8).trim().uppercase(Locale.ROOT)
                    // Only the very first card is checked; its name must be SIMPLE.
                    if (!sawSimple) {
                        require(name == "SIMPLE") {
                            "not a FITS file (no SIMPLE card): ${path.fileName}"
                        }
                        sawSimple = true
                    }
                    // END itself is not stored, and the rest of its block is padding and is
                    // skipped. blocks includes the END block, so it is the header size in blocks.
                    if (name == "END") {
                        return FitsHeader(cards, blocks)
                    }
                    cards += card
                }
            }
        }
    }

    private fun formatCard(keyword: MasterKeyword): String {
        val name = keyword.name.trim().uppercase(Locale.ROOT)
        // The keyword field is 8 columns wide, and an empty name is rejected.
        require(name.length in 1..8) {
            "FITS keyword must be 1-8 characters: '$name'"
        }
        val valuePart = "${name.padEnd(8)}= ${keyword.value}"
        require(valuePart.length <= 80) {
            "card for $name cannot fit its value in " +
                "80 columns (${valuePart.length})"
        }
        val withComment =
            if (keyword.comment.isBlank()) {
                valuePart
            } else {
                // The 3 is for " / ". For example, a 30-character value part leaves 47 columns, so
                // the comment is cut to 47 characters and the card is exactly 80.
                val room = 80 - valuePart.length - 3
                if (room <=
                    0
                ) {
                    valuePart
                } else {
                    "$valuePart / ${keyword.comment.take(room)}"
                }
            }
        return withComment.padEnd(80)
    }

    private fun renderHeader(cards: List<String>, blocks: Int): ByteArray {
        val buffer = StringBuilder(blocks * 2880)
        cards.forEach { buffer.append(it.padEnd(80)) }
        buffer.append("END".padEnd(80))
        var blank = ' '
        // Header fill is ASCII spaces up to the block boundary.
        while (buffer.length < blocks * 2880) {
            buffer.append(blank)
        }
        // This fails if the cards plus END need more bytes than the given block count.
        check(buffer.length == blocks * 2880) {
            "header render overflowed its blocks"
        }
        return buffer.toString().toByteArray(Charsets.US_ASCII)
    }

    /**
     * Rewrites [path] with [newHeaderBytes] in place of the old
     * header's [oldHeaderBytes] — the data is copied unchanged —
     * via a sibling temp file that is then moved over the original,
     * so a failure while writing leaves the original file untouched.
     */
    private fun replaceHeader(path: Path, newHeaderBytes: ByteArray, oldHeaderBytes: Long) {
        // The temp file is created in the same directory, so the move replaces the original within
        // one file system.
        val temp = Files.createTempFile(path.parent, path.fileName.toString(), ".nfhdr")
        try {
            Files.newOutputStream(temp).use { output ->
                output.write(newHeaderBytes)
                Files.newInputStream(path).use { input ->
                    var toSkip = oldHeaderBytes
                    while (toSkip > 0) {
                        // skip may skip fewer bytes than requested, so loop until the whole old
                        // header is passed.
                        toSkip -= input.skip(toSkip)
                    }
                    input.copyTo(output)
                }
            }
            Files.move(
                temp,
                path,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move the temp file no longer exists, so this only removes a
            // leftover after a failure.
            Files.deleteIfExists(temp)
        }
    }

    /**
     * Matches integers, decimals and leading-dot forms with an optional E or D exponent. "TRUE",
     * "1.2.3" and "" do not match.
     */
    private val NUMBER_TOKEN =
        Regex("""[+-]?(\d+(\.\d*)?|\.\d+)([eEdD][+-]?\d+)?""")
}
