/*
 * Checks that LiveService keeps the stream and its tokens alive while the live screen is in the
 * background, and what happens when the user comes back. The first test swaps RxJava's computation
 * scheduler for a TestScheduler, so the token refresh timer is advanced by hand while everything
 * else still runs through host.pump. leave() resets the plugins, so later tests get real
 * schedulers. The second test changes the stub's schedule status between leaving and returning,
 * and restores it in a finally block so the shared stub is left in its start state.
 */
package kr.co.braterex.twice.ui.live.service

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import kr.co.braterex.twice.open.TwicePlayerState
import kr.co.braterex.twice.stub.StubServer
import kr.co.braterex.twice.ui.live.LiveActivity
import kr.co.dorvira.EliveActivity
import kr.co.dorvira.start.TwiceHost
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import kr.co.dorvira.start.TwiceRunner
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(TwiceRunner::class)
class LiveServiceTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = StubServer.start()
        @AfterClass @JvmStatic fun stop() = StubServer.stop()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val host = TwiceHost()


    @After
    fun leave() {
        // Resets first, so the back presses and the service teardown run on the real scheduler.
        RxJavaPlugins.reset()
        // Two backs: the first only shows the exit confirmation, and the second leaves.
        host.top?.run { onBackPressed(); onBackPressed() }
        host.pump(1000) { host.service(LiveService::class.java) == null }
    }

    @Test
    fun homeKeyKeepsPlayingWhileTokensRefresh() {
        val clock = TestScheduler()
        // Installed before the launch, so the service's refresh timer is created on this clock.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        host.launch(Intent(app, EliveActivity::class.java).setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("dorvira://elive/dorvira/1001/TICKET-MINJI/minji")))
        val issued = StubServer.issued
        // The n-th token issued through refresh, counted from 1, or null if it has not been issued
        // yet.
        fun refreshed(n: Int) = issued.filter { it.via == "refresh" }.getOrNull(n - 1)
        // One refresh happens at start-up, before the clock is advanced at all.
        host.pump(8000) { host.top is LiveActivity && refreshed(1) != null }
        val service = host.service(LiveService::class.java)!!
        val token = service.token
        // The service's token object is updated in place, so the same reference is polled until it
        // holds the first refresh's access token.
        host.pump { token.accessToken == refreshed(1)?.accessToken }
        val first = refreshed(1)!!
        // The refreshed token replaced the one issued by the check.
        assertNotEquals(issued.first { it.via == "check" }.accessToken, token.accessToken)
        assertEquals(listOf(first.accessToken, first.chattingToken, first.wmsAuthToken),
            listOf(token.accessToken, token.chattingToken, token.wmsToken))

        host.launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        // Going to the home screen puts the service in the foreground with a notification.
        host.pump { shadowOf(service).lastForegroundNotification != null }
        val notification = shadowOf(service).lastForegroundNotification!!
        // That notification is the only one posted.
        assertSame(notification, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single())
        assertEquals("봄맞이 특가 라이브", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertSame(service, host.service(LiveService::class.java))
        // The same service keeps running, and its player still wants to play.
        assertTrue(service.exoPlayer.player.playWhenReady)

        // Advancing the test clock by 54 minutes triggers exactly one more refresh, and the
        // service's token then holds that refresh's WMS token.
        clock.advanceTimeBy(54, TimeUnit.MINUTES)
        host.pump { token.accessToken == refreshed(2)?.accessToken }
        assertEquals(2, StubServer.refreshCount)
        assertEquals(refreshed(2)!!.wmsAuthToken, token.wmsToken)

        // The notification's content intent brings the screen back, which the host logs as a
        // return to LiveActivity.
        notification.contentIntent.send()
        host.pump { host.log.last() == "화면 복귀: LiveActivity" }
        assertEquals("화면 복귀: LiveActivity", host.log.last())
    }

    @Test
    fun comingBackAfterTheBroadcastEndedFinishes() {
        host.launch(Intent(app, EliveActivity::class.java).setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("dorvira://elive/dorvira/1001/TICKET-MINJI/minji")))
        host.pump(8000) { host.top is LiveActivity }
        val live = host.top!!
        host.launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        // The stub reports the broadcast as ended before the screen is reopened.
        StubServer.setScheduleStatus(1001, "END")
        try {
            host.launch(Intent(app, LiveActivity::class.java))
            // Returning to LiveActivity finishes the screen that was left, with PLAYER_FINISH as
            // its result.
            host.pump(5000) { live.isFinishing }
            assertEquals(TwicePlayerState.PLAYER_FINISH.value, shadowOf(live).resultCode)
        } finally {
            // Restores the status even if the assertion fails, since the stub is shared by the
            // whole class.
            StubServer.setScheduleStatus(1001, "START")
        }
    }
}
