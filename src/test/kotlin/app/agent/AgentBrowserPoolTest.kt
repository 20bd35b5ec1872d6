/*
 * Tests the per-project browser pool and its URL rule. The first test serves a one-line page from
 * a local HTTP server, opens a browser for one project and waits until its history holds an entry.
 * It then checks reuse, the DevTools endpoint, refusal of an outside URL for a second project, and
 * that cancelling a start leaves no Chromium process with that profile. The second test lists
 * addresses UrlPolicy must accept and reject.
 */
package app.agent

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import kotlin.io.path.createTempDirectory
import kotlin.io.path.exists
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class AgentBrowserPoolTest {
    @Test
    fun `opens one browser per project and streams its page`() = runBlocking<Unit> {
        // Not a @TempDir: Chromium's helper processes may still write the profile as the test ends.
        val dir = createTempDirectory("agent-browser")
        // Port 0 lets the system choose a free port, read back later from server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = "<html><body><h1>Hello</h1></body></html>".toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val pool = AgentBrowserPool(dir.resolve("browsers"))
        val project = dir.resolve("project")
        try {
            val browser = pool.open(project, "http://127.0.0.1:${server.address.port}/")
            // Polls every 50 ms; withTimeout fails the test if no entry appears within 5 s.
            withTimeout(5_000) { while (browser.history.find(Long.MAX_VALUE) == null) delay(50) }
            assertSame(browser, pool.getIfOpen(project))
            // A second open of the same project returns the browser already running rather than
            // starting another.
            assertSame(browser, pool.open(project))
            // /json/version is the Chrome DevTools endpoint, whose reply names the browser under a
            // "Browser" key.
            assertTrue("Browser" in URI("${browser.endpoint}/json/version").toURL().readText())
            // Refused before any browser starts for the other project.
            val other = dir.resolve("other")
            assertThrows<IllegalArgumentException> { pool.open(other, "https://example.com/") }
            assertNull(pool.getIfOpen(other))
            // An open cancelled while Chromium starts leaves no Chromium behind.
            val profile = pool.resolveDirectory(other)
            val starting = launch(Dispatchers.Default) { pool.open(other, "http://127.0.0.1:${server.address.port}/") }
            // The log file in the profile shows Chromium's start is under way, so the cancel below
            // lands mid-start.
            withTimeout(5_000) { while (!profile.resolve("chromium.log").exists()) delay(10) }
            starting.cancelAndJoin()
            // The trailing space keeps a path that merely begins with the profile path from
            // matching.
            assertFalse(ProcessHandle.allProcesses().anyMatch { "--user-data-dir=$profile " in it.info().commandLine().orElse("") })
            // close runs here and again in finally, so a second close must do no harm.
            pool.close()
            assertFalse(browser.browser.isOpen)
        } finally {
            pool.close()
            server.stop(0)
        }
    }

    @Test
    fun `allows only http pages on this machine`() {
        for (url in listOf("http://localhost:3000/x", "https://127.0.0.1/", "http://[::1]:8080/")) {
            assertTrue(UrlPolicy.isAllowed(url), url)
        }
        for (url in listOf("http://example.com/", "file:///etc/passwd", "http://localhost.evil.com/", "garbage")) {
            assertFalse(UrlPolicy.isAllowed(url), url)
        }
    }
}
