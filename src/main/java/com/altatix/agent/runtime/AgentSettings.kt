/*
 * Holds the values handed to and from a runner: what it is started and driven with, the user's
 * answer to an approval, and a file's text before and after a step.
 */
package com.altatix.agent.runtime

import java.nio.file.Path

/**
 * What a runner is started and driven with: model, effort and mode (null keeps the agent's own),
 * extra folders and arguments, the MCP [tools] it is given, and the commands it may run unasked.
 */
data class AgentSettings(
    val model: String?,
    val effort: String?,
    val mode: String?,
    val extraDirs: List<Path>,
    val extraArgs: List<String>,
    val launchArgs: List<String>,
    val tools: List<McpLaunch>,
    val trusted: List<String> = emptyList(),
)

/** The user's answer to an approval: allow, allow_session or deny. */
data class Decision(
    val kind: String,
    val message: String? = null,
    val answers: Map<String, String>? = null,
    val mode: String? = null,
) {
    /**
     * Only these two kinds allow; deny and any other or unknown kind count as refused.
     */
    val allowed: Boolean get() = kind == "allow" || kind == "allow_session"
}

/** A file's whole text before and after a step; null means there was no file. */
data class KeptChange(val file: Path, val before: String?, val after: String?)
