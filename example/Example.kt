/*
 * Drives one full turn from start to finish. It creates temporary data and workspace directories,
 * launches a provider whose command runs the Python script under stubs/, and sends a two-line
 * message. It prints each event as it arrives and allows every approval that is still pending.
 * Once the event flow completes, it prints the stored session and the file the turn wrote, then
 * closes the manager.
 */
import app.agent.ActivityTracker
import app.agent.AgentSessionManager
import app.agent.ChangeApplier
import com.altatix.client.request.AgentDecisionRequest
import com.altatix.client.request.AgentLaunchRequest
import com.altatix.client.request.AgentSendRequest
import java.nio.file.Path
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.runBlocking

/** Runs one turn on the stand-in agent in stubs/: it writes a file once the approval is answered. */
fun main() = runBlocking {
    val dataDir = createTempDirectory("agent-data")
    val workspace = createTempDirectory("agent-workspace")
    val manager = AgentSessionManager.create(dataDir, { workspace }, ChangeApplier { workspace }, null, ActivityTracker.None) { _, _ -> emptyList() }
    val stub = Path.of("stubs/acp_agent.py").toAbsolutePath()
    // The command passes a stub-sessions folder inside the data directory to the script as its
    // argument.
    manager.launch(AgentLaunchRequest("claude", "python3 $stub ${dataDir.resolve("stub-sessions")}"))

    val (sessionId, _) = manager.sendMessage(AgentSendRequest(provider = "claude", text = "hello\nwrite hello.txt Hello from the agent"))
    manager.observeEvents(sessionId).collect { (sequence, event) ->
        val item = event.item
        if (item != null) println("$sequence item ${item.kind} (${item.status}): ${item.title ?: item.text?.lines()?.first()}")
        if (event.type == "done") println("$sequence done")
        val approval = event.approval
        // Only pending approvals are answered, so an approval event that already carries an answer
        // is not decided a second time.
        if (approval != null && approval.status == "pending") {
            println("   approving: ${approval.title}")
            manager.decideApproval(AgentDecisionRequest(sessionId, approval.id, "allow"))
        }
    }
    val detail = manager.getSessionDetail(sessionId)
    println("Session \"${detail.session.title}\" is ${detail.session.state}, ${detail.items.size} items:")
    detail.items.forEach { println("  ${it.kind}: ${it.title ?: it.text?.lines()?.first()}") }
    // readText throws if the turn never wrote hello.txt into the workspace.
    println("${workspace.resolve("hello.txt")}: ${workspace.resolve("hello.txt").toFile().readText().trim()}")
    manager.close()
}
