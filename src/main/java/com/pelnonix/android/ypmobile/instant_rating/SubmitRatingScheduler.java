package com.pelnonix.android.ypmobile.instant_rating;

import android.content.Context;
import android.os.Bundle;

import com.pelnonix.android.ypmobile.syndication.Syndication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for managing submission of ratings to the back-end service.
 * It keeps track of submitted ratings in both a small cache file for
 * persistence and as memory for responsiveness. Submission is handled in a
 * simple state machine that takes note of existing submissions in progress
 * and whether the network is currently accessible. 
 */
public class SubmitRatingScheduler implements Runnable
{
	// The maximum number of threads allowed to run for submitting to the server.
	private static final int		MAX_SUBMIT_THREADS			= 2;
	// The number of milliseconds to delay before sending out a request.
	// It's useful in case the user happens to select multiple listings
	// within a short timeframe, so we are not sending out a request for each
	// and every listing.
	private static final long		THREAD_DELAY_MILLIS			= 2000; 
	/**
	 * Ratings class.
	 */
	public static class Ratings
	{
		/**
		 * Values carried in RatingData.rating. sendSubmitList sends any rating above zero as a
		 * rating with attributes, and anything else, including THUMBS_DOWN and UNRATED, as a
		 * delete holding only the id.
		 */
		static public final int		UNRATED						= -1;
		static public final int		TOTAL_ATTRIBUTES			= 3;
		static public final int		THUMBS_DOWN					= 0;
		static public final int		THUMBS_UP					= 1;
	}
	/**
	 * Private class used for caching rating data in local storage.
	 */
	private static class RatingData 
	{
		/**
		 * One queued rating. Only id and rating go to the cache file. Attributes live in memory
		 * only, so entries reloaded at start carry an empty map.
		 */
		public String				id;
		public int					rating;
		public HashMap<String, Integer>	
									attributes = new HashMap<String, Integer>();
	}
	// whether a submit thread is running or not
	private boolean					m_running					= true;
	// context
	private Context					m_context					;
	// the list of pending list of ratings to submit
	private List<RatingData>		m_submitList				;
	// the list of last saved list of ratings pending submission
	private List<RatingData>		m_pendingList				;
	// the version number keeps a monotonically increasing counter such that
	// only the latest change to the pending ratings are recorded in the cache
	// file.
	private int						m_pendingVersion			;
	// the number of threads currently running
	private int						m_numSubmitThreads			;
	// the number of threads that are in the middle of spawning
	private int						m_numSpawningThreads		;
	// the number of threads that are currently waiting
	private int						m_numWaitingThreads			;
	// the time at which the new thread should wake up
	private long					m_threadStartTime			;
	
	/**
	 * Count of consecutive failed sends, which drives the back-off in run. A successful send or
	 * notifyNetworkAvailable resets it to zero.
	 */
	private int						m_numNetworkFailures		; 
	
	/**
	 * Ctor.
	 * 
	 * @param context	Context
	 */
	public SubmitRatingScheduler(
		final Context context
	)
	{
		m_context = context;
		m_submitList = new ArrayList<RatingData>();
		m_pendingList = new ArrayList<RatingData>();
		try
		{
			// Reloaded entries go into both lists. They stay in the pending list until a send
			// succeeds, and sit in the submit list so a thread retries them without the usual
			// delay, since m_threadStartTime is still zero.
			if (cacheFileExists()) {
				loadPendingList(m_pendingList);
				m_submitList.addAll(m_pendingList);
			}
		}
		catch(Exception e)
		{
			// A failed load is only logged, and the scheduler still starts.
			e.printStackTrace();
		}
		
		// if there's stuff to submit, spawn a new thread to process.
		if (!m_submitList.isEmpty()) {
			spawnSubmitThread();
		}
	}
	
	/**
	 * Checks if cache file exists.
	 * 
	 * @return	true if cache file exists, false otherwise
	 */
	private boolean cacheFileExists()
	{
		return new File(m_context.getFilesDir(), "ratings_cache").exists();
	}
	
	/**
	 * Load existing pending list from a cache file.
	 * 	
	 * @param list				List to be filed
	 * @throws IOException		Method may throw IO exception
	 */
	private void loadPendingList(
		List<RatingData> list	
	)
	throws IOException
	{		
		// Locking on the context serializes this read with the writes in savePendingList. The file
		// holds an int count, then a modified-UTF id and an int rating for each entry.
		synchronized(m_context) {
			InputStream stream = m_context.openFileInput("ratings_cache");
			InputStream buffered = new BufferedInputStream(stream, 8192);
			DataInputStream ds = new DataInputStream(buffered);	
			try {
				final int size = ds.readInt();
				for (int i = 0; i < size; i++) 
				{
					RatingData data = new RatingData();
					data.id = ds.readUTF();
					data.rating = ds.readInt();
					list.add(data);
				}
			}
			finally {
				ds.close();
			}
		}
	}
	
