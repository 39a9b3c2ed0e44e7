/*
 * Drives the Twice VOD entry points against the stub server. The tests cover entry by ticket, the
 * failure results for a bad schedule or ticket, a list of given URLs, entry by VOD id and by room,
 * and an XML reply with missing and repeated tags. Most tests pump TwiceHost until
 * TwiceVodActivity is in front and read the TWICE_VOD_LIST_INFO extra it was started with. The XML
 * test instead points twice.server at its own HTTP server and reads the started intent from
 * Robolectric directly.
 */
package kr.co.braterex.twice.open

import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.sun.net.httpserver.HttpServer
import dagger.hilt.android.EntryPointAccessors
import kr.co.braterex.twice.hilt.TokenEntryPoint
import kr.co.braterex.twice.net.TwiceServer
import kr.co.braterex.twice.open.result.TwiceVodResult
import kr.co.braterex.twice.stub.StubServer
import kr.co.braterex.twice.ui.TwiceVideoInfo
import kr.co.braterex.twice.ui.vod.TwiceVodActivity
import kr.co.dorvira.start.TwiceHost
import org.junit.AfterClass
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import kr.co.dorvira.start.TwiceRunner
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(TwiceRunner::class)
class TwiceVodTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = StubServer.start()
        @AfterClass @JvmStatic fun stop() = StubServer.stop()
    }

    private fun activity() = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    /**
     * Throws if the intent lacks the list extra.
     */
    private fun vods(intent: Intent) = intent.getParcelableExtra<TwiceVideoInfo.TwiceVodListInfo>("TWICE_VOD_LIST_INFO")!!
    /**
     * Pumps for up to 5 seconds for the VOD screen, then reads its list. If no such screen opens,
     * the read throws.
     */
    private fun opened(host: TwiceHost): TwiceVideoInfo.TwiceVodListInfo {
        host.pump(5000) { host.top is TwiceVodActivity }
        return vods(host.top!!.intent)
    }

    @Test
    fun vodWithTicket() {
        val host = TwiceHost()
        var failed: TwiceVodResult? = null
        Twice.vod(activity(), "dorvira", 1003L, "TICKET-MINJI", "민지") { r, _ -> failed = r }
        val info = opened(host)
        // Pairing the values lets one assert compare schedule id and partner together.
        assertEquals(1003L to "dorvira", info.scheduleId to info.partnerUniqueId)
        assertEquals(
            listOf("겨울 결산 라이브 1부" to "2024-12-20 20:00", "겨울 결산 라이브 2부" to "2024-12-20 20:50"),
            info.vodListInfo.map { it.title to it.recDate }
        )
        val issued = StubServer.issued.toList()
        val i = issued.indexOfLast { it.via == "check" } // the replay service refreshes after it
        val t = EntryPointAccessors.fromApplication(RuntimeEnvironment.getApplication(), TokenEntryPoint::class.java).token().data!!
        // The stored refresh token is the check's. The stored access token and the WMS token must
        // come from that check or a later refresh, where the WMS token is compared with the VOD
        // WMS token issued.
        assertEquals(issued[i].refreshToken, t.refreshToken)
        assertTrue(issued.drop(i).any { it.accessToken == t.accessToken && it.vodWmsAuthToken == t.wmsAuthToken })
        assertNull(failed)
    }

    @Test
    fun vodStatusMappings() {
        val host = TwiceHost()
        val a = activity()
        fun result(scheduleId: Long, ticket: String): TwiceVodResult {
            var r: TwiceVodResult? = null
            Twice.vod(a, "dorvira", scheduleId, ticket, "민지") { x, _ -> r = x }
            host.pump(5000) { r != null }
            return r!!
        }
        // A schedule the stub does not know gives VodNotFound. A ticket not entitled to schedule
        // 1003 gives VodNotAvailable.
        assertEquals(TwiceVodResult.VodNotFound, result(9999L, "TICKET-MINJI"))
        assertEquals(TwiceVodResult.VodNotAvailable, result(1003L, "TICKET-YOUNGHEE"))
    }

    @Test
    fun vodFromUrls() {
        val host = TwiceHost()
        val base = TwiceServer.baseUrl
        // Given URLs skip the schedule lookup: the list comes back with schedule id 0 and the same
        // titles and URLs in the same order.
        val urls = listOf(Twice.OldVods("1부", base + "vod/old-5001/manifest.mpd"), Twice.OldVods("2부", base + "vod/old-5002/manifest.mpd"))
        Twice.vodWithUrls(activity(), urls)
        val info = opened(host)
        assertEquals(0L, info.scheduleId)
        assertEquals(urls, info.vodListInfo.map { Twice.OldVods(it.title, it.url) })
    }

    @Test
    fun vodByIdAndRoom() {
        val host = TwiceHost()
        val a = activity()
        var failed: TwiceVodResult? = null
        Twice.vodWithVodID(a, "DRV", "V5001") { r, _ -> failed = r }
        val one = opened(host).vodListInfo.single()
        assertEquals("도르비라" to "가을 신상 소개", one.analNick to one.title)
        // The message argument shows the actual URL if the prefix check fails.
        assertTrue(one.url, one.url.startsWith(TwiceServer.baseUrl + "vod/old-5001/"))
        // Closes the first VOD screen and waits until none is open. Otherwise TwiceHost would
        // bring the old screen back, and its intent would still hold the first list.
        host.top!!.finish()
        host.pump(2000) { host.top == null }
        Twice.vodWithVodRoom(a, "DRV", "R77") { r, _ -> failed = r }
        assertEquals(
            listOf("가을 신상 소개" to "2023-10-05 19:00", "가을 신상 소개 2편" to "2023-10-12 19:00"),
            opened(host).vodListInfo.map { it.title to it.recDate }
        )
        assertNull(failed)
    }

    @Test
    fun vodXmlMissingAndRepeatedTags() {
        // The reply has a top-level Url and vodTitle, plus a part holding only a vodTitle. The
        // expected entry keeps the url, gets an empty nick for the absent tag and takes the part's
        // title.
        val xml = "<vod><Url>u</Url><vodTitle>1편</vodTitle><part><vodTitle>2편</vodTitle></part></vod>".toByteArray()
        // Port 0 takes a free port, and the handler answers every path with the same XML.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(200, xml.size.toLong()); it.responseBody.use { out -> out.write(xml) } }
        server.start()
        // Keeps the old twice.server value so that finally can restore it, or clear it if it was
        // unset.
        val setting = System.getProperty("twice.server")
        System.setProperty("twice.server", "http://127.0.0.1:${server.address.port}/")
        var started: Intent? = null
        var failed: String? = null
        try {
            Twice.vodWithVodID(activity(), "DRV", "V1") { r, m -> failed = "$r $m" }
            val end = System.currentTimeMillis() + 5000
            // Polls Robolectric's started-activity list itself, bypassing TwiceHost, for up to 5
            // seconds.
            while (started == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
                Thread.sleep(10)
            }
        } finally {
            if (setting == null) System.clearProperty("twice.server") else System.setProperty("twice.server", setting)
            server.stop(0)
        }
        // No failure was reported, and single() requires that exactly one entry was parsed.
        assertNull(failed)
        val one = vods(started!!).vodListInfo.single()
        assertEquals(listOf("u", "", "2편"), listOf(one.url, one.analNick, one.title))
    }
}
