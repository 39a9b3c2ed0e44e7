/*
 * Checks how ExoManager chooses a media source from a URL and signs it with the WMS token. It also
 * checks the string helpers that convert between RTMP, HLS and websocket addresses. ready() puts
 * the WMS token into the shared token data, builds a new manager, records every load the player
 * starts through an AnalyticsListener, and idles the main looper until the caller's condition
 * holds. The WMS token is fetched once, lazily, from the stub's account check, and each manager is
 * released before the next one is built.
 */
package kr.co.braterex.twice.ui.player

import android.os.Looper
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.google.android.exoplayer2.source.hls.HlsManifest
import dagger.hilt.android.EntryPointAccessors
import kr.co.braterex.twice.hilt.TokenEntryPoint
import kr.co.braterex.twice.net.TwiceServer
import kr.co.braterex.twice.net.united.TwiceRetrofitServiceUnited
import kr.co.braterex.twice.open.token.TokenData
import kr.co.braterex.twice.stub.StubServer
import kr.co.braterex.twice.ui.player.ExoManager.Companion.hlsToRtmp
import kr.co.braterex.twice.ui.player.ExoManager.Companion.rtmpToHls
import kr.co.braterex.twice.ui.player.ExoManager.Companion.wssToRtmp
import kr.co.braterex.twice.util.EncodingUtil
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import kr.co.dorvira.start.TwiceRunner
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(TwiceRunner::class)
class ExoManagerTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = StubServer.start()
        @AfterClass @JvmStatic fun stop() = StubServer.stop()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val base = TwiceServer.baseUrl
    /**
     * Lazy, so it is first fetched inside a test, after the stub server has started.
     */
    private val wms by lazy {
        TwiceRetrofitServiceUnited.Account.create().check("dorvira", 1001, "TICKET-MINJI", "민지").blockingFirst().token.wmsAuthToken
    }

    /** A new manager readied with [url], and the loads its player starts: (data type, uri). */
    private fun ready(url: String, until: (ExoManager, List<Pair<Int, String>>) -> Boolean): Pair<ExoManager, List<Pair<Int, String>>> {
        // Set before the manager is built, so URLs readied by it are signed with this token.
        EntryPointAccessors.fromApplication(app, TokenEntryPoint::class.java).token().data = TokenData("", "", "", wms, 0)
        val exo = ExoManager(app)
        val loads = mutableListOf<Pair<Int, String>>()
        // Registered before readyExoPlayer, so the very first manifest or media load is caught.
        exo.player.addAnalyticsListener(object : AnalyticsListener {
            override fun onLoadStarted(t: AnalyticsListener.EventTime, info: LoadEventInfo, data: MediaLoadData) {
                loads += data.dataType to info.uri.toString()
            }
        })
        exo.readyExoPlayer(app, url, true)
        idleUntil { until(exo, loads) }
        return exo to loads
    }

    // the player's clock is the looper's: retries after errors wait on it
    private fun idleUntil(until: () -> Boolean) = repeat(150) {
        if (until()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        Thread.sleep(20)
    }

    @Test
    fun streamSourceFollowsTheUrl() {
        val live = "${base}live/live-1001/playlist.m3u8"
        val (hls, hlsLoads) = ready(live) { exo, _ -> exo.player.currentManifest != null }
        // An .m3u8 URL gets the token appended as wmsAuthSign, and its manifest is loaded first.
        assertEquals(C.DATA_TYPE_MANIFEST to "$live?wmsAuthSign=$wms", hlsLoads.first())
        assertTrue(hls.player.currentManifest is HlsManifest)
        // The stub saw the playlist path with that token and answered 200.
        assertEquals(StubServer.PlaylistRequest("/live/live-1001/playlist.m3u8", wms, 200), StubServer.playlistRequests.first())
        hls.release()

        val (dash, _) = ready("${base}vod/old-5001/manifest.mpd") { exo, _ -> exo.player.currentManifest != null }
        // An .mpd URL loads a DASH manifest.
        assertTrue(dash.player.currentManifest is DashManifest)
        dash.release()

        // Other URLs load as plain media with no manifest, so the wait is only for the first load.
        val (other, otherLoads) = ready("${base}vod/clip.mp4") { _, l -> l.isNotEmpty() }
        assertEquals(C.DATA_TYPE_MEDIA to "${base}vod/clip.mp4?wmsAuthSign=$wms", otherLoads.first())
        other.release()

        // An RTMP address is made by switching the stub base's scheme.
        val rtmp = base.replaceFirst("http://", "rtmp://") + "live/live-1001"
        // the HLS fallback fails too (the stub speaks no https): the player stays in error and is not readied again
        val (fallback, loads) = ready(rtmp) { exo, _ -> exo.player.playerError != null }
        // RTMP sources get the token plus the " live=1 buffer=500" options appended to the URI.
        assertEquals(C.DATA_TYPE_MEDIA to "$rtmp?wmsAuthSign=$wms live=1 buffer=500", loads.first())
        // After the RTMP failure, the media item becomes rtmpToHls of the address over https,
        // signed, and its manifest is requested.
        val hlsFallback = base.replaceFirst("http://", "https://") + "live/live-1001/playlist.m3u8?wmsAuthSign=$wms"
        assertEquals(hlsFallback, fallback.player.currentMediaItem?.localConfiguration?.uri.toString())
        assertEquals(C.DATA_TYPE_MANIFEST to hlsFallback, loads.first { it.first == C.DATA_TYPE_MANIFEST })
        // a later stream's error keeps that stream
        fallback.readyExoPlayer(app, "${base}vod/missing.mp4", true)
        idleUntil { fallback.player.playerError != null }
        // Readying another URL replaces the media item; when that URL fails, the fallback is not
        // applied and the signed mp4 stays current.
        assertEquals("${base}vod/missing.mp4?wmsAuthSign=$wms", fallback.player.currentMediaItem?.localConfiguration?.uri.toString())
        fallback.release()
    }

    @Test
    fun urlRules() {
        // rtmpToHls switches the scheme to https and puts /playlist.m3u8 before the query; the
        // query, including a second "?", is kept as it is.
        assertEquals("https://h/live/a/playlist.m3u8", "rtmp://h/live/a".rtmpToHls())
        assertEquals("https://h/live/a/playlist.m3u8?k=v&w=x?y", "rtmp://h/live/a?k=v&w=x?y".rtmpToHls())
        // hlsToRtmp drops /playlist.m3u8 and switches the scheme to rtmp, keeping the query.
        assertEquals("rtmp://h/live/a?k=v", "https://h/live/a/playlist.m3u8?k=v".hlsToRtmp())
        // wss and ws both become rtmp, and other schemes are left unchanged.
        assertEquals(listOf("rtmp://h/a", "rtmp://h/b", "https://h/c"), listOf("wss://h/a", "ws://h/b", "https://h/c").map { it.wssToRtmp() })
        // Only the Korean characters, syllables and jamo alike, are percent-encoded as UTF-8; the
        // space, "?", "&" and "=" stay as they are.
        assertEquals("http://h/%EB%B0%A9%EC%86%A1/a b?t=%ED%95%9C%EA%B8%80%E3%85%8B&u=x1",
            EncodingUtil.encodeUrlOnlyKorean("http://h/방송/a b?t=한글ㅋ&u=x1"))
    }
}
