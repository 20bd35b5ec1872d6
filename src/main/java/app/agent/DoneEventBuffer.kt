/*
 * Specializes ExpiringBuffer for agent events, marking any event whose type is "done" as terminal.
 */
package app.agent

import com.altatix.client.response.AgentEvent

class DoneEventBuffer(
    capacity: Int = 64,
    clock: () -> Long = DefaultDoneClock,
) : ExpiringBuffer<AgentEvent>(
    isTerminal = { it.type == "done" },
    capacity = capacity,
    clock = clock,
) {
    companion object
}