	/**
	 * Save pending list to a cache file.
	 * @param list				List to be saved
	 * @param version			Pending version of the list; older versions are not saved
	 * @throws IOException		Method may throw IO exception
	 */
	private void savePendingList(List<RatingData> list, int version) 
	throws IOException
	{
		// The version check and the write both run under the context lock, so an older snapshot
		// never overwrites a newer one. If a newer version was handed out, this call returns and
		// the holder of that version writes instead.
		synchronized(m_context) {
			synchronized(this) {
				if (version < m_pendingVersion) {
					return;
				}
			}
			OutputStream stream = m_context.openFileOutput("ratings_cache", Context.MODE_PRIVATE);
			OutputStream buffered = new BufferedOutputStream(stream, 8192);
			DataOutputStream ds = new DataOutputStream(buffered);
			RatingData data ;
			// The count comes first and must match the entries that follow, since loadPendingList
			// reads exactly that many.
			ds.writeInt(list.size());
			final int size = list.size();
			for (int i = 0; i < size; i++) {
				data = list.get(i);
				ds.writeUTF(data.id);
				ds.writeInt(data.rating);
			}
			ds.flush();
			ds.close();
		}
	}
	
	/**
	 * Takes a list of ratings and submit them to the Syndication subsystem for
	 * processing and submitting to the underlying service. Throws exception if
	 * any error occurs.
	 *  
	 * @param list	List of ratings to be submitted
	 * @throws IOException 		throws if communication error with remote, or 
	 * 							remote rejection of request 
	 * @throws JSONException	throws if malformed response from remote
	 */
	private void sendSubmitList(
		List<RatingData> list	
	)
	throws IOException, JSONException
	{
	    JSONArray args = new JSONArray();
	    JSONArray dargs = new JSONArray();
		for (RatingData rc : list) {
			JSONObject jo = new JSONObject();
			// Ratings above zero are submitted with their attributes. Zero or below become delete
			// requests holding only ypid.
			if (rc.rating > 0) {
			    jo.put("ypid", rc.id);
			    jo.put("rating", rc.rating);
			    JSONObject jsattr = new JSONObject();
			    for (String key : rc.attributes.keySet()) {
			    	jsattr.put(key, rc.attributes.get(key));
			    }
			    jo.put("rating_attributes", jsattr);
			    args.put(jo);
			}
			else
			{
				jo.put("ypid", rc.id);
				dargs.put(jo);
			}
		}

		// Submits go before deletes. Only response codes 400 and 500 count as failures, and any
		// other code is treated as success. If the submit throws, the deletes are not sent and run
		// requeues the whole list, so entries already accepted can be sent again.
		if (args.length() > 0) {
			Bundle b = new Bundle();
			b.putString("rating_info", args.toString()); 
			b = Syndication.runSubmitQuickRatings(b);
			int code = b.getInt("response_code");
			if (code == 400)
				throw new IOException("Request error");
			else if (code == 500)
				throw new IOException("Server error");
		}
		
		if (dargs.length() > 0) {
			Bundle b = new Bundle();
			b.putString("clear_rating_info", dargs.toString());
			b = Syndication.runDeleteQuickRatings(b);
			int code = b.getInt("response_code");
			if (code == 400)
				throw new IOException("Request error");
			else if (code == 500) 
				throw new IOException("Server error");			
		}
	}
	
	/**
	 * Helper method for spawning a new thread (if needed) to process the
	 * submission list.
	 */
	private synchronized void spawnSubmitThread() 
	{
		// only spawn new thread if number of running threads is less 
		// than the limit and no other thread is currently being spawned
		// or waiting.
		if (m_numSubmitThreads != MAX_SUBMIT_THREADS && m_numSpawningThreads <= 0 && m_numWaitingThreads <= 0) {
			// The counters rise under the lock before the thread starts. A second call made before
			// the new thread reaches run therefore sees a spawning thread and does nothing.
			m_numSubmitThreads++;
			m_numSpawningThreads++;
			Thread t = new Thread(this);
			t.start();
		}
	}
	
	/**
	 * This wrapper method is used in cases that doesn't care about submitting
	 * ratings by attribute. 
	 * 
	 * @param id		Listing ID
	 * @param rating	Rating (1 or 0)	
	 */
	public synchronized void submitRating(String id, int rating)
	{
		submitRating(id, rating, null);
	}
	
