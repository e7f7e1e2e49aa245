/*
 * Shows posts as title-and-text cards. The DiffUtil callback pairs old and new posts by id and
 * compares them by data-class equality, so a new list rebinds only the rows that changed. Each
 * bind fills both texts and reports taps with the card's position in this adapter.
 */
package im.arena.liveblog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import im.arena.streaming.model.Live
import im.arena.streaming.model.Posts

/** Shows each post as a basic card. A tap on a card goes to [listener]. */
class LiveBlogAdapterBasicCard(private val listener: OnItemClickListener) :
    ListAdapter<Posts, LiveBlogAdapterBasicCard.ViewHolder>(object : DiffUtil.ItemCallback<Posts>() {
        /**
         * Posts whose ids are both null count as the same item.
         */
        override fun areItemsTheSame(oldItem: Posts, newItem: Posts) = oldItem.id == newItem.id

        override fun areContentsTheSame(oldItem: Posts, newItem: Posts) = oldItem == newItem
    }) {

    var live: Live? = null

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.live_blog_view_holder_basic_card_title)
        val text: TextView = view.findViewById(R.id.live_blog_view_holder_basic_card_text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.live_blog_view_holder_basic_card, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val post = getItem(position)
        holder.title.text = post.title
        holder.text.text = post.text
        // The position is read at tap time, so a card moved by a later diff reports its current
        // position; it is NO_POSITION, -1, once the holder is gone.
        holder.itemView.setOnClickListener { listener.onItemClick(it, holder.bindingAdapterPosition) }
    }
}
