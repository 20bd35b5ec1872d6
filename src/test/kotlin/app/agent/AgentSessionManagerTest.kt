package app.agent

import com.altatix.client.request.AgentSendRequest
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import kotlin.io.path.readText

class AgentSessionManagerTest {
    private val harness = AgentHarness()
    private val manager get() = harness.manager

    @AfterEach
    fun close() = harness.close()

    private fun code(block: suspend () -> Unit) = assertThrows<AgentException> { runBlocking { block() } }.code

    @Test
    fun `a message runs a turn whose items stream to done`() {
        val (id, events) = harness.turn("hello\nthink hmm\nplan a; b\nwrite notes.txt hi")
        assertEquals("done", events.last().type)
        val items = events.mapNotNull { it.item }.associateBy { it.id }.values
        assertEquals(setOf("user", "message", "thinking", "tool"), items.map { it.kind }.toSet())
        val edit = items.single { it.tool == "edit" }
        assertEquals("done", edit.status)
        assertEquals("add", edit.changes.single().kind)
        assertEquals(listOf("a", "b"), items.single { it.tool == "plan" }.todos.map { it.content })
        assertTrue(events.any { it.type == "usage" && it.usage!!.outputTokens > 0 })
        assertTrue(events.any { it.type == "delta" })
        assertEquals("hi\n", harness.workspace.resolve("notes.txt").readText())
        assertFalse(manager.isStreaming(id))
    }

    @Test
    fun `a message is refused when empty, for an unknown provider, or one not installed`() {
        assertEquals("AGENT_EMPTY", code { manager.sendMessage(AgentSendRequest(provider = "claude", text = "  ")) })
        assertEquals("AGENT_BAD_PROVIDER", code { manager.sendMessage(AgentSendRequest(provider = "nope", text = "hi")) })
        assertEquals("AI_OFF", code { manager.sendMessage(AgentSendRequest(provider = "gemini", text = "hi")) })
    }
}
