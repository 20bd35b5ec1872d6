/*
 * Applies text edits from FileChange lists to files under the workspace root. Every path is
 * checked against the root before any file is touched, so one escaping path rejects the whole set.
 * After that each change stands alone and lands in the applied, conflicts or untouched list of the
 * returned ChangeSetResult.
 */
package app.agent

import com.altatix.codewriter.Author
import com.altatix.codewriter.ChangeSetResult
import com.altatix.codewriter.FileChange
import java.nio.file.Files
import java.nio.file.Path

/** A set of changes that cannot be tried at all. */
class ApplyException(message: String) : Exception(message)

/** Writes sets of [FileChange] into the open workspace. */
class ChangeApplier(private val workspaceProvider: () -> Path?) {
    /**
     * Applies each change on its own: [FileChange.find] must stand once in the file and is put
     * back as the replacement. A missing file or a changed text is a conflict, and a file that
     * already reads as asked is left untouched.
     */
    fun apply(changes: List<FileChange>, author: Author): ChangeSetResult {
        val root = workspaceProvider()?.toAbsolutePath()?.normalize()
            ?: throw ApplyException("no folder is open")
        val targets = changes.map { change ->
            val file = root.resolve(change.path).normalize()
            // normalize resolves .. segments first, so a path like ../x that leaves the root fails
            // here.
            if (!file.startsWith(root)) throw ApplyException("${change.path} is outside ${root}")
            change to file
        }
        val applied = ArrayList<String>()
        val conflicts = ArrayList<ChangeSetResult.Conflict>()
        val untouched = ArrayList<String>()
        for ((change, file) in targets) {
            val current = ChangeBuilder.readCurrent(file)
            val find = change.find
            when {
                // Checked first, so a file already holding the replacement counts as untouched. An
                // absent file with a null replacement also lands here.
                current == change.replacement -> untouched += change.path
                find == null -> if (current != null) {
                    conflicts += ChangeSetResult.Conflict(change.path, missing = false)
                } else {
                    // Here current is null, so replacement is not null: null equal to null was
                    // already caught as untouched.
                    write(file, change.replacement!!)
                    applied += change.path
                }
                current == null -> conflicts += ChangeSetResult.Conflict(change.path, missing = true)
                // The find text must occur exactly once. No occurrence, or two or more, is a
                // conflict with missing false.
                current.indexOf(find) < 0 || current.indexOf(find) != current.lastIndexOf(find) ->
                    conflicts += ChangeSetResult.Conflict(change.path, missing = false)
                else -> {
                    val replacement = change.replacement
                    // A null replacement deletes the file when the find text is its whole content,
                    // and otherwise removes just that text. replaceFirst matches find literally,
                    // not as a regex.
                    if (replacement == null && current == find) Files.delete(file)
                    else write(file, current.replaceFirst(find, replacement.orEmpty()))
                    applied += change.path
                }
            }
        }
        return ChangeSetResult(applied, conflicts, untouched)
    }

    private fun write(file: Path, text: String) {
        file.parent?.let { Files.createDirectories(it) }
        Files.writeString(file, text)
    }
}
