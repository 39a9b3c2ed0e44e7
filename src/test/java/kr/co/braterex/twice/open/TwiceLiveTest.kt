/*
 * Drives Twice.live and TwiceLogin against the stub server, with TwiceHost standing in for the
 * system. The tests cover entry by nickname, entry by id and password, the login result each
 * server status maps to, and the player state table. Each live test starts from a bare
 * AppCompatActivity and pumps until LiveActivity is in front or a callback fires. It then reads
 * the user from that screen's intent and the tokens from the Hilt-provided token store.
 */
package kr.co.braterex.twice.open

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import dagger.hilt.android.EntryPointAccessors
import kr.co.braterex.twice.hilt.TokenEntryPoint
import kr.co.braterex.twice.open.result.TwiceLiveResult
import kr.co.braterex.twice.open.token.TokenData
import kr.co.braterex.twice.stub.StubServer
import kr.co.braterex.twice.ui.TwiceLiveUser
import kr.co.braterex.twice.ui.TwiceVideoInfo
import kr.co.braterex.twice.ui.live.LiveActivity
import kr.co.dorvira.start.TwiceHost
import org.junit.AfterClass
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import kr.co.dorvira.start.TwiceRunner
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

@RunWith(TwiceRunner::class)
class TwiceLiveTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = StubServer.start()
        @AfterClass @JvmStatic fun stop() = StubServer.stop()
    }

    /**
     * A plain, fully set-up activity for the SDK calls to start from.
     */
    private fun activity() = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private fun token() = EntryPointAccessors.fromApplication(RuntimeEnvironment.getApplication(), TokenEntryPoint::class.java).token()
    /**
     * Reads the user from the TWICE_LIVE_INFO extra of the screen in front. It throws if no screen
     * is open or the extra is absent.
     */
    private fun liveUser(host: TwiceHost) =
        host.top!!.intent.getParcelableExtra<TwiceVideoInfo.TwiceLiveInfo>("TWICE_LIVE_INFO")!!.user

    @Test
    fun liveByNickname() {
        val host = TwiceHost()
        // The count taken before entry lets the later assert show that entry by nickname issued no
        // token.
        val issued = StubServer.issued.size
        var failed: TwiceLiveResult? = null
        Twice.live(activity(), "dorvira", 1001L, "구경꾼") { r, _ -> failed = r }
        host.pump(5000) { host.top is LiveActivity }
        assertEquals(TwiceLiveUser("구경꾼", "GUEST"), liveUser(host))
        assertEquals(issued, StubServer.issued.size)
        assertNull(failed)
    }

    @Test
    fun liveByIdAndPassword() {
        val host = TwiceHost()
        val a = activity()
        // The launcher registered under the key "live" is what the id-and-password overload of
        // Twice.live takes.
        val launcher = a.activityResultRegistry.register("live", ActivityResultContracts.StartActivityForResult()) {}
        var failed: Pair<TwiceLiveResult, String>? = null
        Twice.live(a, launcher, "dorvira", "minji", "wrong", 1001L) { r, m -> failed = r to m }
        // Waits for the callback. A wrong password comes back as LiveNotAvailable with the
        // server's message.
        host.pump(5000) { failed != null }
        assertEquals(TwiceLiveResult.LiveNotAvailable to "방송 입장 권한 오류", failed)

        failed = null
        Twice.live(a, launcher, "dorvira", "minji", "minji1234", 1001L) { r, m -> failed = r to m }
        host.pump(5000) { host.top is LiveActivity }
        assertEquals(TwiceLiveUser("minji", "VIEWER"), liveUser(host))
        // Finds the last token issued by login; everything after it was issued by refresh, and the
        // first of those must be a refresh.
        val i = StubServer.issued.indexOfLast { it.via == "login" }
        val refreshed = StubServer.issued.drop(i + 1) // the live service refreshes too
        assertEquals("refresh", refreshed.first().via)
        val t = token().data!!
        // The stored refresh token is still the login's, while the stored access, chat and WMS
        // tokens must match one of the sets issued by refresh.
        assertEquals(StubServer.issued[i].refreshToken, t.refreshToken)
        assertTrue(refreshed.any { it.accessToken == t.accessToken && it.chattingToken == t.chattingToken && it.wmsAuthToken == t.wmsAuthToken })
        assertNull(failed)
    }

    @Test
    fun loginStatusMappings() {
        val host = TwiceHost()
        val a = activity()
        val token = token()
        // Runs one login call and pumps for up to 5 seconds until its callback delivers a result;
        // it throws if none arrives.
        fun result(call: ((LoginResultUnited) -> Unit) -> Unit): LoginResultUnited {
            var r: LoginResultUnited? = null
            call { r = it }
            host.pump(5000) { r != null }
            return r!!
        }
        fun id(partner: String, id: String, pw: String, scheduleId: Long = 1001L) =
            result { TwiceLogin.login(token, partner, id, pw, scheduleId, it) }
        fun ticket(ticket: String) = result { TwiceLogin.login(a, token, "dorvira", 1001L, ticket, "민지", it) }
        val notAvailable = LoginResultUnited.NotAvailable
        val anonymous = LoginResultUnited.NeedAnonymousLogin

        // Seeds a stored token so the next assert can see a rejected login clear the access token.
        token.data = TokenData("rt", "at", "ct", "wms", 0)
        assertEquals(notAvailable, id("dorvira", "minji", "wrong"))
        assertEquals("", token.accessToken)
        // An unknown partner falls back to anonymous login instead of failing.
        assertEquals(anonymous, id("nobody", "minji", "minji1234"))
        assertEquals(notAvailable, id("dorvira", "younghee", "younghee1234")) // refresh: not her schedule
        assertEquals(anonymous, id("dorvira", "minji", "minji1234", 9999L)) // refresh: unknown schedule
        assertEquals(notAvailable, ticket("TICKET-YOUNGHEE"))
        assertEquals(anonymous, ticket("NO-TICKET"))
        // With the server stopped, both login kinds end in Fail. The finally block restarts the
        // server so the class's later tests and @AfterClass still find it running.
        StubServer.stop()
        try {
            assertTrue(id("dorvira", "minji", "minji1234") is LoginResultUnited.Fail)
            assertTrue(ticket("TICKET-MINJI") is LoginResultUnited.Fail)
        } finally {
            StubServer.start()
        }
    }

    @Test
    fun playerStateResponse() {
        // Each state maps back to itself by its value, values with no state give null, and 200
        // belongs to PLAYER_FINISH alone.
        TwicePlayerState.entries.forEach { assertSame(it, TwicePlayerStateResponse.getState(it.value)) }
        listOf(0, -1, 199, 209).forEach { assertNull(TwicePlayerStateResponse.getState(it)) }
        assertEquals(listOf(TwicePlayerState.PLAYER_FINISH), TwicePlayerState.entries.filter { it.value == 200 })
    }
}
