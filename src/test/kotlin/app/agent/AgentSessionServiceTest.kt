/*
 * Covers the session manager's record keeping through the same harness: listing and reading
 * sessions, settings, putting back file changes, terminal handoff, importing CLI conversations,
 * deleting, and the provider views. Several tests close the manager and build it again over the
 * same folders to see what is stored and what does not survive. The terminal test runs the agent
 * script itself, as a terminal would, against the agent session folder the manager uses.
 */
package app.agent

import com.altatix.client.request.AgentLaunchRequest
import com.altatix.client.request.AgentRevertRequest
import com.altatix.client.request.AgentSendRequest
import com.altatix.client.request.AgentSettingsRequest
import com.altatix.client.request.MediaAttachment
import com.altatix.client.response.AgentItemResponse
import java.nio.file.Files
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText

class AgentSessionServiceTest {
    private val harness = AgentHarness()
    private val manager get() = harness.manager

    @AfterEach
    fun close() = harness.close()

    private fun code(block: suspend () -> Unit) = assertThrows<AgentException> { runBlocking { block() } }.code

    /**
     * The newest stored item whose changes touch path, read again from the session detail on each
     * call.
     */
    private fun editOf(sessionId: String, path: String) = runBlocking { manager.getSessionDetail(sessionId) }
        .items.last { item -> item.changes.any { it.path == path } }

    @Test
    fun `sessions are listed newest first and read with their items in order`() {
        val (first, _) = harness.turn("hello")
        val (second, _) = harness.turn("write listed.txt x")
        assertEquals(listOf(second, first), runBlocking { manager.listSessions() }.map { it.id })
        assertEquals("idle", runBlocking { manager.listSessions() }.first().state)
        val detail = runBlocking { manager.getSessionDetail(second) }
        // A write with no other line yields only the user item and the edit.
        assertEquals(listOf("user", "tool"), detail.items.map { it.kind })
        assertTrue(detail.pending.isEmpty())
        assertTrue(editOf(second, "listed.txt").changes.single().revertible)
        harness.manager.close()
        harness.manager = harness.create()
        // The rebuilt manager reports the same change as no longer revertible, so that ability
        // does not survive a restart.
        assertFalse(editOf(second, "listed.txt").changes.single().revertible)
    }

    @Test
    fun `settings persist and reach the agent, full access included`() {
        val (id, _) = harness.turn("hello")
        assertEquals("AGENT_BAD_MODE", code { manager.updateSettings(AgentSettingsRequest(id, mode = "nope")) })
        assertFalse(manager.hasFullAccess(id, null, false))
        // In the session's starting mode the answer follows the third argument.
        assertTrue(manager.hasFullAccess(id, null, true))
        val updated = runBlocking { manager.updateSettings(AgentSettingsRequest(id, model = "stub-large", effort = "high", mode = "full")) }
        assertEquals(Triple("stub-large", "high", "full"), Triple(updated.model, updated.effort, updated.mode))
        var asked = false
        // In full mode the write goes through without the callback being asked.
        harness.turn("write free.txt x", id) { asked = true; "allow" }
        assertFalse(asked)
        assertTrue(harness.workspace.resolve("free.txt").exists())
        val cli = manager.getTerminalTarget(id)!!.cliSessionId
        // The agent script keeps each agent session's settings in <cli>.json under agentSessions,
        // so model and effort are read back from there.
        val config = Files.readString(harness.agentSessions.resolve("$cli.json"))
        assertTrue(config.contains("\"stub-large\"") && config.contains("\"high\""))
        runBlocking { manager.updateSessionOptions(id, emptyList(), null, null, "default", false) }
        assertEquals("default", runBlocking { manager.listSessions() }.single().mode)
    }

