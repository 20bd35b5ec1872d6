/*
 * Holds one agent session's state in memory and drives its turns. startTurn claims the single turn
 * slot under the lock, then runTurn runs on the injected scope. runTurn binds the turn to a
 * runner, created on demand by ensureRunner, and hands it a ResponseSink that writes each item to
 * the SessionStore before publishing it to the DoneEventBuffer. Approvals enter pendingApprovals
 * through that sink and leave through resolveApproval, stop, or the turn's finally block, which
 * denies whatever is left. The StoredSession is replaced by copy and written back after each
 * change, with store failures swallowed. The turn slot is released only after usage is merged and
 * saved.
 */
package app.agent

import com.altatix.agent.AgentLimits
import com.altatix.agent.StoredSession
import com.altatix.agent.runtime.AgentSettings
import com.altatix.agent.runtime.Decision
import com.altatix.agent.runtime.KeptChange
import com.altatix.agent.runtime.McpLaunch
import com.altatix.client.request.AgentImage
import com.altatix.client.request.MediaAttachment
import com.altatix.client.response.AgentApprovalResponse
import com.altatix.client.response.AgentEvent
import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.AgentLimitsResponse
import com.altatix.client.response.AgentSessionResponse
import com.altatix.client.response.AgentUsageResponse
import com.altatix.client.response.ErrorResponse
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One agent session: its stored record, the runner driving it, the approvals waiting on an
 * answer, and the turn in flight.
 */
