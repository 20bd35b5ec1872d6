package app.agent

/** Bounded history of frames, each stamped with the clock time it was added at. */
class TimestampedHistory(
    private val capacity: Int = 240,
    private val clock: () -> Long = DefaultClock,
) {
    private val entries = ArrayDeque<Pair<Long, LiveFrame>>()

    @Synchronized
    fun add(frame: LiveFrame) {
        entries.addLast(clock() to frame)
        // Evicts oldest first so at most capacity frames remain, keeping insertion order for find;
        // capacity zero keeps nothing.
        while (entries.size > capacity) entries.removeFirst()
    }

    /** The most recently added frame whose timestamp is <= [at], or null. */
    @Synchronized
    fun find(at: Long): LiveFrame? = entries.lastOrNull { it.first <= at }?.second
}
