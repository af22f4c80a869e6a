/*
 * Shows one event's details page: it parses the event JSON handed in as arguments, fills the card,
 * details and nearby views from it, and then fetches more data in the background. About one second
 * after the fragment's menu is made visible, a handler message queues whichever requests are still
 * missing (details, thumbnail, and nearby once details exist) on a single-thread executor. Each
 * fetch stores its result in a field and posts a matching update task to the handler, which
 * refreshes whatever views exist. A successful details update chains the nearby search. The cached
 * fields let a recreated view be filled again without fetching anything.
 */
package com.pelnonix.android.ypmobile.mip;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.common.BusinessDetails;
import com.pelnonix.android.ypmobile.mip.ui.MIPCardEvent;
import com.pelnonix.android.ypmobile.mip.ui.MIPTabEventDetails;
import com.pelnonix.android.ypmobile.mip.ui.MIPTabNearby;
import com.pelnonix.android.ypmobile.syndication.Syndication;
import com.pelnonix.android.ypmobile.util.NetworkHelper;
import com.pelnonix.android.ypmobile.util.SequentialUUID;
import com.pelnonix.android.ypmobile.util.Task;
import com.pelnonix.android.ypmobile.util.TaskRunner;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIPFragmentEvent extends Fragment
	implements Handler.Callback, TaskRunner
{
	private static final int MESSAGE_INIT = 0;
	
	private static final int TASK_GET_DETAILS = 0;
	private static final int TASK_GET_NEARBY = 1;
	private static final int TASK_GET_THUMBNAIL = 2;

	private static final int TASK_UPDATE_DETAILS = 10;
	private static final int TASK_UPDATE_NEARBY = 11;
	private static final int TASK_UPDATE_THUMBNAIL = 12;

	/**
	 * Holds a single worker, so requests run one at a time in the order they were queued.
	 */
	private ExecutorService m_executor = Executors.newSingleThreadExecutor();
	/**
	 * Built with this fragment as its callback, on the thread that constructs the fragment. It
	 * receives MESSAGE_INIT and the posted update tasks.
	 */
	private Handler m_handler = new Handler(this);
	
	private JSONObject m_data;
	private JSONObject m_dataDetails;
	private JSONObject m_dataNearby;
	private byte[] m_dataThumbnail;
	// Set on the handler thread while a nearby request is queued or running.
	private boolean m_nearbyPending;
	
	// PRAGMA: Life Cycle
	public void onCreate(Bundle state)
	{
        super.onCreate(state);
		
		try
		{
			// The "data" argument must be a JSON string. If it is missing or malformed, m_data
			// stays null and onCreateView leaves the inflated layout empty.
			String data = getArguments().getString("data");
			m_data = new JSONObject(data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.mip_event, container, false);
		View card = view.findViewById(R.id.mip_event_card);
		View details = view.findViewById(R.id.mip_event_details);
		View nearby = view.findViewById(R.id.mip_event_nearby);
		
		if (m_data != null)
		{
			// The fields outlive the view, so onCreateView runs these again each time the view is
			// recreated, using whatever results have already been fetched.
			setupCard(card, m_data);
			setupDetails(details, m_data);
			setupNearby(nearby, m_data);
		}
		
		return view;
    }
	
	private void setupCard(View v, JSONObject data)
	{
		MIPCardEvent card = (MIPCardEvent)v;
		
		// Fetched details take priority over the argument JSON, so a recreated view shows the
		// fuller record.
		if (m_dataDetails != null)
		{
			card.update(m_dataDetails);
		}
		else 
		{
			card.update(data);
		}
		
		if (m_dataThumbnail != null)
		{
			card.updatePhoto(m_dataThumbnail);
		}
	}
	
	private YPCST m_nearbyYPCST;
	private void setupNearby(View v, JSONObject data)
	{
		MIPTabNearby tab = (MIPTabNearby)v;
		// Created once and reused across view recreations, so the nearby tab keeps the same YPCST
		// instance for this fragment's lifetime.
		if (m_nearbyYPCST == null)
			m_nearbyYPCST = new YPCST();
		
		tab.setYPCSTInstance(m_nearbyYPCST);
		
		if (m_dataDetails != null)
		{
			tab.update(m_dataDetails);
		}
		
		if (m_dataNearby != null)
		{
			tab.addNearby(m_dataNearby);
		}
		
		// fixed title for the nearby header
		View title = v.findViewById(R.id.mip_tab_nearby_header);
		((TextView)title).setText("SUGGESTED NEARBY");
	}
	
	private void setupDetails(View v, JSONObject data)
	{
		MIPTabEventDetails details = (MIPTabEventDetails)v;
		
		if (m_dataDetails != null)
		{
			details.update(m_dataDetails);
		}

	}
	
	// PRAGMA: Server Communication
	private void executeDetailsRequest()
	{
		try
		{
			String id = m_data.getString("id");
			Bundle params = new Bundle();
			params.putString("event_id", id);
			
			// The id is sent as "event_id". If m_data has no "id", getString throws and nothing is
			// queued.
			m_executor.execute(new Task(TASK_GET_DETAILS, params, this));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void executeNearbyRequest()
	{
		try
		{
			double lat = m_dataDetails.getDouble("latitude");
			double lon = m_dataDetails.getDouble("longitude");
			// When the details give no business heading, the search falls back to "Restaurant".
			String category = UIUtil.getBusinessHeading(m_dataDetails);
			if (category == null)
				category = "Restaurant";
			
			Bundle params = new Bundle();
			params.putDouble("latitude", lat);
			params.putDouble("longitude", lon);
			params.putString("search_term", category);
			m_executor.execute(new Task(TASK_GET_NEARBY, params, this));
			// The flag is set only after the task is queued. If latitude or longitude is missing,
			// getDouble throws first, so the flag stays false and a later MESSAGE_INIT can try
			// again.
			m_nearbyPending = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void executeThumbnailRequest()
	{
		try
		{
			String url = m_data.getString("thumbnail_image");
			Bundle params = new Bundle();
			params.putString("url", url);
			m_executor.execute(new Task(TASK_GET_THUMBNAIL, params, this));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private View findView(int id)
	{
		View root = getView();
		// Returns null once the view is destroyed, so update cases must cope with missing views.
		return root == null ? null : root.findViewById(id);
	}
	
	private boolean hasThumbnailImage()
	{
		return UIUtil.jsonOptString(m_data, "thumbnail_image") != null;
	}
	
	@Override
	public void setMenuVisibility(boolean state)
	{
		super.setMenuVisibility(state);
		// The fetches are delayed by 1000 ms and the message is removed when visibility is turned
		// off. Paging past the fragment within a second therefore starts no requests.
		if (state)
			m_handler.sendEmptyMessageDelayed(MESSAGE_INIT, 1000);
		else
			m_handler.removeMessages(MESSAGE_INIT);
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// Once the fragment is detached, messages are not handled and nothing is requested.
		if (!isAdded()) return false;
		boolean handled = false;
		
		switch (msg.what)
		{
		case MESSAGE_INIT:
			
			// The first time through, details are still null, so the nearby branch below is
			// skipped. The nearby search is started instead from TASK_UPDATE_DETAILS. Later
			// MESSAGE_INIT calls re-request only what is still missing.
			if (m_dataDetails == null)
			{
				executeDetailsRequest();
			}
			if (m_dataDetails != null && m_dataNearby == null && !m_nearbyPending)
			{
				executeNearbyRequest();
			}
			if (hasThumbnailImage() && m_dataThumbnail == null)
			{
				executeThumbnailRequest();
			}
			
			handled = true;
			break;
		}
		return handled;
	}

	// PRAGMA: TaskRunner
	@Override
	public void runTask(int id, Bundle p)
	{
		switch (id)
		{
		case TASK_GET_DETAILS:
			{
				try
				{
					// The fetch cases are queued on m_executor. On success, each stores its result
					// in a field. Each then posts the matching update case to m_handler, whether
					// it succeeded or failed.
					Bundle result = Syndication.runEventDetailsRequest(p, false);
					String response = result.getString("response");
					JSONObject json = new JSONObject(response);
					m_dataDetails = json.getJSONObject("event");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				// The update is posted even if the request or parsing failed. With m_dataDetails
				// still null, the update case cancels the details tab.
				m_handler.post(new Task(TASK_UPDATE_DETAILS, p, this));
			}
			break;
			
		case TASK_GET_NEARBY:
			{
				try
				{
					Bundle result = Syndication.runPopularNearbyRequest(p, false);
					String response = result.getString("response");
					m_dataNearby = new JSONObject(response);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				m_handler.post(new Task(TASK_UPDATE_NEARBY, p, this));
			}
			break;
			
		case TASK_GET_THUMBNAIL:
			{
				try
				{
					String url = p.getString("url");
					m_dataThumbnail = NetworkHelper.httpGet(url);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				m_handler.post(new Task(TASK_UPDATE_THUMBNAIL, p, this));
			}
			break;
			
		case TASK_UPDATE_DETAILS:
			try
			{
				MIPTabEventDetails tab = (MIPTabEventDetails)findView(R.id.mip_event_details);
				MIPTabNearby nearby = (MIPTabNearby)findView(R.id.mip_event_nearby);
				MIPCardEvent card = (MIPCardEvent)findView(R.id.mip_event_card);
				
				if (m_dataDetails != null)
				{
					if (tab != null)
						tab.update(m_dataDetails);
					if (nearby != null)
						nearby.update(m_dataDetails);
					if (card != null)
						card.update(m_dataDetails);
					
					// The host is told the fetched details for the page at the "index" argument.
					// This cast requires the fragment to be hosted by MIPActivity.
					int index = getArguments().getInt("index");
					MIPActivity host = (MIPActivity)getActivity();
					host.updateItemDetails(index, m_dataDetails);
				}
				else if (tab != null)
				{
					tab.cancel();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// The nearby search can only start once details exist, because it needs their latitude
			// and longitude. The pending flag keeps a second search from being queued while one is
			// in flight.
			if (m_dataDetails != null && m_dataNearby == null && !m_nearbyPending)
			{
				// we have details, try to perform nearby search
				executeNearbyRequest();
			}
			break;
			
		case TASK_UPDATE_NEARBY:
			// The flag is cleared before anything else, so a failed search can be retried by the
			// next MESSAGE_INIT.
			m_nearbyPending = false;
			try
			{
				MIPTabNearby tab = (MIPTabNearby)findView(R.id.mip_event_nearby);
				if (m_dataNearby != null)
				{
					tab.addNearby(m_dataNearby);
					logNearbyImpressions(m_dataNearby);
				}
				else
				{
					tab.cancel();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
			
		case TASK_UPDATE_THUMBNAIL:
			try
			{
				MIPCardEvent card = (MIPCardEvent)findView(R.id.mip_event_card);
				
				if (m_dataThumbnail != null)
				{
					card.updatePhoto(m_dataThumbnail);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		}
	}
	
	// PRAGMA: Lifecycle
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if (m_executor != null) {
			// shutdownNow discards queued tasks and interrupts any request that is running.
			m_executor.shutdownNow();
			m_executor = null;
		}
	}
	
	private void logNearbyImpressions(JSONObject jsInResponse)
	{
		try
		{
			JSONArray jaBiz = jsInResponse.optJSONArray("businesses");
			SequentialUUID suid = new SequentialUUID();
			
			// A missing or empty "businesses" array logs nothing.
			if(jaBiz == null || jaBiz.length() <= 0)
				return;
			

			int gridSize = jaBiz.length();
			
			YPCST.Listing[] listings = new YPCST.Listing[gridSize];
			// loop through listings
			for(int i=0; i<jaBiz.length(); i++)
			{
				JSONObject jsBiz = jaBiz.optJSONObject(i);
				BusinessDetails biz = new BusinessDetails(jsBiz);
				
				YPCST.Listing rListing = new YPCST.Listing();
				rListing.impressionId = biz.getImpressionID();
				rListing.listingId = biz.getListingID();
				rListing.ypId = biz.getYpID();
				rListing.type = "listing";
				// Positions are 1-based: the first business in the array is logged at position 1.
				rListing.position = i+1;
				rListing.srid = biz.getSearchResultId();
				rListing.moi = 1;
				rListing.contentProvider = biz.getLoggingContentProvider(null);
				
				listings[i] = rListing;
			}
			
			// All nearby listings are sent as one batch. If building any of them throws
			// JSONException, nothing is sent for this response.
			MIPLoggingWrapper.logImpression(listings);
			
		}
		catch(JSONException e)
		{
		}
	}
}
