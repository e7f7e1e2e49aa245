package im.arena.streaming.model

/** A post of an event. One with a card or a poll is not a basic card. */
data class Posts(
    val id: String? = null,
    val title: String? = null,
    val text: String? = null,
    val createdAt: Long? = null,
    val card: Any? = null,
    val poll: Any? = null,
)
