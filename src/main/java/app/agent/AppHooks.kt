/*
 * Declares the hooks the calling app hands to the agent code (token metering, activity display,
 * lookup of open terminal sessions), with do-nothing defaults, and the PATH search the agent code
 * uses to find executables. findExecutable is shared: browserCommand here and other callers
 * resolve command names through it.
 */
package app.agent

import com.altatix.notification.Work
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/** Meters the tokens each turn used; the calling app hands it in. */
interface ToolCatalog {
    fun record(
        kind: String,
        provider: String,
        inputTokens: Long,
        outputTokens: Long,
        durationMs: Long,
        success: Boolean,
        reference: String,
        cachedTokens: Long,
    )

    companion object {
        /** The command of the agent's browser tool: the Playwright MCP server found on PATH. */
        fun browserCommand(): List<String> {
            // Only PATH is searched for this bare name. The exception message carries the npm
            // install command, so the failure tells the user what to run.
            val found = findExecutable("mcp-server-playwright")
                ?: throw IllegalStateException("mcp-server-playwright is not on PATH: npm install -g @playwright/mcp")
            return listOf(found.toString())
        }
    }
}

/** Shows the app the work that runs, such as an agent's turn. */
interface ActivityTracker {
    fun begin(work: Work): Task

    /** One piece of work, ended once in one of three ways. */
    interface Task {
        fun complete(summary: String)
        fun fail(reason: String)
        fun cancel()
    }

    /** Shows nothing. */
    object None : ActivityTracker, Task {
        /**
         * One object serves as both tracker and task, so every begun piece of work gets this same
         * instance and all three endings do nothing.
         */
        override fun begin(work: Work): Task = this
        override fun complete(summary: String) = Unit
        override fun fail(reason: String) = Unit
        override fun cancel() = Unit
    }
}

/** Tells which CLI conversations are open in the app's terminals; the calling app hands it in. */
interface SessionState {
    fun isOpenInTerminal(provider: String, cliSessionId: String): Boolean

    /** The terminal session that holds the conversation, or null. */
    fun terminalSessionFor(provider: String, cliSessionId: String): String?

    companion object {
        /** No terminals. */
        fun none(): SessionState = object : SessionState {
            override fun isOpenInTerminal(provider: String, cliSessionId: String) = false
            override fun terminalSessionFor(provider: String, cliSessionId: String): String? = null
        }
    }
}

/** [name] as an executable: a path as it is, else the first match on PATH; null when none runs. */
internal fun findExecutable(name: String): Path? {
    // A name holding a separator, such as ./bin/tool or /usr/bin/chromium, is taken as a path. It
    // is only checked for being executable and is never searched on PATH.
    if (name.contains(File.separatorChar)) return Path.of(name).takeIf { Files.isExecutable(it) }
    // An unset PATH becomes empty and yields null. Otherwise entries are tried in order and blank
    // ones, as from a doubled separator, are skipped; with PATH /usr/local/bin:/usr/bin, chromium
    // is tried first as /usr/local/bin/chromium.
    return System.getenv("PATH").orEmpty().split(File.pathSeparator)
        .filter { it.isNotBlank() }
        .map { Path.of(it, name) }
        .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
}
