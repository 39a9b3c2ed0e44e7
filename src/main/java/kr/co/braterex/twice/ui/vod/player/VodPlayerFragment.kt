/*
 * Shows a video whose ExoPlayer lives in the activity-scoped TwiceVodActivityViewModel, with a
 * custom control bar and a touch overlay for panning and pinch zoom. On every resume it reattaches
 * the current player, removes and re-adds its LiveData observers, and wires the control buttons so
 * that most presses are posted as events on the injected RxEventBus. One-finger touches go to a
 * GestureDetector that pans the scaled view within limits set by the fragment view model's
 * scaleFactorData, and multi-finger touches go to that view model's scaleGestureListener. The
 * playback position is saved in onDestroyView and sought back when the next player arrives at
 * position zero.
 */
package kr.co.braterex.twice.ui.vod.player

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.util.Util
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlin.math.roundToInt
import kr.co.braterex.twice.R
import kr.co.braterex.twice.databinding.TwiceVodControllerBinding
import kr.co.braterex.twice.databinding.VodPlayerFragmentBinding
import kr.co.braterex.twice.ui.vod.TwiceVodActivityViewModel
import kr.co.braterex.twice.util.rx.event.ActivityEvent
import kr.co.braterex.twice.util.rx.event.RxEventBus
import kr.co.braterex.twice.util.rx.event.VodControllerEvent
import kr.co.braterex.twice.util.setScale

@AndroidEntryPoint(Fragment::class)
class VodPlayerFragment : Hilt_VodPlayerFragment() {

    @Inject
    lateinit var rxEventBus: RxEventBus

    /**
     * Assigned in onCreateView, so it is only usable from then until the view is destroyed.
     */
    private lateinit var binding: VodPlayerFragmentBinding

    private lateinit var controllerBinding: TwiceVodControllerBinding

    private val viewModel: VodPlayerFragmentViewModel by viewModels()

    internal val activityViewModel: TwiceVodActivityViewModel by activityViewModels()

