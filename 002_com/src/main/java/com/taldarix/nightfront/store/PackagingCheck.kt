package com.taldarix.nightfront.store

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.taldarix.nightfront.app.AppVersion
import com.taldarix.nightfront.cache.CacheDatabase
import com.taldarix.nightfront.schema.StoreMetaDatabase
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.FileTime
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.util.Comparator
import java.util.Properties
import org.sqlite.SQLiteConfig

/**
 * `--check-sqlite`: the SQLite packaging check.
 *
 * The probe runs the contract the store code depends on through Xerial's sqlite-jdbc: create and write
 * a live database, publish a copy with VACUUM INTO, reopen that copy read-only with immutable=1, show
 * that an exclusive lock held by another connection stops a plain reader but not the immutable one,
 * ATTACH the copy immutably to the live store, and then run the local-store, shared-store and
 * long-path checks.
 *
 * The report is printed and also written to `report.txt` inside the checked folder.
 */
object PackagingCheck {
  /**
   * The "=" is part of the prefix, so a bare --check-sqlite with no value does not match.
   */
  private const val ARG_PREFIX = "--check-sqlite="

  /**
   * The folder named by a `--check-sqlite=<folder>` argument, or null when the argument is absent (or
   * blank). A blank value counts as absent rather than as an empty path.
   */
  fun findSqliteCheckFolder(args: Array<String>): Path? =
    args.firstOrNull { it.startsWith(ARG_PREFIX) }?.removePrefix(ARG_PREFIX)
      ?.takeIf { it.isNotBlank() }
      ?.let { Paths.get(it) }

  /**
   * Runs the probe against [folder] and returns the process exit code: 0 after "PASSED", 1 after
   * "FAILED", and also writes the same report to a report.txt inside [folder]. The extra checks in
   * [checks] run after the always-on ones.
   */
  // Any Throwable is a finding for this check: the report has to say FAILED and carry the stack trace.
  fun runPackagingCheck(folder: Path, checks: List<(Path) -> List<String>>): Int {
    // These two header lines come before the try, so a FAILED report still names the version and
    // the folder.
    val lines = mutableListOf("NightFront ${AppVersion.version} SQLite packaging check", "folder: ${folder.toAbsolutePath()}")
    val code = try {
      Files.createDirectories(folder)
      // This runs before runSqliteChecks opens any connection. An already set value is left as it
      // is.
      SqliteConnector.setTmpdirIfUnset(folder.resolve("native"))
      lines += runSqliteChecks(folder.resolve("stores"), checks)
      // This line is reached only when every check returned without throwing.
      lines += "PASSED"
      0
    } catch (e: Throwable) {
      val trace = StringWriter().also { e.printStackTrace(PrintWriter(it)) }
      lines += "FAILED: $e"
      lines += trace.toString().trimEnd()
      1
    }
    val report = lines.joinToString(System.lineSeparator()) + System.lineSeparator()
    print(report)
    // The write is best effort: a folder that cannot take the file must not turn a PASSED into a FAILED.
    runCatching { Files.writeString(folder.resolve("report.txt"), report) }
    return code
  }

