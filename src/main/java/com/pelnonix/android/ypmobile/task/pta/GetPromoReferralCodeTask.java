/*
 * Fetches the referral code for a promo with an authenticated GET. It uses a plain HttpTask
 * against the login base URL from debug settings and sends the token as a Bearer header. It then
 * reads referral_code from the JSON body.
 */
package com.pelnonix.android.ypmobile.task.pta;

import android.content.Context;
import android.text.TextUtils;

import com.pelnonix.android.task.HttpTask;
import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.data.AccessToken;
import com.pelnonix.android.ypmobile.data.Data;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPromoReferralCodeTask extends Task<String> {

    private final HttpTask m_task;

    public GetPromoReferralCodeTask(Context context) {
        String syndicationUrl = Data.debugSettings().loginUrl().get();
        m_task = new HttpTask(syndicationUrl, "promos/referral_code");
        m_task.setRequestMethod("GET");
        m_task.setHeader("Accept", "application/json");
    }

    public void setPromoID(int promoId) {
        m_task.setParam("promo_id", promoId);
    }

    public void setAccessToken(AccessToken accessToken) {
        // accessToken must be non-null; a token "abc" gives the header "Bearer abc".
        String bearer = String.format("Bearer %s", accessToken.token);
        m_task.setHeader("Authorization", bearer);
    }

    @Override
    public String execute() throws Exception {
        byte[] bytes = m_task.execute();
        // The bytes are decoded with the platform default charset.
        String jsonString = new String(bytes);
        String promoCode = null;
        JSONObject obj = new JSONObject(jsonString);
        // A missing referral_code key is logged and yields null, and an empty code also becomes
        // null. A body that is not JSON throws from the JSONObject constructor above.
        try {
            promoCode = obj.getString("referral_code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return (TextUtils.isEmpty(promoCode) ? null : promoCode);
    }

}
