// Stand-in for the Firebase Firestore client, which no registry serves: in memory, with the
// members this project calls and the server's side (each listener gets a new snapshot on the
// main thread when its collection changes; listens on `deniedPaths` are refused).
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject

private val gson = Gson()

class FirebaseFirestore private constructor() {

    private val collections = HashMap<String, MutableList<JsonObject>>()
    private val listening = mutableListOf<Listening>()

    /** Paths whose listens security rules refuse. */
    val deniedPaths = mutableSetOf<String>()

    fun collection(path: String) = CollectionReference(this, path)

    internal fun add(path: String, data: Any) {
        collections.getOrPut(path, ::mutableListOf) += gson.toJsonTree(data).asJsonObject
        listening.filter { it.query.path == path }.forEach { it.deliver() }
    }

    internal fun listen(query: Query, listener: EventListener<QuerySnapshot>): ListenerRegistration =
        Listening(query, listener).also { listening += it }.apply { deliver() }

    private inner class Listening(val query: Query, val listener: EventListener<QuerySnapshot>) :
        ListenerRegistration {

        fun deliver() = Handler(Looper.getMainLooper()).post {
            if (this !in listening) return@post
            if (query.path in deniedPaths) {
                remove()
                listener.onEvent(null, FirebaseFirestoreException("PERMISSION_DENIED: ${query.path}"))
            } else {
                listener.onEvent(QuerySnapshot(query.run(collections[query.path].orEmpty())), null)
            }
        }

        override fun remove() {
            listening -= this
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        /**
         * Returns its instance unchecked, whereas the real getInstance throws
         * IllegalStateException if the default FirebaseApp is not initialized.
         */
        @JvmStatic
        fun getInstance() = instance
    }
}

open class Query internal constructor(
    protected val firestore: FirebaseFirestore,
    internal val path: String,
    private val order: Comparator<JsonObject>? = null,
    private val limit: Long = Long.MAX_VALUE,
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun orderBy(field: String, direction: Direction): Query {
        // Documents lacking the field stay in, first when ascending and last when descending; real
        // Firestore leaves them out of an orderBy query.
        val ascending = compareBy<JsonObject> { it[field]?.asJsonPrimitive?.run { if (isNumber) asDouble else asString } }
        return Query(firestore, path, if (direction == Direction.ASCENDING) ascending else ascending.reversed(), limit)
    }

    /**
     * This stub has no check here, while real Firestore rejects a limit that is not positive with
     * IllegalArgumentException.
     */
    fun limit(limit: Long) = Query(firestore, path, order, limit)

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>) = firestore.listen(this, listener)

    internal fun run(documents: List<JsonObject>) =
        (order?.let(documents::sortedWith) ?: documents).take(minOf(limit, Int.MAX_VALUE.toLong()).toInt())
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path) {

    fun add(data: Any) = firestore.add(path, data)
}

class QuerySnapshot internal constructor(val documents: List<JsonObject>) {

    val isEmpty get() = documents.isEmpty()

    fun <T> toObjects(type: Class<T>): MutableList<T> = documents.mapTo(mutableListOf()) { gson.fromJson(it, type) }
}

interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : Exception(message)
