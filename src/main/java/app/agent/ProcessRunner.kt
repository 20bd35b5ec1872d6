/*
 * Runs short commands to completion and captures their exit code and output. DefaultProcessRunner
 * builds the process from a ProcessSpec and drains its output on a separate thread while waiting.
 * It turns start failures and timeouts into ProcessException.
 */
package app.agent

import com.altatix.agent.health.ProbeAnswer
import com.altatix.process.ProcessSpec
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration

/** Asks a short command for an answer; null when it cannot run. */
interface Probe {
    suspend fun probe(args: List<String>): ProbeAnswer?
}

/** A process that could not be run to its end. */
class ProcessException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** Runs a command to its end. */
interface ProcessRunner {
    /** The exit code and output of [spec]; a failure to start or a run past [timeout] is a [ProcessException]. */
    fun execute(spec: ProcessSpec, timeout: Duration): ProbeAnswer
}

/** Runs commands with [ProcessBuilder], with no input. */
class DefaultProcessRunner : ProcessRunner {
    override fun execute(spec: ProcessSpec, timeout: Duration): ProbeAnswer {
        val builder = ProcessBuilder(spec.args).redirectErrorStream(spec.mergeStderr)
        if (!spec.mergeStderr) builder.redirectError(ProcessBuilder.Redirect.DISCARD)
        // Removes inherited variables named in stripEnvVars, or starting with any of
        // stripEnvPrefixes, before the child starts.
        builder.environment().keys.removeIf { name ->
            name in spec.stripEnvVars || spec.stripEnvPrefixes.any { name.startsWith(it) }
        }
        val process = try {
            builder.start()
        } catch (e: IOException) {
            throw ProcessException("${spec.args.firstOrNull()} could not be started", e)
        }
        // Closing stdin at once gives a command that reads input an immediate end of input instead
        // of a hang.
        process.outputStream.close()
        var output = ""
        // Output is read concurrently so a child that fills its pipe cannot stall before waitFor
        // returns. join then makes the thread's write to output visible here.
        val reader = thread(isDaemon = true) { output = process.inputStream.bufferedReader().readText() }
        if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly()
            throw ProcessException("${spec.args.firstOrNull()} did not end within $timeout")
        }
        reader.join(timeout.inWholeMilliseconds)
        return ProbeAnswer(process.exitValue(), output)
    }
}
