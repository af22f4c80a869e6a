/*
 * Adds a business to My Book through v2/my_book/businesses, identifying it by ypid taken from a
 * full Business or from an auto-suggest entry. setCollection posts it to one collection.
 * setCollections instead sends a c[] array by PUT with an empty body. A successful execute also
 * records in app settings that the user has interacted with My Book.
 */
package com.pelnonix.android.ypmobile.task.mybook;

import android.content.Context;

import com.pelnonix.android.ypmobile.data.AutoSuggestBusiness;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;

import org.json.JSONObject;

public class MyBookBusinessesAddTask extends MyBookTask {

    private Business m_business;

    /**
     * Starts false and becomes true for a full Business with no collections, or for any
     * auto-suggest entry.
     */
    private boolean m_isNew = false;

    public MyBookBusinessesAddTask(Context context) {
        super(context);
        setPath("v2/my_book/businesses");
        setRequestMethod("POST");
    }

    public void setBusiness(Business business) {
        m_business = business;

        // a business without collections is not yet in My Book
        if (m_business.collections == null || m_business.collections.length == 0) {
            m_isNew = true;
        }

        // Needs a non-null business with a non-null impression, since both are dereferenced here.
        setParam("ypid", business.impression.ypId);
    }

    public void setBusiness(AutoSuggestBusiness business) {
        m_isNew = true;

        setParam("ypid", business.ypid);
    }

    public void setCollection(String collection) {
        setParam("c", collection);
    }

    public void setCollections(String[] collections) {
        setParam("c[]", collections);

        setRequestMethod("PUT");
        setData(new byte[0]); // empty body for the PUT request
    }

    @Override
    public JSONObject execute() throws Exception {
        JSONObject json = super.execute();

        // Reached only if super.execute returns without throwing, so a failed request leaves the
        // flag unchanged.
        Data.appSettings().myBookInteracted().set(true);
        return json;
    }

    public void setYpid(String ypid) {
        setParam("ypid", ypid);
    }
}
