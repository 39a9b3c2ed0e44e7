/*
 * Shows the emoji picker's images and reports taps to the owner's callback. updateEmojiData
 * replaces the whole list and redraws every cell. Each bind loads the image with Glide and ties
 * the click to the emoji at that position.
 */
package kr.co.braterex.twice.ui.live.chat.emoji

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kr.co.braterex.twice.R

/** The emoji picker grid; a tap hands the emoji to onClick. */
class EmojiButtonAdapter(
    private val context: Context,
    private val onClick: (EmojiAdapterData) -> Unit
) : RecyclerView.Adapter<EmojiButtonAdapter.EmojiViewHolder>() {

    private var items: List<EmojiAdapterData> = emptyList()

    fun updateEmojiData(list: List<EmojiAdapterData>) {
        // Copying the list means later changes to the caller's list reach the adapter only through
        // another update call.
        items = list.toList()
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    /**
     * The layout's root must be an ImageView, or this cast throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = EmojiViewHolder(
        LayoutInflater.from(context).inflate(R.layout.live_item_emoji, parent, false) as ImageView
    )

    override fun onBindViewHolder(holder: EmojiViewHolder, position: Int) {
        val emoji = items[position]
        // Glide clears the earlier request on a recycled view, so a fast scroll doesn't leave
        // stale images.
        Glide.with(context).load(emoji.uri).into(holder.image)
        // The emoji's name doubles as its accessibility description.
        holder.image.contentDescription = emoji.name
        holder.image.setOnClickListener { onClick(emoji) }
    }

    class EmojiViewHolder(val image: ImageView) : RecyclerView.ViewHolder(image)
}
