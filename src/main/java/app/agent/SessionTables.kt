/*
 * Maps the stored sessions and their items to two database tables with Exposed; usage and launch
 * args are kept as text columns.
 */
package app.agent

import org.jetbrains.exposed.v1.core.Table

/** The stored sessions, one row each. */
object SessionTable : Table("agent_session") {
    val id = varchar("id", 64)
    val workspace = text("workspace")
    val provider = varchar("provider", 64)
    val title = text("title")
    val model = text("model")
    val effort = text("effort").nullable()
    val mode = text("mode").nullable()
    val cliSessionId = text("cli_session_id").nullable()
    val actualModel = text("actual_model").nullable()
    val usage = text("usage").nullable()
    val createdAt = long("created_at")
    val updatedAt = long("updated_at")
    val handoff = text("handoff").nullable()
    val origin = text("origin")
    val launchArgs = text("launch_args").nullable()

    override val primaryKey = PrimaryKey(id)
}

/** The items of the sessions, keyed by (session id, item id), with the item as JSON. */
object ItemTable : Table("agent_item") {
    val sessionId = varchar("session_id", 64)
    val itemId = varchar("item_id", 200)
    val turnId = text("turn_id")
    /**
     * Kept with each row; the composite key gives the rows no order of its own.
     */
    val seq = long("seq")
    val json = text("json")

    /**
     * One row per item id within a session; the same item id may appear in different sessions.
     */
    override val primaryKey = PrimaryKey(sessionId, itemId)
}
