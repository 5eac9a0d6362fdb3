package com.taldarix.nightfront.model

import java.net.InetAddress
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * Resolves this computer's host name, and the host label, computer id and
 * shared-store name that key its per-computer files.
 */
internal object HostIdentity {
    /**
     * Computed once per process. A rename while running is not seen.
     */
    private val hostnameFallback: String by lazy { resolveHostname() }
    private val sanitizedHostname: String by lazy { hostnameFallback.sanitizeSlug() }

    /**
     * Reads `COMPUTERNAME` then `HOSTNAME` from the environment via the injectable
     * [lookup] seam. Returns the first non-blank value, null when neither is set.
     */
    fun getEnvHostname(lookup: (String) -> String? = System::getenv): String? =
        listOf("COMPUTERNAME", "HOSTNAME")
            .firstNotNullOfOrNull { variable -> lookup(variable)?.takeIf { value -> value.isNotBlank() } }

    /** The environment's host name, else [etc], else [os], else `"host"`; failures of [etc] and [os] count as no value. */
    fun resolveHostname(
        lookup: (String) -> String? = System::getenv,
        etc: () -> String? = { readEtcHostname() },
        os: () -> String? = { getComputerName() },
    ): String = getEnvHostname(lookup)
        ?: runCatching { etc() }.getOrNull()?.takeIf { value -> value.isNotBlank() }
        ?: runCatching { os() }.getOrNull()?.takeIf { value -> value.isNotBlank() }
        ?: "host"

    fun getComputerName(): String? {
        // macOS: ask scutil for the ComputerName first
        if (System.getProperty("os.name").orEmpty().startsWith("Mac", ignoreCase = true)) {
            runWithTimeout(::runScutilComputerName)?.takeIf { it.isNotBlank() }?.let { return it }
        }

        // Fallback: the local host name
        return runWithTimeout(::lookupLocalHostName)?.takeIf { it.isNotBlank() }
    }

    // Runs the block on a daemon thread and waits at most two seconds for its result.
    private fun runWithTimeout(block: () -> String?): String? {
        val result = AtomicReference<String?>(null)
        // Exceptions thrown by block leave the result null.
        val t = Thread({ result.set(runCatching { block() }.getOrNull()) }, "NightFront-hostname").apply {
            // Daemon, so a hung lookup left behind after the timeout cannot keep the JVM alive.
            isDaemon = true
            start()
        }
        // After two seconds without a result this returns null. A late result from the
        // still-running thread is never read.
        t.join(2_000)
        return result.get()
    }

    private fun runScutilComputerName(): String? {
        val process = ProcessBuilder("scutil", "--get", "ComputerName")
            .redirectErrorStream(true)
            .start()
        try {
            return process.inputStream.bufferedReader().readLine()?.trim()
        } finally {
            // Killed after the first line is read, so a lingering scutil never outlives the call.
            process.destroyForcibly()
        }
    }

    private fun lookupLocalHostName(): String? = InetAddress.getLocalHost().hostName?.trim()

    /** Computer name with the NightFront fallback chain, resolved once and cached. */
    fun getResolvedHostname(): String = hostnameFallback

    fun String.sanitizeSlug(): String {
        val cleaned = trim()
            .lowercase()
            .map { char -> if (char in 'a'..'z' || char in '0'..'9' || char == '-' || char == '_') char else '_' }
            .joinToString(separator = "")
            .take(64)
        // Input that trims to nothing gives "host". "My PC.local" gives "my_pc_local".
        return if (cleaned.isEmpty()) "host" else cleaned
    }

    /**
     * Returns the host label that prefixes this computer's per-computer files:
     * the computer name sanitized with [sanitizeSlug] and shortened to 57
     * characters, followed by `-` and the six-character short form of the
     * computer id kept in [path]. The name query is injectable ([lookup], [etc]).
     * When no computer id can be read or kept, the bare name is used and [warn]
     * names the reason.
     */
    fun buildHostLabel(
        path: Path = getConfigDir(),
        lookup: (String) -> String? = System::getenv,
        etc: () -> String? = { readEtcHostname() },
        warn: (String) -> Unit = { hostIdentityLog.warn(it) },
    ): String {
        // Unlike resolveHostname, the OS query is not consulted, and an exception from etc is not
        // caught.
        val name = getEnvHostname(lookup)
            ?: etc()?.takeIf { it.isNotBlank() }
            ?: "host"
        // 57 leaves room for "-" plus the six-character id, so the label is at most 64 characters,
        // the limit readSlugFile and pickNewestSlug accept. A 70-character name gives 57
        // characters + "-a1b2c3" = 64.
        val sanitized = name.sanitizeSlug().take(64 - 7)
        val computerId = loadOrCreateComputerId(path, warn)
        return if (computerId == null) sanitized else "$sanitized-$computerId"
    }

