package kr.co.dorvira

import android.net.Uri

/** The deep link's path "/<partnerUniqueId>/<scheduleId>/<ticket>/<username>"; without it, empty values and scheduleId "0". */
class ELiveConnectInfo(path: String?) {
    private val parts = path?.trim('/')?.split('/')?.takeIf { it.size >= 4 }

    val partnerUniqueId: String = parts?.get(0) ?: ""
    val scheduleId: String = parts?.get(1)?.takeIf { it.toLongOrNull() != null } ?: "0"
    val ticket: String = parts?.get(2) ?: ""
    val username: String = parts?.get(3)?.let { Uri.decode(it) } ?: ""
}
