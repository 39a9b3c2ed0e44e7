/*
 * Shows a live video stream whose ExoPlayer comes from the activity-scoped LiveActivityViewModel,
 * and sends the controller's button presses to the activity as RxEventBus events. onCreateView
 * only inflates the bindings, and onResume installs every observer and listener. Each LiveData is
 * cleared of earlier observers before it is observed again, so repeated resumes do not stack
 * callbacks. Touches on the overlay view are split by pointer count: one pointer pans the zoomed
 * player or toggles the controls, and more go to the view model's scale listener, whose
 * scaleFactorData is applied back to the player view. A home-key signal from the activity unbinds
 * the player until the next delivery.
 */
package kr.co.braterex.twice.ui.live.player

import android.content.Intent
import android.content.pm.ActivityInfo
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

import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.PlayerControlView

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kr.co.braterex.twice.R
import kr.co.braterex.twice.databinding.LivePlayerFragmentBinding
import kr.co.braterex.twice.databinding.TwiceLiveControllerBinding
import kr.co.braterex.twice.ui.live.LiveActivityViewModel
import kr.co.braterex.twice.util.TwicePreferences
import kr.co.braterex.twice.util.rx.event.ActivityEvent
import kr.co.braterex.twice.util.rx.event.LiveControllerEvent
import kr.co.braterex.twice.util.rx.event.RxEventBus
import kr.co.braterex.twice.util.setScale

/**
 * Hilt generates the Hilt_LivePlayerFragment base class, which performs the field injection for
 * rxEventBus.
 */
@AndroidEntryPoint(androidx.fragment.app.Fragment::class)
class LivePlayerFragment : Hilt_LivePlayerFragment() {

    /**
     * Shared with the host activity, which supplies the player, chat visibility, streaming status
     * and the close and home-key signals.
     */
    private val activityViewModel: LiveActivityViewModel by activityViewModels()
    /**
     * Scoped to this fragment and holds the zoom state (scaleFactorData) and the pinch listener
     * that updates it.
     */
    private val viewModel: LivePlayerFragmentViewModel by viewModels()
    /**
     * Last player received from activityViewModel.player; it is null before the first delivery and
     * after removePlayer.
     */
    private var player: ExoPlayer? = null
    /** The one listener this fragment puts on the player, however often the player is delivered. */
    private val playerListener = PlayerListener(this)

    /**
     * Every controller button reports to the activity through this bus instead of calling it
     * directly.
     */
    @Inject
    lateinit var rxEventBus: RxEventBus

    private lateinit var binding: LivePlayerFragmentBinding
    /**
     * Bound to the custom controller layout that sits as the first child of twicePlayerControl.
     */
    private lateinit var controllerBinding: TwiceLiveControllerBinding


