package kr.co.braterex.twice.ui.vod

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class TwiceVodViewData(
    val url: String,
    val analNick: String,
    val title: String,
    val recDate: String,
    val thumbnail: String,
    val rtmpUrl: String,
    val timeStamp: Long = 0,
    val startTime: Long = 0,
    val endTime: Long = 0,
) : Parcelable
