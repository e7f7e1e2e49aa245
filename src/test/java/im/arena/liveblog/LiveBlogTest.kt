/*
 * Robolectric tests drive LiveBlog through ExampleActivity. Before each test a local HTTP server
 * starts on a temporary folder, and its URL goes into arena.cache.url, which Environment.cacheUrl
 * reads; posts go straight into the shared in-memory Firestore. A test serves an event file, adds
 * posts, launches the activity and polls with await, reading errors and taps back from toasts.
 */
package im.arena.liveblog

import android.app.Application
import android.os.Bundle
import android.os.Looper.getMainLooper
import android.os.Parcelable
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.RecyclerView
import cacheserver.CacheServer
import com.google.firebase.firestore.FirebaseFirestore
import im.arena.analytics.Analytics
import im.arena.commons.MutableSingleLiveData
import im.arena.liveblog.example.ExampleActivity
import im.arena.liveblog.example.ExampleApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class LiveBlogTest {

    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: CacheServer
    /**
     * A new key per test keeps its posts in their own collection of the shared Firestore instance.
     */
    private val key = "event-${System.nanoTime()}"

    @Before
    fun startCacheServer() {
        server = CacheServer(folder.root).start()
        System.setProperty("arena.cache.url", server.url)
    }

    @After
    fun stopCacheServer() = server.stop()

    /**
     * Answers GET <url>/arena/final-match, the slugs ExampleActivity starts with; the default
     * event has this test's key and publisher pub-1.
     */
    private fun serve(event: String = """{"eventInfo":{"key":"$key"},"publisher":{"_id":"pub-1"}}""") {
        File(folder.root, "arena").mkdirs()
        File(folder.root, "arena/final-match.json").writeText(event)
    }

    /**
     * Post n gets id pn, title "Post n" and createdAt n, so a higher n is newer; extra adds card
     * or poll fields.
     */
    private fun addPosts(range: IntRange, extra: Map<String, Any> = emptyMap()) = range.forEach {
        FirebaseFirestore.getInstance().collection("events/$key/posts")
            .add(mapOf("id" to "p$it", "title" to "Post $it", "createdAt" to it) + extra)
    }

    private fun launch() = Robolectric.buildActivity(ExampleActivity::class.java).setup()

    /** Runs the main thread's tasks, and those that a list's diff posts from its own thread. */
    private fun idle() = repeat(2) {
        shadowOf(getMainLooper()).idle()
        // The pause lets the cache thread and the differ post back before the second pass.
        Thread.sleep(50)
    }

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        // idle() returns Unit, so let just idles before each check; after about 5 s without the
        // condition the loop throws "timed out".
        while (idle().let { !condition() }) {
            check(System.currentTimeMillis() < end) { "timed out" }
        }
    }

    private val ExampleActivity.recycler: RecyclerView get() = findViewById(R.id.live_blog_recycler_view)

    /** The cards shown, less the more row. */
    private val ExampleActivity.cards get() = recycler.adapter!!.itemCount - 1

    /** A sandbox of its own (own instrumented packages), where LiveBlog is not configured. */
    @Test
    @Config(application = Application::class, instrumentedPackages = ["im.arena.liveblog"])
    fun startThrowsUntilConfigured() {
        val application = RuntimeEnvironment.getApplication()
        val owner = object : LifecycleOwner {
            override val lifecycle = LifecycleRegistry(this)
        }
        // While unconfigured, start must throw before adding any lifecycle observer; once
        // configured, it adds exactly one.
        val error = assertThrows(IllegalAccessException::class.java) {
            LiveBlog(application).start("arena", "final-match", owner)
        }
        assertTrue(error.message!!.startsWith("LiveBlog not configured!"))
        assertEquals(0, owner.lifecycle.observerCount)
        LiveBlog.configure(application, "im.arena.liveblog.test", "1.0")
        LiveBlog(application).start("arena", "final-match", owner)
        assertEquals(1, owner.lifecycle.observerCount)
    }

    @Test
    fun inflatedFromXmlShowsProgressAndHidesTheListWithItsMoreRow() {
        val context = RuntimeEnvironment.getApplication()
        val attrs = Robolectric.buildAttributeSet().build()
        // createView calls the (Context, AttributeSet) constructor that layout inflation uses.
        val blog = LayoutInflater.from(context).createView(context, LiveBlog::class.java.name, null, attrs)!!
        assertEquals(View.VISIBLE, blog.findViewById<View>(R.id.live_blog_progress).visibility)
        val recycler = blog.findViewById<RecyclerView>(R.id.live_blog_recycler_view)
        assertEquals(View.GONE, recycler.visibility)
        assertEquals(1, recycler.adapter!!.itemCount)
    }

    @Test
    fun startStreamsPostsWithoutCardOrPollAndLaterOnes() {
        serve()
        addPosts(1..1)
        addPosts(2..2, mapOf("card" to mapOf("type" to "link")))
        addPosts(3..3, mapOf("poll" to mapOf("question" to "?")))
        val activity = launch().get()
        // Only post 1, which has neither card nor poll, is expected to show as a card.
        await { activity.cards == 1 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.live_blog_progress).visibility)
        assertEquals(View.VISIBLE, activity.recycler.visibility)
        // Post 4, added after loading, must arrive through the live listener.
        addPosts(4..4)
        await { activity.cards == 2 }
    }

    @Test
    fun cacheFailuresAndEventWithoutKeyReportCacheErrors() {
        val reportsCacheError = { error: String ->
            ShadowToast.reset()
            launch()
            await { ShadowToast.getTextOfLatestToast()?.startsWith("ERROR_CACHE: $error") == true }
        }
        reportsCacheError("") // unknown slugs
        // A JSON array cannot be read as a Live object, so parsing fails.
        serve("[]")
        reportsCacheError("")
        // A parsed event with no key; the test expects "Invalid EventId!" as the error.
        serve("""{"eventInfo":{}}""")
        reportsCacheError("Invalid EventId!")
        server.stop()
        reportsCacheError("Connection refused")
    }

    @Test
    fun refusedListenReportsStreamingError() {
        serve()
        FirebaseFirestore.getInstance().deniedPaths += "events/$key/posts"
        launch()
        // The expected message differs from the Firestore error's PERMISSION_DENIED text.
        await { ShadowToast.getTextOfLatestToast() == "ERROR_STREAMING: There was a problem retrieving data!" }
    }

    @Test
    fun moreDoublesThePageSize() {
        serve()
        addPosts(1..30)
        val activity = launch().get()
        // The served event sets no pagination, and the first page is expected to hold 12 posts.
        await { activity.cards == 12 }
        // Position 12 is the more row after cards 0 to 11, and it must be laid out before its
        // button can be found.
        activity.recycler.scrollToPosition(12)
        await { activity.findViewById<View>(R.id.live_blog_view_holder_more_button_more) != null }
        activity.findViewById<View>(R.id.live_blog_view_holder_more_button_more).performClick()
        // One tap is expected to make 24, still under 30, so the count shows the doubling.
        await { activity.cards == 24 }
    }

    @Test
    fun tapOnCardReachesTheAppsListener() {
        serve()
        addPosts(1..2)
        val activity = launch().get()
        await { activity.recycler.childCount == 3 }
        // Child 1 sits at adapter position 1, and ExampleActivity toasts "Post " with that
        // position.
        activity.recycler.getChildAt(1).performClick()
        assertEquals("Post 1", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pauseStopsStreamingResumeRestartsItDestroyEndsIt() {
        serve()
        addPosts(1..1)
        val controller = launch()
        val activity = controller.get()
        await { activity.cards == 1 }
        // Serving publisher pub-2 and starting again shows, once Analytics reports pub-2, that
        // start reloads the event.
        serve("""{"eventInfo":{"key":"$key"},"publisher":{"_id":"pub-2"}}""")
        (activity.recycler.parent as LiveBlog).start("arena", "final-match", activity)
        await { Analytics.current?.publisherId == "pub-2" }
        // While paused, the view is expected to miss post 2 until it resumes.
        controller.pause()
        addPosts(2..2)
        idle()
        assertEquals(1, activity.cards)
        controller.resume()
        await { activity.cards == 2 }
        controller.pause().stop().destroy()
        addPosts(3..3)
        idle()
        assertEquals(2, activity.cards)
    }

    @Test
    fun savedStateRestoresPageSizeSlugsAndIds() {
        serve("""{"eventInfo":{"key":"$key","pagination":5},"publisher":{"_id":"pub-1"}}""")
        val activity = launch().get()
        await { Analytics.current?.widgetId == key }
        // A view saves state only when it has an id, so both views get id 1, which becomes the
        // entry's key in saved.
        val saved = SparseArray<Parcelable>()
        (activity.recycler.parent as View).apply { id = 1 }.saveHierarchyState(saved)
        val restored = LiveBlog(activity).apply { id = 1 }
        restored.restoreHierarchyState(saved)
        restored.saveHierarchyState(saved)
        val values = (saved[1] as Bundle).run { keySet().map { get(it) } }.filterNot { it is Parcelable }
        // 5L is the pagination as a Long; the other values are the slugs, the publisher id and the
        // event key.
        assertEquals(setOf(5L, "arena", "final-match", "pub-1", key), values.toSet())
    }

    @Test
    fun loadedEventConfiguresAnalytics() {
        serve()
        launch()
        // Widget type Liveblog, widget id the event key, and publisher id the served publisher's
        // _id.
        await { Analytics.current == Analytics.Configuration("Liveblog", key, "pub-1") }
    }

    @Test
    fun singleLiveDataHandsEachValueToOneObserverOnce() {
        val owner = launch().get()
        val data = MutableSingleLiveData<Int>()
        val got = mutableListOf<Int>()
        data.value = 1
        // On the started owner the held 1 arrives at once; this first observer clears pending, so
        // the second one gets nothing.
        data.observe(owner) { got += it }
        data.observe(owner) { got += it }
        data.value = 2
        assertEquals(listOf(1, 2), got)
    }
}
