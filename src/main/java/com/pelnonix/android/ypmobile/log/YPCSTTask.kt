/*
 * Builds and runs one HTTP request to the YPCST endpoint. The constructor sets the base URL, a
 * path ending in the YPCST key resource, the User-Agent header and common parameters: aid, partner
 * id, advertising id and the limit-ad-tracking flag. Callers then add event fields through setters
 * that map to short query parameter names, and execute returns whatever HttpTask.execute produces.
 * Every String setter dereferences its value with !!, so passing null throws NullPointerException
 * instead of skipping the parameter.
 */
package com.pelnonix.android.ypmobile.log

import android.content.Context

import com.pelnonix.android.task.HttpTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.util.SyndicationUtil

class YPCSTTask(context: Context, path: String) : Task<ByteArray?>() {

    private val mTask: HttpTask

    init {
        // Built by the first task constructed and then reused by every later task, whatever
        // context they are given.
        if (m_userAgent == null) {
            m_userAgent = SyndicationUtil.createUserAgent(context)
        }
        val url = Data.debugSettings().ypcstUrl().get()
        val ypcstUrl = if ("DAM".equals("AUTO", ignoreCase = true))
            context.getString(R.string.ypcst_automation_url)
        else
            url
        val ypcstKey = context.getString(R.string.ypcst_key)
        val partnerId = context.getString(R.string.syndication_partner_id)
        // Throws if no advertising id is stored, so a task cannot be constructed without one.
        val advertisingId = Data.appSettings().advertisingId().get()!!
        val dntFlag = Data.appSettings().limitAdTracking().get()

        mTask = HttpTask(ypcstUrl)
        // The key resource is appended as the last path segment after the caller's path.
        mTask.setPath("$path/$ypcstKey")
        mTask.setParam("aid", "ypmandroid")
        mTask.setHeader("User-Agent", m_userAgent!!)
        mTask.setParam("ptid", partnerId)
        mTask.setParam("idfa", advertisingId)
        mTask.setParam("dnt", dntFlag)
    }

    /**
     * Returns the byte result of the wrapped HttpTask directly.
     */
    public override fun execute(): ByteArray? {
        return mTask.execute()
    }

    fun setAddressExtensionId(value: String?) {
        mTask.setParam("address_extension_id", value!!)
    }

    /**
     * The constructor already set "aid" to "ypmandroid". What a second call does depends on how
     * HttpTask.setParam handles an existing name.
     */
    fun setAid(value: String?) {
        mTask.setParam("aid", value!!)
    }

    fun setAutosuggestType(value: String?) {
        mTask.setParam("type", value!!)
    }

    fun setAutosuggestValue(value: String?) {
        mTask.setParam("value", value!!)
    }

    fun setCP(value: String?) {
        mTask.setParam("cp", value!!)
    }

    fun setCampaignId(value: String?) {
        mTask.setParam("cmpid", value!!)
    }

    fun setImpressionId(value: String?) {
        mTask.setParam("iid", value!!)
    }

    fun setItemId(value: String?) {
        mTask.setParam("itid", value!!)
    }

    fun setLinkId(value: String?) {
        mTask.setParam("linkid", value!!)
    }

    fun setLinkType(value: String?) {
        mTask.setParam("lt", value!!)
    }

    fun setListingId(value: String?) {
        mTask.setParam("lid", value!!)
    }

    fun setLogoExtensionId(value: String?) {
        mTask.setParam("display_image_extension_id", value!!)
    }

    fun setModule(value: String?) {
        mTask.setParam("moi", value!!)
    }

    /**
     * The Boolean and Int setters pass non-string values through to the matching HttpTask.setParam
     * overload.
     */
    fun setNewVisitor(value: Boolean) {
        mTask.setParam("newvrid", value)
    }

    fun setPage(value: String?) {
        mTask.setParam("v", value!!)
    }

    fun setPageNumber(value: Int) {
        mTask.setParam("pn", value)
    }

    /**
     * Used for parameters that have no dedicated setter. Both the name and the value must be
     * non-null.
     */
    fun setParam(name: String?, value: String?) {
        mTask.setParam(name!!, value!!)
    }

    fun setPhoneExtensionId(value: String?) {
        mTask.setParam("phone_extension_id", value!!)
    }

    fun setPosition(value: String?) {
        mTask.setParam("poi", value!!)
    }

    fun setPresentationFeatures(value: String?) {
        mTask.setParam("pf", value!!)
    }

    fun setRegVisitor(value: String?) {
        mTask.setParam("regvrid", value!!)
    }

    fun setRequestId(value: String?) {
        mTask.setParam("rid", value!!)
    }

    fun setSGT(value: String?) {
        mTask.setParam("sgt", value!!)
    }

    fun setSearchRequestId(value: String?) {
        mTask.setParam("srid", value!!)
    }

    fun setSearchTerm(value: String?) {
        mTask.setParam("s", value!!)
    }

    fun setType(value: String?) {
        mTask.setParam("t", value!!)
    }

    fun setVisitorId(value: String?) {
        mTask.setParam("vrid", value!!)
    }

    fun setYPId(value: String?) {
        mTask.setParam("ypid", value!!)
    }

    companion object {
		private var m_userAgent: String? = null // created once and shared by all tasks
	}
}
