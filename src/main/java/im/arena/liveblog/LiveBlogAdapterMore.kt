/*
 * A one-row adapter for the end of the list that shows either a more button or, while paging, a
 * progress bar, never both. setPaging stores the flag and rebinds the row. A button tap calls the
 * card adapter's listener interface with the row's position in this adapter, which is 0 while
 * bound.
 */
package im.arena.liveblog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView

/** The "more" row: its button, or a progress while paging. A tap goes to [listener]. */
class LiveBlogAdapterMore(private val listener: LiveBlogAdapterBasicCard.OnItemClickListener) :
    RecyclerView.Adapter<LiveBlogAdapterMore.ViewHolder>() {

    private var paging = false

    fun setPaging(paging: Boolean) {
        this.paging = paging
        // Row 0 is the only row, and rebinding it makes both visibilities follow the new flag.
        notifyItemChanged(0)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val button: Button = view.findViewById(R.id.live_blog_view_holder_more_button_more)
        val progress: ProgressBar = view.findViewById(R.id.live_blog_view_holder_more_progress)
    }

    override fun getItemCount() = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.live_blog_view_holder_more, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.button.visibility = if (paging) View.GONE else View.VISIBLE
        holder.progress.visibility = if (paging) View.VISIBLE else View.GONE
        holder.button.setOnClickListener { listener.onItemClick(it, holder.bindingAdapterPosition) }
    }
}
