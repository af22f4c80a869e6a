/*
 * Runs request jobs on a fixed pool of three worker threads and delivers their results on the main
 * thread. A singleton is built when the class loads. execute wraps an id, a bundle and a listener
 * in a NewTask that is given this runner. runTask dispatches the id to the matching Syndication,
 * LocationTracker or Ads request, then posts a message with the id, the listener and a success
 * flag to a main-looper handler. handleMessage turns that message into onTaskFinished or
 * onTaskError.
 */
package com.pelnonix.android.ypmobile.syndication;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelnonix.android.ypmobile.util.NewTask;
import com.pelnonix.android.ypmobile.util.NewTaskRunner;
import com.pelnonix.android.ypmobile.util.Task;
import com.pelnonix.android.ypmobile.util.TaskListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Tasks implements Handler.Callback, NewTaskRunner
{
	// helper stuff for responses
	public static final int VALID_RESPONSE = 0;
	public static final int INVALID_RESPONSE = -1;
	
	// request enums
	public static final int RESTAURANTS_RADIUS = 0;
	public static final int RESTAURANTS_SUMMARY = 1;
	public static final int RESTAURANTS_SEARCH = 2;
	public static final int RESTAURANTS_DETAIL = 3;
	public static final int EVENTS_SEARCH = 4;
	public static final int EVENT_DETAIL = 5;
	public static final int BUSINESS_SEARCH = 6;
	public static final int BUSINESS_DETAIL = 7;
	public static final int BUSINESS_REVIEWS = 8;
	public static final int BUSINESS_MULTI_SEARCH = 9;
	public static final int NEARBY_SEARCH = 10;
	public static final int SHOWTIME_DETAILS = 11;
	public static final int SHORT_URL = 12;
	public static final int REGISTER_USER = 13;
	public static final int SIGN_IN = 14;
	public static final int COUPON_CATEGORY_SEARCH = 15;
	public static final int SUBMIT_REVIEW = 16;
	public static final int IMPROVE_LISTING = 17;
	public static final int ADS_SEARCH = 18;
	public static final int DOTD = 19;
	public static final int DOTD_USER_SUBSCRIPTION = 20;
	public static final int SUBMIT_QUICK_RATINGS = 21;
	public static final int DELETE_QUICK_RATINGS = 22;
	public static final int SEND_LOCATION = 23;
	public static final int AUTO_SUGGEST = 24;
	
	/**
	 * Created eagerly, so the pool and handler exist before the first static call.
	 */
	private static Tasks m_tasks = new Tasks();
	private ExecutorService m_executor = null;
	private Handler m_handler = null;
	
	private Tasks()
	{
		// At most three requests run at once, and further ones queue.
		m_executor = Executors.newFixedThreadPool(3);
		// Bound to the main looper, so listener callbacks run on the UI thread whichever worker
		// finished.
		m_handler = new Handler(Looper.getMainLooper(), this);
	}
	
	/**
	 * shutdownNow interrupts running jobs, and such jobs post no result (see the
	 * InterruptedException branch).
	 */
	public static void shutdown()
	{
		if (m_tasks.m_executor != null)
		{
			m_tasks.m_executor.shutdownNow();
			m_tasks.m_executor = null;
		}
	}
	
	/**
	 * The returned Future lets a caller cancel the request.
	 */
	public static Future<?> execute(int _type, Bundle _data, TaskListener _listener)
	{
		NewTask t = new NewTask(_type, _data, m_tasks);
		t.setListener(_listener);
		return m_tasks.m_executor.submit(t);
	}
	
	/**
	 * Runs a prebuilt Task directly, bypassing the id dispatch in runTask.
	 */
	public static void execute(Task _task)
	{
		m_tasks.m_executor.execute(_task);
	}
	public static Future<?> submit(Task _task)
	{
		return m_tasks.m_executor.submit(_task);
	}
	
	/**
	 * Runs on a worker thread. An id with no case, such as IMPROVE_LISTING, leaves _data as the
	 * input bundle, which is then delivered as a valid response.
	 */
	public void runTask(int _id, Bundle _data, TaskListener _listener)
	{
		// should cache?
		boolean bShouldCache = _data.getBoolean("should_cache", true);
		
		try
		{
			switch (_id)
			{
				case RESTAURANTS_SUMMARY:
				{
					// filtered response
					boolean bFiltered = _data.getBoolean("filtered", false);
					
					// more to do?
					if (bFiltered)
						_data = Syndication.runSummaryRequestFiltered(_data, bShouldCache);
					else
						_data = Syndication.runSummaryRequestAll(_data, bShouldCache);
					break;
				}
				case RESTAURANTS_SEARCH:
					_data = Syndication.runRestaurantsRequest(_data, bShouldCache);
					break;
				case RESTAURANTS_RADIUS:
					_data = Syndication.runRadiusRequest(_data, bShouldCache);
					break;
				case EVENTS_SEARCH:
					_data = Syndication.runEventsRequest(_data, bShouldCache);
					break;
				case SEND_LOCATION:
					_data = LocationTracker.runTrackLocation(_data);
					break;
				case EVENT_DETAIL:
					_data = Syndication.runEventDetailsRequest(_data, bShouldCache);
					break;
				case BUSINESS_SEARCH:
					_data = Syndication.runBusinessSearchRequest(_data, bShouldCache);
					break;
				case BUSINESS_MULTI_SEARCH:
					_data = Syndication.runBusinessMultiSearchRequest(_data, bShouldCache);
					break;
				case BUSINESS_DETAIL:
					_data = Syndication.runBusinessDetailsRequest(_data, bShouldCache);
					break;
				case BUSINESS_REVIEWS:
					_data = Syndication.runBusinessReviewsRequest(_data, bShouldCache);
					break;
				case SUBMIT_REVIEW:
					_data = Syndication.runSubmitReviewRequest(_data);
					break;
				case NEARBY_SEARCH:
					_data = Syndication.runPopularNearbyRequest(_data, bShouldCache);
					break;
				case SHOWTIME_DETAILS:
					_data = Syndication.runShowtimeDetailsRequest(_data, bShouldCache);
					break;
				case SHORT_URL:
					_data = Syndication.runShortUrlRequest(_data);
					break;
				case REGISTER_USER:
					_data = Syndication.runRegisterUserRequest(_data);
					break;
				case SIGN_IN:
					_data = Syndication.runSignInRequest(_data);
					break;
				case COUPON_CATEGORY_SEARCH:
					_data = Syndication.runCouponCategoryRequest(_data, bShouldCache);
					break;
				case ADS_SEARCH:
					_data = Ads.runAdsRequest(_data);
					break;
				case DOTD:
					_data = Syndication.runDotdRequest(_data);
					break;
				case DOTD_USER_SUBSCRIPTION:
					_data = Syndication.runDotdUserSubscriptionRequest(_data);
					break;
				case SUBMIT_QUICK_RATINGS:
					_data = Syndication.runSubmitQuickRatings(_data);
					break;
				case DELETE_QUICK_RATINGS:
					_data = Syndication.runDeleteQuickRatings(_data);
					break;
				case AUTO_SUGGEST:
					_data = Syndication.runAutoSuggestRequest(_data);
					break;
			}
			
			// send the return message
			Message msg = m_handler.obtainMessage(_id, _listener);
			msg.arg1 = VALID_RESPONSE;
			msg.setData(_data);
			m_handler.sendMessage(msg);
		}
		catch (InterruptedException ex)
		{
			ex.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Other failures post INVALID_RESPONSE without data, so the listener gets an empty
			// bundle.
			Message msg = m_handler.obtainMessage(_id, _listener);
			msg.arg1 = INVALID_RESPONSE;
			m_handler.sendMessage(msg);
		}
	}

	@Override
	public boolean handleMessage(Message _msg)
	{
		int id = _msg.what;
		Bundle data = _msg.getData();
		int response = _msg.arg1;
		TaskListener l = (TaskListener)_msg.obj;
		// Jobs started without a listener have their result dropped.
		if (l != null)
		{
			if (response == INVALID_RESPONSE)
				l.onTaskError(id, data);
			else
				l.onTaskFinished(id, data);
		}
		
		// Returning true marks the message as handled.
		return true;
	}
}
