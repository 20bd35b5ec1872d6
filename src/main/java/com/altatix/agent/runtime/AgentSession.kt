/*
 * Base for runners that talk to one agent process, one turn at a time. Most AgentRunner calls map
 * straight onto abstract hooks: run passes the turn id to sendPrompt as the session key, and
 * handoff, replay and resumeCommand pass the CLI session id the same way. A subclass keeps the
 * live turn with setCurrentTurn, completes that turn's completion future when the agent is done,
 * and can block in awaitTurn until then while the stop check is polled.
 */
package com.altatix.agent.runtime

import app.agent.AgentRunner
import app.agent.LimitsListener
import app.agent.ResponseSink
import app.agent.RunnerInfo
import com.altatix.client.request.AgentImage
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * A runner that drives one agent process a turn at a time. Subclasses send the prompt and
 * complete the current turn's [SessionTurn.completion]; this class waits for it and asks for a
 * cancel once the stop check turns true.
 */
abstract class AgentSession<T : AgentSession.SessionTurn> : AgentRunner {
    /** One turn: the key it runs under, where its output goes, and when it is over. */
    open class SessionTurn(val sessionKey: String, val sink: ResponseSink) {
        /**
         * Completing it normally ends awaitTurn; completing it exceptionally makes awaitTurn throw
         * the cause.
         */
        val completion = CompletableFuture<Unit>()

        /**
         * Volatile because awaitTurn sets it, and code on other threads may read it.
         */
        @Volatile
        var isCancelRequested: Boolean = false
    }

    /** Who this runner runs as, for the limits it reports. */
    @Volatile
    var identity: String = ""

    /**
     * Volatile, so a turn set on one thread is seen by others.
     */
    @Volatile
    private var turn: T? = null

    protected fun setCurrentTurn(turn: T?) {
        this.turn = turn
    }

    protected fun currentTurn(): T? = turn

    protected abstract fun isRunning(): Boolean

    protected abstract fun supportsDelegation(): Boolean

    abstract fun commandLine(settings: AgentSettings, sessionKey: String): String

    abstract fun historyCount(settings: AgentSettings, sessionKey: String): String

    abstract fun replayHistory(
        handoff: String,
        settings: AgentSettings,
        sessionKey: String,
        sinkFor: (String) -> ResponseSink,
    ): Int

    abstract fun allowsImages(sessionKey: String, images: List<AgentImage>): Boolean

    /** Runs one turn and returns when it is over; [cliSessionId] is the stored CLI session to go on with. */
    abstract fun sendPrompt(
        sessionKey: String,
        text: String,
        images: List<AgentImage>,
        settings: AgentSettings,
        cliSessionId: String?,
        sink: ResponseSink,
        onBusy: () -> Boolean,
    )

    protected abstract fun cancelTurn(turn: T)

    override fun isAlive(): Boolean = isRunning()

    override fun canSteer(): Boolean = supportsDelegation()

    /**
     * This base class never takes a steer, even when canSteer returns true.
     */
    override fun steer(prompt: String, images: List<AgentImage>): Boolean = false

    override fun run(
        turnId: String,
        prompt: String,
        images: List<AgentImage>,
        settings: AgentSettings,
        cliSessionId: String?,
        sink: ResponseSink,
        onBusy: () -> Boolean,
    ) = sendPrompt(turnId, prompt, images, settings, cliSessionId, sink, onBusy)

    /**
     * The handoff marker is whatever historyCount returns, and replay hands it back to
     * replayHistory unchanged.
     */
    override fun handoff(settings: AgentSettings, cliSessionId: String): String = historyCount(settings, cliSessionId)

    override fun replay(
        handoff: String,
        settings: AgentSettings,
        cliSessionId: String,
        sinkFor: (String) -> ResponseSink,
    ): Int = replayHistory(handoff, settings, cliSessionId, sinkFor)

    override fun resumeCommand(settings: AgentSettings, cliSessionId: String): String =
        commandLine(settings, cliSessionId)

    override fun info(): RunnerInfo = RunnerInfo(identity)

    /** These agents report no limits. */
    override fun watchLimits(listener: LimitsListener) = Unit

    /**
     * Waits for [turn] to end. Once [onBusy] turns true the turn is marked cancel-requested and
     * [cancelTurn] is called, once; the turn still ends when the agent says so.
     */
    protected fun awaitTurn(turn: T, onBusy: () -> Boolean) {
        while (true) {
            try {
                // Waits at most POLL_MILLIS, so the stop check runs about every 100 ms while the
                // turn lasts.
                turn.completion.get(POLL_MILLIS, TimeUnit.MILLISECONDS)
                return
            } catch (e: TimeoutException) {
                // onBusy is no longer asked once a cancel is requested, so this loop calls
                // cancelTurn at most once per turn.
                if (!turn.isCancelRequested && onBusy()) {
                    turn.isCancelRequested = true
                    cancelTurn(turn)
                }
            } catch (e: ExecutionException) {
                // Rethrows what the turn was completed with rather than the wrapper; a cancelled
                // future's CancellationException is not caught and also leaves the loop.
                throw e.cause ?: e
            }
        }
    }

    private companion object {
        const val POLL_MILLIS = 100L
    }
}
