// Stand-in for Firebase Storage (not served): lists and downloads files from the stub server's /storage/.
package com.google.firebase.storage

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import java.io.File
import java.io.InputStream
import java.net.URL
import java.util.concurrent.Executors

/**
 * Firebase returns a FileDownloadTask with a snapshot; this task yields the destination file.
 */
class FirebaseStorage private constructor() {
    val reference: StorageReference
        get() = StorageReference("")

    companion object {
        private val instance = FirebaseStorage()
        // Work runs off the main thread; the tasks deliver their listeners on the main thread.
        internal val executor = Executors.newCachedThreadPool { Thread(it, "storage").apply { isDaemon = true } }

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance
    }
}

class StorageReference internal constructor(private val path: String) {
    val name: String
        get() = path.substringAfterLast('/')

    fun child(pathString: String) =
        StorageReference(listOf(path, pathString.trim('/')).filter { it.isNotEmpty() }.joinToString("/"))

    fun listAll(): Task<ListResult> = Tasks.call(FirebaseStorage.executor) {
        val names = open("$path?list").use { Gson().fromJson(it.reader(), Array<String>::class.java) }
        ListResult(names.map { child(it) })
    }

    fun getFile(destination: File): Task<File> = Tasks.call(FirebaseStorage.executor) {
        open(path).use { input -> destination.outputStream().use { input.copyTo(it) } }
        destination
    }

    private fun open(p: String): InputStream =
        URL(System.getProperty("twice.server", "http://127.0.0.1:18480/") + "storage/" + p).openStream()
}

/**
 * Firebase's ListResult also has prefixes and a page token; this one has only items.
 */
class ListResult internal constructor(val items: List<StorageReference>)