  /**
   * The checks against [folder]. Throws on the first step that does not behave as expected, then
   * returns the printable findings of the checks that ran. Each check clears the previous run's files
   * first, so re-runs are fine.
   */
  fun runSqliteChecks(folder: Path, checks: List<(Path) -> List<String>>): List<String> {
    Files.createDirectories(folder)
    SqliteConnector.createTmpdir()
    val report = mutableListOf<String>()
    val unversionedPath = folder.resolve("live.db").toAbsolutePath()
    val publishedPath = folder.resolve("published copy.db").toAbsolutePath() // a space in the name on purpose

    // A re-run must not find the previous run's files: the assertions below are about what THIS run
    // created, and CREATE TABLE on an existing schema would fail.
    listOf(unversionedPath, publishedPath).forEach { Files.deleteIfExists(it) }

    // 1. Create and populate the live database through SQLDelight's JDBC driver.
    val driver = JdbcSqliteDriver("jdbc:sqlite:$unversionedPath")
    try {
      StoreMetaDatabase.Schema.create(driver)
      val meta = StoreMetaDatabase(driver).storeMetaQueries
      meta.setMeta("store_kind", "probe")
      meta.setMeta("store_id", "phase0-probe")
      meta.setMeta("created_by_version", AppVersion.version)
      meta.insertFeature("store-probe", AppVersion.version)
      // The mapper yields null when the query returns no row, so the report then shows "SQLite
      // null".
      val sqliteVersion = driver.executeQuery(
        identifier = null,
        sql = "SELECT sqlite_version()",
        mapper = { cursor -> QueryResult.Value(if (cursor.next().value) cursor.getString(0) else null) },
        parameters = 0,
      ).value
      report += "created and wrote $unversionedPath through SQLDelight (SQLite $sqliteVersion)"
      check(meta.metaValue("store_id").executeAsOneOrNull() == "phase0-probe") {
        "the live store did not read back its store_id"
      }

      // 2. Publish a copy that nothing writes to afterwards.
      driver.execute(null, "VACUUM INTO ${quoteSqlString(publishedPath.toString())}", 0)
      // A zero-byte file counts as no copy, the same as a missing one.
      check(Files.isRegularFile(publishedPath) && Files.size(publishedPath) > 0) {
        "VACUUM INTO wrote no file at $publishedPath"
      }
      report += "VACUUM INTO wrote $publishedPath (${Files.size(publishedPath)} bytes)"
    } finally {
      // Closed before anything else runs, so the lock check below does not meet this connection.
      driver.close()
    }

    // 3. Read the copy read-only and immutable, and prove a write is refused.
    val immutableUrl = "jdbc:sqlite:${toReadOnlyUri(publishedPath)}"
    val readOnlyDriver = JdbcSqliteDriver(immutableUrl, readOnlyConfig())
    try {
      val meta = StoreMetaDatabase(readOnlyDriver).storeMetaQueries
      check(meta.metaValue("store_id").executeAsOneOrNull() == "phase0-probe") {
        "the immutable copy did not read back its store_id"
      }
      val features = meta.allFeatures().executeAsList().map { it.name to it.addedIn }
      check(features == listOf("store-probe" to AppVersion.version)) {
        "the immutable copy read back schema_feature as $features"
      }
      // As with the ATTACH below, only an SQLException counts as refused. A success means the
      // connection was writable.
      val writeRefused = try {
        meta.setMeta("store_id", "overwritten")
        false
      } catch (e: SQLException) {
        true
      }
      check(writeRefused) { "a write through the read-only, immutable connection was not refused" }
      report += "opened the copy read-only with immutable=1: store_meta and schema_feature read back, a write refused"
    } finally {
      readOnlyDriver.close()
    }

    // 4. The EXCLUSIVE-lock check. A second connection takes a write lock and holds it while the reads
    // run: if a plain reader gets through anyway, no lock was in place and the test proves nothing.
    // Only then does the immutable reader read.
    DriverManager.getConnection("jdbc:sqlite:$publishedPath").use { lockHolder ->
      lockHolder.createStatement().use { it.execute("BEGIN EXCLUSIVE") }
      try {
        // A plain reader needs a shared lock, which the EXCLUSIVE holder blocks. With busy timeout
        // 0 that shows up at once as an SQLException rather than as a wait.
        val refused = DriverManager.getConnection("jdbc:sqlite:$publishedPath", readerProperties()).use { plainReader ->
          try {
            readStoreId(plainReader, "store_meta")
            false
          } catch (e: SQLException) {
            true
          }
        }
        check(refused) { "a plain reader read the copy through another connection's EXCLUSIVE lock — the lock test proves nothing" }
        // immutable=1 tells SQLite the file cannot change, so this reader takes no lock at all.
        // That is why it gets through the EXCLUSIVE lock that refused the plain reader just above.
        val frozenStoreId = DriverManager
          .getConnection(immutableUrl, readOnlyConfig())
          .use { readStoreId(it, "store_meta") }
        check(frozenStoreId == "phase0-probe") { "the immutable reader read $frozenStoreId under the lock" }
        report += "under another connection's EXCLUSIVE lock: a plain reader was refused, the immutable reader read the copy"

        // 5. ATTACH the copy immutably from a connection that is not the lock holder, read it through
        // the alias, prove a write into it is refused, and keep reading the live store beside it.
        DriverManager.getConnection("jdbc:sqlite:$unversionedPath", readerProperties()).use { liveReader ->
          liveReader.createStatement().use {
            // The attachment is named by its file: URI, so mode=ro and immutable=1 apply to peer
            // as well. quoteSqlString doubles any quote in the path so the literal stays intact.
            it.execute("ATTACH DATABASE ${quoteSqlString(toReadOnlyUri(publishedPath))} AS peer")
          }
          val peerStoreId = readStoreId(liveReader, "peer.store_meta")
          check(peerStoreId == "phase0-probe") { "the attached copy read back $peerStoreId" }
          val writeRefused = try {
            liveReader.createStatement().use {
              // Only an SQLException counts as a refusal. Any other exception propagates and fails
              // the whole probe.
              it.executeUpdate("INSERT OR REPLACE INTO peer.store_meta (key, value) VALUES ('store_id', 'x')")
            }
            false
          } catch (e: SQLException) {
            true
          }
          check(writeRefused) { "a write into the immutable, read-only ATTACH was not refused" }
          // The qualified main. name reads the live store's own table, not the attached
          // peer.store_meta.
          val liveStoreId = readStoreId(liveReader, "main.store_meta")
          check(liveStoreId == "phase0-probe") { "the live store read $liveStoreId beside the attached copy" }
          liveReader.createStatement().use { it.execute("DETACH DATABASE peer") }
        }
        report += "ATTACHed the copy with immutable=1 to the live store under the lock: read back, a write into it refused"
      } finally {
        // Release the lock, or a re-run meets SQLITE_BUSY on its first statement.
        lockHolder.createStatement().use { it.execute("ROLLBACK") }
      }
    }
    // These run after the lock has been rolled back and its connection closed, so none of them
    // meets the EXCLUSIVE lock.
    report += runLocalStoreChecks(folder.resolve("local store"))
    report += runSharedStoreChecks(folder.resolve("shared stores"))
    report += runLongPathChecks(folder.resolve("long paths"))

    // Optional extra checks, each in its own folder; a check that throws fails the whole probe.
    checks.forEachIndexed { index, check -> report += check(folder.resolve("extra-${index + 1}")) }
    return report
  }

