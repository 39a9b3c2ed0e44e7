package kr.co.braterex.twice.ui.live.chat

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kr.co.braterex.twice.Emoji
import kr.co.braterex.twice.R
import kr.co.braterex.twice.ui.player.ChatData
import kr.co.braterex.twice.util.rx.event.LiveChatEvent
import kr.co.braterex.twice.util.rx.event.RxEventBus

/**
 * The live chat list. A blocked user's message is masked; an emoji message shows its image; a tap
 * opens the action dialog (block, unblock, report).
 */
class LiveChatAdapter(
    private val context: Context,
    private val rxEventBus: RxEventBus
) : RecyclerView.Adapter<LiveChatAdapter.ChatViewHolder>() {

    companion object {
        const val BLOCKED_TEXT = "차단된 사용자의 메시지입니다."
    }

    private var items: List<ChatData> = emptyList()

    /** "username: text" of the newest message, shown while the list is scrolled up. */
    var lastChat: String = ""
        private set

    /** Takes a copy of the list; a list that grew notifies the new range as inserted. */
    fun updateChatData(list: List<ChatData>) {
        val old = items.size
        items = list.toList()
        lastChat = items.lastOrNull()?.let { "${it.username}: ${displayText(it)}" } ?: ""
        if (items.size > old) notifyItemRangeInserted(old, items.size - old) else notifyDataSetChanged()
    }

    private fun displayText(item: ChatData) = when {
        item.isBlockedChat() -> BLOCKED_TEXT
        item.emoji.isNullOrEmpty() -> item.text
        else -> "(이모티콘)"
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ChatViewHolder(
        LayoutInflater.from(context).inflate(R.layout.live_item_chat, parent, false)
    )

    override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {
        val item = items[position]
        holder.username.text = item.username
        val showEmoji = !item.isBlockedChat() && !item.emoji.isNullOrEmpty()
        holder.text.text = if (showEmoji) item.text else displayText(item)
        holder.text.visibility = if (showEmoji && item.text.isEmpty()) View.GONE else View.VISIBLE
        holder.emoji.visibility = if (showEmoji) View.VISIBLE else View.GONE
        if (showEmoji) {
            Glide.with(context).load(Emoji.findEmoji(item.emoji!!)).into(holder.emoji)
        }
        holder.itemView.setOnClickListener {
            rxEventBus.post(LiveChatEvent.ShowChatActionDialog(item))
        }
    }

    class ChatViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val username: TextView = view.findViewById(R.id.liveItemChatUsername)
        val text: TextView = view.findViewById(R.id.liveItemChatText)
        val emoji: ImageView = view.findViewById(R.id.liveItemChatEmoji)
    }
}
