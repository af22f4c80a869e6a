/*
 * Drives the screen where a user rates and reviews the business held by the tab's BPPViewModel: a
 * star rating, keyword capsules picked by rating band, a body checked against 25 and 4000 trimmed
 * characters, and up to 10 photos. Rating, keyword, text and photo events update the shared draft
 * state (mRatingCount, selectedRattingKeywordArray, mSelectedImages) and tell the host activity
 * the draft changed. Submitting first runs isFormError; failures go to showErrorUi through id 12,
 * signed-out users go through the login task (id 1) and then submission (id 2), and signed-in
 * users go straight to id 2. Submission uploads and links photos, posts the review, logs
 * analytics, broadcasts and clears the draft, or stores the review locally when the session has no
 * user. mOverallRatingBar can be switched between the normal and error rating bars, and later
 * reads use whichever bar is current.
 */
package com.pelnonix.android.ypmobile.bpp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.pelnonix.android.libhelper.localytics.LocalyticsLogging;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPBroadcast;
import com.pelnonix.android.ypmobile.adapters.WriteReviewGalleryRecyclerViewAdapter;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessPhoto;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Image;
import com.pelnonix.android.ypmobile.data.LocalImage;
import com.pelnonix.android.ypmobile.data.RatingAttribute;
import com.pelnonix.android.ypmobile.data.Review;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException;
import com.pelnonix.android.ypmobile.fragments.YPFragment;
import com.pelnonix.android.ypmobile.intent.AddPhotoIntent;
import com.pelnonix.android.ypmobile.intent.PhotoPickerIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.task.BusinessDetailsTask;
import com.pelnonix.android.ypmobile.task.MultiplePhotoUploadTask;
import com.pelnonix.android.ypmobile.task.MultiplePhotosLinkToBusinessTask;
import com.pelnonix.android.ypmobile.task.SubmitReviewTask;
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask;
import com.pelnonix.android.ypmobile.util.LocalStorageUtil;
import com.pelnonix.android.ypmobile.util.LogUtil;
import com.pelnonix.android.ypmobile.util.PhotoUtil;
import com.pelnonix.android.ypmobile.view.CircularNetworkImageView;
import com.pelnonix.android.ypmobile.view.RatingAttributeItemEditView;
import com.pelnonix.android.ypmobile.view.RestaurantReviewItemView;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for the overall rating bar, clicks, body text, focus and
 * attribute rating bars, so all of these callbacks share the fields below.
 */
