/*
 * A floating player window that inflates its own layout, wires its controller buttons and shows an
 * ExoPlayer handed in through setPlayer. removePlayer detaches that player from both views before
 * the window goes back to the activity or is closed through LiveService. While attached, it
 * listens on the base window's event stream. A confirmed single tap toggles the controller. A
 * streaming-status event is saved to preferences and shows or hides the camera-off overlay.
 */
package kr.co.braterex.twice.ui.live.service

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater

import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.Group
import androidx.core.view.isGone

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.StyledPlayerView

import io.reactivex.rxkotlin.addTo

import kr.co.braterex.twice.R
import kr.co.braterex.twice.ui.window.StandOutWindow
import kr.co.braterex.twice.ui.window.ui.Window
import kr.co.braterex.twice.util.TwicePreferences
import kr.co.braterex.twice.util.rx.applySchedulers
import kr.co.braterex.twice.util.rx.event.LiveServiceEvent
import kr.co.braterex.twice.util.rx.event.WindowGestureEvent

class LiveWindow @JvmOverloads constructor(
    context: StandOutWindow, attrs: AttributeSet? = null, defStyleAttr: Int = 0
): Window(context, attrs, defStyleAttr) {

    // Declared before init so the delegates exist when createView() runs
    private val pipButton by lazy {
        findViewById<AppCompatImageButton>(R.id.twice_window_controller_pip)
    }

    private val controlView by lazy {
        findViewById<PlayerControlView>(R.id.twice_window_player_control)
    }

    private val closeButton by lazy {
        findViewById<AppCompatImageButton>(R.id.twice_window_controller_close)
    }

    private val playerView by lazy {
        findViewById<StyledPlayerView>(R.id.twice_window_live_player)
    }

    private val camOffGroup by lazy {
        findViewById<Group>(R.id.cam_off_group)
    }

    /**
     * Inflation must come before createView, because the lazy lookups there search this view's
     * children and would find nothing in an empty view.
     */
    init {
        val inflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.twice_window_live, this)
        createView()
    }

    private fun createView() {
        controlView.show()

        // Both buttons detach the player from this window's views before handing control to
        // LiveService.
        pipButton.setOnClickListener {
            this@LiveWindow.removePlayer()
            LiveService.backToActivity(this@LiveWindow.context)
        }

        closeButton.setOnClickListener {
            this@LiveWindow.removePlayer()
            LiveService.closeWindow(this@LiveWindow.context)
        }

        this@LiveWindow.setMoveTouchEvent(playerView)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Subscriptions are made again on every attach and kept in the base class's disposable.
        getRxEvent().setEvent(WindowGestureEvent.WindowSingleTapConfirmed::class.java).subscribe {
            if(controlView.isVisible) controlView.hide() else controlView.show()
        }.addTo(disposable)

        getRxEvent().setEvent(LiveServiceEvent.StreamingStatus::class.java)
            .compose(applySchedulers())
            .subscribe({
                // Saved so that a later setPlayer can restore the overlay: a started stream hides
                // the camera-off group, and a stopped one shows it.
                TwicePreferences.saveStreamingStatus(this@LiveWindow.context, it.isStart)
                camOffGroup.isGone = it.isStart
            }, {
                // errors are ignored
            }).addTo(disposable)
    }

    fun setPlayer(exoPlayer: ExoPlayer) {
        playerView.player = exoPlayer
        controlView.player = exoPlayer
        controlView.show()

        // Restores the overlay from the last saved status; for example, a saved true leaves the
        // camera-off group hidden.
        camOffGroup.isGone = TwicePreferences.loadStreamingStatus(context)
    }

    fun removePlayer() {
        playerView.player = null
        controlView.player = null
    }
}
