package kr.co.braterex.twice.ui.vod

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.io.File
import kr.co.braterex.twice.Emoji
import kr.co.braterex.twice.R
import kr.co.braterex.twice.ui.player.ChatData
import kr.co.braterex.twice.util.rx.event.RxEventBus
import kr.co.braterex.twice.util.rx.event.SelectVodListItem

/** The replay list, or the recorded chat up to the playback position while viewModel.isVodChatUi is on. */
class VodPlayerListAdapter(
    private val context: Context,
    private val rxEventBus: RxEventBus,
    private val viewModel: TwiceVodActivityViewModel
) : RecyclerView.Adapter<VodPlayerListAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    private var vodData: List<TwiceVodViewData> = listOf()
    private var selected = 0
    private var chatData: List<ChatData> = listOf()

    private val isChat get() = viewModel.isVodChatUi.value == true

    init {
        // The controller's chat toggle changes the mode without refreshing the list itself.
        viewModel.isVodChatUi.observe(context as LifecycleOwner) { notifyDataSetChanged() }
    }

    fun setVodData(list: List<TwiceVodViewData>, position: Int) {
        vodData = list
        selected = position
        if (!isChat) notifyDataSetChanged()
    }

    // The shown chat is always a prefix of the sorted record, so it only grows or shrinks at its end.
    fun setChatData(list: List<ChatData>) {
        val old = chatData.size
        chatData = list
        if (!isChat) return
        if (list.size > old) notifyItemRangeInserted(old, list.size - old)
        else if (list.size < old) notifyItemRangeRemoved(list.size, old - list.size)
    }

    fun getLastChat(): String = chatData.lastOrNull()?.let { "${it.username} : ${it.text}" } ?: ""

    override fun getItemCount() = if (isChat) chatData.size else vodData.size

    override fun getItemViewType(position: Int) = if (isChat) R.layout.vod_item_chat else R.layout.vod_item_list

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val view = holder.itemView
        if (isChat) {
            val chat = chatData[position]
            view.findViewById<TextView>(R.id.vod_item_chat_name).text = chat.username
            view.findViewById<TextView>(R.id.vod_item_chat_text).text = chat.text
            val emoji = view.findViewById<ImageView>(R.id.vod_item_chat_emoji)
            val path = chat.emoji?.let { Emoji.findEmoji(it) } ?: ""
            emoji.visibility = if (path.isEmpty()) View.GONE else View.VISIBLE
            if (path.isNotEmpty()) Glide.with(context).load(File(path)).into(emoji)
            return
        }
        val item = vodData[position]
        val current = position == selected
        view.findViewById<TextView>(R.id.vod_item_title).apply {
            text = item.title
            setTypeface(null, if (current) Typeface.BOLD else Typeface.NORMAL)
        }
        view.findViewById<TextView>(R.id.vod_item_name).text = item.analNick
        view.findViewById<TextView>(R.id.vod_item_date).text = item.recDate
        view.setBackgroundColor(if (current) 0x33FF4081 else Color.TRANSPARENT)
        view.setOnClickListener { rxEventBus.post(SelectVodListItem(holder.bindingAdapterPosition)) }
    }
}
