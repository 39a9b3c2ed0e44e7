/*
 * Builds the two-item action dialog for a tapped chat message from its Bundle arguments and
 * answers the choice through RxEventBus. Whether the first item blocks or unblocks is decided by
 * the blocked-chat map that TwicePreferences holds for the room, read once when the dialog is
 * created. The report item passes a copy of the same arguments on to
 * TwiceChatReportDialogFragment.
 */
package kr.co.braterex.twice.ui.live.chat.report

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kr.co.braterex.twice.util.TwicePreferences
import kr.co.braterex.twice.util.rx.event.LiveChatEvent
import kr.co.braterex.twice.util.rx.event.RxEventBus

/**
 * Actions on a tapped chat message: block (or unblock, when its user is blocked in this room) and
 * report. A viewer who isn't logged in (role null or GUEST) is asked to log in instead.
 */
@AndroidEntryPoint(DialogFragment::class)
class TwiceChatActionDialogFragment : Hilt_TwiceChatActionDialogFragment() {

    /**
     * Hilt fills this in onAttach, before onCreateDialog runs, so the item handler can rely on it.
     */
    @Inject
    lateinit var rxEventBus: RxEventBus

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the fragment is shown without arguments; missing strings fall back to empty
        // and a missing timestamp to 0.
        val args = requireArguments()
        val userKey = args.getString("userKey") ?: ""
        val username = args.getString("username") ?: ""
        val chatRoomKey = args.getString("chatRoomKey") ?: ""
        val timestamp = args.getLong("timestamp")
        val role = args.getString("role")
        // A missing role counts as not logged in, the same as GUEST.
        val loggedIn = role != null && role != "GUEST"
        val isUnBlock =
            TwicePreferences.loadBlockedChat(requireContext(), chatRoomKey).containsKey(userKey)

        val actions = arrayOf(if (isUnBlock) "차단 해제" else "차단하기", "신고하기")
        return AlertDialog.Builder(requireActivity())
            .setTitle(args.getString("title") ?: "")
            .setItems(actions) { _, which ->
                when {
                    // This is checked first, so a viewer who isn't logged in gets the login prompt
                    // whichever item was tapped.
                    !loggedIn -> rxEventBus.post(LiveChatEvent.NeedLogin)
                    // The isUnBlock flag rides on the event, so the receiver knows whether to undo
                    // the block or add one.
                    which == 0 -> rxEventBus.post(
                        LiveChatEvent.BlockChat(userKey, username, chatRoomKey, timestamp, isUnBlock)
                    )
                    else -> TwiceChatReportDialogFragment().also { it.arguments = Bundle(args) }
                        .show(parentFragmentManager, "TwiceChatReportDialogFragment")
                }
            }
            .setNegativeButton("취소") { _, _ -> }
            .create()
    }
}
