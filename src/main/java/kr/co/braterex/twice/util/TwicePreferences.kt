/*
 * Keeps the SDK's flags and each chat room's moderation state in one private SharedPreferences
 * file. Flags that were never saved read as true. Blocked users are stored per room as a JSON
 * object string mapping user key to time, and reported chat keys as a string set per room. The
 * block, unblock and report saves read the room's current value, add or remove one entry, and
 * write the whole value back with apply.
 */
package kr.co.braterex.twice.util

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

object TwicePreferences {
    private const val STREAMING_STATUS = "streaming_status"
    private const val LANDSCAPE_CHAT_VISIBILITY = "landscape_chat_visibility"
    private const val PORTRAIT_MODE = "portrait_mode"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("twice_preferences", Context.MODE_PRIVATE)

    fun saveStreamingStatus(ctx: Context, isStart: Boolean) =
        prefs(ctx).edit().putBoolean(STREAMING_STATUS, isStart).apply()

    fun loadStreamingStatus(ctx: Context): Boolean = prefs(ctx).getBoolean(STREAMING_STATUS, true)

    fun loadLandscapeChatVisibility(ctx: Context): Boolean = prefs(ctx).getBoolean(LANDSCAPE_CHAT_VISIBILITY, true)

    fun loadIsPortraitMode(ctx: Context): Boolean = prefs(ctx).getBoolean(PORTRAIT_MODE, true)

    fun saveIsPortraitMode(ctx: Context, isPortrait: Boolean) =
        prefs(ctx).edit().putBoolean(PORTRAIT_MODE, isPortrait).apply()

    /** 채팅방별 차단한 사용자: userKey -> 차단 시각 */
    fun loadBlockedChat(ctx: Context, chatRoomKey: String): Map<String, Long> {
        // A room that was never saved reads as an empty object, which gives an empty map.
        val json = JSONObject(prefs(ctx).getString("blocked_$chatRoomKey", null) ?: "{}")
        return json.keys().asSequence().associateWith { json.getLong(it) }
    }

    /**
     * Blocking a user who is already blocked overwrites their stored time.
     */
    fun saveBlockedChat(ctx: Context, chatRoomKey: String, userKey: String, timestamp: Long) =
        saveBlocked(ctx, chatRoomKey, loadBlockedChat(ctx, chatRoomKey) + (userKey to timestamp))

    /** 차단 해제된 사용자는 목록에서 빠진다. */
    fun saveUnblockChat(ctx: Context, chatRoomKey: String, userKey: String, timestamp: Long) =
        saveBlocked(ctx, chatRoomKey, loadBlockedChat(ctx, chatRoomKey) - userKey)

    /**
     * Replaces the room's whole entry, so unblocking the last user stores "{}" rather than
     * removing the key.
     */
    private fun saveBlocked(ctx: Context, chatRoomKey: String, blocked: Map<String, Long>) =
        prefs(ctx).edit().putString("blocked_$chatRoomKey", JSONObject(blocked).toString()).apply()

    fun loadReportedChat(ctx: Context, chatRoomKey: String): Set<String> =
        prefs(ctx).getStringSet("reported_$chatRoomKey", null)?.toSet() ?: emptySet()

    /**
     * Adding a key that is already reported leaves the set unchanged.
     */
    fun saveReportedChat(ctx: Context, chatRoomKey: String, chatKey: String) =
        prefs(ctx).edit().putStringSet("reported_$chatRoomKey", loadReportedChat(ctx, chatRoomKey) + chatKey).apply()
}
