package app.agent

import com.altatix.agent.StoredSession
import com.altatix.client.Json
import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.AgentUsageResponse
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

/**
 * Persists agent sessions and their item history in a SQLite database. Item payloads are stored
 * as the JSON serialization of [AgentItemResponse].
 *
 * Writes go through [SqliteDatabase.command], reads through [SqliteDatabase.query].
 */
class SessionStore(private val db: SqliteDatabase) {
    // --- Commands: session writes ---------------------------------------------------

    /** Inserts a brand-new [session] as a command. */
    fun insertSession(session: StoredSession) = db.command { insertSessionTx(session, it) }

    /** Updates an existing [session] as a command. */
    fun updateSession(session: StoredSession) = db.command { updateSessionTx(session, it) }

    // --- Queries: sessions -----------------------------------------------------------

    /** Lookup by id as a query; null when the session is unknown. */
    fun findSession(id: String): StoredSession? = db.query { findSessionTx(id, it) }

    /** Listing of a workspace's sessions as a query, newest first by update time. */
    fun listSessions(workspace: String, limit: Int = 100): List<StoredSession> =
        db.query { listSessionsTx(workspace, limit, it) }

    /** Lookup by resume key as a query: workspace + provider + provider session id. */
    fun findSessionByKey(workspace: String, provider: String, cliSessionId: String): StoredSession? =
        db.query { findSessionByKeyTx(workspace, provider, cliSessionId, it) }

    /** Deletes a session and all of its items as a command; returns the deleted session rows. */
    fun deleteSession(id: String) = db.command { deleteSessionTx(id, it) }

    /**
     * The launchArgs cast is unchecked because List::class.java carries no element type. Elements
     * are not verified to be strings when the row is read.
     */
    @Suppress("UNCHECKED_CAST")
    private fun mapRow(row: ResultRow): StoredSession {
        // NULL in the usage column maps to a null usage, matching how the write paths store a
        // missing value.
        val usageJson = row[SessionTable.usage]
        return StoredSession(
            id = row[SessionTable.id],
            workspace = row[SessionTable.workspace],
            provider = row[SessionTable.provider],
            title = row[SessionTable.title],
            model = row[SessionTable.model],
            effort = row[SessionTable.effort],
            mode = row[SessionTable.mode],
            cliSessionId = row[SessionTable.cliSessionId],
            actualModel = row[SessionTable.actualModel],
            usage = usageJson?.let { Json.mapper.readValue(it, AgentUsageResponse::class.java) },
            createdAt = row[SessionTable.createdAt],
            updatedAt = row[SessionTable.updatedAt],
            handoff = row[SessionTable.handoff],
            origin = row[SessionTable.origin],
            launchArgs = row[SessionTable.launchArgs]?.let { Json.mapper.readValue(it, List::class.java) as List<String> },
        )
    }

    // --- Commands: items -----------------------------------------------------------

    /** Upserts one item by (session_id, item_id) as a command; an existing row only gets its payload replaced. */
    fun upsertItem(sessionId: String, seq: Long, item: AgentItemResponse) =
        db.command { upsertItemTx(sessionId, seq, item, it) }

    // --- Queries: items ------------------------------------------------------------

    /** All items of a session ordered by entry sequence. */
    fun listItems(sessionId: String): List<AgentItemResponse> = db.query { listItemsTx(sessionId, it) }

    /** The highest item seq of a session, or 0 when it has no items. */
    fun latestItemSeq(sessionId: String): Long = db.query { latestItemSeqTx(sessionId, it) }

