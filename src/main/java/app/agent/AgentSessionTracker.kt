/*
 * Turns one turn's `sessionUpdate` JSON notifications into item, delta, status, usage and
 * kept-change callbacks on a ResponseSink. Message and thought text collects in one open
 * StreamChunk at a time. That chunk is emitted as a finished item when the text kind switches,
 * when a tool call arrives, or when finishItems runs. Tool-call updates are merged field by field
 * into a per-id node, and the item is rebuilt from the merged node each time. Edit tools snapshot
 * file contents while running, then compare with the disk once done to report what was actually
 * kept.
 */
package app.agent

import com.altatix.agent.runtime.KeptChange
import com.altatix.client.Json
import com.altatix.client.response.AgentChangeResponse
import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.AgentTodo
import com.altatix.client.response.AgentUsageResponse
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode
import java.nio.file.Path

/** Translates `sessionUpdate` notifications into typed items, streaming deltas, the
 * plan-as-todos, usage, and per-file changes, and forwards them to the [ResponseSink]. */
class AgentSessionTracker(
    private val turnId: String,
    private val sink: ResponseSink,
    private val paths: WorkspacePaths,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // The id is fixed per turn, so each plan notification replaces the same item.
    private val planId = "plan-$turnId"
    // Merged fields per toolCallId; a later update overwrites only the keys it carries, so fields
    // sent earlier survive partial updates.
    private val toolArgs = HashMap<String, ObjectNode>()
    // Latest emitted item per id, plan included; its startedAt is reused on rebuilds and
    // finishItems settles the ones still open.
    private val items = HashMap<String, AgentItemResponse>()
    // Filled through computeIfAbsent, and HashMap stores no entry when the function returns null,
    // so a file unreadable at snapshot time leaves no key here.
    private val originals = HashMap<String, String?>() // absolute path -> content before edits
    // The single text item still receiving deltas, or null when none is open.
    private var currentChunk: StreamChunk? = null
    // Shared counter for message and thought ids.
    private var count = 0
    // Accumulated usage; each update copies the previous values and replaces only what it
    // supplies.
    private var usage = AgentUsageResponse()

    fun handleUpdate(update: JsonNode) {
        when (update.path("sessionUpdate").asString("")) {
            "agent_message_chunk" -> appendText("message", update.path("content"))
            "agent_thought_chunk" -> appendText("thinking", update.path("content"))
            "tool_call", "tool_call_update" -> handleToolCall(update)
            "plan" -> handlePlan(update.path("entries"))
            "usage_update" -> {
                // A missing or non-numeric value keeps the previous count.
                val used = update.path("used").takeIf { it.isNumber }?.asLong() ?: usage.contextTokens
                // The size must be positive, so a size of 0 keeps the earlier window.
                val size = update.path("size").takeIf { it.isNumber && it.asLong() > 0L }?.asLong() ?: usage.contextWindow
                // A missing currency counts as USD; `{"currency":"EUR","amount":2}` leaves costUsd
                // unchanged.
                val cost = update.path("cost").takeIf { it.path("currency").asString("USD") == "USD" }
                    ?.path("amount")?.takeIf { it.isNumber }?.asDouble() ?: usage.costUsd
                usage = usage.copy(costUsd = cost, contextTokens = used, contextWindow = size)
                sink.onUsage(usage)
            }
            else -> Unit
        }
    }

    /** Applies [update] and marks its tool item as waiting. */
    fun markWaiting(update: JsonNode): AgentItemResponse? {
        // Blank ids return null before anything is merged.
        val toolCallId = update.path("toolCallId").asString("")
        if (toolCallId.isBlank()) return null
        // Merging first makes sure the item exists and reflects this update before it is marked.
        handleToolCall(update)
        val item = items[toolCallId] ?: return null
        // The next update for this id recomputes status through mapStatus, which replaces
        // "waiting".
        val waiting = item.copy(status = "waiting")
        items[toolCallId] = waiting
        sink.onItem(waiting)
        return waiting
    }

    /** Takes the token counts from the `usage` object of [update], if there is one. */
    fun applyUsage(update: JsonNode) {
        val turnUsage = update.path("usage")
        // Without a `usage` object nothing changes and no usage is sent.
        if (!turnUsage.isObject) return
        // Missing counts keep their previous values through the asLong default; the
        // `cachedReadTokens` field feeds cachedTokens.
        usage = usage.copy(
            inputTokens = turnUsage.path("inputTokens").asLong(usage.inputTokens),
            outputTokens = turnUsage.path("outputTokens").asLong(usage.outputTokens),
            cachedTokens = turnUsage.path("cachedReadTokens").asLong(usage.cachedTokens),
        )
        sink.onUsage(usage)
    }

    /** Finish the final stream chunk and settle every still-running/waiting item. */
    fun finishItems(cancelled: Boolean) {
        // Closing the open text first means the final text item is sent as done before tools are
        // settled.
        flushMessage()
        for ((id, item) in items.toMap()) {
            // Items already done or failed keep their status and end time.
            if (item.status != "running" && item.status != "waiting") continue
            val settled = item.copy(status = if (cancelled) "failed" else "done", endedAt = clock())
            items[id] = settled
            sink.onItem(settled)
        }
    }

    // ----- message / thought streaming --------------------------------------------------------------------------

    private fun appendText(kind: String, content: JsonNode) {
        // A missing type counts as text; any other content type yields empty text and is skipped.
        val text = if (content.path("type").asString("text") == "text") content.path("text").asString("") else ""
        if (text.isEmpty()) return
        var chunk = currentChunk
        // A new item starts when no chunk is open or the kind changes, for example a thought
        // arriving after message text.
        if (chunk == null || chunk.kind != kind) {
            flushMessage()
            // count is shared by both kinds, so ids stay unique across switches. For example, the
            // first message gives "m1-<turn>" and a following thought gives "t2-<turn>".
            chunk = StreamChunk(kind, "${if (kind == "message") "m" else "t"}${++count}-$turnId", clock())
            currentChunk = chunk
            sink.onItem(
                AgentItemResponse(
                    id = chunk.itemId, turnId = turnId, kind = kind, text = "",
                    status = "running", startedAt = chunk.startedAt,
                ),
            )
        }
        // The chunk keeps the full text for the closing item, while the delta carries only this
        // piece.
        chunk.text.append(text)
        sink.onDelta(chunk.itemId, "text", text)
        // Only message text passes null to onStatus; thoughts do not.
        if (kind == "message") sink.onStatus(null)
    }

    private fun flushMessage() {
        val chunk = currentChunk ?: return
        // Clearing before emitting makes a second call a no-op.
        currentChunk = null
        sink.onItem(
            AgentItemResponse(
                id = chunk.itemId, turnId = turnId, kind = chunk.kind, text = chunk.text.toString(),
                status = "done", startedAt = chunk.startedAt, endedAt = clock(),
            ),
        )
    }

    // ----- tool calls -------------------------------------------------------------------------------------------

    private fun handleToolCall(update: JsonNode) {
        val id = update.path("toolCallId").asString("")
        if (id.isBlank()) return
        // Text before a tool call is closed here, so text after it starts a new item.
        flushMessage()
        val tc = toolArgs.getOrPut(id) { Json.mapper.createObjectNode() }
        // Explicit nulls are skipped, so they cannot erase values merged earlier.
        for ((key, value) in update.properties()) if (key != "sessionUpdate" && !value.isNull) tc.set(key, value)

        // Anything other than completed or failed, including pending or a missing status, counts
        // as running.
        val status = mapStatus(tc.path("status").asString(""))
        val editing = tc.path("kind").asString("") in EDIT_KINDS
        if (status == "running" && editing) {
            // computeIfAbsent keeps the first snapshot across repeated running updates, so later
            // updates cannot overwrite the pre-edit content.
            for (p in changedPaths(tc)) originals.computeIfAbsent(p.toString()) { ChangeBuilder.readCurrent(p) }
        }
        // Built before the snapshots are dropped, because buildChanges reads them through
        // keptChange.
        val item = buildToolItem(id, tc, status)
        // A settled edit lets go of its snapshots, so a later edit of the same file takes its own.
        if (status != "running" && editing) changedPaths(tc).forEach { originals.remove(it.toString()) }
        items[id] = item
        sink.onItem(item)
        if (status == "running") sink.onStatus(null)
    }

    // Diff paths and location paths are merged, blanks dropped and duplicates removed as raw
    // strings, so "a.kt" in both lists resolves once.
    private fun changedPaths(tc: JsonNode): List<Path> =
        (tc.path("content").filter { it.path("type").asString("") == "diff" }.map { it.path("path").asString("") } +
            mapElements(tc.path("locations")) { it.path("path").asString("") })
            .filter { it.isNotBlank() }
            .distinct()
            .map { paths.resolve(it) }

    private fun buildToolItem(id: String, tc: JsonNode, status: String): AgentItemResponse {
        val kind = tc.path("kind").asString("other")
        // Kinds not in the table show as "other".
        val nameKind = kindMapping[kind] ?: "other"
        val title = tc.path("title").asString("").takeIf { it.isNotBlank() }
        // Only the first location supplies path and line.
        val firstLocation = tc.path("locations").firstOrNull()
        val firstPath = firstLocation?.path("path")?.asString("")?.takeIf { it.isNotBlank() }
        val line = firstLocation?.path("line")?.takeIf { it.isNumber }?.asInt()
        // Scalar rawInput is ignored; objects and arrays are serialized and passed to
        // ShellQuoting.limit with 8000.
        val rawArgs = tc.path("rawInput").takeIf { it.isObject || it.isArray }
        val rawInput = rawArgs?.let { ShellQuoting.limit(it.toString(), 8000) }
        // startedAt comes from the earlier item for this id, while endedAt is restamped on every
        // settled update.
        val base = AgentItemResponse(
            id = id, turnId = turnId, kind = "tool",
            tool = kind, nameKind = nameKind, title = title,
            path = paths.displayPath(firstPath), line = line, rawInput = rawInput,
            output = ShellQuoting.limit(extractOutput(tc)),
            status = status, startedAt = items[id]?.startedAt ?: clock(),
            endedAt = if (status == "running") null else clock(),
        )
        return when {
            kind == "execute" -> {
                val command = extractCommand(rawArgs) ?: title
                val rawOutput = tc.path("rawOutput")
                // Accepts either camel-case or snake-case exit code fields.
                val exitCode = (rawOutput.path("exitCode").takeIf { it.isNumber }
                    ?: rawOutput.path("exit_code").takeIf { it.isNumber })?.asInt()
                // The fallback title is the command's first line cut to 120 characters.
                base.copy(
                    title = title ?: (command?.lineSequence()?.firstOrNull()?.take(120) ?: "Run a command"),
                    command = command,
                    exitCode = exitCode,
                    status = if (status == "done" && exitCode != null && exitCode != 0) "failed" else status,
                )
            }
            kind in EDIT_KINDS -> {
                val changes = buildChanges(id, tc, status)
                // A lone change also supplies the item's path.
                val only = changes.singleOrNull()
                base.copy(
                    path = only?.path ?: base.path,
                    title = title ?: when {
                        // Two diffs without a title give "Edit 2 files".
                        changes.size > 1 -> "Edit ${changes.size} files"
                        only?.kind == "add" -> "Create ${only.path}"
                        only?.kind == "delete" -> "Delete ${only.path}"
                        else -> only?.path?.let { "Edit $it" } ?: "Edit files"
                    },
                    changes = changes,
                )
            }
            else -> base.copy(title = title ?: kind.replaceFirstChar { it.uppercase() })
        }
    }

    private fun extractOutput(tc: JsonNode): String? {
        // Text blocks nested in `content` entries win, joined by newlines.
        val contentText = tc.path("content")
            .filter { it.path("type").asString("") == "content" }
            .map { it.path("content") }
            .filter { it.path("type").asString("") == "text" }
            .joinToString("\n") { it.path("text").asString("") }
        if (contentText.isNotBlank()) return contentText
        val raw = tc.path("rawOutput")
        return when {
            raw.isString -> raw.asString("")
            // Object output uses the first non-blank string among these keys, in this order.
            raw.isObject -> listOf("output", "stdout", "formatted_output", "content")
                .firstNotNullOfOrNull { key -> raw.path(key).takeIf { it.isString }?.asString("")?.takeIf { it.isNotBlank() } }
            else -> null
        }?.ifBlank { null }
    }

    private fun extractCommand(rawArgs: JsonNode?): String? {
        // Missing rawInput returns null.
        val command = rawArgs?.path("command") ?: return null
        return when {
            command.isString -> command.asString("").ifBlank { null }
            // An array such as ["git","status"] becomes "git status".
            command.isArray -> mapElements(command) { it.asString("") }.joinToString(" ").ifBlank { null }
            else -> null
        }
    }

    // One change per diff.
    private fun buildChanges(id: String, tc: JsonNode, status: String): List<AgentChangeResponse> =
        tc.path("content").filter { it.path("type").asString("") == "diff" }.map { diff ->
            val absolute = paths.resolve(diff.path("path").asString(""))
            val display = paths.displayPath(diff.path("path").asString("")) ?: absolute.toString()
            val inside = paths.isInside(absolute)
            val oldText = diff.path("oldText").takeIf { it.isString }?.asString("")
            val newText = diff.path("newText").asString("")
            // Disk-based changes only apply to finished edits inside the workspace; otherwise, or
            // when keptChange gives null, the reported diff is used.
            if (status == "done" && inside) {
                keptChange(id, absolute, display, oldText, newText)
                    ?: ChangeBuilder.build(display, oldText, newText, inside, false)
            } else {
                ChangeBuilder.build(display, oldText, newText, inside, false)
            }
        }

    /** Works out the file's content before the edit, from the snapshot or by undoing [newText], and records it. */
    private fun keptChange(
        itemId: String,
        absolute: Path,
        displayPath: String,
        oldText: String?,
        newText: String,
    ): AgentChangeResponse? {
        val current = ChangeBuilder.readCurrent(absolute)
        val saved = originals[absolute.toString()]
        // A snapshot that differs from the disk is taken as the content before the edit.
        val before = if (originals.containsKey(absolute.toString()) && saved != current) {
            saved
        } else if (current == newText) {
            oldText
        } else {
            // Undoing needs newText to occur exactly once; current "a X b" with newText "X" and
            // oldText "Y" gives "a Y b".
            if (oldText == null || current == null || newText.isEmpty() ||
                current.indexOf(newText) < 0 || current.indexOf(newText) != current.lastIndexOf(newText)
            ) return null
            current.replaceFirst(newText, oldText)
        }
        // Nothing before and nothing now leaves no change to report.
        if (before == null && current == null) return null
        // The after side is the disk content, not newText, so later edits in the file are
        // included.
        sink.onKeptChange(itemId, KeptChange(absolute, before, current))
        return ChangeBuilder.build(displayPath, before, current, true, true)
    }

    // ----- plan -> todos ----------------------------------------------------------------------------------------

    private fun handlePlan(entries: JsonNode) {
        // Unknown entry statuses become pending, so "cancelled" shows as pending.
        val todos = mapElements(entries) { e -> AgentTodo(e.path("content").asString(""), statusMapping[e.path("status").asString("")] ?: "pending") }
        val item = items[planId]
        // The plan item keeps its first startedAt and gets a new endedAt on each plan update.
        val planItem = AgentItemResponse(
            id = planId, turnId = turnId, kind = "tool",
            tool = "plan", nameKind = "todo", title = "Update the plan",
            todos = todos, startedAt = item?.startedAt ?: clock(), endedAt = clock(),
        )
        items[planId] = planItem
        sink.onItem(planItem)
    }

    // Null and unknown statuses fall to running.
    private fun mapStatus(s: String?): String = when (s) { "completed" -> "done"; "failed" -> "failed"; else -> "running" }

    // text grows in place as deltas arrive.
    private class StreamChunk(val kind: String, val itemId: String, val startedAt: Long, val text: StringBuilder = StringBuilder())

    companion object {
        /**
         * Delete and move count as edits for snapshots and change lists.
         */
        private val EDIT_KINDS = setOf("edit", "delete", "move")
        private val kindMapping = mapOf("read" to "read", "edit" to "edit", "delete" to "edit", "move" to "edit", "search" to "search", "execute" to "command", "fetch" to "web", "think" to "task", "switch_mode" to "plan", "other" to "other")
        private val statusMapping = mapOf("pending" to "pending", "in_progress" to "in_progress", "completed" to "completed")
    }
}
