/*
 * Runs real processes through ProbeService and DefaultProcessRunner, so it needs sh, sleep and env
 * on PATH. The first test checks the probe's answer and the cases that give null. The second
 * checks that named and prefixed environment variables are removed before the child starts.
 */
package app.agent

import com.altatix.agent.health.ProbeAnswer
import com.altatix.process.ProcessSpec
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ProbeServiceTest {
    @Test
    fun `a probe answers with exit code and both streams, or null when the command fails to run`() = runBlocking {
        // Stdout and stderr arrive in one text, here in the order written, together with exit code
        // 3.
        assertEquals(ProbeAnswer(3, "out\nerr\n"), ProbeService().probe(listOf("sh", "-c", "echo out; echo err >&2; exit 3")))
        assertNull(ProbeService().probe(listOf("/no/such/command")))
        val started = System.nanoTime()
        // A command still running at the timeout gives null, and the elapsed check shows the wait
        // ended long before the sleep would.
        assertNull(ProbeService(timeout = 200.milliseconds).probe(listOf("sleep", "5")))
        assertTrue(System.nanoTime() - started < 3_000_000_000L, "the timeout did not stop the wait")
    }

    @Test
    fun `stripped variables do not reach the process`() {
        val inherited = System.getenv().keys
        assertTrue("HOME" in inherited && "PATH" in inherited, "the test needs HOME and PATH set")
        // These are the variables the child should still get: all but HOME and any name starting
        // with PA, which covers PATH.
        val kept = inherited.filter { it != "HOME" && !it.startsWith("PA") }
        assertFalse(kept.isEmpty())
        val spec = ProcessSpec(args = listOf("env"), stripEnvVars = setOf("HOME"), stripEnvPrefixes = setOf("PA"))
        // env prints NAME=value lines, so the text before = gives the names the child saw.
        val names = DefaultProcessRunner().execute(spec, 5.seconds).output.lines().map { it.substringBefore('=') }.toSet()
        assertFalse("HOME" in names)
        assertTrue(names.none { it.startsWith("PA") })
        assertTrue(names.containsAll(kept), "lost: ${kept - names}")
    }
}
