/*
 * Declares the operations a caller runs on the agent sessions of the open workspace. They cover
 * provider launch and health, session listing and lifecycle, turns, steering, settings and
 * approvals. Nearly every member is a suspend function. A caller drives a turn by calling
 * sendMessage, collecting observeEvents for the returned session id, and calling decideApproval
 * for each pending approval seen in that flow. Being AutoCloseable, an implementation is meant to
 * be closed once the caller is finished with it.
 */
package app.agent

import com.altatix.agent.AgentTerminalTarget
import com.altatix.client.request.AgentDecisionRequest
import com.altatix.client.request.AgentLaunchRequest
import com.altatix.client.request.AgentRevertRequest
import com.altatix.client.request.AgentSendRequest
import com.altatix.client.request.AgentSettingsRequest
import com.altatix.client.request.AgentSteerRequest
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
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow

/** The agent sessions of the open workspace, as the app calls them. */
interface AgentService : AutoCloseable {
    suspend fun listLaunches(): List<AgentLaunchResponse>
    suspend fun launch(request: AgentLaunchRequest): List<AgentLaunchResponse>
    suspend fun listHealth(): List<AgentHealthResponse>
    suspend fun listMcpServers(): List<AgentMcpServerResponse>
    suspend fun restartProvider(provider: String): AgentRestartResponse
    /**
     * refresh defaults to false, so callers that omit it get the same call as passing false
     * explicitly.
     */
    suspend fun listProviders(refresh: Boolean = false): List<AgentProviderResponse>
    suspend fun listLimits(): List<AgentLimitsResponse>
    suspend fun listSessions(): List<AgentSessionResponse>
    /**
     * Returns the session together with its items, which a caller can read after the event flow
     * has finished.
     */
    suspend fun getSessionDetail(id: String): AgentSessionDetailResponse
    suspend fun deleteSession(id: String)
    suspend fun interruptSession(id: String)
    suspend fun getHandoff(id: String): AgentHandoffResponse
    /**
     * Unlike interruptSession, this returns the session detail after the stop.
     */
    suspend fun stopSession(id: String): AgentSessionDetailResponse
    suspend fun revertStep(request: AgentRevertRequest): AgentItemResponse

    /** Starts a turn; returns the session id and the turn id. */
    suspend fun sendMessage(
        request: AgentSendRequest,
        folders: List<Path> = emptyList(),
        createdSkills: List<String> = emptyList(),
        tag: String? = null,
    ): Pair<String, String>

    /** The session's events after [afterSequence], each with its sequence number. */
    fun observeEvents(sessionId: String, afterSequence: Int? = null): Flow<Pair<Int, AgentEvent>>
    /**
     * Not a suspend function, so it can be called outside a coroutine.
     */
    fun isStreaming(sessionId: String): Boolean
    suspend fun steer(request: AgentSteerRequest)
    /**
     * Takes a CLI session id and a ready-made list of items, rather than starting from a message
     * as sendMessage does.
     */
    suspend fun createSession(
        provider: String,
        cliSessionId: String,
        title: String,
        model: String?,
        items: List<AgentItemResponse>,
    ): AgentSessionResponse
    suspend fun updateSessionOptions(
        sessionId: String,
        folders: List<String>,
        model: String?,
        effort: String?,
        mode: String?,
        recklessBuild: Boolean,
    )
    suspend fun updateSettings(request: AgentSettingsRequest): AgentSessionResponse
    /**
     * Answers one approval, named by its session and approval id, with a decision string such as
     * "allow".
     */
    suspend fun decideApproval(request: AgentDecisionRequest): AgentApprovalResponse
    /**
     * Non-suspending, and returns null when there is no terminal target for the session.
     */
    fun getTerminalTarget(sessionId: String): AgentTerminalTarget?
    fun hasFullAccess(sessionId: String, mode: String?, recklessBuild: Boolean): Boolean
}
