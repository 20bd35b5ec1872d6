/*
 * Defines the bodies the client sends to the agent service: new messages, mid-turn steering,
 * approval answers, reverts, settings and launch commands. Text, pictures and files travel as
 * strings, with binary data base64-encoded. MediaAttachment.problem checks a message's files
 * before they are sent and returns the first fault as a sentence for the user.
 */
package com.altatix.client.request

import java.util.Base64

/** A picture sent to the agent: its media type and base64 data. */
data class AgentImage(val mediaType: String, val data: String)

/** A file that goes with a message: its name, media type and base64 data. */
data class MediaAttachment(val name: String, val mediaType: String, val data: String) {
    companion object {
        private const val MAX_FILES = 20
        private const val MAX_BYTES = 10 * 1024 * 1024

        /** What is wrong with [attachments] as the files of one message, or null when nothing is. */
        fun problem(attachments: List<MediaAttachment>): String? {
            // The count is checked before any file is decoded, so 21 files fail without reading
            // one.
            if (attachments.size > MAX_FILES) return "At most $MAX_FILES files go with one message."
            // Checks stop at the first faulty file, so one message comes back even when several
            // files are wrong.
            for (attachment in attachments) {
                if (attachment.name.isBlank()) return "Every file needs a name."
                if (attachment.mediaType.isBlank()) return "${attachment.name} has no media type."
                // A malformed string makes the decoder throw IllegalArgumentException; runCatching
                // turns that into null and the elvis returns the unreadable message, so "not
                // base64!" ends here.
                val bytes = runCatching { Base64.getDecoder().decode(attachment.data) }.getOrNull()
                    ?: return "${attachment.name} could not be read."
                // The limit is on decoded bytes, 10 * 1024 * 1024 = 10,485,760; the base64 text of
                // a file at the limit is about a third longer.
                if (bytes.size > MAX_BYTES) return "${attachment.name} is larger than 10 MB."
            }
            return null
        }
    }
}

/** A message for a new session ([sessionId] null, on [provider]) or for an existing one. */
data class AgentSendRequest(
    val sessionId: String? = null,
    val provider: String? = null,
    val text: String,
    val images: List<AgentImage> = emptyList(),
    val attachments: List<MediaAttachment> = emptyList(),
    val model: String? = null,
    val effort: String? = null,
    val mode: String? = null,
    val newProject: Boolean = false,
)

/** Words for a turn that is still running. */
data class AgentSteerRequest(
    val sessionId: String,
    val text: String,
    val images: List<AgentImage> = emptyList(),
    val attachments: List<MediaAttachment> = emptyList(),
)

/** The answer to a pending approval: allow, allow_session or deny. */
data class AgentDecisionRequest(
    val sessionId: String,
    val approvalId: String,
    val decision: String,
    val message: String? = null,
    val answers: Map<String, String>? = null,
    val mode: String? = null,
)

/** Put back what step [itemId] changed: every file, or only [path]. */
data class AgentRevertRequest(val sessionId: String, val itemId: String, val path: String? = null)

/** New model, effort or mode for a session; null keeps the current one. */
data class AgentSettingsRequest(
    val sessionId: String,
    val model: String? = null,
    val effort: String? = null,
    val mode: String? = null,
)

/** The command an agent is started with; a null or blank [command] goes back to the built-in one. */
data class AgentLaunchRequest(val provider: String, val command: String? = null)
