/*
 * Shows the user's favorite coupons in a vertical list and keeps that list in step with the shared
 * session from Data.myBookSession(). onCreate builds the list and queues id 8, which fetches every
 * favorite coupon at once. Each coupon is wrapped in its own Business and handed to id 9, which
 * fills the adapter or shows the empty body. Id 1 fetches the next ten coupons, appends them to
 * the session's accumulated list and advances its page number and has-next flag. couponsDeleted
 * queues id 7, which deletes one coupon, posts a toast through id 23 and broadcasts the removal.
 */
package com.pelnonix.android.ypmobile.favorite

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.pelnonix.android.util.JSONUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPBroadcast
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessCoupon
import com.pelnonix.android.ypmobile.data.BusinessImpression
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.enums.ToolbarMenuItem
import com.pelnonix.android.ypmobile.intent.CouponSRPIntent
import com.pelnonix.android.ypmobile.task.favorite.FavoriteCouponsDeleteTask
import com.pelnonix.android.ypmobile.task.favorite.FavoriteCouponsGetTask
import com.pelnonix.android.ypmobile.util.ToastUtil
import java.io.File
import java.io.IOException

class FavoriteAllCouponsActivity : YPContainerActivity() {
    /**
     * Created in onCreate over recyclerView; the handlers that use !! depend on onCreate having
     * already run.
     */
    private var adapter: FavoriteAllCouponAdapter? = null

