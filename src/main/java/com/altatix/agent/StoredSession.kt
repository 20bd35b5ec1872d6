package com.altatix.agent

import com.altatix.client.response.AgentUsageResponse

/** A session as the store keeps it. [cliSessionId] is the agent's own id for the conversation. */
data class StoredSession(
    val id: String,
    val workspace: String,
    val provider: String,
    val title: String,
    val model: String,
    val effort: String?,
    val mode: String?,
    val cliSessionId: String?,
    val actualModel: String?,
    val usage: AgentUsageResponse?,
    val createdAt: Long,
    val updatedAt: Long,
    val handoff: String? = null,
    val origin: String = "app",
    val launchArgs: List<String>? = null,
    val extraDirs: List<String>? = null,
    val lastTag: String? = null,
)

/** The CLI conversation behind a session, for opening it in a terminal. */
data class AgentTerminalTarget(val provider: String, val cliSessionId: String, val title: String)
