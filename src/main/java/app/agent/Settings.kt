package app.agent

/** The agent's browser settings. */
object Settings {
    /** How long the browser may take to start, in milliseconds. */
    fun timeoutMillis(): Long = 30_000
}
