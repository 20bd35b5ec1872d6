/*
 * Drives the session manager through the agent script, whose reply follows each line of the
 * message text. For example, "write name text" creates a file holding text and a newline, and
 * "wait n" keeps the turn open; think, plan, exit and stop produce the matching items and endings.
 * Each test checks what the user would see as events, stored items, workspace files or an
 * AgentException code, using a harness built fresh per test and closed after it.
 */
package app.agent

import com.altatix.client.request.AgentDecisionRequest
import com.altatix.client.request.AgentImage
import com.altatix.client.request.AgentSendRequest
import com.altatix.client.request.AgentSteerRequest
import com.altatix.client.request.MediaAttachment
import com.altatix.client.response.AgentEvent
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import kotlin.io.path.exists
import kotlin.io.path.readText

class AgentSessionManagerTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own harness and folders.
     */
    private val harness = AgentHarness()
    private val manager get() = harness.manager

    @AfterEach
    fun close() = harness.close()

    /**
     * Runs the suspending block, requires it to throw AgentException and returns its code.
     */
    private fun code(block: suspend () -> Unit) = assertThrows<AgentException> { runBlocking { block() } }.code

    /**
     * associateBy keeps the last event for each id in first-seen order, so an item streamed as
     * running and then done appears once, as done.
     */
    private fun items(events: List<AgentEvent>) = events.mapNotNull { it.item }.associateBy { it.id }.values

    @Test
    fun `a message runs a turn whose items stream to done`() {
        val (id, _) = runBlocking { manager.sendMessage(AgentSendRequest(provider = "claude", text = "hello\nthink hmm\nplan a; b\nwrite notes.txt hi")) }
        // The turn is streaming as soon as sendMessage returns, before any event is read.
        assertTrue(manager.isStreaming(id))
        val events = harness.follow(id)
        assertEquals("done", events.last().type)
        val items = items(events)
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
        // gemini is known but not installed, which is refused with AI_OFF rather than
        // AGENT_BAD_PROVIDER.
        assertEquals("AI_OFF", code { manager.sendMessage(AgentSendRequest(provider = "gemini", text = "hi")) })
    }

    @Test
    fun `a session goes on in the same agent session, also after a restart`() {
        val (id, _) = harness.turn("hello")
        val cli = runBlocking { manager.getTerminalTarget(id)!!.cliSessionId }
        harness.turn("again", id)
        harness.manager.close()
        // The new manager reads the same data folder, so the session and its agent session id come
        // back.
        harness.manager = harness.create()
        val (_, events) = harness.turn("after the restart", id)
        assertEquals(cli, manager.getTerminalTarget(id)!!.cliSessionId)
        // No notice or error item means the turn went on in the same agent session.
        assertTrue(items(events).none { it.kind == "notice" || it.kind == "error" })
        val said = runBlocking { manager.getSessionDetail(id) }.items.filter { it.kind == "message" }.map { it.text }
        assertEquals(listOf("You said: hello", "You said: again", "You said: after the restart"), said)
    }

    @Test
    fun `attachments are saved and named, pictures reach the agent, bad ones are refused`() {
        // Three arbitrary bytes labelled image/png are accepted as a picture.
        val png = Base64.getEncoder().encodeToString(byteArrayOf(1, 2, 3))
        val note = MediaAttachment("note.txt", "text/plain", Base64.getEncoder().encodeToString("hello".toByteArray()))
        val (id, _) = runBlocking {
            manager.sendMessage(AgentSendRequest(provider = "claude", text = "look", images = listOf(AgentImage("image/png", png)), attachments = listOf(note)))
        }
        val events = harness.follow(id)
        val reply = items(events).single { it.kind == "message" }.text!!
        assertTrue(reply.startsWith("I see 1 picture(s)."))
        // The reply names where the note was saved, a path ending in -note.txt; reading it back
        // gives the original text.
        val saved = Regex("note.txt: (/\\S+?-note\\.txt)").find(reply)!!.groupValues[1]
        assertEquals("hello", java.nio.file.Path.of(saved).readText())
        // The user item lists the files first and then the picture, named Picture 1.
        assertEquals(listOf("note.txt", "Picture 1"), items(events).first { it.kind == "user" }.attachments.map { it.name })

        fun send(images: List<AgentImage>, attachments: List<MediaAttachment> = emptyList()) =
            code { manager.sendMessage(AgentSendRequest(provider = "claude", text = "x", images = images, attachments = attachments)) }
        assertEquals("AGENT_BAD_ATTACHMENT", send(emptyList(), listOf(MediaAttachment("a", "text/plain", "not base64!"))))
        // image/tiff is refused, and nine pictures are over the limit.
        assertEquals("AGENT_BAD_IMAGE", send(listOf(AgentImage("image/tiff", png))))
        assertEquals("AGENT_TOO_MANY_IMAGES", send(List(9) { AgentImage("image/png", png) }))
        // None of the refused sends left a session behind.
        assertEquals(listOf(id), runBlocking { manager.listSessions() }.map { it.id })
    }

    @Test
    fun `approvals wait for the user, pick the agent's option, and answer once`() {
        var approvalId = ""
        val (id, events) = harness.turn("write denied.txt no\nwrite allowed.txt yes\nwrite later.txt too") { event ->
            val detail = runBlocking { manager.getSessionDetail(event.sessionId) }
            assertEquals("waiting", detail.session.state)
            assertEquals(event.approval!!.id, detail.pending.single().id)
            // The first approval is denied and its id kept; every later one gets allow_session.
            if (approvalId.isEmpty()) "deny".also { approvalId = event.approval!!.id } else "allow_session"
        }
        assertFalse(harness.workspace.resolve("denied.txt").exists())
        assertEquals("yes\n", harness.workspace.resolve("allowed.txt").readText())
        // allow_session covered the third write, so only two approvals reach a decided status
        // below.
        assertEquals("too\n", harness.workspace.resolve("later.txt").readText()) // allow_session: not asked again
        assertEquals(listOf("denied", "allowed"), events.filter { it.type == "approval" && it.approval!!.status != "pending" }.map { it.approval!!.status })
        assertEquals("edit", events.first { it.type == "approval" }.approval!!.category)
        // Answering an approval already decided returns it unchanged instead of throwing.
        val again = runBlocking { manager.decideApproval(AgentDecisionRequest(id, approvalId, "allow")) }
        assertEquals("denied", again.status)
        assertEquals("AGENT_APPROVAL_GONE", code { manager.decideApproval(AgentDecisionRequest(id, "nope", "allow")) })
    }

    @Test
    fun `stopping a turn cancels it and denies what waits`() {
        val started = System.currentTimeMillis()
        // The callback interrupts the turn and leaves the approval unanswered; wait 20 would take
        // 20 s, so finishing under 15 s shows the turn was cancelled.
        val (_, events) = harness.turn("write stopped.txt no\nwait 20") { event ->
            runBlocking { manager.interruptSession(event.sessionId) }
            null
        }
        assertTrue(System.currentTimeMillis() - started < 15_000)
        assertEquals("done", events.last().type)
        assertTrue(events.none { it.type == "error" })
        // The interrupt denies the waiting approval, so stopped.txt is never written.
        assertEquals("denied", events.last { it.type == "approval" }.approval!!.status)
        assertFalse(harness.workspace.resolve("stopped.txt").exists())
    }

    @Test
    fun `steering is refused for an ACP agent and with no turn running`() {
        val (id, _) = runBlocking { manager.sendMessage(AgentSendRequest(provider = "claude", text = "hi\nwait 2")) }
        // Waits for the first message so the steer below reaches a turn still running.
        runBlocking { manager.observeEvents(id).first { it.second.item?.kind == "message" } }
        // Refused even mid-turn because the provider is an ACP agent; once the turn ends the
        // refusal becomes AGENT_IDLE.
        assertEquals("AGENT_NO_STEER", code { manager.steer(AgentSteerRequest(id, "also this")) })
        harness.follow(id)
        assertEquals("AGENT_IDLE", code { manager.steer(AgentSteerRequest(id, "also this")) })
    }

    @Test
    fun `agent failures reach the user as the right error or notice`() {
        fun ending(text: String) = items(harness.turn(text).second).last { it.kind == "error" || it.kind == "notice" }
        assertTrue(ending("exit 3 boom").text!!.contains("stopped before it finished"))
        assertTrue(ending("stop refusal").text!!.contains("declined"))
        val limit = harness.turn("stop max_turn_requests").second
        // Hitting the turn request limit ends the turn with a notice, not an error event.
        assertTrue(limit.none { it.type == "error" })
        assertEquals("notice", items(limit).last().kind)
        // A second harness whose command starts with env STUB_AGENT_AUTH_REQUIRED=1, closed by use
        // at the end of the block.
        AgentHarness("env STUB_AGENT_AUTH_REQUIRED=1").use { signedOut ->
            val error = signedOut.turn("hello").second.last { it.type == "error" }.error!!
            assertEquals("AI_PROVIDER_AUTH", error.code)
        }
    }
}
