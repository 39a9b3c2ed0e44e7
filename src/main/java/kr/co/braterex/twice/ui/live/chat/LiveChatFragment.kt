/*
 * Runs the chat panel of a live screen: it shows the shared chat list, sends text and emoji
 * messages, and carries out block, unblock and report actions on chat items. onCreateView builds
 * the adapters and view listeners, then subscribes to the RxEventBus for ChatAllData batches and
 * LiveChatEvent actions. Incoming batches are merged into activityViewModel.chatAllData and pushed
 * to LiveChatAdapter, and outgoing text and emoji go out through onNext on the activity view
 * model's send subjects. The fragment's own view model holds scroll state, the chosen emoji and
 * macro text. Two scroll listeners and an adapter data observer together decide whether new
 * messages scroll into view or raise a scroll-down button with a preview.
 */
package kr.co.braterex.twice.ui.live.chat

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.crashlytics.ktx.setCustomKeys
import com.google.firebase.ktx.Firebase
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import javax.inject.Inject
import kr.co.braterex.twice.Emoji
import kr.co.braterex.twice.R
import kr.co.braterex.twice.databinding.LiveChatFragmentBinding
import kr.co.braterex.twice.net.united.TwiceRetrofitServiceUnited
import kr.co.braterex.twice.open.token.Token
import kr.co.braterex.twice.ui.live.LiveActivityViewModel
import kr.co.braterex.twice.ui.live.chat.emoji.EmojiAdapterData
import kr.co.braterex.twice.ui.live.chat.emoji.EmojiButtonAdapter
import kr.co.braterex.twice.ui.live.chat.macro.ChatMacroAdapter
import kr.co.braterex.twice.ui.live.chat.report.TwiceChatActionDialogFragment
import kr.co.braterex.twice.util.TwicePreferences
import kr.co.braterex.twice.util.currentTimestamp
import kr.co.braterex.twice.util.rx.applySchedulers
import kr.co.braterex.twice.util.rx.twiceRxRetrofit
import kr.co.braterex.twice.util.rx.event.LiveChatEvent
import kr.co.braterex.twice.util.rx.event.LiveServiceEvent
import kr.co.braterex.twice.util.rx.event.RxEventBus
import kr.co.braterex.twice.vendor.TwiceOptions

@AndroidEntryPoint(androidx.fragment.app.Fragment::class)
class LiveChatFragment : Hilt_LiveChatFragment() {
    /**
     * Source of both the ChatAllData stream and the LiveChatEvent stream handled in onCreateView;
     * the same instance is also handed to LiveChatAdapter.
     */
    @Inject
    lateinit var rxEventBus: RxEventBus

    /**
     * Its accessToken goes with every block, unblock and report request.
     */
    @Inject
    lateinit var token: Token

    /**
     * Activity-scoped, so chatAllData, macroData, scheduleData and the keyboard state outlive this
     * fragment's view and are reused when the view is rebuilt.
     */
    internal val activityViewModel by activityViewModels<LiveActivityViewModel>()
    /**
     * Fragment-scoped state: scroll tracking flags, the selected emoji and the picked macro text.
     */
    private val viewModel by viewModels<LiveChatFragmentViewModel>()

    private lateinit var binding: LiveChatFragmentBinding
    private lateinit var macroAdapter: ChatMacroAdapter
    /**
     * Nullable because it is built only when emoticons are enabled; the null check in onCreateView
     * keeps a single instance across view recreations.
     */
    private var emojiAdapter: EmojiButtonAdapter? = null
    /**
     * Rebuilt on every onCreateView, so it always belongs to the current view.
     */
    internal lateinit var adapter: LiveChatAdapter
    /**
     * Holds every bus and network subscription made in onCreateView until onDestroyView clears them.
     */
    private val disposable = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = LiveChatFragmentBinding.inflate(inflater, container, false)


        adapter = LiveChatAdapter(requireContext(), rxEventBus)
        macroAdapter = ChatMacroAdapter(requireContext(), viewModel)

        val lm = LinearLayoutManager(requireContext())
        lm.reverseLayout = false
        // stackFromEnd pins a short list to the bottom, next to the input field, instead of the
        // top.
        lm.stackFromEnd = true

        binding.chatRecyclerView.adapter = adapter
        binding.chatRecyclerView.layoutManager = lm

        // 매크로 기본 상태로 초기화
        binding.macroButton.setImageResource(R.drawable.btn_macro_off)

        // The macro button stays hidden until initMacro receives a non-empty macro list.
        binding.macroLayout.visibility = View.GONE
        binding.macroButton.visibility = View.GONE
        binding.macroRecyclerView.adapter = macroAdapter

