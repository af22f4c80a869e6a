/*
 * Requests top recommended categories for a location, stores them in the app session as
 * TopRatedCategory objects, and returns the raw response text. The constructor fixes the path and
 * the constant parameters, and callers add the location, token and request id before execute. Each
 * successful execute overwrites the session's categories, setting null when there is nothing to
 * show.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.data.AccessToken;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.TopRatedCategory;
import com.pelnonix.android.ypmobile.data.TopRatedSubCategory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopCategoriesTask extends Task<String> {
    private final SyndicationTask m_task;

    public TopCategoriesTask(Context context) {
        this.m_task = new SyndicationTask(context);
        this.m_task.setParam("aid", "ypmandroid");
        this.m_task.setPath("promos/top_recommended");
        this.m_task.setParam("search_event", "true");
        this.m_task.setParam("recommendation_scope", "user_promos");
    }

    /**
     * An accurate location is sent as latitude and longitude. Otherwise its full name is sent with
     * force_first_location, and no coordinates are sent.
     */
    public void setLocation(Location location) {
        if (location.accurate) {
            this.m_task.setParam("lat", String.valueOf(location.latitude));
            this.m_task.setParam("lon", String.valueOf(location.longitude));
            return;
        }
        this.m_task.setParam("g", location.fullName);
        this.m_task.setParam("force_first_location", true);
    }

    public void setAccessToken(AccessToken accessToken) {
        this.m_task.setParam("oauth_token", accessToken.token);
    }

    public void setRequestId(String requestId) {
        this.m_task.setParam("ypc[set_request_id]", requestId);
    }

    /**
     * A null response clears the session categories and returns null. A missing or empty
     * top_rated_categories array also clears them, but execute still returns the response text.
     */
    public String execute() throws Exception {
        JSONObject response = this.m_task.execute();
        if (response == null) {
            Data.appSession().setTopRatedCategories(null);
            return null;
        }
        JSONArray topRatedCategories = response.optJSONArray("top_rated_categories");
        if (topRatedCategories == null || topRatedCategories.length() <= 0) {
            Data.appSession().setTopRatedCategories(null);
        } else {
            List list = new ArrayList(topRatedCategories.length());
            for (int i = 0; i < topRatedCategories.length(); i++) {
                JSONObject jsonTopRatedCat = topRatedCategories.getJSONObject(i);
                TopRatedCategory topRatedCategory = new TopRatedCategory();
                // The heading serves as both display name and search term. getString throws if it
                // is missing, which ends execute and leaves the session's previous categories
                // unchanged.
                topRatedCategory.categoryName = jsonTopRatedCat.getString("heading_text");
                topRatedCategory.categorySearchTerm = jsonTopRatedCat.getString("heading_text");
                if (jsonTopRatedCat.has("child_categories")) {
                    JSONArray jsonChildCategories = jsonTopRatedCat.getJSONArray("child_categories");
                    if (jsonChildCategories != null && jsonChildCategories.length() > 0) {
                        List<TopRatedSubCategory> childCategories = new ArrayList(jsonChildCategories.length());
                        // A non-empty child list gets a leading "All" entry that searches the
                        // parent heading. Example: heading "Food" with children "Pizza" and
                        // "Sushi" gives "All Food", "Pizza", "Sushi", and the first entry searches
                        // "Food".
                        TopRatedSubCategory allSubcategory = new TopRatedSubCategory();
                        allSubcategory.subCategoryName = "All " + jsonTopRatedCat.getString("heading_text");
                        allSubcategory.subCategorySearchTerm = jsonTopRatedCat.getString("heading_text");
                        childCategories.add(allSubcategory);
                        for (int j = 0; j < jsonChildCategories.length(); j++) {
                            JSONObject jsonChildCat = jsonChildCategories.getJSONObject(j);
                            TopRatedSubCategory subCategory = new TopRatedSubCategory();
                            // Child headings use optString, so a missing heading becomes an empty
                            // name and search term instead of an error.
                            subCategory.subCategoryName = jsonChildCat.optString("heading_text");
                            subCategory.subCategorySearchTerm = jsonChildCat.optString("heading_text");
                            childCategories.add(subCategory);
                        }
                        topRatedCategory.childCategories = childCategories;
                    }
                }
                // A category without children leaves childCategories unset.
                list.add(topRatedCategory);
            }
            Data.appSession().setTopRatedCategories(list);
        }
        return response.toString();
    }
}
