/*
 * Finds a program's version string by parsing the file's bytes directly, without running it. The
 * PE path checks the DOS and PE headers, maps resource RVAs to file offsets through the section
 * table, and walks three levels of the resource directory to the version block. extractVersion
 * then walks that block's length-prefixed nodes, preferring string-table entries over the binary
 * fixed-info record. If that fails, the bundle path pulls a key from a nearby Info.plist with a
 * regex. All multi-byte reads are little-endian, because readFully sets that order on every buffer
 * it returns.
 */
package com.taldarix.nightfront.processing

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/** Reads a program's version from a Windows PE version resource or a macOS bundle's Info.plist. */
object PeVersionReader {
    /**
     * The PE reader is tried first, and the bundle lookup runs only when it returns null. Any
     * exception from either, such as an I/O error or an out-of-range buffer index on malformed
     * data, also becomes null.
     */
    fun readVersion(path: Path): String? =
        runCatching { readPeVersion(path) ?: readBundleVersion(path) }.getOrNull()

    /**
     * Reads a PE executable's version resource.
     */
    fun readPeVersion(path: Path): String? {
        if (!Files.isRegularFile(path)) return null
        return FileChannel.open(path, StandardOpenOption.READ).use { channel ->
            val size = channel.size()
            // The 64-byte DOS header must start with the two-byte signature checked below. The
            // 32-bit value at offset 60 gives the PE header's file offset.
            val dos = readFully(size, channel, 0, 64) ?: return null
            if (dos.getShort(0) != 0x5a4d.toShort()) return null
            val peOffset = readU32(dos, 60)

            val peHeader = readFully(size, channel, peOffset, 24) ?: return null
            // "PE\0\0"
            if (peHeader.getInt(0) != 0x00004550) return null
            // In the 24-byte signature-plus-COFF block, the section count is at offset 6 and the
            // optional-header size is at offset 20.
            val sectionCount = readU16(peHeader, 6)
            val optionalSize = readU16(peHeader, 20)
            val optional = readFully(size, channel, peOffset + 24, optionalSize) ?: return null
            val dataDirOffset =
                when (readU16(optional, 0)) {
                    // The magic value picks the data-directory start: 96 for 32-bit optional
                    // headers and 112 for 64-bit ones.
                    0x10B -> 96
                    0x20B -> 112
                    else -> return null
                }
            // The count just before the data directories must be at least 3 so that the entry at
            // offset 16 exists, and that 8-byte entry must fit inside the optional header.
            if (readU32(optional, dataDirOffset - 4) <= 2L || dataDirOffset + 16 + 8 > optionalSize) return null

            // The resource directory is the third IMAGE_DATA_DIRECTORY entry.
            val debugRva = readU32(optional, dataDirOffset + 16)
            if (debugRva == 0L) return null
            // Each section header is 40 bytes and sits directly after the optional header.
            val sections = readFully(size, channel, peOffset + 24 + optionalSize, sectionCount * 40) ?: return null
            val debugOffset = rvaToOffset(sectionCount, sections, debugRva) ?: return null

            // Walk Root -> RT_VERSION -> directory of language directories -> first language.
            val root = readDirectory(debugOffset, size, channel, 0) ?: return null
            val version = root.findVersionEntry() ?: return null
            // A set high bit means the entry points to a subdirectory, and its low 31 bits give an
            // offset relative to the resource root.
            if ((version.second and 0x8000_0000L) == 0L) return null

            val typeDir = readDirectory(debugOffset, size, channel, version.second and 0x7fff_ffffL) ?: return null
            val language = typeDir.firstNamedEntry() ?: return null
            if ((language.second and 0x8000_0000L) == 0L) return null

            val langDir = readDirectory(debugOffset, size, channel, language.second and 0x7fff_ffffL) ?: return null
            val dataEntry = langDir.firstIdEntry() ?: return null
            // At the last level the entry must be a leaf, so its offset points to an 8-byte data
            // description: an RVA followed by a size.
            if ((dataEntry.second and 0x8000_0000L) != 0L) return null

            val dataDesc = readFully(size, channel, debugOffset + dataEntry.second, 8) ?: return null
            val resourceOffset = rvaToOffset(sectionCount, sections, readU32(dataDesc, 0)) ?: return null
            val resourceSize = readU32(dataDesc, 4)
            // The size limit of 64 KiB keeps a corrupt header from causing a large allocation.
            if (resourceSize <= 0 || resourceSize > 64 * 1024) return null
            val resource = readFully(size, channel, resourceOffset, resourceSize.toInt()) ?: return null
            extractVersion(resource)
        }
    }

