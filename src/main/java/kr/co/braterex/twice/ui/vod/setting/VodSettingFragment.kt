package kr.co.braterex.twice.ui.vod.setting

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kr.co.braterex.twice.ui.vod.TwiceVodActivityViewModel
import kr.co.braterex.twice.util.rx.event.RxEventBus
import kr.co.braterex.twice.util.rx.event.VodSettingEvent

/** Playback speed picker; a pick posts VodSettingEvent.ChangeSpeed. */
@AndroidEntryPoint(DialogFragment::class)
class VodSettingFragment : Hilt_VodSettingFragment() {
    @Inject
    lateinit var rxEventBus: RxEventBus

    private val activityViewModel: TwiceVodActivityViewModel by activityViewModels()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val speeds = listOf(0.5f, 1.0f, 1.25f, 1.5f, 2.0f)
        val labels = speeds.map { if (it == 1f) "보통" else "${it}x" }.toTypedArray()
        return AlertDialog.Builder(requireContext())
            .setTitle("재생 속도")
            .setSingleChoiceItems(labels, speeds.indexOf(activityViewModel.speed.value ?: 1f)) { _, which ->
                rxEventBus.post(VodSettingEvent.ChangeSpeed(speeds[which]))
                dismiss()
            }
            .create()
    }
}
