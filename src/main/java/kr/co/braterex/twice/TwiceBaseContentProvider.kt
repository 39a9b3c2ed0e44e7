/*
 * Answers every query, type lookup, insert, delete and update with null or zero, so the provider
 * exposes no content. Concrete subclasses must still implement onCreate, which ContentProvider
 * leaves abstract.
 */
package kr.co.braterex.twice

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

/** A provider used only to run the SDK's start-up; it holds no data. */
abstract class TwiceBaseContentProvider : ContentProvider() {
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    /**
     * Deletes and updates always report zero affected rows.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