        // The view's activated flag is the open/closed state; the branch reads the old value and
        // the flag is flipped only after it. Opening hides the soft keyboard so the panel is not
        // covered.
        binding.macroButton.setOnClickListener {
            if (it.isActivated) {
                binding.macroButton.setImageResource(R.drawable.btn_macro_off)
                binding.macroLayout.visibility = View.GONE
            } else {
                binding.macroButton.setImageResource(R.drawable.btn_macro_on)
                binding.macroLayout.visibility = View.VISIBLE
                val inputMethodManager =
                    binding.root.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(
                    binding.editText.windowToken,
                    InputMethodManager.RESULT_UNCHANGED_SHOWN
                )
            }

            // Example: a closed panel has isActivated false, so the else branch opens it and this
            // line sets true; the next tap then takes the closing branch.
            it.isActivated = !it.isActivated
        }

        // Resets the activated flag as well as the image, so the next tap on the macro button
        // opens the panel again.
        binding.macroCloseButton.setOnClickListener {
            binding.macroButton.setImageResource(R.drawable.btn_macro_off)
            binding.macroButton.isActivated = false
            binding.macroLayout.visibility = View.GONE
        }

        // When the scroll-down button is showing, the user has scrolled away from the bottom, so
        // new messages only update the preview text rather than pulling the list down.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                super.onItemRangeInserted(positionStart, itemCount)

