/*
 * Describes edits to workspace files and the outcome of applying a batch of them, where every path
 * ends up applied, in conflict or untouched.
 */
package com.altatix.codewriter

/**
 * A change to one file, [path] relative to the workspace: [find] is put back as [replacement].
 * A null [find] means the file must not exist; a null [replacement] deletes it.
 */
data class FileChange(val path: String, val find: String?, val replacement: String?)

/** Who a change is made for. */
enum class Author { USER }

/**
 * What a set of changes did: the paths [applied], the [conflicts] (changed, or [Conflict.missing]),
 * and the paths [untouched] because they already read as asked.
 */
data class ChangeSetResult(
    val applied: List<String>,
    val conflicts: List<Conflict>,
    val untouched: List<String>,
) {
    /**
     * missing separates a file that is absent from one whose text has changed.
     */
    data class Conflict(val path: String, val missing: Boolean)

    /** True when nothing conflicted. */
    val complete: Boolean get() = conflicts.isEmpty()
}
