/*
 * Keeps the newest limits report for each runner identity, the provider each identity belongs to,
 * and a revision counter. The counter rises whenever the kept reports change, so observers of
 * revisionFlow know to read all() again.
 */
package com.altatix.agent

import app.agent.RunnerInfo
import com.altatix.client.response.AgentLimitsResponse
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** The usage limits the agents report, by runner identity. */
class AgentLimits {
    /** Runner identity -> provider id. */
    private val providers = ConcurrentHashMap<String, String>()
    /**
     * Identity -> last report; update accepts any identity, registered or not.
     */
    private val latest = ConcurrentHashMap<String, AgentLimitsResponse>()
    private val revision = MutableStateFlow(0L)

    /** Notes that [providerId] runs as [info]'s identity. */
    fun register(providerId: String, info: RunnerInfo) {
        providers[info.identity] = providerId
    }

    /** The limits reported for [identity]: the response when it changed, else null. */
    fun update(identity: String, response: AgentLimitsResponse): AgentLimitsResponse? {
        // put returns the old report and equals compares it; a repeat returns null and leaves
        // revision unchanged.
        if (latest.put(identity, response) == response) return null
        revision.update { it + 1 }
        return response
    }

    /** [provider] now runs as [identity]: the limits of its other identities no longer apply. */
    fun capture(provider: String, identity: String) {
        // If provider p ran as a and b, capture(p, b) drops a's report and mapping and keeps b's.
        val stale = providers.filter { (id, owner) -> owner == provider && id != identity }.keys
        stale.forEach { providers.remove(it); latest.remove(it) }
        providers[identity] = provider
        // Raised even when nothing was dropped.
        revision.update { it + 1 }
    }

    /**
     * A snapshot, in no set order.
     */
    fun all(): List<AgentLimitsResponse> = latest.values.toList()

    fun revisionFlow(): StateFlow<Long> = revision
}
