/*
 * Drives the VOD screen under Robolectric. Tests open TwiceVodActivity through Twice.vod or
 * Twice.vodWithUrls from a bare caller activity. They then read the view model, the VodService
 * player and the texts under views. The vod, vm and player getters are looked up again on each
 * use, so after a rotation they refer to the new activity and the same service. leave() backs out
 * once and waits for VodService to stop. chatCutAtPosition runs the view model on its own to show
 * which recorded chats a playback position reveals.
 */
package kr.co.braterex.twice.ui.vod

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.View
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.ui.StyledPlayerView
import kr.co.braterex.twice.R
import kr.co.braterex.twice.open.Twice
import kr.co.braterex.twice.stub.StubServer
import kr.co.braterex.twice.net.TwiceServer
import kr.co.braterex.twice.ui.player.ChatData
import kr.co.braterex.twice.ui.vod.player.PlayerState
import kr.co.braterex.twice.ui.vod.service.VodService
import kr.co.braterex.twice.util.TwicePreferences
import kr.co.dorvira.start.TwiceHost
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import kr.co.dorvira.start.TwiceRunner
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

@RunWith(TwiceRunner::class)
class VodScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = StubServer.start()
        @AfterClass @JvmStatic fun stop() = StubServer.stop()
    }

    private val host = TwiceHost()
    /**
     * A set-up ComponentActivity used only as the context that starts the VOD screen.
     */
    private val caller = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    /**
     * A getter, not a stored value, so it follows the activity through recreation.
     */
    private val vod get() = host.top as TwiceVodActivity
    private val vm get() = ViewModelProvider(vod)[TwiceVodActivityViewModel::class.java]
    private val player get() = host.service(VodService::class.java)!!.exoPlayer.player
    private fun <T : View> v(id: Int) = vod.findViewById<T>(id)
    private fun shown(id: Int) = host.texts(v<View>(id))
    private fun click(id: Int) { v<View>(id).performClick(); host.pump(300) }

    private fun open(): TwiceVodActivity {
        // Any error reported through the callback fails the test at once.
        Twice.vod(caller, "dorvira", 1003L, "TICKET-MINJI", "민지") { r, m -> throw AssertionError("$r $m") }
        host.pump(3000) { host.top is TwiceVodActivity }
        // Ready means the chat state is Chat and playbackState is 3, ExoPlayer's STATE_READY.
        host.pump(3000) { vm.chatState.value == VodChatState.Chat && player.playbackState == 3 }
        return vod
    }

    @After
    fun leave() {
        (host.top as? TwiceVodActivity)?.onBackPressed()
        host.pump(1000) { host.service(VodService::class.java) == null }
    }

    @Test
    fun listAndSelect() {
        open()
        // Each list row shows the title, the channel and the air time, and two parts are listed.
        assertEquals(listOf("겨울 결산 라이브 1부", "도르비라", "2024-12-20 20:00", "겨울 결산 라이브 2부", "도르비라", "2024-12-20 20:50"), shown(R.id.vodList))
        // The header describes the first part until another one is chosen.
        assertEquals(listOf("겨울 결산 라이브 1부", "도르비라", "방송일 ", "2024-12-20 20:00", "채팅"), shown(R.id.vodMasterInfo))
        // back from the home screen, each change of the player's state reaches the screen once
        host.launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        host.launch(Intent(caller, TwiceVodActivity::class.java))
        host.pump(1000)
        val states = mutableListOf<PlayerState>()
        // Observation starts after the return, so only changes caused by the selection are
        // recorded.
        vm.uiPlayerState.observeForever { states += it }
        v<RecyclerView>(R.id.vodList).getChildAt(1).performClick()
        // Tapping the second row switches the player to the second part's URL.
        host.pump(3000) { player.currentMediaItem?.localConfiguration?.uri.toString().contains("vod-1003-2") }
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().contains("vod-1003-2"))
        assertEquals(listOf("겨울 결산 라이브 2부", "도르비라", "방송일 ", "2024-12-20 20:50", "채팅"), shown(R.id.vodMasterInfo))
        host.pump(2000) { states.lastOrNull() == PlayerState.STATE_READY }
        // No two consecutive recorded states are equal, so each change reached the screen once.
        assertEquals(states.toString(), 0, states.zipWithNext().count { (a, b) -> a == b })
    }

    @Test
    fun recordedChatAndSpeed() {
        open()
        // The chat button turns vodList into the recorded chat, shown as name and text pairs.
        click(R.id.vodChatButton)
        // At 60 s only the first chat has been reached.
        player.seekTo(60_000)
        host.pump(2000) { shown(R.id.vodList).size == 2 }
        assertEquals(listOf("민지", "시작했다!"), shown(R.id.vodList))
        // Seeking further shows more chats, up to five texts.
        player.seekTo(1_799_000)
        host.pump(3000) { shown(R.id.vodList).size == 5 }
        assertEquals(listOf("민지", "시작했다!", "철수", "올해 결산 좋네요", "민지"), shown(R.id.vodList))
        click(R.id.vodSetting)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.run { performItemClick(getChildAt(3), 3, 3) }
        host.pump(300)
        assertEquals(1.5f, player.playbackParameters.speed)
    }

    @Test
    fun urlsLockRotationRadio() {
        val base = TwiceServer.baseUrl
        // Playback from plain URLs has no channel data, so the chat button is hidden and
        // isNewPlayer is false.
        Twice.vodWithUrls(caller, listOf(Twice.OldVods("1부", base + "vod/old-5001/playlist.m3u8"), Twice.OldVods("2부", base + "vod/old-5002/playlist.m3u8")))
        host.pump(3000) { host.top is TwiceVodActivity }
        assertEquals(listOf("1부", "2부"), shown(R.id.vodList))
        assertEquals(View.GONE to false, v<View>(R.id.vodChatButton).visibility to vm.isNewPlayer)
        click(R.id.vodLock)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(v<View>(R.id.vodLockedView).visibility, v<View>(R.id.vodLockedButton).visibility))
        click(R.id.vodLockedButton)
        assertEquals(listOf(View.GONE, View.GONE, false), listOf(v<View>(R.id.vodLockedView).visibility, v<View>(R.id.vodLockedButton).visibility, vm.isLockState.value))
        // The rotation button flips the stored orientation preference, and the requested
        // orientation follows the value it had before the click.
        val portrait = TwicePreferences.loadIsPortraitMode(vod)
        click(R.id.vodRotation)
        val expect = if (portrait) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        assertEquals(expect to !portrait, vod.requestedOrientation to TwicePreferences.loadIsPortraitMode(vod))
        // the phone has turned: the new layout holds the same player and the list; its controls below still work
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, vod.resources.configuration.orientation)
        assertSame(player, v<StyledPlayerView>(R.id.twiceVodPlayer).player)
        assertEquals(listOf("1부", "2부"), shown(R.id.vodList))
        // Forced visible first, so the click has something to hide.
        v<View>(R.id.scrollDownButton).visibility = View.VISIBLE
        click(R.id.scrollDownButton)
        assertEquals(View.GONE, v<View>(R.id.scrollDownButton).visibility)
        click(R.id.vodRadio)
        // The radio button toggles the radio view and isRadioState together.
        assertEquals(View.VISIBLE to true, v<View>(R.id.twiceRadio).visibility to vm.isRadioState.value)
        click(R.id.vodRadio)
        assertEquals(View.GONE to false, v<View>(R.id.twiceRadio).visibility to vm.isRadioState.value)
    }

    @Test
    fun chatCutAtPosition() {
        // Each chat's text is its own timestamp, so results read as times.
        fun chat(t: Long) = ChatData("k$t", "u", "n", "$t", t)
        val m = TwiceVodActivityViewModel()
        m.chatDataList = mutableListOf(chat(100_000), chat(160_000), chat(160_001))
        m.startTimestamp = 100_000
        m.setVodData(listOf(TwiceVodViewData("u", "", "", "", "", "")), 1003)
        // With startTimestamp at 100000 and startTime left at its default, position 60000 keeps
        // chats up to 100000 + 60000 = 160000, which is inclusive, and drops 160001.
        assertEquals(listOf("100000", "160000"), m.getCurrentChatData(60_000).map { it.text })
        m.setVodData(listOf(TwiceVodViewData("u", "", "", "", "", "", startTime = 160_000)), 1003)
        // Once the part has startTime 160000, the cut is taken from it instead: position 0 already
        // keeps the 160000 chat.
        assertEquals(listOf("100000", "160000"), m.getCurrentChatData(0).map { it.text })
        // Position 1 reaches 160001, so all three chats are kept.
        assertEquals(3, m.getCurrentChatData(1).size)
    }
}