    /**
     * Null until the activity view model's player LiveData delivers one, and cleared again by
     * removePlayer.
     */
    internal var player: ExoPlayer? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = VodPlayerFragmentBinding.inflate(inflater, container, false)
        // The controller's own layout is the first child of the PlayerControlView, so it is bound
        // from there rather than inflated.
        controllerBinding = TwiceVodControllerBinding.bind(binding.twicePlayerControl.getChildAt(0))
        controllerBinding.setIsFullSensor(requireActivity().requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)
        return binding.root
    }

    /**
     * Handles only one-pointer events, since the touch listener in onResume routes multi-pointer
     * events to the scale detector.
     */
    private val touchGestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(
            e1: MotionEvent,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            player?.let {
                // With no value the scale counts as unscaled (1f), and no panning happens.
                val scale = viewModel.scaleFactorData.value ?: 1f
                /**
                 * 확대 축소 시 그리고 현재 이동할 y, x
                 */
                binding.twiceVodPlayer.let { playerView ->
                    var y = playerView.y + (-distanceY)
                    var x = playerView.x + (-distanceX)

                    // At scale exactly 1 the position is never changed, so an unzoomed view cannot
                    // be dragged.
                    if (scale != 1f) {
                        // The view may shift by at most pivot*(scale-1) either way; for example,
                        // with pivotY 500 and scale 1.5, y is clamped to the range -250..250.
                        if (scale > 1f) {
                            // 화면이 확대 되었다면
                            y = if (y < playerView.pivotY * (1 - scale)) {
                                // 이동될 y축이 보다 작은 경우
                                playerView.pivotY * (1 - scale)
                            } else if (y > playerView.pivotY * (scale - 1)) {
                                //이동될 y축이 큰 경우
                                playerView.pivotY * (scale - 1)
                            } else y
                            playerView.y = y

                            // x is clamped in the same way around pivotX.
                            x = if (x < playerView.pivotX * (1 - scale)) {
                                // 이동될 x축이 보다 작은 경우
                                playerView.pivotX * (1 - scale)
                            } else if (x > playerView.pivotX * (scale - 1)) {
                                //이동될 x축이 큰 경우
                                playerView.pivotX * (scale - 1)
                            } else x
                            playerView.x = x
                        } else if (scale < 1f) {
                            // 화면이 축소 되었다면
                            y = if (y > playerView.pivotY * (1 - scale)) {
                                //이동될 y축이 큰 경우
                                playerView.pivotY * (1 - scale)
                            } else if (y < playerView.pivotY * (scale - 1)) {
                                // 이동될 y축이 보다 작은 경우
                                playerView.pivotY * (scale - 1)
                            } else y
                            playerView.y = y

                            // When zoomed out, (1-scale) is the upper bound and (scale-1) the
                            // lower; for example, with pivotX 400 and scale 0.5, x stays within
                            // -200..200.
                            x = if (x > playerView.pivotX * (1 - scale)) {
                                //이동될 x축이 큰 경우
                                playerView.pivotX * (1 - scale)
                            } else if (x < playerView.pivotX * (scale - 1)) {
                                // 이동될 x축이 보다 작은 경우
                                playerView.pivotX * (scale - 1)
                            } else x
                            playerView.x = x
                        }
                    }
                }
            }
            // The scroll is not reported as consumed, but the touch listener returns true for
            // every event anyway.
            return super.onScroll(e1, e2, distanceX, distanceY)
        }

        // A confirmed single tap toggles the control bar.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            if (binding.twicePlayerControl.isVisible) binding.twicePlayerControl.hide()
            else binding.twicePlayerControl.show()

            return super.onSingleTapConfirmed(e)
        }
    }

    private fun isVertical(fragment: Fragment) =
        fragment.resources?.configuration?.orientation == Configuration.ORIENTATION_PORTRAIT

    override fun onResume() {
        super.onResume()
        // Runs first so that the player is attached before the listeners below use it.
        activatePlayer()

        initializeTouch()
        initializeVolumeAndBrightness()
        initView()

        // Each resume observes again, so the previous resume's observers go first.
        activityViewModel.isVodChatUi.removeObservers(this)
        // The chat button is selected when the chat UI is off, so selection means chat hidden.
        activityViewModel.isVodChatUi.observe(this) {
            controllerBinding.vodChat.isSelected = !it
        }

        viewModel.scaleFactorData.removeObservers(this)
        viewModel.scaleFactorData.observe(this) { scaleFactor ->
            binding.twiceVodPlayer.setScale(scaleFactor)
        }

        // New detectors are built on each resume and captured by the listener set just below.
        val gestureDetector = GestureDetector(requireContext(), touchGestureListener)
        val scaleDetector = ScaleGestureDetector(requireContext(), viewModel.scaleGestureListener)

        // Exactly one pointer pans, and more than one pointer scales; returning true consumes
        // every event so the views beneath never see it.
        binding.twiceTouchView.setOnTouchListener { v, event ->
            if (event.pointerCount == 1) gestureDetector.onTouchEvent(event)
            else if (event.pointerCount > 1) scaleDetector.onTouchEvent(event)

            // performClick on release keeps the custom touch handling visible to accessibility
            // services.
            if (event.action == MotionEvent.ACTION_UP) v.performClick()
            return@setOnTouchListener true
        }

        // Flips the selection and posts the chat visibility as the opposite of the new selection.
        controllerBinding.vodChat.setOnClickListener {
            if (it is AppCompatImageButton) {
                it.isSelected = !it.isSelected
                rxEventBus.post(VodControllerEvent.VodChatVisible(!it.isSelected))
            }
        }
        controllerBinding.vodPip.setOnClickListener {
            // From Android M onwards, drawing overlays needs permission, so without it an alert
            // carrying an intent to this package's overlay settings page is posted instead of the
            // PiP event.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(it.context)) {
                    val uri = Uri.parse("package:${it.context.packageName}")
                    rxEventBus.post(ActivityEvent.AlertDialog(
                        "",
                        it.context.getString(R.string.message_pip),
                        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri)
                    ))
                } else {
                    rxEventBus.post(VodControllerEvent.DoPipEvent)
                }
            } else rxEventBus.post(VodControllerEvent.DoPipEvent)
        }
        // Toggles the radio overlay, keeps isRadioState in step so initView can restore it, and
        // then notifies other components.
        controllerBinding.vodRadio.setOnClickListener {
            if (binding.twiceRadio.isVisible) {
                activityViewModel.isRadioState.value = false
                binding.twiceRadio.visibility = View.GONE
            } else {
                activityViewModel.isRadioState.value = true
                binding.twiceRadio.visibility = View.VISIBLE
            }
            rxEventBus.post(VodControllerEvent.DoRadioEvent)
        }
        // Hides the controls before locking, so they are not left on screen while locked.
        controllerBinding.vodLock.setOnClickListener {
            binding.twicePlayerControl.hide()
            rxEventBus.post(VodControllerEvent.DoLockEvent)
        }
        controllerBinding.vodSetting.setOnClickListener {
            rxEventBus.post(VodControllerEvent.ShowSetting)
        }
        controllerBinding.vodRotation.setOnClickListener {
            rxEventBus.post(VodControllerEvent.ChangeRotation)
        }

        activityViewModel.playerClose.removeObservers(this)
        // Only pauses playback; the player stays attached.
        activityViewModel.playerClose.observe(this) {
            binding.twiceVodPlayer.player?.playWhenReady = false
        }
        activityViewModel.homeKeyListener.removeObservers(this)
        // The flag is reset to false so that re-observing on the next resume, which redelivers the
        // latest value, does not detach the player again.
        activityViewModel.homeKeyListener.observe(this) { listener ->
            if (listener) {
                activityViewModel.homeKeyListener.postValue(false)
                removePlayer()
            }
        }
    }

    /** Follows the player's state into uiPlayerState. */
    private val analyticsListener = object : AnalyticsListener {
        // STATE_IDLE is not mapped, so uiPlayerState keeps its previous value when the player goes
        // idle.
        override fun onPlaybackStateChanged(eventTime: AnalyticsListener.EventTime, state: Int) {

            when (state) {
                Player.STATE_READY -> {
                    activityViewModel.uiPlayerState.value = PlayerState.STATE_READY
                }
                Player.STATE_BUFFERING -> {
                    activityViewModel.uiPlayerState.value = PlayerState.STATE_BUFFERING
                }
                Player.STATE_ENDED -> {
                    activityViewModel.uiPlayerState.value = PlayerState.STATE_ENDED
                }
            }
        }
    }

    private fun activatePlayer() {
        // If a player is already held, it is reattached and resumed at once, before the LiveData
        // observer delivers anything.
        player?.let {
            binding.twiceVodPlayer.player = it
            binding.twicePlayerControl.player = it
            it.playWhenReady = true
        }
        activityViewModel.player.removeObservers(this)
        activityViewModel.player.observe(this) {
            player = it
            if (player != null) {
                // Playback speed comes from the activity view model, with 1f as the fallback when
                // none is set.
                player!!.playbackParameters = PlaybackParameters(activityViewModel.speed.value ?: 1f)
            }
            // Only the new player gets the analytics listener, one per fragment: the same player
            // re-observed on each resume does not collect duplicate listeners.
            if (activityViewModel.isNewPlayer) player?.addAnalyticsListener(analyticsListener)
            binding.twiceVodPlayer.player = it
            binding.twicePlayerControl.player = it
            // A saved position is applied only when the player is still at 0, and it is cleared
            // afterwards so a later delivery does not seek back again.
            if (activityViewModel.playerPosition != 0L && it.currentPosition == 0L) {
                it.seekTo(activityViewModel.playerPosition)
                activityViewModel.playerPosition = 0
            }
            it.playWhenReady = true
        }
    }

    override fun onDestroyView() {
        // Saves where playback stopped so the next player observation can seek there; 0 is stored
        // when there is no player.
        activityViewModel.playerPosition =
            binding.twiceVodPlayer.player?.currentPosition ?: 0
        super.onDestroyView()
    }

    private fun initView() {
        // The chat button is shown only in landscape.
        if (isVertical(this)) {
            controllerBinding.vodChat.visibility = View.GONE
        } else {
            controllerBinding.vodChat.visibility = View.VISIBLE
        }

        // A null radio state counts as off.
        if (activityViewModel.isRadioState.value == true) binding.twiceRadio.visibility = View.VISIBLE
        else binding.twiceRadio.visibility = View.GONE
    }

    private fun initializeTouch() {
        // A click on the control view itself hides it.
        binding.twicePlayerControl.setOnClickListener { if (it is PlayerControlView) it.hide() }
    }

    private fun initializeVolumeAndBrightness() {
    }

    private fun setTopMargin(view: View, margin: Int) {
        (view.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = margin
        // Reassigning the layout params requests a new layout so that the changed margin takes
        // effect.
        view.layoutParams = view.layoutParams as? ViewGroup.MarginLayoutParams
    }

    /**
     * 볼륨 조작
     */
    private fun setVolume(context: Context, volValue: Int) {
        // Does nothing without a player, because the stream type comes from the player's audio
        // usage.
        player?.let {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // volValue is a percentage; with a maximum of 15 and volValue 50, 50*15/100 gives 7.5,
            // which rounds to 8 steps.
            val maximumSoundLevelMultipliedVolValue: Float =
                volValue * audioManager.getStreamMaxVolume(Util.getStreamTypeForAudioUsage(it.audioAttributes.usage)) / 100.toFloat()
            // Flags of 0 change the volume without showing the system volume UI.
            audioManager.setStreamVolume(Util.getStreamTypeForAudioUsage(it.audioAttributes.usage), maximumSoundLevelMultipliedVolValue.roundToInt(), 0)
        }
    }

    private fun getVolume(context: Context): Float {
        // Returns the current level as a percentage of the stream maximum; for example, 5 of 15
        // gives about 33.3.
        player?.let {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val maximumSoundLevel: Int =
                audioManager.getStreamMaxVolume(Util.getStreamTypeForAudioUsage(it.audioAttributes.usage))
            val currentSoundLevel: Int =
                audioManager.getStreamVolume(Util.getStreamTypeForAudioUsage(it.audioAttributes.usage))
            return currentSoundLevel.toFloat() / maximumSoundLevel * 100f
        }
        // Without a player the volume reads as 0.
        return 0f
    }

    private fun getSystemBrightness(context: Context): Float {
        // The system brightness of 0..255 becomes a percentage, so 128 gives about 50.2; a missing
        // setting reads as 0.
        val brightness = Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 0)
        return brightness / 255f * 100
    }

    private fun removePlayer() {
        // Detaches the player from both views and drops the reference; the player is not released
        // or stopped here.
        player = null
        binding.twiceVodPlayer.player = null
        binding.twicePlayerControl.player = null
    }

}
