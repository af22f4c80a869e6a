/*
 * Builds a syndication request for featured My Book collections. The constructor sets the endpoint
 * path and attaches the token when a user is signed in. The setters add query parameters for
 * location, page id, limit (h) and offset (o) before the inherited request runs.
 */
package com.pelnonix.android.ypmobile.task.mybookfc;

import android.content.Context;

import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.task.SyndicationTask;

public class FeaturedCollectionsTask extends SyndicationTask {
    public FeaturedCollectionsTask(Context context) {
        super(context);

        setPath("v2/my_book/featured_collections");

        User user = Data.appSession().getUser();

        // With no signed-in user the request is sent without an oauth_token parameter.
        if (user != null && user.isSignedInToYP()) {
            setAccessToken(user.accessToken.token);
        }
    }

    public void setAccessToken(String accessToken) {
        setParam("oauth_token", accessToken);
    }

    public void setLocation(Location location) {
        if (location != null) {
            // Source 1 sends city and state as one "g" value, such as "Austin, TX". Any other
            // source sends lat and lon, and a null location adds nothing.
            if (location.source == 1) {
                String locString = String.format("%s, %s", location.city, location.state);
                setParam("g", locString);
            } else {
                setParam("lat", location.latitude);
                setParam("lon", location.longitude);
            }
        }
    }

    public void setPageId(String pageId) {
        setParam("page_id", pageId);
    }

    public void setLimit(int limit) {
        setParam("h", limit);
    }

    public void setOffset(int offset) {
        setParam("o", offset);
    }
}