    /**
     * Returns this computer's short-id from the UUID file at [path]/computer-id,
     * creating the file with a fresh UUID on first use. A new file is published
     * through a sibling temp file and a hard link, so when another process wrote
     * it first, that process's id is read back instead. A file that exists but
     * holds no UUID is overwritten with a fresh one. Every failure returns null
     * and reports the reason through [warn].
     */
    fun loadOrCreateComputerId(path: Path, warn: (String) -> Unit): String? {
        val idFile = path.resolve("computer-id")
        return try {
            readComputerId(idFile)?.let { return it }

            Files.createDirectories(path)
            val fresh = UUID.randomUUID().toString()
            // Checked again because another process may have published the file since the first
            // read. Its id is adopted if it now parses.
            if (Files.exists(idFile)) {
                readComputerId(idFile)?.let { return it }

                // Exists but carries no UUID: overwrite it in place.
                warn("$idFile holds no computer id; a new one replaces it.")
                // Without CREATE, a file deleted since the check throws and ends in the null
                // result below.
                Files.writeString(
                    idFile,
                    fresh + "\n",
                    StandardCharsets.UTF_8,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                )
                return shortenId(fresh)
            }

            try {
                writeFileAtomically(idFile, fresh + "\n")
                shortenId(fresh)
            } catch (exception: FileAlreadyExistsException) {
                // Published by another process after the reads above: adopt its id.
                readComputerId(idFile) ?: run {
                    warn("$idFile was written by another process but holds no computer id; this run's files carry the computer name alone.")
                    null
                }
            }
        } catch (exception: Exception) {
            warn(
                "The computer id in $idFile could not be read or kept (${exception.javaClass.simpleName}: ${exception.message}); " +
                    "per-computer files carry the computer name alone.",
            )
            null
        }
    }

    /** The short-id of the UUID stored at [path], or null when the file is absent or holds no UUID. */
    private fun readComputerId(path: Path): String? {
        if (!Files.isRegularFile(path)) return null
        val text = Files.readString(path, StandardCharsets.UTF_8)
        // Strips a leading byte-order mark that an editor may add, which UUID.fromString would
        // reject.
        val id = text.trim().removePrefix("\uFEFF")
        // Parsing and re-rendering gives the canonical lowercase form, so the same UUID written in
        // upper case yields the same short-id.
        val uuid = runCatching { UUID.fromString(id) }.getOrNull() ?: return null
        return shortenId(uuid.toString())
    }

    /**
     * "123E4567-e89b-12d3-a456-426614174000" becomes "123e45".
     */
    private fun shortenId(id: String): String =
        id.replace("-", "").lowercase().take(6)

    /** The config directory, resolved from `user.home`: `~/.config/nightfront/`. */
    fun getConfigDir(): Path =
        Path.of(System.getProperty("user.home"), ".config", "nightfront")

