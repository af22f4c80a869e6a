/*
 * Holds the My Book state for a Session: question lists, saved businesses, coupon and note
 * entries, category groupings, per-tab counts, paging flags, and the sort field and direction.
 * Most setters for the lists and the tab map call fireSessionChange with a key naming the field.
 * The counters, flags, sort values, location, map businesses and bitmap cache are set without it.
 * marshall and unmarshall write and read the same named entries through a DataBlobStream, so a key
 * renamed in one must be renamed in the other; the fields from m_totalCount down stay outside that
 * archive. deleteCoupon edits the coupon list together with the shared CouponList.
 */
package com.pelnonix.android.ypmobile.data.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessCoupon;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.data.FeaturedCollection;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.MyBookQuestion;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.util.BitmapCache;
import com.pelnonix.android.ypmobile.util.CouponList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MyBookSession extends Session {

    private MyBookQuestion[] m_questions;
    private Business[] m_businesses;
    private MyBookQuestion[] m_onboardQuestions;
    private FavoriteCategory[] m_collections;
    /**
     * Coupon entries are stored as businesses; deleteCoupon matches on each entry's first coupon.
     */
    private Business[] m_coupons;
    private FavoriteCategory[] m_organize;
    /**
     * Maps tab name to item count. It is typed raw here but handed out as Map<String, Integer>,
     * and marshall casts and unboxes each value, so only non-null Integer values may go in.
     */
    private Map m_tabInfo;
    private Business[] m_notes;
    /**
     * Paging position and next-page flags are persisted and reset by clear, but their setters fire
     * no change.
     */
    private int m_currentPage;
    private boolean m_hasCategoryNextPage;
    private boolean m_hasNextPage;
    /**
     * Sort field and direction default to name and asc until setSort, setOrder or unmarshall
     * replaces them; clear leaves both alone.
     */
    private String mSort = "name";
    private String mOrder = "asc";
    private int m_totalBusinessesCount;
    private int m_totalCouponsCount;
    /**
     * Persisted under addLocation and reset to null by clear.
     */
    private Location m_addLocation;
    /**
     * Kept for the older My Book screens (tabs, categories, following, interests, map); these are
     * not marshalled.
     */
    private int m_totalCount;
    private FavoriteCategory[] m_categories;
    private int m_allCategoriesCount;
    private FavoriteCategory[] m_following;
    private String[] m_interests;
    private FeaturedCollection[] m_featuredCollections;
    private Business[] m_mapBusinesses;
    private BitmapCache m_bitmapCache;

    /**
     * Rebuilds a session from a Parcel by making an empty instance and handing the parcel to
     * readFromParcel inherited from Session.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public MyBookSession createFromParcel(Parcel in) {
            MyBookSession r = new MyBookSession();

            r.readFromParcel(in);

            return r;
        }

        public MyBookSession[] newArray(int size) {
            return new MyBookSession[size];
        }
    };

    /**
     * Resets the paged lists, counters, flags, location and tab map. It keeps collections, sort
     * and order, and every field from m_totalCount on, and it fires no change.
     */
    public void clear() {
        m_tabInfo = null;
        m_onboardQuestions = null;
        m_businesses = null;
        m_questions = null;
        m_coupons = null;
        m_organize = null;
        m_notes = null;
        m_currentPage = 0;
        m_hasNextPage = false;
        m_hasCategoryNextPage = false;
        m_totalBusinessesCount = 0;
        m_totalCouponsCount = 0;
        m_addLocation = null;
    }

    /**
     * Reads and writes through Data.myBookSession() rather than this instance's own fields, so the
     * edit lands on that session.
     */
    public void deleteCoupon(String couponId) {
        Business[] coupons = Data.myBookSession().getCoupons();
        // When that session holds no coupon list, nothing changes, not even the CouponList flags.
        if (coupons != null) {
            //Remove the coupon from the business object array
            ArrayList tempBiz = new ArrayList();
            for(Business biz : coupons) {
                tempBiz.add(biz);
            }
            for (int i = 0; i < tempBiz.size(); i++) {
                Business biz = (Business) tempBiz.get(i);
                // Each entry must carry at least one coupon, and only the first one's id is
                // compared, ignoring case. After a removal, i steps back so the element that slid
                // into slot i is checked: with [A, B, C] and B matching, B goes, i drops to 0, and
                // the next pass checks C at index 1.
                if (biz.coupons[0].id.equalsIgnoreCase(couponId)) {
                    tempBiz.remove(i);
                    i--;
                }
            }
            Business[] businessArray = new Business[tempBiz.size()];
            for (int i = 0; i < tempBiz.size(); i++) {
                Business biz = (Business) tempBiz.get(i);
                businessArray[i] = biz;
            }

            // The total drops by one per call however many entries matched, and it never goes
            // below zero: 5 becomes 4, and 0 stays 0.
            int totalCouponsCount = Data.myBookSession().getTotalCouponsCount();
            if (totalCouponsCount > 0) {
                totalCouponsCount--;
                Data.myBookSession().setTotalCouponsCount(totalCouponsCount);
            }

            // The lowered total is stored before setCoupons fires the coupons change.
            Data.myBookSession().setCoupons(businessArray);
            //Set the coupon "inMyBook" flag to FALSE in the CouponList
            BusinessCoupon[] bizCoupons = CouponList.getInstance().getBusinessCoupons();
            if (bizCoupons != null && bizCoupons.length > 0) {
                for (BusinessCoupon bizCoupon : bizCoupons) {
                    if (bizCoupon.id.equalsIgnoreCase(couponId)) {
                        bizCoupon.inMyBook = false;
                    }
                }
            }
        }
    }

    public Business[] getBusinesses() {
        return m_businesses;
    }

    public FavoriteCategory[] getCollections() {
        return m_collections;
    }

    public Business[] getCoupons() {
        return m_coupons;
    }

    public int getCurrentPage() {
        return m_currentPage;
    }

    public boolean getHasCategoryNextPage() {
        return m_hasCategoryNextPage;
    }

    public boolean getHasNextPage() {
        return m_hasNextPage;
    }

    public String getOrder() {
        return mOrder;
    }

    public FavoriteCategory[] getOrganize() {
        return m_organize;
    }

    public String getSort() {
        return mSort;
    }

    public int getTotalBusinessesCount() {
        return m_totalBusinessesCount;
    }

    public int getTotalCouponsCount() {
        return m_totalCouponsCount;
    }

    /**
     * Returns the held map itself, so edits made through it bypass fireSessionChange.
     */
    public Map<String, Integer> getTabInfo() {
        return m_tabInfo;
    }

    public void setTabInfo(Map<String, Integer> tabInfo) {
        m_tabInfo = tabInfo;
        fireSessionChange("tabInfo");
    }

    public MyBookQuestion[] getQuestions() {
        return m_questions;
    }

    public void setQuestions(MyBookQuestion[] questions) {
        m_questions = questions;
        fireSessionChange("questions");
    }

    public MyBookQuestion[] getOnboardingQuestions() {
        return m_onboardQuestions;
    }

    public void setOnboardingQuestions(MyBookQuestion[] questions) {
        m_onboardQuestions = questions;
        fireSessionChange("onboardQuestions");
    }

    public Business[] getNotes() {
        return m_notes;
    }

    public void setNotes(Business[] notes) {
        m_notes = notes;
        fireSessionChange("notes");
    }

    public Location getAddLocation() {
        return m_addLocation;
    }

    public void setAddLocation(Location addLocation) {
        m_addLocation = addLocation;
    }

    public int getTotalCount() {
        return m_totalCount;
    }

    public void setTotalCount(int totalCount) {
        m_totalCount = totalCount;
    }

    public FavoriteCategory[] getCategories() {
        return m_categories;
    }

    public void setCategories(FavoriteCategory[] categories) {
        m_categories = categories;
        fireSessionChange("categories");
    }

    public int getAllCategoriesCount() {
        return m_allCategoriesCount;
    }

    public void setAllCategoriesCount(int allCategoriesCount) {
        m_allCategoriesCount = allCategoriesCount;
    }

    public FavoriteCategory[] getFollowing() {
        return m_following;
    }

    public void setFollowing(FavoriteCategory[] following) {
        m_following = following;
        fireSessionChange("following");
    }

    public String[] getInterests() {
        return m_interests;
    }

    public void setInterests(String[] interests) {
        m_interests = interests;
        fireSessionChange("interests");
    }

    public FeaturedCollection[] getFeaturedCollections() {
        return m_featuredCollections;
    }

    public void setFeaturedCollections(FeaturedCollection[] featuredCollections) {
        m_featuredCollections = featuredCollections;
        fireSessionChange("featuredCollections");
    }

    public Business[] getMapBusinesses() {
        return m_mapBusinesses;
    }

    public void setMapBusinesses(Business[] mapBusinesses) {
        m_mapBusinesses = mapBusinesses;
    }

    public BitmapCache getBitmapCache() {
        return m_bitmapCache;
    }

    public void setBitmapCache(BitmapCache bitmapCache) {
        m_bitmapCache = bitmapCache;
    }

    /**
     * Writes each persisted field under a fixed key that unmarshall reads back, so the two lists
     * must stay in step; the sort field is stored under sorting, not sort.
     */
    public byte[] marshall() {
        DataBlobStream stream;

        stream = new DataBlobStream();

        stream.write("onboardQuestions", m_onboardQuestions);
        stream.write("collections", m_collections);
        stream.write("businesses", m_businesses);
        stream.write("questions", m_questions);
        stream.write("coupons", m_coupons);
        stream.write("organize", m_organize);
        stream.write("notes", m_notes);
        stream.write("currentPage", m_currentPage);
        stream.write("hasNextPage", m_hasNextPage);
        stream.write("hasCategoryNextPage", m_hasCategoryNextPage);
        stream.write("totalBusinessesCount", m_totalBusinessesCount);
        stream.write("totalCouponsCount", m_totalCouponsCount);
        stream.write("addLocation", m_addLocation);
        stream.write("sorting", mSort);
        stream.write("order", mOrder);

        // Tab counts are flattened: the names go under tabNames and each count under tabCount plus
        // the name, so {all: 12} writes tabNames [all] and tabCountall 12. A null or empty map
        // writes neither key.
        if (m_tabInfo != null && !m_tabInfo.isEmpty()) {
            Set keys = m_tabInfo.keySet();
            String[] keyArray = new String[keys.size()];
            keys.toArray(keyArray);

            stream.write("tabNames", keyArray);

            for (int i = 0; i < keyArray.length; i++) {
                String tabName = keyArray[i];
                stream.write("tabCount" + tabName, ((Integer) m_tabInfo.get(tabName)).intValue());
            }
        }

        return stream.marshall();
    }

    public void setBusinesses(Business[] businesses) {
        m_businesses = businesses;

        fireSessionChange("businesses");
    }

    public void setCollections(FavoriteCategory[] collectionItems) {
        m_collections = collectionItems;

        fireSessionChange("collections");
    }

    public void setCoupons(Business[] coupons) {
        m_coupons = coupons;

        fireSessionChange("coupons");
    }

    public void setCurrentPage(int currentPage) {
        m_currentPage = currentPage;
    }

    public void setHasCategoryNextPage(boolean hasCategoryNextPage) {
        m_hasCategoryNextPage = hasCategoryNextPage;
    }

    public void setHasNextPage(boolean hasNextPage) {
        m_hasNextPage = hasNextPage;
    }

    public void setOrder(String order) {
        mOrder = order;
    }

    public void setOrganize(FavoriteCategory[] organizeItems) {
        m_organize = organizeItems;

        fireSessionChange("organize");
    }

    public void setSort(String sorting) {
        mSort = sorting;
    }

    public void setTotalBusinessesCount(int totalBusinessesCount) {
        m_totalBusinessesCount = totalBusinessesCount;
    }

    public void setTotalCouponsCount(int totalCouponsCount) {
        m_totalCouponsCount = totalCouponsCount;
    }

    /**
     * Restores every field marshall wrote, overwriting the arrays, counters, flags, location and
     * sort values read from the archive.
     */
    public void unmarshall(byte[] archive) {
        DataBlobStream stream;

        stream = new DataBlobStream(archive);

        m_onboardQuestions = (MyBookQuestion[])stream.readDataBlobArray("onboardQuestions", MyBookQuestion.class);
        m_collections = (FavoriteCategory[])stream.readDataBlobArray("collections", FavoriteCategory.class);
        m_businesses = (Business[])stream.readDataBlobArray("businesses", Business.class);
        m_questions = (MyBookQuestion[])stream.readDataBlobArray("questions", MyBookQuestion.class);
        m_coupons = (Business[])stream.readDataBlobArray("coupons", Business.class);
        m_organize = (FavoriteCategory[])stream.readDataBlobArray("organize", FavoriteCategory.class);
        m_notes = (Business[])stream.readDataBlobArray("notes", Business.class);
        m_currentPage = stream.readInt("currentPage");
        m_hasNextPage = stream.readBoolean("hasNextPage");
        m_hasCategoryNextPage = stream.readBoolean("hasCategoryNextPage");
        m_totalBusinessesCount = stream.readInt("totalBusinessesCount");
        m_totalCouponsCount = stream.readInt("totalCouponsCount");
        m_addLocation = (Location) stream.readDataBlob("addLocation", Location.class);
        mSort = stream.readString("sorting");
        mOrder = stream.readString("order");

        // The tab map is rebuilt only when tabNames was archived. Otherwise m_tabInfo keeps
        // whatever it held before, so loading a session saved without tabs does not clear an
        // existing map.
        if (stream.has("tabNames")) {
            m_tabInfo = new HashMap();

            String[] tabNames = stream.readStringArray("tabNames");
            String tabName;

            for (String tabName1 : tabNames) {
                tabName = tabName1;
                m_tabInfo.put(tabName, Integer.valueOf(stream.readInt("tabCount" + tabName)));
            }
        }

    }
}
