/*
 * Keeps the agent conversations of the open workspace, each held in memory as an AgentSession
 * beside a stored copy in the SessionStore, and routes requests to them: sending and steering
 * turns, approvals, settings, reverts, handoffs and imports from a terminal. Requests look up the
 * in-memory session in liveSessions and, on a miss, rebuild it from the store, so stored sessions
 * come back to life on demand. Turn events flow from each AgentSession into the shared
 * DoneEventBuffer, where observeEvents reads them by sequence. A background loop closes idle
 * runners but leaves their sessions in the map. close() cancels that loop and stops every session.
 */
package app.agent

import com.altatix.agent.AgentLimits
import com.altatix.agent.AgentTerminalTarget
import com.altatix.agent.StoredSession
import com.altatix.agent.runtime.Decision
import com.altatix.agent.runtime.McpLaunch
import com.altatix.client.request.AgentDecisionRequest
import com.altatix.client.request.AgentImage
import com.altatix.client.request.AgentLaunchRequest
import com.altatix.client.request.AgentRevertRequest
import com.altatix.client.request.AgentSendRequest
import com.altatix.client.request.AgentSettingsRequest
import com.altatix.client.request.AgentSteerRequest
import com.altatix.client.request.MediaAttachment
import com.altatix.client.response.AgentApprovalResponse
import com.altatix.client.response.AgentEvent
import com.altatix.client.response.AgentHandoffResponse
import com.altatix.client.response.AgentHealthResponse
import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.AgentLaunchResponse
import com.altatix.client.response.AgentLimitsResponse
import com.altatix.client.response.AgentMcpServerResponse
import com.altatix.client.response.AgentProviderResponse
import com.altatix.client.response.AgentRestartResponse
import com.altatix.client.response.AgentSessionDetailResponse
import com.altatix.client.response.AgentSessionResponse
import com.altatix.codewriter.Author
import com.altatix.codewriter.ChangeSetResult
import com.altatix.codewriter.FileChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Most work runs on Dispatchers.IO, since the store, providers and change applier are called
 * blocking. The workspace is read from workspaceProvider on each call, so the open folder can
 * change while the manager lives.
 */
