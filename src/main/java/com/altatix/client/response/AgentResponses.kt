package com.altatix.client.response

import com.altatix.client.request.MediaAttachment

/** One step of a session: the user's words, a message, thinking, a tool call, a notice or an error. */
data class AgentItemResponse(
    val id: String,
    val turnId: String,
    val kind: String,
    val text: String? = null,
    val summary: String? = null,
    val status: String? = null,
    val tool: String? = null,
    val nameKind: String? = null,
    val title: String? = null,
    val path: String? = null,
    val line: Int? = null,
    val rawInput: String? = null,
    val output: String? = null,
    val command: String? = null,
    val exitCode: Int? = null,
    val changes: List<AgentChangeResponse> = emptyList(),
    val todos: List<AgentTodo> = emptyList(),
    val attachments: List<MediaAttachment> = emptyList(),
    val startedAt: Long,
    val endedAt: Long? = null,
)

/** One file a step changed: [kind] is add, edit or delete, with its added and removed line counts. */
data class AgentChangeResponse(
    val path: String,
    val kind: String,
    val added: Int = 0,
    val removed: Int = 0,
    val revertible: Boolean = false,
    val reverted: Boolean = false,
)

/** One entry of the agent's plan. */
data class AgentTodo(val content: String, val status: String)

/** Token counts and cost, for a turn or a whole session. */
data class AgentUsageResponse(
    val inputTokens: Long = 0,
    val outputTokens: Long = 0,
    val cachedTokens: Long = 0,
    val costUsd: Double? = null,
    val contextTokens: Long? = null,
    val contextWindow: Long? = null,
)

/** One event of a session's stream; [type] tells which of the other fields it carries. */
data class AgentEvent(
    val type: String,
    val sessionId: String,
    val turnId: String,
    val at: Long? = null,
    val sequence: Int? = null,
    val itemId: String? = null,
    val kind: String? = null,
    val delta: String? = null,
    val item: AgentItemResponse? = null,
    val approval: AgentApprovalResponse? = null,
    val session: AgentSessionResponse? = null,
    val statusText: String? = null,
    val usage: AgentUsageResponse? = null,
    val limits: AgentLimitsResponse? = null,
    val error: ErrorResponse? = null,
)

/** Something the agent asks to do, waiting on the user's answer. */
data class AgentApprovalResponse(
    val id: String,
    val sessionId: String,
    val sessionName: String,
    val toolCallId: String?,
    val category: String,
    val title: String,
    val tool: String,
    val command: String?,
    val path: String?,
    val rawInput: String?,
    val changes: List<AgentChangeResponse>,
    val rawOutput: String?,
    val alwaysApprovalAvailable: Boolean,
    val status: String = "pending",
)

/** A session as listed: its settings, state (idle, running or waiting) and usage. */
data class AgentSessionResponse(
    val id: String,
    val provider: String,
    val title: String,
    val model: String,
    val effort: String?,
    val mode: String?,
    val state: String,
    val createdAt: Long,
    val updatedAt: Long,
    val actualModel: String?,
    val usage: AgentUsageResponse?,
    val activeTurnId: String? = null,
    val hasHandoff: Boolean = false,
    val openInTerminal: Boolean = false,
    val liveState: String? = null,
)

/** A session with its items in order and the approvals waiting. */
data class AgentSessionDetailResponse(
    val session: AgentSessionResponse,
    val items: List<AgentItemResponse>,
    val pending: List<AgentApprovalResponse>,
)

/** How to go on with a session in a terminal. */
data class AgentHandoffResponse(val resumeCommand: String, val directory: String)

/** How many running sessions a provider restart reaches. */
data class AgentRestartResponse(val affected: Int)

/** A slash command the agent offers. */
data class AgentCommand(val name: String, val description: String?, val inputHint: String?)

/** An error as the app shows it. */
data class ErrorResponse(val code: String, val message: String?)

/** A mode or model an agent offers: its id and the label shown. */
data class AgentChoice(val id: String, val label: String)

/** An agent's command: the one in use, the built-in one, and whether it was set by hand. */
data class AgentLaunchResponse(
    val provider: String,
    val label: String,
    val command: String,
    val builtIn: String,
    val custom: Boolean,
)

/** Whether an agent is installed, its version and how many turns run on it. */
data class AgentHealthResponse(
    val provider: String,
    val label: String,
    val installed: Boolean,
    val version: String?,
    val running: Int,
)

/** An MCP server of the workspace's .mcp.json. */
data class AgentMcpServerResponse(
    val name: String,
    val command: String?,
    val args: List<String>,
    val url: String?,
)

/** A known agent with what it last reported: modes, models, efforts and commands. */
data class AgentProviderResponse(
    val id: String,
    val label: String,
    val installed: Boolean,
    val modes: List<AgentChoice>,
    val models: List<AgentChoice>,
    val efforts: List<String>,
    val commands: List<AgentCommand>,
)

/** An agent's usage limit: how much of it is used and when it resets. */
data class AgentLimitsResponse(
    val provider: String,
    val usedPercent: Double? = null,
    val resetsAt: Long? = null,
)
