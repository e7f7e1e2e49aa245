package im.arena.streaming.repository

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

class PlayByPlayRepository(private val firestore: FirebaseFirestore) {

    /**
     * At most [limit] posts of [eventId] from its [collection] (posts when null), ordered by
     * [orderBy] (createdAt when null) in [direction] (newest first when null).
     */
    fun query(
        eventId: String,
        orderBy: String?,
        direction: Query.Direction?,
        limit: Long,
        collection: String?
    ): Query = firestore.collection("events/$eventId/${collection ?: "posts"}")
        .orderBy(orderBy ?: "createdAt", direction ?: Query.Direction.DESCENDING)
        .limit(limit)
}
