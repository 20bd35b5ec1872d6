/*
 * Drives an agent process over JSON-RPC, one message per line. The constructor starts the process
 * with two daemon threads: one keeps the tail of stderr, and the other reads stdout and dispatches
 * each line as a request, notification or reply. Outgoing requests park a future in pending under
 * a fresh id, and the reader completes it. When stdout ends, every future still pending fails with
 * exitError and the listener gets onExit. Listener callbacks run on the reader thread, so a
 * callback that waits in requestAndWait blocks the thread that would deliver the reply.
 */
package app.agent

import com.altatix.client.Json
import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import tools.jackson.databind.JsonNode

/** Hears what an agent process sends on its own and when it ends. */
interface RpcListener {
    /** A request from the agent; answer it with [JsonRpcClient.respond] or [JsonRpcClient.respondError]. */
    fun onRequest(request: JsonNode, method: String, params: JsonNode)
    fun onNotification(method: String, params: JsonNode)
    fun onExit(exitCode: Int, stderrTail: String)
}

/**
 * An agent process spoken to in JSON-RPC 2.0, one JSON object a line on its stdin and stdout. The
 * process starts at once; when it ends, the requests still waiting fail with [exitError].
 */
class JsonRpcClient(
    commandLine: List<String>,
    workDir: Path,
    env: Map<String, String>,
    private val listener: RpcListener,
    private val exitError: (Int, String) -> Exception,
) {
    private val process: Process = ProcessBuilder(commandLine)
        .directory(workDir.toFile())
        .also { it.environment().putAll(env) }
        .start()
    private val stdin = process.outputStream.bufferedWriter()
    private val nextId = AtomicLong()
    private val pending = ConcurrentHashMap<Long, CompletableFuture<JsonNode>>()
    private val stderrTail = StringBuilder()
    private val stderrReader = thread(isDaemon = true, name = "acp-stderr") {
        process.errorStream.bufferedReader().forEachLine { line ->
            synchronized(stderrTail) {
                stderrTail.append(line).append('\n')
                // Trims from the front: at 4100 characters the first 100 go, leaving the newest
                // 4000.
                if (stderrTail.length > STDERR_KEPT) stderrTail.delete(0, stderrTail.length - STDERR_KEPT)
            }
        }
    }

    init {
        thread(isDaemon = true, name = "acp-stdout") { readLoop() }
    }

    fun isAlive(): Boolean = process.isAlive

    /** Sends a request; the future holds the result, or fails with an [RpcException]. Null when not running. */
    fun request(method: String, params: Any?): CompletableFuture<JsonNode>? {
        if (!process.isAlive) return null
        val id = nextId.incrementAndGet()
        val future = CompletableFuture<JsonNode>()
        // Registered before sending so a reply read at once finds its future. If the write fails
        // it is removed again and the caller gets null.
        pending[id] = future
        if (!send(mapOf("jsonrpc" to "2.0", "id" to id, "method" to method, "params" to params))) {
            pending.remove(id)
            return null
        }
        return future
    }

    /** Sends a request and waits a minute for its result; then a [java.util.concurrent.TimeoutException]. */
    fun requestAndWait(method: String, params: Any?): JsonNode {
        // A process already gone gives exitError with code -1 and the stderr tail. An
        // ExecutionException is unwrapped, so callers see the RpcException or exit error itself.
        val future = request(method, params) ?: throw exitError(-1, stderrText())
        try {
            return future.get(1, TimeUnit.MINUTES)
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }

    fun respond(request: JsonNode, result: Any?) {
        send(mapOf("jsonrpc" to "2.0", "id" to request.get("id"), "result" to result))
    }

    fun respondError(request: JsonNode, message: String) {
        // Answers with -32603, the JSON-RPC internal error code, echoing the request's id.
        send(mapOf("jsonrpc" to "2.0", "id" to request.get("id"), "error" to mapOf("code" to -32603, "message" to message)))
    }

    fun notify(method: String, params: Any?) {
        send(mapOf("jsonrpc" to "2.0", "method" to method, "params" to params))
    }

    /** Ends the process. */
    fun close() {
        runCatching { stdin.close() }
        process.destroy()
        if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroyForcibly()
    }

    /**
     * Locked on the writer so concurrent messages never interleave within a line. An IOException,
     * as from a closed pipe, yields false.
     */
    private fun send(message: Map<String, Any?>): Boolean = synchronized(stdin) {
        try {
            stdin.write(Json.write(message))
            stdin.write("\n")
            stdin.flush()
            true
        } catch (e: IOException) {
            false
        }
    }

    private fun readLoop() {
        runCatching {
            process.inputStream.bufferedReader().forEachLine { line ->
                val message = runCatching { Json.mapper.readTree(line) }.getOrNull()
                // Lines that are not JSON objects are skipped without any answer.
                if (message != null && message.isObject) dispatch(message)
            }
        }
        val code = process.waitFor()
        // Waits up to a second for the stderr reader so the tail includes the process's last
        // lines.
        stderrReader.join(1000)
        val tail = stderrText()
        // Every request still waiting fails with exitError built from the exit code and stderr
        // tail, before onExit is called.
        pending.keys.toList().forEach { id -> pending.remove(id)?.completeExceptionally(exitError(code, tail)) }
        listener.onExit(code, tail)
    }

    private fun dispatch(message: JsonNode) {
        val method = message.path("method").asString("")
        when {
            // A method with an id is a request the listener must answer, and a method alone is a
            // notification. Anything else is a reply matched to pending by id; a missing id reads
            // as -1, and unknown ids are ignored.
            method.isNotEmpty() && message.has("id") -> listener.onRequest(message, method, message.path("params"))
            method.isNotEmpty() -> listener.onNotification(method, message.path("params"))
            else -> {
                val future = pending.remove(message.path("id").asLong(-1)) ?: return
                val error = message.path("error")
                if (error.isObject) {
                    future.completeExceptionally(RpcException(error.path("code").asInt(0), error.path("message").asString("")))
                } else {
                    future.complete(message.path("result"))
                }
            }
        }
    }

    private fun stderrText(): String = synchronized(stderrTail) { stderrTail.toString() }

    private companion object {
        const val STDERR_KEPT = 4000
    }
}

/** Gathers the updates `session/load` replays into turns, each begun by a `user_message_chunk`. */
class UpdateCollector {
    /** One turn: the user's words and the updates that answered them. */
    class Entry(val prompt: String, val updates: List<JsonNode>)

    private class Turn(val prompt: StringBuilder = StringBuilder(), val updates: MutableList<JsonNode> = ArrayList())

    private val turns = ArrayList<Turn>()

    @Synchronized
    fun add(update: JsonNode) {
        if (update.path("sessionUpdate").asString("") == "user_message_chunk") {
            // Chunks in a row make one prompt.
            val last = turns.lastOrNull()
            // A chunk extends the last turn while that turn has no updates yet; otherwise it opens
            // a new turn. Chunks "Hi", " there", update A, then "Next" give turns ("Hi there",
            // [A]) and ("Next", []).
            val turn = if (last != null && last.updates.isEmpty()) last else Turn().also { turns += it }
            turn.prompt.append(update.path("content").path("text").asString(""))
        } else {
            (turns.lastOrNull() ?: Turn().also { turns += it }).updates.add(update)
        }
    }

    @Synchronized
    fun entries(): List<Entry> = turns.map { Entry(it.prompt.toString(), it.updates.toList()) }
}
