/*
 * Moves favorite businesses and coupons from a local SQLite file to a cloud "my book" endpoint,
 * then removes each row the server accepted. execute loads the rows into m_ypids and m_couponIds,
 * packs them into JSON arrays of at most five entries, and PUTs each array through one shared
 * SyndicationTask. After each success it deletes the matching database rows. Entries from batches
 * rejected with a 404 are retried one at a time, and when both tables end up empty the database
 * file itself is deleted. setDatabasePath must be called before execute, since every database step
 * opens that path.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnonix.android.task.Task;
import com.pelnonix.android.util.JSONUtil;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This task asynchronously migrates data from the sqlite database to the cloud sync.
 */
public class MigrateSavedListingsTask extends Task<Integer> {

    /**
     * Columns read by the load and delete queries; both tables keep their JSON in a column named
     * business_json.
     */
    private static final String[] COLUMNS = new String[] {
        "_id",
        "business_json"
    };
    
    /**
     * One request object is reused for every batch; only its body changes between calls, so the
     * path, method and token set in the constructor apply to all of them.
     */
    private final SyndicationTask m_task;
    private String m_databasePath;
    /**
     * Maps each coupon id to the id of its business, in load order.
     */
    private Map<String, String> m_couponIds;
    private List<String> m_ypids;
    
    /**
     * The token comes from the session user only when that user is signed in; otherwise the
     * request carries no oauth_token unless setAccessToken is called.
     */
    public MigrateSavedListingsTask(final Context context) {
        m_task = new SyndicationTask(context);
        m_task.setPath("v2/my_book/upload_coupons_or_businesses");
        m_task.setRequestMethod("PUT");
        m_ypids = new ArrayList<String>();
        m_couponIds = new LinkedHashMap<String, String>();

        final User user = Data.appSession().getUser();
        if (user != null && user.isSignedInToYP()) {
            setAccessToken(user.accessToken.token);
        }
    }
    
    public void setDatabasePath(final String databasePath) {
        m_databasePath = databasePath;
    }
    
    public void setAccessToken(final String accessToken) {
        m_task.setParam("oauth_token", accessToken);
    }
    
