/*
 * Lists chat macros as text rows. A tap writes the phrase into the shared
 * LiveChatFragmentViewModel.macroItem, where the chat input observes it. setMacroData replaces the
 * list and refreshes every row.
 */
package kr.co.braterex.twice.ui.live.chat.macro

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kr.co.braterex.twice.R
import kr.co.braterex.twice.ui.live.chat.LiveChatFragmentViewModel

/** The chat macros (ready-made phrases); a tap puts the phrase in macroItem. */
class ChatMacroAdapter(
    private val context: Context,
    private val viewModel: LiveChatFragmentViewModel
) : RecyclerView.Adapter<ChatMacroAdapter.MacroViewHolder>() {

    private var items: List<String> = emptyList()

    fun setMacroData(list: List<String>) {
        items = list.toList()
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // A vertical LinearLayoutManager is set only when the RecyclerView has none, so a manager
        // set in XML or code is kept.
        if (recyclerView.layoutManager == null) recyclerView.layoutManager = LinearLayoutManager(context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MacroViewHolder(
        LayoutInflater.from(context).inflate(R.layout.live_item_macro, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: MacroViewHolder, position: Int) {
        val macro = items[position]
        holder.text.text = macro
        // setValue needs the main thread, which click listeners run on. LiveData doesn't drop
        // repeated values, so tapping the same macro twice notifies observers twice.
        holder.text.setOnClickListener { viewModel.macroItem.value = macro }
    }

    class MacroViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)
}
