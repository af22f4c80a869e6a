/*
 * Shows a sheet of share and collection actions for one saved collection passed in the "mybook"
 * intent extra, sliding its buttons in and hiding the ones that the device or the collection can't
 * use. A share click goes through handleShareClick. When that extra is present, it first runs the
 * sign-in and scope step in the background, which may prompt, sign the user in, refetch the
 * collection and make it public, and then calls execNextTask. execNextTask reads fields from the
 * extra and passes a task id with positional params to execUI or execBG, and runTask switches on
 * those same ids to handlers that build the message and open the target app. Edit, description and
 * delete return the "category" extra with an action name to the caller and finish. The intent
 * extras are the shared state: the steps re-read them, so updates written back into the intent are
 * what later share tasks see.
 */
package com.pelnonix.android.ypmobile.mystuff.mybook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelnonix.android.libhelper.facebook.FacebookHelper;
import com.pelnonix.android.libhelper.facebook.IFBShareListener;
import com.pelnonix.android.libhelper.google.GoogleHelper;
import com.pelnonix.android.task.DialogTask;
import com.pelnonix.android.task.OpenAssetTask;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPActivity;
import com.pelnonix.android.ypmobile.YPBroadcast;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.dialog.MyBookShareCollectionDialog;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.ShortUrlTask;
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCollectionGetTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCollectionsShareTask;

public class SocialCollectionShareActivity extends YPActivity implements View.OnClickListener, IFBShareListener {

