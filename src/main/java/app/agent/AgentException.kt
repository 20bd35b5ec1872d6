/*
 * Defines the errors this package raises and two helpers that read error text. AgentException
 * carries a string code and a transient flag, and RpcException carries a numeric JSON-RPC error
 * code. In hasStatus, the lookarounds let 404 match in "HTTP 404: not found" but not in "14040".
 * describeExit keeps the last three non-blank stderr lines, trims them and joins them with single
 * spaces.
 */
package app.agent

/** A failure the user sees: [code] names it, [transient] when trying again may work. */
class AgentException(
    val code: String,
    message: String,
    val transient: Boolean = false,
) : RuntimeException(message)

/** An error answer to a JSON-RPC request. */
class RpcException(val code: Int, message: String) : RuntimeException(message) {
    /** ACP's auth_required error. */
    fun requiresAuth(): Boolean = code == AUTH_REQUIRED

    private companion object {
        const val AUTH_REQUIRED = -32000
    }
}

/** Reads error texts. */
object ErrorMatcher {
    /** True when [text] names the HTTP [status] as a number of its own. */
    fun hasStatus(text: String, status: Int): Boolean = Regex("(?<!\\d)$status(?!\\d)").containsMatchIn(text)
}

/** What a process that ended said last on stderr, or [fallback] when it said nothing. */
fun describeExit(stderrTail: String, fallback: String): String =
    stderrTail.lines().map { it.trim() }.filter { it.isNotEmpty() }.takeLast(3).joinToString(" ").ifEmpty { fallback }
