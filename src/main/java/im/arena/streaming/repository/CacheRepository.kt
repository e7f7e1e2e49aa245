package im.arena.streaming.repository

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonParseException
import im.arena.streaming.Environment
import im.arena.streaming.model.Live
import java.net.URL
import kotlin.concurrent.thread

class CacheRepository(private val environment: Environment) {

    /**
     * Gets the event of [publisher] and [event] (their slugs) off the main thread, and hands it
     * to [onSuccess], or the failure to [onError], on the main thread.
     */
    fun load(
        publisher: String,
        event: String,
        onSuccess: (Live) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        thread {
            val result = runCatching {
                URL("${environment.cacheUrl}/$publisher/$event").openStream().reader().use {
                    Gson().fromJson(it, Live::class.java) ?: throw JsonParseException("No event")
                }
            }
            Handler(Looper.getMainLooper()).post { result.fold(onSuccess, onError) }
        }
    }
}