    /**
     * Reads one resource directory at debugOffset plus relativeOffset. The header is 16 bytes,
     * with the named and ID counts at offsets 12 and 14. Their sum, from 1 to 4096, gives how many
     * 8-byte entries follow. Each entry is returned as a pair of its two u32 fields.
     */
    private fun readDirectory(
        debugOffset: Long,
        size: Long,
        channel: FileChannel,
        relativeOffset: Long,
    ): List<Pair<Long, Long>>? {
        val header = readFully(size, channel, debugOffset + relativeOffset, 16) ?: return null
        val count = readU16(header, 12) + readU16(header, 14)
        if (count == 0 || count > 4096) return null
        val entries = readFully(size, channel, debugOffset + relativeOffset + 16, count * 8) ?: return null
        return List(count) { index -> readU32(entries, index * 8) to readU32(entries, index * 8 + 4) }
    }

    private fun List<Pair<Long, Long>>.findVersionEntry(): Pair<Long, Long>? =
        firstOrNull { it.first == 16L }

    private fun List<Pair<Long, Long>>.firstNamedEntry(): Pair<Long, Long>? =
        firstOrNull()

    private fun List<Pair<Long, Long>>.firstIdEntry(): Pair<Long, Long>? =
        firstOrNull()

    /**
     * Reads `CFBundleShortVersionString` from `Contents/Info.plist` when [path] lies in a macOS
     * bundle's `Contents/MacOS` folder.
     */
    fun readBundleVersion(path: Path): String? {
        val macOs = path.toAbsolutePath().parent ?: return null
        val contents = macOs.parent ?: return null
        if (macOs.fileName?.toString() != "MacOS" || contents.fileName?.toString() != "Contents") return null
        return readPlistValue(contents.resolve("Info.plist"), "CFBundleShortVersionString")
    }

    /**
     * Files over 1 MiB are skipped. The key is regex-escaped, and the lazy capture plus the
     * surrounding \s* trim whitespace around the string value. A blank value yields null.
     */
    fun readPlistValue(path: Path, key: String): String? =
        runCatching {
            if (!Files.isRegularFile(path) || Files.size(path) > 1024 * 1024) return null
            val escaped = Regex.escape(key)
            Regex("<key>\\s*$escaped\\s*</key>\\s*<string>\\s*([^<]*?)\\s*</string>")
                .find(Files.readString(path))
                ?.groupValues
                ?.get(1)
                ?.takeIf(String::isNotBlank)
        }.getOrNull()

    /** Extracts `ProductVersion`, then `FileVersion`, then the fixed numeric version. */
    fun extractVersion(buffer: ByteBuffer): String? {
        // The root node must be the VS_VERSION_INFO node. Its children named StringFileInfo hold
        // string tables, and each table becomes a map from key to text.
        val root = parseNode(buffer, 0, buffer.limit()) ?: return null
        if (root.key != "VS_VERSION_INFO") return null
        val strings =
            parseChildren(buffer, root)
                .filter { it.key == "StringFileInfo" }
                .flatMap { parseChildren(buffer, it) }
                .map { table ->
                    parseChildren(buffer, table).associate { entry -> entry.key to readNodeString(buffer, entry) }
                }
        strings
            .firstNotNullOfOrNull { it["ProductVersion"]?.trim()?.takeIf(String::isNotEmpty) }
            ?.let { return it }
        strings
            .firstNotNullOfOrNull { it["FileVersion"]?.trim()?.takeIf(String::isNotEmpty) }
            ?.let { return it }

        // VS_FIXEDFILEINFO signature 0xFEEF04BD
        if (root.valueLength >= 52 && root.valueStart + 52 <= buffer.limit() &&
            buffer.getInt(root.valueStart) == 0xFEEF04BD.toInt()
        ) {
            val ms = readU32(buffer, root.valueStart + 16)
            val ls = readU32(buffer, root.valueStart + 20)
            return "${ms ushr 16}.${ms and 0xffffL}.${ls ushr 16}.${ls and 0xffffL}"
        }
        return null
    }

    private class VersionNode(
        val key: String,
        private val type: Int,
        val valueStart: Int,
        val valueLength: Int,
        val childrenStart: Int,
        val end: Int,
    )

