/*
 * Shows a modal confirmation dialog for reporting one chat message, built from the fragment's
 * arguments. Confirming posts a ReportChat event on the injected RxEventBus and closes the dialog,
 * while cancelling only closes it. Nothing is returned to the caller directly, so the code that
 * handles the report must subscribe to LiveChatEvent.ReportChat on the bus.
 */
package kr.co.braterex.twice.ui.live.chat.report

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kr.co.braterex.twice.R
import kr.co.braterex.twice.databinding.DialogTwiceChatReportBinding
import kr.co.braterex.twice.util.rx.event.LiveChatEvent
import kr.co.braterex.twice.util.rx.event.RxEventBus

@AndroidEntryPoint(DialogFragment::class)
class TwiceChatReportDialogFragment : Hilt_TwiceChatReportDialogFragment() {

    @Inject
    lateinit var rxEventBus: RxEventBus

    private lateinit var binding: DialogTwiceChatReportBinding

    /**
     * The dialog is built only while the fragment is attached to an activity; otherwise this
     * throws. Each missing argument falls back to an empty string, or to 0L for the timestamp, so
     * the posted event never holds null fields.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            val title = arguments?.getString("title") ?: ""
            val userKey = arguments?.getString("userKey") ?: ""
            val chatKey = arguments?.getString("chatKey") ?: ""
            val username = arguments?.getString("username") ?: ""
            val chatRoomKey = arguments?.getString("chatRoomKey") ?: ""
            val timestamp = arguments?.getLong("timestamp") ?: 0L

            val builder = AlertDialog.Builder(it, R.style.Theme_MaterialComponents_Light_Dialog_Alert)
            val inflater = requireActivity().layoutInflater

            // binding is assigned only here, so its views cannot be used before onCreateDialog has
            // run.
            binding = DialogTwiceChatReportBinding.inflate(inflater)

            binding.cancelButton.setOnClickListener {
                dismiss()
            }

            binding.applyButton.setOnClickListener {
                // The arguments are positional and use the values read when the dialog was
                // created: chatKey, username, userKey, chatRoomKey, then timestamp.
                rxEventBus.post(LiveChatEvent.ReportChat(
                    chatKey,
                    username,
                    userKey,
                    chatRoomKey,
                    timestamp
                ))
                dismiss()
            }

            // Back and outside touches cannot close the dialog, so it closes only through the two
            // buttons. DialogFragment applies its own flag to the dialog, so both are set.
            isCancelable = false
            builder.setView(binding.root)
                .setCancelable(false)
                .create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
