/*
 * Drives the live screen end to end under Robolectric against StubServer. Each test opens
 * LiveActivity through the deep link and uses host.pump to advance the app until a condition
 * holds. It then compares what the views show with what the stub server recorded. The chat helpers
 * bind every adapter position into a fresh view holder, so shown() reflects the adapter's whole
 * data set, not just the rows laid out on screen. The stub is started once per class and its room
 * state is changed by path, so a test that sets a path sets it back to null. leave() backs out
 * after each test and waits until no LiveService is found.
 */
package kr.co.braterex.twice.ui.live

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Parcelable
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.ui.StyledPlayerView
import kr.co.braterex.twice.Emoji
import kr.co.braterex.twice.R
import kr.co.braterex.twice.open.TwicePlayerState
import kr.co.braterex.twice.open.TwiceStatus
import kr.co.braterex.twice.stub.StubServer
import kr.co.braterex.twice.ui.TwiceVideoInfo
import kr.co.braterex.twice.net.TwiceServer
import kr.co.braterex.twice.ui.live.chat.LiveChatAdapter
import kr.co.braterex.twice.ui.live.chat.LiveChatFragment
import kr.co.braterex.twice.ui.live.service.LiveService
import kr.co.dorvira.EliveActivity
import kr.co.dorvira.start.TwiceHost
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import kr.co.dorvira.start.TwiceRunner
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(TwiceRunner::class)
class LiveScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = StubServer.start()
        @AfterClass @JvmStatic fun stop() = StubServer.stop()
        /**
         * ROOM is the stub chat path of the room the link opens, and ME is the current viewer's
         * node inside it; the session-event test writes under both.
         */
        const val ROOM = "rooms/room-1001"
        const val ME = "$ROOM/users/dorvira-100"
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every launch, pump, log read and service lookup goes through this one host, so its log keeps
     * growing for the whole test.
     */
    private val host = TwiceHost()

    /** Leaves the live screen as a user does (back twice), so its service and chat don't outlive the test. */
    @After
    fun leave() {
        (host.top as? LiveActivity)?.run { onBackPressed(); onBackPressed() }
        // Waits up to 1000 ms for the service to go away, so the next test's open() starts with a
        // new LiveService.
        host.pump(1000) { host.service(LiveService::class.java) == null }
    }

    /** As a user opens it: EliveActivity with the link, through Twice.live. */
    private fun open(): LiveActivity {
        // Finishes whatever is on top first, so the link opens a new LiveActivity rather than
        // returning to a leftover one.
        host.top?.finish()
        host.launch(Intent(Intent.ACTION_VIEW, Uri.parse("dorvira://elive/dorvira/1001/TICKET-MINJI/minji"), app, EliveActivity::class.java))
        // open() returns only after chatAllData holds something, so callers can index into it at
        // once; 8000 ms leaves time for the hop from EliveActivity to LiveActivity.
        host.pump(8000) { (host.top as? LiveActivity)?.viewModel?.chatAllData?.isNotEmpty() == true }
        return host.top as LiveActivity
    }

    private fun <T : View> LiveActivity.v(id: Int) = findViewById<T>(id)

    /** Every row of the chat list as the adapter binds it. */
    private fun LiveActivity.rows(): List<LiveChatAdapter.ChatViewHolder> {
        val list = v<RecyclerView>(R.id.chatRecyclerView)
        val adapter = list.adapter as LiveChatAdapter
        // A new holder is created and bound for each position, with view type 0 for all, so items
        // the RecyclerView has not laid out are bound as well.
        return (0 until adapter.itemCount).map { i -> adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, i) } }
    }

    /**
     * Formats each row as "username: text", the same form the assertions compare with; a blocked
     * chat shows BLOCKED_TEXT in place of its text.
     */
    private fun LiveActivity.shown() = rows().map { "${it.username.text}: ${it.text.text}" }

    /**
     * Reads the messages stored in the stub room and keeps the current viewer's texts, which tells
     * what reached the server apart from what the screen shows; the !! fails the test if the room
     * has no messages node.
     */
    private fun roomTexts() = StubServer.chat.get("$ROOM/messages")!!.asJsonObject.entrySet().map { it.value.asJsonObject }
        .filter { it["userKey"].asString == "dorvira-100" }.map { it["text"].asString }

    private fun LiveActivity.tap(text: String) {
        // Finds the position through the view model's list, so this relies on rows() and
        // chatAllData sharing one order; with duplicate texts the first match is tapped.
        rows()[viewModel.chatAllData.indexOfFirst { it.text == text }].itemView.performClick()
        // Returns once the action dialog is showing, so pick() can read its list straight away.
        host.pump(2000) { action()?.dialog?.isShowing == true }
    }

    /**
     * Null when no dialog with this tag has been added to the fragment manager.
     */
    private fun LiveActivity.action() = supportFragmentManager.findFragmentByTag("TwiceChatActionDialogFragment") as DialogFragment?

    private fun LiveActivity.pick(item: Int) = (action()!!.dialog as AlertDialog).listView.performItemClick(null, item, 0L)

    /**
     * Pumps until the toast line appears in host.log and then checks again, so a timeout yields
     * false rather than throwing.
     */
    private fun toast(text: String) = host.pump(4000) { "토스트: $text" in host.log }.let { "토스트: $text" in host.log }

    @Test
    fun playsTheLiveStreamOfLiveService() {
        val a = open()
        // The player belongs to the bound LiveService, not to the activity; the assertion below
        // checks that the view only displays it.
        val exo = host.service(LiveService::class.java)!!.exoPlayer.player
        // Waits for the player to request a playlist before checking what the stub saw.
        host.pump(5000) { StubServer.playlistRequests.isNotEmpty() }
        assertSame(exo, a.v<StyledPlayerView>(R.id.twiceLivePlayer).player)
        // Collects every wmsAuthSign issued to viewer 100, because the player may have used the
        // token from the check or from a refresh.
        val signs = StubServer.issued.filter { it.viewerKey == "100" }.map { it.wmsAuthToken }
        // Passes only if one playlist request carried one of those tokens on the expected path and
        // got a 200; on failure the message lists all requests.
        assertTrue(StubServer.playlistRequests.toString(), StubServer.playlistRequests.any {
            it.path == "/live/live-1001/playlist.m3u8" && it.wmsAuthSign in signs && it.code == 200
        })
        // back from the home screen, the broadcast moves to a stream that fails: the screen hears of it once
        host.launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        host.launch(Intent(app, LiveActivity::class.java))
        host.pump(1000)
        // Pointing streamingUrl at a path the stub serves no stream for makes the player's load
        // fail.
        StubServer.chat.set("$ROOM/state/streamingUrl", "${TwiceServer.baseUrl}live/none/playlist.m3u8")
        host.pump(15000) { exo.playerError != null }
        // Exactly one PlayerListener entry, even after leaving and returning, shows that the error
        // was heard once and not once per return.
        assertEquals(1, ShadowLog.getLogsForTag("PlayerListener").size)
        // Clears the override so later tests see the room's own stream.
        StubServer.chat.set("$ROOM/state/streamingUrl", null)
    }

    @Test
    fun chatSendsAndReceives() {
        // Waits for the "common" emoji group to hold its three entries; the emoji panel check
        // below expects three children.
        host.pump(5000) { Emoji.map["common"]?.size == 3 }
        val a = open()
        // At least three seeded messages must be bound before the contents are compared.
        host.pump(1000) { a.shown().size >= 3 }
        assertTrue(a.shown().toString(), a.shown().containsAll(listOf("영희: 안녕하세요~ 오늘 방송 기대돼요", "철수: 특가 상품 언제 나오나요?")))
        val edit = a.v<EditText>(R.id.editText)
        fun send(text: String) { edit.setText(text); a.v<View>(R.id.sendButton).performClick() }
        send("배송비 있나요?")
        // The row shows the name given in the opening link, not the userKey.
        host.pump(4000) { "minji: 배송비 있나요?" in a.shown() }
        assertTrue("minji: 배송비 있나요?" in a.shown())
        // Confirms the message was stored in the stub room and not only shown locally.
        assertTrue("배송비 있나요?" in roomTexts())

        send("이 바보야")
        // A text with a banned word raises the ban-word toast.
        assertTrue(toast("사용 금지된 단어가 포함되어 있습니다."))
        host.pump(500)
        // After a short pump, nothing containing the word has reached the stub, so the refusal
        // happens before anything is sent.
        assertFalse(roomTexts().any { "바보" in it })

        a.v<View>(R.id.emojiButton).performClick()
        host.pump(1000) { a.v<RecyclerView>(R.id.emojiLayout).childCount == 3 }
        // The clicked cell's contentDescription names the emoji and is matched against
        // ChatData.emoji below.
        val picked = a.v<RecyclerView>(R.id.emojiLayout).getChildAt(0).also { it.performClick() }.contentDescription.toString()
        a.v<View>(R.id.sendButton).performClick()
        host.pump(4000) { a.viewModel.chatAllData.any { it.userKey == "dorvira-100" && it.emoji == picked } }
        val i = a.viewModel.chatAllData.indexOfFirst { it.userKey == "dorvira-100" && it.emoji == picked }
        assertTrue(picked, i >= 0)
        val row = a.rows()[i]
        // The holder is bound once; its drawable is awaited because the emoji image arrives after
        // binding.
        host.pump(3000) { row.emoji.drawable != null }
        assertEquals(View.VISIBLE, row.emoji.visibility)
        assertTrue(row.emoji.drawable != null)

        a.v<View>(R.id.macroButton).performClick()
        host.pump(1000) { a.v<RecyclerView>(R.id.macroRecyclerView).childCount > 0 }
        a.v<RecyclerView>(R.id.macroRecyclerView).getChildAt(0).performClick()
        // Tapping a macro fills the input field with its text and does not send it.
        assertEquals("안녕하세요!", edit.text.toString())

        // A message pushed straight into the stub room, as if from another viewer, must appear
        // through the room listener.
        StubServer.chat.push("$ROOM/messages", mapOf("userKey" to "dorvira-300", "username" to "영희", "text" to "밖에서 보낸 말", "timestamp" to System.currentTimeMillis()))
        host.pump(4000) { "영희: 밖에서 보낸 말" in a.shown() }
        assertTrue("영희: 밖에서 보낸 말" in a.shown())
    }

    @Test
    fun blockUnblockAndReport() {
        val a = open()
        // the chat's view is made again: one dialog a tap, one request a choice
        val chat = a.supportFragmentManager.fragments.first { it is LiveChatFragment }
        // Detaching and attaching builds the chat fragment's view again; the dialog count and the
        // single-toast check below show that tap handlers are not doubled by this.
        a.supportFragmentManager.beginTransaction().detach(chat).commitNow()
        a.supportFragmentManager.beginTransaction().attach(chat).commitNow()
        host.pump(1000) { a.shown().isNotEmpty() }
        // Baseline count: one tap must add exactly one shown dialog.
        val dialogs = ShadowDialog.getShownDialogs().size
        a.tap("특가 상품 언제 나오나요?")
        // Item 0 of the action dialog blocks the row's author here, and unblocks them on the
        // second tap below.
        a.pick(0)
        assertTrue(toast("철수 을(를) 차단했습니다."))
        host.pump(500)
        assertEquals(1, host.log.count { it == "토스트: 철수 을(를) 차단했습니다." })
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size)
        // The stub records the block by viewer 100 against user 200, the numeric part of the
        // author's userKey.
        assertTrue(StubServer.blocks.any { it.by == "100" && it.userKey == "200" })
        StubServer.chat.push("$ROOM/messages", mapOf("userKey" to "dorvira-200", "username" to "철수", "text" to "차단 뒤에 쓴 말", "timestamp" to System.currentTimeMillis()))
        host.pump(4000) { a.viewModel.chatAllData.any { it.text == "차단 뒤에 쓴 말" } }
        // A message written after the block arrives marked as blocked.
        assertTrue(a.viewModel.chatAllData.first { it.text == "차단 뒤에 쓴 말" }.isBlockedChat())
        // It is masked rather than removed, and it is the last row.
        assertEquals("철수: ${LiveChatAdapter.BLOCKED_TEXT}", a.shown().last())

        a.tap("특가 상품 언제 나오나요?")
        a.pick(0)
        assertTrue(toast("철수 을(를) 차단 해제 하였습니다."))
        // Unblocking removes the stub's block record for that user.
        assertTrue(StubServer.blocks.none { it.userKey == "200" })

        a.tap("안녕하세요~ 오늘 방송 기대돼요")
        // Item 1 opens the report dialog instead of acting directly.
        a.pick(1)
        host.pump(2000) { a.supportFragmentManager.findFragmentByTag("TwiceChatReportDialogFragment") != null }
        (a.supportFragmentManager.findFragmentByTag("TwiceChatReportDialogFragment") as DialogFragment).dialog!!
            .findViewById<View>(R.id.applyButton).performClick()
        assertTrue(toast("메시지를 신고했습니다."))
        // The report carries the reported message's key from the stub's seed data.
        assertTrue(StubServer.reports.any { it.by == "100" && it.userKey == "300" && it.chatKey == "-seed-1001-1" })
        // A reported message is dropped from the list entirely, unlike a blocked one, which is
        // masked.
        assertFalse(a.shown().any { "오늘 방송 기대돼요" in it })
    }

    @Test
    fun guestTapAsksToLogIn() {
        var info: TwiceVideoInfo? = null
        // Builds the video info directly instead of going through the deep link, so the screen
        // opens without the link's login.
        TwiceStatus.videoInfo("dorvira", 101, 1001, "구경꾼").subscribe { info = it }
        host.pump(5000) { info != null }
        // Launches LiveActivity directly with the info as an extra, skipping EliveActivity.
        val a = host.launch(Intent(app, LiveActivity::class.java).putExtra("TWICE_LIVE_INFO", info as Parcelable)) as LiveActivity
        host.pump(5000) { a.viewModel.chatAllData.isNotEmpty() }
        a.tap("특가 상품 언제 나오나요?")
        a.pick(0)
        // Choosing block as a guest gives the login-required message, and no block reaches the
        // stub.
        host.pump(2000) { host.log.any { "로그인 후 사용 가능합니다." in it } }
        assertTrue(host.log.toString(), host.log.any { "로그인 후 사용 가능합니다." in it })
        assertTrue(StubServer.blocks.isEmpty())
    }

    @Test
    fun sessionEventsFinishTheScreen() {
        var a = open()
        val camOff = { a.v<View>(R.id.camOffGroup).visibility == View.VISIBLE }
        // streaming false shows the cam-off group and true hides it again; the screen stays open
        // in both cases.
        StubServer.chat.set("$ROOM/state/streaming", false)
        host.pump(3000) { camOff() }
        assertTrue(camOff())
        StubServer.chat.set("$ROOM/state/streaming", true)
        host.pump(3000) { !camOff() }
        assertFalse(camOff())
        // Each path ends the screen with its own TwicePlayerState result code. The cases run in
        // order, and the screen is reopened whenever the previous case finished it.
        listOf(
            Triple("$ME/kicked", true, TwicePlayerState.KICK),
            Triple("$ME/device", "another-phone", TwicePlayerState.DUPLICATE_DEVICE),
            Triple("$ROOM/state/roomChanged", true, TwicePlayerState.CHAT_ROOM_CHANGE),
            Triple("$ROOM/state/ended", true, TwicePlayerState.END),
            Triple("$ME/expired", true, TwicePlayerState.EXPIRED),
        ).forEach { (path, value, state) ->
            if (a.isFinishing) a = open()
            StubServer.chat.set(path, value)
            host.pump(4000) { a.isFinishing }
            // Resets the path before asserting, so the next open() does not meet a stale event.
            StubServer.chat.set(path, null)
            // The message names the state whose result code did not match.
            assertEquals(state.name, state.value, shadowOf(a).resultCode)
        }
    }

    @Test
    fun lockRotationChatAndBackKey() {
        val a = open()
        // Each click is followed by 300 ms of pumping so the views settle before they are read.
        fun click(id: Int) { a.v<View>(id).performClick(); host.pump(300) }
        fun shows(id: Int) = a.v<View>(id).visibility
        click(R.id.liveLock)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(shows(R.id.liveLockedView), shows(R.id.liveLockedButton)))
        click(R.id.liveLockedButton)
        assertEquals(listOf(View.GONE, View.GONE), listOf(shows(R.id.liveLockedView), shows(R.id.liveLockedButton)))
        click(R.id.liveChat)
        // Hiding the chat makes the frame INVISIBLE, not GONE, so its space is kept.
        assertEquals(View.INVISIBLE, shows(R.id.chatViewFrame))
        click(R.id.liveChat)
        assertEquals(View.VISIBLE, shows(R.id.chatViewFrame))
        click(R.id.liveRotation)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
        // the phone has turned: the new layout holds the same player and the chat, which still sends; the controls below still work
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, a.resources.configuration.orientation)
        // After the rotation, the new layout's player view holds the same service player instance.
        assertSame(host.service(LiveService::class.java)!!.exoPlayer.player, a.v<StyledPlayerView>(R.id.twiceLivePlayer).player)
        a.v<EditText>(R.id.editText).setText("가로로 봐요")
        click(R.id.sendButton)
        host.pump(4000) { "minji: 가로로 봐요" in a.shown() }
        assertTrue(a.shown().toString(), a.shown().containsAll(listOf("철수: 특가 상품 언제 나오나요?", "minji: 가로로 봐요")))
        // Hides the chat before rotating back; in portrait the chat frame is visible again.
        click(R.id.liveChat)
        click(R.id.liveRotation)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.requestedOrientation)
        assertEquals(View.VISIBLE, shows(R.id.chatViewFrame))

        // The first back only shows the exit confirmation toast.
        a.onBackPressed()
        // 2300 ms lets the confirmation window run out, so the next back shows the toast again
        // instead of leaving.
        host.pump(2300)
        a.onBackPressed()
        host.pump(300)
        assertFalse(a.isFinishing)
        assertEquals(2, host.log.count { it == "토스트: 한 번 더 누르시면 방송이 종료됩니다." })
        // A third back within 300 ms of the second falls inside the window and finishes the
        // screen.
        a.onBackPressed()
        host.pump(300)
        assertTrue(a.isFinishing)
        // Leaving by the back key sets PLAYER_FINISH as the result code.
        assertEquals(TwicePlayerState.PLAYER_FINISH.value, shadowOf(a).resultCode)
    }
}
