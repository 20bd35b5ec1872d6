/*
 * Knows the supported ACP agents and how to launch each. The built-in specs are fixed here. A
 * hand-set command per agent lives in a JSON CommandFile that every lookup rereads, and each
 * agent's last reported catalog is cached in memory and mirrored to a file under scratchDir.
 * Changes to commands or catalogs bump a revision counter exposed by revisionFlow, and
 * defaultSessionFactory turns a provider id and workspace into an AcpSession using the resolved
 * command.
 */
package app.agent

import com.altatix.agent.runtime.acp.AcpCatalog
import com.altatix.client.Json
import com.altatix.client.request.AgentLaunchRequest
import com.altatix.client.response.AgentChoice
import com.altatix.client.response.AgentHealthResponse
import com.altatix.client.response.AgentLaunchResponse
import com.altatix.client.response.AgentMcpServerResponse
import com.altatix.client.response.AgentProviderResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import tools.jackson.module.kotlin.readValue

/**
 * A coding agent that speaks ACP: its [command], the [acpArgs] that put it in ACP mode, the
 * [resumeArgs] that go on with a conversation in a terminal, and how to sign in.
 */
class AgentSpec(
    val id: String,
    val label: String,
    val command: String,
    private val acpArgs: List<String>,
    val resumeArgs: List<String>,
    private val login: String,
    private val install: String,
    private val authMethods: List<String> = emptyList(),
) {
    fun extraArgs(): List<String> = acpArgs

    /** The first sign-in method the agent offers that can be used without a person; null when none. */
    fun pickAuthMethod(ids: List<String>): String? = authMethods.firstOrNull { it in ids }

    fun loginCommand(): String = login

    fun installHint(): String = install

    fun meterName(): String = id
}

/** What the manager runs a session on: the spec of a known agent. */
typealias AgentProvider = AgentSpec

/** The agents' commands set by hand, kept as JSON in [path]. */
class CommandFile(private val path: Path) {
    fun read(): Map<String, String> =
        if (Files.isRegularFile(path)) Json.mapper.readValue(path.toFile()) else emptyMap()

    fun write(commands: Map<String, String>) {
        // toAbsolutePath gives a bare file name a parent directory to create.
        path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        Files.writeString(path, Json.write(commands))
    }
}

/**
 * The known agents, the command each runs with (built in, or set by [launch] into [commands]),
 * and the last [AcpCatalog] each reported, kept in [scratchDir] so it outlives a restart.
 */
