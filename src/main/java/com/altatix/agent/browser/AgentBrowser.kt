package com.altatix.agent.browser

import app.agent.CdpBrowser
import app.agent.TimestampedHistory

/**
 * The agent's browser, the port it is reached on, and its history.
 *
 * @property browser the browser behind the agent's browser tool
 * @property port the local port the browser is reached on
 */
data class AgentBrowser(
    val browser: CdpBrowser,
    val port: Int,
    val history: TimestampedHistory = TimestampedHistory(),
) {
    /** The local HTTP address on [port]. */
    val endpoint: String get() = "http://127.0.0.1:$port"
}
