/*
 * Drives a profile form that a member fills in either at first sign-in to a promotion or later to
 * edit the profile, chosen by the profile_edit intent extra. onCreate builds the form at once for
 * a member signed in to YP. Otherwise it requests login task 0, which requests form-building task
 * 8 on success. Work is requested by numeric id through execBG and execUI and lands in runTask,
 * where tasks fetch attributes, update the email and upload a photo before PTAUtils.updateUser
 * saves the profile. Text edits, attribute checkboxes and a picked photo all feed two shared
 * attribute lists, the preview card and the mProfileEditedByUser flag, which gates the Done
 * controls and the discard prompt.
 */
package com.pelnonix.android.ypmobile.pta;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.pelnonix.android.net.VolleyRequestQueue;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPMenuActivity;
import com.pelnonix.android.ypmobile.data.AutoSuggestLocation;
import com.pelnonix.android.ypmobile.data.BusinessPhoto;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Promo;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.UserPTAAttribute;
import com.pelnonix.android.ypmobile.data.UserProfile;
import com.pelnonix.android.ypmobile.data.YPUserAction;
import com.pelnonix.android.ypmobile.enums.FormEditTextType;
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen;
import com.pelnonix.android.ypmobile.enums.ToolbarMenuItem;
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException;
import com.pelnonix.android.ypmobile.intent.ChangePasswordIntent;
import com.pelnonix.android.ypmobile.intent.PTASelectGradeIntent;
import com.pelnonix.android.ypmobile.intent.PhotoUploadSelectIntent;
import com.pelnonix.android.ypmobile.listeners.FormErrorTextListener;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.task.EmailUpdateTask;
import com.pelnonix.android.ypmobile.task.PhotoLinkToProfileTask;
import com.pelnonix.android.ypmobile.task.PhotoUploadTask;
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask;
import com.pelnonix.android.ypmobile.task.pta.GetUserAttributeTasks;
import com.pelnonix.android.ypmobile.util.FormUtils;
import com.pelnonix.android.ypmobile.util.MyProfileLocationAdapter;
import com.pelnonix.android.ypmobile.util.PTAUtils;
import com.pelnonix.android.ypmobile.util.PhotoUtil;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.view.CircularNetworkImageView;
import com.pelnonix.android.ypmobile.view.YPFormAutoCompleteTextView;
import com.pelnonix.android.ypmobile.view.YPFormEditTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance listens to its own buttons, city suggestions, attribute checkboxes and form text
 * changes, so every callback reads and writes the same fields.
 */
public class PTAAdditionalInfoActivity extends YPMenuActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		CompoundButton.OnCheckedChangeListener, FormErrorTextListener {

	/**
	 * Bottom Done button. It reads Next when the promo has team names, and its background changes
	 * with form validity.
	 */
	private Button mDone;
	/**
	 * Profile of mUser, assigned only in updateView, so it stays null until the form has been
	 * built.
	 */
	private UserProfile mProfile;
	private User mUser;
	/**
	 * Promo from the intent. Its team names decide between going on to grade selection and saving
	 * from this screen.
	 */
	private Promo mPromo;
	private Toolbar mToolbar;
	private MyProfileLocationAdapter m_locationAdapter;
	private YPFormEditTextView mFirstNameTextView;
	private YPFormEditTextView mLastNameTextView;
	private YPFormEditTextView mZipCodeTextView;
	private YPFormEditTextView mUserEmailTextView;
	private YPFormEditTextView mAddressTextView;
	private YPFormAutoCompleteTextView mCityStateTextView;
	private CircularNetworkImageView mUserCardProfileImage;
	private CircularNetworkImageView mUserProfileImage;
	private CircularNetworkImageView mEditImageView;
	private TextView mUserCardFirstName;
	private TextView mUserCardLastName;
	private TextView mUserCardAttributesTextView;
	private TextView mFormErrorTextView;
	private ScrollView mScrollView;
	private TableLayout mUserAttributesView;
	private RelativeLayout mUserPasswordLayout;
	private ImageLoader mNetworkImageLoader;
	/**
	 * The activity itself, kept as a field so anonymous code and tasks can pass it where a Context
	 * is needed.
	 */
	private final Context mContext = this;
	/**
	 * Attributes as loaded: cloned from the profile in edit mode, or parsed from the server in
	 * sign-in mode. Only this list is used to lay out the checkboxes.
	 */
	private List<UserPTAAttribute> initialAttributes = new ArrayList<UserPTAAttribute>();
	/**
	 * Attributes handed to the save. Each checkbox toggle replaces the entry with the same name by
	 * the toggled object and moves it to the end, so the order follows the order of toggles.
	 */
	private List<UserPTAAttribute> updatedAttributes = new ArrayList<UserPTAAttribute>();
	/**
	 * Set when the screen was opened to upload a photo from the dashboard. The picker then opens
	 * at once and opens again whenever the member cancels it.
	 */
	private boolean mIsUploadPhotoFromDashBoardIntercept;
	private boolean mEditProfile;
	/**
	 * Becomes true once text, a checkbox or a picked photo changes in edit mode. Cancel and back
	 * then ask before discarding, and a photo upload then also saves the other fields.
	 */
	private boolean mProfileEditedByUser;
	/**
	 * Defaults to 0 when the intent has no promoId. It is sent unchanged with the attribute
	 * request.
	 */
	private int mPromoId = 0;
	private String mReferralCode;
	/**
	 * Path of a photo picked on this screen. When it is non-null in edit mode, Done uploads the
	 * photo before saving anything else.
	 */
	private String mLocalImagePath;