    @Test
    fun `a step is put back whole or by path, not over later changes, and once`() {
        val (id, _) = harness.turn("write one.txt first")
        // The second turn writes two.txt and then one.txt twice, so one.txt ends as "again".
        harness.turn("write two.txt second\nwrite one.txt changed\nwrite one.txt again", id)
        val steps = runBlocking { manager.getSessionDetail(id) }.items
        val first = steps.first { step -> step.changes.any { it.path == "one.txt" } }
        val second = editOf(id, "two.txt")
        // The first turn's one.txt was overwritten since, so putting back that step is refused.
        assertEquals("AGENT_REVERT_STALE", code { manager.revertStep(AgentRevertRequest(id, first.id)) })
        // A later edit of a file in the same turn puts back only itself.
        runBlocking { manager.revertStep(AgentRevertRequest(id, editOf(id, "one.txt").id)) }
        // Putting back the last edit of one.txt restores the text the edit before it left.
        assertEquals("changed\n", harness.workspace.resolve("one.txt").readText())
        val reverted = runBlocking { manager.revertStep(AgentRevertRequest(id, second.id, "two.txt")) }
        assertTrue(reverted.changes.single().reverted)
        // two.txt did not exist before its step, so putting it back deletes it.
        assertFalse(harness.workspace.resolve("two.txt").exists())
        // The step's only change is already back, so a second revert is refused.
        assertEquals("AGENT_REVERT_DONE", code { manager.revertStep(AgentRevertRequest(id, second.id)) })
    }

    @Test
    fun `a terminal handoff comes back with the turns done there`() {
        val (id, _) = harness.turn("hello")
        val handoff = runBlocking { manager.getHandoff(id) }
        val cli = manager.getTerminalTarget(id)!!.cliSessionId
        // For agent session id s the command is "claude --resume s", run in the workspace.
        assertEquals("claude --resume $cli", handoff.resumeCommand)
        assertEquals(harness.workspace.toString(), handoff.directory)
        // The agent script started by hand plays the terminal, sharing agentSessions with the
        // manager's agent.
        val terminal = ProcessBuilder("python3", AgentHarness.STUB.toString(), harness.agentSessions.toString()).start()
        terminal.outputStream.bufferedWriter().use {
            // One JSON-RPC session/prompt line for the same agent session; reading stops at the
            // reply line holding stopReason.
            it.write("""{"jsonrpc":"2.0","id":1,"method":"session/prompt","params":{"sessionId":"$cli","prompt":[{"type":"text","text":"from the terminal"}]}}""" + "\n")
            it.flush()
            terminal.inputStream.bufferedReader().lineSequence().first { line -> line.contains("stopReason") }
        }
        terminal.waitFor()
        // The manager notices turns added outside it and flags the session with hasHandoff.
        assertTrue(runBlocking { manager.listSessions() }.single().hasHandoff)
        // stopSession returns the session detail with the terminal's turn after the app's own.
        val texts = runBlocking { manager.stopSession(id) }.items.map { it.text }
        assertEquals(listOf("hello", "You said: hello", "from the terminal", "You said: from the terminal"), texts)
    }

    @Test
    fun `a CLI conversation is imported once and found by its key`() {
        val step = AgentItemResponse(id = "u-1", turnId = "t-1", kind = "user", text = "old words", startedAt = 5)
        val session = runBlocking { manager.createSession("claude", "cli-1", "\nImported\nmore", null, listOf(step)) }
        // The title is the first non-blank line, a null model becomes default, and createdAt comes
        // from the item's startedAt of 5.
        assertEquals(Triple("Imported", "default", 5L), Triple(session.title, session.model, session.createdAt))
        val again = runBlocking { manager.createSession("claude", "cli-1", "Other", "m", listOf(step.copy(id = "u-2"))) }
        // A second import under the same provider and CLI key returns the existing session and
        // still appends its new item u-2.
        assertEquals(session.id, again.id)
        assertTrue(runBlocking { manager.addItems("claude", "cli-1", listOf(step.copy(id = "u-3"))) })
        // addItems reports false when no session has that key.
        assertFalse(runBlocking { manager.addItems("claude", "cli-2", listOf(step)) })
        assertEquals(session.id, manager.findSessionId("claude", "cli-1"))
        assertEquals("cli-1", manager.getTerminalTarget(session.id)!!.cliSessionId)
        assertEquals(listOf("u-1", "u-2", "u-3"), runBlocking { manager.getSessionDetail(session.id) }.items.map { it.id })
    }

