package com.altatix.process

/**
 * A command to run: [args], without the environment variables named in [stripEnvVars] or
 * starting with one of [stripEnvPrefixes]; [mergeStderr] folds stderr into the output.
 */
data class ProcessSpec(
    val args: List<String>,
    val stripEnvVars: Set<String> = emptySet(),
    val stripEnvPrefixes: Set<String> = emptySet(),
    val mergeStderr: Boolean = false,
)
