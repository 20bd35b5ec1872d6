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
    private fun selected(id: String) = mapOf("outcome" to mapOf("outcome" to "selected", "optionId" to id))
    private val seed = AgentItemResponse(id = "i", turnId = "t", kind = "tool", tool = "execute", command = "git status", startedAt = 0)

    @Test
    fun `each decision picks its preferred option, else cancels`() {
        val all = params("execute", "reject_once", "allow_always", "allow_once")
        assertEquals(selected("id-allow_once"), ApprovalMapper.outcomeFor(all, Decision("allow")))
        assertEquals(selected("id-allow_always"), ApprovalMapper.outcomeFor(all, Decision("allow_session")))
        assertEquals(selected("id-reject_once"), ApprovalMapper.outcomeFor(all, Decision("deny")))
        val alwaysOnly = params("execute", "allow_always")
        assertEquals(selected("id-allow_always"), ApprovalMapper.outcomeFor(alwaysOnly, Decision("allow")))
        assertEquals(mapOf("outcome" to mapOf("outcome" to "cancelled")), ApprovalMapper.outcomeFor(alwaysOnly, Decision("deny")))
    }

    @Test
    fun `a request becomes an approval of its kind's category`() {
        val categories = listOf("execute", "edit", "switch_mode", "fetch").map {
            ApprovalMapper.toApprovalResponse("s", "r", "Claude", params(it, "allow_once"), seed).category
        }
        assertEquals(listOf("command", "edit", "plan", "tool"), categories)
        val approval = ApprovalMapper.toApprovalResponse("s", "r", "Claude", params("", "allow_always"), seed)
        assertEquals(listOf("execute", "command", "git status", "tc1", "Do it"),
            listOf(approval.tool, approval.category, approval.command, approval.toolCallId, approval.title))
        assertTrue(approval.alwaysApprovalAvailable)
        assertFalse(ApprovalMapper.toApprovalResponse("s", "r", "Claude", params("execute", "allow_once"), seed).alwaysApprovalAvailable)
    }

    @Test
    fun `only a trusted plain command offered allow_once is approved unasked`() {
        val trusted = listOf("git status")
        assertTrue(ApprovalMapper.isAutoApproved(params("execute", "allow_once"), seed, trusted))
        assertFalse(ApprovalMapper.isAutoApproved(params("execute", "allow_once"), seed.copy(command = "git status; rm -rf x"), trusted))
        assertFalse(ApprovalMapper.isAutoApproved(params("edit", "allow_once"), seed, trusted))
        assertFalse(ApprovalMapper.isAutoApproved(params("execute", "allow_always"), seed, trusted))
        assertFalse(ApprovalMapper.isAutoApproved(params("execute", "allow_once"), seed, emptyList()))
    }
}
