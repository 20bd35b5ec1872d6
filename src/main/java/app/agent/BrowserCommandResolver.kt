package app.agent

import com.altatix.agent.runtime.McpLaunch
import java.net.URLEncoder
import java.nio.file.Path

/**
 * Builds the launch of the agent's browser MCP server, pointed at this app's CDP proxy for a
 * workspace.
 */
class BrowserCommandResolver(
    private val port: Int,
    private val workspace: Path,
    private val commandSupplier: () -> List<String> = { defaultCommands() },
) {
    /**
     * The browser tool's command, resolved once for the life of the resolver; null if resolving it
     * failed.
     */
    private val commandCache: List<String>? by lazy { loadCommands(commandSupplier) }

    // [path] only selects the workspace in the CDP proxy address; the output directory is always
    // the resolver's own [workspace].
    fun buildLaunches(
        path: Path,
    ): List<McpLaunch> {
        // The first entry is the executable and the rest are its arguments, so an empty or failed
        // command leaves nothing to run and no launch is built.
        val args = commandCache?.takeIf { it.isNotEmpty() } ?: return emptyList()
        return listOf(
            McpLaunch(
                name = "wtfcode-browser",
                command = args.first(),
                // The tool's own arguments, then the CDP proxy for the workspace, the devtools
                // capability and the directory its output goes to.
                args = args.drop(1) + listOf(
                    "--cdp-endpoint", cdpEndpoint(path),
                    "--caps", "devtools",
                    "--output-dir", workspace.toString(),
                ),
                guidance = "To open or check a web app running on this machine, use the wtfcode-browser tools rather than another browser: the person watches that browser in wtfcode beside this conversation, signed in as they left it. It opens only pages on this machine (localhost, 127.0.0.1, [::1]).",
            ),
        )
    }

    /**
     * The CDP proxy address for the workspace at [path], which rides URL-encoded in the query.
     */
    fun cdpEndpoint(path: Path): String {
        // Absolute and normalized so that `.` or `..` forms of one directory give the same query
        // value; encoding keeps `/`, spaces and `&` inside it, e.g. `/a b` becomes `%2Fa+b`.
        val workspace = path
            .toAbsolutePath()
            .normalize()
            .toString()
            .let { URLEncoder.encode(it, Charsets.UTF_8) }
        return "http://127.0.0.1:$port/api/agent/browser/cdp?workspace=$workspace"
    }

    companion object {
        private fun defaultCommands(): List<String> = ToolCatalog.browserCommand()

        // A failure is reported and leaves no command, so no launch is built.
        private fun loadCommands(supplier: () -> List<String>): List<String>? = runCatching(supplier)
            .onFailure { error -> System.err.println("The agent's browser tool is not available: $error") }
            .getOrNull()
    }
}