class AgentSessionManager(
    private val workspaceProvider: () -> Path?,
    private val sessions: SessionStore,
    private val providers: ProviderRegistry,
    private val changeApplier: ChangeApplier,
    private val toolCatalog: ToolCatalog? = null,
    private val idleTimeoutMillis: Long = 20 * 60_000L,
    private val sessionFactory: (String, Path) -> AgentRunner = defaultSessionFactory(providers),
    private val activityTracker: ActivityTracker = ActivityTracker.None,
    private val attachmentStore: AttachmentStore = FolderAttachmentStore(),
    private val mcpLauncher: (Path, String) -> List<McpLaunch> = { _, _ -> emptyList() },
) : AgentService {
    /** Tells which CLI conversations are open in a terminal. */
    @Volatile
    var mutation: SessionState = SessionState.none()
    // Shared by every AgentSession as its event sink and read by observeEvents and isStreaming.
    private val eventHub = DoneEventBuffer()
    private val limits = AgentLimits()
    // Session id to in-memory session. An entry outlives its runner: evictIdle only closes the
    // runner, so kept changes for reverts stay until delete or close.
    private val liveSessions = ConcurrentHashMap<String, AgentSession>()
    // SupervisorJob keeps one failed child from cancelling the others, such as the eviction loop,
    // and limitedParallelism caps this scope at 16 concurrent IO threads.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(16))
    private val turnRunner = TurnRunner(attachmentStore)

    init {
        // Once a minute, close the runners of sessions that sat idle too long.
        scope.launch {
            // Runs until close() cancels the scope, so a session may stay open up to
            // idleTimeoutMillis plus about one minute.
            while (true) {
                delay(60_000)
                evictIdle()
            }
        }
    }

    fun revisionFlow(): StateFlow<Long> = providers.revisionFlow()

    fun limitsRevisionFlow(): StateFlow<Long> = limits.revisionFlow()

    override suspend fun listLaunches(): List<AgentLaunchResponse> =
        runInterruptible(Dispatchers.IO) { providers.listLaunches() }

    override suspend fun launch(request: AgentLaunchRequest): List<AgentLaunchResponse> {
        // The identity is looked up only after the launch call returns, and a failing lookup fails
        // the whole call.
        val launches = providers.launch(request)
        // Capture the identity too.
        val identity = runInterruptible(Dispatchers.IO) { providers.identityFor(request.provider) }
        limits.capture(request.provider, identity)
        return launches
    }

    override suspend fun listHealth(): List<AgentHealthResponse> =
        providers.listHealth(::countRunning)

    override suspend fun listMcpServers(): List<AgentMcpServerResponse> =
        runInterruptible(Dispatchers.IO) { providers.listMcpServers(workspaceProvider()) }

    override suspend fun restartProvider(provider: String): AgentRestartResponse {
        // Only busy sessions are asked to close once their turn ends; idle ones are left as they
        // are, and the reply counts just the busy ones.
        providers.pool(provider)
        val affected = liveSessions.values.filter { it.session.provider == provider && it.isBusy }
        affected.forEach { it.requestCloseOnIdle() }
        return AgentRestartResponse(affected.size)
    }

    /** Live turns on this provider. */
    private fun countRunning(provider: String): Int =
        liveSessions.values.count { it.session.provider == provider && it.isBusy }

    override suspend fun listProviders(refresh: Boolean): List<AgentProviderResponse> =
        runInterruptible(Dispatchers.IO) { providers.listResolved(workspaceProvider(), refresh) }

    override suspend fun listLimits(): List<AgentLimitsResponse> = limits.all()

    // An empty list when no folder is open. A live session answers with its own response, which
    // can report a running state; a stored-only one always reports idle.
    override suspend fun listSessions(): List<AgentSessionResponse> = runInterruptible(Dispatchers.IO) {
        val workspace = workspaceProvider() ?: return@runInterruptible emptyList()
        sessions.listSessions(workspace.toString()).map { session ->
            liveSessions[session.id]?.toResponse()?.withLiveState(session) ?: session.toResponse()
                .withLiveState(session)
        }
    }

    private fun StoredSession.toResponse(): AgentSessionResponse =
        AgentSessionResponse(
            id = id,
            provider = provider,
            title = title,
            model = model,
            effort = effort,
            mode = mode,
            state = "idle",
            createdAt = createdAt,
            updatedAt = updatedAt,
            actualModel = actualModel,
            usage = usage,
            hasHandoff = handoff != null,
        )

    /**
     * Adds what only the terminals know: whether an idle session's CLI conversation is open in a
     * terminal, and which terminal session holds it.
     */
    private fun AgentSessionResponse.withLiveState(session: StoredSession): AgentSessionResponse {
        // Sessions without a CLI conversation id have nothing to look up in the terminals.
        val cli = session.cliSessionId ?: return this
        // Only an idle session can be open in a terminal here, and a failing terminal check counts
        // as not open.
        val inTerminal = state == "idle" &&
                runCatching { mutation.isOpenInTerminal(session.provider, cli) }.getOrDefault(false)
        // A failing lookup leaves the live terminal as null instead of failing the listing.
        val liveTerminal = runCatching { mutation.terminalSessionFor(session.provider, cli) }
            .getOrNull()
        return copy(openInTerminal = inTerminal, liveState = liveTerminal)
    }

    override suspend fun getSessionDetail(id: String): AgentSessionDetailResponse = runInterruptible(Dispatchers.IO) {
        val live = liveSessions[id]
        // The live copy wins over the stored one; an unknown id throws AGENT_NOT_FOUND.
        val session = live?.session ?: sessions.findSession(id) ?: throwNotFound()
        val items = sessions.listItems(id).map { item ->
            // Steps whose replaced text is no longer kept cannot be put back.
            if (item.changes.any { it.revertible } && live?.hasKeptChanges(item.id) != true) {
                item.copy(changes = item.changes.map { it.copy(revertible = false) })
            } else item
        }
        AgentSessionDetailResponse(
            session = (live?.toResponse() ?: session.toResponse()).withLiveState(session),
            items = items,
            pending = live?.listPendingApprovals().orEmpty(),
        )
    }

    // The runner is stopped and closed before the stored rows and attachments go, so no turn keeps
    // writing to a deleted session.
    override suspend fun deleteSession(id: String) {
        withContext(Dispatchers.IO) {
            liveSessions.remove(id)?.also {
                it.stop()
                it.closeRunner()
            }
            sessions.deleteSession(id)
            // The files die with the conversation that owns them.
            attachmentStore.discard(id)
        }
    }

    override suspend fun interruptSession(id: String) {
        withContext(Dispatchers.IO) {
            liveSessions[id]?.stop()
        }
    }

    override suspend fun getHandoff(id: String): AgentHandoffResponse = withContext(Dispatchers.IO) {
        // Loads the session into memory if needed, so a handoff works for sessions that are only
        // stored.
        val live = getOrCreateLive(id)
        if (providers.findProvider(live.session.provider) == null) {
            throw AgentException(
                "AI_OFF",
                "${providers.displayName(live.session.provider)} was not found on this machine.",
            )
        }
        // The resume command comes from the session, and the directory is the folder that session
        // works in.
        AgentHandoffResponse(
            resumeCommand = live.resumeSession(),
            directory = live.workspacePath.toString(),
        )
    }

    // Loads the session if needed, replays its handoff, then answers with the same detail
    // getSessionDetail gives.
    override suspend fun stopSession(id: String): AgentSessionDetailResponse = withContext(Dispatchers.IO) {
        getOrCreateLive(id).replayHandoff()
        getSessionDetail(id)
    }

    override suspend fun revertStep(request: AgentRevertRequest): AgentItemResponse = withContext(Dispatchers.IO) {
        // The replaced text lives only in the in-memory session, so a session that is only stored
        // cannot be reverted.
        val live = liveSessions[request.sessionId] ?: throw AgentException(
            "AGENT_REVERT_GONE",
            "What that step replaced is no longer kept: it is kept only while the app that saw the " +
                    "step runs.",
        )
        val workspace = workspaceProvider() ?: throw AgentException(
            "AI_NO_WORKSPACE",
            "Open the folder the agent worked in first.",
        )
        // Paths are made relative to the open folder, so reverting while another folder is open
        // would touch the wrong files.
        if (workspace != live.workspacePath) {
            throw AgentException(
                "AGENT_OTHER_FOLDER",
                "This session works in ${live.workspacePath}. Open that folder to put its changes back.",
            )
        }

        val item = sessions.listItems(live.sessionId).firstOrNull { it.id == request.itemId }
            ?: throwNotFound("That step is not in the session.")
        // With request.path null every kept change of the step is taken; otherwise only the one
        // whose workspace-relative path equals it.
        val kept = live.getKeptChanges(item.id).filter { change ->
            request.path == null || workspace.relativize(change.file.toAbsolutePath().normalize()).toString() == request.path
        }
        if (kept.isEmpty()) {
            throw AgentException("AGENT_REVERT_GONE", "What that step replaced is no longer kept.")
        }
        // Files already put back are skipped.
        val alreadyReverted = item.changes.filter { it.reverted }.map { it.path }.toSet()
        // Each change runs backwards: its after text is found and replaced with its before text.
        // E.g. a step that turned "a" into "b" in src/x.kt becomes find "b", replacement "a".
        val changes = kept
            .map { change ->
                FileChange(
                    path = workspace.relativize(change.file.toAbsolutePath().normalize()).toString(),
                    find = change.after,
                    replacement = change.before,
                )
            }
            .filter { it.path !in alreadyReverted }
        if (changes.isEmpty()) {
            throw AgentException("AGENT_REVERT_DONE", "That step is already put back.")
        }

        val result = try {
            // Applied as the user, so the revert counts as a user edit. An ApplyException becomes
            // AGENT_REVERT_REFUSED with its message.
            changeApplier.apply(changes, Author.USER)
        } catch (e: ApplyException) {
            throw AgentException(
                "AGENT_REVERT_REFUSED",
                "That step could not be put back: ${e.message}",
            )
        }
        // Only files the applier reports as applied are marked reverted and no longer revertible.
        val nowReverted = result.applied.toSet()
        val updated = item.copy(
            changes = item.changes.map { change ->
                if (change.path in nowReverted) change.copy(revertible = false, reverted = true) else change
            },
        )
        // Partial progress is stored before the stale check below, so files already put back stay
        // recorded even when the call then fails.
        if (nowReverted.isNotEmpty()) sessions.upsertItem(live.sessionId, 0, updated)

        // An incomplete result fails the call with text listing what was put back and what was
        // not.
        if (!result.complete) {
            throw AgentException("AGENT_REVERT_STALE", result.describeConflicts())
        }
        updated
    }

    /**
     * What an incomplete revert says: what was put back, the first conflict in full, and every
     * other file that was left as it is.
     */
    private fun ChangeSetResult.describeConflicts(): String {
        // Needs at least one conflict: first() throws on an empty list.
        val first = conflicts.first().let { conflict ->
            if (conflict.missing) {
                "${conflict.path} was deleted after that step."
            } else {
                "${conflict.path} changed after that step. Put back the later steps first, " +
                        "or change it by hand."
            }
        }
        val rest = conflicts.drop(1).map { it.path }
        // Later conflicts and files the applier never reached are listed together.
        val otherwise = rest + untouched
        val keptTail = if (applied.isNotEmpty()) "Put back ${applied.joinToString(", ")}." else null
        val leftTail = if (otherwise.isNotEmpty()) "Left as they are: ${otherwise.joinToString(", ")}." else null
        // E.g. applied [a.kt], conflicts [b.kt changed, c.kt], untouched [d.kt] gives "Put back
        // a.kt. b.kt changed after that step. Put back the later steps first, or change it by
        // hand. Left as they are: c.kt, d.kt."
        return listOfNotNull(keptTail, first, leftTail).joinToString(" ")
    }

    override suspend fun sendMessage(
        request: AgentSendRequest,
        folders: List<Path>,
        createdSkills: List<String>,
        tag: String?,
    ): Pair<String, String> = withContext(Dispatchers.IO) {
        val workspace = workspaceProvider() ?: throw AgentException(
            "AI_NO_WORKSPACE",
            "Open a folder first: the agent works in it.",
        )

        // Throws AGENT_BAD_ATTACHMENT before any other check if the merged set has a problem.
        val allAttachments = mergeAttachments(request.images, request.attachments)

        // Attachments alone still make a message.
        val text = request.text.trim().ifEmpty {
            // E.g. text "  " with one attachment becomes "Please examine the attached files.";
            // with none it stays empty and fails below.
            if (allAttachments.isNotEmpty()) "Please examine the attached files." else ""
        }
        if (text.isEmpty()) throw AgentException("AGENT_EMPTY", "Write what the agent should do.")
        // The limit applies to the trimmed text, after the attachment fallback.
        if (text.length > 100_000) {
            throw AgentException("AGENT_TOO_LONG", "That message is longer than 100,000 characters.")
        }

        // An unknown session id throws AGENT_NOT_FOUND here; a null id means a new session.
        val existing = request.sessionId?.let(::getOrCreateLive)
        // A stored session keeps its provider, so request.provider is only read for a new session
        // and must be known to the registry.
        val provider = existing?.session?.provider
            ?: request.provider?.takeIf { providers.isKnown(it) }
            ?: throw AgentException(
                "AGENT_BAD_PROVIDER",
                "Pick " + providers.choices().joinToString(" or ") { it.label } + ".",
            )
        // Known but not installed: the message adds the provider's install hint.
        if (providers.findProvider(provider) == null) {
            throw AgentException(
                "AI_OFF",
                "${providers.displayName(provider)} was not found on this machine. " +
                        providers.pool(provider).installHint(),
            )
        }
        // Sending while the same CLI conversation is open in a terminal is refused; a failing
        // terminal check counts as not open.
        existing?.session?.cliSessionId?.let { cli ->
            if (runCatching { mutation.isOpenInTerminal(provider, cli) }.getOrDefault(false)) {
                throw AgentException(
                    "AGENT_IN_TERMINAL",
                    providers.displayName(provider) +
                            " has this session open in a terminal. Quit it there (/exit) to continue here.",
                )
            }
        }

        validateImages(request.images)
        // A new session is stored only after the provider, terminal and picture checks pass.
        val session = existing ?: createLiveSession(workspace, provider, request, text, tag)
        // Folders replace the extra directories only when given, while createdSkills always
        // replaces the extra flags, even with an empty list.
        if (folders.isNotEmpty()) session.extraDirs = folders
        session.extraFlags = createdSkills
        existing?.replayHandoff()

        // A new session already took its settings from the request.
        if (existing != null &&
            (request.model != null || request.effort != null || request.mode != null)
        ) {
            session.updateSettings(request.model, request.effort, request.mode)
        }

        val turnId = UUID.randomUUID().toString()
        // Only the first message of a new project gets the naming prompt; the turn still records
        // the user's own text.
        val promptText = if (request.newProject && existing == null) NewProjectNaming.prompt(text) else text
        val agentImages = toAgentImages(allAttachments)
        // The prepared input, not the raw text, is what the turn is started with.
        val prompt = turnRunner.prepareInput(session.sessionId, promptText, allAttachments)
        session.startTurn(turnId, text, agentImages, allAttachments, prompt)
        // The caller gets the session id, new or existing, and the turn id to follow its events.
        session.sessionId to turnId
    }

    override fun observeEvents(sessionId: String, afterSequence: Int?): Flow<Pair<Int, AgentEvent>> {
        // A null sequence reads from 0; a session with no buffer gives an empty flow.
        val flow = eventHub.observe(sessionId, afterSequence ?: 0)
        return if (flow != null) flow.eventPairs() else emptyFlow()
    }

    override fun isStreaming(sessionId: String): Boolean = eventHub.isActive(sessionId)

    override suspend fun steer(request: AgentSteerRequest) {
        withContext(Dispatchers.IO) {
            // Steering goes through the same attachment and picture checks as sendMessage.
            val merged = mergeAttachments(request.images, request.attachments)
            val text = request.text.trim().ifEmpty {
                if (merged.isNotEmpty()) "Please examine the attached files." else ""
            }
            if (text.isEmpty() && request.images.isEmpty()) {
                throw AgentException("AGENT_EMPTY", "Write what the agent should also do.")
            }
            validateImages(request.images)
            // Only a session already in memory can be steered; this call never loads one from the
            // store.
            val live = liveSessions[request.sessionId]
                ?: throw AgentException("AGENT_IDLE", "The agent is not working: send it as a new message.")
            val agentImages = toAgentImages(merged)
            val prompt = turnRunner.prepareInput(live.sessionId, text, merged)
            live.steer(text, agentImages, merged, prompt)
        }
    }

    /** Legacy top-level images join the attachment list, and the whole set is checked at once. */
    private fun mergeAttachments(
        images: List<AgentImage>,
        attachments: List<MediaAttachment>,
    ): List<MediaAttachment> {
        // Legacy images are named by position, "Picture 1", "Picture 2" and so on, and come after
        // the attachments.
        val all = attachments + images.mapIndexed { index, image ->
            MediaAttachment("Picture ${index + 1}", image.mediaType, image.data)
        }
        MediaAttachment.problem(all)?.let { message ->
            throw AgentException("AGENT_BAD_ATTACHMENT", message)
        }
        return all
    }

    /** The attachments the agent is given as images. */
    private fun toAgentImages(attachments: List<MediaAttachment>): List<AgentImage> =
        attachments
            .filter { it.mediaType in TurnRunner.imageMediaTypes() }
            .map { AgentImage(mediaType = it.mediaType, data = it.data) }

    // Only the legacy top-level images are checked here; attachments are checked in
    // mergeAttachments.
    private fun validateImages(images: List<AgentImage>) {
        // E.g. nine images fail here before their types or sizes are looked at.
        if (images.size > 8) throw AgentException("AGENT_TOO_MANY_IMAGES", "At most 8 pictures go with one message.")
        for (image in images) {
            if (image.mediaType !in TurnRunner.imageMediaTypes()) {
                throw AgentException("AGENT_BAD_IMAGE", "Pictures go as PNG, JPEG, GIF or WebP.")
            }
            // The limit is on the length of the data string.
            if (image.data.length > 7_000_000) {
                throw AgentException("AGENT_BAD_IMAGE", "A picture is larger than 5 MB.")
            }
        }
    }

    // Returns false and stores nothing when no folder is open or no stored session has this
    // provider and CLI id in it.
    suspend fun addItems(provider: String, cliSessionId: String, items: List<AgentItemResponse>): Boolean =
        withContext(Dispatchers.IO) {
            val workspace = workspaceProvider() ?: return@withContext false
            val session = sessions.findSessionByKey(workspace.toString(), provider, cliSessionId)
                ?: return@withContext false
            getOrCreateLive(session.id).persistItems(items)
            true
        }

    // Reuses the session stored under this folder, provider and CLI id, so importing the same
    // conversation twice appends to one session.
    override suspend fun createSession(
        provider: String,
        cliSessionId: String,
        title: String,
        model: String?,
        items: List<AgentItemResponse>,
    ): AgentSessionResponse = withContext(Dispatchers.IO) {
        val workspace = workspaceProvider() ?: throw AgentException(
            "AI_NO_WORKSPACE",
            "Open a folder first: the agent works in it.",
        )
        // The pool is fetched before any session is stored, so an unusable provider fails before
        // anything is written.
        providers.pool(provider)

        val workspacePath = workspace.toString()
        val session = sessions.findSessionByKey(workspacePath, provider, cliSessionId) ?: run {
            // A new session takes the provider's defaults; a non-blank model replaces the default
            // and is also kept as the model actually used.
            val (defaultModel, defaultEffort, defaultMode) = providers.launchDefaults(provider)
            val now = System.currentTimeMillis()
            StoredSession(
                id = UUID.randomUUID().toString(),
                workspace = workspacePath,
                provider = provider,
                title = titleFrom(title),
                model = model?.takeIf { it.isNotBlank() } ?: defaultModel,
                effort = defaultEffort,
                mode = defaultMode,
                cliSessionId = cliSessionId,
                actualModel = model,
                usage = null,
                // The conversation began with its earliest step.
                createdAt = items.minOfOrNull { it.startedAt } ?: now,
                updatedAt = now,
            ).also(sessions::insertSession)
        }
        // Items go through the in-memory session, which is loaded or built first.
        val live = getOrCreateLive(session.id)
        live.persistItems(items)
        live.toResponse().withLiveState(live.session)
    }

    override suspend fun updateSessionOptions(
        sessionId: String,
        folders: List<String>,
        model: String?,
        effort: String?,
        mode: String?,
        recklessBuild: Boolean,
    ) {
        // Loads the session if needed; the folder list is always replaced, and the mode is
        // resolved first.
        withContext(Dispatchers.IO) {
            getOrCreateLive(sessionId).run {
                setSessionDirs(folders)
                // A mode the provider lacks, or a full-access request on a provider without one,
                // resolves to null.
                updateSettings(
                    model,
                    effort,
                    resolveMode(session.provider, mode, recklessBuild),
                )
            }
        }
    }

    override suspend fun updateSettings(request: AgentSettingsRequest): AgentSessionResponse =
        withContext(Dispatchers.IO) {
            // The mode is checked against the provider's list before anything changes; model and
            // effort are passed on unchecked.
            getOrCreateLive(request.sessionId).apply {
                val knownModes = providers.listModes(session.provider).map { it.id }
                if (request.mode != null && request.mode !in knownModes) {
                    throw AgentException("AGENT_BAD_MODE", "${request.mode} is not a mode of ${providers.displayName(session.provider)}.")
                }
                updateSettings(request.model, request.effort, request.mode)
            }.toResponse()
        }

    override suspend fun decideApproval(request: AgentDecisionRequest): AgentApprovalResponse =
        withContext(Dispatchers.IO) {
            // Approvals exist only on sessions in memory, so a stored-only session fails here.
            val live = liveSessions[request.sessionId]
                ?: throw AgentException("AGENT_APPROVAL_GONE", "That session is not running.")
            // The decision text is checked after the session, so a missing session reports
            // AGENT_APPROVAL_GONE first.
            if (request.decision !in setOf("deny", "allow", "allow_session")) {
                throw AgentException("AGENT_BAD_DECISION", "A decision is allow, allow_session or deny.")
            }
            live.resolveApproval(
                request.approvalId,
                Decision(request.decision, request.message, request.answers, request.mode),
            )
        }

    // Not suspending: the store lookup runs on the caller's thread.
    fun findSessionId(provider: String, cliSessionId: String): String? {
        val workspace = workspaceProvider() ?: return null
        return sessions.findSessionByKey(workspace.toString(), provider, cliSessionId)?.id
    }

    // Null for an unknown session or one with no CLI conversation yet.
    override fun getTerminalTarget(sessionId: String): AgentTerminalTarget? {
        val stored = sessions.findSession(sessionId) ?: return null
        val cliId = stored.cliSessionId ?: return null
        return AgentTerminalTarget(
            provider = stored.provider,
            cliSessionId = cliId,
            title = stored.title,
        )
    }

    // Reads only the store. With no stored session the answer is just recklessBuild.
    override fun hasFullAccess(sessionId: String, mode: String?, recklessBuild: Boolean): Boolean {
        val stored = sessions.findSession(sessionId) ?: return recklessBuild
        // Falls back to the stored mode when nothing resolves. E.g. recklessBuild false and mode
        // null gives stored.mode, which is full access only if its label is "Full access".
        val resolved = resolveMode(stored.provider, mode, recklessBuild) ?: stored.mode
        return providers.listModes(stored.provider).any { it.id == resolved && it.label == "Full access" }
    }

    /** The provider's full-access mode when asked for, else the given mode if the provider has it. */
    private fun resolveMode(provider: String, mode: String?, recklessBuild: Boolean): String? {
        val modes = providers.listModes(provider)
        // E.g. modes [("ask", "Ask"), ("full", "Full access")]: recklessBuild gives "full"; mode
        // "ask" gives "ask"; mode "x" gives null.
        if (recklessBuild) return modes.firstOrNull { it.label == "Full access" }?.id
        if (mode == null) return null
        return modes.firstOrNull { it.id == mode }?.id
    }

    override fun close() {
        // Cancelling first stops the eviction loop and the coroutines launched in this scope
        // before sessions are stopped.
        scope.cancel()
        providers.close()
        liveSessions.values.forEach {
            // Each session is stopped on its own, so one failure does not skip the rest.
            runCatching {
                it.stop()
                it.closeRunner()
            }
        }
        liveSessions.clear()
    }

    private fun createLiveSession(
        workspace: Path,
        provider: String,
        request: AgentSendRequest,
        title: String,
        tag: String?,
    ): AgentSession {
        // A requested mode the provider lacks falls back to the default mode.
        val (defaultModel, defaultEffort, defaultMode) = providers.launchDefaults(provider)
        val mode = request.mode
            ?.takeIf { requested -> providers.listModes(provider).any { it.id == requested } }
            ?: defaultMode
        val now = System.currentTimeMillis()
        val session = StoredSession(
            id = UUID.randomUUID().toString(),
            workspace = workspace.toString(),
            provider = provider,
            title = titleFrom(title),
            model = request.model?.takeIf { it.isNotBlank() } ?: defaultModel,
            effort = request.effort?.takeIf { it.isNotBlank() && it != "default" } ?: defaultEffort,
            mode = mode,
            cliSessionId = null,
            actualModel = null,
            usage = null,
            createdAt = now,
            updatedAt = now,
            lastTag = tag,
        )
        // Stored before the in-memory session is built and registered; the id is a fresh UUID, so
        // no entry is replaced.
        sessions.insertSession(session)
        return AgentSession(
            initialSession = session,
            store = sessions,
            eventSink = eventHub,
            runnerFactory = sessionFactory,
            provider = providers.pool(session.provider),
            meter = toolCatalog,
            tracker = activityTracker,
            limits = limits,
            scope = scope,
            mcpLaunches = mcpLauncher,
        ).also { liveSessions[session.id] = it }
    }

    // computeIfAbsent builds at most one AgentSession per id even when calls race; if the store
    // has no such session the thrown error leaves no entry behind.
    private fun getOrCreateLive(id: String): AgentSession {
        return liveSessions.computeIfAbsent(id) {
            val session = sessions.findSession(id) ?: throwNotFound()
            AgentSession(
                initialSession = session,
                store = sessions,
                eventSink = eventHub,
                runnerFactory = sessionFactory,
                provider = providers.pool(session.provider),
                meter = toolCatalog,
                tracker = activityTracker,
                limits = limits,
                scope = scope,
                mcpLaunches = mcpLauncher,
            )
        }
    }

    /** Closes the runners of sessions with no turn running and no activity for [idleTimeoutMillis]. */
    private fun evictIdle() {
        // A session is closed only if its runner is open, no turn is active and its last activity
        // is older than the cutoff; a closing error is ignored.
        val cutoff = System.currentTimeMillis() - idleTimeoutMillis
        liveSessions.values
            .filter { it.activeTurnId == null && it.runner != null && it.lastActivityAt < cutoff }
            .forEach { runCatching { it.closeRunner() } }
    }

    // Returns Nothing, so callers can use it after ?: in place of a value.
    private fun throwNotFound(message: String = "That agent session no longer exists."): Nothing {
        throw AgentException("AGENT_NOT_FOUND", message)
    }

    companion object {
        /** A session's title: its first non-blank line, cut to 70 characters. */
        fun titleFrom(text: String): String {
            // Blank leading lines are skipped; text with no non-blank line becomes "Agent
            // session".
            val title = text.lineSequence().firstOrNull { it.isNotBlank() }?.trim() ?: "Agent session"
            // A longer line keeps 68 characters, loses trailing spaces and gets an ellipsis, so a
            // 100-character line becomes at most 69 characters.
            return if (title.length <= 70) title else title.take(68).trimEnd() + "\u2026"
        }

        /**
         * Places the store, scratch folder, command file and attachments under dataDir; the
         * attachment store here uses its folder instead of the constructor's default.
         */
        fun create(
            dataDir: Path,
            workspaceProvider: () -> Path?,
            changeApplier: ChangeApplier,
            toolCatalog: ToolCatalog?,
            activityTracker: ActivityTracker,
            mcpLauncher: (Path, String) -> List<McpLaunch>,
        ): AgentSessionManager = AgentSessionManager(
            workspaceProvider = workspaceProvider,
            sessions = SessionStore.open(dataDir.resolve("agent.db")),
            providers = ProviderRegistry(
                scratchDir = dataDir.resolve("agent-scratch"),
                commands = CommandFile(dataDir.resolve("agent-commands.json")),
            ),
            changeApplier = changeApplier,
            toolCatalog = toolCatalog,
            activityTracker = activityTracker,
            attachmentStore = FolderAttachmentStore(dataDir.resolve("attachments")),
            mcpLauncher = mcpLauncher,
        )
    }
}
