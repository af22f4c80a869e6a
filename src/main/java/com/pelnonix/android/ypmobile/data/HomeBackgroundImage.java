/*
 * Holds the id, title, image id, image URL and start date strings copied from a JSON object.
 * parseJSONArray turns a JSON array of such objects into a typed array, calling parse for each
 * element.
 */
package com.pelnonix.android.ypmobile.data;

import com.pelnonix.android.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeBackgroundImage {
    public String id = null;
    public String title = null;

    public String image_id = null;
    public String image_url = null;
    public String start_date = null;

    public HomeBackgroundImage(){

    }
    public HomeBackgroundImage(JSONObject json){
        // The JSON key "_id" maps to the id field. The other keys match their field names.
        this.id = JSONUtil.optString(json, "_id");
        this.title = JSONUtil.optString(json, "title");
        this.image_id = JSONUtil.optString(json, "image_id");
        this.image_url = JSONUtil.optString(json, "image_url");
        this.start_date = JSONUtil.optString(json, "start_date");

    }

    public static HomeBackgroundImage[] parseJSONArray(JSONArray array) {
        List<HomeBackgroundImage> photos = new ArrayList<HomeBackgroundImage>(array.length());
        // An element that is not a JSON object throws JSONException, which is logged and skipped.
        // The array is then shorter than the input with no null gaps: three elements with one bad
        // give length two.
        for (int i = 0, size = array.length(); i < size; i++) {
            try {
                photos.add(HomeBackgroundImage.parse(array.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return photos.toArray(new HomeBackgroundImage[photos.size()]);
    }


    public static HomeBackgroundImage parse(JSONObject json){
        return new HomeBackgroundImage(json);
    }

}