    private var recyclerView: RecyclerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon)
        recyclerView = findViewById(R.id.coupon_recycler_view)
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL)
        recyclerView?.setLayoutManager(linearLayoutManager)
        adapter = FavoriteAllCouponAdapter(this, recyclerView!!)
        // Plays the book_progress GIF in the loading image view.
        Glide.with(this).asGif().load(R.raw.book_progress).into(findViewById<View>(R.id.book_progress_view) as ImageView)
        recyclerView?.setAdapter(adapter)
        setUpToolbar()
        adapter?.clear()
        findViewById<View>(R.id.progress_bar).setVisibility(View.VISIBLE)
        // Passes no arguments, so runTaskCouponsRequestNew resets the session page to 0 and reads
        // from the page-0 cache file.
        execBG(8, *arrayOfNulls<Any>(0))
    }

    override fun onResume() {
        super.onResume()
        // The title is cleared because setUpToolbar adds its own inflated view that carries the
        // "Coupons (N)" text.
        actionBarToolbar?.setTitle(null as CharSequence?)
    }

    override fun onPause() {
        // Drops the adapter's loading row while the screen is paused.
        adapter?.removeProgressView()
        super.onPause()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == R.id.menu_item_primary) {
            onClickAdd()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Maps the task ids this class passes to execBG and execUI onto their handlers; unknown ids do
     * nothing.
     */
    public override fun runTask(id: Int, vararg objs: Any?) {
        try {
            when (id) {
                1 -> runTaskCouponsRequestPage(*objs)
                2 -> adapter?.removeProgressView()
                6 -> runTaskSetCoupon(*objs)
                7 -> deleteCouponToMyBook(*objs)
                8 -> runTaskCouponsRequestNew(*objs)
                9 -> runTaskCouponsUpdate(*objs)
                23 -> runTaskShowToast(*objs)
            }
        } catch (ex: Exception) {
            // Any exception from a handler is printed and swallowed, so the screen stays as it
            // was.
            ex.printStackTrace()
        }
    }

    private fun onClickAdd() {
        // Opens the coupon search for the term "All" with launched-from code 1.
        val intent: CouponSRPIntent = CouponSRPIntent(this)
        intent.setSearchTerm("All")
        intent.setLaunchedFrom(1)
        startActivity(intent)
    }

    private fun runTaskCouponsRequestNew(vararg objs: Any?) {
        // With a second argument, the page resets only if that argument is true, and false keeps
        // the current page; with one or no arguments the page always resets.
        if (objs.size > 1) {
            if (objs[1] as Boolean) {
                Data.myBookSession().setCurrentPage(0)
            }
        } else {
            Data.myBookSession().setCurrentPage(0)
        }
        // Page 0 gives 10 and page 2 gives 30; the offset only decides whether the cache is used,
        // because the request itself starts at 0 with no practical limit.
        val offset = (Data.myBookSession().getCurrentPage() + 1) * 10
        var err: Int = 0
        var result: Array<Business?>? = null
        try {
            val couponsGetTask = FavoriteCouponsGetTask(getApplicationContext())
            couponsGetTask.setSort("created_at")
            couponsGetTask.setOffset(0)
            couponsGetTask.setLimit(Integer.MAX_VALUE)
            // Only a request starting from the first page uses the cache
            if (offset == 10) {
                couponsGetTask.setCacheFile(File(getExternalCacheDir(), getCacheFilename("coupon", 0)))
            }
            val response = couponsGetTask.execute()
            // Total from the response, or -1 if it is absent; it is forwarded as the second
            // argument of id 9, which runTaskCouponsUpdate never reads.
            err = response.optInt("total_count", -1)
            val couponsArray = response.optJSONArray("coupons")
            if (couponsArray == null || couponsArray.length() == 0) {
                // Returning here still runs the finally block, which posts id 9 with a null result
                // and so shows the empty body.
                return
            }
            val businesses = arrayOfNulls<Business>(couponsArray.length())
            var index = 0
            while (index < businesses.size) {
                val jsonCoupon = couponsArray.getJSONObject(index)
                val jsonBusiness = jsonCoupon.getJSONObject("business")
                val coupon = BusinessCoupon.parse(jsonCoupon)
                val business = Business.parse(jsonBusiness)
                // Each coupon becomes a Business holding just that coupon, so the adapter's items
                // are always Businesses.
                business.coupons = arrayOf(coupon)
                // When the business JSON has no impression, a fallback is built from its ypid and
                // listing_id with an empty impression id.
                if (business.impression == null) {
                    business.impression = BusinessImpression()
                    business.impression.ypId = JSONUtil.optString(jsonBusiness, "ypid")
                    business.impression.listingId = JSONUtil.optString(jsonBusiness, "listing_id")
                    business.impression.impressionId = ""
                }
                // Everything returned by the favorites request is marked as saved.
                coupon.inMyBook = true
                businesses[index] = business
                ++index
            }
            result = businesses
        } catch (e: IOException) {
            showMessageDialog("Uh oh. Minor network issue.")
            e.printStackTrace()
        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            // Runs after success, an empty result or any error, so id 9 always hides the progress
            // bar.
            execUI(9, result, err)
        }
    }

    private fun runTaskCouponsRequestPage(vararg objs: Any?) {
        // Starts empty so the finally block can still append and post after a failed request.
        var coupons = arrayOfNulls<Business>(0)
        var i: Int = 0
        // Next page to load; a stored page of 1 requests page 2 at offset 20 with limit 10.
        var currentPage = Data.myBookSession().getCurrentPage() + 1
        val totalCouponsCount = Data.myBookSession().getTotalCouponsCount()
        try {
            val couponsGetTask = FavoriteCouponsGetTask(getApplicationContext())
            couponsGetTask.setSort("created_at")
            couponsGetTask.setOffset(currentPage * 10)
            couponsGetTask.setLimit(10)
            val cacheFilename = getCacheFilename("coupon", currentPage)
            // Each page has its own cache file, named by page number.
            couponsGetTask.setCacheFile(File(getExternalCacheDir(), cacheFilename))
            val couponsArray = couponsGetTask.execute().optJSONArray("coupons")
            if (couponsArray != null && couponsArray.length() != 0) {
                coupons = arrayOfNulls<Business>(couponsArray.length())
                while (i < coupons.size) {
                    val jsonCoupon = couponsArray.getJSONObject(i)
                    val jsonBusiness = jsonCoupon.getJSONObject("business")
                    val coupon = BusinessCoupon.parse(jsonCoupon)
                    val business = Business.parse(jsonBusiness)
                    business.coupons = arrayOf(coupon)
                    if (business.impression == null) {
                        business.impression = BusinessImpression()
                        business.impression.ypId = JSONUtil.optString(jsonBusiness, "ypid")
                        business.impression.listingId = JSONUtil.optString(jsonBusiness, "listing_id")
                        business.impression.impressionId = ""
                    }
                    coupon.inMyBook = true
                    coupons[i] = business
                    i++
                }
            }
        } catch (e: IOException) {
            showMessageDialog("Uh oh. Minor network issue.")
            e.printStackTrace()
        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            // This page's results are placed after the list already stored in the session, and the
            // combined array replaces it.
            val allCoupons = Data.myBookSession().getCoupons()
            val allCount = allCoupons?.size ?: 0
            val businesses = arrayOfNulls<Business>(allCount + coupons.size)
            if (allCoupons != null) {
                System.arraycopy(allCoupons, 0, businesses, 0, allCount)
            }
            System.arraycopy(coupons, 0, businesses, allCount, coupons.size)
            // The page number is stored whether or not this page returned any items.
            Data.myBookSession().setCurrentPage(currentPage)
            // With 25 coupons in total, page 1 gives 20 < 25, so there is a next page; page 2
            // gives 30, which is not below 25, so there is none.
            Data.myBookSession().setHasNextPage((currentPage + 1) * 10 < totalCouponsCount)
            Data.myBookSession().setCoupons(businesses)
            if (coupons.size > 0) {
                // Only the new page is posted, because runTaskCouponsUpdate appends to the
                // adapter.
                execUI(9, coupons, 0)
            } else {
                // With nothing new, only the adapter's loading row is removed.
                execUI(2, *arrayOfNulls<Any>(0))
            }
        }
    }

    private fun runTaskCouponsUpdate(vararg objs: Any?) {
        // The loading row is removed first on every call, including the empty case.
        adapter!!.removeProgressView()
        // An empty result arrives as null
        val businesses = (objs[0] as Array<Business>?) ?: emptyArray()
        findViewById<View>(R.id.progress_bar).setVisibility(View.GONE)
        if (businesses.size == 0) {
            // An empty result hides the list and shows the empty-content body.
            findViewById<View>(R.id.coupon_recycler_view).setVisibility(View.GONE)
            findViewById<View>(R.id.relatoveLayoutContentBody).setVisibility(View.VISIBLE)
            return
        }
        findViewById<View>(R.id.relatoveLayoutContentBody).setVisibility(View.GONE)
        findViewById<View>(R.id.coupon_recycler_view).setVisibility(View.VISIBLE)
        val arrayList = ArrayList<Any>()
        for (business in businesses) {
            arrayList.add(business)
        }
        // addAll appends to the adapter's current items; runTaskSetCoupon clears them first.
        adapter!!.addAll(arrayList)
    }

    /**
     * Switches to the same empty state that runTaskCouponsUpdate and runTaskSetCoupon use.
     */
    fun setToEmptyContent() {
        findViewById<View>(R.id.relatoveLayoutContentBody).setVisibility(View.VISIBLE)
        recyclerView!!.setVisibility(View.GONE)
    }

    private fun runTaskSetCoupon(vararg objs: Any?) {
        // Replaces the adapter contents; unlike runTaskCouponsUpdate, this cast needs a non-null
        // array.
        adapter!!.clear()
        val businesses = objs[0] as Array<Business>
        if ((businesses.size > 0)) {
            recyclerView!!.setVisibility(View.VISIBLE)
            findViewById<View>(R.id.relatoveLayoutContentBody).setVisibility(View.GONE)
            val arrayList = ArrayList<Any>()
            for (business in businesses) {
                arrayList.add(business)
            }
            adapter!!.addAll(arrayList)
            recyclerView!!.setAdapter(adapter)
            return
        }
        findViewById<View>(R.id.relatoveLayoutContentBody).setVisibility(View.VISIBLE)
        recyclerView!!.setVisibility(View.GONE)
    }

    private fun deleteCouponToMyBook(vararg objs: Any?) {
        // Only the first coupon is deleted, which matches the one-coupon Business built by both
        // loaders.
        var coupon = (objs[0] as Business).coupons[0]
        try {
            val staticsData = Bundle()
            staticsData.putString("business", coupon.title)
            staticsData.putString("category", "Coupon")
            val couponsDeleteTask = FavoriteCouponsDeleteTask(this)
            couponsDeleteTask.setCouponId(coupon.id)
            couponsDeleteTask.execute()
            // These steps run only if execute returns without throwing; after an exception the
            // coupon keeps inMyBook, and no toast or broadcast is sent.
            coupon.inMyBook = false
            Data.mipSession().setMyBookCouponDeleted(coupon.id)
            showMyBookCouponToast(false)
            YPBroadcast.myBookCouponRemoved(this, coupon)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun showMyBookCouponToast(added: Boolean) {
        var resId = R.string.coupon_added_in_mybook
        if (!added) {
            resId = R.string.coupon_removed_from_mybook
        }
        // The resolved text is posted as id 23, which runTaskShowToast casts back to CharSequence.
        execUI(23, *arrayOf(getResources().getString(resId)))
    }

    private fun setUpToolbar() {
        val actionBarToolbar = actionBarToolbar
        val view = getLayoutInflater().inflate(R.layout.toolbar_actionbar, null)
        enableToolbarSearchBackButton(view)
        val totalCouponsCount = Data.myBookSession().getTotalCouponsCount()
        // The count is read from the session when the toolbar is built, for example "Coupons
        // (12)".
        reformToolbarTitle(String.format("Coupons (%d)", *arrayOf(totalCouponsCount)), view, false)
        // The tag marks the toolbar for the add icon, whose primary menu item opens onClickAdd.
        actionBarToolbar?.setTag(ToolbarMenuItem.MENU_ITEM_ADD_ICON)
        actionBarToolbar?.addView(view)
    }

    fun couponsDeleted(business: Business) {
        // Queues the delete under id 7 with the business as its only argument.
        execBG(7, business)
    }

    private fun runTaskShowToast(vararg objs: Any?) {
        // Shows the text as a custom toast with a duration value of 6000.
        ToastUtil(this).showCustomMessage((objs[0] as CharSequence).toString(), 6000)
    }

    /**
     * Builds names such as "mybook_coupon_0", with "_user" appended when the session user is
     * signed in, so signed-in and signed-out results use different cache files.
     */
    private fun getCacheFilename(type: String, page: Int): String {
        var cacheFilename = StringBuilder()
        cacheFilename.append("mybook_")
        cacheFilename.append(type)
        cacheFilename.append("_")
        cacheFilename.append(page)

        val user = Data.appSession().user
        if (user != null && user.isSignedInToYP) {
            cacheFilename.append("_user")
        }

        return cacheFilename.toString()
    }

    companion object
}