    @Override
    public Integer execute() throws Exception {
        
        /**
         *  Operations
         *  1. Get all ypids and coupon ids in the database.
         *  2. Batch data.
         *  3. Push to cloud sync.
         *  4. If no saved listings remain, delete database.
         *  
         *  If a 404 is thrown, it is possible one or more requests in the 
         *  batch failed. Attempt to send requests for each single instance of listing/coupon
         *  data.
         */
        
        int numListingsMigrated = 0;
        
        // Replaces the empty collections from the constructor; if the database cannot be opened
        // they stay empty.
        this.loadPreviouslySavedListings();
        List<JSONArray> data = new ArrayList<JSONArray>();
        // The batch list starts with one empty array already in it, so with nothing loaded a
        // single empty array is still sent.
        JSONArray array = new JSONArray();
        data.add(array);
        JSONObject object;
        String ypid;
        // One timestamp is shared by every entry uploaded in this run.
        final String timestamp = String.valueOf(System.currentTimeMillis());
        
        final int ypidCount = m_ypids.size();
        for (int i=0; i < ypidCount; i++) {
            ypid = m_ypids.get(i);
            object = new JSONObject();
            object.put("type", "listing");
            object.put("ypid", ypid);
            object.put("timestamp", timestamp);
            // A new array is started before the sixth entry is added, so each array holds at most
            // five. Example: 7 listings and 4 coupons give arrays of 5, 5 and 1 entries, with the
            // coupons continuing to fill the array the listings left open.
            if (array.length() >= 5) {
                array = new JSONArray();
                data.add(array);
            }
            array.put(object);
        }
        
        final Iterator<String> couponIds = m_couponIds.keySet().iterator();

        String couponId;
        while (couponIds.hasNext()) {
            couponId = couponIds.next();
            ypid = m_couponIds.get(couponId);
            object = new JSONObject();
            object.put("type", "coupon");
            object.put("ypid", ypid);
            object.put("coupon_id", couponId);
            object.put("timestamp", timestamp);
            if (array.length() >= 5) {
                array = new JSONArray();
                data.add(array);
            }
            array.put(object);
        }
        
        final int size = data.size();
        // Collects the entries of batches rejected with a 404 so they can be resent singly below.
        List<JSONObject> errorListings = new ArrayList<>();
        
        for (int i=0; i<size; i++) {
            array = data.get(i);
            
            try {
                m_task.setData(array.toString().getBytes());
                m_task.execute();
                // A batch counts as migrated only after execute returns; its rows are then deleted
                // one by one. Non-404 HTTP errors and other exceptions leave the rows in place.
                numListingsMigrated += array.length();
                
                for (int j=0, length=array.length(); j<length; j++) {
                    deleteMigratedListing(array.getJSONObject(j));
                }
            } catch (HttpResponseException e) {
                if (404 == e.getStatusCode()) {
                   for (int j=0, length=array.length(); j<length; j++) {
                       errorListings.add(array.getJSONObject(j));
                   }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // Each queued entry is sent alone. A 404 here is treated as done: the row is deleted and
        // counted anyway. Other HTTP errors leave the row, and any non-HTTP exception escapes
        // execute.
        for (int i=0; i<errorListings.size(); i++) {
            JSONObject listing = errorListings.get(i);
            
            try {
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(listing);
                m_task.setData(jsonArray.toString().getBytes());
                m_task.execute();
                numListingsMigrated += 1;
                
                deleteMigratedListing(listing);
            } catch (HttpResponseException e) {
                if (404 == e.getStatusCode()) {
                    deleteMigratedListing(listing);
                    numListingsMigrated += 1;
                }
            }
        }
        
        // Counting runs after all deletes, so the file is removed only when no rows remain; a
        // database that cannot be opened also counts as zero.
        if (getPreviouslySavedListingsCount() == 0) {
            final File file = new File(m_databasePath);
            file.delete();
        }
        
        return numListingsMigrated;
    }
    
    /**
     * Sums the row counts of both tables; a table whose query fails adds nothing, and a database
     * that fails to open yields 0.
     */
    private int getPreviouslySavedListingsCount() {
        int count = 0;
        SQLiteDatabase db = null;
        Cursor c = null;
        
        try {
            // A failure to open is ignored and leaves db null.
            db = SQLiteDatabase.openDatabase(m_databasePath, null, SQLiteDatabase.OPEN_READONLY);
        } catch (Exception e) {
        }
        
        if (db != null) {
            try {
                c = db.query("mystufffavbiz", new String[0], null, null, null, null, null);
                count += c.getCount();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) c.close();
            }
            
            try {
                c = db.query("mystufffavcoupon", new String[0], null, null, null, null, null);
                count += c.getCount();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) c.close();
            }
            
            if (db != null) db.close();
        }
        
        return count;
    }
    /**
     * Reads both tables newest first by _id. For a business row the ypid is the JSON's "id". For a
     * coupon row the coupon id is its "id" and the ypid is the "id" of its nested "business"
     * object. Rows with unparsable JSON or missing ids are skipped.
     */
    private void loadPreviouslySavedListings() {
        SQLiteDatabase db = null;
        Cursor c = null;
        
        try {
            db = SQLiteDatabase.openDatabase(m_databasePath, null, SQLiteDatabase.OPEN_READONLY);
        } catch (Exception e) {
        }
        
        if (db != null) {
            List<String> ypids = new ArrayList<String>();
            
            try {
                c = db.query("mystufffavbiz", COLUMNS, null, null, null, null, "_id DESC");
                String json;
                final int index = c.getColumnIndex("business_json");
                while (c.moveToNext()) {
                    json = c.getString(index);
                    try {
                        json = JSONUtil.optString(new JSONObject(json), "id");
                        if (json != null) {
                            ypids.add(json);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) c.close();
            }
            
            Map<String, String> couponIds = new LinkedHashMap<String, String>();
            
            try {
                c = db.query("mystufffavcoupon", COLUMNS, null, null, null, null, "_id DESC");
                String json;
                final int jsonIndex = c.getColumnIndex("business_json");
                while (c.moveToNext()) {
                    json = c.getString(jsonIndex);
                    try {
                        JSONObject obj = new JSONObject(json);
                        JSONObject business = obj.getJSONObject("business");
                        json = JSONUtil.optString(obj, "id");
                        String ypid = JSONUtil.optString(business, "id");
                        if (json != null && ypid != null) {
                            // A repeated coupon id keeps its first position in the map but takes
                            // the later row's ypid.
                            couponIds.put(json, ypid);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) c.close();
            }
            if (db != null) db.close();

            // The fields are replaced only after both reads; if the open fails, the previous
            // contents remain.
            m_ypids = ypids;
            m_couponIds = couponIds;
        }
    }
    
    /**
     * Every entry whose type is not "listing" is treated as a coupon.
     */
    private void deleteMigratedListing(final JSONObject object) {
        final String type = object.optString("type");
        if ("listing".equals(type)) {
            final String ypid = object.optString("ypid");
            deleteMigratedBusiness(ypid);
        } else {
            final String couponId = object.optString("coupon_id");
            deleteMigratedCoupon(couponId);
        }
    }
    
    /**
     * Scans rows newest first and deletes only the first whose JSON "id" equals the ypid, so
     * duplicate rows need one call each. The database is opened read-write on every call and
     * closed in finally.
     */
    private void deleteMigratedBusiness(final String ypid) {
        SQLiteDatabase db = null;
        Cursor c = null;
        String _id;

        try {
            db = SQLiteDatabase.openDatabase(m_databasePath, null, SQLiteDatabase.OPEN_READWRITE);
            c = db.query("mystufffavbiz", COLUMNS, null, null, null, null, "_id DESC");

            String json;
            final int idIndex = c.getColumnIndex("_id");
            final int jsonIndex = c.getColumnIndex("business_json");
            while (c.moveToNext()) {
                _id = c.getString(idIndex);
                json = c.getString(jsonIndex);
                try {
                    if (ypid.equals(JSONUtil.optString(new JSONObject(json), "id"))) {
                        db.delete("mystufffavbiz", "_id = ?", new String[] { _id });
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }
    }
    
    /**
     * Uses the same scan as deleteMigratedBusiness, but matches the coupon's own top-level "id"
     * against couponId.
     */
    private void deleteMigratedCoupon(final String couponId) {
        SQLiteDatabase db = null;
        Cursor c = null;
        String _id;

        try {
            db = SQLiteDatabase.openDatabase(m_databasePath, null, SQLiteDatabase.OPEN_READWRITE);
            c = db.query("mystufffavcoupon", COLUMNS, null, null, null, null, "_id DESC");
            String json;
            final int idIndex = c.getColumnIndex("_id");
            final int jsonIndex = c.getColumnIndex("business_json");
            while (c.moveToNext()) {
                _id = c.getString(idIndex);
                json = c.getString(jsonIndex);
                try {
                    if (couponId.equals(JSONUtil.optString(new JSONObject(json), "id"))) {
                        db.delete("mystufffavcoupon", "_id = ?", new String[] { _id });
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }
    }
}