    /**
     * The trimmed first line of `/etc/hostname`. Null on Windows, when the file
     * cannot be read, or when the line is blank.
     */
    fun readEtcHostname(): String? {
        // Windows has no /etc/hostname, so the file read is skipped.
        if (System.getProperty("os.name").orEmpty().startsWith("Windows", ignoreCase = true)) return null
        return runCatching {
            Files.readAllLines(Path.of("/etc/hostname")).firstOrNull()?.trim()
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /**
     * The name this computer's shared stores are keyed by. A valid slug kept in
     * [path]/computer-slug for the current computer id wins; otherwise the newest
     * matching slug from [slugs], or the host label, is written there and used.
     * When no computer id is kept, or the slug file cannot be read or written,
     * the host label is used (the latter reported through [warn]).
     */
    fun resolveSharedStoreName(
        path: Path = getConfigDir(),
        lookup: (String) -> String? = System::getenv,
        etc: () -> String? = { readEtcHostname() },
        warn: (String) -> Unit = { hostIdentityLog.warn(it) },
        slugs: () -> List<Pair<String, Long>> = { emptyList() },
    ): String {
        val label = buildHostLabel(path, lookup, etc, warn)
        // Warnings are discarded because buildHostLabel has just made the same call and reported
        // any failure through warn. This second call reads the file that call created.
        val computerId = loadOrCreateComputerId(path) { } ?: return label
        // A label built without this id can never satisfy readSlugFile's suffix check, so it is
        // used as is and no slug file is touched.
        if (!label.endsWith("-$computerId")) return label // bare-name degrade

        val slugFile = path.resolve("computer-slug")
        return try {
            readSlugFile(slugFile, computerId)?.let { return it }
            // A slug already kept for this computer id carries the name the computer had then.
            // Adopting it keeps the shared stores' name after the computer is renamed.
            val candidate = pickNewestSlug(slugs, computerId) ?: label
            if (Files.exists(slugFile)) {
                readSlugFile(slugFile, computerId)?.let { return it }

                // Exists but holds no valid slug: replace it through a sibling temp file.
                val tmp = Files.createTempFile(path, ".computer-slug-", ".tmp")
                try {
                    Files.writeString(tmp, candidate + "\n", StandardCharsets.UTF_8)
                    try {
                        Files.move(tmp, slugFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                    } catch (exception: AtomicMoveNotSupportedException) {
                        // Without atomic moves, readers may briefly see the replacement
                        // incomplete.
                        Files.move(tmp, slugFile, StandardCopyOption.REPLACE_EXISTING)
                    }
                } finally {
                    runCatching { Files.deleteIfExists(tmp) }
                }
                // Read back in case another process replaced the file concurrently. The candidate
                // is the fallback.
                return readSlugFile(slugFile, computerId) ?: candidate
            }
            try {
                writeFileAtomically(slugFile, candidate + "\n")
                candidate
            } catch (exception: FileAlreadyExistsException) {
                // Published by another process moments ago: its slug stands.
                readSlugFile(slugFile, computerId) ?: candidate
            }
        } catch (exception: Exception) {
            warn(
                "The shared-store name in $slugFile could not be read or kept " +
                    "(${exception.javaClass.simpleName}: ${exception.message}); " +
                    "this run's shared stores are named by the computer's current name.",
            )
            label
        }
    }

    /** The slug for [computerId]'s short-id, or null when the file is absent or stale/invalid. */
    private fun readSlugFile(path: Path, computerId: String): String? {
        if (!Files.isRegularFile(path)) return null
        val text = Files.readString(path, StandardCharsets.UTF_8)
        val slug = text.trim().removePrefix("\uFEFF")
        return if (slug.length <= 64 && slugPattern.matches(slug) && slug.endsWith("-$computerId")) slug else null
    }

    /**
     * Among the valid slugs from [slugs] that end with [computerId]'s short-id,
     * returns the one with the latest modification time. Null when none qualifies
     * or [slugs] fails.
     */
    private fun pickNewestSlug(
        slugs: () -> List<Pair<String, Long>>,
        computerId: String,
    ): String? = runCatching { slugs() }
        .getOrDefault(emptyList())
        .filter { (name, _) ->
            name.length <= 64 && slugPattern.matches(name) && name.endsWith("-$computerId")
        }
        .maxByOrNull { it.second }
        ?.first

    /**
     * Accepts exactly the characters sanitizeSlug emits.
     */
    private val slugPattern = Regex("[a-z0-9_-]+")

    // The default warning sink.
    private val hostIdentityLog: Logger by lazy { LogManager.getLogger("NightFront") }

    /**
     * Writes [body] to a sibling temp file, then hard-links it to [target] so the
     * target only appears complete. A [FileAlreadyExistsException] propagates when
     * [target] already exists; where the hard link fails otherwise, [target] is
     * created directly with CREATE_NEW.
     */
    private fun writeFileAtomically(target: Path, body: String) {
        // The temp file sits beside target because a hard link needs both on the same file system.
        val tmp = Files.createTempFile(target.parent, ".computer-id-", ".tmp")
        try {
            Files.writeString(tmp, body, StandardCharsets.UTF_8)
            try {
                // The link only succeeds when target is absent, so an existing id is never
                // overwritten. Readers see either no file or the whole body.
                Files.createLink(target, tmp)
            } catch (exception: FileAlreadyExistsException) {
                // Rethrown so the caller can adopt the other process's content instead of reaching
                // the CREATE_NEW path.
                throw exception
            } catch (exception: Exception) {
                // Hard link unavailable: create the target directly, failing if it exists.
                Files.writeString(target, body, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
            }
        } finally {
            // Only the temp name is removed. After a successful link, target still holds the
            // content.
            runCatching { Files.deleteIfExists(tmp) }
        }
    }

}
