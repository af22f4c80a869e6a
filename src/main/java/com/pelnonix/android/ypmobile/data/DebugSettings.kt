package com.pelnonix.android.ypmobile.data

import android.content.Context
import android.content.SharedPreferences
import com.pelnonix.android.data.Setting
import com.pelnonix.android.ypmobile.R

/**
 * Each property returns a new Setting over the "settings_debug" preferences file. The key equals
 * the property name and the default comes from resources.
 */
class DebugSettings(private val m_context: Context)
{
    @get:JvmName("admsLog")
    val admsLog: Setting
        get() = Setting(mPrefs, "admsLog", false)

    @get:JvmName("cdnUrl")
    val cdnUrl: Setting
        get() = Setting(mPrefs, "cdnUrl", m_context.resources.getString(R.string.photos_cdn_url_default))

    @get:JvmName("httpLog")
    val httpLog: Setting
        get() = Setting(mPrefs, "httpLog", false)

    @get:JvmName("loginClientId")
    val loginClientId: Setting
        get() = Setting(mPrefs, "loginClientId", m_context.getString(R.string.login_client_id))

    @get:JvmName("loginClientSecret")
    val loginClientSecret: Setting
        get() = Setting(mPrefs, "loginClientSecret", m_context.getString(R.string.login_client_secret))

    @get:JvmName("loginUrl")
    val loginUrl: Setting
        get() = Setting(mPrefs, "loginUrl", m_context.getString(R.string.login_url))

    @get:JvmName("shareUrl")
    val shareUrl: Setting
        get() = Setting(mPrefs, "shareUrl", m_context.getString(R.string.share_url))

    @get:JvmName("syndicationUrl")
    val syndicationUrl: Setting
        get() = Setting(mPrefs, "syndicationUrl", m_context.getString(R.string.syndication_url))

    @get:JvmName("updateBusinessHost")
    val updateBusinessHost: Setting
        get() = Setting(mPrefs, "updateBusinessHost", m_context.getString(R.string.update_business_host))

    @get:JvmName("ypWebUrl")
    val ypWebUrl: Setting
        get() = Setting(mPrefs, "ypWebUrl", m_context.getString(R.string.yp_web_url))

    @get:JvmName("ypcstLog")
    val ypcstLog: Setting
        get() = Setting(mPrefs, "ypcstLog", false)

    @get:JvmName("ypcstUrl")
    val ypcstUrl: Setting
        get() = Setting(mPrefs, "ypcstUrl", m_context.getString(R.string.ypcst_url))

    @get:JvmName("yupKey")
    val yupKey: Setting
        get() = Setting(mPrefs, "yupKey", m_context.getString(R.string.yup_key))

    @get:JvmName("yupUrl")
    val yupUrl: Setting
        get() = Setting(mPrefs, "yupUrl", m_context.getString(R.string.yup_url))

    /**
     * Set during construction, so it is ready before any getter runs even though it is declared
     * last.
     */
    private val mPrefs: SharedPreferences = m_context.getSharedPreferences("settings_debug", Context.MODE_PRIVATE)

    companion object
}
