/*
 * Downloads every file listed under each given Firebase Storage path into a matching folder under
 * the app's files directory, pairing each file's base name with its local absolute path. Downloads
 * run asynchronously, so findEmoji only sees entries whose download has already succeeded. Listing
 * and download failures are recorded in Crashlytics.
 */
package kr.co.braterex.twice

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import java.io.File

object Emoji {
    val map = mutableMapOf<String, List<Pair<String, String>>>()

    fun init(context: Context, vararg emojiPaths: String) {
        val storage = Firebase.storage

        emojiPaths.forEach { path ->
            val ref = storage.reference.child(path)
            // Calling init again for the same path replaces that path's list with an empty one
            // before the new listing starts.
            map[path] = arrayListOf()
            ref.listAll().addOnSuccessListener {
                it.items.forEach { reference ->
                    val names = reference.name.split(".")
                    val dir = File(context.filesDir.path + "/$path")
                    val file = File(dir, reference.name)

                    if(dir.exists().not()) {
                        dir.mkdirs()
                    }
                    file.createNewFile()

                    // Register the emoji under its base name once the file is stored locally
                    reference.getFile(file).addOnSuccessListener {
                        (map[path] as? MutableList<Pair<String, String>>)?.add(Pair(names[0], file.absolutePath))
                    }.addOnFailureListener { e ->
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
            }.addOnFailureListener {
                FirebaseCrashlytics.getInstance().recordException(it)
            }
        }
    }

    fun findEmoji(emoji: String): String {
        // This searches every path's list and returns the first matching local path, or an empty
        // string if the name is not there yet.
        return map.values.flatten().firstOrNull { it.first == emoji }?.second ?: ""
    }
}
