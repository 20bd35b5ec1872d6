/*
 * Wraps one SQLite file for Exposed. open makes the folder, connects, adds missing tables and
 * stamps the schema version; command and query then run each block in its own transaction,
 * serialized by one lock.
 */
package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.statements.StatementType
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/**
 * A SQLite file opened through Exposed. Writes go through [command], reads through [query], each
 * in one transaction; they run one at a time, as SQLite takes one writer.
 */
class SqliteDatabase private constructor(private val db: Database) {
    /** The tables a database holds, at schema [version]; [name] tells what it is for. */
    class Schema(val version: Int, val tables: List<Table>, val name: String)

    /**
     * Shared by command and query, so a read also waits for a write in progress and never overlaps
     * it.
     */
    private val lock = Any()

    fun <T> command(block: (JdbcTransaction) -> T): T = synchronized(lock) { transaction(db) { block(this) } }

    fun <T> query(block: (JdbcTransaction) -> T): T = synchronized(lock) { transaction(db) { block(this) } }

    companion object {
        /** Opens (creating if needed) the file at [path] and any table of [schema] it lacks. */
        fun open(path: Path, schema: Schema): SqliteDatabase {
            // SQLite does not create missing folders, so they are made before connecting.
            path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            val db = Database.connect("jdbc:sqlite:$path", driver = "org.sqlite.JDBC")
            return SqliteDatabase(db).also { opened ->
                opened.command {
                    // Runs in the same transaction as the version stamp; user_version is set to
                    // schema.version on every open, whatever the file held before.
                    SchemaUtils.create(*schema.tables.toTypedArray())
                    it.exec("PRAGMA user_version = ${schema.version}", explicitStatementType = StatementType.OTHER)
                }
            }
        }
    }
}
