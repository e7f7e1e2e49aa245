/*
 * Holds the process-wide repositories. setup must run first, because reading either lateinit
 * before then throws, and each setup call replaces both.
 */
package im.arena.streaming

import android.app.Application
import com.google.firebase.firestore.FirebaseFirestore
import im.arena.streaming.repository.CacheRepository
import im.arena.streaming.repository.PlayByPlayRepository

object Streaming {

    lateinit var cache: CacheRepository
        private set
    lateinit var playByPlay: PlayByPlayRepository
        private set

    fun setup(
        application: Application,
        applicationId: String,
        version: String,
        environment: Environment
    ) {
        cache = CacheRepository(environment)
        playByPlay = PlayByPlayRepository(FirebaseFirestore.getInstance())
    }
}
