package com.pelnonix.android.task

import android.net.Uri

import com.pelnonix.android.util.DataUtil

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Network first: each successful response is written to cacheFile, and the cache is read only when
 * the request throws.
 */
class CacheHttpTask(
    private val httpTask: HttpTask,
    private val cacheFile: File?
) : Task<ByteArray>() {

    /**
     * One entry per file: a 4-byte length and the UTF-8 URI, then a 4-byte length and the
     * response. A 20-byte URI with a 100-byte response takes 4+20+4+100 = 128 bytes. Each write
     * replaces the previous entry, even one for another URI.
     */
    private fun cacheResult(uri: Uri, response: ByteArray) {
        // If there is no file to write to, we can bail here
        val file = cacheFile ?: return

        try {
            if (!file.exists()) {
                DataUtil.createFileRecursive(file)
            }

            // A directory or unwritable path skips caching without failing the request.
            if (file.isFile && file.canWrite()) {
                FileOutputStream(file).use { fileOutputStream ->
                    DataOutputStream(fileOutputStream).use { dataOutputStream ->
                        // Write the URI to the file
                        val uriBytes = uri.toString().toByteArray(Charsets.UTF_8)
                        dataOutputStream.writeInt(uriBytes.size)
                        dataOutputStream.write(uriBytes)

                        // Write the response to the file
                        dataOutputStream.writeInt(response.size)
                        dataOutputStream.write(response)
                    }
                }
            }
        } catch (exc: Exception) {
            exc.printStackTrace()
        }
    }

    private fun loadCache(uri: Uri): ByteArray? {
        // If there is no file to read from, we can bail here
        val file = cacheFile ?: return null

        try {
            if (file.exists() && file.isFile && file.canRead()) {
                FileInputStream(file).use { fileInputStream ->
                    DataInputStream(fileInputStream).use { dataInputStream ->
                        // Read the URI from the file
                        val uriLength = dataInputStream.readInt()
                        // A non-positive length counts as a miss. An empty response is written but
                        // always reads back as no cache.
                        if (uriLength <= 0) return null

                        val uriBytes = ByteArray(uriLength)
                        dataInputStream.readFully(uriBytes)

                        // Ensure URI matches return if not
                        if (uri != Uri.parse(uriBytes.toString(Charsets.UTF_8))) return null

                        // Read the response from the file
                        val responseLength = dataInputStream.readInt()
                        if (responseLength <= 0) return null

                        val responseBytes = ByteArray(responseLength)
                        dataInputStream.readFully(responseBytes)

                        return responseBytes
                    }
                }
            }
        } catch (exc: Exception) {
            exc.printStackTrace()
        }

        return null
    }

    // Attempt to load fresh result, if that fails, load cache and return cached result
    override fun execute(): ByteArray {
        // Build URI that our HTTP request represents
        val uri = httpTask.buildUri()

        return try {
            // Try to get a fresh result from the server
            httpTask.execute()!!
                .also { freshResponse ->
                    // Cache fresh response for future usage
                    cacheResult(uri, freshResponse)
                }
        } catch (e: Exception) {
            // Fall back to the cache if the request fails
            loadCache(uri) ?: throw e
        }
    }
}
