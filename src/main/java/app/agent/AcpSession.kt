/*
 * Runs an agent as a child process spoken to over JSON-RPC and drives one conversation's turns
 * through it. startClient launches the process and sends `initialize`, recording which of load,
 * resume and images the agent offers and its sign-in methods. openSession then reuses, resumes or
 * creates a session, applySessionOptions pushes mode, model and effort, and sendPrompt sends
 * `session/prompt` and calls awaitTurn. Agent requests and notifications arrive on another thread
 * through SessionListener, which ignores anything from a connection that is no longer current.
 * Updates feed the current turn's tracker, or updateCollector while a load replays history, and
 * onPromptDone or onProcessExit settle the turn's completion.
 */
package app.agent

import com.altatix.agent.runtime.AgentSession
import com.altatix.agent.runtime.AgentSettings
import com.altatix.agent.runtime.Decision
import com.altatix.agent.runtime.McpLaunch
import com.altatix.agent.runtime.acp.AcpCatalog
import com.altatix.agent.runtime.acp.AcpOptions
import com.altatix.client.request.AgentImage
import com.altatix.client.response.AgentCommand
import com.altatix.client.response.AgentItemResponse
import tools.jackson.databind.JsonNode
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeoutException

/**
 * A connection to an agent that speaks the Agent Client Protocol.
 */
