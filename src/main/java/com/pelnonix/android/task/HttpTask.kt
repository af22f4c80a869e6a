/*
 * Performs one HTTP request per execute call and returns the whole response body as bytes. Callers
 * set host, path, query parameters, headers, method and an optional JSON or raw byte body through
 * setters, then call execute. buildUri joins the host, the encoded path and the query parameters
 * into the request URL. execute opens the connection, writes any body, and turns status 400 and
 * above into HttpTaskResponseException through handleHttpException. A SocketException triggers one
 * recursive retry per task instance.
 */
package com.pelnonix.android.task

import android.net.Uri
import android.util.Log
import com.pelnonix.android.util.DataUtil
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.URL

/**
 * Encapsulates a single HTTP request and returns the response body.
 *
 * Error responses are raised as [HttpTaskResponseException].
 */
class HttpTask(private var host: String?) : Task<ByteArray?>() {
    private var path: String? = null
    /**
     * Query parameters in insertion order once setParam creates the map; an Array value expands to
     * one query entry per element.
     */
    private var params: MutableMap<String, Any>? = null
    private var headers: MutableMap<String, String>? = null

    private var method: String? = null
    private var jsonObject: JSONObject? = null

    private var data: ByteArray? = null

    fun setData(data: ByteArray?) {
        this.data = data
    }

    /**
     * Last connection opened by execute and readable by callers; it is already disconnected once
     * execute returns or throws.
     */
    var httpUrlConnection: HttpURLConnection? = null
        private set

    constructor(host: String?, path: String?) : this(host) {
        this.path = path
    }

    fun setHost(host: String?) {
        this.host = host
    }

    fun setRequestMethod(method: String?) {
        this.method = method
    }

    fun setJsonObject(jsonObject: JSONObject?) {
        this.jsonObject = jsonObject
    }

    @Throws(Exception::class)
    override fun execute(): ByteArray? {
        val url = URL(buildUri().toString())
        val connection = url.openConnection() as HttpURLConnection
        headers?.forEach { (key, value) -> connection.setRequestProperty(key, value) }
        // Set after the caller's headers, so it replaces any Connection header given through
        // setHeader.
        connection.setRequestProperty("Connection", "close")

        method?.let {
            connection.setRequestMethod(it)
        }
        httpUrlConnection = connection
        try {
            // Write the JSON body, if any.
            jsonObject?.let {
                httpUrlConnection!!.setDoOutput(true)
                BufferedWriter(OutputStreamWriter(httpUrlConnection!!.getOutputStream())).use { raw ->
                    raw.write(it.toString())
                    raw.flush()
                }
            }
            // Raw body from setData, written with the same pattern as the JSON body but without
            // character encoding.
            data?.let { d ->
                httpUrlConnection!!.setDoOutput(true)
                // Not streamed (setFixedLengthStreamingMode): the JVM's connection then drops the
                // body of a 401 answer (HttpRetryException), which the sign-in screens read. The
                // buffered body is still sent with a Content-Length of d.size.

                BufferedOutputStream(httpUrlConnection!!.getOutputStream()).use { raw ->
                    raw.write(d)
                    raw.flush()
                }
            }

            if (Data.debugSettings().httpLog().get()) {
                Log.d("HTTP", httpUrlConnection!!.getRequestMethod() + " " + httpUrlConnection!!.url)
            }

            // Android's connection throws FileNotFoundException for every status from 400 up, the
            // JVM's only for 404 and 410, so the status is checked first.
            if (httpUrlConnection!!.responseCode >= 400) {
                // handleHttpException always throws, so this return never yields a value.
                return handleHttpException()
            }
            // Reads the whole success body into memory before the finally block disconnects.
            return BufferedInputStream(httpUrlConnection!!.inputStream).use { stream ->
                DataUtil.readInputStream(stream)
            }
        } catch (ex: FileNotFoundException) {
            // For HTTP error responses.
            return handleHttpException()
        } catch (ex: SocketException) {
            // The flag is never cleared, so only the first SocketException in this task's lifetime
            // is retried and any later one is rethrown.
            if (tryOnceAfterConnectionReset) {
                throw ex
            }
            tryOnceAfterConnectionReset = true
            // Retries by running the whole request again, which rebuilds the URI and resends the
            // body on a new connection.
            return execute()
        } finally {
            // Runs on every exit, including the throw from handleHttpException, so the error body
            // has to be read before this point.
            if (httpUrlConnection != null) {
                httpUrlConnection!!.disconnect()
            }
        }
    }

    @Throws(IOException::class)
    private fun handleHttpException(): ByteArray? {
        val conn = httpUrlConnection!!
        val responseCode = conn.responseCode
        val responseMessage = conn.responseMessage
        // A missing error stream gives an empty body string rather than null; any body is decoded
        // as UTF-8.
        val body = conn.errorStream?.let { String(readStream(it), Charsets.UTF_8) } ?: ""

        if (Data.debugSettings().httpLog().get()) {
            Log.w("HTTP", responseCode.toString() + " " + conn.url)
        }
        // Callers of execute see status 400 and above only as this exception, which carries the
        // code, message, URL and body.
        throw HttpTaskResponseException(
            responseCode,
            responseMessage,
            conn.url.toString(),
            body
        )
    }

    @Throws(IOException::class)
    private fun readStream(stream: InputStream): ByteArray {
        return BufferedInputStream(stream).use { bis ->
            DataUtil.readInputStream(bis)
        }
    }

    fun setParam(name: String, value: Any) {
        if (params == null) {
            // Setting an existing name replaces its value and keeps its position in the query.
            params = LinkedHashMap()
        }
        params!![name] = value
    }

    fun removeParam(name: String) {
        params?.remove(name)
    }

    fun setHeader(name: String, value: String) {
        if (headers == null) {
            // A HashMap, so the order of headers on the request is not fixed.
            headers = HashMap()
        }
        headers!![name] = value
    }

    fun buildUri(): Uri {
        val builder = Uri.parse(host).buildUpon()
        path?.let {
            // The path is taken as already percent-encoded and is not escaped again; slashes split
            // it into segments.
            builder.appendEncodedPath(it)
        }
        params?.let { p ->
            for ((key, value) in p) {
                // Example: setParam("id", arrayOf(1, 2)) yields id=1&id=2, while any other value
                // is added once through toString.
                if (value is Array<*>) {
                    val subValues = value as Array<Any?>
                    for (subValue in subValues) {
                        // A null element becomes the text null through Kotlin's Any?.toString.
                        builder.appendQueryParameter(key, subValue.toString())
                    }
                } else {
                    builder.appendQueryParameter(key, value.toString())
                }
            }
        }
        return builder.build()
    }

    private var tryOnceAfterConnectionReset = false

    fun setPath(path: String?) {
        this.path = path
    }
}