    @Test
    fun `a deleted session loses its items and files, and its turn stops`() {
        val note = MediaAttachment("note.txt", "text/plain", Base64.getEncoder().encodeToString("x".toByteArray()))
        val (id, _) = runBlocking { manager.sendMessage(AgentSendRequest(provider = "claude", text = "hi\nwait 20", attachments = listOf(note))) }
        runBlocking { manager.observeEvents(id).first { it.second.item?.kind == "message" } }
        val started = System.currentTimeMillis()
        // Deleted while wait 20 holds the turn open; the turn must still end with done within 15
        // s.
        runBlocking { manager.deleteSession(id) }
        assertEquals("done", harness.follow(id).last().type)
        assertTrue(System.currentTimeMillis() - started < 15_000)
        assertEquals("AGENT_NOT_FOUND", code { manager.getSessionDetail(id) })
        assertTrue(runBlocking { manager.listSessions() }.isEmpty())
        // Saved attachments live under attachments/<session id> in the data folder and go with the
        // session.
        assertFalse(harness.dataDir.resolve("attachments").resolve(id).exists())
    }

    @Test
    fun `providers, their commands, health, MCP servers, restarts and limits`() {
        val (id, _) = harness.turn("hello")
        val providers = runBlocking { manager.listProviders(false) }.associateBy { it.id }
        assertEquals(setOf("claude", "gemini"), providers.keys)
        assertTrue(providers.getValue("claude").installed && !providers.getValue("gemini").installed)
        assertEquals(listOf("Ask first", "Full access"), providers.getValue("claude").modes.map { it.label })
        assertEquals("echo", providers.getValue("claude").commands.single().name)
        val health = runBlocking { manager.listHealth() }.associateBy { it.provider }
        assertEquals("acp-agent-stub 1.0", health.getValue("claude").version)
        assertFalse(health.getValue("gemini").installed)
        // A workspace .mcp.json with one command-line server, read back by listMcpServers.
        harness.workspace.resolve(".mcp.json").writeText("""{"mcpServers":{"files":{"command":"mcp-files","args":["--root","."]}}}""")
        val server = runBlocking { manager.listMcpServers() }.single()
        assertEquals(Triple("files", "mcp-files", listOf("--root", ".")), Triple(server.name, server.command, server.args))
        // A second turn on the existing session, kept open one second so the restart below finds
        // it running.
        runBlocking { manager.sendMessage(AgentSendRequest(id, text = "hi\nwait 1")) }
        runBlocking { manager.observeEvents(id).first { it.second.item?.kind == "message" } }
        // The restart reaches the one running turn, which follow then still sees end.
        assertEquals(1, runBlocking { manager.restartProvider("claude") }.affected)
        harness.follow(id)
        // The agent script reports no usage limits.
        assertTrue(runBlocking { manager.listLimits() }.isEmpty())
        val custom = runBlocking { manager.listLaunches() }.single { it.provider == "claude" }
        // The harness set this custom command when it started.
        assertTrue(custom.custom)
        harness.manager.close()
        harness.manager = harness.create()
        // The custom command survives a rebuild of the manager.
        assertEquals(custom, runBlocking { manager.listLaunches() }.single { it.provider == "claude" })
        assertEquals(2, runBlocking { manager.listProviders(true) }.single { it.id == "claude" }.modes.size)
        // A blank command resets claude to its built-in claude-code-acp.
        val reset = runBlocking { manager.launch(AgentLaunchRequest("claude", " ")) }.single { it.provider == "claude" }
        assertEquals(Triple(false, "claude-code-acp", "claude-code-acp"), Triple(reset.custom, reset.command, reset.builtIn))
        assertNotEquals(custom, reset)
    }
}
