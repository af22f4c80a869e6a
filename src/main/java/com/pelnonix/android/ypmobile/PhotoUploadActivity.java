/*
 * Lets a user pick a photo from the camera or gallery, shows a scaled and EXIF-rotated preview,
 * and on submit re-decodes the source at higher resolution, compresses it to JPEG and uploads it.
 * After a successful upload the photo is linked either to a business or to the user's profile.
 * onCreate starts the flow from the "source" extra, and onActivityResult handles three request
 * codes: 0 is the source chooser, 1 is the gallery pick and 2 is the camera capture. Numbered
 * steps are queued with execBG or execUI and dispatched by runTask. Those steps share m_imageUri,
 * m_croppedImagePath, m_preview and one fixed temp file under files/images.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.pelnonix.android.task.DialogTask;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.data.AdMPL;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessPhoto;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Promo;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.UserProfile;
import com.pelnonix.android.ypmobile.data.YPUserAction;
import com.pelnonix.android.ypmobile.dialog.RestrictedUserDialog;
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen;
import com.pelnonix.android.ypmobile.enums.ToolbarMenuItem;
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException;
import com.pelnonix.android.ypmobile.intent.PhotoUploadSelectIntent;
import com.pelnonix.android.ypmobile.intent.WebViewIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.PhotoLinkToBusinessTask;
import com.pelnonix.android.ypmobile.task.PhotoLinkToProfileTask;
import com.pelnonix.android.ypmobile.task.PhotoUploadTask;
import com.pelnonix.android.ypmobile.task.UserProfileTask;
import com.pelnonix.android.ypmobile.task.login.CropPhotoTask;
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask;
import com.pelnonix.android.ypmobile.util.AndroidPermissionManager;
import com.pelnonix.android.ypmobile.view.CircularNetworkImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoUploadActivity extends YPMenuActivity
	implements TextWatcher, View.OnClickListener
{

	/**
	 * Business the photo belongs to, read from the "business" extra. Its impression supplies the
	 * request id and ypId used when uploading and linking, and it picks the analytics events on
	 * submit.
	 */
	private Business m_business;
	private String m_pageName;
	/**
	 * Content URI from a gallery pick. It stays null after a camera capture, and
	 * runTaskUploadPhoto then falls back to the temp image file.
	 */
	private Uri m_imageUri;
	/**
	 * When true, the chosen image goes through CropPhotoTask and the upload reads
	 * m_croppedImagePath instead of the original.
	 */
	private boolean m_cropImage;
	/**
	 * Set when no camera or gallery activity can be started. It makes a cancelled pick show the
	 * restricted-user dialog (task 8) instead of reopening the chooser, and it keeps the soft
	 * keyboard hidden in onResume.
	 */
	private boolean m_isRestrictedUser;
	/**
	 * Server result of PhotoUploadTask. Its id is passed as the image path to both link tasks and
	 * to the upload broadcast.
	 */
	private BusinessPhoto m_businessPhoto;
	private String m_croppedImagePath;
	private boolean m_fromReview;
	/**
	 * Assigned in onResume, so the submit enable and disable steps null-check it before touching
	 * menu item 0.
	 */
	private Toolbar mToolbar;
	/**
	 * Defaults to true. When false, a business photo is uploaded but not linked to the business.
	 */
	private boolean m_LinkPhotoToBusiness;
	/**
	 * Profile-picture mode hides the caption, uses the circular preview, skips the request id and
	 * submit analytics, links to the profile and returns the saved path and avatar URL to the
	 * caller.
	 */
	private boolean mIsProfilePicture;
	/**
	 * FileProvider URI for files/images/temp_picture.jpg. It is handed to the camera as
	 * EXTRA_OUTPUT, so the capture lands in the file that request code 2 reads.
	 */
	private Uri m_tempImageUri;
	private ImageView photoUploadPreview;
	private CircularNetworkImageView profilePhotoUploadPreview;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		m_business = intent.getParcelableExtra("business");
		m_pageName = intent.getStringExtra("pageName");
		m_cropImage = intent.getBooleanExtra("crop_image", false);
		mIsProfilePicture = intent.getBooleanExtra("profile_picture", false);
		// Linking defaults to on, so only an explicit false extra skips linkToBusiness.
		m_LinkPhotoToBusiness = intent.getBooleanExtra("link_photo", true);
		m_fromReview = intent.getBooleanExtra("from_review", false);

        setContentView(R.layout.activity_photo_upload);
        photoUploadPreview = (ImageView) findViewById(R.id.photo_upload_preview);
        profilePhotoUploadPreview = (CircularNetworkImageView) findViewById(R.id.profile_photo_upload_preview);
		TextView v = (TextView)findViewById(R.id.photo_upload_caption);
		// Every edit to the caption updates the remaining-characters label through
		// afterTextChanged.
		v.addTextChangedListener(this);
		if(mIsProfilePicture)
		{
			RelativeLayout v1 = (RelativeLayout)findViewById(R.id.rl_caption_container);
			v1.setVisibility(View.GONE);
		}
		
		ViewUtil.addOnClickListeners(getWindow().getDecorView(), LogClickListener.get(this));
		// The URI is built once per creation and reused by every camera launch. It always points
		// at the same file that getImageFile returns.
		File file = getImageFile();
		m_tempImageUri = FileProvider.getUriForFile(this,
				"com.pelnonix.android.ypmobile.provider",
				file);

		// Only a fresh start launches the camera, gallery or cancel flow. On recreation the chosen
		// image URI and a saved copy of the preview come back through the bundle, so the picker is
		// not reopened.
		if ( savedInstanceState == null )
		{
			// Source 1 opens the camera and source 2 opens the gallery. Any other value, including
			// a missing extra (-1), cancels and finishes.
			int source = intent.getIntExtra("source", -1);
			if ( source == 1 )
				runTaskUploadCamera();
			else if ( source == 2 )
				runTaskUploadGallery();
			else
				runTaskUploadCancel();
		}
		else
		{
			m_imageUri = savedInstanceState.getParcelable("imageUri");

			// This path is written by onSaveInstanceState only when the PNG write succeeded.
			// Without it the preview stays empty after recreation, but the URI is still restored.
			String previewPath = savedInstanceState.getString("previewPath");
			if ( previewPath != null )
				m_preview = BitmapFactoryInstrumentation.decodeFile(previewPath);
			if ( m_preview != null )
			{
				if(mIsProfilePicture){
					photoUploadPreview.setVisibility(View.GONE);
					profilePhotoUploadPreview.setVisibility(View.VISIBLE);
					profilePhotoUploadPreview.setImageBitmap(m_preview);
				}else {
					this.photoUploadPreview.setImageBitmap(m_preview);
				}
			}
		}
	}

    /**
     * Every call returns the same file, files/images/temp_picture.jpg. That file is the camera
     * output, the fallback upload source and the post-upload copy. The directory is created on
     * first use.
     */
    private File getImageFile(){
        File path = new File(getFilesDir(), "images");
        if (!path.exists()) path.mkdirs();
        return new File(path, "temp_picture.jpg");
    }

	@Override
	protected void onResume()
	{
		super.onResume();

		// Restricted users keep the keyboard hidden on every resume.
		if ( m_isRestrictedUser )
		{
			getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
			);
		}
		
		/**
		 * Initialize the layout
		 */
 		mToolbar = getActionBarToolbar();
		
 		// set title
 		mToolbar.setTitle(getString(R.string.photo_upload_activity_title));
 		
 		// set tag to identify a tag when user clicks
 		mToolbar.setTag(ToolbarMenuItem.MENU_ITEM_SUBMIT);
 		// The screen-name tag travels with the toolbar so its click logging knows which screen it
 		// came from.
 		mToolbar.setTag(R.id.tag_screen_name, ToolbarLogScreen.PHOTO_UPLOAD_ACTIVITY_SCREEN);
 		
 		// enable back button
 		this.enableToolbarBackButton();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Reports cancellation to the caller before the activity finishes.
		this.setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		final int id = item.getItemId();
		boolean result = false;
		switch (id) 
		{
		
		// The submit menu item starts the upload or login flow.
		case R.id.menu_item_submit:
			onClickSubmitButton();
			result = true;
			break;
			
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	/**
	 * The chosen URI is saved, and the scaled preview bitmap is written to a cache file, so a
	 * rotation restores the preview without reading the source again.
	 */
	@Override
	protected void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		state.putParcelable("imageUri", m_imageUri);
		if ( m_preview != null )
		{
			// The same cache file is overwritten on each save, so only the latest preview is kept.
			File previewFile = new File(getCacheDir(), "preview.png");
			try
			{
				FileOutputStream fout = new FileOutputStream(previewFile);
				try
				{
					m_preview.compress(Bitmap.CompressFormat.PNG, 100, fout);
				}
				finally
				{
					fout.close();
				}
				// The path is stored only after the PNG is fully written and closed. An
				// IOException leaves it out, so recreation skips decoding.
				state.putString("previewPath", previewFile.getAbsolutePath());
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch ( requestCode )
		{
			// The chooser returns its choice in resultCode: 1 for camera, 2 for gallery, and
			// anything else cancels.
			case 0:
				if ( resultCode == 1 )
					runTaskUploadCamera();
				else if ( resultCode == 2 )
					runTaskUploadGallery();
				else
					runTaskUploadCancel();
				break;

			case 1:
				if ( resultCode == Activity.RESULT_OK )
				{
					m_imageUri = data.getData();
					// The DATA column gives a filesystem path for the picked content URI. The path
					// stays null if the query returns no cursor, no row or no such column.
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(m_imageUri, filePathColumn, null, null, null);
					String path = null;
					if ( cursor != null )
					{
						try
						{
							if ( cursor.moveToFirst() )
							{
								int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
								if ( columnIndex >= 0 )
									path = cursor.getString(columnIndex);
							}
						}
						finally
						{
							cursor.close();
						}
					}
					
					// Crop mode hands the path to task 9, which decodes and shows its own preview.
					if ( m_cropImage )
						execBG(9,path);
					else
					{
						BitmapFactory.Options options = new BitmapFactory.Options();
						// A bounds-only decode fills outWidth and outHeight without allocating
						// pixels, so the sample size can be chosen first.
						options.inJustDecodeBounds = true;
						BitmapFactoryInstrumentation.decodeFile(path, options);
						options.inJustDecodeBounds = false;

						photoUploadPreview.measure(
							View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
							View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
						);
						int wantedDim = 576;
						// Both divisions are integer divisions, so Math.round receives already
						// truncated values. For a 3000x4000 image, hei = 4000/576 = 6 and wid =
						// 3000/576 = 5, giving 6. BitmapFactory then rounds a non-power-of-two
						// sample size down, to 4. An image smaller than 576 on both sides gives 0,
						// which is clamped to 1.
						int hei = Math.round(options.outHeight / wantedDim);
						int wid = Math.round(options.outWidth / wantedDim);
						options.inSampleSize = hei > wid ? hei : wid;
						options.inSampleSize = options.inSampleSize > 1 ? options.inSampleSize : 1;

						m_preview = BitmapFactoryInstrumentation.decodeFile(path, options);
						
						try
						{
							// Camera files often store rotation in EXIF rather than in the pixels,
							// so the preview is turned upright here.
							ExifInterface exif = new ExifInterface(path);
							int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

							if ( orientation != ExifInterface.ORIENTATION_NORMAL )
							{
								float deg = 0;

								switch ( orientation )
								{
									case ExifInterface.ORIENTATION_ROTATE_90:
										deg = 90;
										break;

									case ExifInterface.ORIENTATION_ROTATE_180:
										deg = 180;
										break;

									case ExifInterface.ORIENTATION_ROTATE_270:
										// -90 degrees is the same turn as 270 clockwise. Flip and
										// transpose orientations fall to the default case, leave
										// deg at 0 and are not changed.
										deg = -90;
										break;

									default:
										break;
								}

								if ( deg != 0 )
								{
									Matrix mtx = new Matrix();
									mtx.setRotate(deg);
									m_preview = Bitmap.createBitmap(m_preview, 0, 0,
																	m_preview.getWidth(), m_preview.getHeight(),
																	mtx, true);
								}
							}
						}
						catch ( Exception e )
						{
							e.printStackTrace();
						}
					}
					// Profile mode swaps the plain preview for the circular one.
					if(mIsProfilePicture)
					{
						photoUploadPreview.setVisibility(View.GONE);
						profilePhotoUploadPreview.setVisibility(View.VISIBLE);
						profilePhotoUploadPreview.setImageBitmap(m_preview);
					}else {
						this.photoUploadPreview.setImageBitmap(m_preview);
					}
				}
				else
				{
					// A cancelled pick has three outcomes. Restricted users get the dialog,
					// business photos reopen the chooser, and profile pictures cancel and finish.
					if ( m_isRestrictedUser == true && mIsProfilePicture == false )
						execBG(8);
					else
					{
						if ( !mIsProfilePicture )
							execBG(1);//if not profile picture, then provide option to select image again
						else
						{
							// user did not upload profile picture on user tap on cancel during image selection
							// finish the activity with setResult(0);
							this.setResult(Activity.RESULT_CANCELED);
							execBG(0);
						}
					}
				}
				break;

			// The camera writes straight into the temp file through EXTRA_OUTPUT, so data carries
			// no URI and the file itself is read.
			case 2:
				if ( resultCode == Activity.RESULT_OK )
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					
					File imageFile = getImageFile();
					// If the camera returned OK but no file exists, the chooser is reopened (task
					// 1).
					if(imageFile.exists()){
						// Crop mode passes the temp file path to task 9 instead of building the
						// preview here.
						if ( m_cropImage )
							execBG(9,imageFile.getAbsolutePath().toString());
						else
						{
							BitmapFactoryInstrumentation.decodeFile(imageFile.getAbsolutePath().toString(), options);
							options.inJustDecodeBounds = false;

							photoUploadPreview.measure(
								View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
								View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
							);
							// Same sample-size rule as the gallery branch: a 3000x4000 capture
							// gives integer ratios 6 and 5, so inSampleSize is 6.
							int wantedDim = 576;
							int hei = Math.round(options.outHeight / wantedDim);
							int wid = Math.round(options.outWidth / wantedDim);
							options.inSampleSize = hei > wid ? hei : wid;
							options.inSampleSize = options.inSampleSize > 1 ? options.inSampleSize : 1;

							m_preview = BitmapFactoryInstrumentation.decodeFile(imageFile.getAbsolutePath().toString(), options);
							
							try
							{
								ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath().toString());
								int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

								if ( orientation != ExifInterface.ORIENTATION_NORMAL )
								{
									float deg = 0;

									switch ( orientation )
									{
										case ExifInterface.ORIENTATION_ROTATE_90:
											deg = 90;
											break;

										case ExifInterface.ORIENTATION_ROTATE_180:
											deg = 180;
											break;

										case ExifInterface.ORIENTATION_ROTATE_270:
											deg = -90;
											break;

										default:
											break;
									}

									if ( deg != 0 )
									{
										Matrix mtx = new Matrix();
										mtx.setRotate(deg);
										m_preview = Bitmap.createBitmap(m_preview, 0, 0,
																		m_preview.getWidth(), m_preview.getHeight(),
																		mtx, true);
									}
								}
							}
							catch ( IOException e )
							{
								e.printStackTrace();
							}
						}
						if(mIsProfilePicture)
						{
							photoUploadPreview.setVisibility(View.GONE);
							profilePhotoUploadPreview.setVisibility(View.VISIBLE);
							profilePhotoUploadPreview.setImageBitmap(m_preview);
						}else {
							this.photoUploadPreview.setImageBitmap(m_preview);
						}
					}else
						execBG(1);
					
					
				}
				else 
				{
					// Same cancel handling as the gallery branch: dialog for restricted users,
					// chooser again for business photos, cancel and finish for profile pictures.
					if ( m_isRestrictedUser == true && mIsProfilePicture == false)
						execBG(8);
					else
					{
						if(!mIsProfilePicture)
							execBG(1);//if not profile picture, then provide option to select image again
						else
						{
							// user did not upload profile picture on user tap on cancel during image selection
							// finish the activity with setResult(0);
							this.setResult(Activity.RESULT_CANCELED);
							execBG(0);
						}
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onClick(View v)
	{
		// Only the terms link is handled; other logged clicks reach the default case and do
		// nothing here.
		switch ( v.getId() )
		{
			case R.id.photo_upload_terms:
				onClickTerms();
				break;

			default:
				break;
		}
	}

	private void onClickSubmitButton()
	{
		// Submit analytics are sent only for business photos that have a business.
		if ( mIsProfilePicture == false )
		{
			if ( m_business != null )
			{
				Bundle bundle = new Bundle();
				bundle.putString("prop6", "1821");
				bundle.putString("eVar6", "1821");
				bundle.putString("prop8", m_pageName);
				bundle.putString("eVar8", m_pageName);
				// The events value is chosen in order. AdMPL wins first, then tier 70 to 79 or
				// exactly 90, then a "free" listing type, then the default. For example, a
				// non-AdMPL business with tier 75 gets the second value.
				if ( (m_business instanceof AdMPL) )
					bundle.putString("events", "event3,event66");
				else if ( 70 <= m_business.tier && m_business.tier <= 79 ||
						  m_business.tier == 90 )
					bundle.putString("events", "event3,event68");
				else if ( "free".equals(m_business.listingType) )
					bundle.putString("events", "event3,event67");
				else
					bundle.putString("events", "event3,event66");
				Log.admsClick(this, bundle);

				bundle = new Bundle();
				bundle.putString("linkType", "1821");
				bundle.putParcelable("business", m_business);
				// A second click log carries the business parcelable itself.
				Log.ypcstClick(this, bundle);
			}
		}
		User user = Data.appSession().getUser();

		// disable the submit button
		if (mToolbar != null)
			mToolbar.getMenu().getItem(0).setEnabled(false);

		View view = getCurrentFocus();
		// The keyboard is hidden before any dialog or login screen appears.
		if ( view != null )
		{
			InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		// A signed-in user uploads right away with the current caption. Otherwise task 2 runs
		// login, and a successful login resumes with task 3.
		if (user != null && user.isSignedInToYP() )
		{
			String caption = ((EditText)this.findViewById(R.id.photo_upload_caption)).getText().toString();
			execBG(4, caption);
		} else
			execBG(2);
	}
	
	private void onClickTerms()
	{
		// The terms page opens in the app's own web view rather than an external browser.
		String url = getString(R.string.photo_upload_terms_url);
		WebViewIntent intent = new WebViewIntent(this);
		intent.setTitle("Terms & Conditions");
		intent.setUrl(url);
		intent.setUrlInternal(true);
		startActivity(intent);
	}

	@Override
	public void runTask(int task, Object... args)
	{
		// Ids used by execBG and execUI: 0 finish, 1 chooser, 2 login, 3 upload after login, 4
		// upload, 6 toast, 7 re-enable submit, 8 restricted dialog, 9 crop. Any other id is
		// ignored.
		switch ( task )
		{
			case 0:
				runTaskFinishActivity(args);
				break;

			case 1:
				runTaskSelectSource();
				break;

			case 2:
				runTaskUserLogin();
				break;

			case 3:
				runTaskUploadPhotoAfterLogin();
				break;

			case 4:
				runTaskUploadPhoto((String)args[0]);
				break;

			case 6:
				runTaskShowToast((String)args[0]);
				break;

			case 7:
				runTaskEnableSubmit();
				break;

			case 8:
				runTaskRestrictedUserPopup();
				break;

			case 9:
				runTaskCropPhoto(args);
				break;

			default:
				break;
		}
	}

	private void runTaskCropPhoto(Object... args)
	{
		try{
			String sourcePath = (String)args[0];
			// crop to a fixed 150x150 size; profile pictures use a square frame
			CropPhotoTask croptask = new CropPhotoTask(this, sourcePath, 150, 150, mIsProfilePicture);
			// The crop runs synchronously on the calling task and returns the cropped file path,
			// or an empty result when nothing was produced.
			m_croppedImagePath = croptask.execute();
			 m_preview = BitmapFactoryInstrumentation.decodeFile(m_croppedImagePath);
			 
			 // Either an empty path or a failed decode is treated as a cancel, so the caller
			 // receives RESULT_CANCELED and the screen closes.
			 if ( !TextUtils.isEmpty(m_croppedImagePath) && m_preview != null )
				{
					if(mIsProfilePicture){
						photoUploadPreview.setVisibility(View.GONE);
						profilePhotoUploadPreview.setVisibility(View.VISIBLE);
						profilePhotoUploadPreview.setImageBitmap(m_preview);
					}else {
						this.photoUploadPreview.setImageBitmap(m_preview);
					}
				}
			else
				{
					// user did not upload profile picture on user tap on cancel during image selection
					// finish the activity with setResult(0);
					this.setResult(Activity.RESULT_CANCELED);
					execBG(0);
				}
		} catch(Exception e){
			e.printStackTrace();
			this.setResult(Activity.RESULT_CANCELED);
			execBG(0);
		}
		
	}
	
	/**
	 * The arguments are ignored. Whatever result was set earlier is what the caller receives.
	 */
	private void runTaskFinishActivity(Object... args)
	{
		finish();
	}

	private void runTaskSelectSource()
	{
		PhotoUploadSelectIntent intent = new PhotoUploadSelectIntent(this, false);
		// Request code 0 routes the chooser's answer to the first case of onActivityResult.
		startActivityForResult(intent, 0);
	}

	private void runTaskUploadCamera()
	{
		try
		{
			// When the check returns false, nothing is launched here. The grant path for request
			// code 1 in onRequestPermissionsResult calls launchCamera.
			if(AndroidPermissionManager.isCameraPermissionEnabled(this)) {
				launchCamera();
			}
		}
		catch ( ActivityNotFoundException e )
		{
			// With no camera activity available, the user is marked restricted and the upload is
			// cancelled.
			m_isRestrictedUser = true; 

			runTaskUploadCancel();
			e.printStackTrace();
		}
	}

	private void runTaskUploadGallery()
	{
		try
		{
			// When the storage check returns false, the grant path for request code 2 in
			// onRequestPermissionsResult opens the gallery.
			if(AndroidPermissionManager.isReadExternalStorageEnabled(this)) {
				launchGallery();
			}
		}
		catch ( ActivityNotFoundException e )
		{
			m_isRestrictedUser = true;
			runTaskUploadCancel();
			e.printStackTrace();
		}
	}

	private void runTaskUploadCancel()
	{
		// user cancelled the photo upload; result = 0
		this.setResult(Activity.RESULT_CANCELED);
		// Task 0 on the UI thread finishes the activity with the cancel result just set.
		execUI(0);
	}

	private void runTaskUserLogin()
	{
		JoinLandingActivityTask task = new JoinLandingActivityTask(this);

		try
		{
			// The login screen runs and blocks until it returns a user. A null user throws, is
			// caught below and only re-enables submit.
			User user = task.execute();
			if ( user.isSignedInToYP() )
				execUI(3);//login success - to ensure we remove screen and perform the upload
			else
				execUI(7);//don't remove screen and let users try again
		}
		catch ( Exception e )
		{
			execUI(7);
			e.printStackTrace();
		}
	}

	private void runTaskUploadPhotoAfterLogin()
	{
		
		// The caption is read again after login because the user may have edited it before signing
		// in.
		String caption = ((TextView)this.findViewById(R.id.photo_upload_caption)).getText().toString();
		execBG(4, caption);
	}

	private void runTaskUploadPhoto(String caption)
	{
		try
		{
				// The source is chosen in order: the cropped file when cropping produced one, then
				// the gallery URI's file path, then the camera temp file.
				String path = null;

				if ( m_cropImage && !TextUtils.isEmpty(m_croppedImagePath) )
					path = m_croppedImagePath;
				else if(m_imageUri != null) {
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(m_imageUri, filePathColumn, null, null, null);
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					path = cursor.getString(columnIndex);
					cursor.close();
				}else{
					path = getImageFile().getAbsolutePath().toString();
				}


				showLoadingDialog();

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactoryInstrumentation.decodeFile(path, options);
				options.inJustDecodeBounds = false;

				// The upload is capped near 3200 pixels per side. For a 13000x4000 image, wid =
				// ceil(4.06) = 5 and hei = ceil(1.25) = 2, so sampleSize starts at 5.
				int hei = (int)Math.ceil((float)options.outHeight / 3200);
				int wid = (int)Math.ceil((float)options.outWidth / 3200);
				int sampleSize = hei > wid ? hei : wid;

				if ( sampleSize > 1 )
				{
					// round up to the next power of two
					sampleSize--;
					// The shifts copy the highest set bit into every lower bit. Continuing the
					// example, 5 - 1 = 4, which becomes 6 and then 7, and the increment gives 8,
					// so the decode is 1625x500.
					sampleSize |= sampleSize >> 1;
					sampleSize |= sampleSize >> 2;
					sampleSize |= sampleSize >> 4;
					sampleSize |= sampleSize >> 8;
					sampleSize |= sampleSize >> 16;
					sampleSize++;
				}
				else
				{
					sampleSize = 1;
				}
				options.inSampleSize = sampleSize;

				// This decode is independent of m_preview, so the upload uses the
				// higher-resolution bitmap rather than the 576-based preview.
				Bitmap preview = BitmapFactoryInstrumentation.decodeFile(path, options);
				
				ExifInterface exif = new ExifInterface(path);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

				if ( orientation != ExifInterface.ORIENTATION_NORMAL )
				{
					float deg = 0;

					switch ( orientation )
					{
						case ExifInterface.ORIENTATION_ROTATE_90:
							deg = 90;
							break;

						case ExifInterface.ORIENTATION_ROTATE_180:
							deg = 180;
							break;

						case ExifInterface.ORIENTATION_ROTATE_270:
							deg = -90;
							break;

						default:
							break;
					}

					if ( deg != 0 )
					{
						Matrix mtx = new Matrix();
						mtx.setRotate(deg);
						Bitmap preview1 = Bitmap.createBitmap(preview, 0, 0, preview.getWidth(), preview.getHeight(), mtx, true);
						// The rotated copy replaces the original, and the unrotated bitmap is
						// freed immediately to limit peak memory.
						if ( preview1 != null )
						{
							preview.recycle();
							preview = preview1;
						}
					}
				}
				
				ByteArrayOutputStream out = new ByteArrayOutputStream();

				// JPEG quality 90. A failed decode or failed compress skips the upload and shows
				// the invalid-photo message.
				if ( preview != null && preview.compress(Bitmap.CompressFormat.JPEG, 90, out) )
				{
					try
					{
						out.flush();
					}
					catch ( IOException e )
					{
						e.printStackTrace();
						hideLoadingDialog();
						showMessageDialog(getString(R.string.photo_upload_error));
						return;
					}
					finally
					{
						// The bitmap is freed as soon as its bytes are in the stream, whether or
						// not the flush succeeded.
						preview.recycle();
					}
					
					byte[] image = out.toByteArray();
					
					PhotoUploadTask task = new PhotoUploadTask(this);
					task.setCaption(caption);
					// request id is only sent for business photos, not for profile pictures
					if(!mIsProfilePicture)
					{
						// A business photo requires m_business with an impression. A null business
						// here throws and ends in the generic error message.
						task.setRequestId(m_business.impression.requestId);
					}
					Promo promo = Data.appSession().getPromo();
					if (promo != null) {
						// A session promo, when present, is attached by id to both the upload and
						// the business link.
						task.setPromoId(String.valueOf(promo.id));
					}
					task.setAccessToken(Data.appSession().getUser().accessToken);
					task.setContentType("image/jpeg");
					task.setData(image);

					try
					{
						// The upload runs synchronously on this task. A null result means the
						// server gave no photo, and the error message is shown.
						m_businessPhoto = task.execute();
						if ( m_businessPhoto != null )
						{
							User user = Data.appSession().getUser();
							// Uploader details are filled in locally from the session profile
							// before the photo is broadcast.
							m_businessPhoto.setUserId(user.profile.userId);
							m_businessPhoto.setUser(user.profile.displayName);
							m_businessPhoto.userType = "YPmobile";
							// An empty caption is stored as null, not as an empty string.
							if ( caption != null && caption.length() > 0 )
								m_businessPhoto.caption = caption;
							else
								m_businessPhoto.caption = null;
							// A failure in either link task is rethrown as a RuntimeException. It
							// lands in the generic Exception catch below, which skips the rest of
							// this success path.
							if(mIsProfilePicture)
							{
								//link the image to user profile image list
								linkToProfile();
							}else if(m_LinkPhotoToBusiness)
							{
								//link the image to the business
								linkToBusiness(caption, promo);
							}
							Bundle bundle = new Bundle();
							if ( caption != null && caption.length() > 0 )
								bundle.putString("events", "event36,event73");
							else
								bundle.putString("events", "event36");
							Log.admsClick(this, bundle);

							String filename = "" + System.currentTimeMillis()/1000 + ".jpg";
							// The uploaded JPEG bytes overwrite the temp file. For profile
							// pictures this file's path is returned to the caller as photo_path.
							File outputFile = getImageFile();
							try
							{
								FileOutputStream fout = new FileOutputStream(outputFile);
								try
								{
									fout.write(image);
									fout.flush();
								}
								finally
								{
									fout.close();
								}
							}
							catch ( FileNotFoundException e )
							{
								e.printStackTrace();
							}
							catch ( IOException e )
							{
								e.printStackTrace();
							}
							
							// Business photos remove the temp copy right after writing it. Profile
							// pictures keep it because the caller reads the returned path.
							if(m_tempImageUri != null && !mIsProfilePicture)
							{
								//remove temporary file saved by camera while uploading photo
                                File file = getImageFile();
								file.delete();
							}
							
							//update MediaStore media content resolver
							getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
							
							hideLoadingDialog();
							String ret = "Your photo has been submitted.";
							
							// The profile is refreshed so the verified flag and avatarUrl are
							// current. On failure or a null result the old profile is kept.
							UserProfileTask ut = new UserProfileTask(PhotoUploadActivity.this);
							ut.setAccessToken(user.accessToken);
							
							try {
								UserProfile u = ut.execute();
								if (u != null) user.profile = u;
							} catch (Exception e) {
								e.printStackTrace();
							}
						
							// Unverified users uploading a business photo are told their content
							// needs account activation.
							if (!user.profile.verified && !mIsProfilePicture)
							{
								ret += "\r\nYou need to activate your account so your photo/review can be published to YP site.";
							}
							execUI(6, ret);
							
							// The broadcast is sent before the activity finishes so listeners
							// receive the new photo and its id.
							YPBroadcast.photoUploaded(this, m_businessPhoto, caption, m_businessPhoto.id,m_fromReview);
							
							if(mIsProfilePicture) {
								//return the image path to user's profile page
								Intent intent = new Intent();
								intent.putExtra("photo_path", outputFile.getAbsolutePath());
								intent.putExtra("photo_url",user.profile.avatarUrl);
								// RESULT_OK with the file path and avatar URL is set before task 0
								// finishes the activity.
								setResult(Activity.RESULT_OK,intent);
							}
							execUI(0);
                            Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionPostPhotos, true, false);
						}
						else
						{
							hideLoadingDialog();
							showMessageDialog(getString(R.string.photo_upload_error));
						}
					}
					catch ( HttpTaskResponseException e )
					{
						hideLoadingDialog();
						// For statuses below 500, the server's JSON "message" is shown. If the
						// body is not JSON, only a 400 gets its own message, and other 4xx codes
						// just dismiss the loading dialog.
						if( e.getStatusCode() < 500 )
						{
							try
							{
								JSONObject msg = JSONObjectInstrumentation.init(e.getError());
								String ret = msg.getString("message");
                                showMessageDialog(ret);
							}
							catch ( JSONException j )
							{
								if ( e.getStatusCode() == 400 )
                                    showMessageDialog(getString(R.string.photo_upload_error_400));
								j.printStackTrace();
							}
						}
						else
                            showMessageDialog(getString(R.string.photo_upload_error));

						e.printStackTrace();
					}
					catch ( Exception e )
					{
						e.printStackTrace();
						hideLoadingDialog();
						// Airplane mode gets a network-specific message; every other failure gets
						// the generic upload error.
						if ( AppUtil.isAirplaneModeEnabled(this) )
							showMessageDialog("Uh oh. Minor network issue. We couldn't complete your request. Please try again.");
						else
							showMessageDialog(getString(R.string.photo_upload_error));
					}
				}
				else
				{
					// The invalid-photo path still frees any decoded bitmap.
					if ( preview != null )
						preview.recycle();
					hideLoadingDialog();
					showMessageDialog(getString(R.string.photo_upload_invalid));
				}
		}
		catch ( Exception e )
		{
			hideLoadingDialog();
			showMessageDialog(getString(R.string.photo_upload_error));
			e.printStackTrace();
		}
		finally
		{
			// Every exit, including the early return and success, re-enables submit.
			execUI(7);
		}
	}

	
	/**
	 * The business is identified by its impression's ypId, and the uploaded photo's id is sent as
	 * the image path. Any failure is wrapped and rethrown so runTaskUploadPhoto reports it.
	 */
	private void linkToBusiness(String caption, Promo promo){
		try
		{
			PhotoLinkToBusinessTask photoLinkTask = new PhotoLinkToBusinessTask(this);
			photoLinkTask.setYpid(m_business.impression.ypId);
			photoLinkTask.setCaption(caption);
			photoLinkTask.setAccessToken(Data.appSession().getUser().accessToken);
			photoLinkTask.setImagePath(m_businessPhoto.id);
			if (promo != null) {
				photoLinkTask.setPromoId(String.valueOf(promo.id));
			}
			photoLinkTask.execute();
		}catch(Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The uploaded photo's id is linked to the signed-in user's profile. A failure is rethrown as
	 * a RuntimeException, just like linkToBusiness.
	 */
	private void linkToProfile(){
		try
		{
			User user = Data.appSession().getUser();
			PhotoLinkToProfileTask photoLinkToProfileTask = new PhotoLinkToProfileTask(this);
			photoLinkToProfileTask.setAccessToken(user.accessToken);
			photoLinkToProfileTask.setImagePath(m_businessPhoto.id);
			photoLinkToProfileTask.execute();
		}catch(Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	private void runTaskShowToast(String text)
	{
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	private void runTaskEnableSubmit()
	{
		// enable submit button
        if (mToolbar != null)
            mToolbar.getMenu().getItem(0).setEnabled(true);
	}

	private void runTaskRestrictedUserPopup()
	{
		try
		{
			DialogTask dt = new DialogTask(this);
			dt.setDialog(RestrictedUserDialog.class);
			// The dialog blocks until dismissed. Only the negative button cancels and finishes,
			// and any other choice leaves the screen open.
			if ( dt.execute().intValue() == DialogInterface.BUTTON_NEGATIVE )
			{
				// user cancelled the photo upload; result = 0
				runTaskUploadCancel();
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The shared flag is cleared on every result so the permission manager can request again.
		AndroidPermissionManager.isPermissionDialogInForeground = false;
		switch (requestCode) {
			case 1:
				// Request code 1 is the camera. A grant launches it, while a denial or an empty
				// result shows a toast and finishes.
				if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					launchCamera();
				else{
					Toast.makeText(this, getString(R.string.permission_denied_camera), Toast.LENGTH_SHORT).show();
					execUI(0);
				}
				break;

			case 2:
				// Request code 2 is storage. A grant opens the gallery, and a denial finishes the
				// screen.
				if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					launchGallery();
				else {
					Toast.makeText(this, getString(R.string.permission_denied_storage), Toast.LENGTH_SHORT).show();
					execUI(0);
				}
				break;
			// Other request codes go to the base class.
			default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	private void launchGallery(){
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setType("image/*");
		// Request code 1 sends the picked content URI to the gallery case of onActivityResult.
		startActivityForResult(i, 1);
	}

	private void launchCamera(){
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		i.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// The capture is written into the FileProvider URI for the temp file, and request code 2
		// reads that file back.
		i.putExtra(MediaStore.EXTRA_OUTPUT, m_tempImageUri);
		startActivityForResult(i, 2);
	}

	/**
	 * The scaled, rotated bitmap currently shown. It is saved to a PNG in onSaveInstanceState and
	 * decoded again in onCreate, but it is never uploaded.
	 */
	private Bitmap m_preview;
	
	@Override
	public void afterTextChanged(Editable s)
	{
		TextView tx = (TextView)findViewById(R.id.photo_upload_remaining);
		// The counter is based on a 140-character caption. A 20-character caption shows "120
		// characters remaining", and an empty one shows "140 characters max".
		int remaining = 140 - ((EditText)findViewById(R.id.photo_upload_caption)).getText().length();
		if ( remaining >= 140 )
			tx.setText("140 characters max");
		else
			tx.setText(Integer.toString(remaining) + " characters remaining");
	}

	/**
	 * Required by TextWatcher; all the work happens in afterTextChanged.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* do nothing */ }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { /* do nothing */ }
}
