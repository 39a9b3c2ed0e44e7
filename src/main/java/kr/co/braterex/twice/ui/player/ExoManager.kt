/*
 * Owns a single ExoPlayer and turns a stream URL into the matching media source before preparing
 * it. readyExoPlayer encodes the URL and passes it to getMediaSource. getMediaSource picks the
 * source type from the URL, appends an auth token query parameter and adds a Referer header for
 * HLS. For RTMP URLs a listener is kept that retries as HLS on a playback error. resume, pause and
 * release only change the shared player's state, so readyExoPlayer must run before playback has
 * anything to play.
 */
package kr.co.braterex.twice.ui.player

import android.content.Context
import android.net.Uri

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSource
import com.google.android.exoplayer2.source.BaseMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.Util

import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject

import kr.co.braterex.twice.hilt.TokenEntryPoint
import kr.co.braterex.twice.ui.player.extractor.BraterexExtractorsFactory
import kr.co.braterex.twice.util.EncodingUtil

class ExoManager @Inject constructor(
    @ApplicationContext context: Context
) {
    /**
     * Network wake mode keeps the device and Wi-Fi awake while the player plays.
     */
    private val playerBuilder = ExoPlayer.Builder(context)
        .setWakeMode(C.WAKE_MODE_NETWORK)

    private var _player: ExoPlayer = playerBuilder.build()
    val player
        get() = _player

    private fun getMediaSource(context: Context, url: String): BaseMediaSource {
        val type = Util.inferContentType(Uri.parse(url))
        val meter = DefaultBandwidthMeter.Builder(context)
            .build()
        val factory = DefaultHttpDataSource.Factory()
            .setUserAgent(Util.getUserAgent(context, "TwicePlayer"))

        // The token is looked up through the Hilt entry point on every call, so each new source
        // carries the current value.
        val token = EntryPointAccessors.fromApplication(
            context.applicationContext,
            TokenEntryPoint::class.java
        ).token()

        val link = Uri.parse(url).buildUpon()
            .appendQueryParameter("wmsAuthSign", token.wmsToken)
            .build()

        return when (type) {
            C.CONTENT_TYPE_SS -> SsMediaSource.Factory(factory)
                .createMediaSource(MediaItem.fromUri(link))

            C.CONTENT_TYPE_DASH -> DashMediaSource.Factory(factory)
                .createMediaSource(MediaItem.fromUri(link))

            // Only HLS wraps the HTTP factory, so that every data source it creates sends the
            // Referer header.
            C.CONTENT_TYPE_HLS -> HlsMediaSource.Factory(DataSource.Factory {
                factory.createDataSource().apply {
                    setRequestProperty("Referer", referer)
                }
            })
                .setAllowChunklessPreparation(true)
                .createMediaSource(MediaItem.fromUri(link))

            C.CONTENT_TYPE_OTHER -> {
                if (url.startsWith("rtmp://")) {
                    val rtmpDataSourceFactory = RtmpDataSource.Factory().apply {
                        setTransferListener(meter)
                    }

                    // RTMP options are appended to the URL string after a space, and the bandwidth
                    // meter observes only RTMP transfers.
                    ProgressiveMediaSource.Factory(
                        rtmpDataSourceFactory, BraterexExtractorsFactory()
                    ).createMediaSource(MediaItem.fromUri(
                        "$link live=1 buffer=500"
                    ))
                } else {
                    ProgressiveMediaSource.Factory(factory)
                        .createMediaSource(MediaItem.fromUri(link))
                }
            }

            else -> throw IllegalArgumentException("잘못된 URL 형식입니다.")
        }
    }

    /** The fallback to HLS of the RTMP stream readied last; a new stream or the fallback itself drops it. */
    private var rtmpFallback: Player.Listener? = null

    fun readyExoPlayer(
        context: Context,
        url: String,
        isPlayWhenReady: Boolean
    ) {
        rtmpFallback?.let { player.removeListener(it) }
        rtmpFallback = null
        player.playWhenReady = isPlayWhenReady
        player.setMediaSource(getMediaSource(context, EncodingUtil.encodeUrlOnlyKorean(url)))
        player.prepare()

        if (url.startsWith("rtmp://")) {
            rtmpFallback = object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    super.onPlayerError(error)
                    // RTMP를 HTTPS 기반 HLS로 변환 및 재시도
                    readyExoPlayer(
                        context = context,
                        url = url.rtmpToHls(),
                        isPlayWhenReady = player.playWhenReady
                    )
                }
            }.also { player.addListener(it) }
        }
    }

    /**
     * The default of -1 resumes at the current position; any value of zero or more seeks there
     * first.
     */
    fun resume(seekTo: Long = -1L) {
        if(seekTo >= 0L) player.seekTo(seekTo)
        player.playWhenReady = true
    }

    fun pause() {
        player.playWhenReady = false
    }

    fun release() {
        player.playWhenReady = false
        player.release()
    }

    companion object {
        val referer get() = "media.example"

        fun String.rtmpToHls(): String {
            val instance = this
                .replace("rtmp://", "https://")

            return if(instance.contains("?")) {
                instance
                    .replaceFirst("?", "/playlist.m3u8?")
            } else {
                "$instance/playlist.m3u8"
            }
        }

        fun String.hlsToRtmp() : String {
            return this
                .replace("https://", "rtmp://")
                .replace("/playlist.m3u8", "")
        }

        fun String.wssToRtmp(): String {
            return if (this.startsWith("wss://")) {
                this.replace("wss://", "rtmp://")
            } else if(this.startsWith("ws://")) {
                this.replace("ws://", "rtmp://")
            } else {
                this
            }
        }
    }
}