    /**
     * Declared in the companion so the schema can be handed to SqliteDatabase.open before any
     * instance exists.
     */
    companion object {
        /** The [SqliteDatabase.Schema] the agent session store opens SQLite with. */
        val schema = SqliteDatabase.Schema(
            version = 1,
            tables = listOf(SessionTable, ItemTable),
            name = "agent",
        )

        // --- Transactions: session mutations ---------------------------------------------

        /** INSERT one session row. */
        private fun insertSessionTx(session: StoredSession, tx: JdbcTransaction) =
            SessionTable.insert {
                // Every column is written here, including createdAt and updatedAt. Nothing is
                // defaulted by the store.
                it[id] = session.id
                it[workspace] = session.workspace
                it[provider] = session.provider
                it[title] = session.title
                it[model] = session.model
                it[effort] = session.effort
                it[mode] = session.mode
                it[cliSessionId] = session.cliSessionId
                it[actualModel] = session.actualModel
                // Null usage is stored as NULL, and mapRow reads it back as null. Any other value
                // is stored as its JSON text.
                it[usage] = session.usage?.let(Json::write)
                it[handoff] = session.handoff
                it[origin] = session.origin
                it[launchArgs] = session.launchArgs?.let(Json::write)
                it[createdAt] = session.createdAt
                it[updatedAt] = session.updatedAt
            }

        /** UPDATE the mutable fields (title/model/effort/mode/cli id/actual model/usage/handoff/launch args/time). */
        private fun updateSessionTx(session: StoredSession, tx: JdbcTransaction) =
            SessionTable.update({ SessionTable.id eq session.id }) {
                // The id, workspace, provider, origin and createdAt columns are not written here.
                // They keep their inserted values, so changing them on a StoredSession has no
                // effect after insert. An id with no row updates nothing and inserts nothing.
                it[title] = session.title
                it[model] = session.model
                it[effort] = session.effort
                it[mode] = session.mode
                it[cliSessionId] = session.cliSessionId
                it[actualModel] = session.actualModel
                // A null usage overwrites any stored value with SQL NULL. It does not keep the
                // previous usage.
                it[usage] = session.usage?.let(Json::write)
                it[handoff] = session.handoff
                // As with usage, null launch args clear the column.
                it[launchArgs] = session.launchArgs?.let(Json::write)
                it[updatedAt] = session.updatedAt
            }

        /** DELETE a session plus all of its items; returns the deleted session rows. */
        private fun deleteSessionTx(id: String, tx: JdbcTransaction): Int {
            // Item rows go first, so no item outlives its session. The returned count covers
            // session rows only: 0 for an unknown id, and removed items are not counted.
            ItemTable.deleteWhere { ItemTable.sessionId eq id }
            // Removes the row by primary key, so the result is 0 or 1 unless ids repeat.
            return SessionTable.deleteWhere { SessionTable.id eq id }
        }

        /** Open (creating if needed) the session store with the declared [schema]. */
        fun open(path: Path): SessionStore = SessionStore(SqliteDatabase.open(path, schema))
    }

    // --- Transactions: session reads -------------------------------------------------

    /** SELECT one session by id, mapped to [StoredSession], or null when unknown. */
    private fun findSessionTx(id: String, tx: JdbcTransaction): StoredSession? =
        SessionTable.selectAll().where { SessionTable.id eq id }.firstOrNull()?.let(::mapRow)

    /** SELECT a workspace's sessions ordered by update time, newest first, capped at [limit]. */
    private fun listSessionsTx(workspace: String, limit: Int, tx: JdbcTransaction): List<StoredSession> =
        SessionTable.selectAll()
            .where { SessionTable.workspace eq workspace }
            .orderBy(SessionTable.updatedAt, SortOrder.DESC)
            .limit(limit)
            .map(::mapRow)

    /** SELECT one session by its resume key (workspace + provider + cli session id). */
    private fun findSessionByKeyTx(workspace: String, provider: String, cliSessionId: String, tx: JdbcTransaction): StoredSession? =
        SessionTable.selectAll()
            .where { (SessionTable.workspace eq workspace) and (SessionTable.provider eq provider) and (SessionTable.cliSessionId eq cliSessionId) }
            .firstOrNull()
            ?.let(::mapRow)

    // --- Commands & queries: items ---------------------------------------------------

    /** Replaces the payload of an existing item row, inserting a new row when none matched. */
    private fun upsertItemTx(sessionId: String, seq: Long, item: AgentItemResponse, tx: JdbcTransaction) {
        // Serialized once and shared by both the update and insert branches, so both write
        // identical payloads.
        val json = Json.write(item)
        val updated =
            ItemTable.update({ (ItemTable.sessionId eq sessionId) and (ItemTable.itemId eq item.id) }) {
                // Inside the table lambda, this.json is the ItemTable column. The bare json is the
                // local payload string that shadows it.
                it[this.json] = json
            }
        // Update-then-insert: an existing (session_id, item_id) row keeps the seq and turnId from
        // its first insert. A later upsert with a different seq does not move the item in
        // listItems order.
        if (updated == 0) {
            // Reached only when no row matched, so the seq passed here fixes the item's place for
            // good.
            ItemTable.insert {
                // The this. prefix picks the column over the same-named parameter. The same
                // applies to seq and json below.
                it[this.sessionId] = sessionId
                it[itemId] = item.id
                it[turnId] = item.turnId
                it[this.seq] = seq
                it[this.json] = json
            }
        }
    }

    /** SELECT a session's items in entry order. */
    private fun listItemsTx(sessionId: String, tx: JdbcTransaction): List<AgentItemResponse> =
        ItemTable.selectAll()
            .where { ItemTable.sessionId eq sessionId }
            .orderBy(ItemTable.seq)
            .map { Json.mapper.readValue(it[ItemTable.json], AgentItemResponse::class.java) }

    /** SELECT the highest seq of a session's items. */
    private fun latestItemSeqTx(sessionId: String, tx: JdbcTransaction): Long =
        ItemTable.selectAll()
            .where { ItemTable.sessionId eq sessionId }
            .orderBy(ItemTable.seq, SortOrder.DESC)
            .limit(1)
            .firstOrNull()
            ?.get(ItemTable.seq) ?: 0L
}
