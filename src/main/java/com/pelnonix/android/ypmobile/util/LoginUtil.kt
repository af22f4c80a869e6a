package com.pelnonix.android.ypmobile.util

import android.content.Context
import android.os.Build
import org.json.JSONObject
import java.net.URLEncoder
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Form bodies, the User-Agent and the request signature for the login and user servers.
 */
object LoginUtil {
    /**
     * "name=value" pairs joined by "&", both sides as their toString() form-encoded in UTF-8, in
     * the map's order. A null value is sent empty, e.g. {a=1, b=null} gives "a=1&b=".
     */
    @JvmStatic
    fun uriEncodeParams(params: Map<*, *>): String =
        params.entries.joinToString("&") { encode(it.key.toString()) + "=" + encode(it.value?.toString() ?: "") }

    @JvmStatic
    fun uriEncodeObjectParams(params: Map<*, *>): String = uriEncodeParams(params)

    /**
     * uriEncodeParams with each value as JSON text when it is a collection, map, array or JSON
     * value (e.g. a JSONArray of photos gives "[{...}]"), and as its toString() otherwise.
     */
    @JvmStatic
    fun uriEncodeObjectJsonParams(params: Map<*, *>): String =
        uriEncodeParams(params.mapValues { (_, value) ->
            if (value is String || value == null) value else JSONObject.wrap(value)
        })

    /** "package/version (Linux; Android release; model)", e.g. "com.example/1.2 (Linux; Android 15; Pixel)". */
    @JvmStatic
    fun createUserAgent(context: Context): String {
        val version = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            null
        }
        return "${context.packageName}/${version ?: "0"} (Linux; Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
    }

    /**
     * Signature version 1: the lowercase hex HMAC-SHA1, keyed with the client secret, of
     * urlPath + "?" + the params sorted by name and encoded as in uriEncodeParams. For example
     * "/invalidate" with {b=2, a=1} signs "/invalidate?a=1&b=2".
     */
    @JvmStatic
    fun generateSigV1(urlPath: String, secret: String, params: Map<String, String?>): String {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA1"))
        val signed = urlPath + "?" + uriEncodeParams(params.toSortedMap())
        return mac.doFinal(signed.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    private fun encode(text: String): String = URLEncoder.encode(text, "UTF-8")
}
