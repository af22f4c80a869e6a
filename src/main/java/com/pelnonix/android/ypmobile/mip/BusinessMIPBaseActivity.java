/*
 * Drives a business detail screen: it reads a Business from the launching intent and offers
 * sharing, MyBook saving, contact saving, reviews, photos, notes, edit suggestions and a
 * rate-the-app prompt for it. Work is requested by integer task id through execBG or execUI and
 * lands in runTask, which switches to the matching method. Several of those ids are literals
 * offset from Integer.MIN_VALUE, next to the named constants. Actions that need an account go
 * through signInBeforeLaunch, whose trailing arguments reach launchActivity and, for request codes
 * 22 and 23, come back in onActivityResult. Most user actions are followed by paired Adms and
 * YPCST click logs tagged with m_businessMIPPageName.
 */
package com.pelnonix.android.ypmobile.mip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.pelnonix.android.ypmobile.data.Image;
import com.pelnonix.android.libhelper.facebook.FacebookHelper;
import com.pelnonix.android.libhelper.facebook.IFBShareListener;
import com.pelnonix.android.libhelper.google.GoogleHelper;
import com.pelnonix.android.task.DialogTask;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPBroadcast;
import com.pelnonix.android.ypmobile.YPMenuActivity;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Review;
import com.pelnonix.android.ypmobile.data.BusinessReviewsResult;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.data.RatingAttribute;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.UserProfile;
import com.pelnonix.android.ypmobile.data.YPUserAction.ACTION_ID;
import com.pelnonix.android.ypmobile.data.session.MIPSession;
import com.pelnonix.android.ypmobile.dialog.RateTheAppDialog;
import com.pelnonix.android.ypmobile.dialog.ResendEmailConfirmationDialog;
import com.pelnonix.android.ypmobile.dialog.SaveToAddressBookDialog;
import com.pelnonix.android.ypmobile.intent.NotesIntent;
import com.pelnonix.android.ypmobile.intent.PhotoUploadIntent;
import com.pelnonix.android.ypmobile.intent.PhotoUploadSelectIntent;
import com.pelnonix.android.ypmobile.intent.WebViewIntent;
import com.pelnonix.android.ypmobile.intent.WriteReviewIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.task.MyBookCustomActionsActivityTask;
import com.pelnonix.android.ypmobile.task.PhoneCallTrackingTask;
import com.pelnonix.android.ypmobile.task.UserProfileTask;
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookBusinessesAddTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookBusinessesDeleteTask;
import com.pelnonix.android.ypmobile.util.AndroidPermissionManager;
import com.pelnonix.android.ypmobile.util.BuildUtil;
import com.pelnonix.android.ypmobile.util.ContactAccessor;
import com.pelnonix.android.ypmobile.util.LogUtil;
import com.pelnonix.android.ypmobile.util.RateMeDialogUtil;
import com.pelnonix.android.ypmobile.util.ReviewRatingUtils;
import com.pelnonix.android.ypmobile.util.UIUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Base MIP activity.
 */
public class BusinessMIPBaseActivity extends YPMenuActivity implements IFBShareListener {

	/**
	 * The business shown, taken from the "business" intent extra in onCreate. Most methods read
	 * it, and the MyBook and notes flows update its fields (inMyBook, collections, hasNote) in
	 * place so the screen reflects changes without a reload.
	 */
	protected Business m_business;
	/**
	 * Holds the most recent DialogTask; each dialog flow replaces it with a new instance before
	 * asking whether a dialog is already in the foreground.
	 */
	protected DialogTask m_dialogTask;
	/**
	 * Page name sent as prop8/eVar8 in every Adms click log, passed to the photo upload screen,
	 * and compared case-insensitively with "MIP_business_detail_map" in runTaskShareBusiness.
	 */
	protected String m_businessMIPPageName;
	/**
	 * Shortened listing link. Twitter sharing does nothing while it is null, and getEmailBody and
	 * the tweet prefer it over the listing URL built from the ypId when it is non-empty.
	 */
	protected String m_shortUrl;
	/**
	 * While true, the rate-the-app popup is not queued from onResume or from
	 * runTaskUpdateYPUserAction.
	 */
	protected boolean m_showingMyBookCoachScreen;
	/**
	 * Task ids counted up from Integer.MIN_VALUE: -2147483648, -2147483647, -2147483646,
	 * -2147483645, then -2147483643 (one value skipped by the +2) and -2147483642. They stay clear
	 * of the literal ids -2147483640, -2147483639, -2147483616 and -2147483615 handled in runTask,
	 * and of the small ids 18 to 21.
	 */
	protected final int TASK_BG_UPLOAD_CALL_TRACKING = Integer.MIN_VALUE;
	protected final int TASK_BG_MYBOOK_BUSINESS_UPDATE = TASK_BG_UPLOAD_CALL_TRACKING + 1;
	protected final int TASK_UI_MYBOOK_BUSINESS_UPDATED = TASK_BG_MYBOOK_BUSINESS_UPDATE + 1;
	protected final int TASK_SHARE_BUSINESS = TASK_UI_MYBOOK_BUSINESS_UPDATED + 1;
	protected final int TASK_SHOW_TOAST = TASK_SHARE_BUSINESS + 2;
	protected final int TASK_UI_ORGANIZE = TASK_SHOW_TOAST + 1;

