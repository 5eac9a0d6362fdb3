package com.taldarix.nightfront.skymap

import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.FileTime
import java.time.Duration
import java.time.Instant
import java.util.Comparator
import java.util.Locale
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlinx.serialization.json.Json

/**
 * On-disk cache of tile pyramids: one folder per tree name under [root], and one variant folder
 * per options hash beneath it, holding `pyramid.json`, `built-for.json` and the tiles.
 */
class PyramidCache(
  root: Path = CacheRootProvider.defaultRoot(),
) {
  /**
   * Kept absolute and normalized so the startsWith check in resolveDir and the path comparisons in
   * pruning and eviction compare like with like.
   */
  val root: Path = root.toAbsolutePath().normalize()

  /** Absolute tree directory for this tree and hash, or null if either is malformed. */
  fun resolveDir(treeName: String, hash: String): Path? {
    if (!GalleryStore.isUuid(treeName) || !Companion.isValidHash(hash)) return null
    // The tree name is lowercased, so names differing only in case share one folder.
    val dir = root.resolve(treeName.lowercase(Locale.ROOT)).resolve(hash).normalize()
    // The resolved directory must stay under the cache root.
    return if (dir.startsWith(root)) dir else null
  }

  /** Absolute path of one tile file, or null when the key does not resolve. */
  fun resolveTileFile(treeName: String, hash: String, id: TileId, extension: String): Path? =
    resolveDir(treeName, hash)?.resolve(id.level.toString())?.resolve("${id.column}_${id.row}.$extension")

  /** Read and decode a pyramid manifest, or null when absent, corrupt, or (with [geometry]) stale. */
  fun readManifest(treeName: String, hash: String, geometry: PyramidGeometry?): PyramidManifest? {
    val dir = resolveDir(treeName, hash) ?: return null
    val file = dir.resolve("pyramid.json")
    val manifest =
      try {
        json.decodeFromString(PyramidManifest.serializer(), Files.readString(file))
      } catch (e: Exception) {
        return null
      }
    // A mismatch in any one field marks the manifest stale. A null geometry skips this check
    // entirely.
    if (
      geometry != null &&
      (
        manifest.originalWidth != geometry.originalWidth ||
          manifest.originalHeight != geometry.originalHeight ||
          manifest.copyWidth != geometry.copyWidth ||
          manifest.copyHeight != geometry.copyHeight ||
          manifest.tileSizePx != geometry.tileSizePx ||
          manifest.levels != geometry.levels
      )
    ) {
      return null
    }
    return manifest
  }

  /** Write the manifest atomically (tmp then move) into an existing variant folder. */
  fun writeManifest(treeName: String, hash: String, manifest: PyramidManifest) {
    // A malformed key throws NullPointerException here. The variant folder must already exist, or
    // the write below throws.
    val dir = resolveDir(treeName, hash)!!
    val file = dir.resolve("pyramid.json")
    // The temp file sits beside the target, so the move is a rename within one directory.
    val tmp = file.resolveSibling("pyramid.json.tmp")
    Files.writeString(tmp, json.encodeToString(PyramidManifest.serializer(), manifest))
    // Plain replace when the filesystem does not support `ATOMIC_MOVE`.
    try {
      Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    } catch (e: AtomicMoveNotSupportedException) {
      // This replace is not atomic. A concurrent readManifest that catches a partial or missing
      // file returns null rather than throwing.
      Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING)
    }
  }

  /** Record the gallery root the variant was built from. Best-effort; failures are swallowed. */
  fun writeOrigin(treeName: String, hash: String, galleryRoot: Path) {
    val dir = resolveDir(treeName, hash) ?: return
    // Provenance is only recorded next to an existing manifest.
    if (!Files.isRegularFile(dir.resolve("pyramid.json"))) return
    val file = dir.resolve("built-for.json")
    val tmp = file.resolveSibling("built-for.json.tmp")
    runCatching {
      Files.writeString(
        tmp,
        json.encodeToString(PyramidOrigin.serializer(), PyramidOrigin(galleryRoot.toAbsolutePath().normalize().toString())),
      )
      try {
        Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
      } catch (e: AtomicMoveNotSupportedException) {
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING)
      }
    }.onFailure {
      // Removes the orphaned temp file. A failure here is ignored as well.
      runCatching { Files.deleteIfExists(tmp) }
    }
  }

  /** The gallery root recorded as this variant's origin, or null when never recorded or unreadable. */
  fun readOrigin(treeName: String, hash: String): Path? {
    val dir = resolveDir(treeName, hash) ?: return null
    val file = dir.resolve("built-for.json")
    return runCatching {
      // Normalized again so equal roots group together in pruneStale.
      Path.of(json.decodeFromString(PyramidOrigin.serializer(), Files.readString(file)).galleryRoot)
        .toAbsolutePath()
        .normalize()
    }.getOrNull()
  }

  /**
   * Stamp the manifest's modification time, which [evictOldest] orders by, to now.
   *
   * A no-op for unresolvable keys; failures to set the time are ignored.
   */
  fun touchManifest(treeName: String, hash: String) {
    val dir = resolveDir(treeName, hash) ?: return
    val file = dir.resolve("pyramid.json")
    // Fails silently when the manifest is missing, so such a variant keeps no timestamp.
    runCatching { Files.setLastModifiedTime(file, FileTime.from(Instant.now())) }
  }

  /**
   * Delete the variants whose tree is absent from [keepIds], whose directory is absent from
   * [keepDirs], whose manifest `builtAtUtc` is older than [now] minus [maxAge], and which the
   * gallery recorded as their [origin][readOrigin] no longer accounts for. [keepFilter] maps that
   * gallery root to its bytes (null when unreadable); a gallery that cannot be read or parsed keeps
   * its variants. The gallery is read again right before each deletion.
   *
   * @return the deleted variant directories.
   */
  fun pruneStale(
    keepIds: Set<String>,
    keepDirs: Set<Path>,
    now: Instant = Instant.now(),
    maxAge: Duration = ZoomPackManager.defaultMaxAge,
    keepFilter: (Path) -> ByteArray? = { galleryRoot ->
      runCatching { Files.readAllBytes(galleryRoot.resolve("gallery.json")) }.getOrNull()
    },
  ): List<Path> {
    /** A variant tagged with the gallery root it was built for. */
    data class Built(
      val id: String,
      val dir: Path,
      val origin: Path,
    )

    val liveDirs = keepDirs.map { it.toAbsolutePath().normalize() }.toSet()
    // Lowercased to match the lowercased folder names compared below.
    val normalizedIds = keepIds.map { it.lowercase(Locale.ROOT) }.toSet()
    // With a seven-day maxAge, a variant built eight days before now qualifies. One built exactly
    // seven days before does not, because isBefore is strict.
    val cutoff = now.minus(maxAge)
    val byOrigin =
      listEntryDirs()
        .flatMap { treeDir -> listVariants(treeDir.name).map { treeDir.name.lowercase(Locale.ROOT) to it } }
        .filter { (id, variant) ->
          id !in normalizedIds &&
            variant.normalize() !in liveDirs &&
            Files.isRegularFile(variant.resolve("pyramid.json"))
        }.filter { (_, variant) ->
          runCatching {
            // A missing or unparseable manifest or timestamp yields null, and `== true` then keeps
            // the variant.
            Instant.parse(Companion.parseManifest(Files.readString(variant.resolve("pyramid.json"))).builtAtUtc)
          }.getOrNull()?.isBefore(cutoff) == true
        }.mapNotNull { (id, dir) ->
          readOrigin(id, dir.name)?.let { origin -> Built(id, dir, origin) }
        }.groupBy(Built::origin)
    val deleted = ArrayList<Path>()
    for ((origin, builds) in byOrigin) {
      // A gallery that cannot be read or parsed spares every variant of that origin.
      val isStale = buildNameFilter(keepFilter(origin)) ?: continue
      for (build in builds) {
        if (isStale(build.id, build.dir.name)) {
          // Re-read the gallery just before deleting; stop if it can no longer be judged.
          val stillStale = buildNameFilter(keepFilter(origin)) ?: break
          if (stillStale(build.id, build.dir.name)) {
            Companion.deleteTree(build.dir)
            // deleteTree swallows errors, so only directories actually gone are reported.
            if (!Files.exists(build.dir)) {
              deleted.add(build.dir)
            }
          }
        }
      }
    }
    return deleted
  }

  /** Sum of the file sizes of every variant directory in the cache. */
  fun totalSize(): Long =
    listEntryDirs().sumOf { entryDir -> listVariants(entryDir.name).sumOf(Companion::treeSize) }

  /** Delete every entry folder wholesale; the cache holds zero entries afterward. */
  fun clearAll() {
    listEntryDirs().forEach { deleteAllVariants(it.name) }
  }

  /**
   * Delete oldest-first whole variant folders until [totalSize] is at or under [limit].
   *
   * Variants whose pyramid is absent count toward the running total (so the loop deletes past them
   * when it must) and are never themselves deleted. [keepDirs] are never deleted even over budget.
   *
   * A false (or throwing) [evictable] result excludes the variant from the candidate list like a
   * [keepDirs] member: its bytes still count toward the total.
   *
   * @return the deleted variant directories.
   */
  fun evictOldest(
    limit: Long,
    keepDirs: Set<Path> = emptySet(),
    evictable: ((treeId: String, variantDirName: String) -> Boolean)? = null,
  ): List<Path> {
    val keep = keepDirs.map { it.toAbsolutePath().normalize() }.toSet()
    val all =
      listEntryDirs()
        .flatMap { treeDir -> listVariants(treeDir.name) }
        .map { it to Companion.treeSize(it) }
    // This total includes kept and manifest-less variants, because they still occupy space.
    var total = all.sumOf { it.second }
    val deletable =
      all
        .filter { (dir, _) ->
          dir.normalize() !in keep &&
            Files.isRegularFile(dir.resolve("pyramid.json")) &&
            // A predicate that throws keeps the variant.
            (
              evictable?.let {
                // The tree id is the folder name as found under root. A throwing predicate yields
                // false, so the variant is kept.
                runCatching { it(dir.parent.name, dir.name) }.getOrDefault(false)
              } ?: true
            )
        }.sortedBy { (dir, _) ->
          // Oldest manifest mtime first; an unreadable time sorts first.
          runCatching { Files.getLastModifiedTime(dir.resolve("pyramid.json")).toMillis() }.getOrDefault(0L)
        }
    val removed = mutableListOf<Path>()
    for ((dir, size) in deletable) {
      // Example: limit 100, total 150, candidate sizes 30, 40, 50 oldest-first. Deleting 30 leaves
      // 120 and deleting 40 leaves 80, so the loop stops and keeps 50.
      if (total <= limit) break
      Companion.deleteTree(dir)
      total -= size
      removed.add(dir)
    }
    return removed
  }

  /** Existing variant directories under a tree (those whose name is a valid option hash). */
  fun listVariants(treeName: String): List<Path> {
    if (!GalleryStore.isUuid(treeName)) return emptyList()
    val subdir = root.resolve(treeName.lowercase(Locale.ROOT))
    if (!Files.isDirectory(subdir)) return emptyList()
    return runCatching {
      subdir
        .listDirectoryEntries()
        .filter { Files.isDirectory(it) && Companion.isValidHash(it.name) }
    }.getOrDefault(emptyList())
  }

  /** Delete every variant under the tree except [currentHash]; returns the deleted directories. */
  fun removeOtherVariants(treeName: String, currentHash: String): List<Path> {
    // The hash is compared exactly as given. A currentHash that no folder name equals, such as one
    // with uppercase letters, removes every variant.
    val removed = listVariants(treeName).filter { it.name != currentHash }
    removed.forEach(Companion::deleteTree)
    return removed
  }

  /** Delete one variant directory. */
  fun deleteVariant(treeName: String, variantDirName: String) {
    // A name that is not a valid hash resolves to null and deletes nothing.
    resolveDir(treeName, variantDirName)?.let(Companion::deleteTree)
  }

  /** Delete a whole entry folder and everything under it. */
  fun deleteAllVariants(treeName: String) {
    listVariants(treeName).forEach(Companion::deleteTree)
    // `deleteIfExists` cannot remove a non-empty directory, so anything left in the entry dir
    // makes this a harmless no-op.
    if (GalleryStore.isUuid(treeName)) {
      runCatching { Files.deleteIfExists(root.resolve(treeName.lowercase(Locale.ROOT))) }
    }
  }

  /**
   * Loose files and folders with invalid names are not entries.
   */
  private fun listEntryDirs(): List<Path> {
    if (!Files.isDirectory(root)) return emptyList()
    return runCatching {
      root
        .listDirectoryEntries()
        .filter { Files.isDirectory(it) && GalleryStore.isUuid(it.name) }
    }.getOrDefault(emptyList())
  }

  /**
   * A filter over (tree id, variant hash) built from the gallery in [galleryJson], or null when the
   * bytes are missing or do not parse. The filter is true unless the tree is among the kept
   * elements or the gallery still links that tree to that hash.
   */
  private fun buildNameFilter(galleryJson: ByteArray?): ((treeId: String, hash: String) -> Boolean)? {
    // Null means the gallery cannot be judged, and callers then keep the variants.
    if (galleryJson == null || !GalleryStore.isLoadable(galleryJson)) return null
    val parsed = GalleryStore.readIndex(galleryJson)
    val fileNameByTree =
      parsed.state.entries
        .associate { it.id.lowercase(Locale.ROOT) to it.original?.fingerprint }
    val keptTreeNames =
      parsed.state.unreadable
        .mapNotNull { GalleryStore.idOf(it.element)?.lowercase(Locale.ROOT) }
        .toSet()
    // Example: with entry "orion" linked to hash H, (orion, H) is false and (orion, any other
    // hash) is true. A tree absent from the entries is true unless kept.
    return { treeId, hash ->
      treeId !in keptTreeNames && (treeId !in fileNameByTree || fileNameByTree[treeId] != hash)
    }
  }

  companion object {
    private val json: Json =
      Json {
        // Extra fields in stored files do not stop decoding.
        ignoreUnknownKeys = true
        prettyPrint = true
      }

    fun parseManifest(text: String): PyramidManifest = json.decodeFromString(PyramidManifest.serializer(), text)

    /**
     * Exactly 64 lowercase hex characters. Uppercase is rejected, and a valid hash can never hold
     * a separator or "..".
     */
    fun isValidHash(name: String): Boolean =
      name.length == 64 && name.all { it in '0'..'9' || it in 'a'..'f' }

    /** Recursively delete a directory tree best-effort, children before parents. */
    fun deleteTree(dir: Path) {
      if (!Files.exists(dir)) return
      runCatching {
        // Reverse order puts every child before its parent, so directories are empty when their
        // turn comes. Each deletion failure is skipped on its own.
        Files.walk(dir).use { walk ->
          walk.sorted(Comparator.reverseOrder()).forEach { runCatching { Files.deleteIfExists(it) } }
        }
      }
    }

    /** Sum of file sizes under [dir], best-effort (unreadable entries count as zero). */
    private fun treeSize(dir: Path): Long =
      runCatching {
        Files.walk(dir).use { walk ->
          walk
            .filter { Files.isRegularFile(it) }
            .mapToLong { runCatching { Files.size(it) }.getOrDefault(0L) }
            .sum()
        }
      }.getOrDefault(0L)
  }
}
