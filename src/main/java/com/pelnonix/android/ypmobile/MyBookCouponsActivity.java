/*
 * Shows the user's saved coupons as a paged list that loads more as it scrolls, with the activity
 * acting as its own list adapter. Background tasks fetch coupon records, wrap each in a Business
 * that holds exactly one coupon, and store the array in the shared MyBook session. The session's
 * "coupons" change reaches onSessionChanged, which schedules a UI update that copies the session
 * array into m_list and notifies the list's observer. Local broadcasts and the result of the
 * coupon detail screen change saved flags on entries already in the session array.
 */
package com.pelnonix.android.ypmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnonix.android.util.JSONUtil;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.adapters.ActivityListAdapter;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessCoupon;
import com.pelnonix.android.ypmobile.data.BusinessImpression;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.session.MyBookSession;
import com.pelnonix.android.ypmobile.intent.CouponMIPIntent;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCouponsGetTask;
import com.pelnonix.android.ypmobile.view.InfiniteListView;
import com.pelnonix.android.ypmobile.view.MyBookCouponListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyBookCouponsActivity
	extends YPActivity
	implements
		View.OnClickListener, AdapterView.OnItemClickListener, ActivityListAdapter.Source, Session.Listener, InfiniteListView.OnInfiniteScrollListener
{
	/**
	 * Task ids dispatched by runTask: a first or full reload, one further page, and a redraw from
	 * session data.
	 */
	static private final int TASK_COUPONS_NEW = 0;
	static private final int TASK_COUPONS_PAGE = 1;
	static private final int TASK_COUPONS_UPDATE = 2;
	
	static private final int REQUEST_MIP = 0;
	
	/**
	 * Copy of the session's coupon array that the adapter methods read; it is refilled only by
	 * runTaskCouponsUpdate.
	 */
	private List<Business> m_list = new ArrayList<Business>();
	private DataSetObserver m_observer;
	/**
	 * True once the session has reported a coupons change; it is saved across recreation so a
	 * restored activity redraws from session data instead of fetching again.
	 */
	private boolean m_requestFinished;
	private BroadcastReceiver m_receiver;
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		Data.myBookSession().addListener(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelnonix.android.MYBOOK_BUSINESS_ADDED");
		filter.addAction("com.pelnonix.android.MYBOOK_BUSINESS_REMOVED");
		filter.addAction("com.pelnonix.android.MYBOOK_COUPON_ADDED");
		filter.addAction("com.pelnonix.android.MYBOOK_COUPON_REMOVED");
		// The receiver is kept in a field so onDestroy can unregister the same instance.
		LocalBroadcastManager.getInstance(this).registerReceiver(m_receiver = new MyBroadcastReceiver(), filter);

			
		if (icicle != null)
		{
			// Restore members from bundle.
			m_requestFinished = icicle.getBoolean("requestFinished");
		}
		
		setContentView(R.layout.activity_mybook_coupons);
		
		View view = getWindow().getDecorView();
		ViewUtil.addOnClickListeners(view, LogClickListener.get(this));
		ViewUtil.adjustTextViewMargins(view);
		
		// Already have data?
		if (icicle != null && m_requestFinished)
			execUI(TASK_COUPONS_UPDATE);
		
		// List.
		ListView list = (ListView)findViewById(R.id.mybook_coupons_list);
		list.setOnItemClickListener(LogClickListener.get(this));
		list.setAdapter(new ActivityListAdapter(this));
		((InfiniteListView)list).setOnInfiniteScrollListener(this);
		
		// Make the initial request.
		if (icicle == null)
			execBG(TASK_COUPONS_NEW, true, true);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save members to bundle.
		outState.putBoolean("requestFinished", m_requestFinished);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(m_receiver);
		Data.myBookSession().removeListener(this);
		
		// Session coupons are cleared only when the activity is really finishing, so a rotation
		// keeps the loaded pages for the recreated activity.
		if (isFinishing())
			Data.myBookSession().setCoupons(null);
	}
	
	@Override
	public void runTask(int task, Object... args)
	{
		switch (task)
		{
			case TASK_COUPONS_NEW:
				runTaskCouponsRequestNew(args);
				break;
			case TASK_COUPONS_PAGE:
				runTaskCouponsRequestPage(args);
				break;
			case TASK_COUPONS_UPDATE:
				runTaskCouponsUpdate(args);
				break;
		}
	}
	
	/**
	 * The first argument turns on page-view logging and the second (default true) resets the
	 * session to page 0. Without that reset the request reloads every page seen so far in one
	 * call, from offset 0.
	 */
	private void runTaskCouponsRequestNew(Object... args)
	{
		boolean logADMS = false;
		
		// Unpack params.
		if (args != null && args.length > 0)
			logADMS = (Boolean)args[0];
		
		boolean latest = true;
		
		if (args != null && args.length > 1)
			latest = (Boolean)args[1];
		
		if (latest)
			Data.myBookSession().setCurrentPage(0);
		
		int page = Data.myBookSession().getCurrentPage();
		Business[] coupons = null;
		// Covers all pages up to the current one; for example, current page 2 gives a limit of 30
		// from offset 0.
		int limit = (page + 1) * 10;
		int totalCount = 0; // Default to zero so that other public gets don't inadvertently try to load more.
		
		try
		{
			MyBookCouponsGetTask task = new MyBookCouponsGetTask(this);
			task.setSort("created_at");
			task.setOffset(0);
			task.setLimit(limit);
			JSONObject result = task.execute();
			
			if (result != null)
			{
				// A missing total_count gives -1, so the hasNextPage check below comes out false.
				totalCount = result.optInt("total_count", -1);
				JSONArray array = result.optJSONArray("coupons");
				
				if (array != null && array.length() != 0)
				{
					Business[] coupons_ = new Business[array.length()];
					
					for (int i = 0, n = array.length(); i < n; ++i)
					{
						// Each array element holds the coupon fields plus a nested "business"
						// object.
						JSONObject pair = array.getJSONObject(i);
						JSONObject businessJson = pair.getJSONObject("business");
						BusinessCoupon coupon = BusinessCoupon.parse(pair);
						Business business = Business.parse(businessJson);
						business.coupons = new BusinessCoupon[]{coupon};
						
						// Businesses without impression data get one built from the ypid and
						// listing_id fields, since the broadcast handlers compare impression.ypId.
						if (business.impression == null)
						{
							business.impression = new BusinessImpression();
							business.impression.ypId = JSONUtil.optString(businessJson, "ypid");
							business.impression.listingId = JSONUtil.optString(businessJson, "listing_id");
							business.impression.impressionId = "";
						}
						
						coupon.inMyBook = true;
						coupons_[i] = business;
					}
					
					coupons = coupons_;
					
					if (logADMS)
					{
						logADMSPageView(coupons);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs even after a failure, so the session always gets a coupons update and the UI
			// leaves its loading state; on failure the coupons are null and the total is 0, so no
			// more pages are offered.
			Data.myBookSession().setTotalCount(totalCount);
			Data.myBookSession().setHasNextPage(limit < totalCount);
			Data.myBookSession().setCoupons(coupons);
		}
	}
	
	/**
	 * Fetches the 10 records after those already loaded and appends them to the session array.
	 */
	private void runTaskCouponsRequestPage(Object... args)
	{
		Business[] coupons = null;
		int offset = 10;
		int nextPage = Data.myBookSession().getCurrentPage() + 1;
		int totalCount = Data.myBookSession().getTotalCount();
		
		try
		{
			MyBookCouponsGetTask task = new MyBookCouponsGetTask(this);
			task.setSort("created_at");
			// For example, current page 1 gives nextPage 2 and asks for records 20 to 29.
			task.setOffset(nextPage * offset);
			task.setLimit(offset);
			JSONObject result = task.execute();
			
			JSONArray array = result.optJSONArray("coupons");
			if (array != null && array.length() != 0)
			{
				Business[] coupons_ = new Business[array.length()];
				
				for (int i = 0, n = array.length(); i < n; ++i)
				{
					JSONObject pair = array.getJSONObject(i);
					JSONObject businessJson = pair.getJSONObject("business");
					BusinessCoupon coupon = BusinessCoupon.parse(pair);
					Business business = Business.parse(businessJson);
					business.coupons = new BusinessCoupon[]{coupon};
					
					if (business.impression == null)
					{
						business.impression = new BusinessImpression();
						business.impression.ypId = JSONUtil.optString(businessJson, "ypid");
						business.impression.listingId = JSONUtil.optString(businessJson, "listing_id");
						business.impression.impressionId = "";
					}
					
					coupon.inMyBook = true;
					coupons_[i] = business;
				}

				coupons = coupons_;
			}
			
			// The page counter advances only after a successful fetch and parse, so a failed page
			// is requested again on the next scroll.
			Data.myBookSession().setCurrentPage(nextPage);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Add this page's coupons to the current list.
			
			Business[] currentCoupons = Data.myBookSession().getCoupons();
			int currentCouponsCount = (currentCoupons != null) ? currentCoupons.length : 0;
			int couponsCount = (coupons != null) ? coupons.length : 0;
			Business[] coupons_ = new Business[currentCouponsCount + couponsCount];
			
			for (int i = 0; i < currentCouponsCount; ++i)
				coupons_[i] = currentCoupons[i];
			
			for (int i = 0; i < couponsCount; ++i)
				coupons_[i + currentCouponsCount] = coupons[i];
			
			coupons = coupons_;
			
			// With current page 2 and a total of 30, 30 < 30 is false, so the list is marked as
			// ended.
			Data.myBookSession().setHasNextPage((Data.myBookSession().getCurrentPage() + 1) * offset < totalCount);
			Data.myBookSession().setCoupons(coupons);
		}
	}
	
	/**
	 * Runs on the UI thread. It hides the spinner, shows either the empty view or the list, and
	 * tells the scrolling list whether more pages can be requested.
	 */
	private void runTaskCouponsUpdate(Object... args)
	{
		Business[] coupons = Data.myBookSession().getCoupons();
		boolean hasNextPage = Data.myBookSession().getHasNextPage();
		
		findViewById(R.id.mybook_coupons_spinner).setVisibility(View.GONE);
		
		int couponCount = (coupons == null) ? 0 : coupons.length;
		
		findViewById(R.id.mybook_coupons_empty).setVisibility((couponCount == 0) ? View.VISIBLE : View.GONE);
		findViewById(R.id.mybook_coupons_list).setVisibility((couponCount <= 0) ? View.GONE : View.VISIBLE);
		
		if (hasNextPage)
			((InfiniteListView)findViewById(R.id.mybook_coupons_list)).ready();
		else
			((InfiniteListView)findViewById(R.id.mybook_coupons_list)).end();
		
		// m_list is refilled from the session array rather than shared with it, so the adapter
		// reads a stable list between updates.
		m_list.clear();

		if (couponCount > 0)
			Collections.addAll(m_list, coupons);
		
		if (m_observer != null)
		{
			m_observer.onChanged();
		}
	}
	
	@Override
	public void onSessionChanged(Session session, String key)
	{
		// Only the "coupons" key of the MyBook session triggers a redraw. Setting the total or
		// page count alone does not.
		if (session instanceof MyBookSession && "coupons".equals(key))
		{
			execUI(TASK_COUPONS_UPDATE);
			m_requestFinished = true;
		}
	}
	
	@Override
	public void onInfiniteScrolled(InfiniteListView list)
	{
		execBG(TASK_COUPONS_PAGE);
	}
	
	@Override
	public void onItemClick(final AdapterView<?> adapter, final View view, int position, long id)
	{
		// The tag is the Business that getView set on this row.
		Business b = (Business)view.getTag();
		
		if (b != null)
		{
			CouponMIPIntent i = new CouponMIPIntent(this);
			i.setBusiness(b);
			startActivityForResult(i, REQUEST_MIP);
			Data.appSettings().ratemePositiveFlag().set(true);
		}
	}
	
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.mybook_coupons_back:
				onClickBack(view);
				break;
		}
	}
	
	private void onClickBack(View view)
	{
		finish();
	}
	
	@Override
	protected void onActivityResult(int request, int result, Intent data)
	{
		switch (request)
		{
			case REQUEST_MIP:
				onActivityResultMip(result, data);
				break;
		}
	}
	
	/**
	 * Drops entries whose coupon was unsaved on the detail screen. For example, 5 entries with 2
	 * unsaved become a new array of 3. The session is set only when something was removed, which
	 * avoids a needless redraw.
	 */
	private void onActivityResultMip(int result, Intent data)
	{
		Business[] coupons = Data.myBookSession().getCoupons();
		
		if (coupons != null)
		{
			List<Business> list = new ArrayList<Business>();
			
			for (Business b : coupons)
				if (b.coupons[0].inMyBook)
					list.add(b);
			
			if (list.size() != coupons.length)
			{
				Business[] c = new Business[list.size()];
				list.toArray(c);
				Data.myBookSession().setCoupons(c);
			}
		}
	}
	
	//
	// ListAdapter
	//
	
	@Override
	public int getCount()
	{
		return (m_list == null) ? 0 : m_list.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		return m_list.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0, consistent with hasStableIds returning false.
		return 0;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		return 0;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		// A new row gets its own logging bundle once. Recycled rows reuse that bundle, and its
		// "business" entry is overwritten below.
		if (view == null)
		{
			view = new MyBookCouponListItem(this);
			view.setId(R.id.mybook_coupons_listitem);
			view.setTag(R.id.tag_log, new Bundle()); // Give each list item a bundle of its own for logging.
		}
		
		Business b = (Business)getItem(position);
		BusinessCoupon c = b.coupons[0];
		((MyBookCouponListItem)view).setData(c, b);
		((MyBookCouponListItem)view).setTag(b);
		
		// Update the list item's bundle of its logs.
		Bundle logs = (Bundle)view.getTag(R.id.tag_log);
		logs.putParcelable("business", b);
		
		return view;
	}
	
	@Override
	public int getViewTypeCount()
	{
		return 1;
	}
	
	@Override
	public boolean hasStableIds()
	{
		return false;
	}
	
	@Override
	public boolean isEmpty()
	{
		return m_list == null || m_list.isEmpty();
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
		// Only one observer is kept. A second registration replaces the first, and any unregister
		// clears it.
		m_observer = observer;
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		m_observer = null;
	}
	
	private class MyBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Business and coupon actions are each handled by one method per kind, for both add
			// and remove.
			String action= intent.getAction();
			
			if ("com.pelnonix.android.MYBOOK_BUSINESS_ADDED".equals(action))
				onReceiveBusinessChangeed(context, intent);
			else if ("com.pelnonix.android.MYBOOK_BUSINESS_REMOVED".equals(action))
				onReceiveBusinessChangeed(context, intent);
			else if ("com.pelnonix.android.MYBOOK_COUPON_ADDED".equals(action))
				onReceiveCouponChanged(context, intent);
			else if ("com.pelnonix.android.MYBOOK_COUPON_REMOVED".equals(action))
				onReceiveCouponChanged(context, intent);
		}
		
		/**
		 * Copies the saved flag and collections from the broadcast business onto every session
		 * entry with the same ypid. The session array is changed in place and setCoupons is not
		 * called.
		 */
		private void onReceiveBusinessChangeed(Context context, Intent intent)
		{
			Business b1 = (Business)intent.getParcelableExtra("business");
			
			String ypid = b1.impression.ypId;
			
			Business[] coupons = Data.myBookSession().getCoupons();
			
			if (coupons != null)
			{
				for (int m = 0; m < coupons.length; ++m)
				{
					Business b2 = coupons[m];
					
					if (b2.impression.ypId.equals(ypid))
					{
						coupons[m].inMyBook = b1.inMyBook;
						coupons[m].collections = b1.collections;
					}
				}
			}
		}
		
		/**
		 * Copies the saved flag of the broadcast coupon onto every session entry whose single
		 * coupon has the same id, in place.
		 */
		private void onReceiveCouponChanged(Context context, Intent intent)
		{
			BusinessCoupon c1 = (BusinessCoupon)intent.getParcelableExtra("coupon");
			
			Business[] coupons = Data.myBookSession().getCoupons();
			
			if (coupons != null)
			{
				for (int m = 0; m < coupons.length; ++m)
				{
					BusinessCoupon c2 = coupons[m].coupons[0];
					
					if (c2.id.equals(c1.id))
					{
						coupons[m].coupons[0].inMyBook = c1.inMyBook;
					}
				}
			}
		}
	}
	
	/**
	 * Builds a bundle with the page name and the coupon count as text. When the list is empty it
	 * adds an extra key and uses the count "0".
	 */
	private void logADMSPageView(Business[] coupons)
	{
		Bundle adms = new Bundle();
		adms.putString("pageName", "mybook_coupons_collection");
		
		if (coupons != null && coupons.length > 0)
		{
			adms.putString("prop68", String.valueOf(coupons.length));
		}
		else
		{
			adms.putString("prop64", "no_collection_added");
			adms.putString("prop68", "0");
		}
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return true;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return true;
	}
}
