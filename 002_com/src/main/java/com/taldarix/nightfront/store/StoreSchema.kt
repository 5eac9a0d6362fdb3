package com.taldarix.nightfront.store

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.taldarix.nightfront.app.AppVersion
import com.taldarix.nightfront.store.schema2.SharedStoreDatabase as StoreDatabase
import java.nio.file.Path

/**
 * The description of one kind of SQLite store file: its name, its file suffix, its folder, its
 * tables and the schema that creates them. `config`, `plans` and `documents` are the built-in
 * values of this one shape.
 */
class StoreSchema(
    /** The kind name. */
    val name: String,
    /**
     * The file name of one published store file is `<light-name><fileSuffix>`. Must end in `.db`.
     */
    private val fileSuffix: String,
    /** The folder the file lives in. */
    val folder: String,
    /** The kind's tables. */
    val tables: List<String>,
    /** Creates the kind's tables. */
    val opener: SqlSchema<QueryResult.Value<Unit>>,
    /** `name → version` for the kind's shared stores. */
    val sharedStores: Map<String, String>,
    /** Kept tables; each must be one of [tables]. */
    val keptTables: List<String> = emptyList(),
    /**
     * The [PathState] of a path. When it is null, or returns null, a path is [PathState.OWNED].
     */
    val ownershipFn: ((Path, String) -> PathState)? = null,
    /** Frozen tables; each must be one of [tables]. */
    val frozenTables: List<String> = emptyList()
) {
    init {
        // For example `.plans.db` passes, while `.plans` fails at construction.
        require(fileSuffix.endsWith(".db")) { "a published store file ends in .db, not $fileSuffix" }
        // Checked at construction, so a built-in kind that lists a table outside its tables fails
        // as soon as this companion loads.
        require(keptTables.all { it in tables }) { "a kept table must be one of the kind's tables" }
        require(frozenTables.all { it in tables }) { "a frozen table must be one of the kind's tables" }
    }

    /** The names of [sharedStores]. */
    val sharedStoreNames: Set<String> get() = sharedStores.keys

    /** Every table's column names, built on first need. */
    private val tableIndex: Map<String, List<String>> by lazy { buildTableIndex() }

    /**
     * The column names of [table], in declaration order. The columns of all tables are read once,
     * off an in-memory scratch database.
     */
    fun columnsOf(table: String): List<String> =
        tableIndex[table] ?: error("$table is not a $name store table")

    /** Creates the kind's schema in an in-memory scratch database and reads every table's columns. */
    private fun buildTableIndex(): Map<String, List<String>> {
        SqliteConnector.createTmpdir()
        val scratch = JdbcSqliteDriver("jdbc:sqlite:")
        try {
            opener.create(scratch)
            // Keeps the order of tables.
            val index = LinkedHashMap<String, List<String>>()
            for (table in tables) {
                val columns = tableColumns(scratch, table)
                require(columns.isNotEmpty()) { "$name schema has no table $table" }
                index[table] = columns
            }
            return index
        } finally {
            // Closed even when creating the schema or a check throws.
            scratch.close()
        }
    }

    /** `<light-name><fileSuffix>`. */
    fun fileNameFor(lightName: String): String = lightName + fileSuffix

    /**
     * The light name a file belongs to, or null when the file isn't this kind's store file. The
     * part before [fileSuffix] must fit [ChildFileNames.LightNameIndex].
     */
    fun nameFromFile(fileName: String): String? {
        // The config suffix `.db` also ends `x.plans.db` and `x.documents.db`. For config those
        // give `x.plans` and `x.documents`, which only the LightNameIndex match can turn away.
        if (!fileName.endsWith(fileSuffix)) return null
        val lightName = fileName.removeSuffix(fileSuffix)
        // For plans, `m31.plans.db` gives `m31`; a leftover that doesn't match yields null.
        return lightName.takeIf { ChildFileNames.LightNameIndex matches it }
    }

    /** This kind's [ownershipFn] result, [PathState.OWNED] when there is none. */
    fun ownershipOf(path: Path, root: String): PathState =
        ownershipFn?.invoke(path, root) ?: PathState.OWNED

    override fun toString(): String = "StoreSchema($name)"

    /**
     * Properties here initialize in declaration order, so defaultSharedStores must stay above the
     * schemas that read it; moved below them, they would read null.
     */
    companion object {
        /** Shared stores of the built-in kinds: `shared-stores` at the app's version. */
        val defaultSharedStores: Map<String, String> = mapOf("shared-stores" to AppVersion.getVersion())

        /** The store holding child config. */
        val configSchema = StoreSchema(
            name = "config",
            fileSuffix = ".db",
            folder = "",
            tables = SyncSchema.overheadKinds,
            opener = StoreDatabase.Schema,
            sharedStores = defaultSharedStores,
            keptTables = listOf("forecast_fetch"),
        )
        val plansSchema = StoreSchema(
            name = "plans",
            fileSuffix = ".plans.db",
            folder = "",
            tables = SyncSchema.planKinds,
            opener = StoreDatabase.Schema,
            sharedStores = defaultSharedStores,
            keptTables = listOf("plan_export"),
            frozenTables = SyncSchema.sharedPlanKinds,
        )
        /**
         * Its tables are the plans kind's frozen tables, created by the same opener.
         */
        val documentsSchema = StoreSchema(
            name = "documents",
            fileSuffix = ".documents.db",
            folder = "",
            tables = SyncSchema.sharedPlanKinds,
            opener = StoreDatabase.Schema,
            sharedStores = defaultSharedStores,
        )

        /** The names of the built-in kinds. */
        val kindNames: List<String> = listOf("config", "plans", "documents")

        /** Returns the built-in kind with the given name; throws on an unknown name. */
        fun schemaFor(name: String): StoreSchema = when (name) {
            "config" -> configSchema
            "plans" -> plansSchema
            "documents" -> documentsSchema
            else -> error("no built-in shared-store kind '$name'")
        }

        /** A table's column names in declaration order, via `PRAGMA table_info`. */
        fun tableColumns(db: SqlDriver, table: String): List<String> =
            db.executeQuery(
                null,
                "PRAGMA table_info($table)",
                { cursor ->
                    val result = ArrayList<String>()
                    // Column 1 of `table_info` is the column name.
                    while (cursor.next().value)
                        // table_info gives every column a name; the !! throws if one ever came
                        // back null.
                        result += cursor.getString(1)!!
                    QueryResult.Value(result)
                },
                0,
            ).value
    }
}
