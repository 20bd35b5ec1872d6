package app.agent

import com.altatix.agent.health.ProbeAnswer
import com.altatix.process.ProcessSpec
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** A [Probe] that runs a short command through a [ProcessRunner] and answers with its exit code and output,
 *  or with null when the process fails. */
class ProbeService(
    private val runner: ProcessRunner = DefaultProcessRunner(),
    private val timeout: Duration = 8.seconds,
) : Probe {
    override suspend fun probe(args: List<String>): ProbeAnswer? = try {
        // Strip the parent agent's environment variables before running the command.
        val spec = ProcessSpec(
            args = args,
            stripEnvVars = STRIPPED_ENV_VARS,
            stripEnvPrefixes = STRIPPED_ENV_PREFIXES,
            mergeStderr = true,
        )
        // The run is bounded by [timeout], 8 seconds by default.
        val result = runner.execute(spec, timeout)
        // A non-zero exit code is still an answer; stderr is merged, so output holds both streams.
        ProbeAnswer(result.exitCode, result.output)
    } catch (e: ProcessException) {
        // A process that fails to run gives no answer.
        null
    }

    private companion object {
        /**
         * Listed names are removed exactly; the prefixes below remove every variable starting with
         * them.
         */
        val STRIPPED_ENV_VARS = setOf("CLAUDECODE", "CLAUDE_EFFORT", "CLAUDE_PID", "AI_AGENT")
        val STRIPPED_ENV_PREFIXES = setOf("CLAUDE_CODE_")
    }
}