    // Pans the zoomed player, keeping it within the bounds allowed by the current scale
    private val touchGestureListener = object : GestureDetector.SimpleOnGestureListener() {
        // distanceX/Y are the previous position minus the current one, so they are negated to make
        // the view follow the finger. Scaling about the pivot extends the view by (scale - 1) *
        // pivot on each side, which sets the bounds: at scale 2 with pivotY 500, y is kept within
        // -500..500.
        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {

            // Panning does nothing until a player has been delivered.
            player?.let {
                var offsetY = binding.twiceLivePlayer.y + distanceY * -1
                var offsetX = binding.twiceLivePlayer.x + distanceX * -1

                // A missing scale counts as 1, and at exactly 1 the view is never moved.
                val scale = viewModel.scaleFactorData.value ?: 1f
                if (scale != 1f) {
                    if (scale > 1f) {
                        if (offsetY < (1 - scale) * binding.twiceLivePlayer.pivotY) {
                            offsetY = (1 - scale) * binding.twiceLivePlayer.pivotY
                        } else if (offsetY > (scale - 1) * binding.twiceLivePlayer.pivotY) {
                            offsetY = (scale - 1) * binding.twiceLivePlayer.pivotY
                        }
                        binding.twiceLivePlayer.y = offsetY

                        if (offsetX < (1 - scale) * binding.twiceLivePlayer.pivotX) {
                            offsetX = (1 - scale) * binding.twiceLivePlayer.pivotX
                        } else if (offsetX > (scale - 1) * binding.twiceLivePlayer.pivotX) {
                            offsetX = (scale - 1) * binding.twiceLivePlayer.pivotX
                        }
                        binding.twiceLivePlayer.x = offsetX
                    } else if (scale < 1f) {
                        if (offsetY > (1 - scale) * binding.twiceLivePlayer.pivotY) {
                            offsetY = (1 - scale) * binding.twiceLivePlayer.pivotY
                        } else if (offsetY < (scale - 1) * binding.twiceLivePlayer.pivotY) {
                            offsetY = (scale - 1) * binding.twiceLivePlayer.pivotY
                        }
                        binding.twiceLivePlayer.y = offsetY

                        if (offsetX > (1 - scale) * binding.twiceLivePlayer.pivotX) {
                            offsetX = (1 - scale) * binding.twiceLivePlayer.pivotX
                        } else if (offsetX < (scale - 1) * binding.twiceLivePlayer.pivotX) {
                            offsetX = (scale - 1) * binding.twiceLivePlayer.pivotX
                        }
                        binding.twiceLivePlayer.x = offsetX
                    }
                }
            }

            // The superclass returns false here, so the scroll is not reported as consumed.
            return super.onScroll(e1, e2, distanceX, distanceY)
        }

        // This fires only once the double-tap timeout has passed, so the controls are not toggled
        // during a double tap.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            if (binding.twicePlayerControl.isVisible) {
                binding.twicePlayerControl.hide()
            } else {
                binding.twicePlayerControl.show()
            }

