/*
 * Shows an event's live blog posts inside a frame layout, fed by a Firestore snapshot listener.
 * start() checks that the companion was configured and loads the event from Streaming.cache. On
 * success it keeps the event key, page size and live data, sets up analytics and opens a listener
 * that fills the card adapter; failures go out through loadingState. A lifecycle owner, if given,
 * drives the listener: start and resume open it again, while pause, stop and destroy remove it. At
 * most one registration is held, because every path that opens a listener removes the previous one
 * first.
 */
package im.arena.liveblog

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import im.arena.analytics.Analytics
import im.arena.commons.MutableSingleLiveData
import im.arena.commons.visible
import im.arena.streaming.Environment
import im.arena.streaming.Streaming
import im.arena.streaming.model.Posts
import im.arena.streaming.repository.PlayByPlayRepository

/**
 * Serves as the click listener for both adapters, so a tap on the more button is handled here and
 * any other click is passed to the caller's listener.
 */
class LiveBlog : FrameLayout, LiveBlogAdapterBasicCard.OnItemClickListener,
    LifecycleObserver {

    /**
     * Page size passed to the query. It starts at 12, is replaced by the event's pagination when
     * the cache supplies one, and doubles on each more tap.
     */
    private var totalPerPage = 12L
    private var publisherSlug: String? = null
    private var eventSlug: String? = null
    private var widgetKey: String? = null
    private var publisherId: String? = null
    /**
     * Caller's listener, set by start(); while it is null, clicks other than the more button are
     * dropped.
     */
    private var _listener: LiveBlogAdapterBasicCard.OnItemClickListener? = null
    /**
     * Kept so this observer can be removed before another owner is attached, or on destroy.
     */
    private var _lifecycleOwner: LifecycleOwner? = null
    /**
     * The only active snapshot registration, or null while nothing is streaming.
     */
    private var _listenerRegistration: ListenerRegistration? = null
    /**
     * Also holds the loaded live data, whose event key the lifecycle callbacks and the more button
     * use to reopen the listener.
     */
    private val _adapter = LiveBlogAdapterBasicCard(this)
    private val _adapterMore = LiveBlogAdapterMore(this)

    /**
     * Carries error states to the caller; values are posted from the loader and listener
     * callbacks.
     */
    val loadingState = MutableSingleLiveData<LiveBlogViewData>()

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int)
            : super(context, attributeSet, defStyleAttr) {
        // Inflates into this view, so the layout's views become children and the later
        // findViewById calls find them.
        inflate(context, R.layout.live_blog, this)
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        val recyclerView: RecyclerView = findViewById(R.id.live_blog_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // The post rows come first, followed by the more row.
        recyclerView.adapter = ConcatAdapter(_adapter, _adapterMore)
    }

    /**
     * Parent state and the paging and identity fields sit under separate keys, so
     * onRestoreInstanceState can split them apart again.
     */
    override fun onSaveInstanceState(): Bundle {
        return Bundle().apply {
            putParcelable(INSTANCE_STATE_KEY, super.onSaveInstanceState())
            putLong(INSTANCE_STATE_TOTAL_PER_PAGE, totalPerPage)
            putString(INSTANCE_STATE_PUBLISHER_SLUG, publisherSlug)
            putString(INSTANCE_STATE_PUBLISHER_ID, publisherId)
            putString(INSTANCE_STATE_EVENT_SLUG, eventSlug)
            putString(INSTANCE_STATE_WIDGET_KEY, widgetKey)
        }
    }

    /**
     * A state that is not a Bundle skips the whole restore, including the call to super.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            totalPerPage = state.getLong(INSTANCE_STATE_TOTAL_PER_PAGE)
            publisherSlug = state.getString(INSTANCE_STATE_PUBLISHER_SLUG)
            publisherId = state.getString(INSTANCE_STATE_PUBLISHER_ID)
            eventSlug = state.getString(INSTANCE_STATE_EVENT_SLUG)
            widgetKey = state.getString(INSTANCE_STATE_WIDGET_KEY)
            super.onRestoreInstanceState(state.getParcelable(INSTANCE_STATE_KEY))
        }
    }

    override fun onItemClick(view: View, position: Int) {
        with(view) {
            if (id == R.id.live_blog_view_holder_more_button_more) {
                // Each tap doubles the size, for example 12 to 24 to 48, and the whole enlarged
                // query is reopened rather than only the next page.
                totalPerPage += totalPerPage
                startStreaming(_adapter.live?.eventInfo?.key, totalPerPage)
                // Set after startStreaming, because its stopStreaming call clears paging; the
                // listener clears it again once data arrives.
                _adapterMore.setPaging(true)
            } else {
                _listener?.onItemClick(view, position)
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    internal fun onStart() {
        // Until live data is loaded the key is null, so this only removes any existing listener.
        startStreaming(_adapter.live?.eventInfo?.key, totalPerPage)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    internal fun onResume() {
        // ON_START and ON_RESUME both fire on a normal start; this second call removes the first
        // registration and opens a fresh one.
        startStreaming(_adapter.live?.eventInfo?.key, totalPerPage)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    internal fun onPause() {
        stopStreaming()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    internal fun onStop() {
        stopStreaming()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    internal fun onDestroy() {
        // The observer goes first so that no further lifecycle callbacks reach this view.
        stopLifecycleOwner()
        stopStreaming()
    }

    /**
     * Must follow configure(), or checkInitialized throws IllegalAccessException. Calling it again
     * replaces the listener, slugs and owner, then reloads the event.
     */
    fun start(
        publisherSlug: String,
        eventSlug: String,
        lifecycleOwner: LifecycleOwner? = null,
        onItemClickListener: LiveBlogAdapterBasicCard.OnItemClickListener? = null
    ) {
        checkInitialized()
        _listener = onItemClickListener
        this.publisherSlug = publisherSlug
        this.eventSlug = eventSlug
        stopLifecycleOwner()
        _lifecycleOwner = lifecycleOwner
        // When the owner is already started, adding the observer replays ON_START and ON_RESUME at
        // once. On a first start live data is not loaded yet, so those calls register nothing.
        lifecycleOwner?.lifecycle?.addObserver(this)
        loadEvent(publisherSlug, eventSlug)
    }

    private fun loadEvent(publisher: String, event: String) {
        // The first lambda handles a loaded event, the second a load failure, which is posted as
        // ERROR_CACHE with its throwable.
        Streaming.cache.load(publisher, event, { live ->
            if (live.eventInfo?.key.isNullOrEmpty()) {
                // An event with a null or empty key is reported here and no posts are loaded.
                loadingState.postValue(
                    LiveBlogViewData(
                        LiveBlogState.ERROR_CACHE,
                        Throwable("Invalid EventId!")
                    )
                )
            } else {
                publisherId = live.publisher?._id
                widgetKey = live.eventInfo?.key
                // A null pagination keeps the current page size.
                totalPerPage = live.eventInfo?.pagination ?: totalPerPage
                _adapter.live = live
                startAnalytics(application, widgetKey, publisherId)
                loadPosts(widgetKey, totalPerPage)
            }
        }, {
            loadingState.postValue(
                LiveBlogViewData(
                    LiveBlogState.ERROR_CACHE,
                    it
                )
            )
        })
    }

    private fun startAnalytics(
        application: Application?,
        widgetId: String?,
        publisherId: String?
    ) {
        // Analytics is configured only when all three values are present; otherwise it is skipped
        // without any report.
        if (application != null && !publisherId.isNullOrEmpty() && !widgetId.isNullOrEmpty()) {
            Analytics.widgetType(WIDGET_TYPE)
                .widgetId(widgetId)
                .configure(application, publisherId)
        }
    }

    private fun stopLifecycleOwner() {
        _lifecycleOwner?.let { o ->
            o.lifecycle.removeObserver(this)
            _lifecycleOwner = null
        }
    }

    private fun stopStreaming() {
        // Stopping also clears the paging indicator of the more row.
        _adapterMore.setPaging(false)
        _listenerRegistration?.let { r ->
            r.remove()
            _listenerRegistration = null
        }
    }

    /**
     * Keeps only posts with neither a card nor a poll; of three posts where one has a card and one
     * a poll, one remains.
     */
    private fun filterPosts(postsList: MutableList<Posts>): List<Posts> {
        return postsList
            .filter { p -> p.card == null }
            .filter { p -> p.poll == null }
    }

    /**
     * Opens the first listener after the event loads; a null or empty key is posted as ERROR_CACHE
     * instead.
     */
    private fun loadPosts(eventId: String?, totalPerPage: Long) {
        if (!eventId.isNullOrEmpty()) {
            // Removes any listener the lifecycle callbacks may have opened, so only one
            // registration stays.
            stopStreaming()
            _listenerRegistration = Streaming.playByPlay
                .query(eventId, null, null, totalPerPage, null)
                .addSnapshotListener(object : EventListener<QuerySnapshot> {
                    override fun onEvent(
                        querySnapshot: QuerySnapshot?,
                        exception: FirebaseFirestoreException?
                    ) {
                        if (exception != null) {
                            Log.e(
                                PlayByPlayRepository::class.java.name,
                                "Listen failed $exception."
                            )
                            loadingState.postValue(
                                LiveBlogViewData(
                                    LiveBlogState.ERROR_STREAMING,
                                    exception.cause ?: Throwable("There was a problem retrieving data!")
                                )
                            )
                            return
                        }
                        // Empty snapshots are ignored, so the progress bar stays up and the list
                        // keeps its previous content.
                        if (querySnapshot != null && !querySnapshot.isEmpty && !querySnapshot.documents.isNullOrEmpty()) {
                            val listPosts: MutableList<Posts> =
                                querySnapshot.toObjects(Posts::class.java)
                            Log.d(PlayByPlayRepository::class.java.name, "Current data: $listPosts")
                            findViewById<ContentLoadingProgressBar>(R.id.live_blog_progress).hide()
                            findViewById<RecyclerView>(R.id.live_blog_recycler_view).visible()
                            // The list is filtered after the query, so fewer rows may show than
                            // the page size asked for.
                            _adapter.submitList(filterPosts(listPosts))
                        }
                    }
                })
        } else {
            loadingState.postValue(
                LiveBlogViewData(
                    LiveBlogState.ERROR_CACHE,
                    Throwable("Invalid EventId!")
                )
            )
        }
    }

    private fun startStreaming(
        eventId: String?,
        totalPerPage: Long
    ) {
        stopStreaming()
        // Only a null key is skipped here, and nothing is posted to loadingState in that case.
        if (eventId != null) {
            _listenerRegistration = Streaming.playByPlay
                .query(eventId, null, null, totalPerPage, null)
                .addSnapshotListener(object : EventListener<QuerySnapshot> {
                    override fun onEvent(
                        querySnapshot: QuerySnapshot?,
                        exception: FirebaseFirestoreException?
                    ) {
                        if (exception != null) {
                            Log.e(
                                PlayByPlayRepository::class.java.name,
                                "Listen failed $exception."
                            )
                            loadingState.postValue(
                                LiveBlogViewData(
                                    LiveBlogState.ERROR_STREAMING,
                                    exception.cause ?: Throwable("There was a problem retrieving data!")
                                )
                            )
                            return
                        }
                        if (querySnapshot != null && !querySnapshot.isEmpty && !querySnapshot.documents.isNullOrEmpty()) {
                            val listPosts: MutableList<Posts> =
                                querySnapshot.toObjects(Posts::class.java)
                            Log.d(PlayByPlayRepository::class.java.name, "Current data: $listPosts")
                            findViewById<ContentLoadingProgressBar>(R.id.live_blog_progress).hide()
                            findViewById<RecyclerView>(R.id.live_blog_recycler_view).visible()
                            _adapter.submitList(filterPosts(listPosts))
                            // Ends the paging state set by a more tap once the enlarged result has
                            // arrived.
                            _adapterMore.setPaging(false)
                        }
                    }
                })
        }
    }

    companion object {
        private const val EXCEPTION_MESSAGE =
            "LiveBlog not configured! Call LiveBlog.configure() in Application's onCreate() method."
        private const val WIDGET_TYPE = "Liveblog"
        private const val INSTANCE_STATE_KEY = "instanceState"
        private const val INSTANCE_STATE_TOTAL_PER_PAGE = "instanceStateIcon"
        private const val INSTANCE_STATE_PUBLISHER_SLUG = "instanceStatePublisherSlug"
        private const val INSTANCE_STATE_PUBLISHER_ID = "instanceStatePublisherId"
        private const val INSTANCE_STATE_WIDGET_KEY = "instanceStateWidgetKey"
        private const val INSTANCE_STATE_EVENT_SLUG = "instanceStateEventSlug"
        /**
         * Set by configure(); start() checks it before doing anything else.
         */
        internal lateinit var application: Application

        fun configure(
            application: Application,
            applicationId: String,
            version: String,
            environment: Environment = Environment.PRODUCTION
        ) {
            LiveBlog.application = application
            // The environment defaults to PRODUCTION when the caller gives none.
            Streaming.setup(application, applicationId, version, environment)
        }

        private fun checkInitialized() {
            // Reading a lateinit property before it is set would throw, so isInitialized is
            // checked and a message naming configure() is thrown instead.
            if (!this::application.isInitialized) {
                throw IllegalAccessException(EXCEPTION_MESSAGE)
            }
        }
    }
}
