/*
 * A floating window view that shows the service's ExoPlayer in a StyledPlayerView with a separate
 * PlayerControlView. It inflates its layout into itself at construction, then wires the pip and
 * close buttons to detach the player and send BACK_TO_ACTIVITY or CLOSE to VodService. It also
 * makes the player view draggable. While attached, each confirmed single tap toggles the controls;
 * VodService calls setPlayer and removePlayer to connect and disconnect the shared player.
 */
package kr.co.braterex.twice.ui.vod.service

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.appcompat.widget.AppCompatImageButton
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.StyledPlayerView
import io.reactivex.rxkotlin.addTo
import kr.co.braterex.twice.R
import kr.co.braterex.twice.ui.window.StandOutWindow
import kr.co.braterex.twice.ui.window.ui.Window
import kr.co.braterex.twice.util.rx.event.WindowGestureEvent

/**
 * Lint is silenced because the constructor takes a StandOutWindow rather than a plain Context.
 */
@SuppressLint("ViewConstructor")
class VodWindow @JvmOverloads constructor(
    context: StandOutWindow,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : Window(context, attrs, defStyleAttr) {

    init {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.twice_window_vod, this)
        // This must follow inflate, since createView looks up the children that inflate adds.
        createView()
    }

    private fun createView() {
        findViewById<PlayerControlView>(R.id.twice_window_vod_player_control).run {
            show()
        }
        findViewById<AppCompatImageButton>(R.id.twice_window_controller_pip).run {
            setOnClickListener {
                // The view drops the player before the service is asked to return to the activity.
                removePlayer()
                VodService.backToActivity(this@VodWindow.context)
            }
        }

        findViewById<AppCompatImageButton>(R.id.twice_window_controller_close).run {
            setOnClickListener {
                // The CLOSE action also makes the service call removePlayer, and setting null a
                // second time does no harm.
                removePlayer()
                VodService.closeWindow(this@VodWindow.context)
            }
        }

        // The player view doubles as the drag handle for moving the window.
        setMoveTouchEvent(findViewById(R.id.twiceWindowVodPlayerView))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Subscribed on each attach and collected in the inherited disposable; every confirmed tap
        // flips the controls between shown and hidden.
        rxEvent.setEvent(WindowGestureEvent.WindowSingleTapConfirmed::class.java)
            .subscribe {
                findViewById<PlayerControlView>(R.id.twice_window_vod_player_control).run {
                    if (isVisible) {
                        hide()
                    } else {
                        show()
                    }
                }
            }
            .addTo(disposable)
    }

    /**
     * Both views get the same player, and the controls are shown at once so the user sees them on
     * open.
     */
    fun setPlayer(exoPlayer: ExoPlayer) {
        findViewById<StyledPlayerView>(R.id.twiceWindowVodPlayerView).run {
            setPlayer(exoPlayer)
        }
        findViewById<PlayerControlView>(R.id.twice_window_vod_player_control).run {
            setPlayer(exoPlayer)
            show()
        }
    }

    /**
     * Only the views let go of the player; the service's onDestroy releases the player itself.
     */
    fun removePlayer() {
        findViewById<StyledPlayerView>(R.id.twiceWindowVodPlayerView).run {
            setPlayer(null)
        }
        findViewById<PlayerControlView>(R.id.twice_window_vod_player_control).run {
            setPlayer(null)
        }
    }
}
