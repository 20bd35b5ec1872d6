package app.agent

import com.altatix.agent.browser.AgentBrowser
import com.altatix.automator.run.Viewport
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Owns the agent's browsers: one [AgentBrowser] per project path, started lazily.
 */
public class AgentBrowserPool(
    private val directory: Path,
    private val viewport: Viewport = Viewport(1280, 800),
) : AutoCloseable {

    private val lock = Mutex()

    private val browsers = ConcurrentHashMap<Path, AgentBrowser>()

    /**
     * SupervisorJob: one failing frame collector does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val jobs = ConcurrentHashMap<Path, Job>()

    /**
     * The open browser for [path], or null if none is running there. Never starts one.
     */
    public fun getIfOpen(path: Path): AgentBrowser? {
        val browser = browsers[path.normalized()] ?: return null
        return browser.takeIf { it.browser.isOpen }
    }

    /**
     * Returns the project's open browser, or starts a new one at [url]. [url] must be
     * about:blank or a page the URL policy allows.
     */
    public suspend fun open(path: Path, url: String = "about:blank"): AgentBrowser {
        require(url == "about:blank" || UrlPolicy.isAllowed(url)) {
            "$url is not a page on this machine: the agent's browser opens only apps running here."
        }
        val key = path.normalized()
        // The lock makes check-then-start atomic, so two concurrent calls for one project never
        // both start a browser; a browser present but no longer open is replaced.
        return lock.withLock { getIfOpen(path) ?: reopen(key, url) }
    }

    /** The on-disk directory for [path]'s browser. */
    public fun resolveDirectory(path: Path): Path = directory.resolve(hashDirectory(path.normalized()))

    override fun close() {
        // Cancel collectors first so none keeps reading while its browser closes.
        scope.cancel()
        browsers.values.forEach { it.browser.close() }
        browsers.clear()
    }

    private suspend fun reopen(path: Path, url: String): AgentBrowser {
        // Stop the frame collector before closing the old browser, so its history never receives
        // frames from a session being shut down.
        jobs.remove(path)?.cancel()
        browsers.remove(path)?.let { previous -> withContext(NonCancellable + Dispatchers.IO) { previous.browser.close() } }
        val timeout = runInterruptible(Dispatchers.IO) { Settings.timeoutMillis() }
        val session = CdpBrowser(
            directory = resolveDirectory(path),
            timeoutMillis = timeout,
            allowUrl = UrlPolicy::isAllowed,
        )
        // If start fails or the caller is cancelled, close the half-started session and rethrow,
        // leaving the maps without an entry for this path.
        try {
            session.start(url = url, viewport = viewport)
        } catch (failure: Throwable) {
            withContext(NonCancellable + Dispatchers.IO) { session.close() }
            throw failure
        }
        val browser = AgentBrowser(session, session.port)
        browsers[path] = browser
        jobs[path] = scope.launch { session.frames().collect { frame -> browser.history.add(frame) } }
        return browser
    }
}

/**
 * Relative or dotted spellings of one directory map to the same browser and data directory.
 */
private fun Path.normalized(): Path = toAbsolutePath().normalize()

/** A stable directory name for a project: the first 16 bytes of the SHA-256 of its path, in hex. */
private fun hashDirectory(path: Path): String =
    HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(path.toString().toByteArray(Charsets.UTF_8)), 0, 16)
