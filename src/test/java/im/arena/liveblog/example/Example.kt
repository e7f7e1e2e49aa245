/*
 * Host app for the tests. The application configures LiveBlog at start, and the activity shows one
 * LiveBlog full screen. It toasts each loading-state value as "STATE: message" and each card tap
 * as "Post <position>", which are the texts the tests read back.
 */
package im.arena.liveblog.example

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ReportFragment
import im.arena.liveblog.LiveBlog
import im.arena.liveblog.LiveBlogAdapterBasicCard

class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        LiveBlog.configure(this, "im.arena.liveblog.example", "1.0")
    }
}

class ExampleActivity : Activity(), LifecycleOwner, LiveBlogAdapterBasicCard.OnItemClickListener {

    override val lifecycle = LifecycleRegistry(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ReportFragment forwards the plain Activity's lifecycle to this registry, so LiveBlog
        // sees pause, resume and destroy.
        ReportFragment.injectIfNeededIn(this)
        val liveBlog = LiveBlog(this)
        setContentView(liveBlog)
        liveBlog.loadingState.observe(this) {
            Toast.makeText(this, "${it.state}: ${it.throwable?.message}", Toast.LENGTH_LONG).show()
        }
        liveBlog.start("arena", "final-match", this, this)
    }

    override fun onItemClick(view: View, position: Int) {
        Toast.makeText(this, "Post $position", Toast.LENGTH_SHORT).show()
    }
}
