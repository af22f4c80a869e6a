/*
 * Shows a slide-up menu for one collection passed in the intent as a "mybook" or "featured" extra,
 * letting the user edit it or share it by Facebook, Twitter, Google, text message, email or a
 * copied link. A share click goes through handleShareClick; for a mybook collection it first runs
 * a sign-in and scope step, which may prompt, sign in, refresh the collection and make it public
 * before continuing with the chosen share. execNextTask reads the share fields from the intent and
 * hands them to execUI or execBG, and runTask sends each task id to a per-channel method that tags
 * the URL with a "from" parameter and opens the target app or helper. The intent extras are the
 * shared state: the sign-in step writes the updated collection back so that later getShare calls
 * read it. Every click is also passed to the tracking logs.
 */
package com.pelnonix.android.ypmobile.mybook;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import org.json.JSONObject;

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
import com.pelnonix.android.ypmobile.data.FeaturedCollection;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.dialog.MyBookShareCollectionDialog;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.ShortUrlTask;
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCollectionGetTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCollectionsShareTask;

public class MyBookCustomizeActivity extends YPActivity implements OnClickListener, IFBShareListener
{
	/**
	 * Task ids passed to execBG or execUI and matched again in runTask; execNextTask uses the same
	 * ids to decide which arguments each share task gets.
	 */
	private final static int TASK_SIGN_IN_AND_SCOPE = 1;
	private final static int TASK_FACEBOOK_SHARE    = 3;
	private final static int TASK_TWITTER_SHORTEN   = 4;
	private final static int TASK_TWITTER_SHARE     = 5;
	private final static int TASK_EMAIL_SHARE       = 6;
	private final static int TASK_TEXT_SHARE        = 7;
	private final static int TASK_LINK_SHARE        = 8;
	private final static int TASK_FINISH            = 9;
	private final static int TASK_GOOGLE_SHARE      = 10;

