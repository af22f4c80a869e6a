/*
 * Lets the user take or pick a photo, shows a scaled and rotated preview with a legal notice, and
 * uploads it as a JPEG with an HTTP PUT. onCreate shows a source chooser, and the chosen option
 * starts an activity for result. onActivityResult either reopens the chooser when nothing usable
 * came back, or loads the image into mBitmap and shows a confirm dialog. Confirming uploads at
 * once when the user is signed in, and otherwise starts a login whose signed-in result re-enters
 * onActivityResult and uploads. uploadImageToServer writes mBitmap to a new file and hands its Uri
 * to ImageUploader, whose success broadcast tells the photo grid to reload.
 */
package com.pelnonix.android.ypmobile.photouploader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPActivity;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.tracking.SyndicationResponse;
import com.pelnonix.android.ypmobile.util.Utilities;
import com.pelnonix.android.ypmobile.util.YPLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageUploaderActivity extends YPActivity {
	private ContentResolver mContentResolver;
	/**
	 * Size bound handed to PhotoUtils.getBitmap when the picked or captured image is decoded.
	 */
	private final int IMAGE_MAX_SIZE = 1024;

	/**
	 * Decoded and rotated image that is shown in the preview and later compressed for upload; it
	 * is recycled once written, so nothing may use it after uploadImageToServer.
	 */
	private Bitmap mBitmap;
	public static final String BUSINESS_ID = "businessid";
	public static final String BUSINESS_HEADING = "businessheading";
	
	public static final String IMAGE_NAME = "image.name";
	public static final String IMAGE_COMMENT = "image.comment";
	public static final String IMAGE_TITLE = "image.title";
	public static String LOC_DATA = "loc.data";
	
	public static final int GALLERY = 40;
	public static final int CAMERA = 41;
	/**
	 * onActivityResult tells results apart by request code. Camera uses 0, gallery 40 and login 1,
	 * and any code other than camera or signed-in login goes down the gallery path.
	 */
	private static final int CAMERA_IMAGE_CAPTURE = 0;
	/**
	 * Name inside imageDir that the camera writes to; whether this file exists after capture is
	 * how a taken photo is detected.
	 */
	private static final String CURRENT_PHOTO = "temppicture.jpg";
	
	private Dialog chooserDialog;
	private final static int REQUEST_USER_LOGIN = 1;
	public Activity context;	
	private LayoutInflater inflater;
	private static final String TAG = "ImageUploaderActivity";
	
	private String ypid;
	private String business_heading;
	private Uri imgUri;

	private static final int THUMBNAIL_SIZE = 60;
	
	private File thumbDir;
	
	private File imageDir;
	
	private String imageDirPath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		
		Intent intent = getIntent();
		
		ypid = intent.getStringExtra(BUSINESS_ID);
		business_heading = intent.getStringExtra(BUSINESS_HEADING);
		
		// Uses a subfolder of external storage when it is mounted and the app cache directory
		// otherwise; the capture file and the JPEG that gets uploaded both live in imageDir.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			imageDir = new File(Environment.getExternalStorageDirectory(),getString(R.string.image_dir) + "/imageupload");
		}
		else
		{
			imageDir = context.getCacheDir();
		}
						
		if(!imageDir.exists())
			imageDir.mkdirs();
		
		thumbDir = new File(imageDir.getAbsolutePath() +"/thumbnail/");
		
		if(!thumbDir.exists())
			thumbDir.mkdirs();
					
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Trailing slash lets file names be appended directly, as with CURRENT_PHOTO below.
		imageDirPath = imageDir.getAbsolutePath() + "/";
		
		mContentResolver = getContentResolver();

		//Adding this line will hide the Title bar of the dialog.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle("Choose a source");
		final String[] imgSrcs;
		// Listener runs on whether camera or gallery option is selected
		imgSrcs = new String[]{ "Take photo", "Pick from gallery" };
		builder.setItems(imgSrcs, new DialogInterface.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(DialogInterface dialog, int index) {
	        	// Index 0 is the first item, "Take photo"; every other index opens the gallery
	        	// picker.
	        	if(index == 0) {
		        	try {
						PhotoUploadLoggingWrapper.click("1978");
						// The camera writes the full-size picture to a known file
		        		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		        		ContentValues values = new ContentValues();
		        		values.put(MediaStore.Images.Media.TITLE, "YPimage");
		        		values.put(MediaStore.Images.Media.DESCRIPTION, "image captured by intent for YP");
		        		intent.putExtra(MediaStore.EXTRA_OUTPUT,
		        			    Uri.fromFile(new File(imageDirPath + CURRENT_PHOTO)));
		        		// Removes any earlier capture before the camera starts, so the existence
		        		// check in onActivityResult only passes if this capture wrote the file.
		        		new File(imageDirPath + CURRENT_PHOTO).delete();
		        		startActivityForResult(intent, CAMERA_IMAGE_CAPTURE);
		        	} catch (Exception e) {
		        		e.printStackTrace();
		        		// If the camera intent cannot be started, the chooser is offered again
		        		// instead of leaving an empty screen.
		        		chooserDialog.show();
		        	}
		        }
		        else {
		        	PhotoUploadLoggingWrapper.click("1979");
		        	Intent intent = new Intent();
					intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					// The gallery result returns with request code GALLERY and the picked image's
					// Uri in the result intent's data.
					context.startActivityForResult(Intent.createChooser(intent, "Gallery"), GALLERY);
				}
	        }});
		// Backing out of the chooser ends the activity without uploading anything.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				context.finish();
			}});
		
		final AlertDialog d = builder.create();
		ListView view = d.getListView();
		
		TextView tv = (TextView) getLayoutInflater().inflate(R.layout.pick_photo_source_instructions, null);
		tv.setText(Html.fromHtml(getResources().getString(R.string.photo_instructions)));
		view.addFooterView(tv);
		
		// Kept so that empty or failed camera and gallery results can show the chooser again.
		chooserDialog = d;
		
		d.show();	
		PhotoUploadLoggingWrapper.pageviewChoosePhoto();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// After a login the upload runs only if the user is now signed in; otherwise the result
		// falls into the branch below and is treated like a gallery result.
		if(requestCode == REQUEST_USER_LOGIN && YPApplication.getApplication().m_userInfo.isYPSignedIn()) {
			uploadImageToServer();
		}
		else {
			File f = null;
			// The camera's resultCode is not checked; a photo counts as taken exactly when the
			// output file exists.
			if (requestCode == CAMERA_IMAGE_CAPTURE) {
				f = new File(imageDirPath + CURRENT_PHOTO);
				/*
				 * If the image was not taken, file will not be there
				 */
				if (!f.exists()) {
					chooserDialog.show();
					return;
				}
			}
			else { // Gallery
				// A gallery result needs both RESULT_OK and a result intent, or the chooser is
				// shown again.
				if (resultCode != Activity.RESULT_OK || data == null) {
					chooserDialog.show();
					return;
					
				}
			}
			
			// The negative button carries the "done" label and starts the upload, while the
			// positive button carries "cancel" and ends the activity.
			AlertDialog imageUploadDlg = new AlertDialog.Builder(context)
				.setNegativeButton(R.string.done, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						PhotoUploadLoggingWrapper.click("1821");
						if (YPApplication.getApplication().m_userInfo.isYPSignedIn()) {
							uploadImageToServer();
						}
						else {
							// Not signed in: a login flow is started with the image Uri. When a
							// REQUEST_USER_LOGIN result later arrives with the user signed in, the
							// first branch of this method uploads mBitmap.
							Utilities.loginToYP(context, getResources().getString(R.string.login_caption_photo),
									imgUri.toString());
						}
						
						
					}
				})
				.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						PhotoUploadLoggingWrapper.click("1980");
						context.finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface paramDialogInterface) {
						context.finish();
					}
				})
				.create();
			View footer = inflater.inflate(R.layout.imageuploader_dialog, null);
			ImageView imgview = (ImageView) footer.findViewById(R.id.uploadedimg);
			
			String sLegal = "By clicking Done below, I hereby certify that I have the right to use and distribute the uploaded"
					+ " material and such material does not, and will not infringe any third party right or violate the directory-app.example"
					+ " <a href=\"http://www.directory-app.example/about/legal/eula\">Terms &amp; Conditions</a>.";
			TextView tv = (TextView) footer.findViewById(R.id.image_uploader_legal_text);
			tv.setText(Html.fromHtml(sLegal));
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			
			// Both cases decode at IMAGE_MAX_SIZE, then rotate by the degrees PhotoUtils reports
			// for the Uri; 0 leaves the bitmap as decoded.
			switch (requestCode) {
			case GALLERY:					
				imgUri = data.getData();
				if (imgUri != null) {
					mBitmap = PhotoUtils.getBitmap(imgUri, mContentResolver, IMAGE_MAX_SIZE, TAG);
					int rotationDegrees = PhotoUtils.getRotationDegrees(this, imgUri);
					if (rotationDegrees != 0) {
						mBitmap = PhotoUtils.rotateImage(mBitmap, rotationDegrees);
					}
					imgview.setImageBitmap(mBitmap);
				}
				else {
					// A gallery result without a Uri returns here without showing either dialog.
					return;
				}
				break;
			case CAMERA_IMAGE_CAPTURE:
				if (f != null) {
					imgUri = Uri.fromFile(f);
					mBitmap = PhotoUtils.getBitmap(imgUri, mContentResolver, IMAGE_MAX_SIZE, TAG);
					int rotationDegrees = PhotoUtils.getRotationDegrees(this, imgUri);
					if (rotationDegrees != 0) {
						mBitmap = PhotoUtils.rotateImage(mBitmap, rotationDegrees);
					}
					imgview.setImageBitmap(mBitmap);
				}
				break;
			}
			
			PhotoUploadLoggingWrapper.pageviewUploadPhoto();

			// Zero spacing lets the preview and legal-text layout fill the dialog body.
			imageUploadDlg.setView(footer, 0, 0, 0, 0);
			imageUploadDlg.show();
		}
	}
	
	private void uploadImageToServer() {
		// The millisecond timestamp gives each upload a fresh file name in imageDir, so an earlier
		// upload's file is not overwritten.
		String photoname = System.currentTimeMillis() + ".jpg"; 
		Uri uri = writeBitmapToStorage(mBitmap, photoname);
		// Recycling must come after writeBitmapToStorage, because compressing a recycled bitmap is
		// not possible.
		if (mBitmap != null)
			mBitmap.recycle();
		// A null Uri means mBitmap was null or writing failed; the user is told and the activity
		// ends.
		if (uri == null) {
			Toast.makeText(getApplicationContext(), "We had a problem uploading your image. Try again?", Toast.LENGTH_LONG).show();
			context.finish();
			return;
		}
		// The camera's temporary file is no longer needed, because the newly written JPEG is what
		// gets uploaded.
		if (CURRENT_PHOTO != null) {
			File ft = new File(imageDirPath + CURRENT_PHOTO);
			ft.delete();
		}
		Intent intent = new Intent();
		intent.putExtra(IMAGE_NAME,photoname);
		setResult(RESULT_OK,intent);
		
		YPLog.i(TAG, "Uploading image to uri: " + uri.toString());
		
		// The task keeps running after finish(); its onPostExecute uses the application context
		// for toasts and the broadcast.
		new ImageUploader().execute(uri);
		
		context.setResult(RESULT_OK);
		context.finish();
		
	}
	
	/**
	 * Compresses the bitmap as JPEG at quality 75 into imageDir/filename and returns a file Uri.
	 * It returns null for a null bitmap or any exception, and the finally block closes the stream
	 * even when compress throws.
	 */
	private Uri writeBitmapToStorage(Bitmap bitmap, String filename)
	{
		
		if(bitmap == null)
			return null;
		Uri uri = null;
		try {
			
			File file = new File(imageDir, filename);

			OutputStream fOut = new FileOutputStream(file);

			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fOut);

				fOut.flush();
			} finally {
				fOut.close();
			}

			uri =  Uri.fromFile(file);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return uri;
	}
	
	/**
	 * Background upload of one file Uri. The result is the server's response text, and success is
	 * judged only by whether that text starts with "[".
	 */
	class ImageUploader extends AsyncTask<Uri, Object, String>
	{
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// A null result (an IOException during upload) or any text not starting with "[" is
			// reported as a failure.
			if(result == null || !result.startsWith("["))
			{
				Toast.makeText(getApplicationContext(), "We had a problem uploading your image. Try again?", Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(getApplicationContext(), "Nice shot, thanks for sharing:)", Toast.LENGTH_LONG).show();

				// Carries the business id so that only a grid showing the same business reloads
				// its photos.
				Intent i = new Intent(PhotoGridActivity.PHOTOCHANGED);
				i.putExtra(PhotoGridActivity.BUSINESS_ID, ypid);
				sendBroadcast(i);
				
				HashMap<String, String> logs = new HashMap<String, String>();
				logs.put("events", "event36");
				logs.put("prop52", business_heading);
				
				YPApplication.getApplication().getOmniLogger().track(logs);
				
			}
				
		}
		
		
		/**
		 * Builds "<photo endpoint>/business/<ypid>/images?" plus the API key, the access token and
		 * a metadata parameter. It reads the whole file into memory in 2048-byte chunks, PUTs the
		 * raw bytes as the body, and returns the response text, or null after an IOException.
		 */
		private String sender2(Uri uri) {
			String resptext = null;
			InputStream in = null;
			try {				
			in = mContentResolver.openInputStream(uri);
			DefaultHttpClient client = new DefaultHttpClient();
			final String uri1 = YPApplication.getApplication().getPhotoEndpointString() + "/business/" + ypid + "/images?";
			final String uri2 = uri1 + "api_key=" + YPApplication.getApplication().getPhotoUploadAPIKEY() + "&access_token=";
				
			StringBuilder sb = new StringBuilder(uri2);
				
				// The token is URL-encoded because it is appended as a query value.
				sb.append(Uri.encode(YPApplication.getApplication().m_userInfo.m_ypAccessToken));
				sb.append("&metadata[user_type]=YPmobile");
				
				// Logs only uri1, the part before the API key and access token.
				YPLog.d(TAG,"put photo url is " + uri1);
				
				HttpPut httpPut = new HttpPut(sb.toString());
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] chunk = new byte[2048];
				int read;
				while ((read = in.read(chunk)) != -1) {
					bos.write(chunk, 0, read);
				}
				
				HttpEntity entity = new ByteArrayEntity(bos.toByteArray());
				httpPut.setEntity(entity);
				HttpResponse response = client.execute(httpPut);
				SyndicationResponse syncResp = new SyndicationResponse(response, true);
				resptext = syncResp.getResponseText();
				if (resptext != null && resptext.length() > 0) {
					YPLog.d("ImageUploader", resptext);
					YPLog.d("ImageUploader", ""+syncResp.getStatusCode());
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return resptext;
		}

		@Override
		protected String doInBackground(Uri... params) {
			// Only the first Uri is uploaded, since the loop returns on its first pass; an empty
			// argument list yields null.
			for(Uri u : params)
			{
				return sender2(u);
			}
			return null;
		}		
	}

}
