/*
 * Checks how BrowserCommandResolver turns a looked-up browser tool command into launch entries for
 * a workspace. The lambda given last is the lookup. Its first word becomes the command, and the
 * rest lead the args, followed by the workspace's CDP endpoint, devtools caps and the output
 * directory.
 */
package app.agent

import java.nio.file.Path
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class BrowserCommandResolverTest {
    private val outputDir = Path.of("/data/browser")

    @Test
    fun `the launch points the tool at the workspace's CDP proxy`() {
        var calls = 0
        val resolver = BrowserCommandResolver(4321, outputDir) { calls++; listOf("mcp-browser", "--headless") }
        val launch = resolver.buildLaunches(Path.of("/a b/./c")).single()
        assertEquals("mcp-browser", launch.command)
        // The workspace path is normalised (/a b/./c becomes /a b/c) and then form-encoded into
        // the query, so the space becomes + and each slash %2F.
        assertEquals(listOf("--headless", "--cdp-endpoint", "http://127.0.0.1:4321/api/agent/browser/cdp?workspace=%2Fa+b%2Fc",
            "--caps", "devtools", "--output-dir", "/data/browser"), launch.args)
        resolver.buildLaunches(Path.of("/x"))
        // The lookup runs once across two workspaces, so its result is reused.
        assertEquals(1, calls)
    }

    @Test
    fun `no command gives no launch`() {
        // A lookup that throws or returns no words yields no launch instead of an error.
        assertEquals(emptyList<Any>(), BrowserCommandResolver(1, outputDir) { error("not installed") }.buildLaunches(Path.of("/w")))
        assertEquals(emptyList<Any>(), BrowserCommandResolver(1, outputDir) { emptyList() }.buildLaunches(Path.of("/w")))
    }
}