	/**
	 * User found or signed in during the sign-in and scope step; it is only set and checked inside
	 * that step.
	 */
	private User m_user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_social_collection_share);

		// Must run before setupButtons, which may hide the description button that this call has
		// just made visible.
		this.setActionItemsVisibilty();

		// disable google when no support in device
		int rstCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		// Play services must report SUCCESS for the Google share button to stay; any other result
		// code removes it.
		if (rstCode != ConnectionResult.SUCCESS) findViewById(R.id.btn_share_google).setVisibility(View.GONE);

		// disable text when no support in device
		if (!AppUtil.isTelephonyServiceEnabled(this)) findViewById(R.id.btn_share_text).setVisibility(View.GONE);

		View view = this.getWindow().getDecorView();
		// Attaches the logging click listener to the views under the decor view; onClick below
		// also logs through logClick.
		ViewUtil.addOnClickListeners(view, LogClickListener.get(this));
		ViewUtil.adjustTextViewMargins(view);

		this.setupButtons();
		// A non-null bundle means the activity is being recreated, for example after rotation, so
		// the slide-in is not replayed.
		if (savedInstanceState == null) {
			this.setupAnimation();
		}
	}

    private void setActionItemsVisibilty() {
        findViewById(R.id.collection_actions).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_share_link).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_view_description).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
    }

	private void setupButtons() {
		// The "mybook" extra must be present here, because its fields are read without a null
		// check.
		FavoriteCategory mybook = getIntent().getParcelableExtra("mybook");

		// A description made only of whitespace counts as none, so "  " hides the button just like
		// null does.
		boolean hasDescription = mybook.description != null && mybook.description.trim().length() > 0;
		// hide these views when no biz in collection
		if (mybook.count == 0) {
			findViewById(R.id.share_title).setVisibility(View.GONE);
			findViewById(R.id.share_buttons).setVisibility(View.GONE);
			findViewById(R.id.share_divider).setVisibility(View.GONE);
		}
		// hide description button when no description saved
		View descripBtn = findViewById(R.id.btn_view_description);
		descripBtn.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
		descripBtn.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
	}


	private void setupAnimation() {
		// Moves from one full own height below the resting place (y delta 1 relative to self) up
		// to 0, so the buttons slide up into view.
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		anim.setStartTime(Animation.START_ON_FIRST_FRAME);
		anim.setDuration(300);

		View btnContainer = findViewById(R.id.btn_container);
		btnContainer.startAnimation(anim);
	}

	/**
	 * Called only from the Facebook success callback. With the "mybook" extra present and the name
	 * "Dinner", the text is: Thank you for sharing your "Dinner" collection!
	 */
	private void showThankYouToast() {
		String textToDisplay = "";

		String shareName = this.getShareName();
		boolean isMyBook = this.isInMyBook();

		StringBuilder s = new StringBuilder();
		s.append("Thank you for sharing ");
		s.append(isMyBook ? "your " : "");
		s.append("\"").append(shareName).append("\"");
		s.append(isMyBook ? " collection" : "");
		s.append("!");
		textToDisplay = s.toString();

		Toast.makeText(SocialCollectionShareActivity.this, textToDisplay, Toast.LENGTH_SHORT).show();
	}

	private String getShareName() {
		FavoriteCategory collection = this.getIntent().getParcelableExtra("mybook");
		// Each getter below reads the extra again on every call, so it sees a collection that the
		// sign-in step wrote back into the intent.
		return collection != null && collection.name != null ? collection.name : null;
	}

	private String getShareUrl() {
		FavoriteCategory collection = this.getIntent().getParcelableExtra("mybook");
		return collection != null && collection.sharedUrl != null ? collection.sharedUrl : null;
	}

	private String getSharePicture() {
		FavoriteCategory collection = this.getIntent().getParcelableExtra("mybook");
		// The picture is returned only when the collection has a shared URL; otherwise the result
		// is null even if an icon is set.
		return collection != null && collection.sharedUrl != null ? collection.icon : null;
	}

	private String getShareDescription() {
		FavoriteCategory collection = this.getIntent().getParcelableExtra("mybook");
		return collection != null && collection.sharedUrl != null ? collection.description : null;
	}

	private int getShareCount() {
		FavoriteCategory collection = this.getIntent().getParcelableExtra("mybook");
		// An absent extra gives a count of 0 here instead of failing.
		return collection != null ? collection.count : 0;
	}

	private boolean isInMyBook() {
		// True whenever the "mybook" extra key exists, whatever its value.
		return this.getIntent().hasExtra("mybook") ? true : false;
	}

	private String getShareEmailFile() {
		FavoriteCategory collection = this.getIntent().getParcelableExtra("mybook");
		// Name of the asset used as the HTML email template by runTaskEmailShare; null when the
		// "mybook" extra is missing.
		return collection != null ? "share_email_mybook.html" : null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes every activity result to the Facebook callback manager held by FacebookHelper, so
		// a Facebook share can report back to OnFBShareSuccessful or OnFBShareFailed.
		FacebookHelper.getInstance(SocialCollectionShareActivity.this).getCallbackManager().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_share_facebook:
			this.onClickShareFacebook(v);
			break;
		case R.id.btn_share_twitter:
			this.onClickShareTwitter(v);
			break;
		case R.id.btn_share_google:
			this.onClickShareGoogle(v);
			break;
		case R.id.btn_share_text:
			this.onClickShareText(v);
			break;
		case R.id.btn_share_email:
			this.onClickShareEmail(v);
			break;
		case R.id.btn_share_link:
			this.onClickShareLink(v);
			break;
		case R.id.btn_edit:
			this.onClickEdit(v);
			break;
		case R.id.btn_view_description:
			this.onClickDescription(v);
			break;
		case R.id.btn_delete:
			this.onClickDelete(v);
			break;
		}
		// Logging runs after the handler, even when the handler has already called finish, because
		// finish does not stop this method.
		this.logClick(v.getId());
	}

	private void onClickShareEmail(View v) {
		this.handleShareClick(EMAIL_SHARE);
	}

	private void onClickShareFacebook(View v) {
		this.handleShareClick(FACEBOOK_SHARE);
	}

	private void onClickShareTwitter(View v) {
		// Twitter starts with the URL-shortening task and not the share itself;
		// runTaskTwitterShorten then queues TWITTER_SHARE.
		this.handleShareClick(TWITTER_SHORTEN);
	}

	private void onClickShareGoogle(View v) {
		this.handleShareClick(GOOGLE_SHARE);
	}

	private void onClickShareText(View v) {
		this.handleShareClick(TEXT_SHARE);
	}

	private void onClickShareLink(View v) {
		this.handleShareClick(LINK_SHARE);
	}

	private void onClickEdit(View v) {

		this.setResultAndFinish("edit");

	}

	private void onClickDescription(View v) {

		this.setResultAndFinish("description");
	}

	private void onClickDelete(View v) {
		this.setResultAndFinish("delete");
	}

	/**
	 * Returns the "category" extra, not "mybook", together with the chosen action name, and closes
	 * the sheet with RESULT_OK.
	 */
	private void setResultAndFinish(String action) {
		FavoriteCategory category = this.getIntent().getParcelableExtra("category");
		Intent intent = new Intent();
		intent.putExtra("action", action);
		intent.putExtra("category", category);
		this.setResult(Activity.RESULT_OK, intent);
		this.finish();
	}

	private void handleShareClick(int task) {
		FavoriteCategory mybook = getIntent().getParcelableExtra("mybook");
		// With a collection present, the share goes through the sign-in and scope step, which gets
		// the share task id as params[0]. Without one, the task runs directly.
		if (mybook != null) {
			this.execBG(SIGN_IN_SCOPE, task);
		} else this.execNextTask(task);
	}

	/**
	 * The params for each execUI call are read by position in the matching runTask handler, so
	 * their order here must match those handlers. For example, GOOGLE_SHARE reads the url at index
	 * 1 and isMyBook at index 3.
	 */
	private void execNextTask(int task) {
		switch (task) {
		case FACEBOOK_SHARE:
			String name_fb = this.getShareName();
			String url_fb = this.getShareUrl();
			String picture_fb = this.getSharePicture();
			String description_fb = this.getShareDescription();
			boolean isMyBook_fb = this.isInMyBook();
			this.execUI(task, name_fb, url_fb, picture_fb, description_fb, isMyBook_fb);
			break;
		case TWITTER_SHORTEN:
			// Shortening runs through execBG, while the share tasks below go through execUI.
			this.execBG(task);
			break;
		case TWITTER_SHARE:
		case TEXT_SHARE:
		case LINK_SHARE:
			String name_tt = this.getShareName();
			String url_tt = this.getShareUrl();
			boolean isMyBook_tt = this.isInMyBook();
			this.execUI(task, name_tt, url_tt, isMyBook_tt);
			break;
		case EMAIL_SHARE:
			String name_em = this.getShareName();
			String url_em = this.getShareUrl();
			String picture_em = this.getSharePicture();
			int count_em = this.getShareCount();
			boolean isMyBook_em = this.isInMyBook();
			this.execUI(task, name_em, url_em, picture_em, count_em, isMyBook_em);
			break;
		case GOOGLE_SHARE:
			String name_gl = this.getShareName();
			String url_gl = this.getShareUrl();
			String picture_gl = this.getSharePicture();
			boolean isMyBook_gl = this.isInMyBook();
			this.execUI(task, name_gl, url_gl, picture_gl, isMyBook_gl);
			break;
		default:
			this.execUI(task);
			break;
		}
	}

	@Override
	public void runTask(int taskId, Object... params) {
		switch (taskId) {
		case SIGN_IN_SCOPE:
			this.runTaskSignInAndScope(params);
			break;
		case FACEBOOK_SHARE:
			this.runTaskFacebookShare(params);
			break;
		case TWITTER_SHORTEN:
			this.runTaskTwitterShorten(params);
			break;
		case TWITTER_SHARE:
			this.runTaskTwitterShare(params);
			break;
		case EMAIL_SHARE:
			this.runTaskEmailShare(params);
			break;
		case TEXT_SHARE:
			this.runTaskTextShare(params);
			break;
		case LINK_SHARE:
			this.runTaskLinkShare(params);
			break;
		case GOOGLE_SHARE:
			this.runTaskGoogleShare(params);
			break;
		case FINISH:
			this.runTaskFinish(params);
			break;
		}
	}

	/**
	 * Task ids only need to be distinct from each other; their numeric order has no meaning.
	 */
	private static final int SIGN_IN_SCOPE = 1;
	private static final int FACEBOOK_SHARE = 3;
	private static final int TWITTER_SHORTEN = 4;
	private static final int TWITTER_SHARE = 5;
	private static final int EMAIL_SHARE = 6;
	private static final int GOOGLE_SHARE = 10;
	private static final int TEXT_SHARE = 7;
	private static final int LINK_SHARE = 8;
	private static final int FINISH = 9;

	private void runTaskSignInAndScope(Object... params) {
		FavoriteCategory mybook = this.getIntent().getParcelableExtra("mybook");
		// Only the exact scope "PUBLIC", in any letter case, skips the prompt and the visibility
		// change; any other value, including null, is treated as not public.
		boolean play = "PUBLIC".equalsIgnoreCase(mybook.scope);
		try {
			boolean doBroadcastSign = false;

			if (!play) {
				// The prompt appears until the user accepts it once. Accepting turns the setting
				// off; any other button ends the share with nothing done.
				if (Data.appSettings().myBookSharePrompt().get()) {
					DialogTask dialog = new DialogTask(SocialCollectionShareActivity.this);
					dialog.setDialog(MyBookShareCollectionDialog.class);
					int action = dialog.execute();
					if (action != Dialog.BUTTON_POSITIVE) return;
					Data.appSettings().myBookSharePrompt().set(false);
				}
			}

			m_user = Data.appSession().getUser();
			// A missing or not-yet-signed-in user is sent through the join/sign-in flow. Its
			// result may still be null or signed out, and in that case the share simply does not
			// continue.
			if (m_user == null || !m_user.isSignedInToYP()) {
				m_user = new JoinLandingActivityTask(SocialCollectionShareActivity.this).execute();
				doBroadcastSign = true;
			}

			if (m_user != null && m_user.isSignedInToYP()) {
				// Leave the tasks as they are because they are dependent on
				// each other.
				if (doBroadcastSign) YPBroadcast.myBookSignedIn(this);

				// After a fresh sign-in, the collection is fetched again by code and written back
				// into the intent, so the following steps and the getters use the server's copy.
				if (doBroadcastSign) {
					MyBookCollectionGetTask fav = new MyBookCollectionGetTask(this);
					fav.setOffset(0);
					fav.setLimit(0);
					fav.setCollection(mybook.code);
					mybook = FavoriteCategory.parse(fav.execute().optJSONObject("collection"));
					getIntent().putExtra("mybook", mybook);
				}

				// Uses the public flag worked out before any refetch. A collection that was not
				// public is made visible on the server, marked "PUBLIC" locally, saved back into
				// the intent, and announced through the broadcasts.
				if (!play) {
					MyBookCollectionsShareTask scope = new MyBookCollectionsShareTask(this);
					scope.setCollection(mybook.code);
					scope.setVisibility(true);
					scope.execute();

					mybook.scope = "PUBLIC";
					getIntent().putExtra("mybook", mybook);

					YPBroadcast.myBookChanged(this);
					YPBroadcast.myBookScopeChanged(this, mybook);
				}

				// params[0] is the share task id that handleShareClick passed in.
				this.execNextTask((Integer) params[0]);
			}
		} catch (Exception e) {
			this.showMessageDialog("Error. Please try again.");
			e.printStackTrace();
		}
	}

	private void runTaskFacebookShare(Object... params) {
		String shareName = (String) params[0];
		String shareUrl = (String) params[1];
		String sharePicture = (String) params[2];
		String shareDescription = (String) params[3];

		StringBuilder bodyString = new StringBuilder();
		// An empty or null description is replaced by the fixed promotional text.
		if (shareDescription != null && shareDescription.length() != 0) bodyString.append(shareDescription);
		else bodyString.append("View this collection and learn how you can save, organize and share your own mybook collections, only on YP.");

		shareUrl = shareUrl + "?from=SOC-mybook-fbshare";
		// Without a collection icon, the picture URL comes from a string resource.
		if (sharePicture == null) sharePicture = getString(R.string.mybook_facebook_share_image);
		FacebookHelper facebookHelper = FacebookHelper.getInstance(SocialCollectionShareActivity.this);
		// The activity is passed both as context and as the IFBShareListener, so the result
		// arrives in OnFBShareSuccessful or OnFBShareFailed.
		facebookHelper.shareLinkOnFacebook(this, this, shareUrl, shareName, sharePicture, bodyString.toString());
	}

	private void runTaskTwitterShorten(Object... params) {
		String shareUrl = this.getShareUrl();
		shareUrl = shareUrl + "?from=SOC-mybook-twittershare";

		try {
			ShortUrlTask bitly = new ShortUrlTask(this);
			bitly.setLongUrl(shareUrl);
			// On success, the tracked long URL is replaced by the shortened one.
			shareUrl = bitly.execute();
		} catch (Exception e) {
			e.printStackTrace();
			// The return still runs the finally block, so when shortening fails, the tweet is
			// built with the long tracked URL.
			return;
		} finally {
			// The params follow the name, url, isMyBook order that runTaskTwitterShare reads by
			// index.
			this.execUI(TWITTER_SHARE, this.getShareName(), shareUrl, this.isInMyBook());
		}
	}

	private void runTaskTwitterShare(Object... params) {
		String url = (String) params[1];
		boolean isMyBook = (Boolean) params[2];

		StringBuilder bodyString = new StringBuilder();
		bodyString.append("Thought you'd like this mybook collection");
		bodyString.append(isMyBook ? " I created" : "");
		bodyString.append(". Check it out here: ");
		bodyString.append(url);
		bodyString.append(" via @YP");

		// The whole message is URL-encoded and put into the tweet URL format from resources, then
		// opened with ACTION_VIEW.
		String twtrUrl = String.format(this.getString(R.string.twtr_status_post_url_format), Uri.encode(bodyString.toString()));
		Intent twtrIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(twtrUrl));
		this.startActivity(twtrIntent);
		this.finish();
	}

	private void runTaskEmailShare(Object... params) {
		String shareName = (String) params[0];
		String shareUrl = (String) params[1];
		String shareImage = (String) params[2];
		// String.valueOf accepts the boxed count passed by execNextTask, so 12 becomes "12" for
		// the template.
		String businessCount = String.valueOf(params[3]);
		boolean isMyBook = (Boolean) params[4];

		// Email uses its own tracking suffix, which is added before either the template or the
		// plain-text body is built.
		shareUrl = shareUrl + "?from=em-mobile";

		String subject = "Check out this mybook collection \"" + shareName + "\"";
		String body = null;

		try {
			OpenAssetTask asset = new OpenAssetTask(this, this.getShareEmailFile());
			byte[] bytes = asset.execute();
			// Any exception here, including a null image (replace throws NullPointerException
			// on a null replacement), falls through to the plain-text body below.
			body = new String(bytes).replace("##collection_name##", shareName).replace("##mybook_shared_url##", shareUrl).replace("##collection_image##", shareImage).replace("##business_count##", businessCount);
		} catch (Exception e) {
			e.printStackTrace();
			StringBuilder bodyString = new StringBuilder();

			bodyString.append("Check out this mybook collection \"").append(shareName).append("\"");
			bodyString.append(isMyBook ? " I created" : "");
			bodyString.append(". Check it out here:\n\n");
			bodyString.append(shareUrl);

			body = bodyString.toString();
		}

		// A null first argument leaves the recipient empty; the subject and body are filled in.
		Intent emailIntent = AppUtil.getEmailIntentHtml(null, subject, body);
		this.startActivity(emailIntent);
		this.finish();
	}

	@SuppressLint("NewApi")
	private void runTaskTextShare(Object... params) {
		String shareUrl = (String) params[1];
		boolean isMyBook = (Boolean) params[2];
		shareUrl = shareUrl + "?from=SOC-mybook-smslink";

		StringBuilder bodyString = new StringBuilder();
		bodyString.append("Thought you'd like this mybook collection");
		bodyString.append(isMyBook ? " I created" : "");
		bodyString.append(". Check it out here: ");
		bodyString.append(shareUrl);

		Intent msgIntent;
		// setting the default messaging app for KitKat
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			msgIntent = new Intent(Intent.ACTION_SEND);
			msgIntent.setType("text/plain");
			msgIntent.putExtra(Intent.EXTRA_TEXT, bodyString.toString());

			String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(SocialCollectionShareActivity.this);
			if (defaultSmsPackageName != null) msgIntent.setPackage(defaultSmsPackageName); // Can be null.
		} else {
			msgIntent = new Intent(Intent.ACTION_VIEW);
			msgIntent.putExtra("sms_body", bodyString.toString());
			msgIntent.setType("vnd.android-dir/mms-sms");
		}

		this.startActivity(msgIntent);
		this.finish();
	}

	private void runTaskLinkShare(Object... params) {
		String shareUrl = (String) params[1];
		shareUrl = shareUrl + "?from=SOC-mybook-sharelink";
		// Copies the tracked link, shows a confirmation toast, and closes the sheet without
		// opening another app.
		AppUtil.copyClipboard(this, shareUrl);
		Toast.makeText(this, "Copied to clipboard", Toast.LENGTH_SHORT).show();
		this.finish();
	}

	private void runTaskGoogleShare(Object... params) {
		String shareUrl = (String) params[1];
		// Google params are name, url, picture, isMyBook, so the flag is at index 3, unlike
		// Twitter and text, where it is at index 2.
		boolean isMyBook = (Boolean) params[3];

		shareUrl = shareUrl + "?from=SOC-mybook-googleshare";

		StringBuilder bodyString = new StringBuilder();
		bodyString.append("Thought you'd like this mybook collection");
		bodyString.append(isMyBook ? " I created" : "");
		bodyString.append(". Check it out here: ");
		bodyString.append(shareUrl);

		// The sheet stays open after this call, unlike the Twitter, email, text and link shares,
		// which finish at once.
		GoogleHelper.shareLinkOnGoogle(this, shareUrl, bodyString.toString());
	}

	private void runTaskFinish(Object... params) {
		this.finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Activity.onTouchEvent only receives touches that no view consumed, so tapping outside
		// the buttons closes the sheet.
		this.finish();
		return super.onTouchEvent(event);
	}

	private String getADMSPageName() {
		FavoriteCategory collection = this.getIntent().getParcelableExtra("mybook");
		return collection != null ? "mybook_custom_collection" : null;
	}

	/**
	 * Each share button puts the same code into prop6, eVar6 and linkType, and the page name into
	 * prop8 and eVar8. Edit, delete and description log nothing, because both bundles stay null.
	 */
	private void logClick(int id) {
		String pageName = this.getADMSPageName();
		Bundle admsParams = null;
		Bundle ypcst = null;

		switch (id) {

		case R.id.btn_share_facebook:
			admsParams = new Bundle();
			admsParams.putString("prop6", "1244");
			admsParams.putString("eVar6", "1244");
			admsParams.putString("prop8", pageName);
			admsParams.putString("eVar8", pageName);
			ypcst = new Bundle();
			ypcst.putString("linkType", "1244");
			break;
		case R.id.btn_share_twitter:
			admsParams = new Bundle();
			admsParams.putString("prop6", "1245");
			admsParams.putString("eVar6", "1245");
			admsParams.putString("prop8", pageName);
			admsParams.putString("eVar8", pageName);
			ypcst = new Bundle();
			ypcst.putString("linkType", "1245");
			break;
		case R.id.btn_share_google:
			admsParams = new Bundle();
			admsParams.putString("prop6", "2059");
			admsParams.putString("eVar6", "2059");
			admsParams.putString("prop8", pageName);
			admsParams.putString("eVar8", pageName);
			ypcst = new Bundle();
			ypcst.putString("linkType", "2059");
			break;
		case R.id.btn_share_text:
			admsParams = new Bundle();
			admsParams.putString("prop6", "510");
			admsParams.putString("eVar6", "510");
			admsParams.putString("prop8", pageName);
			admsParams.putString("eVar8", pageName);
			ypcst = new Bundle();
			ypcst.putString("linkType", "510");
			break;
		case R.id.btn_share_email:
			admsParams = new Bundle();
			admsParams.putString("prop6", "15");
			admsParams.putString("eVar6", "15");
			admsParams.putString("prop8", pageName);
			admsParams.putString("eVar8", pageName);
			ypcst = new Bundle();
			ypcst.putString("linkType", "15");
			break;
		case R.id.btn_share_link:
			admsParams = new Bundle();
			admsParams.putString("prop6", "579");
			admsParams.putString("eVar6", "579");
			admsParams.putString("prop8", pageName);
			admsParams.putString("eVar8", pageName);
			ypcst = new Bundle();
			ypcst.putString("linkType", "579");
			break;
		case R.id.btn_edit:
			break;
		case R.id.btn_delete:
			break;
		case R.id.btn_view_description:
			break;
		}
		if (admsParams != null) {
			Log.admsClick(SocialCollectionShareActivity.this, admsParams);
		}

		if (ypcst != null)
			Log.ypcstClick(this, ypcst);

	}

	@Override
	public void OnFBShareSuccessful() {
		this.showThankYouToast();
		this.finish();
	}

	@Override
	public void OnFBShareFailed(String errorMsg) {
	}

}