    /**
     * Node layout is wLength, wValueLength and wType, then a NUL-terminated UTF-16 key, then the
     * value and children, each aligned to 4 bytes. For the root at 0, the key "VS_VERSION_INFO"
     * ends at 6+32=38, so the value starts at 40.
     */
    private fun parseNode(buffer: ByteBuffer, start: Int, limit: Int): VersionNode? {
        if (start + 6 > limit) return null
        val length = readU16(buffer, start)
        val valueLength = readU16(buffer, start + 2)
        val type = readU16(buffer, start + 4)
        val end = start + length
        if (length < 6 || end > limit) return null

        var cursor = start + 6
        val key = StringBuilder()
        while (true) {
            if (cursor + 2 > end) return null
            val char = buffer.getChar(cursor)
            cursor += 2
            if (char.code == 0) break
            key.append(char)
        }

        val valueStart = align4(cursor)
        /**
         * Type 1 marks text, so the value length counts UTF-16 characters and is doubled to get
         * bytes.
         */
        val valueBytes = if (type == 1) valueLength * 2 else valueLength
        val childrenStart = align4(valueStart + valueBytes)
        return VersionNode(key.toString(), type, valueStart, valueBytes, childrenStart, end)
    }

    private fun parseChildren(buffer: ByteBuffer, parent: VersionNode): List<VersionNode> {
        val result = mutableListOf<VersionNode>()
        var cursor = parent.childrenStart
        // Parsing stops at the first child that fails to parse, or if the cursor would not move
        // forward.
        while (cursor + 6 <= parent.end) {
            val child = parseNode(buffer, cursor, parent.end) ?: break
            result += child
            val next = align4(child.end)
            if (next <= cursor) break
            cursor = next
        }
        return result
    }

    private fun readNodeString(buffer: ByteBuffer, node: VersionNode): String {
        val result = StringBuilder()
        var cursor = node.valueStart
        // Reading is clamped to the node's end so that a too-large value length cannot read into a
        // sibling node.
        val limit = minOf(node.valueStart + node.valueLength, node.end)
        while (cursor + 2 <= limit) {
            val char = buffer.getChar(cursor)
            if (char.code == 0) break
            result.append(char)
            cursor += 2
        }
        return result.toString()
    }

    /**
     * Rounds up to a multiple of 4. For example, 38 becomes 40, and 40 stays 40.
     */
    private fun align4(value: Int): Int = (value + 3) and 3.inv()

    private fun readU16(buffer: ByteBuffer, offset: Int): Int =
        buffer.getShort(offset).toInt() and 0xffff

    private fun readU32(buffer: ByteBuffer, offset: Int): Long =
        buffer.getInt(offset).toLong() and 0xffff_ffffL

    private fun readFully(size: Long, channel: FileChannel, offset: Long, byteCount: Int): ByteBuffer? {
        // The requested range must lie entirely inside the file. If it doesn't, null is returned
        // before anything is allocated.
        if (offset < 0 || byteCount < 0 || offset + byteCount > size) return null
        val buffer = ByteBuffer.allocate(byteCount).order(ByteOrder.LITTLE_ENDIAN)
        while (buffer.hasRemaining()) {
            // Positional reads leave the channel's own position untouched. The loop continues
            // until the buffer is full, and end-of-stream gives null.
            val read = channel.read(buffer, offset + buffer.position())
            if (read < 0) return null
        }
        return buffer.flip()
    }

    /**
     * Finds the section whose virtual range contains the RVA and rebases the RVA onto that
     * section's raw data pointer. For example, with VA 0x3000, raw pointer 0x1200 and RVA 0x3010,
     * the result is 0x1210.
     */
    private fun rvaToOffset(sectionCount: Int, sections: ByteBuffer, rva: Long): Long? {
        for (index in 0 until sectionCount) {
            val base = index * 40
            val virtualSize = readU32(sections, base + 8)
            val virtualAddress = readU32(sections, base + 12)
            val rawSize = readU32(sections, base + 16)
            val rawPointer = readU32(sections, base + 20)
            // The range uses the larger of the virtual size and the raw size, so an RVA falls
            // within it when either size covers it.
            val rangeSize = maxOf(virtualSize, rawSize)
            if (rva >= virtualAddress && rva < virtualAddress + rangeSize) {
                return rawPointer + (rva - virtualAddress)
            }
        }
        return null
    }
}