	/**
	 * Set only by the sign-in and scope step, to the session user or to the user returned by the
	 * join landing screen.
	 */
	private User m_user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mybook_customize_menu);
		setActionItemsVisibilty();

		// Check if the device has the Google Play Service 
		int state = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		// Any result other than SUCCESS, such as a missing or outdated Play services install,
		// hides the Google share button.
		if( state != ConnectionResult.SUCCESS)
		{
			findViewById(R.id.mybook_customize_menu_sharegoogle).setVisibility(View.GONE);
		}
		
		//check if the device has no telephony service
		if(!AppUtil.isTelephonyServiceEnabled(this))
		{
			findViewById(R.id.mybook_customize_menu_sharetext).setVisibility(View.GONE);
		}
		
		// Listeners and margin changes are applied from the decor view, so they reach every view
		// in the inflated menu.
		View rootView = getWindow().getDecorView();
		
		ViewUtil.addOnClickListeners(rootView, LogClickListener.get(this));
		ViewUtil.adjustTextViewMargins(rootView);

		// A non-null bundle means the activity is being recreated, so the slide-up runs only on
		// the first creation.
		if (savedInstanceState == null)
			setupAnimation();
	}
	
	private void setActionItemsVisibilty()
	{
		findViewById(R.id.app_btn_header_edit).setVisibility(View.VISIBLE);
		findViewById(R.id.mybook_customize_menu_sharelink).setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onStop()
	{
	    super.onStop();
	}

	/**
	 * The Y delta runs from 1.0 to 0.0 of the view's own height, so the menu starts one full
	 * height below its place and slides up into it.
	 */
	private void setupAnimation()
	{
		// slide up animation
		Animation animation = new TranslateAnimation(
		   Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
		   Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f
		);
		animation.setStartTime(Animation.START_ON_FIRST_FRAME);             // animation starts when viewed
		animation.setDuration(300);             // animation should last 300ms
		
		View v = findViewById(R.id.mybook_customize_menu_root_wrapper);
		v.startAnimation(animation);
	}
	
	/**
	 * A mybook name takes precedence. If that extra or its name is missing, the featured
	 * collection's name is used, and null is returned when neither has one.
	 */
	private String getShareName()
	{
		FavoriteCategory mybook = (FavoriteCategory) getIntent().getParcelableExtra("mybook");
		
		String name = null;
		
		if ( mybook != null && mybook.name != null )
		{
			name = mybook.name;
		}
		else
		{
			FeaturedCollection c = (FeaturedCollection) getIntent().getParcelableExtra("featured");
			
			if ( c != null && c.name != null )
			{
				name = c.name;
			}
		}
		
		return name;
	}
	
	/**
	 * Follows the same precedence as getShareName. The result can be null, and callers append a
	 * "from" query to it without checking.
	 */
	private String getShareUrl()
	{
		FavoriteCategory mybook = (FavoriteCategory) getIntent().getParcelableExtra("mybook");
		
		String sharedUrl = null;
		
		if ( mybook != null && mybook.sharedUrl != null )
		{
			sharedUrl = mybook.sharedUrl;
		}
		else
		{
			FeaturedCollection c = (FeaturedCollection) getIntent().getParcelableExtra("featured");
			
			if ( c != null && c.sharedUrl != null )
			{
				sharedUrl = c.sharedUrl;
			}
		}
		
		return sharedUrl;
	}
	
	/**
	 * The choice of collection depends on sharedUrl, not on icon. A mybook with a shared URL gives
	 * its icon even when that icon is null, and the featured extra is not consulted.
	 */
	private String getSharePicture()
	{
		FavoriteCategory mybook = (FavoriteCategory) getIntent().getParcelableExtra("mybook");
		
		String sharedPicture = null;
		
		if ( mybook != null && mybook.sharedUrl != null )
		{
			sharedPicture = mybook.icon;
		}
		else
		{
			FeaturedCollection c = (FeaturedCollection) getIntent().getParcelableExtra("featured");
			
			if ( c != null && c.sharedUrl != null )
			{
				sharedPicture = c.icon;
			}
		}
		
		return sharedPicture;
	}
	
	/**
	 * Like getSharePicture, this picks the collection by its sharedUrl and then returns that
	 * collection's description, which may be null.
	 */
	private String getShareDescription()
	{
		FavoriteCategory mybook = (FavoriteCategory) getIntent().getParcelableExtra("mybook");
		
		String sharedDescription = null;
		
		if ( mybook != null && mybook.sharedUrl != null )
		{
			sharedDescription = mybook.description;
		}
		else
		{
			FeaturedCollection c = (FeaturedCollection) getIntent().getParcelableExtra("featured");
			
			if ( c != null && c.sharedUrl != null )
			{
				sharedDescription = c.description;
			}
		}
		
		return sharedDescription;
	}
	
	/**
	 * Returns 0 when neither extra is present. A mybook extra always wins, even if its count is 0.
	 */
	private int getShareCount()
	{
		FavoriteCategory mybook = (FavoriteCategory) getIntent().getParcelableExtra("mybook");
		
		int sharedCount = 0;
		
		if ( mybook != null )
		{
			sharedCount = mybook.count;
		}
		else
		{
			FeaturedCollection c = (FeaturedCollection) getIntent().getParcelableExtra("featured");
			
			if ( c != null )
			{
				sharedCount = c.count;
			}
		}
		
		return sharedCount;
	}
	
	private boolean isInMyBook()
	{
		return getIntent().hasExtra("mybook");
	}
	
	/**
	 * The asset chosen here is the HTML template that runTaskEmailShare loads. Null, when neither
	 * extra is present, makes the asset load fail and forces the plain-text body.
	 */
	private String getShareEmailFile()
	{
		FavoriteCategory mybook = (FavoriteCategory) getIntent().getParcelableExtra("mybook");
		
		if ( mybook != null )
		{
			return "share_email_mybook.html";
		}
		else
		{
			FeaturedCollection c = (FeaturedCollection) getIntent().getParcelableExtra("featured");
			
			if ( c != null )
			{
				return "share_email_featured.html";
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the "category" extra, not "mybook", together with the action string, so the caller
	 * receives RESULT_OK with, for example, action "edit".
	 */
	private void setResultAndFinish(String action)
	{
		FavoriteCategory c = (FavoriteCategory) getIntent().getParcelableExtra("category");
		
		Intent intent = new Intent();
		intent.putExtra("action", action);
		intent.putExtra("category", c);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		
		// Touches that no child view consumes reach this method, so touching outside the menu's
		// buttons closes it. The event is still handed to the superclass.
		finish();
		return super.onTouchEvent(event);
	}
	
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.mybook_customize_menu_edit :
			{
				onClickEdit(view);
				break;
			}
			case R.id.mybook_customize_menu_sharefacebook :
			{
				onClickShareFacebook(view);
				break;
			}
			case R.id.mybook_customize_menu_sharetwitter :
			{
				onClickShareTwitter(view);
				break;
			}
			case R.id.mybook_customize_menu_sharegoogle :
			{
				onClickShareGoogle(view);
				break;
			}
			case R.id.mybook_customize_menu_sharetext :
			{
				onClickShareText(view);
				break;
			}
			case R.id.mybook_customize_menu_shareemail :
			{
				onClickShareEmail(view);
				break;
			}
			case R.id.mybook_customize_menu_sharelink :
			{
				onClickShareLink(view);
				break;
			}
		}
		
		// Runs for every click, including edit after finish has been requested. logClick has no
		// case for edit, so that click logs nothing.
		logClick(view.getId());
	}
	
	private void onClickShareEmail(View v)
	{
		handleShareClick(TASK_EMAIL_SHARE);
	}
	
	private void onClickShareFacebook(View v)
	{
		handleShareClick(TASK_FACEBOOK_SHARE);
	}

	private void onClickShareTwitter(View v)
	{			
		handleShareClick(TASK_TWITTER_SHORTEN);
	}
	
	private void onClickShareGoogle(View v)
	{
		handleShareClick(TASK_GOOGLE_SHARE);
	}
	
	private void onClickShareText(View v)
	{	
		handleShareClick(TASK_TEXT_SHARE);
	}

	private void onClickShareLink(View v)
	{
		handleShareClick(TASK_LINK_SHARE);
	}
	
	private void onClickEdit(View v)
	{
		setResultAndFinish("edit");
	}
		
	/**
	 * The chosen share task id travels as params[0] of the sign-in task, which passes it back to
	 * execNextTask once the collection is ready.
	 */
	private void handleShareClick(int allowedAction)
	{
		/**
		 * A MyBook collection needs a signed in user and a public scope
		 * before it can be shared; featured collections are shared directly
		 */
		FavoriteCategory mybook = (FavoriteCategory) getIntent().getParcelableExtra("mybook");
			
		if ( mybook != null )
		{
			execBG(TASK_SIGN_IN_AND_SCOPE, allowedAction);
		}
		else
		{
			// Featured collections skip the sign-in and scope step. The share runs at once with
			// the intent data as it stands.
			execNextTask(allowedAction);
		}
	}
	
	/**
	 * The argument order for each task must match the indexes its runTask method reads. For email
	 * that order is name, url, picture, count, flag, so the flag sits at params[4]. For Google it
	 * is name, url, picture, flag, with the flag at params[3].
	 */
	private void execNextTask(int task, Object... params) 
	{
		switch(task) 
		{
    		case TASK_FACEBOOK_SHARE:
    		{
    			String name = getShareName();
    			String url = getShareUrl();
    			String sharedPicture = getSharePicture();
    			String sharedDescription = getShareDescription();
    			
    			boolean myBokForEmail = isInMyBook();
    			execUI(task, name, url, sharedPicture, sharedDescription, myBokForEmail);
    			break;
    		}
    		case TASK_TWITTER_SHARE:
    		case TASK_TEXT_SHARE:
    		case TASK_LINK_SHARE:
    		{
    			String name = getShareName();
    			String url = getShareUrl();
    			boolean myBokForEmail = isInMyBook();
    			execUI(task, name, url, myBokForEmail);
    			break;
    		}
    		case TASK_EMAIL_SHARE:
    		{
    			String name = getShareName();
    			String url = getShareUrl();
    			String sharedPicture = getSharePicture();
    			int count = getShareCount();
    			boolean myBokForEmail = isInMyBook();
    			execUI(task, name, url, sharedPicture, count, myBokForEmail);
    			break;
    		}
    		case TASK_GOOGLE_SHARE:
    		{
    			String name = getShareName();
    			String url = getShareUrl();
    			String sharedPicture = getSharePicture();
    			boolean myBokForEmail = isInMyBook();
    			execUI(task, name, url, sharedPicture, myBokForEmail);
    			break;
    		}
    	    		
    		case TASK_TWITTER_SHORTEN:
    		{
    			// Twitter first shortens the URL through execBG. runTaskTwitterShorten then posts
    			// TASK_TWITTER_SHARE itself.
    			execBG(task);
    			break;
    		}
    		    		
    		default:
    		{
    			// Reached only by TASK_FINISH and TASK_SIGN_IN_AND_SCOPE, which are never passed
    			// here in this class; they would arrive with no parameters.
    			execUI(task);
    			break;
    		}	
		}
	}
	
	@Override
	public void runTask(int task, Object... params) 
	{		
		switch(task) 
		{
    		// Only handleShareClick starts this task, and only when a "mybook" extra exists. This
    		// guarantees that mybook is non-null when its scope is read.
    		case TASK_SIGN_IN_AND_SCOPE:
    		{
    			runTaskSignInAndScope(params);
    			break;
    		}
    		case TASK_FACEBOOK_SHARE:
    		{
    			runTaskFacebookShare(params);
    			break;
    		}
    		case TASK_TWITTER_SHORTEN:
    		{
    			runTaskTwitterShorten(params);
    			break;
    		}
    		case TASK_TWITTER_SHARE:
    		{
    			runTaskTwitterShare(params);
    			break;
    		}
    		case TASK_EMAIL_SHARE:
    		{
    			runTaskEmailShare(params);
    			break;
    		}
    		case TASK_TEXT_SHARE:
    		{
    			runTaskTextShare(params);
    			break;
    		}
    		case TASK_LINK_SHARE:
    		{
    			runTaskLinkShare(params);
    			break;
    		}
    		case TASK_FINISH:
    		{
    			runTaskFinish(params);
    			break;
    		}
    		case TASK_GOOGLE_SHARE:
    		{
    			runTaskGoogleShare(params);
    			break;
    		}
		}
	}

	/**
	 * Runs as a sequence of blocking steps: an optional consent dialog, then sign-in, then a
	 * refresh after a new sign-in, then the server call to make the collection public, then the
	 * chosen share. Declining the dialog or failing to sign in ends the task without sharing, and
	 * the menu stays open.
	 */
	private void runTaskSignInAndScope(final Object... params)
	{
		FavoriteCategory mybook = (FavoriteCategory) getIntent().getParcelableExtra("mybook");
		
		//whether the collection is already shared publicly
		boolean publicShare = "PUBLIC".equalsIgnoreCase(mybook.scope);
		
		try
		{
			boolean joinLandingGo = false;

			// The prompt appears only for a collection that is not public and only while the app
			// setting is still true. Accepting clears the setting, so later shares skip the
			// dialog.
			if ( !publicShare && Data.appSettings().myBookSharePrompt().get() )
			{
				DialogTask task = new DialogTask(this);
				task.setDialog(MyBookShareCollectionDialog.class);
				int button = task.execute();
				
				if ( button != DialogInterface.BUTTON_POSITIVE )
				{
					logClickShareDialog(false);
					return;
				}
				else
				{
					logClickShareDialog(true);
					Data.appSettings().myBookSharePrompt().set(false);
				}
			}
			
			/**
			 * get the latest version of the user
			 */
			m_user = Data.appSession().getUser();
			/**
			 * if the user isn't signed into YP, redirect to the sign in screen
			 */
			if ( m_user == null || !m_user.isSignedInToYP() )
			{
				// If the user leaves the join landing screen without signing in, the next check
				// fails and nothing is shared.
				m_user = new JoinLandingActivityTask(this).execute();
				joinLandingGo = true;
			}
			/**
			 * if the user is signed into YP, proceed to make the collection public
			 */
			if ( m_user != null && m_user.isSignedInToYP() )
			{
				if (joinLandingGo) {
					YPBroadcast.myBookSignedIn(this);
				}

				/**
				 * need to refresh the data to get more details after signing in
				 */
				if ( joinLandingGo )
				{
	    			// An offset of 0 and a limit of 0 fetch the collection's own details for
	    			// mybook.code. The parsed result replaces the local copy, so the share calls
	    			// below use the refreshed code and fields.
	    			MyBookCollectionGetTask task = new MyBookCollectionGetTask(this);
	    			task.setOffset(0);
	    			task.setLimit(0);
	    			task.setCollection(mybook.code);
					JSONObject jobject = task.execute();
					
					JSONObject jobjectCollection = jobject.optJSONObject("collection");
					mybook = FavoriteCategory.parse(jobjectCollection);
					
					// Writing the collection back into the intent lets later getShare calls, which
					// re-read the extras, see the refreshed data.
					getIntent().putExtra("mybook", mybook);
				}
				/**
				 * if the collection isn't a public share, make a API call to make the collection publicly shared
				 */
				if ( !publicShare )
				{
					// make the current collection public
	    			MyBookCollectionsShareTask task = new MyBookCollectionsShareTask(this);
	    			task.setCollection(mybook.code);
	    			task.setVisibility(true);
					// The local scope is set to PUBLIC only after execute returns. If the call
					// throws, the catch below runs, the intent keeps its old scope and the share
					// is skipped.
					task.execute();
					
					// update the current myBook object as public
					mybook.scope = "PUBLIC";
					
					getIntent().putExtra("mybook", mybook);
					
					/*
					 * Broadcasting the change in MyBook
					 */
					YPBroadcast.myBookChanged(this);
					/*
					 * Broadcasting in YP that share scope has changed in MyBook
					 */
					YPBroadcast.myBookScopeChanged(this, mybook);
				}
				/**
				 * proceed to the selected share action
				 */
				execNextTask((Integer) params[0]);
			}
		}
		catch ( Exception ex )
		{
			// This catches a failure in any step, such as the dialog, sign-in, the refresh or the
			// share call, and the selected share is not run.
			showMessageDialog("Error. Please try again.");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Unlike the other share tasks, this one does not call finish. The activity waits for the
	 * Facebook result, which onActivityResult forwards.
	 */
	private void runTaskFacebookShare(Object... params)
	{
		String name = (String) params[0];
		String url = (String) params[1];
		String sharedPicture = (String) params[2];
		String sharedDescription = (String) params[3];
		
		StringBuilder descriptionSB = new StringBuilder();
		
		if ( sharedDescription != null && sharedDescription.length() != 0 )
		{	
			descriptionSB.append(sharedDescription);
		}
		else
		{
			descriptionSB.append("View this collection and learn how you can save, organize and share your own mybook collections, only on YP.");
		}
		
		url += "?from=SOC-mybook-fbshare";
		
		//making a default icon pic
		if(sharedPicture == null)
		{
			// Only a null picture is replaced. An empty string is passed through unchanged.
			sharedPicture = getString(R.string.mybook_facebook_sharepicture);
		}
		
		FacebookHelper facebookHelper = FacebookHelper.getInstance(this);
		facebookHelper.shareLinkOnFacebook(this, this, url, name, sharedPicture, descriptionSB.toString());
	}
	
	/**
	 * Any failure in the shortener leaves shortSharedUrl at the long URL with its tag. The finally
	 * block makes sure the share still runs in every case.
	 */
	private void runTaskTwitterShorten(Object... params)
	{
		String shortSharedUrl = null;
		
		String longSharedUrl = getShareUrl();
		longSharedUrl += "?from=SOC-mybook-twittershare";
		shortSharedUrl = longSharedUrl;
		
		try 
		{
			ShortUrlTask task = new ShortUrlTask(this);
	    	task.setLongUrl(longSharedUrl);
			// A null returned by execute is passed on as the URL.
			shortSharedUrl = task.execute();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}finally {
			String name = getShareName();
			boolean myBokForEmail = isInMyBook();
			execUI(TASK_TWITTER_SHARE, name, shortSharedUrl, myBokForEmail);
		}
	}
	
	private void runTaskTwitterShare(Object... params)
	{
		// The name at params[0] is not used. The tweet text names no collection.
		String url = (String) params[1];
		boolean myBokForEmail = (Boolean) params[2];
		
		StringBuilder twitterStatus = new StringBuilder();
		twitterStatus.append("Thought you'd like this mybook collection");
		
		if ( myBokForEmail )
		{
			twitterStatus.append(" I created");
		}
		
		twitterStatus.append(". Check it out here: ");
		twitterStatus.append(url);
		twitterStatus.append(" via @YP");
		
		String encodedStatus = Uri.encode(twitterStatus.toString());
		
		String twitterUrl = getString(R.string.twitter_url);
		twitterUrl = String.format(twitterUrl, encodedStatus);
		
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterUrl));
		
		startActivity(i);
		finish();
	}
	
	private void runTaskEmailShare(Object... params)
	{
		String name = (String) params[0];
		String url = (String) params[1];
		String collectionImage = (String) params[2];
		// params[3] is the boxed int count, so a count of 12 becomes "12".
		String businessCount = String.valueOf(params[3]);
		
		boolean myBokForEmail = (Boolean) params[4];
		
		url += "?from=em-mobile";
		
		String subject = "Check out this mybook collection \"" + name + "\"";
		String htmlBody;
		
		try 
		{
			OpenAssetTask task = new OpenAssetTask(this, getShareEmailFile());
			htmlBody = new String(task.execute());
			// replace copies the values literally. A missing image becomes empty; any other null
			// value throws and ends up in the plain-text fallback below.
			htmlBody = htmlBody.replace("##collection_name##", name);
			htmlBody = htmlBody.replace("##mybook_shared_url##", url);
			htmlBody = htmlBody.replace("##collection_image##", collectionImage != null ? collectionImage : "");
			htmlBody = htmlBody.replace("##business_count##",businessCount);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			
			StringBuilder defaultBody = new StringBuilder();
			defaultBody.append("Check out this mybook collection \"");
			defaultBody.append(name);
			defaultBody.append("\"");
			
			if ( myBokForEmail )
			{
				defaultBody.append(" I created");
			}
			
			defaultBody.append(". Check it out here:\n\n");
			defaultBody.append(url);
			
			htmlBody = defaultBody.toString();
		}
		
		// A null first argument leaves the choice of recipients to the user. The subject repeats
		// the quoted collection name.
		Intent intent = AppUtil.getEmailIntentHtml(null, subject, htmlBody);
		
		startActivity(intent);
		finish();
	}

	/**
	 * Telephony.Sms.getDefaultSmsPackage exists only from API 19. The SDK check below guards it,
	 * which is why the lint warning is suppressed.
	 */
	@SuppressLint("NewApi")
	private void runTaskTextShare(Object... params)
	{			
		String url = (String) params[1];
		boolean myBokForEmail = (Boolean) params[2];
		
		url += "?from=SOC-mybook-smslink";
		
		StringBuilder textMessage = new StringBuilder();
		textMessage.append("Thought you'd like this mybook collection");
		
		if ( myBokForEmail )
		{
			textMessage.append(" I created");
		}
		
		textMessage.append(". Check it out here: ");
		textMessage.append(url);

		Intent intent;
	    // From API 19 a plain-text ACTION_SEND is sent to the default SMS package when one exists.
	    // Earlier versions use ACTION_VIEW with the "sms_body" extra and the mms-sms type.
	    if (Build.VERSION.SDK_INT >= 19) { // At least KitKat
	        intent = new Intent(Intent.ACTION_SEND);
	        intent.setType("text/plain");
	        intent.putExtra(Intent.EXTRA_TEXT, textMessage.toString());
	        String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this);
	        if (defaultSmsPackageName != null){// Can be null in case that there is no default, then the user would be able to choose any app that support this intent.
	        	intent.setPackage(defaultSmsPackageName);
	        }
	    }
	    else
	    {
	        intent = new Intent(Intent.ACTION_VIEW);
	        intent.putExtra("sms_body", textMessage.toString());
	        intent.setType("vnd.android-dir/mms-sms");
	    }
	    
	    startActivity(intent);
		finish();
	}
	
	private void runTaskLinkShare(Object... params)
	{
		String url = (String) params[1];
		
		url += "?from=SOC-mybook-sharelink";
		
		// Only the tagged URL is copied, with no message text around it.
		AppUtil.copyClipboard(this, url);
		
		Toast.makeText(this, R.string.collection_copy, Toast.LENGTH_SHORT).show();
		finish();
	}
	
	private void runTaskGoogleShare(Object... params)
	{
		String url = (String) params[1];
		// The flag is at index 3 because the Google task's arguments are name, url, picture and
		// flag. The picture at params[2] is not used.
		boolean myBokForEmail = (Boolean) params[3];
		
		url += "?from=SOC-mybook-googleshare";
		
		StringBuilder sb = new StringBuilder();
		sb.append("Thought you'd like this mybook collection");
		
		if ( myBokForEmail )
		{
			sb.append(" I created");
		}
		
		sb.append(". Check it out here: ");
		sb.append(url);
		
		// This task does not call finish, so the menu stays open after the helper is invoked.
		GoogleHelper helper = new GoogleHelper(this);
		helper.shareLinkOnGoogle(this, url, sb.toString());
	}
	
	private void runTaskFinish(final Object... params)
	{
		finish();
	}
	
	/**
	 * The result is handed only to the Facebook callback manager. Results from other requests are
	 * passed to it as well, and super is not called.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    //Forwarding the control to facebook to handle result
		FacebookHelper facebookHelper = FacebookHelper.getInstance(this);
		facebookHelper.getCallbackManager().onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Neither Facebook callback does anything, so success or failure of a share leaves the menu as
	 * it is.
	 */
	@Override
	public void OnFBShareFailed(String message) 
	{
		
	}

	@Override
	public void OnFBShareSuccessful() 
	{

		
	}	
	
	/******     Start of SiteCatalyst Tracking Codes      *****/
	private String getADMSPageName()
	{
		FavoriteCategory mybook = (FavoriteCategory) getIntent().getParcelableExtra("mybook");
		// Featured collections have no "mybook" extra, so their events carry a null page name. A
		// mybook with code "A1" gives "mybook_A1_collection".
		return (mybook != null ? "mybook_" + mybook.code + "_collection" : null);
	}
	
	private void logClickShareDialog(boolean okcancel)
	{
		String pageName = getADMSPageName();	
		// Accepting and declining the share dialog are logged under two different codes. The same
		// code goes into prop6, eVar6 and linkType.
		String prop6AndeVar6Value = (okcancel ? "592" : "591"); 
		
		// ADMS tracking
    	Bundle admsParams = new Bundle();
    	admsParams.putString("prop6", prop6AndeVar6Value);
    	admsParams.putString("eVar6", prop6AndeVar6Value);
    	admsParams.putString("prop8", pageName);
    	admsParams.putString("eVar8", pageName);
    	Log.admsClick(this, admsParams);
    	
    	// SCT-YP tracking
    	Bundle linkParams = new Bundle();
    	linkParams.putString("linkType", prop6AndeVar6Value);
    	Log.ypcstClick(this, linkParams);
	}
	
	/**
	 * Each share button maps to one fixed code, written to prop6, eVar6 and linkType, and the page
	 * name goes to prop8 and eVar8. Any other id, such as edit, leaves both bundles null, so
	 * nothing is logged.
	 */
	private void logClick(int id)
	{
		String pageName = getADMSPageName();
		
		Bundle admsParams = null;
		Bundle linkParams = null;
		
		switch (id)
		{
			case R.id.mybook_customize_menu_sharefacebook :
			{
				// ADMS tracking parameters
				admsParams = new Bundle();
				admsParams.putString("prop6", "1244");
				admsParams.putString("eVar6", "1244");
				admsParams.putString("prop8", pageName);
				admsParams.putString("eVar8", pageName);
				
				// SCT-YP tracking parameters
				linkParams = new Bundle();
				linkParams.putString("linkType", "1244");
				break;
			}
			case R.id.mybook_customize_menu_sharetwitter :
			{
				// ADMS tracking parameters
				admsParams = new Bundle();
				admsParams.putString("prop6", "1245");
				admsParams.putString("eVar6", "1245");
				admsParams.putString("prop8", pageName);
				admsParams.putString("eVar8", pageName);
				
				// SCT-YP tracking parameters
				linkParams = new Bundle();
				linkParams.putString("linkType", "1245");
				break;			
			}
			case R.id.mybook_customize_menu_sharegoogle :
			{
				// ADMS tracking parameters
				admsParams = new Bundle();
				admsParams.putString("prop6", "2059");
				admsParams.putString("eVar6", "2059");
				admsParams.putString("prop8", pageName);
				admsParams.putString("eVar8", pageName);
				
				// SCT-YP tracking parameters
				linkParams = new Bundle();
				linkParams.putString("linkType", "2059");
				break;
			}
			case R.id.mybook_customize_menu_sharetext :
			{
				// ADMS tracking parameters
				admsParams = new Bundle();
				admsParams.putString("prop6", "510");
				admsParams.putString("eVar6", "510");
				admsParams.putString("prop8", pageName);
				admsParams.putString("eVar8", pageName);
				
				// SCT-YP tracking parameters
				linkParams = new Bundle();
				linkParams.putString("linkType", "510");
				break;
			}
			case R.id.mybook_customize_menu_shareemail :
			{
				// ADMS tracking parameters
				admsParams = new Bundle();
				admsParams.putString("prop6", "15");
				admsParams.putString("eVar6", "15");
				admsParams.putString("prop8", pageName);
				admsParams.putString("eVar8", pageName);
				
				// SCT-YP tracking parameters
				linkParams = new Bundle();
				linkParams.putString("linkType", "15");
				
				break;
			}
			case R.id.mybook_customize_menu_sharelink :
			{
				// ADMS tracking parameters
				admsParams = new Bundle();
				admsParams.putString("prop6", "579");
				admsParams.putString("eVar6", "579");
				admsParams.putString("prop8", pageName);
				admsParams.putString("eVar8", pageName);
				
				// SCT-YP tracking parameters
				linkParams = new Bundle();
				linkParams.putString("linkType", "579");
				
				break;
			}	
		}
		
		// The two bundles are set together in every case, so either both logs receive an event or
		// neither does.
		if ( admsParams != null ) Log.admsClick(this, admsParams);
		if ( linkParams != null ) Log.ypcstClick(this, linkParams);
	}
	/******     End of SiteCatalyst Tracking Codes      *****/
}
