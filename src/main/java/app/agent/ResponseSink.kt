/*
 * Declares the contract between a session and the agent process it drives. An AgentRunner runs one
 * turn at a time and pushes everything that turn produces into the ResponseSink it was handed,
 * while limit reports reach a separate LimitsListener registered through watchLimits. A
 * PendingApproval pairs what the user is shown with the callback that carries the user's Decision
 * back to the runner. DiscardSink lets a turn run with all of its output thrown away.
 */
package app.agent

import com.altatix.agent.runtime.AgentSettings
import com.altatix.agent.runtime.Decision
import com.altatix.agent.runtime.KeptChange
import com.altatix.client.request.AgentImage
import com.altatix.client.response.AgentApprovalResponse
import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.AgentLimitsResponse
import com.altatix.client.response.AgentUsageResponse

/** Where a runner's output for one turn goes. */
interface ResponseSink {
    /** The status line; null clears it. */
    fun onStatus(status: String?)
    fun onItem(response: AgentItemResponse)
    fun onDelta(itemId: String, kind: String, delta: String)
    fun onUsage(usage: AgentUsageResponse)
    fun onLimits(response: AgentLimitsResponse)
    fun onMode(mode: String)
    /**
     * Tells the sink that a step kept a change to a file, tied to the item that made it;
     * KeptChange holds the file's whole text before and after.
     */
    fun onKeptChange(itemId: String, change: KeptChange)
    /** The agent's own session id and the model it runs, each null when unchanged. */
    fun onCliSession(cliSessionId: String?, actualModel: String?)
    /**
     * The runner gets the user's answer only through approval.resolve, so a sink that never calls
     * it leaves that approval unanswered.
     */
    fun onApproval(approval: PendingApproval)
}

/** A sink that drops everything. */
object DiscardSink : ResponseSink {
    /**
     * Every member returns Unit and does nothing; an approval passed here is dropped, and its
     * resolve is never called by this sink.
     */
    override fun onStatus(status: String?) = Unit
    override fun onItem(response: AgentItemResponse) = Unit
    override fun onDelta(itemId: String, kind: String, delta: String) = Unit
    override fun onUsage(usage: AgentUsageResponse) = Unit
    override fun onLimits(response: AgentLimitsResponse) = Unit
    override fun onMode(mode: String) = Unit
    override fun onKeptChange(itemId: String, change: KeptChange) = Unit
    override fun onCliSession(cliSessionId: String?, actualModel: String?) = Unit
    override fun onApproval(approval: PendingApproval) = Unit
}

/** An approval waiting on the user; [resolve] hands the answer to the agent. */
class PendingApproval(val response: AgentApprovalResponse, val resolve: (Decision) -> Unit)

/** Hears the usage limits a runner reports. */
interface LimitsListener {
    fun onLimits(response: AgentLimitsResponse)
}

/** Who a runner runs as. */
data class RunnerInfo(val identity: String)

/** An agent process that a session drives, one turn at a time. */
interface AgentRunner {
    fun isAlive(): Boolean
    fun canSteer(): Boolean
    /** Hands [prompt] to the running turn; false when it cannot take it now. */
    fun steer(prompt: String, images: List<AgentImage>): Boolean
    /** Applies [settings] to the running agent; [conversationStarted] is true when no turn runs. */
    fun applySettings(settings: AgentSettings, conversationStarted: Boolean): Boolean
    /** Runs one turn to its end; [onBusy] turns true when the user asks it to stop. */
    fun run(
        turnId: String,
        prompt: String,
        images: List<AgentImage>,
        settings: AgentSettings,
        cliSessionId: String?,
        sink: ResponseSink,
        onBusy: () -> Boolean,
    )
    /** Marks where the conversation stands before it goes on in a terminal. */
    fun handoff(settings: AgentSettings, cliSessionId: String): String
    /** The command that goes on with [cliSessionId] in a terminal. */
    fun resumeCommand(settings: AgentSettings, cliSessionId: String): String
    /** Replays the turns after [handoff], each into the sink [sinkFor] gives; returns how many. */
    fun replay(handoff: String, settings: AgentSettings, cliSessionId: String, sinkFor: (String) -> ResponseSink): Int
    /**
     * The identity AgentLimits.register keys a provider under, so limit reports can be matched to
     * the runner.
     */
    fun info(): RunnerInfo
    /**
     * AgentSession's implementation of this does nothing, so a listener there hears no reports.
     */
    fun watchLimits(listener: LimitsListener)
    fun close()
}
