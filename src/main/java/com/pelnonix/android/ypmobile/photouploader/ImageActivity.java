package com.pelnonix.android.ypmobile.photouploader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPActivity;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.YPListingActivity;
import com.pelnonix.android.ypmobile.login.UserInfo;
import com.pelnonix.android.ypmobile.tracking.SyndicationResponse;
import com.pelnonix.android.ypmobile.util.ImageLoader;
import com.pelnonix.android.ypmobile.util.Utilities;
import com.pelnonix.android.ypmobile.util.YPLog;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ImageActivity extends YPActivity {

	private static final String FLAG = "flag";
	private static final String HIDE = "hide";
	private static final String REMOVE = "remove";
	private static final String TAG = "ImageActivity";
	private static final int CHANGE_IMAGE = 0;
	private static final int REPORT_VIOLATION = 1;
    private ImagePagerAdapter imgAdapter;
	private ArrayList<ImageData> mImgs;

	private ViewPager imgPager;
	private LayoutInflater inflator;
	private ImageLoader imageLoader;
	private ImageData mImg;
	/**
	 * Shared by the adapter, the action handlers and ImageIssueReporter; each instantiateItem call
	 * and each report click overwrites them with that photo's values.
	 */
	private String img, imgID, ypid, business_heading;
	public static final String IMG_INDEX = "Image.index";
	public static final String IMG_UPLOAD = "Image.upload";
	public static final String IMG_URI = "Image.path";
	private int img_position;

	private Activity mContext;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_img);
		imageLoader = new ImageLoader(this);
		inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
 
        // Takes the longer of width and height, so a 480x800 screen gives 800 in either
        // orientation; that value becomes the loader's size factor.
        int longSide = display.getWidth();
        
        if (longSide < display.getHeight())
        {
            longSide = display.getHeight();
        }
        imageLoader.setSizeFactor(longSide);
		findViewById(R.id.mip_header_button_report).setVisibility(View.VISIBLE);
		mContext = this;
		Intent i = getIntent();
		mImgs = i.getParcelableArrayListExtra(IMG_URI);
		img_position = i.getIntExtra(IMG_INDEX, -1);
		business_heading = i.getStringExtra("businessheading");

		imgAdapter = new ImagePagerAdapter();

		imgPager = (ViewPager) findViewById(R.id.photo_images_gallery);
		imgPager.setAdapter(imgAdapter);
		// IMG_INDEX defaults to -1 when absent, and ViewPager clamps a negative index to the first
		// page, so the first photo opens.
		imgPager.setCurrentItem(img_position);
		// back home
		View.OnClickListener gohome = new View.OnClickListener(){
		    @Override
            public void onClick(View v)
		    {
                 startYPListingActivity();
		    }

		};
        findViewById(R.id.mip_header_icon_yp).setOnClickListener(gohome );
   
        // Show the upload button unless uploading is disallowed
        boolean showUpload = i.getBooleanExtra(IMG_UPLOAD, true);
        if (showUpload) {
            View uploadButton = findViewById(R.id.mip_header_button_camera);
            uploadButton.setVisibility(View.VISIBLE);
        }
  
	}
	@Override
	protected void onResume() {
		super.onResume();
		 HashMap<String,String> Property2List=new HashMap<String, String>();
		 // The page-view property carries the business heading from the intent, which is null when
		 // that extra was not sent.
		 Property2List.put("prop52",business_heading);
		 PhotoUploadLoggingWrapper.pageviewViewPhoto(Property2List);
	}

	/**
	 * Adds the dialog through a back-stacked transaction so Back closes it. Returns the id that
	 * DialogFragment.show gives the committed transaction.
	 */
	private int showDialog(DialogFragment df, String tag) {
	    FragmentManager fm = getSupportFragmentManager();
	    FragmentTransaction ft = fm.beginTransaction();
	    ft.addToBackStack("dialog");
	    return df.show(ft, tag);
	}

	//*************************************************************
	// A menu to display option of Photo
	//*************************************************************
	public void onActionReportClicked(View v) {
	    PhotoUploadLoggingWrapper.click("1967");  
		// Reads the photo on screen from the pager rather than the last page the adapter built. It
		// refreshes the shared fields so later popup actions target this photo.
		mImg = mImgs.get(imgPager.getCurrentItem());
		ypid = mImg.getBusinessId();
		imgID = mImg.getId();
		img  = mImg.getImgPath();
		Bundle data = new Bundle();
		UserInfo userInfo = YPApplication.getApplication().m_userInfo;
	    String uploader = mImg.getUser();
		// The owner flag is set only for a signed-in user whose user name equals the photo's
		// uploader. Otherwise the bundle lacks the key and the popup hides the remove row.
		if(userInfo.isYPSignedIn() && uploader != null && uploader.equals(userInfo.m_ypUserName))
		    data.putBoolean(GalleryDialogActions.VIEW_IS_OWNER,true);
		showDialog(new GalleryDialogActions(data),"actions");
	}

	public void onActionFlagInappriateClicked(View v) {
	    PhotoUploadLoggingWrapper.click("1842");
		String id = imgID;
		String what = "flag";
		String comment = "no comment";
		// doInBackground reads these by index as id, action, comment. "flag" is not HIDE, so the
		// request goes to the flag path.
		final String[] params = { id, what, comment };
		new ImageIssueReporter().execute(params);
		// Finishes at once; the request keeps running, and its broadcast is sent when it
		// completes.
		this.finish();
	}

	//**************************************************
	private void callCopyRightViolation()
	{
		// Puts the business id as lid, the photo id and the signed-in user's access token into the
		// query. The page opens in a web view whose OK result is handled in onActivityResult.
		StringBuffer sb = new StringBuffer(YPApplication.getApplication().getPhotoReportViolationEndpoint());
	    sb.append("/report_copyright?advanced=0&page_layout=3&lid=");
	    sb.append(ypid);
	    sb.append("&photo_id=");
	    sb.append(imgID);
	    sb.append("&access_token=");
	    sb.append(YPApplication.getApplication().m_userInfo.m_ypAccessToken);

        Intent reportViolation = new Intent(this, ReportViolationWebViewActivity.class);
        reportViolation.putExtra("vialation_link",sb.toString());
        startActivityForResult(reportViolation, REPORT_VIOLATION);
	}
	
	public void onActionReportCopyrightViolationClicked(View v) {
	    PhotoUploadLoggingWrapper.click("1841");
	    if(YPApplication.getApplication().m_userInfo.isYPSignedIn())
	    	callCopyRightViolation();
	    else
	        Utilities.loginToYP(mContext, getResources().getString(R.string.login_caption_copyright),
	        	YPApplication.getApplication().getPhotoCDNEndpointString() + img);
	}

	public void onActionRemovePhotoClicked(View v) {
	    PhotoUploadLoggingWrapper.click("1843");
		AlertDialog.Builder b  = new AlertDialog.Builder(this);
		AlertDialog alert = b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int id) {
		        PhotoUploadLoggingWrapper.click("1844");
				// Confirming posts a hide request with REMOVE as its comment and closes the
				// gallery without waiting for the reply.
				String[] params = { imgID, HIDE, REMOVE };
				new ImageIssueReporter().execute(params);
				mContext.finish();
			}
		}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                PhotoUploadLoggingWrapper.click("1980");
                dialog.dismiss();
            }
        }).create();

        // The page view is logged when the confirmation is shown, before the user picks either
        // button.
        PhotoUploadLoggingWrapper.pageviewRemovePhoto();
		alert.setTitle(getString(R.string.remove_photo_alert));
		alert.show();

	}

	public void onActionCameraClicked(View v) {
	    PhotoUploadLoggingWrapper.clickAddPhoto("add_photo_link");
		Intent upload = new Intent(this, ImageUploaderActivity.class);
		// Passes the current business id and heading; an OK result for CHANGE_IMAGE then closes
		// this gallery.
		upload.putExtra("businessid", ypid);
		upload.putExtra("businessheading", business_heading);
		startActivityForResult(upload, CHANGE_IMAGE);
	}

	/**
	 * Sends the pairs as a URL-encoded form POST. Any failure, including a malformed URL, is
	 * printed and turned into a SyndicationResponse built from null, so callers get an object
	 * rather than null.
	 */
	private SyndicationResponse post(String url, List<NameValuePair> nameValuePairs) {
		SyndicationResponse response = null;
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(new URI(url));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse httpResponse = httpclient.execute(httppost);
			response = new SyndicationResponse(httpResponse);

		} catch (Exception e) {
			e.printStackTrace();
			response = new SyndicationResponse(null);
		}
		return response;
	}

	/**
	 * Runs with three strings: photo id, action and comment. doInBackground posts on a worker
	 * thread and onPostExecute runs on the main thread.
	 */
	class ImageIssueReporter extends AsyncTask<String, Object, SyndicationResponse> {
		
		@Override
		protected SyndicationResponse doInBackground(String... params) {
			final String id = params[0];
			final String what = params[1];
			final String comment = params[2];
			String feedburl = null;
			// Only HIDE selects the hide path; every other action, including "flag", goes to FLAG.
			if (what.equals(HIDE))
				feedburl = makeUrl(ypid, id, HIDE);
			else
				feedburl = makeUrl(ypid, id, FLAG);
			YPLog.d(TAG, feedburl);

			final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("comment", comment));
			nameValuePairs.add(new BasicNameValuePair("api_key", YPApplication.getApplication().getPhotoUploadAPIKEY()));
			nameValuePairs.add(new BasicNameValuePair("access_token", YPApplication.getApplication().m_userInfo.m_ypAccessToken));

			SyndicationResponse response = post(feedburl, nameValuePairs);
			return response;

		}

		@Override
		protected void onPostExecute(SyndicationResponse result) {
			// Broadcasts the change notice for ypid whatever the result, even after a failed post.
			// setPackage limits delivery to this app's own receivers.
			super.onPostExecute(result);
            Intent intent = new Intent("com.pelnonix.android.ypmobile.photoupload.phtochanged");
            intent.setPackage(getPackageName());
            intent.putExtra("businessid",ypid);
            sendBroadcast(intent);
		}

		/**
		 * Example: business 123, photo 456 and action HIDE give the endpoint followed by
		 * "/business/123/images/456/hide".
		 */
		private String makeUrl(final String ypid, final String id, final String action) {
			StringBuilder builder = new StringBuilder();
			String api_url = YPApplication.getApplication().getPhotoEndpointString();
			builder.append(api_url);
			builder.append("/business/");
			builder.append(ypid);
			builder.append("/images/");
			builder.append(id);
			builder.append("/");
			builder.append(action);
			return builder.toString();
		}
	}

	/**
	 * Pager adapter over mImgs using the View-container callbacks. Each page is inflated fresh,
	 * added to the pager, removed again on destroy, and no state is kept.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mImgs.size();
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			// The shared fields now describe this page's photo, which may be a neighbour the pager
			// builds ahead of the visible one.
			mImg = mImgs.get(position);
			ypid = mImg.getBusinessId();
			imgID = mImg.getId();
			img  = mImg.getImgPath();

			View view = inflator.inflate(R.layout.photo_uploader_image_component, null);
			ImageView imageView = (ImageView)view.findViewById(R.id.single_img);
			TextView source = (TextView) view.findViewById(R.id.single_img_source);
			TextView date = (TextView) view.findViewById(R.id.single_img_upload_date);

			String userTypeFull = mImg.getUserTypeFull();

			// With no label there is no caption. A photo from the app's own source gets "Photo by
			// <user> from <label>" when the user name is non-empty, else "Photo by <label>", plus
			// an upload date. Other labelled sources get "Photo by <label>" and no date.
			if (userTypeFull != null)
			{
				source.setVisibility(View.VISIBLE);

				StringBuilder srcString = new StringBuilder();

				if (mImg.isSourceYP())
				{
					String uploadUser = mImg.getUser();
					if (uploadUser != null && uploadUser.length() > 0)
					{
						srcString.append("Photo by ");
						srcString.append(uploadUser);
						srcString.append(" from ");
						srcString.append(userTypeFull);
					}
					else
					{
						srcString.append("Photo by ");
						srcString.append(userTypeFull);
					}

					date.setVisibility(View.VISIBLE);
					date.setText("Added on " + mImg.getCreatedTime());
				}
				else
				{
					srcString.append("Photo by ");
					srcString.append(userTypeFull);
				}

				source.setText(srcString);
			}

			imageLoader.DisplayImage(YPApplication.getApplication().getPhotoCDNEndpointString() + img,mContext, imageView);
			((ViewPager) collection).addView(view, 0);
			return view;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);

		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages match by identity because instantiateItem returns the page view itself as its
			// key.
			return view == ((View) object);
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}



    private void startYPListingActivity() {
        try
        {   
            Intent intent = new Intent(this, YPListingActivity.class);
            intent.putExtra("nav_tab", 0);
            // With CLEAR_TOP, an existing listing activity in the task is brought forward and the
            // activities above it, this one included, are closed.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    @Override
	protected void onDestroy() {
		super.onDestroy();
		imageLoader.cleanup();
		imageLoader.stopThread();

	}


  @Override
    protected  void onActivityResult(int requestCode, int resultCode,  Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled upload or report, leave the gallery
        // open.
        if (resultCode == RESULT_OK) {
            if(requestCode == CHANGE_IMAGE)
                this.finish();
            else if( requestCode == REPORT_VIOLATION)
            {
                // Notify listeners that the photos of this business changed
                Intent intent = new Intent("com.pelnonix.android.ypmobile.photoupload.phtochanged");
                intent.setPackage(getPackageName());
                intent.putExtra("businessid",ypid);
                sendBroadcast(intent);
                finish(); //close the page
            }
        }
    }

}
