/*
 * Builds an AgentSessionManager over fresh temp folders and sets the claude provider's command to
 * a Python agent script, so tests run real turns. turn sends a message, and follow collects that
 * session's events until the flow ends, answering each pending approval through decide. manager is
 * a var so a test can close it and assign create() again over the same folders to check what
 * survives a restart.
 */
package app.agent

import com.altatix.client.request.AgentDecisionRequest
import com.altatix.client.request.AgentLaunchRequest
import com.altatix.client.request.AgentSendRequest
import com.altatix.client.response.AgentEvent
import java.nio.file.Path
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The manager as the app makes it, with Claude Code's command pointed at the stand-in agent in stubs/. */
class AgentHarness(agentEnv: String = "") : AutoCloseable {
    val dataDir: Path = createTempDirectory("agent-data")
    /**
     * The real path is used because tests compare workspace.toString() with the directory a
     * handoff reports.
     */
    val workspace: Path = createTempDirectory("agent-workspace").toRealPath()
    val agentSessions: Path = dataDir.resolve("stub-sessions")
    var manager = create()

    init {
        // With the default empty agentEnv the command is "python3 <STUB> <agentSessions>"; trim
        // drops the leading space.
        runBlocking { manager.launch(AgentLaunchRequest("claude", "$agentEnv python3 $STUB $agentSessions".trim())) }
    }

    fun create() = AgentSessionManager.create(dataDir, { workspace }, ChangeApplier { workspace }, null, ActivityTracker.None) { _, _ -> emptyList() }

    /** Sends [text] on the stand-in and follows the turn to "done", answering each approval with [decide]. */
    fun turn(text: String, sessionId: String? = null, decide: (AgentEvent) -> String? = { "allow" }): Pair<String, List<AgentEvent>> = runBlocking {
        val (id, _) = manager.sendMessage(AgentSendRequest(sessionId = sessionId, provider = "claude", text = text))
        id to follow(id, decide)
    }

    /** The session's events from its current turn to "done". */
    fun follow(sessionId: String, decide: (AgentEvent) -> String? = { "allow" }): List<AgentEvent> = runBlocking {
        withTimeout(60_000) {
            manager.observeEvents(sessionId).map { it.second }.onEach { event ->
                val approval = event.approval
                if (event.type == "approval" && approval?.status == "pending") {
                    // A null answer leaves the approval pending for something else to settle.
                    decide(event)?.let { manager.decideApproval(AgentDecisionRequest(sessionId, approval.id, it)) }
                }
            }.toList()
        }
    }

    override fun close() = manager.close()

    companion object {
        val STUB: Path = Path.of("stubs/acp_agent.py").toAbsolutePath()
    }
}
