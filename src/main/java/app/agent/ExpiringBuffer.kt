/*
 * Buffers events per key so late observers can catch up. publish numbers and stores events,
 * beginTurn clears the previous turn, and observe replays what is kept and then follows new events
 * until the terminal one. All state sits behind the buffer's lock, and each stream's version
 * counter wakes observers when anything changes.
 */
package app.agent

import com.altatix.client.response.AgentEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/** Wall-clock milliseconds. */
val DefaultClock: () -> Long = { System.currentTimeMillis() }

/** The clock of [DoneEventBuffer]: wall-clock milliseconds. */
val DefaultDoneClock: () -> Long = DefaultClock

/**
 * Keeps the last [capacity] events of each key's current turn, numbered from 1 on, for observers
 * that come late. A key's events expire [ttlMillis] after its terminal event.
 */
open class ExpiringBuffer<T>(
    private val isTerminal: (T) -> Boolean,
    private val capacity: Int,
    private val clock: () -> Long,
    private val ttlMillis: Long = 5 * 60_000L,
) {
    private class Stream<T> {
        val events = ArrayDeque<IndexedValue<T>>()
        /**
         * Keeps counting across turns, so an observer resuming with a number from an earlier turn
         * skips nothing new. After events 1 to 5 and beginTurn, the next event is 6.
         */
        var sequence = 0
        var endedAt: Long? = null
        val version = MutableStateFlow(0L)
    }

    private val streams = HashMap<String, Stream<T>>()

    /** Starts a new turn for [key]: the last turn's events go, the numbering goes on. */
    @Synchronized
    fun beginTurn(key: String) {
        expire()
        val stream = streams.getOrPut(key) { Stream() }
        stream.events.clear()
        stream.endedAt = null
        stream.version.value++
    }

    @Synchronized
    fun publish(key: String, event: T) {
        val stream = streams.getOrPut(key) { Stream() }
        stream.events.addLast(IndexedValue(++stream.sequence, event))
        // Only the newest capacity events stay: with capacity 3, after five events the deque holds
        // 3, 4 and 5.
        while (stream.events.size > capacity) stream.events.removeFirst()
        if (isTerminal(event)) stream.endedAt = clock()
        stream.version.value++
    }

    /**
     * The buffered events of [key] after [afterSequence], then the live ones, ending after the
     * terminal event; null when [key] has none.
     */
    @Synchronized
    fun observe(key: String, afterSequence: Int): Flow<IndexedValue<T>>? {
        expire()
        val stream = streams[key] ?: return null
        return flow {
            var last = afterSequence
            while (true) {
                // The version is read before the events. A publish landing between that read and
                // the wait therefore changes it, and first returns at once instead of missing the
                // event.
                val seen = stream.version.value
                val next = synchronized(this@ExpiringBuffer) { stream.events.filter { it.index > last } }
                for (event in next) {
                    emit(event)
                    last = event.index
                    if (isTerminal(event.value)) return@flow
                }
                stream.version.first { it != seen }
            }
        }
    }

    /** True while [key]'s turn runs. */
    @Synchronized
    fun isActive(key: String): Boolean = streams[key]?.let { it.endedAt == null } ?: false

    private fun expire() {
        val now = clock()
        // Drops streams whose terminal event is more than ttlMillis old. This runs only from
        // beginTurn and observe, so expired streams stay until one of those is called.
        streams.values.removeAll { stream -> stream.endedAt?.let { now - it > ttlMillis } ?: false }
    }
}

/** The events with their sequence numbers. */
fun Flow<IndexedValue<AgentEvent>>.eventPairs(): Flow<Pair<Int, AgentEvent>> = map { it.index to it.value }