public class BPPWriteReviewFragment extends YPFragment implements RatingBar.OnRatingBarChangeListener, View.OnClickListener, TextWatcher,
		View.OnFocusChangeListener, RatingAttributeItemEditView.CustomRatingBarChangeListener {

	/**
	 * Rating band that picks the keyword set: OneStar for a floored rating strictly between 0 and
	 * 3 (1 or 2), ThreeStar for 0 and for 3 and above.
	 */
	private enum RatingType {
		OneStar,
		ThreeStar
	}

	/**
	 * Set in onAttach from the host tab id, and the source of m_business in onCreate.
	 */
	private BPPViewModel mBppViewModel;
	/**
	 * The host activity, told through setReviewDraftUpdated whenever the draft becomes dirty or is
	 * cleared.
	 */
	private BPPReviewsFragment.OnReviewFragmentListener mCallback;

	private LinearLayout mReviewBoxBackground;
	private RelativeLayout mAddPhotos;

	/**
	 * Business under review, read by almost every method, and replaced by the result of
	 * downloadDetails when that succeeds.
	 */
	private Business m_business;

	private TextView errorTextView;
	private TextView mReviewCharacterCountView;
	private EditText mWriteReviewBody;
	private RatingBar mOverallRatingBar;
	private LinearLayout mAdditionalRatingLayout;
	private Button mSubmitButton;
	/**
	 * Current photo selection, a mix of LocalImage and other Image objects; runTaskAddPhoto
	 * refuses to open the picker once it holds exactly 10.
	 */
	private ArrayList<Image> mSelectedImages = new ArrayList<>();
	/**
	 * Collects images the gallery adapter reports as removed.
	 */
	private ArrayList<Image> mDeletedImages = new ArrayList<Image>();
	/**
	 * Set from the server's rating_id after a successful submit and passed to the photo error
	 * screen.
	 */
	private String mReviewId;
	private View mView;
	/**
	 * Overall rating floored to whole stars; it decides which keyword band is shown.
	 */
	private float mRatingCount;
	/**
	 * Captions of the selected keyword capsules. They are appended to the body as hashtags, and
	 * while any are selected isFormError no longer requires 25 characters.
	 */
	private List<String> selectedRattingKeywordArray = new ArrayList<>();

	/**
	 * True while the review box is in its error style; short counts are then drawn in red instead
	 * of the hint color.
	 */
	private boolean mIsCountErrorShown;
	/**
	 * Band currently shown. It starts as ThreeStar, the same band a 0 rating maps to, so the first
	 * rating of 3 or more does not clear keywords.
	 */
	private RatingType ratingType = RatingType.ThreeStar;

	public static BPPWriteReviewFragment newInstance() {
		return new BPPWriteReviewFragment();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// Both casts can throw ClassCastException, and either one is rethrown with a message
			// that names the host activity.
			mBppViewModel = BPPViewModel.getInstance(((BPPActivity) getContext()).getTabId());
			mCallback = (BPPReviewsFragment.OnReviewFragmentListener) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(getActivity().toString() + " must implement OnReviewFragmentListner");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// Keeps this instance across configuration changes, so the draft rating, keywords and
		// images in fields survive while the view is rebuilt in onCreateView.
		setRetainInstance(true);
		// Depends on onAttach having already set mBppViewModel.
		m_business = mBppViewModel.getBusiness();
	}

	/**
	 * Rebuilds the keyword capsules for the band of mRatingCount and records that band in
	 * ratingType, which onRatingChanged compares against.
	 */
	private void showReviewKeywords() {

		ratingType = mRatingCount > 0 && mRatingCount < 3 ? RatingType.OneStar : RatingType.ThreeStar;

		String[] reviewKeywordsStringList = mRatingCount > 0 && mRatingCount < 3 ? getResources().getStringArray(R.array.onestar) : getResources().getStringArray(R.array.fivestar);
		FlexboxLayout flexboxLayout = mView.findViewById(R.id.rating_keyword_container);
		// Clears old capsules first so that calling this again, such as after a band change, does
		// not add duplicates.
		flexboxLayout.removeAllViews();
		for (String keyword : reviewKeywordsStringList) {
			// Array entries that are blank after trimming get no capsule.
			if (!TextUtils.isEmpty(keyword.trim())) {
				RestaurantReviewItemView reviewItemView = new RestaurantReviewItemView(getActivity());
				reviewItemView.setData(keyword);
				((Button)reviewItemView.findViewById(R.id.ratting_keyword_item_text)).setOnClickListener(v->{
					Button button=(Button)v;
					if(button.isSelected()){
						button.setSelected(false);
						// The cast to String makes this List.remove(Object), so the caption is
						// matched against the stored Strings instead of being taken as an index.
						selectedRattingKeywordArray.remove((String) button.getText());
					}
					else{
						// Picking a keyword reveals the text area even when no star was tapped.
						mView.findViewById(R.id.write_review_container).setVisibility(View.VISIBLE);
						button.setSelected(true);
						selectedRattingKeywordArray.add((String) button.getText());
						// Picking a keyword while the rating is 0 sets 5 stars, which calls
						// onRatingChanged; 0 and 5 both map to ThreeStar, so the capsules are not
						// rebuilt and this selection is kept.
						if(mOverallRatingBar.getRating()==0){
							mOverallRatingBar.setRating(5);
						}
						// Logged only when a capsule is selected, not when it is deselected.
						logReviewKeywordCapsule();
					}
				});
				flexboxLayout.setVisibility(View.VISIBLE);
				reviewItemView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				flexboxLayout.addView(reviewItemView);
				// Shows a keyword as selected again when it is still in the list, as happens after
				// the view is recreated for a retained instance.
				if (selectedRattingKeywordArray.contains(keyword)) {
					reviewItemView.setSelected(true);
				}
			}
		}
	}

	/**
	 * Fills the header from session and business data and brings the rating bar and character
	 * count in line with the retained draft.
	 */
	private void setupBusinessUI() {
		// main business rating bar
		mOverallRatingBar.setRating(mRatingCount);

		// submit button
		mSubmitButton.setOnClickListener(this);

		CircularNetworkImageView avatarImageView = mView.findViewById(R.id.review_avatar);
		setAvatar(avatarImageView);
		TextView reviewUserNameTextView = mView.findViewById(R.id.review_user_name);
		// Greets the session user by display name, or uses a generic greeting when there is no
		// user.
		if (Data.appSession().getUser() != null) {
			reviewUserNameTextView.setText(String.format("Hi %s", Data.appSession().getUser().profile.displayName));
		} else {
			reviewUserNameTextView.setText("Hi there!");
		}
		TextView reviewMessage = mView.findViewById(R.id.review_message);

		// The no-reviews text replaces the layout's message only when the business has no ratings
		// and no TripAdvisor reviews, with a null tripAdvisor counted as none.
		if (m_business.ratingCount == 0 && (m_business.tripAdvisor == null || m_business.tripAdvisor.reviewCount == 0))
			reviewMessage.setText(getString(R.string.mip_yp_review_tab_no_reviews));

		if (TextUtils.isEmpty(mWriteReviewBody.getEditableText().toString()))
			updateCharacterCount(0);
		else
			updateCharacterCount(mWriteReviewBody.getEditableText().toString().length());

		// The listener is detached while the retained rating is restored so the restore does not
		// run onRatingChanged, which would mark the draft dirty and show the text area.
		mOverallRatingBar.setOnRatingBarChangeListener(null);
		mOverallRatingBar.setRating(mRatingCount);
		mOverallRatingBar.setOnRatingBarChangeListener(this);
	}

	/**
	 * Inflates the layout once and caches the root in mView; every other method finds its views
	 * through mView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mView = inflater.inflate(R.layout.fragment_write_reviews, container, false);

		findViews();

		return mView;
	}

	private void findViews() {


		mReviewBoxBackground = mView.findViewById(R.id.review_box_background);
		// The tag records the resource id of the current box background; afterTextChanged reads it
		// to tell whether the box is in error style, and updateReviewBoxBackground keeps it in
		// step.
		mReviewBoxBackground.setTag(R.id.review_box_background_id, R.drawable.bg_form_field);

		mAddPhotos = mView.findViewById(R.id.add_photos_layout);

		mSubmitButton = mView.findViewById(R.id.write_review_submit_btn);
		mSubmitButton.setOnClickListener(this);

		mAddPhotos.setOnClickListener(this);

		mOverallRatingBar = mView.findViewById(R.id.review_overall_rating);
		mOverallRatingBar.setOnRatingBarChangeListener(null);
		mOverallRatingBar.setOnRatingBarChangeListener(this);

		// Holds the attribute rating rows; getRatingAttributesToReview and addRatingAttributes
		// cast each child to RatingAttributeItemEditView.
		mAdditionalRatingLayout = mView.findViewById(R.id.rating_attributes);

		errorTextView =  mView.findViewById(R.id.review_error_view);

		mWriteReviewBody = mView.findViewById(R.id.write_review_body);
		mWriteReviewBody.addTextChangedListener(this);
		mWriteReviewBody.setOnFocusChangeListener(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mSubmitButton.setOnClickListener(this);

		mWriteReviewBody = mView.findViewById(R.id.write_review_body);
		mWriteReviewBody.addTextChangedListener(this);
		mWriteReviewBody.setOnFocusChangeListener(this);

		// updateCharacterCount writes to this view, so it is bound before the first count update
		// below.
		mReviewCharacterCountView = mView.findViewById(R.id.review_character_count);

		mReviewBoxBackground = mView.findViewById(R.id.review_box_background);
		mReviewBoxBackground.setTag(R.id.review_box_background_id, R.drawable.bg_form_field);

		if (TextUtils.isEmpty(mWriteReviewBody.getEditableText().toString()))
			updateCharacterCount(0);
		else
			updateCharacterCount(mWriteReviewBody.getEditableText().toString().length());

		// Runs after all views are bound, because setupBusinessUI and
		// showHideViewsForReviewSubmitted touch the rating bar, count view and keyword container.
		setupBusinessUI();
		showHideViewsForReviewSubmitted();
		setSelectedGalleryPhotosAdapter();

		// Records a write-review impression each time the view is created.
		logWriteReviewImpression();
	}

	/**
	 * Does nothing when the fragment is not attached, because mView and getResources would not be
	 * usable.
	 */
	public void showHideViewsForReviewSubmitted() {
		if (isAdded()) {

			mView.findViewById(R.id.review_overall_rating).setVisibility(View.VISIBLE);
			mView.findViewById(R.id.review_message).setVisibility(View.VISIBLE);

			// The text area starts hidden and is revealed here only when keywords were already
			// chosen, such as in a retained draft.
			if (selectedRattingKeywordArray.size() != 0) {
				mView.findViewById(R.id.write_review_container).setVisibility(View.VISIBLE);
			}
			showReviewKeywords();

		}
	}

	/**
	 * Shows the count against the nearer limit. For example 10 shows 10 of 25 minimum (red only
	 * while mIsCountErrorShown), 300 shows 300 of 4000 maximum in hint color, and 4200 shows 4200
	 * of 4000 in red. A length of exactly 25 falls in the first branch.
	 */
	private void updateCharacterCount(int length) {
		if (length <= 25) {
			mReviewCharacterCountView.setText(String.format(getResources().getString(R.string.review_characters_count),
					length, 25, getResources().getString(R.string.minimum)));
			if (mIsCountErrorShown)
				mReviewCharacterCountView.setTextColor(ContextCompat.getColor(getContext(), R.color.error_red_color));
			else
				mReviewCharacterCountView.setTextColor(ContextCompat.getColor(getContext(), R.color.common_hint_text_color));
		} else if (length >= 25 && length <= 4000) {
			mReviewCharacterCountView.setText(String.format(getResources().getString(R.string.review_characters_count),
					length, 4000, getResources().getString(R.string.maximum)));
			mReviewCharacterCountView.setTextColor(ContextCompat.getColor(getContext(), R.color.common_hint_text_color));
		} else if (length > 4000) {
			mReviewCharacterCountView.setText(String.format(getResources().getString(R.string.review_characters_count),
					length, 4000, getResources().getString(R.string.maximum)));
			mReviewCharacterCountView.setTextColor(ContextCompat.getColor(getContext(), R.color.error_red_color));
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Every edit marks the draft dirty, including the setText("") made by clearReviewData,
		// which is why that method resets the flag afterwards.
		setReviewDraftUpdated(true);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The length is measured after trimming, so spaces alone count as 0, matching isFormError
		// and showErrorUi.
		String reviewString = mWriteReviewBody.getEditableText().toString().trim();
		int len = reviewString.length();
		// The error style is cleared only when the box currently shows it and the trimmed length
		// is 25 to 3999; a length of exactly 4000 keeps it here even though updateCharacterCount
		// draws it in hint color.
		if (((int) mReviewBoxBackground.getTag(R.id.review_box_background_id)) == R.drawable.bg_form_field_error && !(len < 25 || len >= 4000)) {
			updateReviewBoxBackground(R.drawable.bg_form_field, R.color.common_hint_text_color, false, -1);
			mView.findViewById(R.id.review_error_view).setVisibility(View.GONE);
		}
		updateCharacterCount(len);
	}

	@Override
	public void onClick(View v) {
		// Only the submit button and the add-photos area use this listener.
		if (v == mSubmitButton)
			onClickSubmitButton();
		else if (v == mAddPhotos)
			runTaskAddPhoto();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled or failed result changes nothing.
		if (resultCode != Activity.RESULT_OK)
			return;

		// Request code 24 only sends the review-written broadcast.
		if (requestCode == 24)
			sendBroadcastAndFinish(true, 0);
		else if (requestCode == 22) {
			ArrayList<Image> images = data.getParcelableArrayListExtra("LocalPhotos");
			if (images != null) {
				// The picker was given the current local images, so the local part of the
				// selection is replaced by the returned list and only non-local images are carried
				// over.
				mSelectedImages = getSelectedLocalImages(false);
				mSelectedImages.addAll(data.getParcelableArrayListExtra("LocalPhotos"));
				setSelectedGalleryPhotosAdapter();
			}
		}
	}

	/**
	 * Builds a new adapter over mSelectedImages on every call, shown in a one-row horizontal grid,
	 * so callers call this again after changing the list.
	 */
	private void setSelectedGalleryPhotosAdapter() {
		if (isAdded() && !getActivity().isFinishing()) {
			GridLayoutManager galleryLayoutManager = new GridLayoutManager(getActivity(), 1, GridLayoutManager.HORIZONTAL, false);
			final WriteReviewGalleryRecyclerViewAdapter adapter = new WriteReviewGalleryRecyclerViewAdapter(getActivity(), mSelectedImages);
			adapter.setWriteReviewGalleryListener(new WriteReviewGalleryRecyclerViewAdapter.WriteReviewGalleryListener() {
				@Override
				public void onRemovePhoto(Image image) {
					// Removals are only recorded here; this listener does not change
					// mSelectedImages.
					mDeletedImages.add(image);
				}
			});

			((RecyclerView) mView.findViewById(R.id.photos_list_uploaded)).setVisibility(View.VISIBLE);
			((RecyclerView) mView.findViewById(R.id.photos_list_uploaded)).setLayoutManager(galleryLayoutManager);
			((RecyclerView) mView.findViewById(R.id.photos_list_uploaded)).setAdapter(adapter);
		}
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

		setReviewDraftUpdated(true);
		// Ratings are floored, so 3.5 is stored as 3.
		mRatingCount = (float) Math.floor(rating);
		mView.findViewById(R.id.write_review_container).setVisibility(View.VISIBLE);
		// A band change clears the selected keywords because they belong to the other set; for
		// example going from 4 to 2 switches ThreeStar to OneStar and loads the onestar capsules.
		RatingType newRatingType = mRatingCount > 0 && mRatingCount < 3 ? RatingType.OneStar : RatingType.ThreeStar;
		if (newRatingType != ratingType) {
			selectedRattingKeywordArray.clear();
			showReviewKeywords();
		}
		updateSubmitButton();

		// When the error bar is showing, mOverallRatingBar already points to it, so a rating on it
		// swaps back to the normal bar with the floored value, hides the message, and redraws the
		// error UI if the form still fails.
		if (ratingBar == mOverallRatingBar && mView.findViewById(R.id.review_overall_rating_error).getVisibility() == View.VISIBLE) {
			updateRatingBar(R.id.review_overall_rating, mRatingCount, android.R.color.white);
			mView.findViewById(R.id.review_error_view).setVisibility(View.GONE);
			if (isFormError()) {
				execUI(12);
			}
		}
	}

	/**
	 * Does nothing when there is no host listener.
	 */
	private void setReviewDraftUpdated(boolean isReviewUpdated) {
		if (mCallback != null) {
			mCallback.onReviewDraftChanged(isReviewUpdated);
		}
	}

	@Override
	public void onFocusChange(View view, boolean b) {

	}

	@Override
	public void onCustomRatingBarChanged(int attributeValue) {
		updateSubmitButton();
	}

	private void updateSubmitButton() {
	}

	/**
	 * Rating 0 and a trimmed body over 4000 are always errors; under 25 is an error only when no
	 * keyword is selected. For example rating 4 with 10 characters passes with one keyword and
	 * fails with none.
	 */
	private boolean isFormError() {

		// Reads whichever bar mOverallRatingBar currently points to, which may be the error bar
		// after updateRatingBar.
		float ratingForStore = mOverallRatingBar.getRating();
		String reviewString = mWriteReviewBody.getEditableText().toString().trim();
		int len = reviewString.length();
		if(selectedRattingKeywordArray!=null && selectedRattingKeywordArray.size()>0){
			return ratingForStore == 0 || len > 4000;
		}
		return ratingForStore == 0 || len > 4000 || len < 25;
	}

	/**
	 * Sets the drawable and the tag together so afterTextChanged sees the same state; showMessage
	 * also decides whether the hint label shows and whether short counts turn red.
	 */
	private void updateReviewBoxBackground(int resId, int colorId, boolean showMessage, int messageId) {
		Drawable background = ContextCompat.getDrawable(getContext(), resId);
		mReviewBoxBackground.setBackground(background);
		mReviewBoxBackground.setTag(R.id.review_box_background_id, resId);
		TextView writeReviewBoxLabel = mView.findViewById(R.id.write_review_body_hint);
		writeReviewBoxLabel.setTextColor(getResources().getColor(colorId));
		((TextView) mView.findViewById(R.id.review_character_count)).setTextColor(getResources().getColor(colorId));
		mIsCountErrorShown = showMessage;
		writeReviewBoxLabel.setVisibility(showMessage ? View.VISIBLE : View.GONE);
	}

	/**
	 * At exactly 10 selected images a message is shown instead; with no business nothing happens.
	 */
	protected void runTaskAddPhoto() {

		if (mSelectedImages != null && mSelectedImages.size() == 10) {
			String mess = getContext().getResources().getString(R.string.review_message_only_10_photos);
			showMessageDialog(mess);
		} else if (m_business != null) {
			PhotoPickerIntent intent = new PhotoPickerIntent(getActivity(), false);
			intent.setBusiness(m_business);
			intent.putExtra("from_review", true);
			// Only local images are passed to the picker; onActivityResult merges its returned
			// list with the non-local ones.
			intent.putParcelableArrayListExtra("LocalPhotos", getSelectedLocalImages(true));
			intent.launchBPPOnSeccess(false);
			startActivityForResult(intent, 22);
			logAddAPhotoClicked();
		}
	}

	/**
	 * Returns the selected images that are local images, or the ones that are not when isLocal is false.
	 */
	private ArrayList<Image> getSelectedLocalImages(boolean isLocal) {
		// Always returns a new list, so callers can change it without touching mSelectedImages.
		ArrayList<Image> localImages = new ArrayList<>();
		for (int i = 0; i < mSelectedImages.size(); i++) {
			if (isLocal) {
				if (mSelectedImages.get(i) instanceof LocalImage)
					localImages.add((LocalImage) mSelectedImages.get(i));
			} else {
				if (!(mSelectedImages.get(i) instanceof LocalImage))
					localImages.add(mSelectedImages.get(i));
			}
		}
		return localImages;
	}

	/**
	 * Switches which RatingBar mOverallRatingBar refers to: the old bar is hidden and loses the
	 * listener, and the bar with the given id is shown with the given rating and gets the
	 * listener, so only the visible bar reports changes.
	 */
	private void updateRatingBar(int ratingBarId, float rating, int colorId) {
		mOverallRatingBar.setOnRatingBarChangeListener(null);
		mOverallRatingBar.setVisibility(View.GONE);
		mOverallRatingBar = mView.findViewById(ratingBarId);
		mOverallRatingBar.setVisibility(View.VISIBLE);
		mOverallRatingBar.setRating(rating);
		mOverallRatingBar.setOnRatingBarChangeListener(this);
	}

	/**
	 * Checks are ordered so that missing-rating cases combined with a body problem come first,
	 * then body-only problems, then a missing rating alone. For example rating 0 with 10
	 * characters gives the below-25 message on both the box and the rating bar, and rating 3 with
	 * an empty body gives only the missing-review message.
	 */
	private void showErrorUi() {
		float rating = mOverallRatingBar.getRating();
		String reviewString = mWriteReviewBody.getEditableText().toString().trim();
		int len = reviewString.length();
		// Hidden first so an old message does not stay when no branch matches, such as rating 3
		// with 100 characters.
		errorTextView.setVisibility(View.GONE);
		if (rating == 0f && len == 0) {
			String errorMessageString = getString(R.string.review_error_missing_rating_review);
			errorTextView.setText(errorMessageString);
			errorTextView.setVisibility(View.VISIBLE);
			updateReviewBoxBackground(R.drawable.bg_form_field_error, R.color.error_red_color, true, R.string.review_provide_your_exp);
			updateRatingBar(R.id.review_overall_rating_error, 0, R.color.error_red_color);
		} else if (rating == 0f && len < 25) {
			String errorMessageString = getString(R.string.review_error_missing_rating_review_below_25);
			errorTextView.setText(errorMessageString);
			errorTextView.setVisibility(View.VISIBLE);
			updateReviewBoxBackground(R.drawable.bg_form_field_error, R.color.error_red_color, true, R.string.review_more_details);
			updateRatingBar(R.id.review_overall_rating_error, 0, R.color.error_red_color);
		} else if (rating == 0f && len > 4000) {
			String errorMessageString = getString(R.string.review_error_missing_rating_review_above_4000);
			errorTextView.setText(errorMessageString);
			errorTextView.setVisibility(View.VISIBLE);
			updateReviewBoxBackground(R.drawable.bg_form_field_error, R.color.error_red_color, true, R.string.review_less_details);
			updateRatingBar(R.id.review_overall_rating_error, 0, R.color.error_red_color);
		} else if (len < 25 && len != 0 ) {
			String errorMessageString = getString(R.string.review_error_review_length_below_25);
			errorTextView.setText(errorMessageString);
			errorTextView.setVisibility(View.VISIBLE);
			updateReviewBoxBackground(R.drawable.bg_form_field_error, R.color.error_red_color, true, R.string.review_more_details);
		} else if (len > 4000) {
			String errorMessageString = getString(R.string.review_error_review_length_above_4000);
			errorTextView.setText(errorMessageString);
			errorTextView.setVisibility(View.VISIBLE);
			updateReviewBoxBackground(R.drawable.bg_form_field_error, R.color.error_red_color, true, R.string.review_less_details);
		} else if (len == 0) {
			String errorMessageString = getString(R.string.review_error_missing_review);
			errorTextView.setText(errorMessageString);
			errorTextView.setVisibility(View.VISIBLE);
			updateReviewBoxBackground(R.drawable.bg_form_field_error, R.color.error_red_color, true, R.string.review_provide_your_exp);
		} else if (rating == 0f) {
			String errorMessageString = getString(R.string.review_error_missing_rating);
			errorTextView.setText(errorMessageString);
			errorTextView.setVisibility(View.VISIBLE);
			updateRatingBar(R.id.review_overall_rating_error, 0, R.color.error_red_color);
		}


	}

	private void onClickSubmitButton() {
		// The keyboard is hidden before validation so the error UI is not covered.
		AppUtil.hideVirtualKeyboard(getActivity(), mWriteReviewBody);
		User user = Data.appSession().getUser();

		if (isFormError()) {
			execUI(12);
		} else if (user == null || !user.isSignedInToYP()) {
			logRatingSubmitted(true);
			execBG(1);
		} else
			execBG(2, false);
	}

	@Override
	public void runTask(int id, Object... params) {
		switch (id) {
			case 0:
				try {
					runTaskActivityFinish();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 1:
				try {
					runTaskUserLogin();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				try {
					// Id 2 expects a Boolean in params[0].
					runTaskSubmitReview((boolean) params[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 4:
				try {
					// Id 4 expects an Intent in params[0] and an optional int request code in
					// params[1].
					launchActivity(params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 7:
				try {
					downloadDetails();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 12:
				try {
					showErrorUi();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

		}
	}

	/**
	 * Fetches the business again by listing id, sending the access token when the user is signed
	 * in. m_business is replaced only when the task returns without throwing.
	 */
	private void downloadDetails() {
		if (m_business == null || m_business.impression == null)
			return;

		String listingId = m_business.impression.listingId;
		BusinessDetailsTask task = new BusinessDetailsTask(getContext(), listingId);
		User user = Data.appSession().getUser();
		if (user != null && user.isSignedInToYP())
			task.setAccessToken(user.accessToken);

		try {
			m_business = task.execute();
			// A missing impression id is filled with a generated app id so later logging has one.
			if (m_business.impression.impressionId == null)
				m_business.impression.impressionId = AppUtil.generateUniqueAppId(getContext());
			execUI(8);
		} catch (UnknownHostException e) {

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * With no request code, or a negative one, the activity is started without expecting a result.
	 */
	private void launchActivity(Object... params) {
		final Intent intent = (Intent) params[0];
		int requestCode = -1;
		if (params.length > 1)
			requestCode = (int) params[1];

		if (requestCode >= 0)
			startActivityForResult(intent, requestCode);
		else
			startActivity(intent);
	}

	private void logWriteReviewImpression() {

		Bundle bundle = new Bundle();
		bundle.putParcelable("business", m_business);

		Log.ypcstImpression(getContext(), bundle);
	}

	/**
	 * Fixed analytics values for a keyword capsule tap on this screen.
	 */
	private void logReviewKeywordCapsule() {
		Bundle bundle = new Bundle();
		bundle.putString("prop6", "2255");
		bundle.putString("eVar6", "2255");
		bundle.putString("prop8", "MIP_write_reviews");
		bundle.putString("eVar8", "MIP_write_reviews");
		Log.admsClick(getContext(), bundle);
	}

	/**
	 * Like the keyword log, plus the business category code in prop65.
	 */
	private void logAddAPhotoClicked() {
		String catCode = LogUtil.getCategoryCode(m_business);
		Bundle bundle = new Bundle();
		bundle.putString("prop6", "1783");
		bundle.putString("eVar6", "1783");
		bundle.putString("prop8", "MIP_write_reviews");
		bundle.putString("eVar8", "MIP_write_reviews");
		bundle.putString("prop65", catCode);
		Log.admsClick(getContext(), bundle);
	}

	/**
	 * Adds event10 to the business click events and includes the user id only when the profile has
	 * one.
	 */
	private void logEventAfterLogin() {
		StringBuilder event = new StringBuilder(LogUtil.getClickEvents(m_business));
		Bundle loginBundle = new Bundle();
		User user = Data.appSession().getUser();
		if (user != null && !TextUtils.isEmpty(user.profile.userId))
			loginBundle.putString("user_id", user.profile.userId);
		loginBundle.putString("events", event.append(",event10").toString());
		Log.admsClick(getContext(), loginBundle);
	}

	/**
	 * Before login only the fixed props and category code are sent. After login the events string
	 * gets event10, plus event36 when the add-photos area is not visible, and a ypcst click with
	 * the business is also logged.
	 */
	private void logRatingSubmitted(boolean isBeforeLogin) {
		StringBuilder event = new StringBuilder(LogUtil.getClickEvents(m_business));
		String catCode = LogUtil.getCategoryCode(m_business);

		Bundle bundle = new Bundle();
		bundle.putString("prop6", "135");
		bundle.putString("eVar6", "135");
		bundle.putString("prop8", "MIP_write_reviews");
		bundle.putString("eVar8", "MIP_write_reviews");
		bundle.putString("prop65", catCode);
		if (!isBeforeLogin) {
			if (mView.findViewById(R.id.add_photos_layout).getVisibility() == View.VISIBLE)
				bundle.putString("events", event.append(",event10").toString());
			else
				bundle.putString("events", event.append(",event36,event10").toString());
		}
		Log.admsClick(getContext(), bundle);
		if (!isBeforeLogin) {
			Bundle ypBundle = new Bundle();
			ypBundle.putString("linkType", "135");
			ypBundle.putParcelable("business", m_business);
			Log.ypcstClick(getContext(), ypBundle);
		}
	}

	private void sendBroadcast() {
		// Needs m_business.impression to be set, as do all the submit paths below.
		YPBroadcast.reviewWritten(getContext(), null, m_business.impression.ypId);
	}

	/**
	 * Only broadcasts: review-written when isReviewWritten is true, and the local-review broadcast
	 * with the stored count when result is 422.
	 */
	private void sendBroadcastAndFinish(boolean isReviewWritten, int result) {

		if (isReviewWritten)
			sendBroadcast();

		if (result == 422)
			YPBroadcast.localReviewSubmitted(getContext(), true, LocalStorageUtil.getInstance().getNumLocalReviews(), m_business.impression.listingId);
	}

	private void runTaskUserLogin() {
		// Runs the login task and then queues submission whatever it returns. The submit step
		// reads the session user itself, so if there is still none the review is stored locally.
		JoinLandingActivityTask task = new JoinLandingActivityTask(getActivity(), 2);
		try {
			User user = task.execute();
			execBG(2, true);

			// After a login that returns a user, the local copy of this listing's review is
			// deleted; saveReviewLocally stores it under the same listing id.
			if (user != null)
				LocalStorageUtil.getInstance().deleteLocalReview(m_business.impression.listingId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void runTaskActivityFinish() {
		getActivity().finish();
	}

	/**
	 * Builds the form post from the business impression and the draft, then either submits it for
	 * the session user or saves the review locally. The draft is cleared only after a successful
	 * submit or a local save; every failure returns earlier and keeps it.
	 */
	private void runTaskSubmitReview(boolean isEventAfterLogin) {
		HashMap<String, Object> postParams = new HashMap<>();

		postParams.put("listing_id", m_business.impression.listingId);
		postParams.put("ypid", m_business.impression.ypId);
		postParams.put("source", "YPMOBILE");
		postParams.put("request_id", m_business.impression.requestId);
		final float rating = mOverallRatingBar.getRating();
		// The rating is truncated to an integer, so 4.0 is sent as 4.
		postParams.put("value", Integer.toString((int) rating));

		// The body is sent untrimmed even though validation trims it. Keywords follow a newline as
		// " #" tags, so "Great food" with keywords A and B becomes "Great food\n #A #B".
		StringBuilder reviewBody = new StringBuilder(((EditText) mView.findViewById(R.id.write_review_body)).getText().toString());
		if (selectedRattingKeywordArray != null && selectedRattingKeywordArray.size() > 0) {
			reviewBody.append("\n");
			for (String keyword : selectedRattingKeywordArray) {
				reviewBody.append(" #").append(keyword);
			}
		}
		postParams.put("body", reviewBody.toString());

		// Adds attribute[id] keys for rows rated above 0; null means no attribute scores are
		// updated.
		addRatingAttributes(postParams, "attribute[%d]", null);

		if (Data.appSession().getUser() != null) {
			showLoadingDialog();
			//Adding token to review post param.
			postParams.put("oauth_token", Data.appSession().getUser().accessToken.token);

			// Photos are uploaded and linked before the review is posted so their ids and captions
			// can go into the images parameter.
			ArrayList<Image> imagesToDelete = uploadReviewPhotos("images", postParams);
			SubmitReviewTask task = new SubmitReviewTask(getContext());
			task.setUserId(Data.appSession().getUser().profile.userId);
			task.setPostParams(postParams);

			try {
				hideKeyboard();
				JSONObject jsonRating = task.execute();
				String reviewId = jsonRating.getJSONObject("ratings").getString("rating_id");
				if (!TextUtils.isEmpty(reviewId))
					mReviewId = reviewId;
				if (isEventAfterLogin)
					logEventAfterLogin();
				else
					logRatingSubmitted(false);
				hideLoadingDialog();
				getActivity().setResult(Activity.RESULT_OK);
				// When the photo step returned any images, the photo error screen opens with the
				// review id and selection size, and the review-written broadcast is not sent.
				if (imagesToDelete != null && imagesToDelete.size() > 0) {
					int totalLength = mSelectedImages.size();
					startPhotoErrorScreen(mReviewId, totalLength, imagesToDelete, 1, true);
					sendBroadcastAndFinish(false, 0);
				} else {
					sendBroadcastAndFinish(true, 0);
				}
			} catch (HttpTaskResponseException e) {
				hideLoadingDialog();
				// A 422 returns with the draft kept. Other responses of this type show a message and
				// also keep the draft.
				if (((HttpResponseException) e).getStatusCode() == 422) {
					((HttpResponseException) e).printStackTrace();
					return;
				}
				showMessageDialog("We couldn't complete your request. Please try again.");
				e.printStackTrace();
				return;
			} catch (Exception e) {
				hideLoadingDialog();
				// For other failures a message appears only when the network is off; otherwise the
				// error is just printed.
				if (!(AppUtil.isNetworkEnabled(getContext())))
					showMessageDialog("Uh oh. Minor network issue. We couldn't complete your request. Please try again.");

				e.printStackTrace();
				return;
			}
			// Reached only after a successful submit; it reports whether any photos went into the
			// post.
			LocalyticsLogging.getInstance().eventSubmitReview(m_business, mOverallRatingBar.getRating(), postParams.containsKey("images"));
		} else
			saveReviewLocally();
		clearReviewData();
	}

	private void clearReviewData() {
        if (isAdded()){
            // Posted to the UI thread because the views are reset here while this method is called
            // from the submit path.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    selectedRattingKeywordArray.clear();
                    mSelectedImages.clear();
                    setSelectedGalleryPhotosAdapter();
                    ((EditText) (mView.findViewById(R.id.write_review_body))).setText("");
                    mOverallRatingBar.setRating(0f);
                    mView.findViewById(R.id.write_review_container).setVisibility(View.GONE);
                    // Runs after setText(""), whose onTextChanged marks the draft dirty, so the
                    // final state reported to the host is clean.
                    setReviewDraftUpdated(false);
                }
            });
        }
	}

	/**
	 * Returns null when there are no attribute rows. The array is sized to the child count and a
	 * null child leaves its slot null; each id is the row's rating_attribute_id tag parsed as an
	 * integer.
	 */
	private RatingAttribute[] getRatingAttributesToReview() {
		if (mAdditionalRatingLayout == null || mAdditionalRatingLayout.getChildCount() <= 0)
			return null;
		RatingAttribute[] ratingAttributes = new RatingAttribute[mAdditionalRatingLayout.getChildCount()];
		for (int m = 0; m < mAdditionalRatingLayout.getChildCount(); m++) {
			RatingAttributeItemEditView editView = (RatingAttributeItemEditView) mAdditionalRatingLayout.getChildAt(m);
			if (editView != null) {
				float rating = editView.getRating();
				RatingAttribute attribute = new RatingAttribute(Integer.parseInt(String.valueOf(editView.getTag(R.id.rating_attribute_id))),
						editView.getName(), (int) rating);
				ratingAttributes[m] = attribute;
			}
		}

		return ratingAttributes;
	}

	/**
	 * Builds a Review from the form and a snapshot of the business fields and stores it under the
	 * listing id, with placeholder author text and the current time.
	 */
	private void saveReviewLocally() {

		Review review = new Review();

		review.createdAt = new Date();
		review.currentUser = true;
		review.authorName = "Your Name";
		review.rating = mOverallRatingBar.getRating();
		// rating keeps the float value while value holds the truncated integer.
		review.value = (int) mOverallRatingBar.getRating();
		StringBuilder reviewBody = new StringBuilder(((EditText) mView.findViewById(R.id.write_review_body)).getText().toString());
		if (selectedRattingKeywordArray != null && selectedRattingKeywordArray.size() > 0) {
			reviewBody.append("\n");
			for (String keyword : selectedRattingKeywordArray) {
				reviewBody.append(" #").append(keyword);
			}
		}
		review.body = reviewBody.toString();
		review.ratingAttributes = getRatingAttributesToReview();
		// Integer.parseInt throws when ypId is not numeric, and that exception reaches runTask's
		// catch for id 2.
		review.ypid = Integer.parseInt(m_business.impression.ypId);

		try {
			// If cloning fails, business stays null while the copied fields below are still
			// filled.
			review.business = (Business) m_business.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		review.businessHeadingText = m_business.headingText;
		review.businessHeadingCode = m_business.headingCode;
		review.businessAverageRating = m_business.averageRating;
		review.businessListingType = m_business.listingType;

		review.businessName = m_business.name;
		review.businessYpId = m_business.impression.ypId;
		review.businessListingId = m_business.impression.listingId;
		review.businessAddress = m_business.address;
		review.businessZip = m_business.zip;
		review.businessCity = m_business.city;
		review.businessState = m_business.state;
		review.businessPhone = m_business.phone;
		review.distance = m_business.distance;
		if (m_business.description != null) {
			review.webSite = m_business.description.website;
		}
		review.externalUrl = m_business.externalUrl;
		review.tier = m_business.tier;
		review.listingType = m_business.listingType;

		// Stored under the listing id, the same key runTaskUserLogin deletes after a login.
		LocalStorageUtil.getInstance().writeReviewLocally(review, m_business.impression.listingId);
		sendBroadcastAndFinish(true, 0);
	}

	/**
	 * Opens the add-photo screen in its review flow with the review id, the images to handle, the
	 * total count and the flow type.
	 */
	private void startPhotoErrorScreen(String reviewId, int totalLength, ArrayList<Image> imagesToDelete, int flowType, boolean isBppOnSuccess) {
		AddPhotoIntent intent = new AddPhotoIntent(getContext());
		intent.setBusiness(m_business);
		intent.launchBPPOnSuccess(isBppOnSuccess);
		intent.fromReview(reviewId, imagesToDelete, totalLength, flowType);
		startActivity(intent);
	}

	/**
	 * Each row's key is postParamKey formatted with its attribute id tag, so tag 7 gives
	 * "attribute[7]". Ratings of 0 are not sent, and when a map is given, the matching attribute's
	 * score is set to the row's rating.
	 */
	private void addRatingAttributes(HashMap<String, Object> postParams, String postParamKey, Map<Integer, RatingAttribute> attributes) {
		if (mAdditionalRatingLayout == null || mAdditionalRatingLayout.getChildCount() <= 0)
			return;

		for (int n = 0; n < mAdditionalRatingLayout.getChildCount(); n++) {
			RatingAttributeItemEditView editView = (RatingAttributeItemEditView) mAdditionalRatingLayout.getChildAt(n);
			if (editView != null) {
				String keyName = String.format(postParamKey, editView.getTag(R.id.rating_attribute_id));
				int rating = (int) editView.getRating();
				if (rating > 0)
					postParams.put(keyName, Integer.toString(rating));
				if (attributes != null && attributes.containsKey(editView.getTag(R.id.rating_attribute_id)))
					attributes.get(editView.getTag(R.id.rating_attribute_id)).score = editView.getRating();
			}
		}
	}

	/**
	 * Two steps: the upload task sends the selection linked to the business, and the link task
	 * then links the whole selection. Each step's failure is only printed and the other still
	 * runs. The ids and captions collected from both go into postParamKey only if any were
	 * gathered, and the returned list combines what both tasks returned.
	 */
	private ArrayList<Image> uploadReviewPhotos(String postParamKey, HashMap<String, Object> postParams) {
		ArrayList<Image> images = new ArrayList<Image>();
		ArrayList<JSONObject> jsonImages = new ArrayList<JSONObject>();
		if (mSelectedImages != null && mSelectedImages.size() > 0) {
			MultiplePhotoUploadTask task = new MultiplePhotoUploadTask(getActivity());
			task.setBusiness(m_business);
			task.setImageList(mSelectedImages);
			task.linkToBusiness(true);
			try {
				images = task.execute();
				ArrayList<BusinessPhoto> uploadedPhotos = task.getUploadedPhotoList();
				if(uploadedPhotos!=null && uploadedPhotos.size()>0){
					// Other screens are told about uploaded photos only when the upload returned
					// some.
					YPBroadcast.multiplePhotosUploaded(getContext(), uploadedPhotos, m_business);
				}

				User user = Data.appSession().getUser();
				// For an unverified user the number of uploaded photos is recorded under the
				// listing id.
				if (user != null && !user.profile.verified)
					LocalStorageUtil.getInstance().writeUnverifiedUserPhotoInformation(m_business.impression.listingId, uploadedPhotos.size());

				for (int m = 0; m < uploadedPhotos.size(); m++) {
					com.pelnonix.android.ypmobile.data.Image photo = uploadedPhotos.get(m);
					JSONObject image = new JSONObject();
					try {
						image.put("id", photo.id);
						image.put("caption", photo.caption);
						jsonImages.add(image);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// This is the same list object as mSelectedImages, not a copy.
		ArrayList<Image> imagesToDelete = mSelectedImages;
		if (imagesToDelete != null && imagesToDelete.size() > 0) {
			MultiplePhotosLinkToBusinessTask task = new MultiplePhotosLinkToBusinessTask(getContext());
			task.setImageList(imagesToDelete);
			task.setBusiness(m_business);
			try {
				images.addAll(task.execute());
				for (int l = 0; l < imagesToDelete.size(); l++) {
					com.pelnonix.android.ypmobile.data.Image image = imagesToDelete.get(l);
					JSONObject jsonImage = new JSONObject();
					try {
						jsonImage.put("id", image.id);
						jsonImage.put("caption", image.caption);
						jsonImages.add(jsonImage);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (jsonImages.size() > 0) {
			postParams.put(postParamKey, new JSONArray(jsonImages));
		}
		return images;
	}

	/**
	 * Only acts when the activity has a focused view whose window token can be used.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (getActivity().getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);

	}
	
	/**
	 * Three cases: a user with an avatar URL gets initials plus the downloaded image; a user
	 * without one gets a background color taken from the user id (when longer than one character),
	 * else from the display name, else from a fixed key, plus the default icon; no user or profile
	 * gets the fixed-key color and icon.
	 */
	private void setAvatar(CircularNetworkImageView avatar) {
		User user = Data.appSession().getUser();
		if (user != null && user.profile != null && user.profile.avatarUrl != null) {
			avatar.setUserInitials(user.profile.displayName, 19);
			avatar.setImageGlideDownload(user.profile.avatarUrl);
		} else if (user != null && user.profile != null) { //no avatar url
			int colorResId;
			int imageResId;
			if (!TextUtils.isEmpty(user.profile.userId) && user.profile.userId.length() > 1) { //color from user id
				colorResId = PhotoUtil.getAvatarBackgroundColor(getContext(), user.profile.userId);
				imageResId = PhotoUtil.getDefaultAvatarIcon();
			} else if (!TextUtils.isEmpty(user.profile.displayName)) { //color from display name
				// The color comes from the value returned by getAsciiValue for the display name,
				// not from the raw name.
				String initials = PhotoUtil.getAsciiValue(user.profile.displayName);
				colorResId = PhotoUtil.getAvatarBackgroundColor(getContext(), initials);
				imageResId = PhotoUtil.getDefaultAvatarIcon();
			} else {
				colorResId = PhotoUtil.getAvatarBackgroundColor(getContext(), "00");
				imageResId = PhotoUtil.getDefaultAvatarIcon();
			}
			avatar.setBackgroundColor(getResources().getColor(colorResId));
			avatar.setLocalDrawableResource(imageResId);
			avatar.setUserInitials(user.profile.displayName, 19);
		} else { //anonymous user
			int colorResId = PhotoUtil.getAvatarBackgroundColor(getContext(), "00");
			int imageResId = PhotoUtil.getDefaultAvatarIcon();
			avatar.setBackgroundColor(getResources().getColor(colorResId));
			avatar.setLocalDrawableResource(imageResId);
		}
	}
}