	/**
	 * Reads the launch extras, then either builds the form or requests login. The edit-mode block
	 * runs after either path, so Done starts disabled until the member changes something.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pta_additional_info);
		// A single image loader serves both circular profile images for URL loading.
		mNetworkImageLoader = VolleyRequestQueue.getInstance(mContext).getImageLoader();
		mEditProfile = getIntent().getBooleanExtra("profile_edit", false);
		mPromoId = getIntent().getIntExtra("promoId", 0);
		mPromo = getIntent().getParcelableExtra("promo");
		mReferralCode = getIntent().getStringExtra("referralCode");
		mIsUploadPhotoFromDashBoardIntercept = getIntent().getBooleanExtra(
				"uploadPhotoFromDashBoard", false);
		mUser = Data.appSession().getUser();
		mUserCardAttributesTextView = (TextView) findViewById(R.id.tv_user_pta_attributes);
		mUserAttributesView = (TableLayout) findViewById(R.id.tbl_pta_attributes);
		// Found here as well as in updateView, so edit mode can disable it while a sign-in is
		// still queued.
		mDone = (Button) findViewById(R.id.btn_driver_edit_done);
		m_locationAdapter = new MyProfileLocationAdapter(this);

		// updateView reads mUser.profile, so without a YP sign-in the form is only built after
		// task 0 has logged in.
		if (mUser != null && mUser.isSignedInToYP()) {
			updateView();
		} else {
			execBG(0);
		}
		// In the dashboard-upload flow the photo picker opens straight away, on top of the form.
		if(mIsUploadPhotoFromDashBoardIntercept){
			runTaskAddPhoto();
		}
		if (mEditProfile) {
			setDualToolBarItemsVisibility();
			mDone.setEnabled(false);
			setDualActionToolBarItemEnabled(R.id.menu_item_dual_screen_done, false);
			mProfileEditedByUser = false;
		}
		// Logs one page view per creation, not per resume.
		logPageView();
	}

	/**
	 * The toolbar is fetched again on each resume. Edit mode re-shows the dual Cancel, title and
	 * Done items. Sign-in mode tags the toolbar NEXT when the promo has team names, matching the
	 * Next label on the button, and DONE otherwise.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mToolbar = getActionBarToolbar();
		enableToolbarBackButton();
		if (mEditProfile) {
			mToolbar.setTag(R.id.tag_log, ToolbarLogScreen.PROFILE_EDIT);
			setDualToolBarItemsVisibility();
		} else {
			mToolbar.setTitle(getString(R.string.title_activity_my_profile_sign_in));
			if (mPromo != null && mPromo.teamNames != null && mPromo.teamNames.length > 0) {
				mToolbar.setTag(ToolbarMenuItem.MENU_ITEM_NEXT);
			} else {
				mToolbar.setTag(ToolbarMenuItem.MENU_ITEM_DONE);
			}
		}
	}

	/**
	 * Only the plain Done menu item is handled here. The dual toolbar items arrive through onClick
	 * because this activity is registered as their click listener.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		switch (id) {
		case R.id.menu_item_done:
			performDone();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * The bottom button and the dual Done both save. The profile photo opens the picker, and each
	 * of the three password views opens the change-password screen. Dual Cancel asks first only
	 * when something was edited.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.btn_driver_edit_done || v.getId() == R.id.menu_item_dual_screen_done) {
			performDone();
		} else if (v.getId() == R.id.profile_page_edit_photo) {
			runTaskAddPhoto();
		} else if(v.getId() == R.id.user_password_layout || v.getId() == R.id.pta_user_password || v.getId() == R.id.pta_change_password){
			showPasswordChange();
		} else if (v.getId() == R.id.menu_item_dual_screen_cancel) {
			if (mEditProfile && mProfileEditedByUser) {
				alertUser();
			} else {
				finish();
			}
		}
	}

	/**
	 * KEEP EDITING only dismisses the dialog. DISCARD CHANGES finishes the activity without
	 * saving, keeping whatever result was set before.
	 */
	private void alertUser() {
		AlertDialog.Builder DiscardCommentDialog = new AlertDialog.Builder(this);
		DiscardCommentDialog.setMessage("Your unsaved changes will be lost");
		DiscardCommentDialog.setCancelable(true);
		DiscardCommentDialog.setPositiveButton("KEEP EDITING",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		DiscardCommentDialog.setNegativeButton("DISCARD CHANGES",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						finish();
					}
				});
		AlertDialog alertDialog = DiscardCommentDialog.create();
		alertDialog.show();
	}

	/**
	 * Each dual item clicks back into onClick. The default toolbar items are hidden so that only
	 * Cancel, the title and Done remain.
	 */
	private void setDualToolBarItemsVisibility() {
		Resources resources = getResources();
		showDualActionToolBarItem(R.id.menu_item_dual_screen_cancel,
				resources.getString(android.R.string.cancel), (View.OnClickListener) this);
		showDualActionToolBarItem(R.id.menu_item_dual_screen_title,
				resources.getString(R.string.yp_my_profile_edit_title), (View.OnClickListener) this);
		showDualActionToolBarItem(R.id.menu_item_dual_screen_done,
				resources.getString(R.string.yp_done), (View.OnClickListener) this);
		showToolbarDefaultItems(false);
	}

	/**
	 * Needs mUser and its profile to be set. It is called from onCreate or as task 8 after login.
	 * It finds, wires and fills every form view, then branches: edit mode reveals the extra fields
	 * and lays out the profile's own attributes, while sign-in mode fetches attributes through
	 * task 1.
	 */
	private void updateView() {
		mProfile = mUser.profile;
		mDone = (Button) findViewById(R.id.btn_driver_edit_done);
		mDone.setOnClickListener(this);
		mScrollView = (ScrollView) findViewById(R.id.sv_user_topview);
		mFormErrorTextView = (TextView) findViewById(R.id.error_text);
		mFirstNameTextView = (YPFormEditTextView) findViewById(R.id.et_user_first_name);
		mFirstNameTextView.setFormErrorTextListener(this);
		mLastNameTextView = (YPFormEditTextView) findViewById(R.id.et_user_last_name);
		mLastNameTextView.setFormErrorTextListener(this);
		mUserCardFirstName = (TextView) findViewById(R.id.tv_user_first_name);
		mUserCardLastName = (TextView) findViewById(R.id.tv_user_last_name);
		mZipCodeTextView = (YPFormEditTextView) findViewById(R.id.et_user_zipcode);
		// The numeric input and the five-character limit match the five-character zip check in
		// isFormError and runTaskUpdateError.
		mZipCodeTextView.setTextInputType(InputType.TYPE_CLASS_NUMBER);
		mZipCodeTextView.setTextMaxCharacters(5);
		mZipCodeTextView.setFormErrorTextListener(this);
		mAddressTextView = (YPFormEditTextView) findViewById(R.id.et_user_address);
		mCityStateTextView = (YPFormAutoCompleteTextView) findViewById(R.id.et_user_city);
		mCityStateTextView.setFormErrorTextListener(this);
		mCityStateTextView.setOnItemClickListener(this);
		mCityStateTextView.setAdapter(m_locationAdapter);
		mUserPasswordLayout = (RelativeLayout) findViewById(R.id.user_password_layout);
		mUserPasswordLayout.setOnClickListener(this);
		mUserEmailTextView = (YPFormEditTextView) findViewById(R.id.et_user_email);
		mUserEmailTextView.setTextInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		mUserEmailTextView.setFormErrorTextListener(this);
		mFirstNameTextView.setText(mProfile.firstName);
		mLastNameTextView.setText(mProfile.lastName);
		if (!TextUtils.isEmpty(mProfile.zip)) {
			mZipCodeTextView.setText(mProfile.zip);
		}
		mUserCardProfileImage = (CircularNetworkImageView) findViewById(R.id.iv_user_profile_image);
		mEditImageView = (CircularNetworkImageView) findViewById(R.id.edit_profile_header_edit_photo);
		mEditImageView.setBackgroundColor(getResources().getColor(R.color.profile_edit_background));
		mEditImageView.setLocalDrawableResource(R.drawable.bg_yp_edit_photo_icon);
		mUserProfileImage = (CircularNetworkImageView) findViewById(R.id.profile_page_edit_photo);
		mUserProfileImage.setOnClickListener(this);
		updateUserProfileImage();
		TextView cityTextView = (TextView) findViewById(R.id.tv_user_city);
		// The city line is hidden only when both city and state are empty. Otherwise city "Austin"
		// and state "TX" show "Austin,TX", and the same text seeds the city field so that saving
		// can split it back.
		if(TextUtils.isEmpty(mProfile.city) && TextUtils.isEmpty(mProfile.state)){
			cityTextView.setVisibility(View.GONE);
		} else {
			String lDisplayText = mProfile.city + "," + mProfile.state;
			cityTextView.setText(lDisplayText);
			mCityStateTextView.setText(lDisplayText);
		}
		if (mEditProfile) {
			showEditProfileFeatures();
			// Each attribute is cloned twice, so the two lists hold separate objects from the
			// profile's own list. A clone failure stops the copying but keeps whatever was already
			// copied.
			if (mProfile.ptaAttributes != null && mProfile.ptaAttributes.size() > 0) {
				List<UserPTAAttribute> ptaAttributes = mProfile.ptaAttributes;
				try {
					for(UserPTAAttribute attribute : ptaAttributes){
						initialAttributes.add(attribute.clone());
						updatedAttributes.add(attribute.clone());
					}
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
				// Requests task 2 to lay out the cloned attributes as checkboxes.
				execUI(2);
			}
		} else {
			mZipCodeTextView.setImeOptions(EditorInfo.IME_ACTION_DONE);
			// With promo team names the button reads Next and leads to grade selection. Otherwise
			// the legal text is shown, because saving happens from this screen.
			if (mPromo != null && mPromo.teamNames != null && mPromo.teamNames.length > 0) {
				mDone.setText(R.string.next);
			} else {
				updateLegalInfo();
			}
			// In sign-in mode the attributes come from the server through task 1 rather than from
			// the profile.
			execBG(1);
		}
	}

	/**
	 * Called only in edit mode, after updateView has found the form views. The address, city and
	 * email fields become visible. The password row appears only for members signed in with
	 * neither of the two social sign-ins checked.
	 */
	private void showEditProfileFeatures() {
		TextView passwordTitle = (TextView) findViewById(R.id.tv_user_password);
		EditText passwordEditTextView = (EditText) findViewById(R.id.pta_user_password);
		TextView passwordChangeText = (TextView) findViewById(R.id.pta_change_password);
		mAddressTextView.setVisibility(View.VISIBLE);
		mAddressTextView.setFormErrorTextListener(this);
		mCityStateTextView.setVisibility(View.VISIBLE);
		mUserEmailTextView.setVisibility(View.VISIBLE);
		if (mProfile.email != null) {
			mUserEmailTextView.setText(mProfile.email);
		}
		if (!mUser.isSignedInToFB(this) && !mUser.isSignedInToGoogle(this)) {
			mUserPasswordLayout.setVisibility(View.VISIBLE);
			passwordTitle.setVisibility(View.VISIBLE);
			passwordEditTextView.setOnClickListener(this);
			passwordChangeText.setOnClickListener(this);
		} else {
			mUserPasswordLayout.setVisibility(View.GONE);
			passwordTitle.setVisibility(View.GONE);
		}
		String streetAddress = mProfile.streetAddress;
		if (!TextUtils.isEmpty(streetAddress)) {
			mAddressTextView.setText(streetAddress);
		}
		mDone.setText(getResources().getString(R.string.yp_done));
	}

	/**
	 * Picks the image source in a fixed order: avatar URL first, then the in-memory bitmap, then a
	 * generated avatar whose icon and color are chosen from the user id. Both circular views
	 * always get the same image.
	 */
	private void updateUserProfileImage() {
		if (mProfile.avatarUrl != null) {
			updateProfileImageFromUrl(mProfile.avatarUrl);
		} else if (mProfile.avatarImage != null) {
			updateProfileImageFromBitmap(mProfile.avatarImage);
		} else {
			int profileBackgroundColor = PhotoUtil.getAvatarBackgroundColor(mContext, mProfile.userId);
			int profileAvatar = PhotoUtil.getAvatarIcon(mContext, mProfile.userId);
			mUserCardProfileImage.setBackgroundColor(getResources().getColor(profileBackgroundColor));
			mUserCardProfileImage.setLocalDrawableResource(profileAvatar);
			mUserProfileImage.setBackgroundColor(getResources().getColor(profileBackgroundColor));
			mUserProfileImage.setLocalDrawableResource(profileAvatar);
		}
	}

	private void updateProfileImageFromUrl(String url) {
		mUserCardProfileImage.setImageUrl(url, mNetworkImageLoader);
		mUserProfileImage.setImageUrl(url, mNetworkImageLoader);
	}

	/**
	 * If no file exists at the path, both images are left unchanged.
	 */
	private void updateProfileImageFromLocalPath(String path) {
		File imgFile = new File(path);
		if (imgFile.exists()) {
			Bitmap profileBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			updateProfileImageFromBitmap(profileBitmap);
		}
	}

	private void updateProfileImageFromBitmap(Bitmap profileBitmap) {
		mUserCardProfileImage.setImageBitmap(profileBitmap);
		mUserProfileImage.setImageBitmap(profileBitmap);
	}

	/**
	 * The legal text can contain links, and they only respond to taps because of the link movement
	 * method.
	 */
	private void updateLegalInfo() {
		TextView legalTextView = (TextView) findViewById(R.id.tv_pta_legal_info);
		legalTextView.setVisibility(View.VISIBLE);
		legalTextView.setText(PTAUtils.getLegalInfo(this));
		legalTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Lays out initialAttributes two per row, left then right. With three attributes, the first
	 * two fill one row and the odd third is placed in its own final row by the check after the
	 * loop.
	 */
	private void addUserAtttributesCheckBoxes() {
		((TextView) findViewById(R.id.tv_user_attributes)).setVisibility(View.VISIBLE);
		mUserAttributesView.setVisibility(View.VISIBLE);
		TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0,
				1.0f);
		TableRow.LayoutParams leftColumnParams = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
		leftColumnParams.topMargin = 20;
		leftColumnParams.rightMargin = 12;
		TableRow.LayoutParams rightColumnParams = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
		rightColumnParams.topMargin = 20;
		rightColumnParams.leftMargin = 12;
		TableRow.LayoutParams emptyViewParams = new TableRow.LayoutParams(0, 5, .2f);
		View emptyView = new View(this);
		emptyView.setLayoutParams(emptyViewParams);
		TableRow currentRow = new TableRow(this);
		UserPTAAttribute[] initialArray = new UserPTAAttribute[initialAttributes.size()];
		UserPTAAttribute[] ptaAttributeArray = initialAttributes.toArray(initialArray);
		for (int i = 0; i < ptaAttributeArray.length; i++) {
			UserPTAAttribute attribute =  ptaAttributeArray[i];
			if (currentRow.getChildCount() == 0) {
				currentRow.addView(getCheckBox(attribute, leftColumnParams));
			} else if (currentRow.getChildCount() == 1) {
				currentRow.addView(getCheckBox(attribute, rightColumnParams));
			}
			if (currentRow.getChildCount() > 1) {
				mUserAttributesView.addView(currentRow, rowParams);
				currentRow = new TableRow(this);
			}
		}
		if (ptaAttributeArray.length % 2 == 1) {
			TableRow lastRow = new TableRow(this);
			leftColumnParams.span = 1;
			lastRow.addView(getCheckBox(ptaAttributeArray[ptaAttributeArray.length - 1],leftColumnParams));
			mUserAttributesView.addView(lastRow, rowParams);
		}

		// Building the checkboxes fires onCheckedChanged for each attribute that starts checked,
		// which marks the profile as edited. The flag and Done are reset here so that only the
		// member's own changes count.
		if (mEditProfile) {
			mDone.setEnabled(false);
			setDualActionToolBarItemEnabled(R.id.menu_item_dual_screen_done, false);
			mProfileEditedByUser = false;
		}
	}

	private CheckBox getCheckBox(UserPTAAttribute attribute, TableRow.LayoutParams checkBoxParams) {
		CheckBox checkBox = new CheckBox(this);
		Drawable drawable;
		// On API 21 and higher the drawable is loaded against the activity theme. Older versions
		// use the theme-less overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			drawable = getResources().getDrawable(R.drawable.bg_yp_picker_check_box, getTheme());
		} else {
			drawable = getResources().getDrawable(R.drawable.bg_yp_picker_check_box);
		}
		checkBox.setBackground(drawable);
		checkBox.setOnCheckedChangeListener(this);
		// The attribute object itself is the tag, which onCheckedChanged reads back and updates in
		// place.
		checkBox.setTag(attribute);
		checkBox.setText(attribute.name);

		ColorStateList textColors = getResources().getColorStateList(R.color.text_color_primary);
		checkBox.setTextColor(textColors);

		checkBox.setTextSize(16);
		checkBox.setGravity(Gravity.CENTER);
		// A transparent button drawable hides the tick mark, so only the background drawable shows
		// the checked state.
		checkBox.setButtonDrawable(android.R.color.transparent);
		checkBox.setPadding(10, 20, 10, 20);

		// The listener is attached before this call, so an attribute that starts checked
		// immediately runs onCheckedChanged and appears on the card.
		checkBox.setChecked(attribute.isChecked);
		checkBox.setLayoutParams(checkBoxParams);
		return checkBox;
	}

	/**
	 * Joins names with ", ": "Teacher" then "Parent" gives "Teacher, Parent", and text that
	 * already ends in a comma gets only a space. A name is skipped when its text already occurs
	 * anywhere in the card, including inside a longer name.
	 */
	private void addUserAttributeInCard(String attribute) {
		String tempString;
		String userAttributesText = mUserCardAttributesTextView.getText().toString();
		if (userAttributesText.contains(attribute)) {
			return;
		}
		if (userAttributesText != null && !userAttributesText.equals("")) {
			if(userAttributesText.endsWith(",")){
				tempString = userAttributesText + " " + attribute;
			}else{
				tempString = userAttributesText + ", " + attribute;
			}
		} else {
			tempString = attribute;
		}
		mUserCardAttributesTextView.setText(tempString);
	}

	/**
	 * The name is used as a regular-expression pattern by replaceAll. "Teacher, Parent" minus
	 * "Teacher" has no ", Teacher", so the bare removal gives ", Parent". The leading comma is
	 * then stripped and trimming leaves "Parent".
	 */
	private void removeUserAttributeFromCard(String attribute) {
		String userAttributesText = mUserCardAttributesTextView.getText().toString();
		if (userAttributesText != null && !userAttributesText.equals("")) {
			if(userAttributesText.contains(", " + attribute)){
				userAttributesText = userAttributesText.replaceAll(", " + attribute, "");
			}else{
				userAttributesText = userAttributesText.replaceAll(attribute, "");
			}
			if (userAttributesText.startsWith(",")) {
				userAttributesText = userAttributesText.replaceFirst(",", "");
			}
			mUserCardAttributesTextView.setText(userAttributesText.trim());
		}
	}

	/**
	 * The card shows the first name in full but only the first letter of the last name plus a
	 * period, so "Doe" becomes "D.". An empty last name clears that part of the card.
	 */
	private void updateCardName() {
		String lUserFirstName = mFirstNameTextView.getText();
		String lUserLastName = mLastNameTextView.getText();
		if (lUserFirstName != null) {
			mUserCardFirstName.setText(lUserFirstName);
		}
		if (lUserLastName != null && ! TextUtils.isEmpty(lUserLastName)) {
			String lastName = lUserLastName.charAt(0) + ".";
			mUserCardLastName.setText(lastName);
		} else {
			mUserCardLastName.setText("");
		}
	}

	/**
	 * Copies the city field into the card line and hides the line while the field is empty.
	 */
	private void updateLocation() {
		String location = mCityStateTextView.getText();
		TextView cityTextView = (TextView) findViewById(R.id.tv_user_city);
		if(!TextUtils.isEmpty(location)){
			cityTextView.setVisibility(View.VISIBLE);
			cityTextView.setText(location);
		}else{
			cityTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Hands the current profile to the change-password screen. No result is awaited.
	 */
	private void showPasswordChange() {
		ChangePasswordIntent intent = new ChangePasswordIntent(this);
		intent.setUserProfile(mProfile);
		startActivity(intent);
	}

	/**
	 * The result is set before branching, so a photo picked in edit mode reports RESULT_OK even
	 * when the discard prompt then finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		if(!TextUtils.isEmpty(mLocalImagePath) && mEditProfile) {
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}

		if (mEditProfile && mProfileEditedByUser) {
				alertUser();
		} else {
			super.onBackPressed();
			finish();
		}
	}

	/**
	 * Request code 110 comes from runTaskAddPhoto. A picked photo is only shown locally through
	 * task 7 and is uploaded later on Done. In the dashboard flow, cancelling the picker reopens
	 * it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 110:
			if (RESULT_OK == resultCode) {
				if (data != null) {
					mLocalImagePath = data.getStringExtra("photo_path");
					execUI(7, mLocalImagePath);
					if (mEditProfile) {
						mDone.setEnabled(true);
						setDualActionToolBarItemEnabled(R.id.menu_item_dual_screen_done, true);
						mProfileEditedByUser = true;
					}
				}
			} else if(RESULT_CANCELED == resultCode && mIsUploadPhotoFromDashBoardIntercept) {
				runTaskAddPhoto();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Dispatches task IDs: 0 login, 1 fetch attributes, 2 build checkboxes, 3 show form errors, 4
	 * launch activity, 5 update email, 6 upload photo, 7 show local photo, 8 build the form.
	 * Exceptions are printed and ignored.
	 */
	@Override
	public void runTask(int taskId, Object... args) {
		try {
			switch (taskId) {
			case 0:
				runTaskUserLogin();
				break;
			case 1:
				runTaskGetUserAttributes();
				break;
			case 2:
				addUserAtttributesCheckBoxes();
				break;
			case 3:
				runTaskUpdateError();
				break;
			case 4:
				launchActivity(args);
				break;
			case 5:
				runTaskUpdateEmail(args);
				break;
			case 6:
				runTaskUploadPhoto(args);
				break;
			case 7:
				updateProfileImageFromLocalPath((String) args[0]);
				break;
			case 8:
				updateView();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Background task 5. Only the email from the server response is copied into the profile before
	 * the whole profile is saved. If the email update fails, nothing is saved, the member is told
	 * and the form stays open.
	 */
	private void runTaskUpdateEmail(Object... args) {
		UserProfile userProfile = (UserProfile)args[0];
		String lEmail = mUserEmailTextView.getText();
		// When the member is not signed in to YP, the task does nothing: nothing is saved and no
		// toast is shown.
		if (mUser != null && mUser.isSignedInToYP()) {
			EmailUpdateTask task = new EmailUpdateTask(this);
			task.setAccessToken(mUser.accessToken);
			String oldEmail = getOldEmail();
			// A null field value is sent as an empty string. The old email comes from getOldEmail.
			task.setPostParams(oldEmail, lEmail == null ? "" : lEmail);
			showLoadingDialog("Updating");
			try {
				UserProfile updatedEmailProfile = task.execute();
				userProfile.email = updatedEmailProfile.email;
				updateUserProfile(userProfile);
				hideLoadingDialog();
				showToast(getResources().getString(R.string.yp_my_profile_save_success));
			} catch (Exception e) {
				e.printStackTrace();
				hideLoadingDialog();
				showMessageDialog("Your profile could not be updated.");
			}
		}
	}

	private String getOldEmail() {
		return !TextUtils.isEmpty(mUser.profile.email) ? mUser.profile.email :
				!TextUtils.isEmpty(mUser.profile.autoGeneratedEmail)?mUser.profile.autoGeneratedEmail:
				"";
	}

	/**
	 * args[0] is the intent and the optional args[1] is a request code. A missing or negative code
	 * starts the activity without waiting for a result.
	 */
	private void launchActivity(Object... args) {
		Intent intent = (Intent) args[0];
		int requestCode = -1;
		if (args.length > 1) {
			requestCode = (int) args[1];
		}
		if (requestCode >= 0) {
			startActivityForResult(intent, requestCode);
		} else {
			startActivity(intent);
		}
	}

	/**
	 * Opens the picker for a cropped profile picture. The chosen path comes back in
	 * onActivityResult under request code 110.
	 */
	protected void runTaskAddPhoto() {
		PhotoUploadSelectIntent intent = new PhotoUploadSelectIntent(this, false);
		intent.skipVerify(true);
		intent.setIsProfilePicture(true);
		intent.cropImage(true);
		startActivityForResult(intent, 110);
	}

	/**
	 * Task 1. Fetches attributes for mPromoId and appends each parsed attribute as one object
	 * shared by both lists. Attributes parsed before a failure are kept. Server errors show the
	 * first reported message. Other failures show the network message only when the network is
	 * off.
	 */
	private void runTaskGetUserAttributes(Object... args) {
		GetUserAttributeTasks task = new GetUserAttributeTasks(this);
		try {
			showLoadingDialog();
			task.setPromoId(mPromoId);
			task.setAccessToken(mUser.accessToken);
			try {
				JSONObject jsonBody = task.execute();
				JSONArray userAttributes = jsonBody.optJSONArray("new_user_attributes");
				for (int i = 0; i < userAttributes.length(); i++) {
					JSONObject attribute = userAttributes.getJSONObject(i);
					UserPTAAttribute ptaAttribute = new UserPTAAttribute();
					ptaAttribute.name = attribute.getString("attribute_name");
					ptaAttribute.isChecked = attribute.getBoolean("attribute_state");
					initialAttributes.add(ptaAttribute);
					updatedAttributes.add(ptaAttribute);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (HttpTaskResponseException he) {
			hideLoadingDialog();
			try {
				// The error body is expected as {"message":{"Errors":[...]}}. Any other shape is
				// only printed, and no dialog is shown.
				JSONObject jsonError = new JSONObject(he.getError());
				JSONObject jsonMessage = jsonError.getJSONObject("message");
				JSONArray jsonErrors = jsonMessage.getJSONArray("Errors");
				showMessageDialog(jsonErrors.getString(0));
			} catch (JSONException je) {
				je.printStackTrace();
			}
			he.printStackTrace();
		} catch (Exception e) {
			hideLoadingDialog();
			if (!AppUtil.isNetworkEnabled(this)) {
				showMessageDialog("Uh oh. Minor network issue. We couldn't complete your request. Please try again.");
			}
			e.printStackTrace();
		}
		hideLoadingDialog();
		// The checkboxes are built only when at least one attribute was loaded, whether or not a
		// request error occurred.
		if (initialAttributes != null && initialAttributes.size() > 0) {
			execUI(2);
		}
	}

	/**
	 * Task 0. On success it stores the returned user and requests task 8 to build the form. The
	 * activity finishes whenever the resulting user is missing or not signed in to YP, including
	 * after a failed login.
	 */
	private void runTaskUserLogin() {
		JoinLandingActivityTask task = new JoinLandingActivityTask(this);
		try {
			mUser = task.execute();
			execUI(8);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mUser == null || !mUser.isSignedInToYP()) {
			finish();
		}
	}

	/**
	 * Task 3. Marks each failing field and builds one message from the base text, the appended
	 * field names and a period. count lets FormUtils turn the last comma into "and", so a missing
	 * first name and zip give count 2. The email is checked whenever it is visible, while
	 * isFormError also requires edit mode.
	 */
	public void runTaskUpdateError() {
		String baseErrorString = getResources().getString(R.string.yp_edit_profile_missing_fields);
		if(!mEditProfile) {
			baseErrorString = getResources().getString(R.string.yp_my_profile_sign_in_missing_fields);
		}
		int count = 0;
		String lFirstName = mFirstNameTextView.getText();
		String lLastName = mLastNameTextView.getText();
		String lZipCode = mZipCodeTextView.getText();
		mFormErrorTextView.setVisibility(View.VISIBLE);
		StringBuilder errorBuilder = new StringBuilder();
		if (TextUtils.isEmpty(lFirstName)){
			mFirstNameTextView.showDefaultError(true);
			errorBuilder = FormUtils.appendError(errorBuilder, FormEditTextType.FIRST_NAME.getName());
			count++;
		}

		if (TextUtils.isEmpty(lLastName)) {
			mLastNameTextView.showDefaultError(true);
			errorBuilder = FormUtils.appendError(errorBuilder, FormEditTextType.LAST_NAME.getName());
			count++;
		}

		// A zip shorter than five characters after trimming fails, and an empty zip fails with
		// length 0. A null zip passes this check.
		if (lZipCode != null && lZipCode.trim().length() < 5) {
			mZipCodeTextView.showDefaultError(true);
			errorBuilder = FormUtils.appendError(errorBuilder, FormEditTextType.ZIP_CODE.getName());
			count++;
		}

		if (mUserEmailTextView.getVisibility() == View.VISIBLE) {
			String lEmail = mUserEmailTextView.getText();
			if (TextUtils.isEmpty(lEmail) || !UIUtil.isEMailValid(lEmail)) {
				mUserEmailTextView.showDefaultError(true);
				errorBuilder = FormUtils.appendError(errorBuilder, FormEditTextType.EMAIL.getName());
				count++;
			}
		}
		errorBuilder.append(".");
		baseErrorString = baseErrorString + errorBuilder.toString();
		baseErrorString = FormUtils.replaceLastCommaWithAnd(baseErrorString, count);
		mFormErrorTextView.setText(baseErrorString);
		mScrollView.fullScroll(ScrollView.FOCUS_UP);
	}

	/**
	 * Checks the same fields as runTaskUpdateError but changes no views. onFormTextChanged uses it
	 * on every keystroke, and saving uses it as its gate.
	 */
	private boolean isFormError() {
		boolean isFormError = false;
		String lFirstName = mFirstNameTextView.getText();
		String lLastName = mLastNameTextView.getText();
		String lZipCode = mZipCodeTextView.getText();
		if (TextUtils.isEmpty(lFirstName) || TextUtils.isEmpty(lLastName)
				|| (lZipCode != null && lZipCode.trim().length() < 5)) {
			isFormError = true;
		}
		if (mUserEmailTextView.getVisibility() == View.VISIBLE &&
				mEditProfile) {
			String lEmail = mUserEmailTextView.getText();
			if (TextUtils.isEmpty(lEmail) || !UIUtil.isEMailValid(lEmail)) {
				isFormError = true;
			}
		}
		return isFormError;
	}

	/**
	 * In edit mode with a picked photo, the photo is uploaded first through task 6, and the upload
	 * then saves the other fields only if something was edited. Otherwise saving starts straight
	 * away.
	 */
	private void performDone() {
		if(mEditProfile &&  mLocalImagePath != null) {
			execBG(6 , mLocalImagePath);
		} else {
			updateUserProfileExceptAvatar();
		}
	}

	/**
	 * Edit mode builds a new profile from the form, while sign-in mode writes the form values into
	 * mUser.profile itself. The values are written before validation, so in sign-in mode
	 * mUser.profile holds them even when the form has errors.
	 */
	private void updateUserProfileExceptAvatar(){
		String lEmail = null;
		UserProfile lUserProfile = new UserProfile();
		if (mEditProfile) {
			lEmail = mUserEmailTextView.getText();
			lUserProfile.email = lEmail;
			String address = mAddressTextView.getText();
			lUserProfile.streetAddress = address;
			String location = mCityStateTextView.getText();
			if (!TextUtils.isEmpty(location)){
				// "Austin,TX" splits into city "Austin" and state "TX". "Austin," splits into one
				// part, so only the city is set. Three or more parts set only the first part as
				// the city. A space after the comma stays at the start of the state.
				if (location.contains(",") && !location.equals(",")){
					String[] cityState = location.split(",");
					if(cityState.length == 2){
						lUserProfile.state = cityState[cityState.length - 1];
					}
					lUserProfile.city = cityState[0];
				} else {
					lUserProfile.city = location;
				}
			}
		} else {
			lUserProfile = mUser.profile;
		}
		lUserProfile.firstName = mFirstNameTextView.getText();
		lUserProfile.lastName = mLastNameTextView.getText();
		lUserProfile.zip = mZipCodeTextView.getText();
		// The display name comes from the card, so it is the first name plus the last initial, for
		// example "Jane D.".
		lUserProfile.displayName = mUserCardFirstName.getText() + " " + mUserCardLastName.getText();
		AppUtil.hideVirtualKeyboard(mContext, mFirstNameTextView);
		if (isFormError()) {
			execUI(3);
		} else if(!mEditProfile && mPromo != null && mPromo.teamNames != null &&
				mPromo.teamNames.length > 0){
			PTASelectGradeIntent intent = new PTASelectGradeIntent(mContext);
			intent.setPtaPromo(mPromo);
			intent.setPtaUserProfile(lUserProfile);
			intent.setReferralCode(mReferralCode);
			// The cast holds because updatedAttributes is always created as an ArrayList.
			intent.setPtaUserAttributes((ArrayList<UserPTAAttribute>) updatedAttributes);
			startActivity(intent);
		} else {
			// The email update (task 5) runs only when the field is visible in edit mode and the
			// email changed. That task then saves the rest of the profile and confirms it.
			if (mUserEmailTextView.getVisibility() == View.VISIBLE && mEditProfile && updateProfileEmail(lEmail)){
				execBG(5 , lUserProfile);
			} else {
				updateUserProfile(lUserProfile);
				showToast(getResources().getString(R.string.yp_my_profile_save_success));
			}
		}
	}

	/**
	 * True when the stored email is null or differs from the form text. A null form text never
	 * equals a stored email, so a cleared field counts as changed.
	 */
	private boolean updateProfileEmail(String lEmail) {
		return mProfile.email == null || (mProfile.email != null && !mProfile.email.equals(lEmail));
	}

	/**
	 * Passes the promo, the attributes, the edit flag, the local image path and the referral code
	 * to PTAUtils for the save, with null in the fourth position.
	 */
	private void updateUserProfile(UserProfile userProfile) {
		PTAUtils ptaUtils = new PTAUtils(mContext);
		ptaUtils.updateUser(mPromo, userProfile, updatedAttributes, null, mEditProfile, mLocalImagePath, mReferralCode);
	}

	/**
	 * Returns the index of the first entry whose name matches, or -1 when there is none. Matching
	 * by name lets a checkbox's object replace a separate clone of the same attribute.
	 */
	private int getAttributePosition(String name) {
		for (int i = 0; i < updatedAttributes.size(); i++) {
			if (updatedAttributes.get(i).name.equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Runs on every text change in a form field. The card location follows the city field only
	 * while that field has focus. In edit mode any change enables both Done controls and marks the
	 * profile as edited.
	 */
	@Override
	public void onFormTextChanged() {
		updateCardName();
		if (mCityStateTextView.hasFocus()) {
			updateLocation();
		}
		if (mEditProfile) {
			mDone.setEnabled(true);
			setDualActionToolBarItemEnabled(R.id.menu_item_dual_screen_done, true);
			mProfileEditedByUser = true;
		}
		// The Done background switches between the partial and the normal drawable with form
		// validity. Once the form is valid, any error text shown earlier is hidden.
		if (isFormError()) {
			mDone.setBackgroundResource(R.drawable.btn_xp_profile_edit_partial);
		} else {
			mDone.setBackgroundResource(R.drawable.btn_xp_profile_edit_normal);
			if (mFormErrorTextView != null && mFormErrorTextView.getVisibility() == View.VISIBLE) {
				mFormErrorTextView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		UserPTAAttribute attribute = (UserPTAAttribute) buttonView.getTag();
		if (attribute != null && !attribute.equals("")) {
			if (isChecked) {
				addUserAttributeInCard(attribute.name);
				attribute.isChecked = true;
			} else {
				removeUserAttributeFromCard(attribute.name);
				attribute.isChecked = false;
			}
			// Moves the toggled object to the end of updatedAttributes in place of the entry with
			// the same name. In edit mode this swaps the separate clone for the object shown on
			// the checkbox.
			int listPosition = getAttributePosition(attribute.name);
			if (listPosition > -1) {
				updatedAttributes.remove(listPosition);
				updatedAttributes.add(attribute);
			}
			if (mEditProfile) {
				mDone.setEnabled(true);
				setDualActionToolBarItemEnabled(R.id.menu_item_dual_screen_done, true);
				mProfileEditedByUser = true;
			}
		}
	}

	/**
	 * A suggestion is either an AutoSuggestLocation, whose address is used, or a plain string. The
	 * text is applied only when the suggestion comes from the location adapter.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Adapter adapter = parent.getAdapter();
		Object obj = parent.getItemAtPosition(position);
		String text;
		if (obj instanceof AutoSuggestLocation) {
			text = ((AutoSuggestLocation) obj).address;
		} else {
			text = (String) obj;
		}
		if (adapter == m_locationAdapter) {
			mCityStateTextView.setText(text);
		}
	}

	/**
	 * The page name is fixed. The promo id is added only when a promo came with the intent.
	 */
	private void logPageView() {
		Bundle pageView = new Bundle();
		pageView.putString("pageName",
				"pta_personal_info");
		if (mPromo != null) {
			pageView.putString("eVar69", "" + mPromo.id);
		}
		pageView.putString("eVar45", "Android");
		Log.admsPageView(this, pageView);
	}

	/**
	 * Task 6. Scales, rotates and compresses the image, then sends it as JPEG. On success it links
	 * the photo to the profile, logs the event and records the photo-posting action. It then saves
	 * the edited fields, which shows its own toast, or finishes with a toast. A null photo or any
	 * exception shows the upload-failed message and keeps the screen open.
	 */
	private void runTaskUploadPhoto(Object... args) {
		String filePath = (String) args[0];
		showLoadingDialog("Uploading...");
		byte[] imageBytes = PhotoUtil.scaleRotateCompress(filePath);
		PhotoUploadTask task = new PhotoUploadTask(mContext);
		// The promo id is taken from the app session, not from the promo that came with the
		// intent.
		Promo promo = Data.appSession().getPromo();
		if (promo != null) {
			task.setPromoId(String.valueOf(promo.id));
		}
		task.setAccessToken(Data.appSession().getUser().accessToken);
		task.setContentType("image/jpeg");
		task.setData(imageBytes);
		try {
			BusinessPhoto photo = task.execute();
			if (photo != null) {
				linkToProfile(photo.id);
				Bundle bundle = new Bundle();
				bundle.putString("events",
						"event36");
				Log.admsClick(mContext, bundle);
				hideLoadingDialog();
				// RESULT_OK tells the caller that the profile photo changed in edit mode.
				if (!TextUtils.isEmpty(filePath) && mEditProfile) {
					setResult(RESULT_OK);
				}
				Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionPostPhotos, true, false);
				// Without other edits the screen finishes right after the upload. With edits, the
				// form is validated and saved, and it may stay open to show field errors.
				if(mProfileEditedByUser){
					updateUserProfileExceptAvatar();
				} else {
					finish();
					showToast(getResources().getString(R.string.yp_my_profile_save_success));
				}
			} else {
				hideLoadingDialog();
				showMessageDialog(mContext.getResources().getString(R.string.add_photo_upload_fail));
			}
		} catch (Exception e) {
			hideLoadingDialog();
			showMessageDialog(mContext.getResources().getString(R.string.add_photo_upload_fail));
		}
	}

	/**
	 * Attaches an uploaded photo id to the profile of the session user. Failures are only printed,
	 * so the upload still counts as a success.
	 */
	private void linkToProfile(String imageId) {
		User user;
		try {
			user = Data.appSession().getUser();
			PhotoLinkToProfileTask photoLinkTask = new PhotoLinkToProfileTask(mContext);
			photoLinkTask.setAccessToken(user.accessToken);
			photoLinkTask.setImagePath(imageId);
			photoLinkTask.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
