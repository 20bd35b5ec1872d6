/*
 * Builds single shell words, cuts long texts to a bound, and maps JSON arrays element by element.
 */
package app.agent

import tools.jackson.databind.JsonNode

/** Quoting for shell command lines, and a bound on long texts. */
object ShellQuoting {
    /**
     * A string made only of these characters passes through quote unchanged; an empty string fails
     * the match and becomes ''.
     */
    private val PLAIN = Regex("[A-Za-z0-9_./:=@%+,-]+")

    /** [arg] as one shell word: as it is when plain, else in single quotes. */
    fun quote(arg: String): String =
        if (PLAIN.matches(arg)) arg else "'" + arg.replace("'", "'\\''") + "'"

    /** [text] cut to [max] characters, with a note that it was cut. */
    fun limit(text: String?, max: Int = 20_000): String? =
        if (text == null || text.length <= max) text else text.take(max) + "\n… (cut)"
}

/** [transform] of each element of a JSON array; nothing for any other node. */
fun <R> mapElements(node: JsonNode, transform: (JsonNode) -> R): List<R> =
    if (node.isArray) node.map(transform) else emptyList()
