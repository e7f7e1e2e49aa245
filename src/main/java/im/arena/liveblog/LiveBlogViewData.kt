/*
 * A load failure: which stage failed, and its cause if there is one.
 */
package im.arena.liveblog

data class LiveBlogViewData(val state: LiveBlogState, val throwable: Throwable?)

enum class LiveBlogState {
    ERROR_CACHE,
    ERROR_STREAMING,
}
