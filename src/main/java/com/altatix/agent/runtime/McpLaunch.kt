/*
 * Describes the MCP servers an agent is given and decides which shell commands it may run without
 * asking.
 */
package com.altatix.agent.runtime

/** An MCP server the agent is given: how to start it, and what the agent should know of it. */
data class McpLaunch(
    val name: String,
    val command: String,
    val args: List<String>,
    val guidance: String,
) {
    /**
     * withToolNotes skips blank guidance: text Do X with the guidance values "" and Use tool gives
     * Do X, a blank line, then Use tool.
     */
    companion object {
        /** The launches as ACP's stdio `mcpServers` entries. */
        fun serverParams(launches: List<McpLaunch>): List<Map<String, Any>> = launches.map {
            // env is always an empty list; args go through as given.
            mapOf("name" to it.name, "command" to it.command, "args" to it.args, "env" to emptyList<Any>())
        }

        /** [text], then each launch's guidance. */
        fun withToolNotes(text: String, launches: List<McpLaunch>): String =
            (listOf(text) + launches.map { it.guidance }.filter { it.isNotBlank() }).joinToString("\n\n")
    }
}

/** Which shell commands the agent may run without asking. */
object TrustedCommand {
    /** Anything that chains, pipes, redirects or substitutes makes a command untrusted. */
    private val SHELL_OPERATORS = Regex("[;&|`$<>()\\n]")
    private val SPACES = Regex("\\s+")

    /** True when [command] is a plain command whose first words are those of a [trusted] entry. */
    fun isTrusted(command: String, trusted: List<String>): Boolean {
        // Such a character anywhere, even inside quotes, refuses the command.
        if (SHELL_OPERATORS.containsMatchIn(command)) return false
        val words = command.trim().split(SPACES)
        return trusted.any { entry ->
            val prefix = entry.trim().split(SPACES).filter { it.isNotEmpty() }
            // Words compare exactly and in order: the entry git status trusts git status -s but
            // not git statuses or git -C x status, and a blank entry trusts nothing.
            prefix.isNotEmpty() && words.take(prefix.size) == prefix
        }
    }
}