	/**
	 * True from the moment a Facebook share is started until OnFBShareSuccessful or
	 * OnFBShareFailed runs; it is saved in onSaveInstanceState so a recreated activity can start
	 * the share again.
	 */
	private boolean m_fbShareInProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_business = getIntent().getParcelableExtra("business");
		// restore request FB share status if available
		if (savedInstanceState != null) {
			// Restores the flag written by onSaveInstanceState; on a fresh launch it keeps its
			// default of false.
			m_fbShareInProgress = savedInstanceState.getBoolean("fbShareInProgress");
		}
		// re-initiate FB share request if it's in progress
		if (m_fbShareInProgress) {
			// If the activity was recreated while a share was pending, the Facebook share is
			// issued again; runTaskShareFacebook sets the flag back to true.
			runTaskShareFacebook();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// show Rate Me dialog
		if (!m_showingMyBookCoachScreen && RateMeDialogUtil.showRateMeDialog() && Data.appSession().getPromo() == null) {
			// Queues the rate-the-app popup, the -2147483616 case in runTask, only when no MyBook
			// coach screen is showing, RateMeDialogUtil allows it and the app session holds no
			// promo.
			execBG(-2147483616);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("resumed", true);
		// Persists the pending Facebook share so onCreate can resume it after recreation.
		savedInstanceState.putBoolean("fbShareInProgress", m_fbShareInProgress);
	}

	/**
	 * No-op in this class; onMyBookBusinessUpdated calls it with the organize flag once the
	 * recorded added business matches this page, giving subclasses a place to refresh their MyBook
	 * display.
	 */
	protected void updateMyBookAddedDisplay(boolean showOrganizeScreen) {
	}

	/**
	 * No-op in this class; the task 18 case calls it to offer MyBook category choices when the
	 * business is not yet in MyBook.
	 */
	protected void showMyBookCategoriesDisplay() {
	}

	protected void hideMyBookCategoriesDisplay() {
	}

	protected void showMyBookAddedToast(FavoriteCategory[] cats) {
		// Formats the added-to-MyBook message from the chosen categories and posts it as a long
		// toast through TASK_SHOW_TOAST; the removed variant below works the same way with the
		// business.
		CharSequence msg = UIUtil.formatMybookAdded(cats);
		execUI(TASK_SHOW_TOAST, msg);
	}

	protected void showMyBookRemovedToast(Business business) {
		CharSequence msg = UIUtil.formatMybookRemoved(business);
		execUI(TASK_SHOW_TOAST, msg);
	}

	protected void uploadCallTracking() {
		// Call tracking is uploaded only for a business with a ypId; errors from the task are
		// printed and otherwise ignored.
		if (m_business.impression.ypId != null) {
			PhoneCallTrackingTask ctt = new PhoneCallTrackingTask(this);
			ctt.setPhoneNumber(m_business.phone);
			ctt.setYpId(m_business.impression.ypId);
			try {
				ctt.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * data[0] is a Boolean (true = add, false = remove). When adding, data[1] must be a
	 * FavoriteCategory[] whose codes become the collections sent with the add.
	 */
	protected void updateBusinessToMyBook(Object... data) {
		try {
			// A bad cast, a missing data[1] or a failing task all drop to the catch below, so
			// nothing after the failing step runs.
			boolean add = (Boolean) data[0];
			if (add) {
				// Captured before inMyBook is set to true, so the added toast shows only for a
				// first add and not when a business already in MyBook is saved again with new
				// categories.
				boolean wasInMyBook = m_business.inMyBook;
				FavoriteCategory[] cats = (FavoriteCategory[]) data[1];
				// Only the category codes are sent; an empty cats array yields an empty code
				// array.
				String[] catCodes = new String[cats.length];
				for (int i = 0; i < catCodes.length; i++) {
					catCodes[i] = cats[i].code;
				}
				// The add task runs first; if it throws, the local update, session record,
				// broadcasts and toast are all skipped.
				MyBookBusinessesAddTask mbbat = new MyBookBusinessesAddTask(this);
				mbbat.setBusiness(m_business);
				mbbat.setCollections(catCodes);
				mbbat.execute();

				// Local state follows the add right after the task's execute returns, so this
				// screen shows the business as saved with its new categories.
				m_business.inMyBook = true;
				m_business.collections = cats;
				// Records this ypId in the MIP session; onMyBookBusinessUpdated later compares
				// that value with the page's own business before refreshing.
				Data.mipSession().setMyBookBusinessAdded(m_business.impression.ypId);
				// add user action for adding business to MyBook
				execUI(-2147483615);
				// send broadcast to notify all MIP to update their MyBook
				// updates
				YPBroadcast.myBookBusinessAdded(this, m_business, -1);

				if (!wasInMyBook) {
					showMyBookAddedToast(m_business.collections);
				}
			} else {
				// Removal needs only the ypId; collections are cleared so no stale categories stay
				// on the business.
				MyBookBusinessesDeleteTask mbbdt = new MyBookBusinessesDeleteTask(this);
				mbbdt.setYpid(m_business.impression.ypId);
				mbbdt.execute();

				m_business.inMyBook = false;
				m_business.collections = null;
				Data.mipSession().setMyBookBusinessDeleted(m_business.impression.ypId);
				// Other screens are told of the removal, and myBookChanged follows for both
				// branches.
				YPBroadcast.myBookBusinessRemoved(this, m_business, -1);
				showMyBookRemovedToast(m_business);
			}
			// notify MIP to update MyBook page
			YPBroadcast.myBookChanged(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onMyBookBusinessUpdated(Object... data) {
		// data[0] is the organize flag; onSessionChanged passes true for an added business and
		// false for a deleted one.
		boolean organize = (Boolean) data[0];
		String businessYpId = Data.mipSession().getMyBookBusinessAdded();
		// Refreshes only when the business last recorded as added is this page's business; for
		// example ypId "123" recorded while this screen shows "456" leaves it untouched.
		if (businessYpId != null && businessYpId.compareTo(m_business.impression.ypId) == 0) {
			updateMyBookAddedDisplay(organize);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// The hardware menu key opens the share sheet instead of the menu; every other key goes to
		// the superclass.
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				onClickShare();
				handled = true;
				break;

			default:
				handled = super.onKeyDown(keyCode, event);
				break;
		}

		return handled;
	}

	protected void runTaskShareBusiness() {
		try {
			// Both flags passed to the actions sheet follow MyBook membership, except that the map
			// page reports the business as not added to the address book.
			boolean addedToAddressBook = m_business.inMyBook;
			if (m_businessMIPPageName.equalsIgnoreCase("MIP_business_detail_map")) {
				addedToAddressBook = false;
			}
			boolean saveCoupon = m_business.inMyBook;
			// The task shows the custom actions sheet, and its execute returns the id of the
			// option the user picked.
			MyBookCustomActionsActivityTask mbcts = new MyBookCustomActionsActivityTask(this,m_business,addedToAddressBook,saveCoupon);
			// execute the task and return the clickId
			int clickId = mbcts.execute();

			// Each case starts the action for the picked option and logs the matching click; an id
			// with no case does nothing.
			switch (clickId) {
				case 2131624141:
					runTaskShareFacebook();
					logFacebookShare();
					break;
				case 2131624142:
					runTaskShareTwitter();
					logTwitterShare();
					break;
				case 2131624143:
					// Google sharing goes through runTask case 21, which calls runTaskShareGoogle.
					execUI(21);
					logGoogleShare();
					break;
				case 2131624144:
					runTaskShareSMS();
					logSMSShare();
					break;
				case 2131624145:
					runTaskShareEmail();
					logEmailShare();
					break;
				case 2131624148:
					// Review type 1 opens the user's existing review for editing; any other value
					// starts a new review.
					if(mbcts.getReviewType()==1){
						onClickEditReview();
					}else{
						onClickWriteReview();
					}
					logWriteReviewClick();
					break;
				case 2131624149:
					runTaskAddPhoto();
					break;
				case 2131624150:
					runTaskNotes();
					logAddNoteClick();
					break;
				case 2131624151:
					execUI(TASK_UI_ORGANIZE);
					logOrganizeButtonClick();
					break;
				case 2131624153:
					// if it's the first-time OK button is pressed,
					// show auto add business to MyBook message
					if (Data.appSettings().saveToMyBookFirstTime().get()) {
						showSaveToAddressBookMessage();
					}
					logAddToAddressBookClick();
					// Case 20 adds the business to contacts when the permission is enabled, then
					// saves to MyBook if the user setting is on.
					execUI(20);
					break;
				case 2131624154:
					runTaskUpdateBusinessInfo();
					logUpdateBusinessInfoClick();
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void runTaskShareGoogle() {

		// Builds the business name, the address line and the listing URL separated by CRLF.
		StringBuilder btText = new StringBuilder(m_business.name + "\r\n");
		StringBuilder addressText = new StringBuilder();
		if (!TextUtils.isEmpty(m_business.address)) {
			addressText.append(m_business.address);
		}
		// City and state are added only as a pair, with the zip appended after a space when
		// present.
		if (!TextUtils.isEmpty(m_business.city) && !TextUtils.isEmpty(m_business.state)) {
			addressText.append(m_business.city + ", " + m_business.state);
			if (!TextUtils.isEmpty(m_business.zip)) {
				addressText.append(" " + m_business.zip);
			}
		}
		btText.append(addressText);

		String contentUrl = null;
		if (m_business.impression.ypId != null) {
			contentUrl = "http://www.yp.com/listings/mip/" + m_business.impression.ypId;
			btText.append("\r\n");
			btText.append(contentUrl);
		}

		GoogleHelper helper = getGoogleHelper();
		// contentUrl is null here when the business has no ypId, and the text then carries no
		// link.
		helper.shareLinkOnGoogle(this, contentUrl, btText.toString());
	}

	protected void runTaskShareFacebook() {
		// The Facebook link uses the listing URL built from ypId, not m_shortUrl.
		String contentUrl = "http://www.yp.com/listings/mip/" + m_business.impression.ypId;
		String description = "Share your own tips, photos and more - tell us what you think of this business!";
		String title = m_business.name;
		String businessImageUrl = null;

		// The first photo's full image becomes the preview when it exists; otherwise null is
		// passed.
		if (m_business.photos != null && m_business.photos.length > 0 && m_business.photos[0].fullImagePath != null) {
			businessImageUrl = m_business.photos[0].fullImagePath;
		}
		FacebookHelper fbHelper = FacebookHelper.getInstance(this);
		// Set before the share call so that a recreation during the Facebook flow restarts it from
		// onCreate.
		m_fbShareInProgress = true;
		fbHelper.shareLinkOnFacebook(this, this, contentUrl, title, businessImageUrl, description);
	}

	protected void runTaskShareTwitter() {
		// Nothing is shared until a short URL has been set.
		if (m_shortUrl != null) {
			// limit the character count of the tweet
			final String attribution = "from the YP app";
			StringBuilder body = new StringBuilder();
			body.append(m_business.name + ", ");

			StringBuilder address = new StringBuilder();
			if (!TextUtils.isEmpty(m_business.address)) {
				address.append(m_business.address);
			}
			if (!TextUtils.isEmpty(m_business.city) && !TextUtils.isEmpty(m_business.state)) {
				address.append(" " + m_business.city + ", " + m_business.state);
				if (!TextUtils.isEmpty(m_business.zip)) {
					address.append(" " + m_business.zip);
				}
				address.append(", ");
			}
			StringBuilder url = new StringBuilder();

			// An empty short URL falls back to the listing URL from ypId; with neither, the tweet
			// has no link.
			if(!TextUtils.isEmpty(m_shortUrl)){
				url.append(m_shortUrl + ", ");
			}else if (m_business.impression.ypId != null) {
				url.append("http://www.yp.com/listings/mip/" + m_business.impression.ypId + ", ");
			}
			// When the full text would pass 140 characters, the address is dropped. Example: name
			// part 20, address 60, URL 30 and the 15-character attribution total 125, so the
			// address stays; with an 80-character address the total is 145 and it is left out. The
			// name part itself is not shortened.
			if (body.length() + address.length() + url.length() + attribution.length() > 140) {
				body.append(url.toString() + attribution);
			} else {
				body.append(address.toString() + url.toString() + attribution);
			}
			// The text is URI-encoded, placed into the twitter_share_link_fmt string resource and
			// opened with ACTION_VIEW.
			String twitter_msg = String.format(getString(R.string.twitter_share_link_fmt), Uri.encode(body.toString()));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(twitter_msg));
			startActivity(intent);
		}
	}

	protected void runTaskShareEmail() {
		Intent intent;
		if (m_business != null) {
			try {
				// The subject is the business name plus a fixed suffix; the body comes from
				// getEmailBody, which SMS sharing also uses.
				intent = AppUtil.getEmailIntent(null, m_business.name + " on the YP app", getEmailBody());
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// Thrown when no app can handle the email intent; a dialog tells the user to add
				// an email account.
				showMessageDialog(getString(R.string.email_no_app_txt), getString(R.string.add_email_txt));
			}
		}
	}

	/**
	 * Launch SMS message screen
	 */
	@SuppressLint("NewApi")
	protected void runTaskShareSMS() {
		if (m_business != null) {
			// From KitKat on, the text goes out as a plain-text ACTION_SEND, pinned to the default
			// SMS app when the system reports one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this);

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, getEmailBody());

				if (defaultSmsPackage != null) {
					sendIntent.setPackage(defaultSmsPackage);
				}
				startActivity(sendIntent);

			} else {
				// Before KitKat, the older SMS content type with the sms_body extra opens the
				// messaging screen.
				Intent smsIntent = new Intent(Intent.ACTION_VIEW);
				smsIntent.putExtra("sms_body", getEmailBody());
				smsIntent.setType("vnd.android-dir/mms-sms");
				startActivity(smsIntent);
			}
		}
	}

	protected void onClickEditReview() {
		if (m_business != null) {
			// User current Review Index
			int userReviewIndex = getUserReviewIndex();
			if (userReviewIndex != -1) {
				// edit
				WriteReviewIntent writeReviewIntent = new WriteReviewIntent(this);
				writeReviewIntent.setBusiness(m_business);
				BusinessReviewsResult brr = Data.mipSession().getReviewsResult();
				// Guards the array access; if the index is out of range the editor still opens,
				// but without edit data.
				if (userReviewIndex < brr.reviews.length) {
					Review businessReview = brr.reviews[userReviewIndex];
					// The review's rating is cast to int for the editor.
					writeReviewIntent.setEditReview(true, businessReview.body, businessReview.id, (int) businessReview.rating);
					// set rating attributes for Edit Ratings
					if (businessReview.ratingAttributes != null) {
						// get review rating attributes
						RatingAttribute[] reviewRatings = ReviewRatingUtils.getRatingAttributes(m_business,
								ReviewRatingUtils.convertArrayToMap(businessReview.ratingAttributes));
						// set review rating attributes
						writeReviewIntent.setRatingAttributes(reviewRatings);
					}
					// set review images for edit
					Image[] images = businessReview.linkedImageArray;
					// Images are copied into an ArrayList for the intent; a null or empty array
					// leaves the linked images unset.
					if (images != null && images.length > 0) {
						ArrayList<Image> reviewImages = new ArrayList<Image>(Arrays.asList(images));
						writeReviewIntent.setLinkedImageList(reviewImages);
					}
				}
				startActivity(writeReviewIntent);
			}
		}
	}

	protected void onClickWriteReview() {
		if (m_business != null) {
			// A business the user already reviewed shows a message instead of a new review;
			// onClickEditReview is the path for changing it.
			if (m_business.isReviewedByCurrentUser) {
				showMessageDialog(getString(R.string.already_reviewed));
			} else {
				WriteReviewIntent writeReviewIntent = new WriteReviewIntent(this);
				writeReviewIntent.setBusiness(m_business);
				// Routed through signInBeforeLaunch with needsVerification true and no request
				// code, so after sign-in the editor starts with startActivity.
				execBG(-2147483640, true, writeReviewIntent);
			}
		}
	}

	protected int getUserReviewIndex() {
		int index = -1; // -1 means no User reviewed this business
		BusinessReviewsResult brr = Data.mipSession().getReviewsResult();
		// With no cached reviews result the index stays -1.
		if (brr != null) {
			User user = Data.appSession().getUser();
			// Iterate Reviews to find the one User created
			for (int i = 0; i < brr.reviews.length; i++) {
				Review rev = brr.reviews[i];
				// Matches either the review's currentUser flag or an author id equal to the
				// signed-in user's profile userId; the first match wins.
				if (rev.currentUser
						|| (user != null && user.profile != null && rev.authorUserId != null && rev.authorUserId
								.equals(user.profile.userId))) {
					index = i;
					break;
				}
			}
		}
		return index;
	}

	protected void runTaskAddPhoto() {
		if (m_business != null) {
			PhotoUploadSelectIntent photoUploadSelectIntent = new PhotoUploadSelectIntent(this, false);
			// Sign-in with verification, then startActivityForResult with code 23;
			// onActivityResult turns the chosen source into a PhotoUploadIntent.
			execBG(-2147483640, true, photoUploadSelectIntent, 23);
			logAddPhotoClick();
		}
	}

	protected void runTaskUpdateBusinessInfo() {
		if (m_business != null) {
			WebViewIntent webIntent = new WebViewIntent(this);
			webIntent.setTitle("Suggest an Edit");
			// The edit page URL fills the itl_url_fmt resource with the host from debug settings
			// and the ypId; the finish URL uses the same host so the web view can recognise the
			// end of the flow.
			String urlStr = String.format(getString(R.string.itl_url_fmt), Data.debugSettings().updateBusinessHost()
					.get(), m_business.impression.ypId);
			webIntent.setUrlInternal(true);
			webIntent.setUrl(urlStr);
			String finishUrl = String.format(getString(R.string.itl_finish_url_fmt), Data.debugSettings()
					.updateBusinessHost().get());
			webIntent.setFinishUrl(finishUrl);
			startActivity(webIntent);
			// add user action YPUserActionCompletedITL here
			Data.ypUserAction().addUserAction(ACTION_ID.YPUserActionCompletedITL, true, false);
		}
	}

	protected void runTaskNotes() {
		if (m_business != null) {
			// Take user to Note intent.
			NotesIntent notesIntent = new NotesIntent(this);
			notesIntent.setBusiness(m_business);
			// Tells the notes screen whether the business already has a note.
			notesIntent.setHasExisting(m_business.hasNote);
			// Notes need no verification; request code 22 lets onActivityResult set hasNote from
			// the result.
			execBG(-2147483640, false, notesIntent, 22);
		}
	}

	/**
	 * No-op in this class; reached through TASK_UI_ORGANIZE from the organize option of the share
	 * sheet.
	 */
	protected void runTaskOrganize() {
	}

	/**
	 * Expects data[0] to be a Boolean needsVerification, followed by the arguments for
	 * launchActivity. It uses the cached user when signed in and otherwise runs the join task.
	 * When verification is required and the cached profile is unverified, the profile is fetched.
	 * If the account is still unverified, the resend-confirmation dialog is shown and nothing is
	 * launched. If it is now verified, the cached user is updated.
	 */
	private void signInBeforeLaunch(Object... data) {
		try {
			// use cached session first to check if the user is logged in
			User user = Data.appSession().getUser();
			if (user == null || !user.isSignedInToYP()) {
				// sign in background
				JoinLandingActivityTask jlat = new JoinLandingActivityTask(this);
				// The task's result replaces the cached user; a null or signed-out result ends the
				// method without launching anything.
				user = jlat.execute();
			}
			if (user != null && user.isSignedInToYP()) {
				// checks if user is signed in but needs verification
				boolean needsVerification = (Boolean) data[0];
				if (needsVerification && !user.profile.verified) {
					// get User Profile to check if account is verified
					UserProfileTask upt = new UserProfileTask(this);
					upt.setAccessToken(user.accessToken);
					try {
						// An error while fetching the profile is printed, and the launch goes
						// ahead as if the account were verified.
						UserProfile profile = upt.execute();
						if (profile != null) {
							// show ResendEmailConfirmationDialog if not
							// verified
							if (!profile.verified) {
								m_dialogTask = new DialogTask(this);
								if (!m_dialogTask.isDialogInForeground()) {
									m_dialogTask.setDialog(ResendEmailConfirmationDialog.class);
									m_dialogTask.setFlag("hideWelcome", true);
									try {
										m_dialogTask.execute();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								// Returns here so the activity is not launched for an unverified
								// account.
								return;
							} else {
								// Caches the refreshed profile so the next call finds it verified
								// and skips the fetch.
								user.profile = profile;
								Data.appSession().setUser(user);
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// strip out the first arg because it's not needed to init the
				// intent
				Object[] params = new Object[data.length - 1];
				// Drops data[0]; for example [true, intent, 23] becomes [intent, 23] for the
				// launch task -2147483639.
				for (int i = 0; i < data.length - 1; i++) {
					params[i] = data[i + 1];
				}
				execUI(-2147483639, params);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * data[0] is the Intent. An optional Integer data[1] of zero or more starts it for a result,
	 * while a missing or negative code uses startActivity.
	 */
	private void launchActivity(Object... data) {
		Intent intent = (Intent) data[0];
		int requestCode = -1;
		if (data.length > 1) {
			requestCode = (Integer) data[1];
		}
		if (requestCode >= 0) {
			startActivityForResult(intent, requestCode);
		} else {
			startActivity(intent);
		}
	}

	protected void runTaskShowToast(Object... data) {
		CharSequence msg = (CharSequence) data[0];
		// Shown as a long toast; data[0] may be any CharSequence, including the formatted MyBook
		// messages.
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	protected void runTaskUpdateYPUserAction() {
		// add user action for adding business to MyBook
		Data.ypUserAction().addUserAction(ACTION_ID.YPUserActionAddedBusinessToMyBook, true, false);
		// Unlike onResume, this path does not check for an app promo before queuing the
		// rate-the-app popup.
		if (!m_showingMyBookCoachScreen && RateMeDialogUtil.showRateMeDialog()) {
			execBG(-2147483616);
		}
	}

	protected void runTaskRatemePopup(Object... data) {
		m_dialogTask = new DialogTask(this);
		// Proceeds only when the new DialogTask reports no dialog in the foreground.
		if (!m_dialogTask.isDialogInForeground()) {
			try {
				m_dialogTask.setDialog(RateTheAppDialog.class);
				// execute returns the button clicked. Positive opens the store page for this
				// package, negative records a refusal, and any other result records a rate-later
				// action.
				int clickId = m_dialogTask.execute();
				if (clickId == DialogInterface.BUTTON_POSITIVE) {
					startActivity(BuildUtil.getStoreIntent(this, getPackageName()));
					// add user action YPUserActionRateTheApp here
					Data.ypUserAction().addUserAction(ACTION_ID.YPUserActionRatedTheApp, false, false);
				} else if (clickId == DialogInterface.BUTTON_NEGATIVE) {
					// add user action YPUserActionRefusedToRate here
					Data.ypUserAction().addUserAction(ACTION_ID.YPUserActionRefusedToRate, false, false);
				} else {
					// add user action YPUserActionMayRateLater here
					Data.ypUserAction().addUserAction(ACTION_ID.YPUserActionMayRateLater, false, false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a newline-separated share text of name, street address, "City, ST zip", phone and
	 * link, skipping empty parts; used by both email and SMS.
	 */
	protected String getEmailBody() {
		StringBuilder body = new StringBuilder();
		body.append(m_business.name + "\n");
		if (!TextUtils.isEmpty(m_business.address)) {
			body.append(m_business.address);
			body.append("\n");
		}
		if (!TextUtils.isEmpty(m_business.city) && !TextUtils.isEmpty(m_business.state)) {
			body.append(m_business.city);
			body.append(", ");
			body.append(m_business.state);
			if (!TextUtils.isEmpty(m_business.zip)) {
				body.append(" ");
				body.append(m_business.zip);
			}
			body.append("\n");
		}
		if (!TextUtils.isEmpty(m_business.phone)) {
			String phone = m_business.phone;
			// A 10-character number is split 3-3-4, so "5551234567" becomes "(555) 123-4567"; any
			// other length is used as stored.
			if (m_business.phone.length() == 10) {
				phone = "(" + m_business.phone.substring(0, 3) + ") " + m_business.phone.substring(3, 6) + "-"
						+ m_business.phone.substring(6);
			}
			body.append(phone + "\n");
		}
		// The short URL is preferred; without it the listing URL from ypId is used, and with no
		// ypId either the body ends after the phone line.
		if (!TextUtils.isEmpty(m_shortUrl)) {
			body.append(m_shortUrl);
		} else if (m_business.impression.ypId != null) {
			body.append("http://www.yp.com/listings/mip/" + m_business.impression.ypId);
		}
		return body.toString();
	}

	/**
	 * check if contact already exists. If not, create a new contact and add it
	 * to contact list.
	 */
	private void AddToContacts() {

		// Skips the insert when ContactAccessor already finds a matching contact, so repeated
		// saves do not create duplicates.
		ContactAccessor ca = new ContactAccessor(this);
		if (!ca.doesContactExist(m_business)) {
			ca.addToContact(m_business);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Cleared on every result, before the request code is examined.
		AndroidPermissionManager.isPermissionDialogInForeground = false;
		switch (requestCode) {
			// Code 3 is the contacts request; an empty result array, as from a cancelled request,
			// counts as denied and shows a toast.
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					AddToContacts();
				} else {
					Toast.makeText(this, getString(R.string.contact_readwrite_permission_disabled_message), Toast.LENGTH_SHORT).show();
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
	}

	/**
	 * Central dispatcher for the ids queued with execBG and execUI; unknown ids go to the
	 * superclass. The literal cases are -2147483640 for sign-in then launch, -2147483639 for
	 * launch, -2147483616 for the rate-the-app popup, -2147483615 for the MyBook user action, 18
	 * and 19 to turn saving to MyBook on or off, 20 for contacts and 21 for Google sharing.
	 */
	@Override
	public void runTask(int taskId, Object... data) {
		switch (taskId) {
			case TASK_BG_UPLOAD_CALL_TRACKING:
				uploadCallTracking();
				break;

			case TASK_BG_MYBOOK_BUSINESS_UPDATE:
				updateBusinessToMyBook(data);
				break;

			case TASK_UI_MYBOOK_BUSINESS_UPDATED:
				onMyBookBusinessUpdated(data);
				break;

			case TASK_SHARE_BUSINESS:
				runTaskShareBusiness();
				break;

			case TASK_SHOW_TOAST:
				runTaskShowToast(data);
				break;

			case TASK_UI_ORGANIZE:
				runTaskOrganize();
				break;

			case -2147483640:
				signInBeforeLaunch(data);
				break;

			case -2147483639:
				launchActivity(data);
				break;

			case -2147483616:
				runTaskRatemePopup(data);
				break;

			case -2147483615:
				runTaskUpdateYPUserAction();
				break;

			case 18:
				// Case 18 turns saving to MyBook on and, if the business is not already saved,
				// shows the category choices.
				Data.userSettings().saveToMyBook().set(true);
				// show the categories to select for MyBook
				if (!m_business.inMyBook) {
					showMyBookCategoriesDisplay();
				}
				break;

			case 19:
				Data.userSettings().saveToMyBook().set(false);
				break;

			case 20:
				try {
					// Contacts are written here only when the permission is already enabled;
					// onRequestPermissionsResult also calls AddToContacts once the permission is
					// granted.
					if (AndroidPermissionManager.isContactPermissionEnabled(this)) {
						AddToContacts();
					}
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				// also save to MyBook if the user chose to
				if (Data.userSettings().saveToMyBook().get()) {
					// Task 18 shows category choices only when the business is not yet in MyBook.
					execUI(18);
				}
				break;

			case 21:
				runTaskShareGoogle();
				break;

			default:
				super.runTask(taskId, data);
				break;

		}
	}

	/**
	 * MIPSession add and delete changes both queue TASK_UI_MYBOOK_BUSINESS_UPDATED, passing true
	 * for add and false for delete as the organize flag; other sessions and properties are
	 * ignored.
	 */
	public void onSessionChanged(Session session, String propertyName) {
		if (session instanceof MIPSession) {
			if (MIPSession.MYBOOK_BUSINESS_ADDED.equals(propertyName)) {
				// My Book business added, update book icon display
				execUI(TASK_UI_MYBOOK_BUSINESS_UPDATED, true);
			} else if (MIPSession.MYBOOK_BUSINESS_DELETED.equals(propertyName)) {
				// My Book business deleted, update book icon display
				execUI(TASK_UI_MYBOOK_BUSINESS_UPDATED, false);
			}
		}
	}

	protected void onClickShare() {
		// Runs runTaskShareBusiness under the background task id TASK_SHARE_BUSINESS.
		execBG(TASK_SHARE_BUSINESS);
	}

	protected void showSaveToAddressBookMessage() {
		// if it's the first-time OK button is pressed, show auto add business
		// to MyBook message
		if (Data.appSettings().saveToMyBookFirstTime().get()) {
			// The first-time flag is cleared before the dialog, so the message is offered at most
			// once even if showing it fails.
			Data.appSettings().saveToMyBookFirstTime().set(false);
			m_dialogTask = new DialogTask(this);
			if (!m_dialogTask.isDialogInForeground()) {
				try {
					m_dialogTask.setDialog(SaveToAddressBookDialog.class);
					int clickId = m_dialogTask.execute();
					// OK runs case 18, which turns saving to MyBook on; any other result runs case
					// 19, which turns it off.
					if (clickId == DialogInterface.BUTTON_POSITIVE) {
						logOkButtonClick();
						// Save to MyBook
						execUI(18);
					} else {
						logCancelButtonClick();
						// user has selected NOT to save to address book
						execUI(19);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for the photo (23) and notes (22) requests are handled here; all other results
		// go to the Facebook callback manager so a pending share can complete.
		if (requestCode != 23 && requestCode != 22) {
			FacebookHelper fbHelper = FacebookHelper.getInstance(this);
			fbHelper.getCallbackManager().onActivityResult(requestCode, resultCode, data);
		}

		switch (requestCode) {
			case 23:
				PhotoUploadIntent photoUploadIntent = new PhotoUploadIntent(this);
				photoUploadIntent.setBusiness(m_business);
				photoUploadIntent.setPageName(m_businessMIPPageName);
				// The result code from the selection screen is passed on as the upload source.
				photoUploadIntent.setSource(resultCode);
				startActivity(photoUploadIntent);
				break;
			case 22:
				// The notes screen reports a saved note with RESULT_OK; any other result marks the
				// business as having no note.
				m_business.hasNote = (resultCode == Activity.RESULT_OK);
				break;
		}
	}

	/**
	 * Adms gets the link code in prop6/eVar6, the page name in prop8/eVar8 and click events from
	 * the business; YPCST gets the same code as linkType plus the business. The share and click
	 * loggers below follow this layout with their own codes.
	 */
	protected void logFacebookShare() {
		// Adms Facebook share
		Bundle adms = new Bundle();
		adms.putString("prop6", "1244");
		adms.putString("eVar6", "1244");
		adms.putString("prop8", m_businessMIPPageName);
		adms.putString("eVar8", m_businessMIPPageName);
		if (m_business != null) {
			adms.putString("events", LogUtil.getClickEvents(m_business));
		}
		Log.admsClick(this, adms);

		// YPCST Facebook share
		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", "1244");
		if (m_business != null) {
			ypcst.putParcelable("business", m_business);
		}
		Log.ypcstClick(this, ypcst);
	}

	protected void logTwitterShare() {
		// Adms Twitter share
		Bundle adms = new Bundle();
		adms.putString("prop6", "1245");
		adms.putString("eVar6", "1245");
		adms.putString("prop8", m_businessMIPPageName);
		adms.putString("eVar8", m_businessMIPPageName);
		if (m_business != null) {
			adms.putString("events", LogUtil.getClickEvents(m_business));
		}
		Log.admsClick(this, adms);

		// YPCST Twitter share
		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", "1245");
		if (m_business != null) {
			ypcst.putParcelable("business", m_business);
		}
		Log.ypcstClick(this, ypcst);
	}

	protected void logEmailShare() {
		// Adms Email share
		Bundle adms = new Bundle();
		adms.putString("prop6", "15");
		adms.putString("eVar6", "15");
		adms.putString("prop8", m_businessMIPPageName);
		adms.putString("eVar8", m_businessMIPPageName);
		if (m_business != null) {
			adms.putString("events", LogUtil.getClickEvents(m_business));
		}
		Log.admsClick(this, adms);

		// YPCST Email share
		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", "15");
		if (m_business != null) {
			ypcst.putParcelable("business", m_business);
		}
		Log.ypcstClick(this, ypcst);
	}

	protected void logSMSShare() {
		// Adms SMS share
		Bundle adms = new Bundle();
		adms.putString("prop6", "510");
		adms.putString("eVar6", "510");
		adms.putString("prop8", m_businessMIPPageName);
		adms.putString("eVar8", m_businessMIPPageName);
		if (m_business != null) {
			adms.putString("events", LogUtil.getClickEvents(m_business));
		}
		Log.admsClick(this, adms);

		// YPCST SMS share
		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", "510");
		if (m_business != null) {
			ypcst.putParcelable("business", m_business);
		}
		Log.ypcstClick(this, ypcst);
	}

	protected void logGoogleShare() {
		// Adms Google Share
		Bundle adms = new Bundle();
		adms.putString("prop6", "2059");
		adms.putString("eVar6", "2059");
		adms.putString("prop8", m_businessMIPPageName);
		adms.putString("eVar8", m_businessMIPPageName);
		if (m_business != null) {
			adms.putString("events", LogUtil.getClickEvents(m_business));
		}
		Log.admsClick(this, adms);

		// YPCST Google Share
		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", "2059");
		if (m_business != null) {
			ypcst.putParcelable("business", m_business);
		}
		Log.ypcstClick(this, ypcst);
	}

	/**
	 * Unlike the share logs, no business events or business parcel are attached.
	 */
	protected void logAddPhotoClick() {
		// Adms Add Photo Click
		Bundle adms = new Bundle();
		adms.putString("prop6", "1783");
		adms.putString("eVar6", "1783");
		adms.putString("prop8", m_businessMIPPageName);
		adms.putString("eVar8", m_businessMIPPageName);
		Log.admsClick(this, adms);

		// YPCST Add Photo Click
		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", "1783");
		Log.ypcstClick(this, ypcst);
	}

	protected void logViewAllPhotoClick(){
		// Adms View All Photo
		Bundle adms = new Bundle();
		adms.putString("prop6", "1194");
		adms.putString("eVar6", "1194");
		adms.putString("prop8", m_businessMIPPageName);
		adms.putString("eVar8", m_businessMIPPageName);
		if (m_business != null) {
			adms.putString("events", LogUtil.getClickEvents(m_business));
		}
		Log.admsClick(this, adms);

		// YPCST View All Photo
		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", "1194");
		Log.ypcstClick(this, ypcst);
	}

	protected void logUpdateBusinessInfoClick() {
		// Adms Update Business Info Click
		Bundle adms = new Bundle();
		adms.putString("prop6", "181");
		adms.putString("eVar6", "181");
		adms.putString("prop8", m_businessMIPPageName);
		adms.putString("eVar8", m_businessMIPPageName);
		// Sends the business heading code as prop65 instead of click events, and only when the
		// business, its impression and headingCode all exist.
		if (m_business != null && m_business.impression != null && m_business.impression.headingCode != null) {
			adms.putString("prop65", m_business.impression.headingCode);
		}
		Log.admsClick(this, adms);

		// YPCST Update Business Info Click
		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", "181");
		if (m_business != null) {
			ypcst.putParcelable("business", m_business);
		}
		Log.ypcstClick(this, ypcst);
	}

	protected void logAddNoteClick() {
		// Code 511 is logged when the business has no note and 512 when it already has one.
		String type = "511";
		if (m_business.hasNote) {
			type = "512";
		}
		// Adms Add Note Click
		Bundle adms = new Bundle();
		adms.putString("prop6", type);
		adms.putString("eVar6", type);
		adms.putString("prop8", m_businessMIPPageName);
		adms.putString("eVar8", m_businessMIPPageName);
		if (m_business != null) {
			adms.putString("events", LogUtil.getClickEvents(m_business));
		}
		Log.admsClick(this, adms);

		// YPCST Add Note Click
		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", type);
		if (m_business != null) {
			ypcst.putParcelable("business", m_business);
		}
		Log.ypcstClick(this, ypcst);
	}

	protected void logOrganizeButtonClick() {
		// Adms Organize Button Click
		Bundle adms = new Bundle();
		adms.putString("prop6", "513");
		adms.putString("eVar6", "513");
		adms.putString("prop8", m_businessMIPPageName);
		adms.putString("eVar8", m_businessMIPPageName);
		Log.admsClick(this, adms);

		// YPCST Organize Button Click
		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", "513");
		Log.ypcstClick(this, ypcst);
	}

	protected void logWriteReviewClick() {
		// Adms Write Review Click
		Bundle adms = new Bundle();
		adms.putString("prop6", "23");
		adms.putString("eVar6", "23");
		adms.putString("prop8", m_businessMIPPageName);
		adms.putString("eVar8", m_businessMIPPageName);
		Log.admsClick(this, adms);

		// YPCST Write Review Click
		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", "23");
		Log.ypcstClick(this, ypcst);
	}

	protected void logAddToAddressBookClick() {
		// Adms gets the click events, but the YPCST log carries no business.
		String type = "87";
		// Adms Add To Address Book Click
		Bundle adms = new Bundle();
		adms.putString("prop6", type);
		adms.putString("eVar6", type);
		adms.putString("prop8", m_businessMIPPageName);
		adms.putString("eVar8", m_businessMIPPageName);
		if (m_business != null) {
			adms.putString("events", LogUtil.getClickEvents(m_business));
		}
		Log.admsClick(this, adms);

		// YPCST Add To Address Book Click
		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", type);
		Log.ypcstClick(this, ypcst);
	}

	/**
	 * Logged for the OK choice in the save-to-address-book dialog; logCancelButtonClick covers any
	 * other choice.
	 */
	protected void logOkButtonClick() {
		// Adms Ok Button Click from save to address book dialog
		Bundle adms = new Bundle();
		adms.putString("prop6", "391");
		adms.putString("eVar6", "391");
		adms.putString("prop8", m_businessMIPPageName);
		adms.putString("eVar8", m_businessMIPPageName);
		Log.admsClick(this, adms);

		// YPCST Ok Button Click from save to address book dialog
		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", "391");
		Log.ypcstClick(this, ypcst);
	}

	protected void logCancelButtonClick() {
		// Adms Cancel Button Click from save to address book dialog
		Bundle adms = new Bundle();
		adms.putString("prop6", "265");
		adms.putString("eVar6", "265");
		adms.putString("prop8", m_businessMIPPageName);
		adms.putString("eVar8", m_businessMIPPageName);
		Log.admsClick(this, adms);

		// YPCST Cancel Button Click from save to address book dialog
		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", "265");
		Log.ypcstClick(this, ypcst);
	}

	@Override
	public void OnFBShareSuccessful() {
		// Clearing the flag stops onCreate from reissuing the share after a later recreation.
		m_fbShareInProgress = false;
		execUI(TASK_SHOW_TOAST, "Thanks for sharing this business.");
	}

	@Override
	public void OnFBShareFailed(String message) {
		// A failure only clears the flag; no message is shown.
		m_fbShareInProgress = false;
	}

}
