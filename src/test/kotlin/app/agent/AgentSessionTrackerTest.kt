/*
 * Drives AgentSessionTracker with JSON session updates and checks what it reports to a recording
 * sink. Each test builds a tracker for session "s" over a workspace root. It feeds updates wrapped
 * as {"sessionUpdate": ...} through handleUpdate, then reads back the items, text deltas, kept
 * file changes and usage that the sink collected. finishItems closes the open items at the end of
 * a turn, and applyUsage folds in the prompt response's usage. The sink and the fake clock belong
 * to the test instance, so each test starts with them empty and at zero.
 */
package app.agent

import com.altatix.agent.runtime.KeptChange
import com.altatix.client.Json
import com.altatix.client.response.*
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AgentSessionTrackerTest {
    /**
     * Keeps every item snapshot in arrival order, so one id can appear many times and last picks
     * its newest state. Callbacks that no test checks are ignored.
     */
    private class Recorder : ResponseSink {
        val items = mutableListOf<AgentItemResponse>()
        val deltas = mutableListOf<String>()
        var usage: AgentUsageResponse? = null
        val kept = mutableListOf<Pair<String, KeptChange>>()
        /**
         * Throws when no item with that id was reported, which fails the test.
         */
        fun last(id: String) = items.last { it.id == id }
        override fun onStatus(status: String?) = Unit
        override fun onItem(response: AgentItemResponse) { items += response }
        override fun onDelta(itemId: String, kind: String, delta: String) { deltas += "$itemId:$delta" }
        override fun onUsage(usage: AgentUsageResponse) { this.usage = usage }
        override fun onLimits(response: AgentLimitsResponse) = Unit
        override fun onMode(mode: String) = Unit
        override fun onKeptChange(itemId: String, change: KeptChange) { kept += itemId to change }
        override fun onCliSession(cliSessionId: String?, actualModel: String?) = Unit
        override fun onApproval(approval: PendingApproval) = Unit
    }

    private val sink = Recorder()
    private var now = 0L
    /**
     * The trailing lambda is the tracker's clock: each call returns the next integer from 1, so
     * timestamps within a test never tie.
     */
    private fun tracker(ws: Path = Path.of("/ws")) = AgentSessionTracker("s", sink, WorkspacePaths(ws)) { ++now }
    /**
     * Wraps the fragment as the value of sessionUpdate; for example, send(chunk("message", "Hi"))
     * parses {"sessionUpdate":"agent_message_chunk","content":{...}}.
     */
    private fun AgentSessionTracker.send(json: String) = handleUpdate(Json.mapper.readTree("""{"sessionUpdate":$json}"""))
    /**
     * Builds the fields of an agent_message_chunk or agent_thought_chunk update; text is pasted in
     * unescaped, so it must hold no quotes.
     */
    private fun chunk(kind: String, text: String) = """"agent_${kind}_chunk","content":{"type":"text","text":"$text"}"""

    @Test
    fun `message and thought chunks become separate items with their deltas`() {
        val t = tracker()
        listOf(chunk("message", "Hel"), chunk("message", "lo"), chunk("thought", "hmm"), chunk("message", "Done")).forEach { t.send(it) }
        t.finishItems(false)
        // Ids combine a kind letter, a running count of items and the session id. The two message
        // chunks share m1-s and the thought starts t2-s. The message after the thought starts m3-s
        // instead of extending m1-s.
        assertEquals(listOf("m1-s:Hel", "m1-s:lo", "t2-s:hmm", "m3-s:Done"), sink.deltas)
        // After finishItems(false), each item holds its joined text (Hel plus lo gives Hello) with
        // status done.
        assertEquals(listOf("message:Hello:done", "thinking:hmm:done", "message:Done:done"),
            listOf("m1-s", "t2-s", "m3-s").map { sink.last(it).run { "$kind:$text:$status" } })
    }

    @Test
    fun `a tool call update merges into the call, a non-zero exit fails it, a cancel fails running calls`() {
        val t = tracker()
        t.send(""""tool_call","toolCallId":"c1","kind":"execute","status":"pending","rawInput":{"command":"ls -la"}""")
        val started = sink.last("c1")
        // A pending execute call is shown as running, and its command from rawInput also serves as
        // the title.
        assertEquals(listOf("running", "ls -la", "ls -la"), listOf(started.status, started.command, started.title))
        t.send(""""tool_call_update","toolCallId":"c1","status":"completed","rawOutput":{"exitCode":1,"output":"boom"}""")
        val ended = sink.last("c1")
        // The update keeps the first report's command and start time, and status completed with
        // exitCode 1 still ends as failed.
        assertEquals(listOf("failed", "ls -la", "boom", 1, started.startedAt), ended.run { listOf(status, command, output, exitCode, startedAt) })
        t.send(""""tool_call","toolCallId":"r1","kind":"read","status":"in_progress"""")
        t.send(""""tool_call","toolCallId":"r2","kind":"read","status":"completed"""")
        // Cancelling fails the calls still in progress and leaves completed ones done.
        t.finishItems(cancelled = true)
        assertEquals(listOf("failed", "done"), listOf("r1", "r2").map { sink.last(it).status })
    }

    @Test
    fun `an edit inside the workspace is kept and revertible, one outside is not`(@TempDir dir: Path) {
        val ws = Files.createDirectory(dir.resolve("ws"))
        val file = Files.writeString(ws.resolve("a.txt"), "one\ntwo\n")
        val t = tracker(ws)
        // The location is reported while the file still holds one\ntwo\n; the write follows.
        t.send(""""tool_call","toolCallId":"e1","kind":"edit","status":"pending","locations":[{"path":"$file"}]""")
        Files.writeString(file, "one\nTWO\n")
        fun diff(p: Path) = """"content":[{"type":"diff","path":"$p","oldText":"two","newText":"TWO"}]"""
        t.send(""""tool_call_update","toolCallId":"e1","status":"completed",${diff(file)}""")
        assertEquals(listOf("e1" to KeptChange(file, "one\ntwo\n", "one\nTWO\n")), sink.kept)
        // The path is relative to the workspace, and one replaced line counts as 1 added and 1
        // removed.
        assertEquals(AgentChangeResponse("a.txt", "edit", 1, 1, revertible = true), sink.last("e1").changes.single())

        val other = Files.writeString(ws.resolve("b.txt"), "one\nTWO\nthree\n")
        // e2 arrives already completed with no earlier location, yet its before text still comes
        // out as the current file with TWO turned back into two.
        t.send(""""tool_call","toolCallId":"e2","kind":"edit","status":"completed",${diff(other)}""")
        assertEquals(KeptChange(other, "one\ntwo\nthree\n", "one\nTWO\nthree\n"), sink.kept.last().second)

        val outside = Files.writeString(dir.resolve("out.txt"), "TWO")
        t.send(""""tool_call","toolCallId":"e3","kind":"edit","status":"completed",${diff(outside)}""")
        // A diff on a file outside the workspace root adds no kept change, so the count stays at
        // 2, and its change is not revertible.
        assertEquals(2, sink.kept.size)
        assertFalse(sink.last("e3").changes.single().revertible)

        val added = ws.resolve("n.txt")
        t.send(""""tool_call","toolCallId":"e4","kind":"edit","status":"pending","locations":[{"path":"$added"}]""")
        Files.writeString(added, "Alpha one\n")
        t.send(""""tool_call_update","toolCallId":"e4","status":"completed","content":[{"type":"diff","path":"$added","oldText":null,"newText":"Alpha one\n"}]""")
        // A null oldText marks a new file: kind add, 1 line added, 0 removed.
        assertEquals(AgentChangeResponse("n.txt", "add", 1, 0, revertible = true), sink.last("e4").changes.single())
    }

    @Test
    fun `plan entries become todos on one plan item`() {
        val t = tracker()
        t.send(""""plan","entries":[{"content":"a","status":"in_progress"},{"content":"b","status":"odd"}]""")
        val first = sink.items.last()
        // A status outside the known set, here odd, becomes pending.
        assertEquals(listOf(AgentTodo("a", "in_progress"), AgentTodo("b", "pending")), first.todos)
        t.send(""""plan","entries":[{"content":"c","status":"completed"}]""")
        val second = sink.items.last()
        assertEquals(listOf(first.id, first.startedAt, listOf(AgentTodo("c", "completed"))), second.run { listOf(id, startedAt, todos) })
    }

    @Test
    fun `usage updates and the prompt response's usage add up`() {
        val t = tracker()
        t.send(""""usage_update","used":1000,"size":200000,"cost":{"amount":0.5,"currency":"USD"}""")
        // Size 0 and a non-USD cost keep the earlier values.
        t.send(""""usage_update","used":1500,"size":0,"cost":{"amount":9,"currency":"EUR"}""")
        // The expected usage takes the token counts from here, 1500 from the second update, and
        // 200000 and 0.5 from the first.
        t.applyUsage(Json.mapper.readTree("""{"usage":{"inputTokens":10,"outputTokens":20,"cachedReadTokens":5}}"""))
        assertEquals(AgentUsageResponse(10, 20, 5, 0.5, 1500, 200000), sink.usage)
    }
}