	/**
	 * Adds a rating-submission to the list of pending ratings, and wakes
	 * up the submit threads.
	 *  
	 * @param id			Listing ID
	 * @param rating		Rating (1 or 0)
	 * @param attributes	rating attributes
	 */
	public synchronized void submitRating(String id, int rating, HashMap<String, Integer> attributes)
	{
		RatingData data = new RatingData();
		data.id = id;
		data.rating = rating;
		if (attributes != null) {
			data.attributes.clear();
			for (String key : attributes.keySet()) {
				data.attributes.put(key, attributes.get(key));
			}
		}
		m_submitList.add(data);
		// Each new rating pushes the send time 2 s past itself, so a burst is batched. Ratings at
		// 0 s and 1.5 s go out together at about 3.5 s.
		m_threadStartTime = System.currentTimeMillis() + THREAD_DELAY_MILLIS;
		spawnSubmitThread();
	}
	
	/**
	 * This method is called to notify the instant rating subsystem that
	 * the network is now available, and that previous communication 
	 * exception should be discarded.
	 */
	public synchronized void notifyNetworkAvailable()
	{
		m_numNetworkFailures = 0;
		// Wakes threads sleeping in back-off so they retry now rather than after the remaining
		// delay.
		notifyAll();
	}
	
	/**
	 * Runnable method to go through and submit all pending ratings
	 */
	@Override
	public void run() 
	{		
		try
		{
			// first marks the one-time decrement of m_numSpawningThreads once this thread holds
			// the lock.
			boolean first = true;
			int version = 0;
			List<RatingData> list = new ArrayList<RatingData>();
			
			while(m_running)
			{
				synchronized(this)
				{
					// if we're still in the beginning state, 
					// set flag to denote we've finished spawning.
					if (first) {
						first = false;
						m_numSpawningThreads--;
					}
					
					// refuse to continue processing if another thread is waiting to 
					// process, or if list is empty.
					if (m_submitList.isEmpty()) {
						// With nothing queued the thread exits. A later submitRating spawns a new
						// one.
						m_numSubmitThreads--;
						return;
					}
					// A thread already waiting will take the queue, so this one exits rather than
					// draining it in parallel.
					if (m_numWaitingThreads > 0) {
						m_numSubmitThreads--;
						return;
					}
					long delta = 0;
					// The deadline is re-read after each wake because submitRating may have moved
					// it later. m_numWaitingThreads tells other threads that someone is already
					// waiting.
					while((delta = m_threadStartTime - System.currentTimeMillis()) > 0) {
						m_numWaitingThreads++;
						wait(delta);
						m_numWaitingThreads--;
					}
					
					// if previous request failed (due to network error), we
					// use an exponentially increasing delay before trying
					// again.
					if (m_numNetworkFailures > 0) {
						// The delay is 2 s times 2^(failures-1): one failure waits 2 s, three
						// failures wait 8 s. notifyNetworkAvailable or stop can cut it short.
						long sleepTime = THREAD_DELAY_MILLIS;
						for (int i = 0; i < m_numNetworkFailures - 1; i++) {
							sleepTime *= 2;
						}
						m_numWaitingThreads++;
						wait(sleepTime); // no need to rewind timer because we're using exponential back-off
						m_numWaitingThreads--;
					}
					
					// copy list for processing when there's no additional input.
					list.addAll(m_submitList);
					m_submitList.clear();
				}
				
				// process ratings
				if (!list.isEmpty()) 
				{
					try 
					{ 
						sendSubmitList(list);
						synchronized(this) {
							// Removal matches by object identity, since RatingData has no equals,
							// so only entries that came from the saved pending list match. When
							// some did, the remaining pending list is snapshotted for rewriting
							// the cache.
							boolean hadPending = m_pendingList.removeAll(list);
							list.clear();
							if (hadPending) {
								list.addAll(m_pendingList);
								version = ++m_pendingVersion;
							}
							m_numNetworkFailures = 0;
						}
					} 
					catch(Exception e) 
					{
						// record failure
						e.printStackTrace();
						synchronized(this) {
							m_numNetworkFailures++;
							// insert failed ratings back to the submission 
							// list
							m_submitList.addAll(list);
							m_pendingList.removeAll(list);
							m_pendingList.addAll(list);
							list.clear();
							list.addAll(m_pendingList);
							version = ++m_pendingVersion;
						}
					}
				}
				
				// save pending list to cache file
				if (version != 0) {
					try
					{
						savePendingList(list, version);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					list.clear();
					version = 0;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			synchronized(this)
			{
				// Exceptions from wait or elsewhere end the thread here. The count drops so
				// spawnSubmitThread can start another.
				m_numSubmitThreads--;
			}
		}
	}	
	
	/**
	 * Method is used to signal shutdown of the rating processing thread.
	 */
	public synchronized void stop()
	{
		m_running = false;
		notifyAll();
	}	
}
