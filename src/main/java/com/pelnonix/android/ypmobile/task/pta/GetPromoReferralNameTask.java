/*
 * Turns a referral code into a short display name for the referrer, taken from the referrer object
 * in the promos/referral_code reply.
 */
package com.pelnonix.android.ypmobile.task.pta;

import android.content.Context;

import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.task.SyndicationTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPromoReferralNameTask extends Task<String> {

    private SyndicationTask m_task;

    public GetPromoReferralNameTask(Context context) {
        m_task = new SyndicationTask(context);
        m_task.setPath("promos/referral_code");
        m_task.setRequestMethod("GET");
    }

    public void setReferralCode(String codeVal) {
        m_task.setParam("code", codeVal);
    }

    @Override
    public String execute() throws Exception {
        JSONObject obj = m_task.execute();
        String fname = null;
        String lname = null;
        try {
            JSONObject nameObj = obj.getJSONObject("referrer");
            fname = nameObj.getString("first_name");
            lname = nameObj.getString("last_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Returns the first name plus the last initial, so "Jane" and "doe" give "Jane D.", and an
        // empty last name gives just "Jane". A missing referrer, first_name or last_name fails the
        // lookup above and returns null.
        if (fname != null)
            if (lname != null)
                return (lname.isEmpty() ? fname : fname.concat(" ").concat(lname.substring(0, 1).toUpperCase()).concat("."));
        return null;

    }
}
