package app.agent

import com.altatix.agent.runtime.Decision
import com.altatix.agent.runtime.TrustedCommand
import com.altatix.client.response.AgentApprovalResponse
import com.altatix.client.response.AgentItemResponse
import tools.jackson.databind.JsonNode

/**
 * Translates between an agent's permission request and the inbox's approvals and decisions.
 * Pure functions — no I/O, no shared state.
 *
 * A decision is answered with the first offered option of these kinds:
 *  - `allow`         → `allow_once`, else `allow_always`
 *  - `allow_session` → `allow_always`, else `allow_once`
 *  - anything else   → `reject_once`, else `reject_always`
 *
 * When the agent offered none of them, the reply is a `cancelled` outcome.
 */
object ApprovalMapper {
    /**
     * The reply's `outcome` object carries its own `outcome` field, hence the nesting; one shared
     * instance is returned every time.
     */
    private val CANCELLED_OUTCOME: Map<String, Any> =
        mapOf("outcome" to mapOf("outcome" to "cancelled"))

    /** Maps permission request [params] to an [AgentApprovalResponse]. The tool-call info is
     *  read off the `toolCall` sub-object; blank pieces fall back to the corresponding [seed] item. */
    fun toApprovalResponse(
        sessionId: String,
        requestId: String,
        agentLabel: String,
        params: JsonNode,
        seed: AgentItemResponse?,
    ): AgentApprovalResponse {
        val toolCall = params.path("toolCall")
        val kind = toolCall.path("kind").asString("")
        // Kind and title come from `toolCall`, then from the seed, then from defaults.
        val tool = kind.ifBlank { seed?.tool ?: "other" }
        val title = toolCall.path("title").asString("")
            .ifBlank { seed?.title ?: "$agentLabel asks to go on" }
        // A blank id becomes null rather than an empty string.
        val toolCallId = toolCall.path("toolCallId").asString("").ifBlank { null }
        // Unknown kinds, including the `other` default, fall to `tool`.
        val category = when (tool) {
            "execute" -> "command"
            "edit", "delete", "move" -> "edit"
            "switch_mode" -> "plan"
            else -> "tool"
        }
        // These come only from the seed, never from [params]; without a seed they stay null or
        // empty.
        val command = seed?.command
        val path = seed?.path
        val changes = seed?.changes ?: emptyList()
        val rawInput = seed?.rawInput
        // Output is passed on only for a mode switch.
        val rawOutput = if (tool == "switch_mode") seed?.output else null
        // Whether the agent offers an `allow_always` option.
        val offersAllowAlways = readOptions(params).any { (_, optKind) -> optKind == "allow_always" }
        return AgentApprovalResponse(
            sessionId = sessionId,
            sessionName = "",
            id = requestId,
            toolCallId = toolCallId,
            category = category,
            title = title,
            tool = tool,
            command = command,
            path = path,
            rawInput = rawInput,
            changes = changes,
            rawOutput = rawOutput,
            alwaysApprovalAvailable = offersAllowAlways,
        )
    }

    /**
     * The outcome for [decision]: the first option the agent offers in [params] of a preferred
     * kind, or the cancelled outcome when none is offered.
     */
    fun outcomeFor(params: JsonNode, decision: Decision): Map<String, Any> {
        val pairs = readOptions(params)
        val preferredKind = when (decision.kind) {
            "allow" -> listOf("allow_once", "allow_always")
            "allow_session" -> listOf("allow_always", "allow_once")
            else -> listOf("reject_once", "reject_always")
        }
        // Preference order wins over the agent's order. With options `(a, allow_once)` and `(b,
        // allow_always)`, `allow_session` gives `b` and `allow` gives `a`.
        val optionId = preferredKind.firstNotNullOfOrNull { kind ->
            pairs.firstOrNull { (_, k) -> k == kind }?.first
        }
        return if (optionId != null) {
            selectedOutcome(optionId)
        } else {
            CANCELLED_OUTCOME
        }
    }

    /** The `cancelled` outcome, for replying without selecting an option. */
    fun cancelledOutcome(): Map<String, Any> = CANCELLED_OUTCOME

    /**
     * True when an `execute` request offers an `allow_once` option and its command is trusted by the
     * [autoApprove] list ([TrustedCommand.isTrusted]).
     */
    fun isAutoApproved(params: JsonNode, seed: AgentItemResponse?, autoApprove: List<String>): Boolean {
        // An empty list trusts nothing, so the request is not read.
        if (autoApprove.isEmpty()) return false
        // A missing `kind` falls back to the seed's tool. There is no `other` default here, so
        // with neither, the request is not auto-approved.
        val kind = params.path("toolCall").path("kind").asString(seed?.tool ?: "")
        if (kind != "execute") return false
        // Auto-approval selects an `allow_once` option, so it needs one to be offered.
        if (readOptions(params).none { (_, optKind) -> optKind == "allow_once" }) return false
        // The command is read only from the seed; without one nothing is trusted.
        val command = seed?.command ?: return false
        return TrustedCommand.isTrusted(command, autoApprove)
    }

    private fun selectedOutcome(optionId: String): Map<String, Map<String, String>> =
        mapOf("outcome" to mapOf("outcome" to "selected", "optionId" to optionId))

    /**
     * Reads a permission request's `options` into `(optionId, kind)` pairs in the agent's own
     * order; entries with a blank `optionId` are dropped.
     */
    private fun readOptions(params: JsonNode): List<Pair<String, String>> =
        params.path("options").mapNotNull { option ->
            val optionId = option.path("optionId").asString("")
            val kind = option.path("kind").asString("")
            // An entry with a blank kind is kept, but it matches no preferred kind.
            optionId.ifBlank { return@mapNotNull null }
            optionId to kind
        }
}
