/*
 * Wraps an HttpTask preloaded for the syndication API. The constructor sets the base URL from
 * debug settings, identifying headers and keys from resources, visitor ids from app settings and
 * location params from the app session. Wrapper tasks then call the setters, and execute sends the
 * request, optionally through a cache file, and parses the whole body as one JSONObject. The
 * location params are pruned as setters run: setPath drops them for any path but the search path,
 * and setParam drops geo_accuracy when lat or lon differ from the session location.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context

import com.pelnonix.android.task.CacheHttpTask
import com.pelnonix.android.task.CachedHttpTask
import com.pelnonix.android.task.HttpTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.util.SyndicationUtil

import java.io.File

import org.json.JSONObject

open class SyndicationTask(context: Context?) : Task<JSONObject>() {

    val httpTask: HttpTask
    private val mLocation: Location?

    private var m_cache: File? = null
    /**
     * When true, execute reads through CachedHttpTask. Otherwise a set cache file routes the
     * request through CacheHttpTask, and with neither the request goes straight to HttpTask.
     */
    private var m_lookInCache: Boolean = false
    companion object {
        private var m_userAgent: String? = null
    }

    /**
     * @param context the context for this task
     */
    init {
        if (m_userAgent == null) {
            // The user agent is built once and shared by all instances.
            m_userAgent = SyndicationUtil.createUserAgent(context)
        }
        // Both settings are cast to String, so a null or non-String value throws during
        // construction. The context below must be non-null too.
        val syndicationUrl = Data.debugSettings().syndicationUrl().get() as String
        val key = context!!.getString(R.string.syndication_key)
        val partnerID = context.getString(R.string.syndication_partner_id)
        val profile = context.getString(R.string.syndication_profile_id)
        val visitor = Data.appSettings().uniqueAppId().get() as String
        httpTask = HttpTask(syndicationUrl)
        httpTask.setHeader("User-Agent", m_userAgent!!)
        httpTask.setHeader("X-YPC-Only-Log-Search", "1")
        httpTask.setHeader("X-YPC-No-Log-Impression", "1")
        httpTask.setHeader("X-YPC-No-Log-Click", "1")
        httpTask.setParam("api_key", key)
        httpTask.setParam("prof", profile)
        httpTask.setParam("vrid", visitor)
        httpTask.setParam("ypc[partner_id]", partnerID)
        // The same unique app id is sent twice, as vrid and as ypc[hashed_visitor].
        httpTask.setParam("ypc[hashed_visitor]", visitor)
        httpTask.setParam("app_id", "MOB")

        mLocation = Data.appSession().location
        if (mLocation != null) {
            val geo_accuracy = mLocation.accuracy
            // geo_accuracy is added only for a session location whose source is 0. Later setPath
            // or setParam calls may remove it again.
            if (mLocation.source == 0) {
                httpTask.setParam("geo_accuracy", geo_accuracy)
            }
        }

        val degLocation = Data.appSession().lastDeviceLocation
        if (degLocation != null) {
            // Send the last known device position when one is available
            httpTask.setParam("user_lat", degLocation.getLatitude())
            httpTask.setParam("user_lon", degLocation.getLongitude())
        }
    }

    @Throws(Exception::class)
    override fun execute(): JSONObject {

        val data: ByteArray?

        if (m_lookInCache) {
            val cachedHttpTask = CachedHttpTask(httpTask, m_cache)
            data = cachedHttpTask.execute()

        } else if (m_cache != null) {
            val cacheHttpTask = CacheHttpTask(httpTask, m_cache!!)
            data = cacheHttpTask.execute()

        } else {
            data = httpTask.execute()
        }

        // The body is decoded with the platform default charset. A null body fails at the !!, and
        // a body that isn't a JSON object throws JSONException.
        val response = String(data!!)
        return JSONObject(response)
    }

    fun loadFromCachedDataFirst(lookInCache: Boolean) {
        m_lookInCache = lookInCache
    }

    fun setCacheFile(cacheFile: File?) {
        m_cache = cacheFile
    }

    fun setData(data: ByteArray?) {
        httpTask.setData(data)
    }

    fun setHeader(key: String?, value: String?) {
        httpTask.setHeader(key!!, value!!)
    }

    fun setJSONObject(jsonObject: JSONObject) {
        httpTask.setJsonObject(jsonObject)
    }

    fun setParam(key: String?, value: Any?) {
        // Both key and value must be non-null. A null value, such as an unset user id, throws here
        // before anything is stored.
        httpTask.setParam(key!!, value!!)
        if (mLocation != null) {
            // Comparison is by string form. With a session latitude of 34.05, setParam("lat",
            // 34.05) keeps geo_accuracy, while setParam("lat", 40.7) removes it.
            if ( (key == "lat" && value.toString() != mLocation.latitude.toString() )
                || (key == "lon" && value.toString() != mLocation.longitude.toString() )) {
                httpTask.removeParam("geo_accuracy")
            }
        }
    }

    fun setPath(path: String) {
        httpTask.setPath(path)
        // Any path other than the search path strips the three location params, including ones set
        // through setParam before this call.
        if (path != "v2/consumer/search") {
            httpTask.removeParam("geo_accuracy")
            httpTask.removeParam("user_lat")
            httpTask.removeParam("user_lon")
        }
    }

    fun setRequestMethod(method: String?) {
        httpTask.setRequestMethod(method)
    }
}
