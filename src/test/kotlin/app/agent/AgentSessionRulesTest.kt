/*
 * Checks three rules without an agent: how a turn's usage folds into a session's, how a title
 * comes from message text, and how DoneEventBuffer replays a finished turn.
 */
package app.agent

import com.altatix.client.response.AgentEvent
import com.altatix.client.response.AgentUsageResponse
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class AgentSessionRulesTest {
    @Test
    fun `a turn's usage adds counts and takes the latest context`() {
        val before = AgentUsageResponse(1000, 50, 7, 0.10, 4000, 200000)
        assertEquals(AgentUsageResponse(1200, 60, 9, 0.10, 5000, 200000),
            AgentSession.mergeUsage(before, AgentUsageResponse(200, 10, 2, null, 5000, null)))
        // A cost in both is summed: 0.10 + 0.15 = 0.25.
        assertEquals(0.25, AgentSession.mergeUsage(before, AgentUsageResponse(costUsd = 0.15)).costUsd!!, 1e-9)
        assertEquals(AgentUsageResponse(3, 4, 5, null, null, null),
            AgentSession.mergeUsage(null, AgentUsageResponse(3, 4, 5)))
    }

    @Test
    fun `the title is the first non-blank line, cut to fit`() {
        assertEquals("Fix the build", AgentSessionManager.titleFrom("\n   \n  Fix the build  \nmore"))
        assertEquals("Agent session", AgentSessionManager.titleFrom(" \n\t"))
        // 100 characters become 68 and an ellipsis, while 70 fit unchanged.
        assertEquals("x".repeat(68) + "\u2026", AgentSessionManager.titleFrom("x".repeat(100)))
        assertEquals("y".repeat(70), AgentSessionManager.titleFrom("y".repeat(70)))
    }

    @Test
    fun `a finished turn's events are read again until they expire`() = runBlocking {
        var now = 0L
        val buffer = DoneEventBuffer(capacity = 2) { now }
        buffer.beginTurn("s")
        assertTrue(buffer.isActive("s"))
        listOf("item", "status", "done").forEach { buffer.publish("s", AgentEvent(it, "s", "t")) }
        assertFalse(buffer.isActive("s"))
        // Events are numbered from 1 in publish order; capacity 2 keeps only 2 and 3, and reading
        // after 0 yields both.
        assertEquals(listOf(2 to "status", 3 to "done"), buffer.observe("s", 0)!!.eventPairs().toList().map { (n, e) -> n to e.type })
        assertEquals(listOf("done"), buffer.observe("s", 2)!!.toList().map { it.value.type })
        now += 10 * 60_000
        // Ten minutes on, the turn's events are gone and observe returns null.
        assertNull(buffer.observe("s", 0))
    }
}
