package im.arena.streaming.model

/** An event as the cache server serves it. */
data class Live(
    val eventInfo: EventInfo? = null,
    val publisher: Publisher? = null,
)

data class EventInfo(
    val key: String? = null,
    val pagination: Long? = null,
)

data class Publisher(val _id: String? = null)