  /**
   * Two simulated computers sharing one store, where computer B's home folder sits past the Windows
   * MAX_PATH ceiling: both publish, both merge each other's rows back, and a local store is created
   * under the long path too.
   */
  private fun runLongPathChecks(folder: Path): List<String> {
    // Files.walk lists a directory before its contents. Reverse order deletes the contents first,
    // so each directory is empty when it is deleted.
    if (Files.exists(folder)) Files.walk(folder).use { stream ->
      stream.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
    }
    val dataFolder = Files.createDirectories(folder.resolve("data"))
    // Grow computer B's home until its absolute path is at least 280 characters long.
    var longHome = folder.resolve("home-b")
    // Each step adds 61 characters, a separator plus 60 "d"s. For a 100-character folder: "home-b"
    // gives 107, then 168, 229 and 290, where the loop stops.
    while (longHome.toAbsolutePath().toString().length < 280) longHome = longHome.resolve("d".repeat(60))
    // This id differs from the one used by the shared-store check.
    val linkId = "00000000-0000-4000-8000-000000000001"
    val key = StoreKey(dataFolder, linkId, "probe", stem = true)
    val computerA = StoreComputer(slug = "probe-a", name = "A")
    val engineA = SyncStore(key, "config", computerA, folder.resolve("home-a"))
    val computerB = StoreComputer(slug = "probe-b", name = "B")
    val engineB = SyncStore(key, "config", computerB, longHome)
    fun put(txn: SyncStore.Transaction, userId: String) =
      txn.put("overhead_record", userId, mapOf("type" to "probe", "payload_json" to """{"type":"probe"}"""))
    engineA.publish { put(this, userId = "from-a") }
    check(engineA.publish() == PublishOutcome.PUBLISHED) { "computer A did not publish" }
    engineB.publish { put(this, userId = "from-b") }
    check(engineB.publish() == PublishOutcome.PUBLISHED) { "computer B did not publish from ${engineB.folder}" }
    // Computer B merges both records through a working copy past MAX_PATH.
    val bRows = engineB.readOwnRecord("overhead_record").map { it.id }.sorted()
    // The result is sorted so the comparison does not depend on the order in which the copies were
    // merged.
    check(bRows == listOf("from-a", "from-b")) { "computer B merged $bRows" }
    val bProblems = engineB.cached.mapNotNull { it.problem }
    check(bProblems.isEmpty()) { "computer B read A's copy as $bProblems" }
    // Computer A sees B's row too.
    val aRows = engineA.readOwnRecord("overhead_record").map { it.id }
    check(aRows.sorted() == bRows) { "computer A did not merge B's row" }

    // A local store under the same long path.
    val localFolder = longHome.resolve("local")
    val local = LocalStore(localFolder)
    check(local.canOpen()) { "a local store at ${local.dbPath} was not created" }

    val pathCarrying = engineB.dbFile.toAbsolutePath()
    val bPathLength = pathCarrying.toString().length
    // A "file:" name means the connector reached the working copy through a URI rather than its plain path.
    val named = if (SqliteConnector.absolutePathString(pathCarrying).startsWith("file:")) "by the \\\\?\\ URI" else "by its plain path"
    return listOf(
      "computer B's stores past MAX_PATH (its working copy at $bPathLength characters, named $named) " +
        "published, read A's copy and merged both rows back; a local store there was created",
    )
  }

