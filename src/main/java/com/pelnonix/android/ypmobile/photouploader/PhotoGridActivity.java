/*
 * Shows a business's videos and photos in one grid, opens a video player or the photo viewer on
 * tap, and launches ImageUploaderActivity to add a photo. Grid positions below vidPaths.size() are
 * videos and the rest index imgPaths; the adapter and onItemClick both rely on this split. The
 * photo list first comes from the IMGJSON extra. While the activity is resumed, UIRefresher reacts
 * to PHOTOCHANGED broadcasts for this business by running ImageDownloader, which replaces imgPaths
 * and refreshes the grid.
 */
package com.pelnonix.android.ypmobile.photouploader;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPActivity;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.YPListingActivity;
import com.pelnonix.android.ypmobile.tracking.SyndicationResponse;
import com.pelnonix.android.ypmobile.util.ImageLoader;
import com.pelnonix.android.ypmobile.util.YPLog;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;

public class PhotoGridActivity extends YPActivity implements
		AdapterView.OnItemClickListener {
	private static final String TAG = "PhotoGridActivity";
	private JSONArray imgs;
	private ArrayList<ImageData> imgPaths;
	private ArrayList<VideoData> vidPaths;
	private ImageAdapter mAdapter;
	private LayoutInflater inflator;
	private Context mContext;
	private Bitmap[] mBitArray;
	private ContentResolver mContentResolver;
	private ImageLoader imageLoader;
	// Intent extra on each photo listing
	public static final String IMGJSON = "image.json";
	// Intent Extra on each photo listing
	public static final String IMGUPLOAD = "image.upload";
	public static final String BUSINESS_ID = "businessid";
	// Broadcast action sent after a photo has been uploaded
	public static final String PHOTOCHANGED = "com.pelnonix.android.ypmobile.photoupload.phtochanged";

	//Intent extra for video url
	public static final String VIDEO_URL = "video.url";
	//Intent extra for video image url
	public static final String VIDEO_IMAGE_URL = "video.image.url";
	
	public static final String BUSINESS_HEADING = "businessheading";
	private String business_heading;
	
	private String ypid;
	private String endpoint;
	
	/**
	 * The receiver is registered only between onResume and onPause, and the flag prevents
	 * registering it twice.
	 */
	private BroadcastReceiver myBroadcastReceiver = new UIRefresher();
	private boolean myReceiverIsRegistered = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photogrid);
		mContext = this;
		vidPaths = new ArrayList<VideoData>();
		imgPaths = new ArrayList<ImageData>();
		mAdapter = new ImageAdapter(this);
		imageLoader = new ImageLoader(this);
		GridView g = (GridView) findViewById(R.id.photo_grid);
		g.setAdapter(mAdapter);
		g.setOnItemClickListener(this);
		inflator = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		registerForContextMenu(g);

		Intent intent = getIntent();
		ypid = intent.getStringExtra(BUSINESS_ID);
		business_heading = intent.getStringExtra(BUSINESS_HEADING);
		
		String imgStr = intent.getStringExtra(IMGJSON);
		// Replaces the empty list created above with the photos parsed from the intent's JSON.
		imgPaths = PhotoUtils.parseImgPaths(imgStr);
		String videoUrl = intent.getStringExtra(VIDEO_URL);
		String videoImageUrl = intent.getStringExtra(VIDEO_IMAGE_URL);
		
		// The grid holds at most one video, and only if a video URL extra was given; its preview
		// image URL may be null.
		if(videoUrl != null)
		{
			VideoData data = new VideoData();
			data.videoUrl = videoUrl;
			data.imageUrl = videoImageUrl;
			
			vidPaths.add(data);
		}
		
		// The CDN endpoint is used only for grid thumbnails, while uploads and refetches use the
		// photo endpoint.
		endpoint = YPApplication.getApplication().getPhotoCDNEndpointString();

		findViewById(R.id.mip_header_icon_yp).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				startYPListingActivity();				
			}});
		
		// Uploading is allowed when the extra is missing; the camera button is made visible only
		// in that case.
		boolean allowUpload = intent.getBooleanExtra(IMGUPLOAD, true);
		if (allowUpload) {
			findViewById(R.id.mip_header_button_camera).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		PhotoUploadLoggingWrapper.pageviewGallery();
		
		if(!myReceiverIsRegistered)
		{
			registerReceiver(myBroadcastReceiver, new IntentFilter(PHOTOCHANGED));
			myReceiverIsRegistered = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Broadcasts sent while paused are missed, because the receiver is unregistered on every
		// pause and registered again in onResume.
		unregisterReceiver(myBroadcastReceiver);
		myReceiverIsRegistered = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases ImageLoader's cached images and stops its worker thread together with the
		// activity.
		imageLoader.cleanup();
		imageLoader.stopThread();
	}

	/**
	 * Starts the uploader with this business's id and heading; its success broadcast later brings
	 * the new photo into this grid.
	 */
	public void onActionCameraClicked(View view)
	{
		PhotoUploadLoggingWrapper.clickAddPhoto("add_photo_link");
		
		YPLog.d(TAG, "onActionCameraClicked");
		Intent intent = new Intent(this, ImageUploaderActivity.class);
		intent.putExtra(ImageUploaderActivity.BUSINESS_ID, ypid);
		intent.putExtra(ImageUploaderActivity.BUSINESS_HEADING, business_heading);
		
		startActivity(intent);		
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// If user clicked on a video thumbnail rather than a photo.
		if (position < vidPaths.size()) {
			PhotoUploadLoggingWrapper.click("40");
			String url = vidPaths.get(position).videoUrl;
			startVideoActivity(url);
		} else {
			PhotoUploadLoggingWrapper.click("1518");
			// Photos come after the videos, so with one video, position 3 opens photo index 2.
			int i = position - vidPaths.size();
			Intent intent = new Intent(this, ImageActivity.class);
			// The whole photo list and the start index are passed so that the viewer can move
			// between photos.
			intent.putParcelableArrayListExtra("Image.path", imgPaths);
			intent.putExtra("Image.index", i);
			boolean allowUpload = getIntent().getBooleanExtra(IMGUPLOAD, true);
			intent.putExtra("Image.upload", allowUpload);
			intent.putExtra(PhotoGridActivity.BUSINESS_HEADING, business_heading);
			startActivity(intent);
		}
	}


	private class ImageAdapter extends BaseAdapter {
		private Context m_context;

		public ImageAdapter(Context c) {
			m_context = c;
		}

		public int getCount() {
			return vidPaths.size() + imgPaths.size();
		}

		public Object getItem(int position) {
			// The position itself serves as both the item and its id; no data object is returned.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses recycled cells and inflates a new one only when none is offered.
			if (convertView == null) {
				convertView = inflator.inflate(R.layout.photo_grid_component, parent, false);
			}
			ImageView imgview = (ImageView)convertView.findViewById(R.id.photo_component);
			boolean isVideo = (position < vidPaths.size()) ? true : false;
			
			View playIcon = convertView.findViewById(R.id.video_play_icon);
			// Both visibility states are set every time because a reused cell may have shown the
			// other kind of item.
			playIcon.setVisibility(isVideo? View.VISIBLE : View.GONE);
			if(isVideo)
			{
				VideoData data =  vidPaths.get(position);
				
				imageLoader.DisplayImage(data.imageUrl, m_context, imgview);
			}
			else
			{
				int i = position - vidPaths.size();
				ImageData data = imgPaths.get(i);
				// Thumbnail URL is the CDN endpoint plus the image path plus "_128x128.jpg".
				String url = endpoint + data.getImgPath() + "_128x128.jpg";
				
				imageLoader.DisplayImage(url, m_context, imgview);
			}

			return convertView;
		}
	}

	

	class UIRefresher extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String id = intent.getStringExtra(BUSINESS_ID);
			// Broadcasts for other businesses, or ones without an id, are ignored.
			if(ypid.equals(id))
			{
				final String endpoint = YPApplication.getApplication().getPhotoEndpointString();
				final String baseUri = endpoint + "/business/" + ypid + "/images?";
				// The refetch is a GET that sends only the API key, with no access token.
				final String uri = baseUri
						+ "api_key=" + YPApplication.getApplication().getPhotoUploadAPIKEY();

				Log.i("PHOTOGRID", "uri: " + baseUri);

				try {
					new ImageDownloader().execute(new URI(uri.toString()));
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		}
	}

	class ImageDownloader extends AsyncTask<URI, Object, ArrayList<ImageData>> {

		@Override
		protected void onPostExecute(ArrayList<ImageData> result) {
			super.onPostExecute(result);
			// Replaces the whole photo list. A failed download yields null and keeps the current
			// list.
			if (result == null) {
				return;
			}
			imgPaths = result;

			mAdapter.notifyDataSetChanged();
			return;
		}

		/**
		 * Returns the parsed list when the response starts with "[", an empty list for any other
		 * response, and null on IOException. The client's connection manager is shut down in every
		 * case.
		 */
		private ArrayList<ImageData> download(URI uri) {
			ArrayList<ImageData> arr = new ArrayList<ImageData>();
			String resptext = null;
			DefaultHttpClient client = new DefaultHttpClient();
			try {
				HttpGet request = new HttpGet();
				request.setURI(uri);
				HttpResponse response = client.execute(request);
				SyndicationResponse syncResp = new SyndicationResponse(
						response, true);
				resptext = syncResp.getResponseText();
				if (resptext.startsWith("[")) {
					arr = PhotoUtils.parseImgPaths(resptext);
				}

			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				client.getConnectionManager().shutdown();
			}
			return arr;
		}

		@Override
		protected ArrayList<ImageData> doInBackground(URI... params) {
			// Only the first URI is fetched, because the loop returns on its first pass; no
			// arguments yields null.
			for (int i = 0, j = params.length; i < j; i++) {
				return download(params[i]);
			}
			return null;
		}
	}


	private void startYPListingActivity() {
		try {
			Intent intent = new Intent(this, YPListingActivity.class);
			intent.putExtra("nav_tab", 0);
			// Delete all activities from this task on top of the listing activity
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(intent);
		} catch (Exception e) { e.printStackTrace(); }
	}

	//Method that will start the video if user clicked on one.
	private void startVideoActivity(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(url), "video/*");
			startActivity(intent);
		} catch (Exception e) { e.printStackTrace(); }
	}

}
