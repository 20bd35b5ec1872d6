/*
 * Saves a message's attachments to disk and writes their paths into the prompt, so the agent reads
 * them as files. TurnRunner.prepareInput calls AttachmentStore.save once per attachment.
 * FolderAttachmentStore puts each session's files in a folder of their own, so discard can remove
 * them all at once.
 */
package app.agent

import com.altatix.client.request.MediaAttachment
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlin.io.path.deleteRecursively

/** Where the files sent with messages are kept, by session. */
interface AttachmentStore {
    /** Saves [attachment] for [sessionId] and returns the file it is in. */
    fun save(sessionId: String, attachment: MediaAttachment): Path

    /** Removes every file kept for [sessionId]. */
    fun discard(sessionId: String)
}

/** Keeps each session's attachments as files in a folder of its own under [dir]. */
class FolderAttachmentStore(
    private val dir: Path = Path.of(System.getProperty("java.io.tmpdir"), "agent-attachments"),
) : AttachmentStore {
    override fun save(sessionId: String, attachment: MediaAttachment): Path {
        // Creates the session folder on the first save and keeps it if it already exists.
        val folder = Files.createDirectories(dir.resolve(sessionId))
        // Only the name's last part is kept, so a name cannot point outside the folder.
        val name = attachment.name.replace('\\', '/').substringAfterLast('/').ifBlank { "file" }
        // The generated part of the name keeps two attachments with the same name from overwriting
        // each other; the file ends with -name, such as 81234-photo.png.
        val file = Files.createTempFile(folder, "", "-$name")
        // The data must be standard Base64; anything else makes the decoder throw.
        Files.write(file, Base64.getDecoder().decode(attachment.data))
        return file
    }

    @OptIn(kotlin.io.path.ExperimentalPathApi::class)
    override fun discard(sessionId: String) {
        dir.resolve(sessionId).deleteRecursively()
    }
}

/** Turns a message and its attachments into the prompt an agent is given. */
class TurnRunner(private val store: AttachmentStore) {
    /** [text], then the path of each attachment, saved for [sessionId]. */
    fun prepareInput(sessionId: String, text: String, attachments: List<MediaAttachment>): String {
        if (attachments.isEmpty()) return text
        // Lists the name as sent, not the shortened one used on disk, beside the saved path.
        val files = attachments.map { "- ${it.name}: ${store.save(sessionId, it)}" }
        // For text Hi and one a.png, the prompt ends with a blank line, Attached files:, then -
        // a.png: and its saved path.
        return text + "\n\nAttached files:\n" + files.joinToString("\n")
    }

    companion object {
        /** The attachments an agent is also given as pictures. */
        fun imageMediaTypes(): Set<String> = setOf("image/png", "image/jpeg", "image/gif", "image/webp")
    }
}

/** The request that goes with a message that starts a new project. */
object NewProjectNaming {
    fun prompt(text: String): String =
        text + "\n\nThis starts a new project: end your first reply with a short name for it, as `Project name: <name>`."
}