  /**
   * Two simulated computers publish the same shared store into one folder: each merges both rows back,
   * and the shared folder ends up holding exactly one database file per computer.
   */
  private fun runSharedStoreChecks(folder: Path): List<String> {
    if (Files.exists(folder)) Files.walk(folder).use { stream ->
      stream.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
    }
    val repoRoot = Files.createDirectories(folder.resolve("data"))
    val key = StoreKey(repoRoot, "00000000-0000-4000-8000-000000000000", "probe", stem = true)
    val computerA = StoreComputer(slug = "probe-a", name = "A")
    val engineA = SyncStore(key, "config", computerA, folder.resolve("home-a"))
    val computerB = StoreComputer(slug = "probe-b", name = "B")
    val engineB = SyncStore(key, "config", computerB, folder.resolve("home-b"))

    fun put(txn: SyncStore.Transaction, userId: String) =
      txn.put("overhead_record", userId, mapOf("type" to "probe", "payload_json" to """{"type":"probe"}"""))

    engineA.publish { put(this, userId = "from-a") }
    check(engineA.publish() == PublishOutcome.PUBLISHED) { "computer A did not publish" }
    engineB.publish { put(this, userId = "from-b") }
    check(engineB.publish() == PublishOutcome.PUBLISHED) { "computer B did not publish" }

    // Each computer merges the other's file back.
    val aRows = engineA.readOwnRecord("overhead_record").map { it.id }.sorted()
    val bRows = engineB.readOwnRecord("overhead_record").map { it.id }.sorted()
    check(aRows == listOf("from-a", "from-b") && bRows == aRows) { "the merge read $aRows on A and $bRows on B" }

    // The shared folder holds exactly the two database files: no WAL, no shm, no journal.
    val names = Files.walk(repoRoot.resolve(".nightfront"))
      .use { stream -> stream.filter { Files.isRegularFile(it) }.map { it.fileName.toString() }.toList() }
      .sorted()
    // The files are named after each computer's hostKey. Any leftover -wal, -shm or -journal file
    // would join this list and fail the check.
    check(names == listOf("probe-a.db", "probe-b.db")) { "the shared folder holds $names" }
    return listOf("two computers published the shared config store into ${repoRoot.resolve(".nightfront")} and each merged both rows back")
  }