                if (binding.scrollDownButton.visibility == View.VISIBLE) {
                    binding.recentChatTextView.visibility = View.VISIBLE
                    binding.recentChatTextView.text = adapter.lastChat
                } else {
                    binding.chatRecyclerView.smoothScrollToPosition(adapter.itemCount)
                }
            }
        })

        binding.chatRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // The cast holds because onCreateView installs a LinearLayoutManager on this list.
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val position = layoutManager.findLastCompletelyVisibleItemPosition()

                Log.i("onScrolled", "dx: $dx, dy: $dy, position: $position")

                // Tracking happens only while the scroll state is unknown or not idle.
                // scrollPosition stores the one-based count up to the last fully visible row, e.g.
                // index 9 becomes 10, and scrolldY keeps a running sum of vertical deltas.
                if (viewModel.scrollState.value == null || viewModel.scrollState.value != RecyclerView.SCROLL_STATE_IDLE) {
                    viewModel.scrollPosition.postValue(position + 1)
                    viewModel.scrolldY.value = (viewModel.scrolldY.value ?: 0) + dy
                }
            }

            // After a keyboard change the onResume observer sets scrollKeyboardStatus to true; the
            // next state change is then swallowed and the flag reset, so that scroll is not
            // recorded as user scrolling. A null flag also takes the else branch.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (viewModel.scrollKeyboardStatus.value == false) {
                    viewModel.scrollState.postValue(newState)
                } else {
                    viewModel.scrollKeyboardStatus.value = false
                }

            }
        })


        // Every emoji view is reached through ?. because the binding exposes these views as
        // nullable.
        if (TwiceOptions.Chat.useChatEmoticon) {
            if (emojiAdapter == null) {
                // Tapping a grid emoji only previews and remembers it; nothing is sent until the
                // send button is pressed.
                emojiAdapter = EmojiButtonAdapter(binding.root.context) { emoji ->
                    binding.emojiDisplayLayout?.visibility = View.VISIBLE
                    Glide.with(this).load(emoji.uri).into(binding.emojiImageView!!)
                    viewModel.selectedEmoji.value = emoji
                }
            }

            binding.emojiLayout?.adapter = emojiAdapter
            binding.emojiLayout?.layoutManager = GridLayoutManager(binding.root.context, 3)

            // Each pair in the "common" entry of Emoji.map becomes one EmojiAdapterData from its
            // first and second values; if that entry is absent the grid gets no data.
            Emoji.map["common"]?.map { key -> EmojiAdapterData(key.first, key.second) }?.let {
                emojiAdapter?.updateEmojiData(it)
            }

            // Closing the preview does not clear selectedEmoji, but the send button checks preview
            // visibility first, and picking another emoji overwrites the selection.
            binding.emojiClose?.setOnClickListener {
                Glide.with(this).load("").into(binding.emojiImageView!!)
                binding.emojiDisplayLayout?.visibility = View.GONE
            }
        }


        // Only the IME send action with non-empty text sends, but the listener returns true for
        // every action, so all editor actions are consumed here.
        binding.editText.setOnEditorActionListener { textView, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND && !TextUtils.isEmpty(textView.text)) {
                activityViewModel.sendMessageEvent.onNext(textView.text.toString())
                textView.text = ""
            }
            true
        }

        // While the emoji preview is visible the send button sends only the emoji and ignores
        // typed text; with no selected emoji the tap does nothing.
        binding.sendButton.setOnClickListener {
            if (binding.emojiDisplayLayout?.visibility == View.VISIBLE) {
                viewModel.selectedEmoji.value?.let {
                    activityViewModel.sendEmojiEvent.onNext(it)
                    viewModel.selectedEmoji.value = null

                    Glide.with(this).load("").into(binding.emojiImageView!!)
                    binding.emojiDisplayLayout?.visibility = View.GONE
                }
            } else {
                // The check is isEmpty, not isBlank, so whitespace-only text is sent here even
                // though afterTextChanged keeps the send icon off for it.
                if (!TextUtils.isEmpty(binding.editText.text)) {
                    activityViewModel.sendMessageEvent.onNext(binding.editText.text.toString())
                    binding.editText.text = SpannableStringBuilder("")
                    binding.sendButton.setImageResource(R.drawable.btn_send_off)
                    binding.macroLayout.visibility = View.GONE
                }
            }
        }

        // Both this button and the preview text jump to the newest message and reset the same
        // views.
        binding.scrollDownButton.setOnClickListener {
            binding.chatRecyclerView.smoothScrollToPosition(adapter.itemCount)
            binding.scrollDownButton.visibility = View.GONE
            binding.recentChatTextView.visibility = View.GONE
            binding.recentChatTextView.text = ""
        }

        binding.recentChatTextView.setOnClickListener {
            binding.chatRecyclerView.smoothScrollToPosition(adapter.itemCount)
            binding.scrollDownButton.visibility = View.GONE
            binding.recentChatTextView.visibility = View.GONE
            binding.recentChatTextView.text = ""
        }

        // Each item of a batch is appended at the end only if an equal item is not already
        // present, so repeated batches add no duplicates. The whole shared list then goes to the
        // adapter; the error callback does nothing.
        rxEventBus.setEvent(LiveServiceEvent.ChatAllData::class.java)
            .compose(applySchedulers())
            .subscribe(
                { event ->
                    event.data.forEach { data ->
                        if (activityViewModel.chatAllData.contains(data).not()) {
                            activityViewModel.chatAllData.add(
                                activityViewModel.chatAllData.size,
                                data
                            )
                        }
                    }

                    adapter.updateChatData(activityViewModel.chatAllData)
                }, {

                }).addTo(disposable)

        /**
         * 체팅 UI를 최신 체팅으로 이동시키는 화살표 버튼
         */
        binding.chatRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Works apart from the first scroll listener. Example: with 50 items and index 47
            // fully visible, 47 < 49 shows the button; reaching 49 hides it and the preview. An
            // empty list gives -1 >= -1, so the button stays hidden.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val totalItemCount = layoutManager.itemCount
                val lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition()

                if (lastVisibleItem >= totalItemCount - 1) { // 마지막 아이템이 보이면
                    binding.scrollDownButton.visibility = View.GONE
                    binding.recentChatTextView.visibility = View.GONE
                    binding.recentChatTextView.text = ""
                } else {
                    binding.scrollDownButton.visibility = View.VISIBLE
                }
            }
        })

        // Gives the emoji button a toggle for the grid; the keyboard is hidden only on the branch
        // that opens it.
        if (TwiceOptions.Chat.useChatEmoticon) {
            val inputMethodManager =
                binding.root.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            binding.emojiButton?.visibility = View.VISIBLE
            binding.emojiButton?.setOnClickListener {
                binding.emojiLayout?.let { emojiLayout ->
                    emojiLayout.visibility = if (binding.emojiLayout?.visibility == View.VISIBLE) View.GONE else {
                        inputMethodManager.hideSoftInputFromWindow(
                            binding.editText.windowToken,
                            InputMethodManager.RESULT_UNCHANGED_SHOWN
                        )

                        View.VISIBLE
                    }
                }
            }
        }

        // Only afterTextChanged is used, to turn the send icon on for non-blank text and off
        // otherwise.
        binding.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (s.toString().isNotBlank()) {
                    binding.sendButton.setImageResource(R.drawable.btn_send_on)
                } else {
                    binding.sendButton.setImageResource(R.drawable.btn_send_off)
                }
            }
        })


        // Relies on viewLifecycleOwner, so the macro observers are bound to this view and drop
        // with it.
        initMacro()




        // Routes chat item actions; LiveChatEvent types not matched below fall into the empty else
        // branch.
        rxEventBus.setEvent(LiveChatEvent::class.java)
            .compose(applySchedulers())
            .subscribe { event ->
                    when (event) {
                        is LiveChatEvent.ShowChatActionDialog -> {
                            // The dialog gets the item's keys, name and timestamp, plus a
                            // "username: text" title. chatRoomKey falls back to an empty string
                            // and role may be null while scheduleData is not loaded.
                            val args = Bundle()
                            args.putString("title", "${event.item.username}: ${event.item.text}")
                            args.putString("chatKey", event.item.key)
                            args.putString("userKey", event.item.userKey)
                            args.putString(
                                "username",
                                event.item.username
                            )
                            args.putLong("timestamp", event.item.timestamp)
                            val chatRoomKey = activityViewModel.scheduleData.value?.schedule?.chatRoomKey ?: ""
                            args.putString("chatRoomKey", chatRoomKey)
                            val role = activityViewModel.scheduleData.value?.user?.role
                            args.putString("role", role)

                            val dialog = TwiceChatActionDialogFragment()
                            dialog.arguments = args
                            dialog.show(parentFragmentManager, "TwiceChatActionDialogFragment")
                        }
                        is LiveChatEvent.BlockChat -> {
                            // Only the part after the first "-" goes to the server, e.g. "abc-42"
                            // becomes "42"; a key without "-" is sent whole. Preferences and the
                            // chat item match keep the full event.userKey.
                            val userKey = event.userKey.substringAfter("-")

                            if (event.isUnBlock) {
                                TwiceRetrofitServiceUnited.Viewers.create()
                                    .unblock(userKey, token.accessToken)
                                    .compose(twiceRxRetrofit())
                                    .subscribe({ result ->
                                        val code = result.code()
                                        // Only 200, 204 and 205 count as success; any other code
                                        // shows the failure toast and writes nothing to
                                        // preferences.
                                        if (code == 200 || code == 204 || code == 205) {
                                            TwicePreferences.saveUnblockChat(
                                                requireContext(),
                                                event.chatRoomKey,
                                                event.userKey,
                                                currentTimestamp()
                                            )
                                            Toast.makeText(
                                                requireContext(),
                                                "${event.username} 을(를) 차단 해제 하였습니다.",
                                                Toast.LENGTH_LONG
                                            ).show()

                                        } else {
                                            Toast.makeText(
                                                requireContext(),
                                                "차단 해제에 실패했습니다.",
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }

                                    }, {throwable ->
                                        kotlin.runCatching {
                                            // Getting the Crashlytics instance is wrapped in
                                            // runCatching, so if it throws, reporting is skipped
                                            // and the failure toast still shows.
                                            Firebase.crashlytics
                                        }.getOrNull()?.run {
                                            setCustomKeys {
                                                key("chatRoomKey", event.chatRoomKey)
                                                key("blockedUserKey", userKey)
                                            }
                                            recordException(throwable)
                                        }

                                        Toast.makeText(
                                            requireContext(),
                                            "차단 해제에 실패했습니다.",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    })
                                    .addTo(disposable)
                            } else {
                                // No status code is checked on this path; any emitted result
                                // counts as success, and the server's result.timestamp is stored
                                // with the block.
                                TwiceRetrofitServiceUnited.Viewers.create()
                                    .block(userKey, token.accessToken)
                                    .compose(twiceRxRetrofit())
                                    .subscribe({ result ->
                                        TwicePreferences.saveBlockedChat(
                                            requireContext(),
                                            event.chatRoomKey,
                                            event.userKey,
                                            result.timestamp
                                        )
                                        // Flags only that user's messages at or after the event
                                        // time. Example: with event.timestamp 1000, a message at
                                        // 900 stays visible while ones at 1000 and 1200 are
                                        // flagged.
                                        activityViewModel.chatAllData.forEachIndexed { index, data ->
                                            if (data.userKey == event.userKey && data.timestamp >= event.timestamp) {
                                                activityViewModel.chatAllData[index].setBlockedChat(
                                                    true
                                                )
                                            }
                                        }
                                        // setBlockedChat changes items already in the list, so a
                                        // full refresh follows to redraw them.
                                        adapter.updateChatData(activityViewModel.chatAllData)
                                        adapter.notifyDataSetChanged()
                                        Toast.makeText(
                                            requireContext(),
                                            "${event.username} 을(를) 차단했습니다.",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }, { throwable ->
                                        kotlin.runCatching {
                                            Firebase.crashlytics
                                        }.getOrNull()?.run {
                                            setCustomKeys {
                                                key("chatRoomKey", event.chatRoomKey)
                                                key("blockedUserKey", userKey)
                                            }
                                            recordException(throwable)
                                        }

                                        Toast.makeText(
                                            requireContext(),
                                            "차단에 실패했습니다.",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    })
                                    .addTo(disposable)
                            }
                        }
                        is LiveChatEvent.ReportChat -> {
                            val userKey = event.userKey.substringAfter("-")

                            TwiceRetrofitServiceUnited.Viewers.create()
                                .report(userKey, token.accessToken, event.chatKey)
                                .compose(twiceRxRetrofit())
                                .subscribe({ _ ->
                                    TwicePreferences.saveReportedChat(
                                        requireContext(),
                                        event.chatRoomKey,
                                        event.chatKey
                                    )
                                    // Removes every message carrying the reported chat key from
                                    // the shared list before the adapter is refreshed.
                                    activityViewModel.chatAllData.removeAll { it.key == event.chatKey }
                                    adapter.updateChatData(activityViewModel.chatAllData)
                                    adapter.notifyDataSetChanged()
                                    Toast.makeText(
                                        requireContext(),
                                        "메시지를 신고했습니다.",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }, { throwable ->
                                    kotlin.runCatching {
                                        Firebase.crashlytics
                                    }.getOrNull()?.run {
                                        setCustomKeys {
                                            key("chatRoomKey", event.chatRoomKey)
                                            key("chatKey", event.chatKey)
                                            key("reportedUserKey", userKey)
                                        }
                                        recordException(throwable)
                                    }

                                    Toast.makeText(
                                        requireContext(),
                                        "신고에 실패했습니다.",
                                        Toast.LENGTH_LONG
                                    ).show()
                                })
                                .addTo(disposable)
                        }
                        else -> {
                        }
                    }
                }.addTo(disposable)

        // The shared list outlives the view, so a rebuilt view shows the existing chat at once
        // without waiting for a new batch.
        if (activityViewModel.chatAllData.isNotEmpty()) {
            adapter.updateChatData(activityViewModel.chatAllData)
            adapter.notifyDataSetChanged()
        }

        return binding.root
    }

    private fun initMacro() {

        // An empty list leaves the macro button as it was; only a non-empty list shows it and
        // loads the adapter.
        activityViewModel.macroData.observe(viewLifecycleOwner, Observer { macroList ->

            if (macroList.isNotEmpty()) {
                binding.macroButton.visibility = View.VISIBLE
                macroAdapter.setMacroData(macroList)
            }

        })

        // A non-blank macro replaces the whole input text, and afterTextChanged then switches the
        // send icon on; blank values are ignored.
        viewModel.macroItem.observe(viewLifecycleOwner, Observer {
            if (it.isNotBlank()) {
                binding.editText.text = SpannableStringBuilder(it)
            }
        })
    }

    /**
     * Every resume starts with the macro panel closed and the toggle reset to off.
     */
    override fun onResume() {
        super.onResume()
        binding.macroButton.setImageResource(R.drawable.btn_macro_off)
        binding.macroButton.isActivated = false
        binding.macroLayout.visibility = View.GONE

        // Each keyboard show/hide change flags the scroll it triggers as keyboard-driven (see
        // onScrollStateChanged), moves the list to the bottom and hides the scroll-down button.
        // Showing the keyboard also closes the macro panel. The previous resume's observer goes first.
        activityViewModel.isKeyboardShowing.removeObservers(this)
        // Falls back to position 0 when the list has no adapter.
        activityViewModel.isKeyboardShowing.observe(this, Observer { isKeyboardShowing ->
            viewModel.scrollKeyboardStatus.value = true

            binding.chatRecyclerView.smoothScrollToPosition(
                binding.chatRecyclerView.adapter?.itemCount ?: 0
            )
            binding.scrollDownButton.visibility = View.GONE

            if (isKeyboardShowing) {
                binding.macroButton.setImageResource(R.drawable.btn_macro_off)
                binding.macroButton.isActivated = false
                binding.macroLayout.visibility = View.GONE
            }
        })
    }

    /**
     * The view's subscriptions end with it; onCreateView makes them again for a new view.
     */
    override fun onDestroyView() {
        // clear rather than dispose keeps the container usable, so onCreateView can add new
        // subscriptions for the next view.
        disposable.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Clearing a container that onDestroyView already emptied has no further effect.
        disposable.clear()
        super.onDestroy()
    }

}