internal class AcpSession(
    private val spec: AgentSpec,
    private val command: String,
    private val workDir: Path,
    private val prefixArgs: List<String>,
    private val args: List<String>,
    private val env: Map<String, String>,
    private val catalogListener: (AcpCatalog) -> Unit,
) : AgentSession<AcpSession.PromptTurn>() {

    /**
     * Adds the tracker that turns this prompt's session updates into transcript items;
     * handleUpdate and handlePermissionRequest reach it through currentTurn().
     */
    class PromptTurn(
        sessionKey: String,
        sink: ResponseSink,
        val tracker: AgentSessionTracker,
    ) : AgentSession.SessionTurn(sessionKey, sink)

    /**
     * Shared by the live turn's tracker and every replay tracker, so all of them resolve paths
     * against the same workDir.
     */
    private val pathResolver = WorkspacePaths(workDir)

    /**
     * Keyed by the request's JSON text. Removing the entry is what claims the right to answer, so
     * permissionAnswered and cancelTurn never both respond to one request; onProcessExit empties
     * it without responding.
     */
    private val pendingPermissions = ConcurrentHashMap<String, JsonNode>()

    /**
     * Both are cleared by close and onProcessExit and read from the reader thread through
     * SessionListener.isCurrent, hence volatile.
     */
    @Volatile private var client: JsonRpcClient? = null
    @Volatile private var sessionId: String? = null

    /**
     * Set by startClient from the `initialize` reply, so they always describe the most recently
     * started process.
     */
    private var canLoadSession: Boolean = false
    private var canResume: Boolean = false
    private var canSendImages: Boolean = false
    /**
     * Ids from the `initialize` reply's authMethods with blank ones dropped; callWithAuth lets
     * spec.pickAuthMethod choose among them.
     */
    private var authMethodIds: List<String> = emptyList()

    /**
     * Replaced whole by adoptSession, merged through with() on config replies and updates, and
     * copied with one field changed when this class sets mode, model or effort.
     */
    @Volatile private var options: AcpOptions = AcpOptions()
    private var catalog: AcpCatalog = AcpCatalog()

    /** Held while [catalog] changes and is reported, as the caller's and the reader's threads both change it. */
    private val catalogLock = Any()

    /**
     * Set only when `session/new` creates the session and cleared once `session/prompt` is sent,
     * so the convention block goes on a new session's first prompt only; resumed sessions never
     * get it.
     */
    private var conventionsPending: Boolean = false

    /** Collects the updates of a running `session/load` instead of showing them. */
    @Volatile private var updateCollector: UpdateCollector? = null

    /** Trusted entries from the latest settings. */
    @Volatile private var trustedCommands: List<String> = emptyList()

    /**
     * False both when there is no client and when its process has ended.
     */
    override fun isRunning(): Boolean = client?.isAlive() ?: false

    override fun supportsDelegation(): Boolean = false

    /**
     * Quotes each of args plus the session key and joins them with spaces; command and prefixArgs
     * are not part of the result.
     */
    override fun commandLine(settings: AgentSettings, sessionKey: String): String =
        (args + sessionKey).joinToString(" ") { arg -> arg.shellQuoted() }

    /**
     * Restarts the process and loads the session just to count its turns; the count is 0 when the
     * agent cannot load sessions.
     */
    override fun historyCount(settings: AgentSettings, sessionKey: String): String =
        loadSessionHistory(settings, sessionKey).size.toString()

    /**
     * Replays the loaded session's turns after the first [handoff] ones, each into a new
     * sink, and returns how many were replayed.
     */
    override fun replayHistory(
        handoff: String,
        settings: AgentSettings,
        sessionKey: String,
        sinkFor: (String) -> ResponseSink,
    ): Int {
        // A handoff that is not a number counts as 0, so every turn is replayed. For example, a
        // handoff of "3" with 5 loaded turns replays the last 2 and returns 2.
        val mark = handoff.toIntOrNull() ?: 0
        // A mark at or past the number of loaded turns leaves nothing to replay, and the method
        // returns 0.
        val turns = loadSessionHistory(settings, sessionKey).drop(mark)
        turns.forEach { entry ->
            val turnKey = "cli-" + UUID.randomUUID()
            val sink = sinkFor(turnKey)
            val now = System.currentTimeMillis()
            // A turn with a blank prompt gets no user item, but its updates are still replayed.
            if (entry.prompt.isNotBlank()) {
                sink.onItem(
                    AgentItemResponse(
                        id = "u-" + turnKey,
                        kind = "user",
                        turnId = turnKey,
                        text = entry.prompt,
                        startedAt = now,
                        endedAt = now,
                    ),
                )
            }
            // A new tracker per turn keeps items from running into the next turn; finishItems then
            // closes whatever the replayed updates left open.
            val tracker = AgentSessionTracker(turnKey, sink, pathResolver)
            for (update in entry.updates) {
                tracker.handleUpdate(update)
            }
            tracker.finishItems(cancelled = false)
        }
        return turns.size
    }

    /**
     * The prompts already recorded in [sessionKey]'s agent session, in order. Uses
     * `session/load` when the agent supports it, and returns an empty history otherwise.
     */
    private fun loadSessionHistory(settings: AgentSettings, sessionKey: String): List<UpdateCollector.Entry> {
        // Loading needs a fresh process. After a successful load, client and sessionId point at
        // the loaded session, so a following sendPrompt's openSession continues in it instead of
        // starting anew.
        close()
        startClient()
        // Here the fresh process is left running with no session, so the next openSession starts
        // another process.
        if (!canLoadSession) return emptyList()
        val collector = UpdateCollector()
        // Set before the request so every update replayed during `session/load` is collected; the
        // finally resets it even when the request throws.
        updateCollector = collector
        try {
            val params = mapOf(
                "sessionId" to sessionKey,
                "cwd" to workDir.toString(),
                "mcpServers" to McpLaunch.serverParams(settings.tools),
            )
            val response = request("session/load", params)
            // The loaded session's announcement goes to DiscardSink rather than to any turn's
            // sink.
            adoptSession(sessionKey, response, DiscardSink)
        } finally {
            updateCollector = null
        }
        // Only reached after a successful load; an empty history from an agent without load
        // support leaves trustedCommands unchanged.
        trustedCommands = settings.trusted
        return collector.entries()
    }

    override fun allowsImages(sessionKey: String, images: List<AgentImage>): Boolean = false

    /**
     * Only the command list is refreshed here; mode, model and effort reach the agent on the next
     * sendPrompt through applySessionOptions.
     */
    override fun applySettings(settings: AgentSettings, conversationStarted: Boolean): Boolean {
        trustedCommands = settings.trusted
        return true
    }

    /** Sends [text] in this conversation's session and waits for the turn. */
    override fun sendPrompt(
        sessionKey: String,
        text: String,
        images: List<AgentImage>,
        settings: AgentSettings,
        cliSessionId: String?,
        sink: ResponseSink,
        onBusy: () -> Boolean,
    ) {
        // The tracker is keyed by sessionKey, whereas replayed turns use their own generated keys.
        val turn = PromptTurn(sessionKey, sink, AgentSessionTracker(sessionKey, sink, pathResolver))
        trustedCommands = settings.trusted
        // Set before openSession so updates and option changes made while opening already reach
        // this turn's sink. The finally clears it, after which permission requests are answered as
        // cancelled.
        setCurrentTurn(turn)
        try {
            openSession(settings, cliSessionId, sink, sessionKey)
            applySessionOptions(settings)
            val activeSessionId = sessionId
                ?: throw AgentException("AGENT_EXITED", "${spec.label} did not open a session.")
            val rpc = client
                ?: throw AgentException("AGENT_EXITED", "${spec.label} is not running.")
            val promptBlocks = buildPromptBlocks(text, images, settings)
            // The request is sent without waiting; a null result is treated like a stopped
            // process. The reply is handled in onPromptDone, on whatever thread completes the
            // future.
            val future = rpc.request(
                "session/prompt",
                mapOf("sessionId" to activeSessionId, "prompt" to promptBlocks),
            ) ?: throw AgentException("AGENT_EXITED", "${spec.label} is not running.")
            // Cleared only once the prompt was sent, so a failure before this point keeps the
            // conventions for the next attempt.
            conventionsPending = false
            future.whenComplete { response, error -> onPromptDone(turn, sink, sessionKey, response, error) }
            // Runs after the completion callback is attached, so a reply that arrives quickly
            // still settles this turn.
            awaitTurn(turn, onBusy)
        } finally {
            setCurrentTurn(null)
        }
    }

    /**
     * Brings up the process unless it already runs a session, then reconnects to the session
     * saved as [cliSessionId], or opens a new one when there is none or it cannot be continued.
     */
    private fun openSession(
        settings: AgentSettings,
        cliSessionId: String?,
        sink: ResponseSink,
        sessionKey: String,
    ) {
        val current = client
        // A live process with an open session is reused as is, and cliSessionId is then ignored.
        if (current != null && current.isAlive() && sessionId != null) return

        startClient()
        cliSessionId?.let { savedId ->
            val resumed = runCatching { resumeSession(savedId, settings.tools) }.getOrNull()
            if (resumed != null) {
                adoptSession(savedId, resumed, sink)
                return
            }
            sink.onItem(notice(sessionKey,
                "The earlier ${spec.label} session could not be continued, so this goes on in a new one." +
                    " ${spec.label} does not see the messages above."))
        }
        // A sign-in failure here triggers one `authenticate` and a second `session/new`.
        val created = callWithAuth {
            request(
                "session/new",
                mapOf("cwd" to workDir.toString(), "mcpServers" to McpLaunch.serverParams(settings.tools)),
            )
        }
        // A reply without a sessionId yields an empty string, which the blank check turns into an
        // error.
        val newSessionId = created.path("sessionId").asString("")
        if (newSessionId.isBlank()) throw AgentException("AGENT_EXITED", "${spec.label} did not open a session.")
        conventionsPending = true
        adoptSession(newSessionId, created, sink)
    }

    /**
     * Reconnects to the saved session [cliSessionId]. Uses `session/resume` when the agent
     * supports it, else `session/load`, whose replayed updates are collected aside.
     */
    private fun resumeSession(cliSessionId: String, launches: List<McpLaunch>): JsonNode? {
        val params = mapOf(
            "sessionId" to cliSessionId,
            "cwd" to workDir.toString(),
            "mcpServers" to McpLaunch.serverParams(launches),
        )
        // Resume is preferred; load is tried only when resume is not offered.
        if (canResume) {
            return callWithAuth { request("session/resume", params) }
        }
        if (!canLoadSession) return null
        // This collector is never read, so the history that `session/load` replays is dropped
        // rather than shown again.
        updateCollector = UpdateCollector()
        return try {
            callWithAuth { request("session/load", params) }
        } finally {
            updateCollector = null
        }
    }

    /** Records the open session and its options, and reports them to [sink]. */
    private fun adoptSession(newSessionId: String, response: JsonNode, sink: ResponseSink) {
        // sessionId is set before the options and the catalog are reported, so listeners and the
        // sink see a session that is already recorded.
        sessionId = newSessionId
        options = AcpOptions.fromConfigOptions(response)
        synchronized(catalogLock) {
            catalog = catalog.copy(options = options)
            catalogListener(catalog)
        }
        sink.onCliSession(newSessionId, options.currentModel)
    }

    private fun startClient() {
        // Stops any earlier process; its listener then stops counting as current, so its late exit
        // cannot clear the new client.
        close()
        val listener = SessionListener()
        val started = JsonRpcClient(
            listOf(command) + prefixArgs + spec.extraArgs(),
            workDir,
            env,
            listener,
        ) { code, stderr -> toError(describeExit(stderr, "exit $code")) }
        // The listener is bound to this exact client, because isCurrent compares connections by
        // identity.
        listener.bind(started)
        client = started

        // The client reports no file-system or terminal support; if the agent still sends such
        // requests, handlePermissionRequest rejects any method other than
        // `session/request_permission`.
        val initialized = request(
            "initialize",
            mapOf(
                "protocolVersion" to 1,
                "clientCapabilities" to mapOf(
                    "fs" to mapOf("readTextFile" to false, "writeTextFile" to false),
                    "terminal" to false,
                ),
                "clientInfo" to mapOf("name" to "wtfcode", "title" to "wtfcode", "version" to "1"),
            ),
        )
        val agentCapabilities = initialized.path("agentCapabilities")
        val sessionCapabilities = agentCapabilities.path("sessionCapabilities")
        // Loading counts as supported when either the boolean flag is true or sessionCapabilities
        // has a load entry of any value.
        canLoadSession = agentCapabilities.path("loadSession").asBoolean(false) ||
            !sessionCapabilities.path("load").isMissingNode
        canResume = !sessionCapabilities.path("resume").isMissingNode
        canSendImages = agentCapabilities.path("promptCapabilities").path("image").asBoolean(false)
        authMethodIds = initialized.path("authMethods")
            .map(::authMethodId)
            .filter { it.isNotBlank() }
    }

    /** Runs [call]; on an authentication failure, signs in with a supported method and runs it once more. */
    private fun callWithAuth(call: () -> JsonNode): JsonNode {
        // Only the first call is guarded: the `authenticate` request and the retry run outside the
        // try, so their failures propagate unchanged.
        try {
            return call()
        } catch (error: RpcException) {
            // A failure that is not about sign-in, or one with no method the spec accepts, goes
            // through toException instead of retrying.
            val method = (if (error.requiresAuth()) spec.pickAuthMethod(authMethodIds) else null)
                ?: throw toException(error)
            request("authenticate", mapOf("methodId" to method))
            return call()
        }
    }

    /** Pushes any non-default options from the settings to the session. */
    private fun applySessionOptions(settings: AgentSettings) {
        // Nothing is pushed before a session exists.
        val activeSessionId = sessionId ?: return
        val current = options

        // A mode is sent only when it differs from the current one and the agent lists it; an
        // unknown mode is ignored without a notice.
        val wantedMode = settings.mode.takeIf { mode ->
            mode != current.currentMode && current.modes.any { option -> option.id == mode }
        }
        if (wantedMode != null) {
            // A typed config option for the mode is preferred; `session/set_mode` is used only
            // when the agent has none.
            val modeOption = current.modeOption
            if (modeOption != null) setConfigOption(activeSessionId, modeOption, wantedMode)
            else request("session/set_mode", mapOf("sessionId" to activeSessionId, "modeId" to wantedMode))
            // Copies from options rather than current, so values merged by setConfigOption
            // survive.
            options = options.copy(currentMode = wantedMode)
        }

        val wantedModel = settings.model
        // "default" means leave the agent's own choice alone.
        if (wantedModel != null && wantedModel != "default" && wantedModel != current.currentModel) {
            val modelOption = current.modelOption
            // The config option is used only for a model listed in models.
            val typedOption = modelOption?.takeIf { option ->
                current.models.any { model -> model.id == wantedModel }
            }
            val setWithModelMethod = current.modelIds.contains(wantedModel) ||
                (current.modelOption == null && current.models.any { model -> model.id == wantedModel })
            // For example, with a model option and the wanted id in models,
            // `session/set_config_option` is sent; without that but with the id in modelIds,
            // `session/set_model` is sent; in any other case nothing is sent and result stays
            // null.
            val result = typedOption?.let { option ->
                setConfigOption(activeSessionId, option, wantedModel)
            } ?: if (setWithModelMethod) request(
                "session/set_model",
                mapOf("sessionId" to activeSessionId, "modelId" to wantedModel),
            ) else null
            if (result != null) {
                options = options.copy(currentModel = wantedModel)
                // The null session id reports only the model change to the current turn's sink.
                currentTurn()?.sink?.onCliSession(null, wantedModel)
            }
        }

        val wantedEffort = settings.effort
        // Effort is set only through a config option and only for a value the agent lists.
        if (wantedEffort != null && wantedEffort != "default" && wantedEffort != current.currentEffort &&
            wantedEffort in current.efforts && current.effortOption != null
        ) {
            setConfigOption(activeSessionId, current.effortOption!!, wantedEffort)
            options = options.copy(currentEffort = wantedEffort)
        }
    }

    /**
     * When the reply carries configOptions, they are merged into options, so dependent values such
     * as the effort list can change after a model switch.
     */
    private fun setConfigOption(sessionId: String, configId: String, value: String): JsonNode {
        val response = request(
            "session/set_config_option",
            mapOf("sessionId" to sessionId, "configId" to configId, "value" to value),
        )
        if (response.has("configOptions")) {
            options = options.with(AcpOptions.fromConfigOptions(response))
        }
        return response
    }

    /**
     * The reply conventions on a new session's first prompt, the text, and one image block
     * per attachment when the agent takes images.
     */
    private fun buildPromptBlocks(text: String, images: List<AgentImage>, settings: AgentSettings): List<Map<String, Any?>> {
        // Blocks go in a fixed order: the conventions, then the user's text, then images.
        val blocks = mutableListOf<Map<String, Any?>>()
        if (conventionsPending) {
            blocks += mapOf(
                "type" to "text",
                "text" to McpLaunch.withToolNotes(
                    "Your replies are shown in an app that links code references. Write a file or folder as its path from the project root in backticks (`src/shop/Pricing.kt`, `src/shop/`), with `:line` or `:start-end` when pointing at lines, and a class or function as `Owner.name` or `Name` in backticks.",
                    settings.tools,
                ),
            )
        }
        blocks += mapOf("type" to "text", "text" to text)
        // Without image support in the agent's capabilities, attachments are left out of the
        // prompt without an error.
        if (canSendImages) {
            images.forEach { image ->
                blocks += mapOf("type" to "image", "mimeType" to image.mediaType, "data" to image.data)
            }
        }
        return blocks
    }

    /**
     * Blocks until the reply arrives; a timeout becomes a transient AI_TIMEOUT error, and other
     * failures propagate as thrown.
     */
    private fun request(method: String, params: Any?): JsonNode {
        val rpc = client ?: throw AgentException("AGENT_EXITED", "${spec.label} is not running.")
        return try {
            rpc.requestAndWait(method, params)
        } catch (e: TimeoutException) {
            throw AgentException("AI_TIMEOUT", "${spec.label} did not answer within a minute.", transient = true)
        }
    }

    override fun cancelTurn(turn: PromptTurn) {
        // Without a session there is nothing to cancel.
        val activeSessionId = sessionId ?: return
        // Answer every open permission prompt as cancelled before cancelling the turn.
        pendingPermissions.keys.toList().forEach { key ->
            val request = pendingPermissions.remove(key) ?: return@forEach
            // Each response is sent with failures ignored, so one broken reply cannot stop the
            // remaining ones or the cancel notification.
            runCatching { client?.respond(request, ApprovalMapper.cancelledOutcome()) }
        }
        client?.notify("session/cancel", mapOf("sessionId" to activeSessionId))
    }

    /**
     * Answers an agent-to-client request on the connection it arrived on. A request that
     * arrives after the session ends gets an error rather than a permission prompt.
     */
    private inner class SessionListener : RpcListener {
        /**
         * Set by bind before startClient stores the client, and read on the reader thread.
         */
        @Volatile
        private var connection: JsonRpcClient? = null

        fun bind(newConnection: JsonRpcClient) {
            connection = newConnection
        }

        /**
         * False once the process was closed or replaced, because client then no longer refers to
         * this listener's connection.
         */
        private fun isCurrent(): Boolean = connection != null && connection === client

        override fun onRequest(request: JsonNode, method: String, params: JsonNode) {
            if (isCurrent()) {
                handlePermissionRequest(request, method, params)
            } else {
                // A connection that is no longer current answers with an error instead of showing
                // a permission prompt.
                connection?.respondError(request, "This session has ended.")
            }
        }

        override fun onNotification(method: String, params: JsonNode) {
            // Notifications and exits from connections that are no longer current are dropped, so
            // an old process cannot change the live session's state.
            if (isCurrent()) handleUpdate(method, params)
        }

        override fun onExit(exitCode: Int, stderrTail: String) {
            if (isCurrent()) onProcessExit(exitCode, stderrTail)
        }
    }

    private fun handlePermissionRequest(request: JsonNode, method: String, params: JsonNode) {
        val turn = currentTurn()
        if (method != "session/request_permission") {
            client?.respondError(request, "$method is not something this app offers.")
            return
        }
        if (turn == null) {
            client?.respond(request, ApprovalMapper.cancelledOutcome())
            return
        }

        // The tool call is marked waiting before the auto-approval check, so even approved calls
        // pass through that state.
        val tool = turn.tracker.markWaiting(params.path("toolCall"))
        // Tool calls that `ApprovalMapper` accepts for the trusted commands are allowed without
        // asking the user.
        if (ApprovalMapper.isAutoApproved(params, tool, trustedCommands)) {
            client?.respond(request, ApprovalMapper.outcomeFor(params, Decision("allow")))
            return
        }

        // The same key lets permissionAnswered and cancelTurn find and claim the request later.
        val requestKey = request.toString()
        pendingPermissions[requestKey] = request

        val approval = ApprovalMapper.toApprovalResponse(
            requestId = "acp-" + UUID.randomUUID(),
            sessionId = turn.sessionKey,
            agentLabel = spec.label,
            params = params,
            seed = tool,
        )
        // The user's decision arrives later through this callback, possibly after the turn was
        // cancelled or the process exited.
        turn.sink.onApproval(PendingApproval(approval) { decision ->
            permissionAnswered(requestKey, request, params, decision)
        })
    }

    private fun permissionAnswered(requestKey: String, request: JsonNode, params: JsonNode, decision: Decision) {
        // A request already answered by cancelTurn or cleared on exit gets no second response.
        if (pendingPermissions.remove(requestKey) == null) return
        client?.respond(request, ApprovalMapper.outcomeFor(params, decision))
    }

    private fun handleUpdate(method: String, params: JsonNode) {
        // Only session updates are handled; any other notification is ignored.
        if (method != "session/update") return
        val update = params.path("update")

        // While a load runs, its updates go to the collector only.
        updateCollector?.let { collector ->
            collector.add(update)
            return
        }

        // Config, command and mode updates are absorbed here and never reach the tracker; every
        // other kind falls through to it.
        when (update.path("sessionUpdate").asString("")) {
            "config_option_update" -> {
                options = options.with(AcpOptions.fromConfigOptions(update))
                return
            }
            "available_commands_update" -> {
                synchronized(catalogLock) {
                    catalog = catalog.copy(
                        commands = update.path("availableCommands").map(::toCommand).filter { it.name.isNotBlank() },
                    )
                    catalogListener(catalog)
                }
                return
            }
            "current_mode_update" -> {
                // A blank mode id is ignored rather than recorded.
                val modeId = update.path("currentModeId").asString("").ifBlank { null } ?: return
                options = options.copy(currentMode = modeId)
                currentTurn()?.sink?.onMode(modeId)
                return
            }
        }

        // With no current turn, for example between prompts, the update is dropped.
        currentTurn()?.tracker?.handleUpdate(update)
    }

    private fun onProcessExit(code: Int, stderrTail: String) {
        // Clearing client makes every remaining message from this connection fail isCurrent, and
        // the next openSession starts a new process.
        client = null
        sessionId = null
        pendingPermissions.clear()
        // The running turn, if any, fails with an error built from the stderr tail.
        currentTurn()?.completion?.completeExceptionally(
            toError(describeExit(stderrTail, "exit $code")),
        )
    }

    override fun close() {
        // client is cleared before the old process is closed, so its closing no longer counts as
        // current in SessionListener.
        val old = client
        client = null
        sessionId = null
        old?.close()
    }

    /** A notice item for the transcript of [sessionKey]. */
    private fun notice(sessionKey: String, text: String): AgentItemResponse {
        val now = System.currentTimeMillis()
        return AgentItemResponse(
            id = "n-" + UUID.randomUUID(),
            kind = "notice",
            turnId = sessionKey,
            text = text,
            startedAt = now,
            endedAt = now,
        )
    }

    /** Turns a failure into the error the user should see. */
    private fun toException(error: Throwable): Exception = when (error) {
        is AgentException -> error
        is RpcException -> if (error.requiresAuth()) notSignedInError() else toError(error.message ?: "")
        else -> toError(error.message ?: error::class.simpleName ?: "unknown")
    }

    /**
     * The detail is logged to stderr, then matched in lowercase. Sign-in words are checked first,
     * so "unauthorized: quota exceeded" gives the sign-in error, "usage limit reached" gives
     * AI_RATE_LIMITED, and "broken pipe" gives AGENT_EXITED. Plain substring tests also match
     * words such as "author".
     */
    private fun toError(detail: String): AgentException {
        System.err.println("Agent: ${spec.label} failed: $detail")
        val lower = detail.lowercase()
        val signedOut = "auth" in lower || "login" in lower || "log in" in lower || "sign in" in lower ||
            "unauthorized" in lower || ErrorMatcher.hasStatus(lower, 401)
        if (signedOut) return notSignedInError()
        val rateLimited = "quota" in lower || "rate limit" in lower || "usage limit" in lower ||
            ErrorMatcher.hasStatus(lower, 429)
        return if (rateLimited) {
            AgentException(
                "AI_RATE_LIMITED",
                "${spec.label} reached its usage limit. Wait for it to reset, or pick another agent.",
            )
        } else {
            AgentException("AGENT_EXITED", "${spec.label} stopped before it finished. Try again.")
        }
    }

    private fun notSignedInError(): AgentException = AgentException(
        "AI_PROVIDER_AUTH",
        "${spec.label} is not signed in. Run `${spec.loginCommand()}` in a terminal once.",
    )

    private fun onPromptDone(
        turn: PromptTurn,
        sink: ResponseSink,
        sessionKey: String,
        response: JsonNode?,
        error: Throwable?,
    ) {
        // A failure on a turn whose cancellation was requested counts as a normal end; any other
        // failure goes through toException.
        if (error != null) {
            turn.tracker.finishItems(cancelled = true)
            if (turn.isCancelRequested) {
                turn.completion.complete(Unit)
            } else {
                turn.completion.completeExceptionally(toException(error))
            }
            return
        }

        // A reply without a stopReason counts as "end_turn".
        val stopReason = response!!.path("stopReason").asString("end_turn")
        turn.tracker.applyUsage(response)
        // Usage is applied before the items are finished; only "cancelled" marks them as
        // cancelled.
        turn.tracker.finishItems(cancelled = stopReason == "cancelled")

        // "refusal" fails the turn, the two limit reasons add a notice and end normally, and every
        // other reason ends normally.
        when (stopReason) {
            "refusal" -> turn.completion.completeExceptionally(
                AgentException("AGENT_REFUSED", "${spec.label} declined to go on with this."),
            )
            "max_turn_requests", "max_tokens" -> {
                sink.onItem(notice(sessionKey,
                    "${spec.label} stopped at its limit for one turn. Send “go on” to continue."))
                turn.completion.complete(Unit)
            }
            else -> turn.completion.complete(Unit)
        }
    }

    /**
     * Missing fields become empty strings or null; available_commands_update drops commands whose
     * name is blank.
     */
    private fun toCommand(node: JsonNode): AgentCommand {
        val input = node.path("input")
        return AgentCommand(
            name = node.path("name").asString(""),
            description = node.path("description").asString("").ifBlank { null },
            inputHint = input.path("hint").asString("").ifBlank { null },
        )
    }

    /**
     * A method without an id gives an empty string, which startClient filters out.
     */
    private fun authMethodId(node: JsonNode): String = node.path("id").asString("")

    private fun String.shellQuoted(): String = ShellQuoting.quote(this)
}
