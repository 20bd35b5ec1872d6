/*
 * Checks a URL string against a loopback-only list of hosts.
 */
package app.agent

import java.net.URI

/** Which pages the agent's browser may open: http(s) pages on this machine only. */
object UrlPolicy {
    /**
     * IPv6 hosts are written in brackets, the form URI.getHost returns them in.
     */
    private val hosts = setOf("localhost", "127.0.0.1", "[::1]")

    /** True if [url] is an http or https URL whose host is localhost, 127.0.0.1 or [::1]. */
    fun isAllowed(url: String): Boolean {
        // A string URI cannot parse is refused.
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        return uri.scheme?.lowercase() in setOf("http", "https") && uri.host?.lowercase() in hosts
    }
}
