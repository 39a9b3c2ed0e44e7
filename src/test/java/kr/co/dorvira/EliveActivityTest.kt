package kr.co.dorvira

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import kr.co.braterex.twice.open.TwicePlayerState.*
import kr.co.braterex.twice.stub.StubServer
import kr.co.braterex.twice.ui.TwiceVideoInfo
import kr.co.braterex.twice.ui.live.LiveActivity
import kr.co.dorvira.start.TwiceHost
import org.junit.AfterClass
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import kr.co.dorvira.start.TwiceRunner
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import kotlin.concurrent.thread

@RunWith(TwiceRunner::class)
class EliveActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = StubServer.start()
        @AfterClass @JvmStatic fun stop() = StubServer.stop()
    }

    /**
     * A null path gives an intent with neither action nor data, the case linkFailures expects to
     * fail authentication.
     */
    private fun open(host: TwiceHost, path: String?): Activity = host.launch(
        Intent(RuntimeEnvironment.getApplication(), EliveActivity::class.java).apply {
            path?.let { action = Intent.ACTION_VIEW; data = Uri.parse("dorvira://elive/$it") }
        })

    /** The toasts a link ends in, and whether EliveActivity finished. */
    private fun fails(host: TwiceHost, path: String?): Pair<List<String>, Boolean> {
        val n = host.log.size
        val a = open(host, path)
        host.pump(5000) { a.isFinishing }
        return toasts(host, n) to a.isFinishing
    }

    /**
     * The prefix "토스트: " is five characters, so drop(5) leaves just the toast text.
     */
    private fun toasts(host: TwiceHost, from: Int) = host.log.drop(from).filter { it.startsWith("토스트: ") }.map { it.drop(5) }

    @Test
    fun linkOpensLive() {
        val host = TwiceHost()
        open(host, "dorvira/1001/TICKET-MINJI/minji")
        host.pump(5000) { host.top is LiveActivity }
        // The expected values are what StubServer answers for schedule 1001 and the MINJI ticket:
        // room "room-1001", role VIEWER and two banned words.
        val info = host.top!!.intent.getParcelableExtra<TwiceVideoInfo.TwiceLiveInfo>("TWICE_LIVE_INFO")!!
        assertEquals(1001L, info.schedule.scheduleId)
        assertEquals("room-1001", info.schedule.chatRoomKey)
        assertEquals("minji" to "VIEWER", info.user.nickname to info.user.role)
        assertEquals(listOf("바보", "멍청이"), info.banWord)
    }

    @Test
    fun linkFailures() {
        // This host is built with grant = false, so EliveActivity asks for a permission instead of
        // going straight on.
        val denied = TwiceHost(grant = false)
        val issued = StubServer.issued.size
        val a = open(denied, "dorvira/1001/TICKET-MINJI/minji")
        val req = shadowOf(a).lastRequestedPermission
        shadowOf(a).nextStartedActivityForResult // the system's permission dialog, answered here
        // Both started-activity queues are drained so the permission request does not show up as a
        // started activity later.
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        denied.pump(1000)
        // After a denial no ticket is issued, no toast appears, the activity keeps running and the
        // log shows only its opening.
        assertEquals(issued, StubServer.issued.size)
        assertEquals(0, ShadowToast.shownToastCount())
        assertFalse(a.isFinishing)
        assertEquals(listOf("화면 열림: EliveActivity"), denied.log)

        val host = TwiceHost()
        // A bad ticket and a link with no path at all end the same way: the authentication toast,
        // then finishing.
        val auth = listOf("사용자 인증 에러입니다.") to true
        assertEquals(auth, fails(host, "dorvira/1001/NO-TICKET/minji"))
        assertEquals(auth, fails(host, null))
        assertEquals(listOf("강퇴한 회원입니다.") to true, fails(host, "dorvira/1001/TICKET-CHULSOO/chulsoo"))
        assertEquals(listOf("방송 시작전입니다. 시작 후 입장하세요 ") to true, fails(host, "dorvira/1002/TICKET-MINJI/minji"))

        // the server drops the session right after the ticket check, so reading the viewer fails
        val n = host.log.size
        val checked = StubServer.issued.size
        // The thread polls StubServer.issued for up to five seconds of wall-clock time and clears
        // it as soon as it grows past the count taken just before the link opens; if nothing is
        // issued in time it leaves the list alone.
        thread {
            val end = System.currentTimeMillis() + 5000
            while (StubServer.issued.size == checked && System.currentTimeMillis() < end) Thread.onSpinWait()
            if (StubServer.issued.size != checked) StubServer.issued.clear()
        }
        // The link opens only after the thread starts, so the thread's baseline count predates
        // this link's ticket check.
        val b = open(host, "dorvira/1001/TICKET-MINJI/minji")
        host.pump(5000) { b.isFinishing }
        assertEquals(listOf("지금은 사용 하실 수 없습니다."), toasts(host, n))
        assertTrue(b.isFinishing)
    }

    @Test
    fun liveResults() {
        val host = TwiceHost()
        val elive = open(host, "dorvira/1001/TICKET-MINJI/minji")
        host.pump(5000) { host.top is LiveActivity }
        val live = host.top!!
        live.onBackPressed()
        live.onBackPressed()
        host.pump(3000) { host.top === elive }
        // Two back presses close LiveActivity with result 200 in the log, and EliveActivity then
        // shows the session-ended toast.
        assertTrue(host.log.any { it.startsWith("화면 닫힘: LiveActivity (결과 200") })
        assertEquals("접속 종료 되었습니다.", ShadowToast.getTextOfLatestToast())

        val error = Intent().putExtra("ERROR", "재생 실패")
        listOf(
            KICK to "방송에서 강제 퇴장되었습니다.", DUPLICATE_DEVICE to "다른 단말에서 접속하였습니다.",
            DISCONNECTED to "채팅방 접속이 끊어졌습니다.", CHAT_ROOM_CHANGE to "채팅방이 변경되었습니다. 재입장 부탁드립니다.",
            ERROR to "에러메시지: 재생 실패", EXPIRED to "세션이 만료되었습니다. 재입장 부탁드립니다.", END to null,
        ).forEach { (state, text) ->
            val n = ShadowToast.shownToastCount()
            // Each state's value comes back as the result code with the same ERROR extra; only
            // ERROR's toast uses it, appending "재생 실패" after "에러메시지: ".
            shadowOf(elive).callOnActivityResult(248, state.value, error)
            // takeIf turns the latest toast into null unless exactly one new toast appeared, so
            // END expects no toast at all.
            assertEquals(state.name, text, ShadowToast.getTextOfLatestToast().takeIf { ShadowToast.shownToastCount() == n + 1 })
        }
        // None of the states above finishes EliveActivity.
        assertFalse(elive.isFinishing)
        val n = ShadowToast.shownToastCount()
        // REQUIRE_LOGIN, even with null data, finishes the activity without a toast.
        shadowOf(elive).callOnActivityResult(248, REQUIRE_LOGIN.value, null)
        assertTrue(elive.isFinishing)
        assertEquals(n, ShadowToast.shownToastCount())
    }

    @Test
    fun connectInfo() {
        fun parts(path: String?) = ELiveConnectInfo(path).run { listOf(partnerUniqueId, scheduleId, ticket, username) }
        // Uri.getPath decodes the percent-encoded user name, so ELiveConnectInfo receives the
        // readable name.
        assertEquals(listOf("dorvira", "1001", "TICKET-MINJI", "민지"), parts(Uri.parse("dorvira://elive/dorvira/1001/TICKET-MINJI/%EB%AF%BC%EC%A7%80").path))
        assertEquals(listOf("", "0", "", ""), parts(null))
        // A path with only three segments is rejected as a whole: every field is empty and
        // scheduleId is "0", as for null.
        assertEquals(listOf("", "0", "", ""), parts("/dorvira/1001/TICKET-MINJI"))
        // A schedule segment that is not a number gives "0" while the path is otherwise accepted.
        assertEquals("0", ELiveConnectInfo("/dorvira/abc/T/u").scheduleId)
    }
}