  /**
   * A first-run local store: a new store is created, imports an existing file on the first read
   * without reporting anything, and afterwards serves its own row instead of parsing the file.
   */
  private fun runLocalStoreChecks(storeFolder: Path): List<String> {
    Files.createDirectories(storeFolder)
    // The -wal and -shm files go as well, so the new store starts with no sidecar files from an
    // earlier run.
    listOf("nightfront.db", "nightfront.db-wal", "nightfront.db-shm", "probe.json")
      .forEach { Files.deleteIfExists(storeFolder.resolve(it)) }
    val store = LocalStore(storeFolder)
    check(store.canOpen()) { "a new local store is not writable" }

    // A file an hour older than the store.
    val legacy = storeFolder.resolve("probe.json")
    Files.writeString(legacy, """{"probe":1}""")
    // 3_600_000 ms is one hour, so the file is dated one hour before the store was created.
    Files.setLastModifiedTime(legacy, FileTime.fromMillis(System.currentTimeMillis() - 3_600_000))

    val cache = FileBackedCache.stringCache(store, legacy, scope = "probe", rowKey = "probe")
    val heard = mutableListOf<String>()
    // warningSink is shared on the factory. The previous one is kept and restored in finally, so
    // this check does not leave its collector behind.
    val previousSink = LocalStore.FACTORY.warningSink
    LocalStore.FACTORY.warningSink = { heard += it }
    try {
      check(cache.load { it } == """{"probe":1}""") { "the first read did not return the file" }
      check(heard.isEmpty()) { "the local store reported: $heard" }

      // The row's text differs from the file's ({"probe":2} against {"probe":1}), so the next load
      // shows which source served it.
      store.readFeature { queries -> queries.updateMirrorCacheEntry("""{"probe":2}""", 0L, null, 0L, cache.key, "probe") }
      // The parser throws if it is called, so getting a value back proves the row was used and the
      // file was not read.
      val served = cache.load { error("the file was parsed although the store mirrors it") }
      check(served == """{"probe":2}""") { "the local store served $served, not its row" }
    } finally {
      LocalStore.FACTORY.warningSink = previousSink
    }
    return listOf("created the local store ${store.dbPath} at schema ${CacheDatabase.Schema.version}: a file imported, then read back from its row")
  }

  /** [path] as an immutable, read-only SQLite file URI. */
  fun toReadOnlyUri(path: Path): String =
    "${path.toAbsolutePath().toUri()}?mode=ro&immutable=1"

  /** [value] quoted as an SQL string literal. */
  fun quoteSqlString(value: String): String = "'" + value.replace("'", "''") + "'"

  /** Read-only connection properties with busy timeout 0. */
  private fun readOnlyConfig(): Properties = SQLiteConfig().apply {
    setReadOnly(true)
    setBusyTimeout(0) // a refusal is a fact to report, not a wait to hide
  }.toProperties()

  /** A plain reader: busy timeout 0, so a lock is reported instead of waited on. */
  private fun readerProperties(): Properties = SQLiteConfig().apply { setBusyTimeout(0) }.toProperties()

  /**
   * [table] goes into the SQL text unquoted. The callers pass fixed names, including the
   * schema-qualified peer.store_meta. The result is null when there is no store_id row.
   */
  private fun readStoreId(connection: Connection, table: String): String? =
    connection.createStatement().use { statement ->
      statement.executeQuery("SELECT value FROM $table WHERE key = 'store_id'").use { rows ->
        if (rows.next()) rows.getString(1) else null
      }
    }
}
