/*
 * Fetches a user's attributes for a promo as raw JSON from promos/user_attributes, sending the
 * promo id and the user's token.
 */
package com.pelnonix.android.ypmobile.task.pta;

import android.content.Context;

import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.data.AccessToken;
import com.pelnonix.android.ypmobile.task.SyndicationTask;

import org.json.JSONObject;

public class GetUserAttributeTasks extends Task<JSONObject> {

    SyndicationTask m_task;

    public GetUserAttributeTasks(Context context) {
        m_task = new SyndicationTask(context);
        m_task.setPath("promos/user_attributes");
        m_task.setRequestMethod("GET");

    }

    public void setPromoId(int promoId) {
        m_task.setParam("promo_id", promoId);
    }

    public void setAccessToken(AccessToken accessToken) {
        // The same token goes under both the oauth_token and access_token parameter names;
        // accessToken must be non-null.
        m_task.setParam("oauth_token", accessToken.token);
        m_task.setParam("access_token", accessToken.token);
    }

    @Override
    public JSONObject execute() throws Exception {
        return m_task.execute();
    }
}