internal class AgentSession(
    initialSession: StoredSession,
    private val store: SessionStore,
    private val eventSink: DoneEventBuffer,
    private val runnerFactory: (provider: String, workspace: Path) -> AgentRunner,
    private val provider: AgentProvider,
    private val meter: ToolCatalog?,
    private val tracker: ActivityTracker,
    private val limits: AgentLimits,
    private val scope: CoroutineScope,
    private val mcpLaunches: (workspace: Path, origin: String) -> List<McpLaunch>,
) {
    /**
     * Replaced as a whole with copy and never changed in place.
     */
    @Volatile
    var session: StoredSession = initialSession

    /**
     * Read from the current record on every access. No copy in this class changes the id, so it
     * stays fixed for the life of the object.
     */
    val sessionId: String get() = session.id
    /**
     * Parsed from the stored string on each call. ensureRunner and buildSettings both use it.
     */
    val workspacePath: Path get() = Path.of(session.workspace)

    /**
     * Null until ensureRunner creates a runner, and set back to null by closeRunner. A later turn
     * or resume then builds a fresh runner on demand.
     */
    @Volatile
    var runner: AgentRunner? = null
        private set

    /**
     * Non-null exactly while a turn holds the session: startTurn sets it and runTurn's finally
     * clears it, both under the lock. toResponse, resumeSession and replayHandoff all test it.
     */
    @Volatile
    var activeTurnId: String? = null
        private set
    /**
     * Reset to false when a turn starts and again when it ends. In between, the runner reads it
     * through the lambda passed to run, and onApproval reads it too.
     */
    @Volatile
    private var stopRequested = false
    /** Wall-clock ms of the last thing this session did. */
    @Volatile
    var lastActivityAt: Long = System.currentTimeMillis()
        private set
    /**
     * getAndSet consumes a close request exactly once, either at the start of the next turn or in
     * the finally of the current one, whichever comes first.
     */
    private val closeOnIdle = AtomicBoolean(false)
    /** The runner's identity, learned on first start; empty until then. */
    @Volatile
    private var identity: String = ""
    /**
     * Guards the approval maps, keptChanges, itemCounter, sequences, nextSequence and the turn
     * claim. The session record is volatile and swapped outside it.
     */
    private val lock = Any()
    /**
     * Insertion order is kept, so pending approvals are listed in the order they arrived.
     */
    private val pendingApprovals = LinkedHashMap<String, PendingApproval>()
    /**
     * Holds the answers given during the current turn, so a repeated answer returns the stored
     * response instead of failing.
     */
    private val resolvedApprovals = ArrayList<AgentApprovalResponse>()

    /** Kept changes by item id, as the runner reports them. */
    private val keptChanges = HashMap<String, MutableList<KeptChange>>()

    /** The sink of the turn in flight; steered messages go through it. */
    @Volatile
    private var activeSink: ResponseSink? = null
    /**
     * Never reset between turns. The turn id inside each steered id keeps it unique, e.g. the
     * first steer in turn t7 becomes "u-t7-1", distinct from the turn's own "u-t7".
     */
    private var itemCounter = 0
    /**
     * Maps each item id to the sequence it was first given. Entries are never removed, so an id
     * seen in an earlier turn keeps its old row.
     */
    private val sequences = HashMap<String, Long>()
    /**
     * Sequences start one past the value the store reports for this session, so items written now
     * sort after those already stored.
     */
    private var nextSequence: Long = store.latestItemSeq(session.id) + 1

    /** Extra directories handed to the runner's settings; not persisted. */
    @Volatile
    var extraDirs: List<Path> = emptyList()

    /** Extra launch flags handed to the runner's settings; not persisted. */
    @Volatile
    var extraFlags: List<String> = emptyList()

    /**
     * Lists are created only when a change is added, so this is true once onKeptChange has
     * recorded at least one change for the item.
     */
    fun hasKeptChanges(itemId: String): Boolean = synchronized(lock) { itemId in keptChanges }

    fun getKeptChanges(itemId: String): List<KeptChange> = synchronized(lock) {
        // A copy is returned, so callers never see later additions.
        keptChanges[itemId]?.toList().orEmpty()
    }

    /**
     * A pending close-on-idle makes the session read as not busy even while its process is still
     * alive.
     */
    val isBusy: Boolean get() = runner?.isAlive() == true && !closeOnIdle.get()

    /**
     * Rebuilt from the current record on every call, so the next run, applySettings, handoff or
     * resume sees the latest model, effort and mode. A model of "default" is passed as null, and
     * mcpLaunches is called afresh each time.
     */
    fun buildSettings(): AgentSettings = AgentSettings(
            model = session.model.takeIf { it != "default" },
            effort = session.effort,
            mode = session.mode,
            extraDirs = extraDirs,
            extraArgs = extraFlags,
            launchArgs = session.launchArgs.orEmpty(),
            tools = mcpLaunches(workspacePath, session.origin),
        )

    /**
     * Built under the lock, so the state reflects activeTurnId and the pending approvals at the
     * same moment.
     */
    fun toResponse(): AgentSessionResponse = synchronized(lock) {
        AgentSessionResponse(
            id = session.id,
            provider = session.provider,
            title = session.title,
            model = session.model,
            effort = session.effort,
            mode = session.mode,
            state = when {
                // Idle is checked first. Waiting outranks running while any approval is
                // unanswered.
                activeTurnId == null -> "idle"
                // For example, with turn t1 running and one approval unanswered, this gives
                // "waiting". Once resolveApproval removes that approval, the next call gives
                // "running".
                pendingApprovals.isNotEmpty() -> "waiting"
                else -> "running"
            },
            createdAt = session.createdAt,
            updatedAt = session.updatedAt,
            actualModel = session.actualModel,
            usage = session.usage,
            activeTurnId = activeTurnId,
            hasHandoff = session.handoff != null,
        )
    }

    fun listPendingApprovals(): List<AgentApprovalResponse> = synchronized(lock) {
        // These responses already carry the session id that onApproval stamped on them.
        pendingApprovals.values.map { it.response }
    }

    // ── steering ────────────────────────────────────────────────────────────

    /**
     * Send new words while the agent is still working: emit them as a user item and feed them to
     * the running turn. Refused when no turn is running, or when the runner cannot take them now.
     */
    fun steer(
        text: String,
        images: List<AgentImage>,
        attachments: List<MediaAttachment>,
        prompt: String,
    ) {
        // The field is read once into a local, so the later checks and the steered item all use
        // the same turn id even if the turn ends meanwhile.
        val turnId = activeTurnId
            ?: throw AgentException("AGENT_IDLE", "The agent is not working: send it as a new message.")
        val activeRunner = runner
            ?: throw AgentException("AGENT_IDLE", "The agent is not working: send it as a new message.")
        // canSteer is asked before steer, so a runner that never takes mid-turn words gets
        // AGENT_NO_STEER rather than AGENT_IDLE.
        if (!activeRunner.canSteer()) {
            throw AgentException(
                "AGENT_NO_STEER",
                "${provider.label} takes new words once this turn ends: send them then, or stop it first.",
            )
        }
        // The runner is asked first, so a refused steer emits no user item.
        if (!activeRunner.steer(prompt, images)) {
            throw AgentException("AGENT_IDLE", "The agent is between steps: send it again in a moment.")
        }
        // One instant fills both startedAt and endedAt of the steered item.
        val now = System.currentTimeMillis()
        // Minted under the lock, emitted after it is released.
        val itemId = synchronized(lock) { "u-$turnId-${++itemCounter}" }
        // With no turn sink the item is neither persisted nor emitted, though the runner has
        // already taken the words.
        activeSink?.onItem(
            AgentItemResponse(
                id = itemId,
                turnId = turnId,
                kind = "user",
                text = text,
                summary = pictureSummary(images.size),
                startedAt = now,
                endedAt = now,
                attachments = attachments,
            ),
        )
    }

    /** Summary line for the pictures sent with a message. */
    private fun pictureSummary(count: Int): String? = when (count) {
        // No pictures means no summary line at all.
        0 -> null
        // For example, one image gives "1 picture" and three give "3 pictures".
        1 -> "1 picture"
        else -> "$count pictures"
    }

    /**
     * Events are published under the session id alone; the turn id travels inside each event.
     */
    private fun emit(turnId: String, event: AgentEvent) {
        eventSink.publish(session.id, event)
    }

    // ── turns ───────────────────────────────────────────────────────────────

    fun startTurn(
        turnId: String,
        text: String,
        images: List<AgentImage>,
        attachments: List<MediaAttachment>,
        prompt: String,
    ) {
        // The check and the claim happen in one critical section, so two concurrent starts cannot
        // both pass.
        synchronized(lock) {
            // Throws AGENT_BUSY without touching any state when a turn already holds the session.
            if (activeTurnId != null) {
                throw AgentException("AGENT_BUSY", "The agent is still working. Stop it or wait for it to finish.")
            }
            activeTurnId = turnId
            stopRequested = false
            // Answers echoed in the previous turn are dropped here, so answering one of them again
            // now gets AGENT_APPROVAL_GONE.
            resolvedApprovals.clear()
        }
        // Begun before the coroutine is launched, so no event of this turn is published before
        // beginTurn.
        eventSink.beginTurn(session.id)
        // lastActivityAt moves both here and when the turn ends in runTurn.
        lastActivityAt = System.currentTimeMillis()

        // startTurn returns as soon as the coroutine is launched, so callers learn how the turn
        // went only from the published events.
        scope.launch(CoroutineName("agent-turn-$turnId")) {
            runTurn(turnId, text, images, attachments, prompt)
        }
    }

    /**
     * Merge just the engine settings, keep everything else. A change that cannot apply to the
     * running session still persists.
     */
    fun updateSettings(model: String?, effort: String?, mode: String?) {
        // For example, updateSettings(null, "default", "  ") keeps the model, clears the effort to
        // null and keeps the mode.
        val nextModel = model?.takeIf { it.isNotBlank() } ?: session.model
        // A null effort keeps the current one. A blank or "default" value clears it to null. Model
        // and mode keep their current values when null or blank.
        val nextEffort = if (effort == null) {
            session.effort
        } else {
            effort.takeIf { it.isNotBlank() }?.takeIf { it != "default" }
        }
        val nextMode = mode?.takeIf { it.isNotBlank() } ?: session.mode
        // The record is swapped before the store write, and updatedAt moves even when nothing else
        // changed.
        session = session.copy(
            model = nextModel,
            effort = nextEffort,
            mode = nextMode,
            updatedAt = System.currentTimeMillis(),
        )
        // A failed write is ignored; the in-memory session still carries the change.
        runCatching { store.updateSession(session) }

        // Apply live where the runner is running.
        val activeRunner = runner
        // Only a live process gets the change now. A closed or absent runner picks it up through
        // buildSettings when the next turn runs.
        if (activeRunner != null && activeRunner.isAlive()) {
            // The second argument is true only when no turn is in flight.
            activeRunner.applySettings(buildSettings(), activeTurnId == null)
        }
    }

    /** Set the session's extra dirs, or clear them with an empty list, and persist the change. */
    fun setSessionDirs(dirs: List<String>) {
        // An empty list is stored as null. This writes the stored record's extraDirs field, which
        // is separate from the unpersisted extraDirs property that buildSettings reads.
        session = session.copy(
            extraDirs = dirs.ifEmpty { null },
            updatedAt = System.currentTimeMillis(),
        )
        runCatching { store.updateSession(session) }
    }

    /** Close the runner now. */
    fun closeRunner() {
        runner?.close()
        // With the field cleared, the next turn or resume builds a new runner through
        // ensureRunner.
        runner = null
    }

    /** Close the runner when the current turn ends instead of now. */
    fun requestCloseOnIdle() {
        // Only sets the flag. isBusy reads false from now on, and runTurn consumes the flag at its
        // start or in its finally.
        closeOnIdle.set(true)
    }

    /**
     * Continue this conversation in a terminal: freeze the handoff, close the desk's process and
     * return what the runner gives for resuming the CLI session.
     */
    fun resumeSession(): String {
        if (activeTurnId != null) {
            throw AgentException(
                "AGENT_BUSY",
                "The agent is still working here. Stop it or wait for it, then open it in the terminal.",
            )
        }
        // The CLI session id is set through onCliSession during a turn, so a session that never
        // finished a first message has none.
        val cliSessionId = session.cliSessionId
            ?: throw AgentException(
                "AGENT_NO_SESSION",
                "Send a first message here: there is no agent session to continue yet.",
            )
        // Reuses the current runner when there is one, otherwise creates and registers a new one.
        val activeRunner = runner ?: ensureRunner()
        // The handoff is frozen the first time so a second resume carries the same one.
        val handoff = session.handoff ?: activeRunner.handoff(buildSettings(), cliSessionId)
        activeRunner.close()
        runner = activeRunner
        // The handoff is saved on the record so that replayHandoff can use it later.
        session = session.copy(updatedAt = System.currentTimeMillis(), handoff = handoff)
        runCatching { store.updateSession(session) }
        // The resume command is whatever the runner builds from the current settings and CLI
        // session id, returned unchanged.
        return activeRunner.resumeCommand(buildSettings(), cliSessionId)
    }

    /**
     * Replay the frozen handoff through the runner once, then clear it. Returns the count the
     * runner reports.
     */
    fun replayHandoff(): Int {
        val handoff = session.handoff ?: return 0
        val cliSessionId = session.cliSessionId ?: return 0
        // Never replays during a turn, and returns 0 without a handoff or CLI session.
        if (activeTurnId != null) return 0
        // Replay reuses the current runner or creates one, just as a turn does.
        val fresh = runner ?: ensureRunner()
        // The runner calls the lambda with a turn id for each replayed turn, and each gets its own
        // sink from newItemSink.
        val turns = fresh.replay(
            handoff,
            buildSettings(),
            cliSessionId,
        ) { newItemSink(it) }
        // Cleared so a later call does not replay again.
        session = session.copy(handoff = null, updatedAt = System.currentTimeMillis())
        runCatching { store.updateSession(session) }
        // Whatever count the runner returns is passed straight back to the caller.
        return turns
    }

    /** Sink for items replayed from a handoff: persisted and emitted like a live turn's. */
    private fun newItemSink(turnId: String): ResponseSink = object : ResponseSink {
        // Replay only records items; status, deltas, usage, limits, mode, kept changes and
        // approvals are dropped.
        override fun onStatus(status: String?) = Unit
        override fun onItem(response: AgentItemResponse) {
            // Shares nextSequenceFor with live turns, so a replayed item whose id is already
            // stored rewrites its row instead of adding one.
            runCatching { store.upsertItem(session.id, nextSequenceFor(response.id), response) }
            emit(turnId, AgentEvent(type = "item", sessionId = session.id, turnId = turnId, item = response))
        }
        override fun onDelta(itemId: String, kind: String, delta: String) = Unit
        override fun onUsage(usage: AgentUsageResponse) = Unit
        override fun onLimits(response: AgentLimitsResponse) = Unit
        override fun onMode(mode: String) = Unit
        override fun onKeptChange(itemId: String, change: KeptChange) = Unit
        override fun onCliSession(cliSessionId: String?, actualModel: String?) = Unit

        override fun onApproval(approval: PendingApproval) = Unit
    }

    /**
     * Creates the runner, registers it with the limits and watches its limit changes from the
     * start.
     */
    private fun ensureRunner(): AgentRunner {
        // The runner is built for the stored provider and workspace. Limits registration, below,
        // uses the injected provider's id instead.
        val created = runnerFactory(session.provider, workspacePath)
        // The identity is read once and shared by registration, the limits watcher and the turns
        // that start on this runner.
        val runnerIdentity = created.info().identity
        // Registered under provider.id, while later updates are keyed by the runner's identity.
        limits.register(provider.id, created.info())
        // Saved so runTurn can key its limit updates by the runner it binds to.
        identity = runnerIdentity
        // The listener captures the local runnerIdentity rather than the field, so this runner's
        // updates stay keyed to it even after another runner replaces it.
        created.watchLimits(object : LimitsListener {
            override fun onLimits(response: AgentLimitsResponse) {
                limits.update(runnerIdentity, response)
            }
        })
        runner = created
        return created
    }

    /** A stable sequence per item id, handed out in order. */
    private fun nextSequenceFor(itemId: String): Long = synchronized(lock) {
        // An item id keeps the sequence it got on first sight, so re-upserting an updated item
        // rewrites the same row instead of adding one. A new id takes nextSequence and advances it
        // by one.
        sequences[itemId] ?: nextSequence.also {
            // For example, if the store reports 41 for this session, nextSequence starts at 42:
            // item "a" gets 42, "b" gets 43, and "a" again gets 42.
            sequences[itemId] = it
            nextSequence = it + 1
        }
    }

    fun persistItems(items: List<AgentItemResponse>) {
        // Each write is wrapped on its own, so a failed upsert skips only that item.
        items.forEach { runCatching { store.upsertItem(session.id, nextSequenceFor(it.id), it) } }
        // An empty list returns here, before the session is touched. Each item counts by its end
        // time, or its start time when it has none.
        val latest = items.maxOfOrNull { it.endedAt ?: it.startedAt } ?: return
        // maxOf keeps updatedAt from moving backwards when older items are persisted.
        session = session.copy(updatedAt = maxOf(session.updatedAt, latest))
        // The store write runs only when the list was non-empty.
        runCatching { store.updateSession(session) }
    }

    /**
     * Throws AGENT_APPROVAL_GONE when the id is neither pending nor among this turn's answers.
     */
    fun resolveApproval(
        approvalId: String,
        decision: Decision,
    ): AgentApprovalResponse {
        val (pending, turnId, resolvedRequest) = synchronized(lock) {
            // Removing under the lock lets only one caller take a given approval and invoke its
            // callback. A repeat answer finds it in resolvedApprovals and gets the stored
            // response.
            val pending = pendingApprovals.remove(approvalId) ?: run {
                // Already answered: return the same answer rather than a failure.
                val resolved = resolvedApprovals.firstOrNull { it.id == approvalId }
                // A return inside the synchronized block returns from resolveApproval itself and
                // releases the lock.
                if (resolved != null) return resolved
                throw AgentException(
                    "AGENT_APPROVAL_GONE",
                    "That request is no longer waiting: the turn ended or it was already answered.",
                )
            }
            // The stored status is "allowed" or "denied", chosen by decision.allowed.
            val resolvedRequest = pending.response.copy(
                status = if (decision.allowed) "allowed" else "denied",
            )
            // resolvedApprovals is cleared in startTurn, so a repeated answer is only echoed within
            // the same turn. It is stored in the same critical section as the removal, so a second
            // answer always finds it; the turn id is read here too, so the events below belong to
            // the turn the approval came from.
            resolvedApprovals.add(resolvedRequest)
            // The pending entry, turn id and resolved response are taken out of the lock together.
            // The callback below runs after the lock is released.
            Triple(pending, activeTurnId, resolvedRequest)
        }
        // Resolving the runtime callback is what lets the engine continue.
        pending.resolve(decision)
        // While a turn runs, say it did and move the session off waiting.
        if (turnId != null) {
            // Both events go out only after the engine's callback has run.
            emit(turnId, AgentEvent(type = "approval", sessionId = session.id, turnId = turnId, approval = resolvedRequest))
            // toResponse now sees the approval gone, so the state can move from "waiting" to
            // "running".
            emit(turnId, AgentEvent(type = "session", sessionId = session.id, turnId = turnId, session = toResponse()))
        }
        return resolvedRequest
    }

    /**
     * Every error in a turn shares the id "e-$turnId", so a second one overwrites the first item
     * under the same sequence.
     */
    private fun emitError(turnId: String, sink: ResponseSink, code: String, message: String?) {
        // The error item goes through the turn's sink, so it is persisted and emitted as an item
        // before the separate error event.
        sink.onItem(
            AgentItemResponse(
                id = "e-$turnId",
                turnId = turnId,
                kind = "error",
                text = message,
                startedAt = System.currentTimeMillis(),
                endedAt = System.currentTimeMillis(),
            ),
        )
        emit(turnId, AgentEvent(type = "error", sessionId = session.id, turnId = turnId, error = ErrorResponse(code, message)))
    }

    /**
     * Stop the agent: flag the stop for the runner and deny everything waiting on an answer.
     */
    fun stop() {
        val waiting = synchronized(lock) {
            // A stop with no turn in flight does nothing.
            if (activeTurnId == null) return
            // Set before the waiting approvals are denied, so any approval arriving meanwhile is
            // denied in onApproval.
            stopRequested = true
            // The keys are copied, so resolveApproval can remove each entry from the map outside
            // this lock.
            pendingApprovals.keys.toList()
        }
        // Release anything waiting on an answer, denying so nothing runs without one.
        waiting.forEach { resolveApproval(it, Decision("deny", "the user stopped the agent")) }
        val turnId = activeTurnId
        if (turnId != null) {
            // The "Stopping" status is only a notice. The turn itself ends when the runner sees
            // the stop flag and returns.
            emit(turnId, AgentEvent(type = "status", sessionId = session.id, turnId = turnId, statusText = "Stopping"))
        }
    }

    // ── the turn ────────────────────────────────────────────────────────────

    private fun runTurn(
        turnId: String,
        text: String,
        images: List<AgentImage>,
        attachments: List<MediaAttachment>,
        prompt: String,
    ) {
        // Used both for the opening user item's timestamps and for the metered duration.
        val startedAt = System.currentTimeMillis()
        // The turn's activity, ended below whichever way the turn goes.
        val task = tracker.begin(
            Work(
                kind = "agent-turn",
                label = provider.label,
                hint = session.workspace,
                link = Link.agentSession(session.id),
            ),
        )
        // Carries the failure message into task.fail once the turn has ended.
        var failure: String? = null
        var turnUsage: AgentUsageResponse? = null
        // Captured once, so every usage report in this turn is merged onto the same base rather
        // than compounding on earlier reports.
        val usageBefore = session.usage
        // Stays empty until the turn is bound to a runner just before run is called.
        var turnIdentity = ""
        // Reported to the meter as success; it turns false in either catch branch.
        var completed = true

        // The turn's sink: writes the item durably before it is emitted live, so anything a
        // client ever saw is in the store too.
        val sink = object : ResponseSink {
            // Each turn builds a new sink, so this starts at null every turn, and an initial null
            // status is not emitted.
            private var lastStatus: String? = null

            override fun onStatus(status: String?) {
                // A repeated status is not emitted again.
                if (status == lastStatus) return
                // For example, "Thinking", "Thinking", "Running" produces only two status events.
                lastStatus = status
                emit(turnId, AgentEvent(type = "status", sessionId = session.id, turnId = turnId, statusText = status))
            }

            override fun onItem(response: AgentItemResponse) {
                // Persisted under a stable sequence per item id, then emitted.
                runCatching { store.upsertItem(session.id, nextSequenceFor(response.id), response) }
                emit(turnId, AgentEvent(type = "item", sessionId = session.id, turnId = turnId, item = response))
            }

            override fun onDelta(itemId: String, kind: String, delta: String) {
                // Positional arguments: null fills the slots before itemId, kind and delta.
                emit(turnId, AgentEvent("delta", session.id, turnId, null, null, itemId, kind, delta))
            }

            override fun onUsage(usage: AgentUsageResponse) {
                // Each usage report replaces the last rather than adding to it, so every report is
                // taken as the turn's total so far. The emitted figure is that total merged onto
                // the usage from before the turn.
                turnUsage = usage
                // For example, with 1000 input tokens before the turn and a report of 200, the
                // event shows 1200. A later report of 300 shows 1300, not 1500.
                emit(turnId, AgentEvent(type = "usage", sessionId = session.id, turnId = turnId, usage = mergeUsage(usageBefore, usage)))
            }

            override fun onLimits(response: AgentLimitsResponse) {
                // Only a non-null result from limits.update produces a limits event.
                val changed = limits.update(turnIdentity, response)
                if (changed != null) emit(turnId, AgentEvent(type = "limits", sessionId = session.id, turnId = turnId, limits = changed))
            }

            override fun onMode(mode: String) {
                // Only the mode is changed here; updatedAt is left as it was.
                session = session.copy(mode = mode)
                runCatching { store.updateSession(session) }
                // A mode entered mid-turn starts this session's next one in that mode.
                emit(turnId, AgentEvent(type = "session", sessionId = session.id, turnId = turnId, session = toResponse()))
            }

            override fun onKeptChange(itemId: String, change: KeptChange) {
                synchronized(lock) {
                    // The list for an item is created on its first change, which is what
                    // hasKeptChanges relies on.
                    keptChanges.getOrPut(itemId) { mutableListOf() }.add(change)
                }
            }

            override fun onCliSession(
                cliSessionId: String?,
                actualModel: String?,
            ) {
                // Fall back to what is already stored: a notification may carry only one of the two.
                val updated = session.copy(
                    cliSessionId = cliSessionId ?: session.cliSessionId,
                    actualModel = actualModel ?: session.actualModel,
                )
                // The store is written only when one of the two values actually changed.
                if (updated != session) {
                    session = updated
                    runCatching { store.updateSession(session) }
                }
            }

            override fun onApproval(approval: PendingApproval) {
                // The runtime callback is kept unchanged alongside the stamped response, so
                // resolveApproval still reaches the engine.
                val request = approval.response.copy(sessionId = session.id)
                // Stored with the session id stamped on it, so listings and the emitted request
                // carry it.
                synchronized(lock) { pendingApprovals[request.id] = PendingApproval(request, approval.resolve) }
                emit(turnId, AgentEvent(type = "approval", sessionId = session.id, turnId = turnId, approval = request))
                // Following the approval event, this session event reports the state as "waiting",
                // since the map is now non-empty.
                emit(turnId, AgentEvent(type = "session", sessionId = session.id, turnId = turnId, session = toResponse()))
                // A stop already requested: deny on the user's behalf, so nothing runs without an answer.
                if (stopRequested) resolveApproval(request.id, Decision("deny", "the user stopped the agent"))
            }
        }
        // Set before the run starts, so steered words have a sink as soon as the runner accepts
        // them.
        activeSink = sink

        // The user's words, as one item — written durably and emitted live, like every other item
        // a client ever sees.
        emit(turnId, AgentEvent(type = "session", sessionId = session.id, turnId = turnId, session = toResponse()))
        // The opening message always has the id "u-$turnId", distinct from steered ids, which add
        // a counter.
        sink.onItem(
            AgentItemResponse(
                id = "u-$turnId",
                turnId = turnId,
                kind = "user",
                text = text,
                summary = pictureSummary(images.size),
                startedAt = startedAt,
                endedAt = startedAt,
                attachments = attachments,
            ),
        )

        try {
            // A close requested while idle is applied before the turn.
            if (closeOnIdle.getAndSet(false)) closeRunner()
            // Record the start notice only when a fresh process will be started.
            if (runner?.isAlive() != true) sink.onStatus("Starting ${provider.label}")
            // Bind the turn to one runner now.
            val activeRunner = runner ?: ensureRunner()
            // Limit updates from this turn are keyed by the identity of the runner it is bound to.
            turnIdentity = identity
            // The stop lambda reads the volatile flag each time it is called, so a stop set from
            // another thread is seen while run is working.
            activeRunner.run(turnId, prompt, images, buildSettings(), session.cliSessionId, sink) { stopRequested }
        } catch (error: AgentException) {
            completed = false
            // AgentException keeps its own code in the error event; any other exception is
            // reported as AGENT_FAILED.
            failure = error.message
            emitError(turnId, sink, error.code, error.message)
        } catch (error: Exception) {
            completed = false
            // The message falls back to the exception's class name, then to a fixed text.
            val message = error.message ?: error::class.simpleName ?: "The agent failed."
            failure = message
            emitError(turnId, sink, "AGENT_FAILED", message)
        } finally {
            // Deny any approval still waiting: nothing may run without an answer.
            val stranded = synchronized(lock) { pendingApprovals.values.toList().also { pendingApprovals.clear() } }
            // Each callback is wrapped on its own, so one that throws neither skips the rest nor
            // stops the cleanup below. These approvals never enter resolvedApprovals, so answering
            // one later gets AGENT_APPROVAL_GONE.
            stranded.forEach { runCatching { it.resolve(Decision("deny", "the turn ended")) } }
            // A close requested mid-turn waits for the turn to end.
            if (closeOnIdle.getAndSet(false)) closeRunner()
            // Fold the turn's usage into the session's running total.
            val finalUsage = turnUsage
            // With no usage reported, the session keeps usageBefore unchanged and only updatedAt
            // moves.
            session = session.copy(
                usage = finalUsage?.let { mergeUsage(usageBefore, it) } ?: usageBefore,
                updatedAt = System.currentTimeMillis(),
            )
            runCatching { store.updateSession(session) }
            // The tokens the CLI reported for this turn.
            if (finalUsage != null && meter != null) {
                // The model the CLI reported is used for metering when known, else the configured
                // one.
                val model = session.actualModel ?: session.model
                // The provider string joins meterName and the model with a slash; for example, an
                // unreported actual model and a model of "default" give "<meterName>/default".
                meter.record(
                    kind = "agent",
                    provider = "${provider.meterName()}/${model}",
                    inputTokens = finalUsage.inputTokens,
                    outputTokens = finalUsage.outputTokens,
                    durationMs = System.currentTimeMillis() - startedAt,
                    success = completed,
                    reference = turnId,
                    cachedTokens = finalUsage.cachedTokens,
                )
            }
            // The turn is over whatever ended it; release the guard so the next one can start.
            val stopped = synchronized(lock) {
                // The guard is released only after usage is folded in and persisted, so the next
                // turn's usageBefore includes this one.
                activeTurnId = null
                // Cleared under the same lock as the turn id, so steer never finds a turn id
                // without a sink being set or cleared in step.
                activeSink = null
                val wasStopped = stopRequested
                stopRequested = false
                // The flag is read and reset in one critical section, so the next turn cannot
                // inherit this turn's stop.
                wasStopped
            }
            // A stop outranks a failure: a turn that was stopped and also threw is reported as
            // cancelled.
            if (stopped) task.cancel() else if (failure != null) task.fail(failure) else task.complete(session.title)
            lastActivityAt = System.currentTimeMillis()
            // A null status clears the status line.
            emit(turnId, AgentEvent(type = "status", sessionId = session.id, turnId = turnId, statusText = null))
            // This final session event reports the state as "idle", because activeTurnId is
            // already null.
            emit(turnId, AgentEvent(type = "session", sessionId = session.id, turnId = turnId, session = toResponse()))
            // "done" goes last, after the final session state is out.
            emit(turnId, AgentEvent(type = "done", sessionId = session.id, turnId = turnId))
        }
    }

    companion object {
        /** Folds one turn's usage into the running usage before it. */
        fun mergeUsage(before: AgentUsageResponse?, turn: AgentUsageResponse): AgentUsageResponse {
            // A null before counts as zeros, so the first turn's figures pass through unchanged.
            val inputTokens = (before?.inputTokens ?: 0L) + turn.inputTokens
            val outputTokens = (before?.outputTokens ?: 0L) + turn.outputTokens
            val cachedTokens = (before?.cachedTokens ?: 0L) + turn.cachedTokens
            // Cost stays null only when neither side has one. With before 0.10 and turn null, the
            // result is 0.10, not null.
            val costUsd = if (before?.costUsd == null && turn.costUsd == null) {
                // Null only when both sides lack a cost. For example, null and null stay null,
                // while null and 0.02 give 0.02.
                null
            } else {
                (before?.costUsd ?: 0.0) + (turn.costUsd ?: 0.0)
            }
            // Context figures are not summed: the turn's latest value wins and falls back to the
            // earlier one. With before 4000 and turn 5000 the result is 5000, while input tokens
            // of 1000 and 200 add up to 1200.
            val contextTokens = turn.contextTokens ?: before?.contextTokens
            val contextWindow = turn.contextWindow ?: before?.contextWindow
            // The arguments are positional, so their order must match the AgentUsageResponse
            // constructor.
            return AgentUsageResponse(inputTokens, outputTokens, cachedTokens, costUsd, contextTokens, contextWindow)
        }
    }
}
