/*
 * Checks ApprovalMapper's three jobs: choosing the reply to a permission request for a user
 * decision, turning a request into an approval shown to the user, and deciding when a request
 * needs no asking. params builds a request for tool call tc1 of the given kind, with one option
 * per option kind whose id is id- plus that kind. seed stands for the tracked item of that tool
 * call.
 */
package app.agent

import com.altatix.agent.runtime.Decision
import com.altatix.client.Json
import com.altatix.client.response.AgentItemResponse
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ApprovalMapperTest {
    private fun params(kind: String, vararg options: String) = Json.mapper.readTree(
        """{"toolCall":{"toolCallId":"tc1","kind":"$kind","title":"Do it"},
           "options":[${options.joinToString(",") { """{"optionId":"id-$it","kind":"$it"}""" }}]}""",
    )
    private val seed = AgentItemResponse(id = "i", turnId = "t", kind = "tool", tool = "execute", command = "git status", startedAt = 0)
    /**
     * Session s, request r and the agent name are passed through; only the returned approval's
     * fields are checked.
     */
    private fun approval(kind: String, option: String) = ApprovalMapper.toApprovalResponse("s", "r", "Claude", params(kind, option), seed)
    private fun outcome(decision: String, vararg options: String) = ApprovalMapper.outcomeFor(params("execute", *options), Decision(decision))
    /**
     * The reply that chooses an option by its id.
     */
    private fun selected(id: String) = mapOf("outcome" to mapOf("outcome" to "selected", "optionId" to "id-$id"))

    @Test
    fun `each decision picks its preferred option, else cancels`() {
        val all = arrayOf("reject_once", "allow_always", "allow_once")
        // allow prefers allow_once, allow_session prefers allow_always, and deny picks
        // reject_once.
        assertEquals(selected("allow_once"), outcome("allow", *all))
        assertEquals(selected("allow_always"), outcome("allow_session", *all))
        assertEquals(selected("reject_once"), outcome("deny", *all))
        // allow falls back to allow_always when only that is offered, but deny with no reject
        // option gives a cancelled outcome.
        assertEquals(selected("allow_always"), outcome("allow", "allow_always"))
        assertEquals(mapOf("outcome" to mapOf("outcome" to "cancelled")), outcome("deny", "allow_always"))
    }

    @Test
    fun `a request becomes an approval of its kind's category`() {
        // execute maps to command, edit to edit, switch_mode to plan, and any other kind, such as
        // fetch, to tool.
        assertEquals(listOf("command", "edit", "plan", "tool"),
            listOf("execute", "edit", "switch_mode", "fetch").map { approval(it, "allow_once").category })
        // With an empty kind, the tool, category and command come from the seed item.
        // alwaysApprovalAvailable follows whether allow_always is offered.
        val fromSeed = approval("", "allow_always")
        assertEquals(listOf("execute", "command", "git status", "tc1", "Do it", true),
            fromSeed.run { listOf(tool, category, command, toolCallId, title, alwaysApprovalAvailable) })
        assertFalse(approval("execute", "allow_once").alwaysApprovalAvailable)
    }

    @Test
    fun `only a trusted plain command offered allow_once is approved unasked`() {
        fun auto(kind: String, option: String, command: String = "git status", trusted: List<String> = listOf("git status")) =
            ApprovalMapper.isAutoApproved(params(kind, option), seed.copy(command = command), trusted)
        assertTrue(auto("execute", "allow_once"))
        // A trusted command followed by a second command after a semicolon is not approved
        // unasked.
        assertFalse(auto("execute", "allow_once", command = "git status; rm -rf x"))
        assertFalse(auto("edit", "allow_once"))
        // Only allow_once qualifies, even for a trusted command.
        assertFalse(auto("execute", "allow_always"))
        assertFalse(auto("execute", "allow_once", trusted = emptyList()))
    }
}
