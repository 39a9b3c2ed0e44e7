package kr.co.braterex.twice.ui.window

import androidx.annotation.DrawableRes

/** What the player service's foreground notification shows. */
data class NotificationData(val title: String, val content: String, @DrawableRes val icon: Int)
