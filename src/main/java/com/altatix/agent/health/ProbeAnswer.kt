package com.altatix.agent.health

/** What a short command answered: its exit code and output. */
data class ProbeAnswer(val exitCode: Int, val output: String)
