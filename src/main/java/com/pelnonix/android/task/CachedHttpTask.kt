package com.pelnonix.android.task

import android.net.Uri

import com.pelnonix.android.util.DataUtil

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Cache first: a stored response for the same URI is returned with no request. The network is used
 * only when there is no usable entry.
 */
open class CachedHttpTask(private val mTask: HttpTask, private val m_file: File?) : Task<ByteArray>() {
    private fun cacheResult(uri: Uri, bs: ByteArray) {
        // If there is no file to write to, we can bail here
        val file = m_file ?: return

        try {
            if (!file.exists())
                DataUtil.createFileRecursive(file)
            if (!file.isFile || !file.canWrite())
                return
            val stream = FileOutputStream(file)
            DataOutputStream(stream).use { dos ->

                // Write the URI to the file
                val ba = uri.toString().toByteArray(Charsets.UTF_8)
                dos.writeInt(ba.size)
                dos.write(ba)

                // Write the result to the file
                dos.writeInt(bs.size)
                dos.write(bs)
            }
        } catch (exc: Exception) {
            exc.printStackTrace()
        }
    }

    private fun loadCache(uri: Uri): ByteArray? {
        // If there is no file to read from, we can bail here
        val file = m_file ?: return null

        var ba: ByteArray? = null
        try {
            if (file.exists() && file.isFile && file.canRead()) {
                val stream = FileInputStream(file)
                DataInputStream(stream).use { dis ->

                    // Read the URI from the file
                    var len = dis.readInt()
                    // A non-positive length counts as a miss.
                    if (len <= 0) {
                        return null
                    }
                    ba = ByteArray(len)
                    dis.read(ba)

                    val loadedUri = Uri.parse(ba!!.toString(Charsets.UTF_8))
                    // Uri comparison is by string form, so 0 means the same URI.
                    if (loadedUri.compareTo(uri) != 0) {
                        // Cached data belongs to another URI so we don't want to load it
                        return null
                    }

                    len = dis.readInt()
                    if (len <= 0) {
                        return null
                    }
                    ba = ByteArray(len)
                    dis.readFully(ba)
                }
            }
        } catch (exc: Exception) {
            exc.printStackTrace()
            // Any read error counts as a miss.
            ba = null
        }

        return ba
    }

    // Attempt to load cache, if that fails, download fresh result and return it
    override fun execute(): ByteArray {
        // Build URI that our HTTP request represents
        val uri = mTask.buildUri()

        return try {
            // Attempt to load the cache, if no cached data is found, download fresh copy
            val response = loadCache(uri) ?: mTask.execute()!!
            // The file is rewritten after every success, including when the response came from the
            // cache.
            cacheResult(uri, response)
            response
        } catch (e: Exception) {
            // Reached mainly when the request throws. The failure is rethrown if there is still no
            // cached copy.
            loadCache(uri) ?: throw e
        }
    }
}
