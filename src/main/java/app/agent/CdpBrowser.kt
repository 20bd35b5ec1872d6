/*
 * Runs a headless Chromium and speaks the DevTools protocol to it over one WebSocket. start
 * launches the process, waits for the DevToolsActivePort file and then for a page target,
 * connects, and sends setup commands in a fixed order ending with the navigation. Commands go out
 * through send, which pairs each id with a future in replies. The listener feeds every incoming
 * message to receive, which completes those futures or answers frame and paused-request events
 * with posts that expect no reply. Frames land in a replaying shared flow read through frames(),
 * and close stops all sending before ending the process.
 */
package app.agent

import com.altatix.automator.run.Viewport
import com.altatix.client.Json
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import tools.jackson.databind.JsonNode

/**
 * A headless Chromium driven over the DevTools protocol: it shows one page, streams it as
 * screencast frames and refuses navigations [allowUrl] does not accept.
 *
 * @param directory the Chromium profile directory, created on start
 * @param timeoutMillis how long [start] may take
 * @param allowUrl whether the page may open a URL; about:blank is always allowed
 */
class CdpBrowser(
    private val directory: Path,
    private val timeoutMillis: Long,
    private val allowUrl: (String) -> Boolean,
) {
    private val http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()

    private val log = directory.resolve("chromium.log")

    private val ids = AtomicInteger()

    /**
     * Futures of commands awaiting a reply, keyed by id. Acks and Fetch answers are posted with
     * ids never entered here, so receive drops their replies.
     */
    private val replies = ConcurrentHashMap<Int, CompletableFuture<JsonNode>>()

    /** Replays the latest frame, so a collector that starts after [start] still gets one. */
    private val frames = MutableSharedFlow<LiveFrame>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    @Volatile private var process: Process? = null

    @Volatile private var socket: WebSocket? = null

    @Volatile private var closed = false

    /** The DevTools port Chromium chose; 0 until [start] has read it. */
    @Volatile
    var port: Int = 0
        private set

    /** True while the Chromium process runs and [close] has not been called. */
    val isOpen: Boolean get() = !closed && process?.isAlive == true

    /**
     * Launches Chromium, opens [url] at [viewport] and starts the screencast. Throws if Chromium is
     * missing, exits, or is not ready within the timeout.
     */
    suspend fun start(url: String, viewport: Viewport) {
        require(url == "about:blank" || allowUrl(url)) { "$url is not allowed" }
        check(process == null) { "The browser was already started." }
        try {
            // The timeout takes effect at suspension points such as the awaits and the 50 ms delay
            // in poll. Its TimeoutCancellationException becomes an IllegalStateException naming
            // the log, so callers see a plain failure rather than a cancellation.
            withTimeout(timeoutMillis) { withContext(Dispatchers.IO) { connect(url, viewport) } }
        } catch (timeout: TimeoutCancellationException) {
            throw IllegalStateException("Chromium was not ready within $timeoutMillis ms; see $log", timeout)
        }
    }

    /** The page's screencast frames, from [start] until [close]. */
    fun frames(): Flow<LiveFrame> = frames.asSharedFlow()

    /** Ends Chromium and waits for it to exit. */
    fun close() {
        // closed is set before the socket is aborted so post stops writing to it. Chromium gets 5
        // seconds to exit after destroy before it is killed forcibly.
        closed = true
        socket?.abort()
        process?.let { chromium ->
            chromium.destroy()
            if (!chromium.waitFor(5, TimeUnit.SECONDS)) chromium.destroyForcibly().waitFor()
        }
    }

    private suspend fun connect(url: String, viewport: Viewport) {
        Files.createDirectories(directory)
        // Chromium writes its port here once it listens; a file left by an earlier run is stale.
        val portFile = directory.resolve("DevToolsActivePort")
        Files.deleteIfExists(portFile)
        // Port 0 makes Chromium choose a free DevTools port and report it in the port file. stdout
        // and stderr both go to chromium.log, which the error messages point at.
        process = ProcessBuilder(
            chromium(), "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
            "--disable-background-networking", "--disable-component-update", "--disable-sync",
            "--user-data-dir=$directory", "--remote-debugging-port=0", "about:blank",
        ).redirectErrorStream(true).redirectOutput(log.toFile()).start()
        // The port comes from the first line, read only once the file has at least two lines. A
        // missing, short or non-numeric file gives null, and poll tries again.
        port = poll { runCatching { Files.readAllLines(portFile) }.getOrNull()?.takeIf { it.size >= 2 }?.first()?.toIntOrNull() }
        val target = poll {
            val list = http.sendAsync(
                HttpRequest.newBuilder(URI("http://127.0.0.1:$port/json/list")).build(),
                HttpResponse.BodyHandlers.ofString(),
            ).await().body()
            // Picks the first target whose type is page. Until one exists with a
            // webSocketDebuggerUrl, the lambda yields null and poll retries.
            Json.mapper.readTree(list).firstOrNull { it.path("type").asString("") == "page" }
                ?.path("webSocketDebuggerUrl")?.asString(null)
        }
        socket = http.newWebSocketBuilder().buildAsync(URI(target), Listener()).await()
        // Each setup command is awaited before the next, so the metrics, the document interception
        // and the screencast are all in place before Page.navigate loads the URL.
        send(
            "Emulation.setDeviceMetricsOverride",
            mapOf("width" to viewport.width, "height" to viewport.height, "deviceScaleFactor" to 1, "mobile" to false),
        )
        // Pauses every document request so [receive] can let it through or refuse it.
        send("Fetch.enable", mapOf("patterns" to listOf(mapOf("urlPattern" to "*", "resourceType" to "Document"))))
        send("Page.enable")
        // Started before navigating: a command sent while the page swaps to a new renderer fails.
        send("Page.startScreencast", mapOf("format" to "jpeg"))
        send("Page.navigate", mapOf("url" to url))
    }

    /** Calls [read] until it gives a value; fails if Chromium exits first. */
    private suspend fun <T : Any> poll(read: suspend () -> T?): T {
        // Between tries it checks that Chromium still runs, so an early exit fails at once with
        // its exit code instead of waiting out the timeout.
        while (true) {
            read()?.let { return it }
            val chromium = process!!
            check(chromium.isAlive) { "Chromium exited with code ${chromium.exitValue()}; see $log" }
            delay(50)
        }
    }

    /** Sends a command and waits for its result. */
    private suspend fun send(method: String, params: Map<String, Any?> = emptyMap()): JsonNode {
        // The future is registered before the command is posted, so a reply that arrives at once
        // still finds it. finally removes it whether the reply came, failed or the wait was
        // cancelled.
        val id = ids.incrementAndGet()
        val reply = CompletableFuture<JsonNode>()
        replies[id] = reply
        try {
            post(id, method, params)
            return reply.await()
        } finally {
            replies.remove(id)
        }
    }

    /** Sends a command without waiting for its result; one send at a time, as WebSocket requires. */
    private fun post(id: Int, method: String, params: Map<String, Any?>) {
        val text = Json.mapper.writeValueAsString(mapOf("id" to id, "method" to method, "params" to params))
        // Locked on the browser so only one sendText is outstanding; join waits for it to go out
        // before the next caller proceeds.
        synchronized(this) { if (!closed) socket!!.sendText(text, true).join() }
    }

    private fun receive(message: JsonNode) {
        if (message.has("id")) {
            val reply = replies[message.path("id").asInt()] ?: return
            // A reply with an error object fails the command's future with the CDP message; any
            // other reply completes it with its result node.
            val error = message.get("error")
            if (error == null) reply.complete(message.path("result"))
            else reply.completeExceptionally(IllegalStateException("CDP: ${error.path("message").asString("")}"))
            return
        }
        val params = message.path("params")
        when (message.path("method").asString("")) {
            "Page.screencastFrame" -> {
                // Chromium sends the next screencast frame only after the current one is
                // acknowledged, so the ack goes out before the frame is passed on.
                post(ids.incrementAndGet(), "Page.screencastFrameAck", mapOf("sessionId" to params.path("sessionId").asInt()))
                val metadata = params.path("metadata")
                // With replay 1 and DROP_OLDEST, tryEmit never fails. A slow collector misses
                // frames but always has the latest one.
                frames.tryEmit(
                    LiveFrame(
                        data = params.path("data").asString(""),
                        width = metadata.path("deviceWidth").asDouble().toInt(),
                        height = metadata.path("deviceHeight").asDouble().toInt(),
                    ),
                )
            }
            "Fetch.requestPaused" -> {
                val requestId = params.path("requestId").asString("")
                val url = params.path("request").path("url").asString("")
                // Fetch.enable pauses only document requests, so this decides each navigation:
                // about:blank and URLs allowUrl accepts go on, and all others fail as
                // BlockedByClient.
                if (url == "about:blank" || allowUrl(url)) {
                    post(ids.incrementAndGet(), "Fetch.continueRequest", mapOf("requestId" to requestId))
                } else {
                    post(ids.incrementAndGet(), "Fetch.failRequest", mapOf("requestId" to requestId, "errorReason" to "BlockedByClient"))
                }
            }
        }
    }

    /** Joins a message's parts and hands the whole to [receive]. */
    private inner class Listener : WebSocket.Listener {
        private val text = StringBuilder()

        override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            text.append(data)
            if (last) {
                // A message may arrive in several parts, and only the last part completes the
                // JSON; the buffer is then cleared for the next message.
                receive(Json.mapper.readTree(text.toString()))
                text.setLength(0)
            }
            // Without this request the WebSocket delivers no further messages. Returning null is
            // fine because the data was already copied into text.
            webSocket.request(1)
            return null
        }
    }

    private companion object {
        /** `chromium` on PATH, else /usr/bin/chromium. */
        fun chromium(): String {
            val found = findExecutable("chromium") ?: Path.of("/usr/bin/chromium").takeIf { Files.isExecutable(it) }
            return checkNotNull(found) { "Chromium is not installed: no chromium on PATH or at /usr/bin/chromium." }.toString()
        }
    }
}
