/*
 * Groups debug overrides for service endpoints, login credentials and logging switches, all stored
 * in one private preferences file. Data.debugSettings creates a new instance per call, and each
 * accessor wraps the shared mPrefs in a fresh Setting, so values live in preferences rather than
 * in these objects.
 */
package com.pelnonix.android.ypmobile.data

import android.content.Context
import android.content.SharedPreferences
import com.pelnonix.android.data.Setting
import com.pelnonix.android.ypmobile.R

/**
 * Each accessor returns a new Setting over the "settings_debug" preferences file. The key equals
 * the accessor name and the default comes from resources.
 */
class DebugSettings(private val m_context: Context)
{
    /**
     * The logging switches admsLog, httpLog and ypcstLog default to false rather than to a
     * resource value.
     */
    fun admsLog(): Setting<Boolean> =
        Setting(mPrefs, "admsLog", false)

    /**
     * Uses resources.getString where the others use context.getString; both resolve the same
     * string resource.
     */
    fun cdnUrl(): Setting<String> =
        Setting(mPrefs, "cdnUrl", m_context.resources.getString(R.string.photos_cdn_url_default))

    fun httpLog(): Setting<Boolean> =
        Setting(mPrefs, "httpLog", false)

    fun loginClientId(): Setting<String> =
        Setting(mPrefs, "loginClientId", m_context.getString(R.string.login_client_id))

    fun loginClientSecret(): Setting<String> =
        Setting(mPrefs, "loginClientSecret", m_context.getString(R.string.login_client_secret))

    fun loginUrl(): Setting<String> =
        Setting(mPrefs, "loginUrl", m_context.getString(R.string.login_url))

    fun opisUrl(): Setting<String> =
        Setting(mPrefs, "opisUrl", m_context.getString(R.string.opis_url))

    fun pubApiUrl(): Setting<String> =
        Setting(mPrefs, "pubApiUrl", m_context.getString(R.string.pubapi_url))

    fun shareUrl(): Setting<String> =
        Setting(mPrefs, "shareUrl", m_context.getString(R.string.share_url))

    fun surveyUrl(): Setting<String> =
        Setting(mPrefs, "surveyUrl", m_context.getString(R.string.survey_url))

    fun syndicationUrl(): Setting<String> =
        Setting(mPrefs, "syndicationUrl", m_context.getString(R.string.syndication_url))

    fun updateBusinessHost(): Setting<String> =
        Setting(mPrefs, "updateBusinessHost", m_context.getString(R.string.update_business_host))

    /**
     * The stored key matches this capitalization exactly; changing the string would orphan values
     * already saved under it.
     */
    fun PTAnInsiderWebUrl(): Setting<String> =
        Setting(mPrefs, "PTAnInsiderWebUrl", m_context.getString(R.string.pta_insider_web_url))

    fun ypWebUrl(): Setting<String> =
        Setting(mPrefs, "ypWebUrl", m_context.getString(R.string.yp_web_url))

    fun ypcstLog(): Setting<Boolean> =
        Setting(mPrefs, "ypcstLog", false)

    fun ypcstUrl(): Setting<String> =
        Setting(mPrefs, "ypcstUrl", m_context.getString(R.string.ypcst_url))

    fun yupKey(): Setting<String> =
        Setting(mPrefs, "yupKey", m_context.getString(R.string.yup_key))

    fun yupUrl(): Setting<String> =
        Setting(mPrefs, "yupUrl", m_context.getString(R.string.yup_url))

    /**
     * As a property initializer this runs during construction, so mPrefs is set before any
     * accessor can be called even though it is declared after them.
     */
    private val mPrefs: SharedPreferences = m_context.getSharedPreferences("settings_debug", Context.MODE_PRIVATE)

    companion object
}
