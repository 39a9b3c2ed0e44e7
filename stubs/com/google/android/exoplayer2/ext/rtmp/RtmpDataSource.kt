// Stand-in for ExoPlayer's RTMP extension (com.google.android.exoplayer2.ext.rtmp, not served; its native client can't run here):
// opening always fails with an IOException, as an unreachable RTMP server does, so ExoManager falls back to HLS.
package com.google.android.exoplayer2.ext.rtmp

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.BaseDataSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.TransferListener
import java.io.IOException

class RtmpDataSource : BaseDataSource(true) {

    override fun open(dataSpec: DataSpec): Long = throw IOException("RTMP 연결 실패: ${dataSpec.uri}")

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int = C.RESULT_END_OF_INPUT

    override fun getUri(): Uri? = null

    override fun close() {}

    class Factory : DataSource.Factory {
        private var transferListener: TransferListener? = null

        fun setTransferListener(listener: TransferListener?): Factory = apply { transferListener = listener }

        override fun createDataSource(): DataSource =
            RtmpDataSource().apply { transferListener?.let { addTransferListener(it) } }
    }
}
