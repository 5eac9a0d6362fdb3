package com.taldarix.nightfront.update

import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/**
 * Fetches a [ManifestInstaller] to `directory` and keeps it only once
 * its bytes have checked out.
 *
 * The stream is capped at the entry's declared size: once the bytes read
 * pass it, the read stops and the file is deleted. The SHA-256 is computed
 * while the bytes stream to disk, in the same pass, so the file is never
 * read twice. Every failure (fetch, length, hash) tries to delete the
 * partial file before the refusal is returned.
 */
class ReleaseSource(private val fetcher: StreamFetcher) {
    companion object {
        /** The file's name must be tame: letters, digits, dot, underscore,
         *  dash. It builds a path on this machine, so separators and
         *  `.`/`..` are never accepted. */
        private val NAME_PATTERN = Regex("^[A-Za-z0-9._-]+$")

        /** The file's name is the last segment of [url], checked against
         *  [NAME_PATTERN]; null when there isn't one in that shape (a
         *  broken manifest URL does not get a download started). */
        fun fileNameFrom(url: String): String? {
            val path = runCatching { URI(url).path }.getOrNull() ?: return null
            val name = path.substringAfterLast('/')
            // The pattern alone admits "." and "..", so they are refused here. A URL ending in '/'
            // leaves an empty name.
            return name.takeIf { it.isNotEmpty() && NAME_PATTERN.matches(it) && it != "." && it != ".." }
        }

        /** Checks an already downloaded [file] against [installer]'s size
         *  and SHA-256: null when it matches, otherwise the reason it is
         *  refused. */
        fun checkDownloaded(file: Path, installer: ManifestInstaller): String? {
            try {
                if (!Files.isRegularFile(file)) {
                    return "The downloaded installer is no longer there. Nothing was installed."
                }
                // A wrong length is refused before any bytes are hashed.
                if (Files.size(file) != installer.size) {
                    return "The downloaded installer is not the size the release lists. Nothing was installed."
                }
                val digest = MessageDigest.getInstance("SHA-256")
                Files.newInputStream(file).use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                    }
                }
                // Each of the 32 digest bytes becomes two lowercase hex digits, 64 characters in
                // all. A byte of -1 formats as "ff".
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                // Lowercased again because the installer may not have come through the parser.
                if (actual != installer.sha256.lowercase()) {
                    return "The downloaded installer's SHA-256 does not match the release's. Nothing was installed."
                }
                return null
            } catch (e: IOException) {
                // The exception message may be null. The text is capped at 400 characters.
                return "The downloaded installer could not be read (${e::class.simpleName}: ${e.message.orEmpty()}). Nothing was installed.".take(400)
            }
        }
    }

    fun stage(installer: ManifestInstaller, directory: Path): ManifestResult {
        val name = fileNameFrom(installer.url)
            ?: return ManifestResult.Refused("The installer link has no file name: ${installer.url}")
        // The name passed NAME_PATTERN, so it cannot leave `directory`. A file of the same name is
        // overwritten.
        val target = directory.resolve(name)
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L

        // An I/O failure while fetching or writing refuses the download
        // with its reason instead of propagating, and removes the partial file.
        try {
            Files.createDirectories(directory)
            fetcher.open(installer.url).use { input ->
                Files.newOutputStream(target).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The count is checked before hashing or writing, so the crossing chunk is
                        // dropped. With size 100 and reads of 64 and 64, total is 128, and only 64
                        // bytes reach the file.
                        if (total > installer.size) break // the fence: stop reading
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
        } catch (e: IOException) {
            // A failed delete must not hide the download's own reason.
            runCatching { Files.deleteIfExists(target) }
            return ManifestResult.Refused("The download failed (${e::class.simpleName}: ${e.message.orEmpty()}). Nothing was installed.".take(400))
        }

        // This also catches a stream that ended short. Size 0 passes with an empty body and is
        // then judged by its hash.
        if (total != installer.size) {
            runCatching { Files.deleteIfExists(target) }
            // Reading stopped at the fence, so the real length is unknown past it.
            val shown = if (total > installer.size) "more than ${installer.size}" else "$total"
            return ManifestResult.Refused("The download is the wrong size ($shown bytes, expected ${installer.size}). Nothing was installed.")
        }
        // The digest covers the whole file only once total equals size.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        if (actual != installer.sha256.lowercase()) {
            runCatching { Files.deleteIfExists(target) }
            return ManifestResult.Refused("The download's SHA-256 does not match the release's. Nothing was installed.")
        }
        return ManifestResult.Verified(target)
    }
}
