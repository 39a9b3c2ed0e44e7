/*
 * Robolectric tests that open the live player from a dorvira deep link and the VOD player from
 * Twice.vodWithUrl, then run the same float-and-return scenario on each. Each test waits until its
 * activity and service are up and hands the service's ExoPlayer to floatAndBack. floatAndBack
 * checks that the player sits first in the activity's StyledPlayerView and that pip moves it into
 * an overlay window. It then checks that a tap toggles the controls, a drag moves the window, the
 * window's pip button gives the player back to the activity, and close removes the window.
 * StubServer runs for the whole class, and leave() backs out after each test until neither service
 * is running.
 */
package kr.co.braterex.twice.ui.window

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.StyledPlayerView
import kr.co.braterex.twice.R
import kr.co.braterex.twice.net.TwiceServer
import kr.co.braterex.twice.open.Twice
import kr.co.braterex.twice.stub.StubServer
import kr.co.braterex.twice.ui.live.LiveActivity
import kr.co.braterex.twice.ui.live.service.LiveService
import kr.co.braterex.twice.ui.vod.TwiceVodActivity
import kr.co.braterex.twice.ui.vod.service.VodService
import kr.co.dorvira.EliveActivity
import kr.co.dorvira.start.TwiceHost
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.BeforeClass
import org.junit.Test
import kr.co.dorvira.start.TwiceRunner
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(TwiceRunner::class)
class FloatingWindowTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = StubServer.start()
        @AfterClass @JvmStatic fun stop() = StubServer.stop()
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so every test gets its own TwiceHost and log.
     */
    private val host = TwiceHost()


    @After
    fun leave() {
        // A LiveActivity gets a second back press, the same pair of presses liveResults in
        // EliveActivityTest uses before waiting for EliveActivity to be on top again.
        host.top?.run { onBackPressed(); if (this is LiveActivity) onBackPressed() }
        // Waiting for both services to be gone keeps a service left by one test from being found
        // by host.service in the next.
        host.pump(1000) { host.service(LiveService::class.java) == null && host.service(VodService::class.java) == null }
    }

    @Test
    fun liveWindow() {
        // The path segments are partner "dorvira", schedule 1001, ticket "TICKET-MINJI" and user
        // "minji", in the order ELiveConnectInfo reads them in EliveActivityTest.connectInfo.
        host.launch(Intent(app, EliveActivity::class.java).setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("dorvira://elive/dorvira/1001/TICKET-MINJI/minji")))
        // The wait covers the service as well as the activity, because floatAndBack takes its
        // player from LiveService.
        host.pump(8000) { host.top is LiveActivity && host.service(LiveService::class.java) != null }
        // If the pump gave up before the service appeared, the !! fails the test here with a
        // NullPointerException.
        val service = host.service(LiveService::class.java)!!
        floatAndBack(host.top!!, service, service.exoPlayer.player, R.id.livePip, R.id.twiceLivePlayer,
            R.id.twice_window_live_player, R.id.twice_window_player_control)
    }

    @Test
    fun vodWindow() {
        // A bare AppCompatActivity built by Robolectric serves as the caller, as an outside app's
        // screen would.
        val caller = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        Twice.vodWithUrl(caller, "1부", "${TwiceServer.baseUrl}vod/old-5001/manifest.mpd")
        host.pump(5000) { host.top is TwiceVodActivity && host.service(VodService::class.java) != null }
        val service = host.service(VodService::class.java)!!
        floatAndBack(host.top!!, service, service.exoPlayer.player, R.id.vodPip, R.id.twiceVodPlayer,
            R.id.twiceWindowVodPlayerView, R.id.twice_window_vod_player_control)
    }

    /**
     * Takes resource ids for the pip button and player view on the activity, plus the player view
     * and control view inside the floating window, so live and VOD share one scenario.
     */
    private fun floatAndBack(screen: Activity, service: StandOutWindow, player: ExoPlayer, pip: Int, screenPlayer: Int, windowPlayer: Int, controls: Int) {
        // The same window view is reused for both floats in this scenario; whether it has a parent
        // tells if it is currently attached.
        val window = service.window
        fun playerOnScreen() = screen.findViewById<StyledPlayerView>(screenPlayer).player
        host.pump { playerOnScreen() != null }
        assertSame(player, playerOnScreen())

        screen.findViewById<View>(pip).performClick()
        host.pump { window.parent != null && host.log.last() == "홈 화면" }
        assertEquals("홈 화면", host.log.last())
        // CREATED means the activity has been stopped, as when the user goes home, not destroyed.
        assertEquals(Lifecycle.State.CREATED, (screen as LifecycleOwner).lifecycle.currentState)
        val params = window.layoutParams as WindowManager.LayoutParams
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type)
        assertSame(player, window.findViewById<StyledPlayerView>(windowPlayer).player)

        val surface = window.findViewById<View>(windowPlayer)
        val control = window.findViewById<PlayerControlView>(controls)
        // The tap is checked as a change from the current visibility, so it passes whether the
        // controls start shown or hidden.
        val shown = control.isVisible
        touch(surface, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(surface, MotionEvent.ACTION_UP, 100f, 100f)
        // Advancing the main looper by 400 ms lets any delayed tap handling run before visibility
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertNotEquals(shown, control.isVisible)

        // The drag goes from (100, 100) to (160, 180), a move of (60, 80), so for example a window
        // at (0, 0) must end at (60, 80).
        val (x, y) = params.x to params.y
        touch(surface, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(surface, MotionEvent.ACTION_MOVE, 160f, 180f)
        touch(surface, MotionEvent.ACTION_UP, 160f, 180f)
        // layoutParams is read again rather than reusing params, in case the window swaps in a new
        // params object when it moves.
        val moved = window.layoutParams as WindowManager.LayoutParams
        assertEquals(x + 60 to y + 80, moved.x to moved.y)

        window.findViewById<View>(R.id.twice_window_controller_pip).performClick()
        host.pump { window.parent == null && playerOnScreen() != null }
        // The log names the activity class it returned to, for example "화면 복귀: LiveActivity".
        assertEquals("화면 복귀: ${screen.javaClass.simpleName}", host.log.last())
        assertSame(player, playerOnScreen())
        // After the return the window's player view is left without a player, so the player is not
        // bound to two views.
        assertNull(window.findViewById<StyledPlayerView>(windowPlayer).player)

        screen.findViewById<View>(pip).performClick()
        host.pump { window.parent != null }
        window.findViewById<View>(R.id.twice_window_controller_close).performClick()
        host.pump { window.parent == null }
        assertNull(window.parent)
        // Closing the window does not bring the activity back; the last log entry is still "홈 화면".
        assertEquals("홈 화면", host.log.last())
    }

    /**
     * Each event uses the current uptime as its own down time and event time, with no meta state,
     * and the coordinates are relative to the view since it is dispatched to the view directly.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }
}
