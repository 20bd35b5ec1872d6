/*
 * Resolves the paths an agent reports against a workspace root and turns a file's text before and
 * after an edit into a change entry with counts of lines added and removed. ChangeBuilder.build
 * takes an inside flag, which WorkspacePaths.isInside can supply, and only a kept change inside
 * the workspace is marked revertible.
 */
package app.agent

import com.altatix.client.response.AgentChangeResponse
import java.nio.file.Files
import java.nio.file.Path

/** Paths as the agent names them, read against the workspace [root]. */
class WorkspacePaths(root: Path) {
    /**
     * Normalised once, so isInside and relativize work against a clean root.
     */
    private val root: Path = root.toAbsolutePath().normalize()

    /** [path] as an absolute path; a relative one is taken from the root. */
    fun resolve(path: String): Path = root.resolve(path).normalize()

    /** [path] relative to the root when inside it, else absolute; null for no path. */
    fun displayPath(path: String?): String? {
        if (path.isNullOrBlank()) return null
        val absolute = resolve(path)
        // The root itself relativizes to an empty string.
        return if (isInside(absolute)) root.relativize(absolute).toString() else absolute.toString()
    }

    /**
     * Compares whole path parts after normalising: with root /w, /w/a is inside, while /wx/a and
     * /w/../x are not.
     */
    fun isInside(path: Path): Boolean = path.toAbsolutePath().normalize().startsWith(root)
}

/** Builds the change entries of an edit. */
object ChangeBuilder {
    /** The file's text, or null when there is no readable file. */
    fun readCurrent(path: Path): String? =
        if (Files.isRegularFile(path)) runCatching { Files.readString(path) }.getOrNull() else null

    /**
     * The change of [path] from [before] to [after] (null = no file), with the lines added and
     * removed; only a [kept] change inside the workspace can be put back.
     */
    fun build(path: String, before: String?, after: String?, inside: Boolean, kept: Boolean): AgentChangeResponse {
        // linesOf drops the final empty element, so a\nb\n gives two lines and an empty text gives
        // none.
        val old = linesOf(before)
        val new = linesOf(after)
        // Lines both versions share in order; the rest count as added or removed, so going from
        // a,b to a,c,b gives 2 in common, added 1, removed 0.
        val common = commonLines(old, new)
        return AgentChangeResponse(
            path = path,
            kind = when {
                // Checked first, so when both texts are null the kind is add.
                before == null -> "add"
                after == null -> "delete"
                else -> "edit"
            },
            added = new.size - common,
            removed = old.size - common,
            revertible = kept && inside,
        )
    }

    /** The text's lines; a final line break ends the last line and starts no new one. */
    private fun linesOf(text: String?): List<String> =
        text?.lines()?.let { if (it.last().isEmpty()) it.dropLast(1) else it }.orEmpty()

    /** The length of the longest common run of lines, in order. */
    private fun commonLines(a: List<String>, b: List<String>): Int {
        // Holds, for each prefix of b, the longest common run with the lines of a read so far; two
        // rows keep memory at b.size+1, while time grows with a.size times b.size.
        var previous = IntArray(b.size + 1)
        for (line in a) {
            val current = IntArray(b.size + 1)
            for (j in b.indices) {
                // Equal lines extend the diagonal; otherwise the better of skipping this line of a
                // or the line of b is taken.
                current[j + 1] = if (line == b[j]) previous[j] + 1 else maxOf(previous[j + 1], current[j])
            }
            previous = current
        }
        return previous[b.size]
    }
}
