package kr.co.braterex.twice.ui.player.extractor

import com.google.android.exoplayer2.extractor.Extractor
import com.google.android.exoplayer2.extractor.ExtractorsFactory
import com.google.android.exoplayer2.extractor.flv.FlvExtractor

/** An RTMP stream carries FLV: the only extractor needed. */
class BraterexExtractorsFactory : ExtractorsFactory {
    override fun createExtractors(): Array<Extractor> = arrayOf(FlvExtractor())
}
