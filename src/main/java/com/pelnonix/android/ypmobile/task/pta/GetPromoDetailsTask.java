/*
 * Looks up a promo by its code with a GET to promos/verify and parses the JSON reply into a Promo.
 * setPromoCode must be called before execute, and errors from the request or the parsing reach the
 * caller.
 */
package com.pelnonix.android.ypmobile.task.pta;

import android.content.Context;

import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.data.Promo;
import com.pelnonix.android.ypmobile.task.SyndicationTask;

import org.json.JSONObject;

public class GetPromoDetailsTask extends Task<Promo> {

    SyndicationTask m_task;

    public GetPromoDetailsTask(Context context) {
        m_task = new SyndicationTask(context);
        m_task.setPath("promos/verify");
        m_task.setRequestMethod("GET");
    }

    public void setPromoCode(String promoCode) {
        m_task.setParam("code", promoCode);
    }

    @Override
    public Promo execute() throws Exception {
        JSONObject obj = m_task.execute();
        Promo promo = Promo.parse(obj);
        return promo;
    }

}