class ProviderRegistry(
    private val scratchDir: Path,
    private val commands: CommandFile,
    private val probe: Probe = ProbeService(),
) : AutoCloseable {
    private val specs = listOf(
        AgentSpec(
            id = "claude",
            label = "Claude Code",
            command = "claude-code-acp",
            acpArgs = emptyList(),
            resumeArgs = listOf("claude", "--resume"),
            login = "claude",
            install = "Install its ACP adapter: npm install -g @zed-industries/claude-code-acp",
        ),
        AgentSpec(
            id = "gemini",
            label = "Gemini CLI",
            command = "gemini",
            acpArgs = listOf("--experimental-acp"),
            resumeArgs = listOf("gemini", "--resume"),
            login = "gemini",
            install = "Install it: npm install -g @google/gemini-cli",
            authMethods = listOf("gemini-api-key"),
        ),
    ).associateBy { it.id }
    private val catalogs = ConcurrentHashMap<String, AcpCatalog>()
    private val revision = MutableStateFlow(0L)

    fun isKnown(id: String): Boolean = id in specs

    fun choices(): List<AgentSpec> = specs.values.toList()

    fun displayName(id: String): String = specs[id]?.label ?: id

    /** The provider of a known [id]. */
    fun pool(id: String): AgentProvider = specs[id]
        ?: throw AgentException("AGENT_BAD_PROVIDER", "Pick " + choices().joinToString(" or ") { it.label } + ".")

    /** The command [id] runs with, split into words. */
    fun commandFor(id: String): List<String> =
        (commands.read()[id] ?: pool(id).command).trim().split(Regex("\\s+"))

    /** The provider of [id] when its command is on this machine, else null. */
    fun findProvider(id: String): AgentProvider? =
        specs[id]?.takeIf { findExecutable(commandFor(id).first()) != null }

    fun listLaunches(): List<AgentLaunchResponse> {
        val custom = commands.read()
        return specs.values.map { spec ->
            AgentLaunchResponse(spec.id, spec.label, custom[spec.id] ?: spec.command, spec.command, spec.id in custom)
        }
    }

    /** Sets the command of [AgentLaunchRequest.provider]; a blank one goes back to the built-in command. */
    fun launch(request: AgentLaunchRequest): List<AgentLaunchResponse> {
        // Called only for its check: an unknown provider throws before the file changes.
        pool(request.provider)
        val command = request.command?.trim().orEmpty()
        val custom = commands.read().toMutableMap()
        if (command.isEmpty()) custom.remove(request.provider) else custom[request.provider] = command
        commands.write(custom)
        // Bumping revision lets revisionFlow collectors see the new command.
        revision.update { it + 1 }
        return listLaunches()
    }

    /** Who [id] runs as: its command. */
    fun identityFor(id: String): String = commandFor(id).joinToString(" ")

    /** Each agent: installed, its `--version`, and the turns [countRunning] counts on it. */
    suspend fun listHealth(countRunning: (String) -> Int): List<AgentHealthResponse> = specs.values.map { spec ->
        val installed = findProvider(spec.id) != null
        // Runs the resolved command plus --version. The version is the first non-blank output
        // line, trimmed, and only when the exit code is 0; a null probe answer leaves it null.
        val version = if (installed) probe.probe(commandFor(spec.id) + "--version") else null
        AgentHealthResponse(
            provider = spec.id,
            label = spec.label,
            installed = installed,
            version = version?.takeIf { it.exitCode == 0 }?.output?.lineSequence()?.firstOrNull { it.isNotBlank() }?.trim(),
            running = countRunning(spec.id),
        )
    }

    /** The MCP servers in [workspace]'s `.mcp.json`. */
    fun listMcpServers(workspace: Path?): List<AgentMcpServerResponse> {
        // No workspace or no .mcp.json file gives an empty list. Blank command or url values
        // become null.
        val file = workspace?.resolve(".mcp.json")?.takeIf { Files.isRegularFile(it) } ?: return emptyList()
        val servers = Json.mapper.readTree(file.toFile()).path("mcpServers")
        return servers.properties().map { (name, server) ->
            AgentMcpServerResponse(
                name = name,
                command = server.path("command").asString("").ifBlank { null },
                args = mapElements(server.path("args")) { it.asString("") },
                url = server.path("url").asString("").ifBlank { null },
            )
        }
    }

    /** The modes [id] last reported. */
    fun listModes(id: String): List<AgentChoice> = catalog(id)?.options?.modes.orEmpty()

    /** Model, effort and mode of a new session: the agent's own model, and effort and mode when known. */
    fun launchDefaults(id: String): Triple<String, String?, String?> {
        val options = catalog(id)?.options
        // The model is always the literal default; effort and mode stay null until the agent has
        // reported a catalog.
        return Triple("default", options?.currentEffort, options?.currentMode)
    }

    /** Each known agent with what it last reported; [refresh] reads the reports from disk again. */
    fun listResolved(workspace: Path?, refresh: Boolean): List<AgentProviderResponse> {
        // Clearing the cache makes catalog reload each agent's report from its file. An agent with
        // no report gets an empty AcpCatalog.
        if (refresh) catalogs.clear()
        return specs.values.map { spec ->
            val catalog = catalog(spec.id) ?: AcpCatalog()
            AgentProviderResponse(
                id = spec.id,
                label = spec.label,
                installed = findProvider(spec.id) != null,
                modes = catalog.options.modes,
                models = catalog.options.models,
                efforts = catalog.options.efforts,
                commands = catalog.commands,
            )
        }
    }

    /** Keeps what [id] reported; one report at a time, so the kept file is the last one whole. */
    @Synchronized
    fun report(id: String, catalog: AcpCatalog) {
        // put returns the previous catalog; when that equals the new one, neither the file nor the
        // revision changes.
        if (catalogs.put(id, catalog) == catalog) return
        Files.createDirectories(scratchDir)
        Files.writeString(catalogFile(id), Json.write(catalog))
        revision.update { it + 1 }
    }

    fun revisionFlow(): StateFlow<Long> = revision

    override fun close() = Unit

    /**
     * Looks in memory first, then in the file. An unreadable file counts as no report, and a
     * catalog read from disk is cached.
     */
    private fun catalog(id: String): AcpCatalog? = catalogs[id] ?: catalogFile(id).takeIf { Files.isRegularFile(it) }
        ?.let { runCatching { Json.mapper.readValue<AcpCatalog>(it.toFile()) }.getOrNull() }
        ?.also { catalogs[id] = it }

    /**
     * One file per agent, such as catalog-gemini.json.
     */
    private fun catalogFile(id: String): Path = scratchDir.resolve("catalog-$id.json")
}

/** Makes the ACP runner of a provider for a workspace, and keeps what it reports in [registry]. */
fun defaultSessionFactory(registry: ProviderRegistry): (String, Path) -> AgentRunner = { providerId, workspace ->
    val spec = registry.pool(providerId)
    val command = registry.commandFor(providerId)
    AcpSession(
        spec = spec,
        command = command.first(),
        workDir = workspace,
        prefixArgs = command.drop(1),
        args = spec.resumeArgs,
        env = emptyMap(),
        catalogListener = { registry.report(providerId, it) },
    ).also { it.identity = registry.identityFor(providerId) }
}