            return super.onSingleTapConfirmed(e)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = LivePlayerFragmentBinding.inflate(inflater, container, false)
        // The binding relies on the controller layout being child 0 of the control view.
        controllerBinding = TwiceLiveControllerBinding.bind(binding.twicePlayerControl.getChildAt(0))
        // Tells the controller layout whether the activity currently follows the full sensor,
        // which it uses for its rotation button.
        controllerBinding.isFullSensor = (requireActivity().requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)
        return binding.root
    }

    /**
     * The lifecycle owner for every observer here is the fragment itself, and each block below
     * clears earlier observers before it adds a new one.
     */
    override fun onResume() {
        super.onResume()
        activatePlayer()
        initializeTouch()

        // Each resume observes again, so the previous resume's observers go first.
        viewModel.scaleFactorData.removeObservers(this)
        viewModel.scaleFactorData.observe(this) {
            binding.twiceLivePlayer.setScale(it)
        }

        // Fresh detectors are made on each resume, and the touch listener set below replaces the
        // previous one.
        val gestureDetector = GestureDetector(requireContext(), touchGestureListener)
        val scaleGestureDetector: ScaleGestureDetector = ScaleGestureDetector(requireContext(), viewModel.scaleGestureListener)

        // Single pointer pans or taps, multiple pointers zoom
        binding.twiceTouchView.setOnTouchListener { v, event ->
            if (event.pointerCount == 1) {
                gestureDetector.onTouchEvent(event)
            } else if (event.pointerCount > 1) {
                scaleGestureDetector.onTouchEvent(event)
            }

            // performClick keeps the accessibility click behaviour, because returning true
            // consumes every event and the views underneath receive none.
            if (event.action == MotionEvent.ACTION_UP) {
                v.performClick()
            }

            true
        }

        // Sets the icon right away from the current value, and the observer below keeps it updated
        // after that.
        controllerBinding.liveChat.run {
            if (activityViewModel.isChatVisible().value == true) {
                setImageResource(R.drawable.icon_top_chatting)
            } else {
                setImageResource(R.drawable.icon_top_chatting_stop)
            }
        }

        controllerBinding.liveReduce.setOnClickListener {
            rxEventBus.post(LiveControllerEvent.DoReduceEvent)
        }

        activityViewModel.isChatVisible().removeObservers(this)
        activityViewModel.isChatVisible().observe(this) { visible ->
            if (visible) {
                controllerBinding.liveChat.setImageResource(R.drawable.icon_top_chatting)
            } else {
                controllerBinding.liveChat.setImageResource(R.drawable.icon_top_chatting_stop)
            }
        }

        // A null value counts as hidden, so the first click shows the chat. postValue means the
        // icon changes on a later main-thread pass.
        controllerBinding.liveChat.setOnClickListener {
            if (activityViewModel.isChatVisible().value == true) {
                activityViewModel.isChatVisible().postValue(false)
            } else {
                activityViewModel.isChatVisible().postValue(true)
            }
        }

        // Picture-in-picture needs the overlay permission; ask for it first if missing
        controllerBinding.livePip.setOnClickListener {
            // Settings.canDrawOverlays exists only from API 23, so older releases go straight to
            // picture-in-picture.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(it.context)) {
                    val uri = Uri.parse("package:${it.context.packageName}")
                    val message = it.context.getString(R.string.message_pip)
                    // The dialog has an empty title and carries an intent that opens this
                    // package's overlay-permission screen.
                    rxEventBus.post(ActivityEvent.AlertDialog(
                        "",
                        message,
                        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri)
                    ))
                } else {
                    rxEventBus.post(LiveControllerEvent.DoPipEvent)
                }
            } else {
                rxEventBus.post(LiveControllerEvent.DoPipEvent)
            }
        }

        // The radio overlay is toggled here, and the activity is told on every press whichever way
        // it went.
        controllerBinding.liveRadio.setOnClickListener {
            if (binding.twiceRadio.isVisible) {
                binding.twiceRadio.isVisible = false
            } else {
                binding.twiceRadio.isVisible = true
            }
            rxEventBus.post(LiveControllerEvent.DoRadioEvent)
        }

        controllerBinding.liveLock.setOnClickListener {
            // The controls are hidden before locking so they do not stay on screen while locked.
            binding.twicePlayerControl.hide()
            rxEventBus.post(LiveControllerEvent.DoLockEvent)
        }

        controllerBinding.liveRotation.setOnClickListener {
            rxEventBus.post(LiveControllerEvent.ChangeRotation)
        }

        activityViewModel.playerClose.removeObservers(this)
        // This only pauses playback. The player stays bound to both views and keeps its listener.
        activityViewModel.playerClose.observe(this) {
            binding.twiceLivePlayer.player?.playWhenReady = false
        }

        activityViewModel.homeKeyListener.removeObservers(this)
        activityViewModel.homeKeyListener.observe(this) {
            if (it) {
                // The flag is reset so a later delivery of the same true value does not unbind the
                // player again.
                activityViewModel.homeKeyListener.postValue(false)
                removePlayer()
            }
        }
    }

    /**
     * A cached player is rebound at once so resuming shows video straight away. The observer below
     * then handles any later or replacement player.
     */
    private fun activatePlayer() {
        player?.let {
            binding.twiceLivePlayer.player = it
            binding.twicePlayerControl.player = it
            it.playWhenReady = true
        }

        activityViewModel.player.removeObservers(this)
        activityViewModel.player.observe(this) {
            player = it
            binding.twiceLivePlayer.player = it
            binding.twicePlayerControl.player = it
            // Each player delivered here gets this fragment's PlayerListener, once.
            binding.twiceLivePlayer.player?.addListener(playerListener)
            it.playWhenReady = true
            controllerBinding.liveCurrent.setImageResource(R.drawable.genplayer_live_playing)
        }

        activityViewModel.liveStreamingStatus.removeObservers(this)
        activityViewModel.liveStreamingStatus.observe(this) {
            // The camera-off overlay is shown whenever the stream is reported as not live.
            binding.camOffGroup.isVisible = !it
        }

        // Because this runs after the observer is registered, on resume the saved streaming status
        // decides the overlay until liveStreamingStatus emits again.
        binding.camOffGroup.isVisible = !TwicePreferences.loadStreamingStatus(requireContext())
    }

    private fun initializeTouch() {
        // A click on the control view's own area hides it, so a tap on the visible controls
        // dismisses them.
        binding.twicePlayerControl.setOnClickListener {
            (it as PlayerControlView).hide()
        }
    }

    /**
     * Only the references are cleared, and the player is neither paused nor released here. On the
     * next resume, activatePlayer finds player null and waits for activityViewModel.player to
     * deliver it again.
     */
    private fun removePlayer() {
        player = null
        binding.twiceLivePlayer.player = null
        binding.twicePlayerControl.player = null
    }

}
