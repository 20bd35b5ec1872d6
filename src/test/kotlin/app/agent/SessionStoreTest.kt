/*
 * Checks that SessionStore keeps sessions and their items in a database file across reopening. The
 * first store writes sessions for two workspaces, updates one, and upserts items. A second store
 * on the same file then reads them back and deletes a session.
 */
package app.agent

import com.altatix.agent.StoredSession
import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.AgentUsageResponse
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SessionStoreTest {
    /**
     * Builds a claude session whose updatedAt sets the list order and whose CLI session id is cli-
     * plus the id.
     */
    private fun session(id: String, workspace: String = "/ws", updatedAt: Long = 1) = 
        StoredSession(id, workspace, "claude", "t-$id", "m", null, null, "cli-$id", null, null, 1, updatedAt, launchArgs = listOf("--x"))
    private fun item(id: String, text: String) = AgentItemResponse(id = id, turnId = "turn", kind = "message", text = text, startedAt = 5)

    @Test
    fun `sessions and items survive reopening the store`(@TempDir dir: Path) {
        val file = dir.resolve("agent.db")
        // The update for a, newest at updatedAt 40 and carrying a title, handoff and usage, must
        // replace the stored row whole.
        val renamed = session("a", updatedAt = 40).copy(title = "Renamed", handoff = "h1", usage = AgentUsageResponse(1, 2, 3, 0.5, 100, 1000))
        SessionStore.open(file).run {
            insertSession(session("a", updatedAt = 10))
            insertSession(session("b", updatedAt = 20))
            insertSession(session("c", updatedAt = 30))
            insertSession(session("other", workspace = "/elsewhere", updatedAt = 99))
            updateSession(renamed)
            upsertItem("a", 1, item("i1", "first"))
            upsertItem("a", 2, item("i2", "second"))
            // Upserting i1 again replaces its text. The checks below show it keeps its first
            // position and the highest seq stays 2.
            upsertItem("a", 3, item("i1", "first, edited"))
            // Item ids are scoped per session, so b's i1 is a separate row.
            upsertItem("b", 1, item("i1", "b's"))
        }
        val store = SessionStore.open(file)
        // Only /ws sessions are listed, newest first: a at 40, c at 30, b at 20.
        assertEquals(listOf("a", "c", "b"), store.listSessions("/ws").map { it.id })
        assertEquals(renamed, store.findSession("a"))
        assertEquals("c", store.findSessionByKey("/ws", "claude", "cli-c")?.id)
        // The key lookup matches on workspace as well.
        assertNull(store.findSessionByKey("/elsewhere", "claude", "cli-c"))

        assertEquals(listOf(item("i1", "first, edited"), item("i2", "second")), store.listItems("a"))
        assertEquals(2L, store.latestItemSeq("a"))

        // Deleting a returns 1 for the one row removed and takes its items with it, leaving
        // latestItemSeq at 0 and b's items untouched.
        assertEquals(1, store.deleteSession("a"))
        assertNull(store.findSession("a"))
        assertEquals(emptyList<AgentItemResponse>(), store.listItems("a"))
        assertEquals(0L, store.latestItemSeq("a"))
        assertEquals(listOf(item("i1", "b's")), store.listItems("b"))
    }
}
