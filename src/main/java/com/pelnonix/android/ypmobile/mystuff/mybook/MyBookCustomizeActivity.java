/*
 * Shows a bottom sheet of share buttons for one mybook collection and carries out the chosen
 * share. The collection arrives as a FavoriteCategory in the launching intent's "mybook" extra. A
 * click goes through onClick to handleShareClick. When a collection is present, handleShareClick
 * first runs a background step that may prompt, sign the user in, reload the collection and make
 * it public, then continues with execNextTask. execNextTask reads the share values from the intent
 * and passes them in a fixed order to execUI or execBG, and the runTask methods read them back by
 * position. Each button click is also logged to two analytics channels.
 */
package com.pelnonix.android.ypmobile.mystuff.mybook;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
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

import org.json.JSONObject;

/**
 * Implements IFBShareListener because the Facebook share passes this activity to FacebookHelper as
 * its result listener.
 */
public class MyBookCustomizeActivity extends YPActivity implements View.OnClickListener, IFBShareListener {
   /**
    * User found or created by the sign-in step; it is set and read only inside
    * runTaskSignInAndScope.
    */
   private User m_user;

   /**
    * Hides the Google button when Play Services reports anything other than SUCCESS, and the text
    * button when telephony is off. It then puts a logging click listener on the window's views.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_mybook_customize);
      setActionItemsVisibilty();

      int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
      if (result != ConnectionResult.SUCCESS) {
         findViewById(R.id.button_share_google).setVisibility(View.GONE);
      }

      if (!AppUtil.isTelephonyServiceEnabled(this)) {
         findViewById(R.id.button_share_text).setVisibility(View.GONE);
      }

      View v = getWindow().getDecorView();
      ViewUtil.addOnClickListeners(v, LogClickListener.get(this));
      ViewUtil.adjustTextViewMargins(v);

      // The slide-in only runs on a fresh start, so a recreated activity, for example after
      // rotation, shows the sheet in place without animating again.
      if (savedInstanceState == null) {
         setupAnimation();
      }
   }

   /**
    * Forces the share action group and the copy-link button visible whatever the layout sets by
    * default.
    */
   private void setActionItemsVisibilty() {
      findViewById(R.id.mybook_share_actions).setVisibility(View.VISIBLE);
      findViewById(R.id.button_share_link).setVisibility(View.VISIBLE);
   }

   @Override
   protected void onStop() {
      super.onStop();
   }

   /**
    * Y moves from 1.0 to 0.0 of the sheet's own height, so the sheet starts one full height below
    * its place and slides up to it over 300 ms.
    */
   private void setupAnimation() {
      Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
      anim.setStartTime(Animation.START_ON_FIRST_FRAME);
      anim.setDuration(300L);
      View bottom_sheet = findViewById(R.id.bottom_sheet);
      bottom_sheet.startAnimation(anim);
   }

   //------ Share Info ------

   private String getShareName() {
      FavoriteCategory category = (FavoriteCategory)getIntent().getParcelableExtra("mybook");
      return category != null && category.name != null ? category.name : null;
   }

   private String getShareUrl() {
      FavoriteCategory category = (FavoriteCategory)getIntent().getParcelableExtra("mybook");
      return category != null && category.sharedUrl != null ? category.sharedUrl : null;
   }

   /**
    * The icon is returned only when a sharedUrl exists; a collection with an icon but no sharedUrl
    * gives null here.
    */
   private String getSharePicture() {
      FavoriteCategory category = (FavoriteCategory)getIntent().getParcelableExtra("mybook");
      return category != null && category.sharedUrl != null ? category.icon : null;
   }

   /**
    * Like getSharePicture, this is gated on sharedUrl, not on the description itself.
    */
   private String getShareDescription() {
      FavoriteCategory category = (FavoriteCategory)getIntent().getParcelableExtra("mybook");
      return category != null && category.sharedUrl != null ? category.description : null;
   }

   /**
    * A missing collection counts as 0, which the email template then shows as "0".
    */
   private int getShareCount() {
      FavoriteCategory category = (FavoriteCategory)getIntent().getParcelableExtra("mybook");
      return category != null ? category.count : 0;
   }

   /**
    * Checks only that the key exists, so an extra present with a null value still counts as true.
    */
   private boolean isInMyBook() {
      return getIntent().hasExtra("mybook");
   }

   /**
    * Asset name of the HTML email template, or null when there is no collection.
    */
   private String getShareEmailFile() {
      FavoriteCategory category = (FavoriteCategory)getIntent().getParcelableExtra("mybook");
      return category != null ? "share_email_mybook.html" : null;
   }

   //------ Button Actions ------

   private void setResultAndFinish(String action) {
      FavoriteCategory category = (FavoriteCategory)getIntent().getParcelableExtra("category");

      Intent intent = new Intent();
      intent.putExtra("action", action);
      intent.putExtra("category", category);
      setResult(RESULT_OK, intent);
      finish();
   }

   //------ Actions -----

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      finish();
      return super.onTouchEvent(event);
   }

   /**
    * Logging runs after the action for every click. Ids that logClick does not list, such as
    * button_edit, log nothing.
    */
   @Override
   public void onClick(View v) {
      switch (v.getId()) {
      case R.id.button_share_facebook:
         onClickShareFacebook(v);
         break;
      case R.id.button_share_twitter:
         onClickShareTwitter(v);
         break;
      case R.id.button_share_google:
         onClickShareGoogle(v);
         break;
      case R.id.button_share_text:
         onClickShareText(v);
         break;
      case R.id.button_share_email:
         onClickShareEmail(v);
         break;
      case R.id.button_share_link:
         onClickShareLink(v);
         break;
      case R.id.button_edit:
         onClickEdit(v);
         break;
      }

      // ADMS / YPCST
      logClick(v.getId());
   }

   private void onClickShareEmail(View v) {
      handleShareClick(APPTASK_SHARE_EMAIL);
   }

   private void onClickShareFacebook(View v) {
      handleShareClick(APPTASK_SHARE_FACEBOOK);
   }

   /**
    * The Twitter button starts with the URL-shortening step; the tweet itself is
    * APPTASK_SHARE_TWITTER, scheduled once shortening ends.
    */
   private void onClickShareTwitter(View v) {
      handleShareClick(APPTASK_SHARE_TWITTER_SHORT);
   }

   private void onClickShareGoogle(View v) {
      handleShareClick(APPTASK_SHARE_GOOGLE);
   }

   private void onClickShareText(View v) {
      handleShareClick(APPTASK_SHARE_TEXT);
   }

   private void onClickShareLink(View v) {
      handleShareClick(APPTASK_SHARE_LINK);
   }

   private void onClickEdit(View v) {
      setResultAndFinish("edit");
   }

   //------ Task ------

   private static final int APPTASK_SIGNIN_AND_SCOPE = 1;
   /**
    * Task ids shared by execBG, execUI and runTask. The sign-in step receives the real share id as
    * its first parameter.
    */
   private static final int APPTASK_SHARE_FACEBOOK = 3;
   private static final int APPTASK_SHARE_TWITTER_SHORT = 4;
   private static final int APPTASK_SHARE_TWITTER = 5;
   private static final int APPTASK_SHARE_EMAIL = 6;
   private static final int APPTASK_SHARE_TEXT = 7;
   private static final int APPTASK_SHARE_LINK = 8;
   private static final int APPTASK_FINISH = 9;
   private static final int APPTASK_SHARE_GOOGLE = 10;

   /**
    * With a collection, the share waits for the background sign-in and scope step, which calls
    * execNextTask(task) itself on success. Without one, the share goes ahead at once.
    */
   private void handleShareClick(int task) {
      FavoriteCategory category = (FavoriteCategory)getIntent().getParcelableExtra("mybook");
      if (category != null) {
         execBG(APPTASK_SIGNIN_AND_SCOPE, task);
      } else {
         execNextTask(task);
      }
   }

   /**
    * Each case packs values in the order its runTask method reads by index. Twitter, text and link
    * get [name, url, isMyBook], so url is params[1]. Google gets [name, url, picture, isMyBook],
    * so isMyBook is params[3]. Other ids, such as APPTASK_FINISH, go to execUI with no values.
    */
   private void execNextTask(int task, Object... params) {
      switch (task) {
      case APPTASK_SHARE_TWITTER:
      case APPTASK_SHARE_TEXT:
      case APPTASK_SHARE_LINK: {
         String shareName = getShareName();
         String shareUrl = getShareUrl();
         boolean isMyBook = isInMyBook();
         execUI(task, shareName, shareUrl, isMyBook);
         break;
      }
      // Shortening needs a network call, so this one goes to execBG instead of execUI.
      case APPTASK_SHARE_TWITTER_SHORT: {
         execBG(task);
         break;
      }
      case APPTASK_SHARE_FACEBOOK: {
         String shareName = getShareName();
         String shareUrl = getShareUrl();
         String sharePicture = getSharePicture();
         String shareDescription = getShareDescription();
         boolean isMyBook = isInMyBook();
         execUI(task, shareName, shareUrl, sharePicture, shareDescription, isMyBook);
         break;
      }
      case APPTASK_SHARE_EMAIL: {
         String shareName = getShareName();
         String shareUrl = getShareUrl();
         String sharePicture = getSharePicture();
         int shareCount = getShareCount();
         boolean isMyBook = isInMyBook();
         execUI(task, shareName, shareUrl, sharePicture, shareCount, isMyBook);
         break;
      }

      case APPTASK_SHARE_GOOGLE: {
         String shareName = getShareName();
         String shareUrl = getShareUrl();
         String sharePicture = getSharePicture();
         boolean isMyBook = isInMyBook();
         execUI(task, shareName, shareUrl, sharePicture, isMyBook);
         break;
      }
      default:
         execUI(task);
      }
   }

   @Override
   public void runTask(int task, Object... params) {
      switch (task) {
      case APPTASK_SIGNIN_AND_SCOPE:
         runTaskSignInAndScope(params);
         break;
      case APPTASK_SHARE_FACEBOOK:
         runTaskFacebookShare(params);
         break;
      case APPTASK_SHARE_TWITTER_SHORT:
         runTaskTwitterShorten(params);
         break;
      case APPTASK_SHARE_TWITTER:
         runTaskTwitterShare(params);
         break;
      case APPTASK_SHARE_EMAIL:
         runTaskEmailShare(params);
         break;
      case APPTASK_SHARE_TEXT:
         runTaskTextShare(params);
         break;
      case APPTASK_SHARE_LINK:
         runTaskLinkShare(params);
         break;
      case APPTASK_FINISH:
         runTaskFinish(params);
         break;
      case APPTASK_SHARE_GOOGLE:
         runTaskGoogleShare(params);
         break;
      default:
         break;
      }
   }

   /**
    * Only reached when the "mybook" extra is non-null, which handleShareClick checks. is_public
    * comes from the collection as it was before any reload.
    */
   private void runTaskSignInAndScope(Object... params) {
      FavoriteCategory category = (FavoriteCategory)getIntent().getParcelableExtra("mybook");
      boolean is_public = "PUBLIC".equalsIgnoreCase(category.scope);

      try {
         boolean was_signed_in = false;

         // initial prompt
         if (!is_public && Data.appSettings().myBookSharePrompt().get()) {
            DialogTask task = new DialogTask(this);
            task.setDialog(MyBookShareCollectionDialog.class);
            if (task.execute() == DialogInterface.BUTTON_POSITIVE) {
               logClickShareDialog(true);
               Data.appSettings().myBookSharePrompt().set(false);
            } else {
               logClickShareDialog(false);
               return;
            }
         }

         // ensure we have a user session
         m_user = Data.appSession().getUser();
         if (m_user == null || !m_user.isSignedInToYP()) {
            m_user = new JoinLandingActivityTask(this).execute();
            was_signed_in = true;
         }

         // signed in?
         if (m_user != null && m_user.isSignedInToYP()) {
            if (was_signed_in) {
               YPBroadcast.myBookSignedIn(this);
            }

            // get the details
            if (was_signed_in) {
               MyBookCollectionGetTask task = new MyBookCollectionGetTask(this);
               task.setOffset(0);
               task.setLimit(0);
               task.setCollection(category.code);
               JSONObject jsonCategory = task.execute().optJSONObject("collection");
               category = FavoriteCategory.parse(jsonCategory);
               getIntent().putExtra("mybook", category);
            }

            // set the collection public
            if (!is_public) {
               MyBookCollectionsShareTask task = new MyBookCollectionsShareTask(this);
               task.setCollection(category.code);
               task.setVisibility(true);
               task.execute();

               // update mybook with changes
               category.scope = "PUBLIC";
               getIntent().putExtra("mybook", category);
               YPBroadcast.myBookChanged(this);
               YPBroadcast.myBookScopeChanged(this, category);
            }

            // continue
            execNextTask((Integer)params[0]);
         }
      } catch (Exception e) {
         showMessageDialog("Error. Please try again.");
         e.printStackTrace();
      }
   }

   /**
    * An empty or null description falls back to a fixed caption. The activity stays open after
    * this share, and both listener callbacks are empty.
    */
   private void runTaskFacebookShare(Object... params) {
      String shareName = (String)params[0];
      String shareUrl = (String)params[1];
      String sharePicture = (String)params[2];
      String desc = (String)params[3];
      StringBuilder sharecap = new StringBuilder();
      if (desc == null || desc.length() == 0) {
         sharecap.append("View this collection and learn how you can save, organize and share your own mybook collections, only on YP.");
      } else {
         sharecap.append(desc);
      }
      // Appends a "from" query so the share can be traced; this assumes the shared URL has no
      // query of its own.
      shareUrl += "?from=SOC-mybook-fbshare";
      if (sharePicture == null)
         sharePicture = getString(R.string.app_website_logo);
      FacebookHelper fbHelper = FacebookHelper.getInstance(this);
      fbHelper.shareLinkOnFacebook(this, this, shareUrl, shareName, sharePicture, sharecap.toString());
   }

   /**
    * On a shortening error, the long URL, already carrying its "from" tag, is tweeted instead. The
    * finally block always schedules the tweet.
    */
   private void runTaskTwitterShorten(Object... params) {
      String longurl = getShareUrl();
      longurl += "?from=SOC-mybook-twittershare";
      String shorturl = longurl;
      try {
         ShortUrlTask task = new ShortUrlTask(this);
         task.setLongUrl(longurl);
         shorturl = task.execute();
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         execUI(APPTASK_SHARE_TWITTER, getShareName(), shorturl, isInMyBook());
      }
   }

   private void runTaskTwitterShare(Object... params) {
      String shareUrl = (String)params[1];
      boolean isMyBook = (Boolean)params[2];

      StringBuilder sharecap = new StringBuilder();
      sharecap.append("Thought you'd like this mybook collection");
      if (isMyBook)
         sharecap.append(" I created");
      sharecap.append(". Check it out here: ");
      sharecap.append(shareUrl);
      sharecap.append(" via @YP");

      String url = String.format(getString(R.string.twitter_url), Uri.encode(sharecap.toString()));
      Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      startActivity(myIntent);

      finish();
   }

   /**
    * The subject always uses the plain "Check out this mybook collection" line. The body comes
    * from the HTML template when it loads and its placeholders are filled, and from plain text
    * otherwise.
    */
   private void runTaskEmailShare(Object... params) {
      String shareName = (String)params[0];
      String shareUrl = (String)params[1];
      String sharePicture = (String)params[2];
      // String.valueOf turns the boxed count, for example 12, into "12" for the ##business_count##
      // placeholder.
      String businessCount = String.valueOf(params[3]);
      boolean isMyBook = (Boolean)params[4];
      shareUrl += "?from=em-mobile";
      String capYPName = "Check out this mybook collection \"" + shareName + "\"";
      String shareCap;
      try {
         OpenAssetTask task = new OpenAssetTask(this, getShareEmailFile());
         String sharebody = new String(task.execute());
         // replace copies the values literally, so a "$" or "\" in them stays as typed; a missing
         // picture uses the app's logo string, as the Facebook share does.
         if (sharePicture == null)
            sharePicture = getString(R.string.app_website_logo);
         shareCap = sharebody.replace("##collection_name##", shareName).replace("##mybook_shared_url##", shareUrl).replace("##collection_image##", sharePicture).replace("##business_count##", businessCount);
      } catch (Exception e) {
         e.printStackTrace();
         StringBuilder sharecap = new StringBuilder();
         sharecap.append("Check out this mybook collection \"");
         sharecap.append(shareName);
         sharecap.append("\"");
         if (isMyBook)
            sharecap.append(" I created");
         sharecap.append(". Check it out here:\n\n");
         sharecap.append(shareUrl);
         shareCap = sharecap.toString();
      }
      Intent emailIntent = AppUtil.getEmailIntentHtml(null, capYPName, shareCap);
      startActivity(emailIntent);

      finish();
   }

   /**
    * The lint suppression covers getDefaultSmsPackage, which exists only from KitKat on; the
    * version check guards it.
    */
   @SuppressLint("NewApi")
   private void runTaskTextShare(Object... params) {
      String shareUrl = (String)params[1];
      boolean isMyBook = (Boolean)params[2];
      shareUrl += "?from=SOC-mybook-smslink";

      StringBuilder sharecap = new StringBuilder();
      sharecap.append("Thought you'd like this mybook collection");
      if (isMyBook)
         sharecap.append(" I created");
      sharecap.append(". Check it out here: ");
      sharecap.append(shareUrl);

      Intent intent;
      // On KitKat and later a plain-text ACTION_SEND goes to the default SMS app when there is
      // one. Older versions use the sms_body extra with the MMS/SMS type.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
         intent = new Intent(Intent.ACTION_SEND);
         intent.setType("text/plain");
         intent.putExtra(Intent.EXTRA_TEXT, sharecap.toString());
         String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(MyBookCustomizeActivity.this);

         if (defaultSmsPackageName != null) // Can be null in case that
                                            // there is no default, then
                                            // the user would be able to
                                            // choose any app that
                                            // support this intent.
         {
            intent.setPackage(defaultSmsPackageName);
         }
      } else {
         intent = new Intent(Intent.ACTION_VIEW);
         intent.putExtra("sms_body", sharecap.toString());
         intent.setType("vnd.android-dir/mms-sms");
      }
      startActivity(intent);
      finish();
   }

   /**
    * Copies the tagged URL and confirms with a short toast. No other app is opened.
    */
   private void runTaskLinkShare(Object... params) {
      String shareUrl = (String)params[1];
      shareUrl += "?from=SOC-mybook-sharelink";
      AppUtil.copyClipboard(this, shareUrl);
      Toast.makeText(this, R.string.share_copyclipboard, Toast.LENGTH_SHORT).show();

      finish();
   }

   /**
    * isMyBook is at index 3 because the Google values include the picture at index 2. The activity
    * is not finished here.
    */
   private void runTaskGoogleShare(Object... params) {
      String shareUrl = (String)params[1];
      boolean isMyBook = (Boolean)params[3];
      shareUrl += "?from=SOC-mybook-googleshare";
      StringBuilder sharecap = new StringBuilder();
      sharecap.append("Thought you'd like this mybook collection");
      if (isMyBook)
         sharecap.append(" I created");
      sharecap.append(". Check it out here: ");
      sharecap.append(shareUrl);
      GoogleHelper.shareLinkOnGoogle(this, shareUrl, sharecap.toString());
   }

   private void runTaskFinish(Object... params) {
      finish();
   }

   /**
    * Passes results to Facebook's callback manager so a Facebook share can complete and reach this
    * activity's listener methods.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      FacebookHelper.getInstance(this).getCallbackManager().onActivityResult(requestCode, resultCode, data);
   }

   // ---------- ADMS / YPCST ----------

   private String getADMSPageName() {
      FavoriteCategory category = (FavoriteCategory)getIntent().getParcelableExtra("mybook");
      String pageName = category != null ? "mybook_" + category.code + "_collection" : null;
      return pageName;
   }

   /**
    * Logs the prompt's outcome, "592" on accept and "591" on decline. The same code goes into both
    * prop6 and eVar6 and the page name into prop8 and eVar8, while the YPCST bundle carries only
    * the link type.
    */
   private void logClickShareDialog(boolean okcancel) {
      String pageName = getADMSPageName();
      String linkType = okcancel ? "592" : "591";

      Bundle adms = new Bundle();
      adms.putString("prop6", linkType);
      adms.putString("eVar6", linkType);
      adms.putString("prop8", pageName);
      adms.putString("eVar8", pageName);
      Log.admsClick(this, adms);

      Bundle ypcst = new Bundle();
      ypcst.putString("linkType", linkType);
      Log.ypcstClick(this, ypcst);
   }

   /**
    * Each share button has its own fixed link code, filled in the same two-bundle shape as
    * logClickShareDialog.
    */
   private void logClick(int id) {
      String linkType = null;
      String pageName = getADMSPageName();
      Bundle adms = null;
      Bundle ypcst = null;

      switch (id) {
      case R.id.button_share_facebook: {
         adms = new Bundle();
         adms.putString("prop6", "1244");// 1244 facebook
         adms.putString("eVar6", "1244");
         adms.putString("prop8", pageName);
         adms.putString("eVar8", pageName);

         ypcst = new Bundle();
         linkType = "1244";
         ypcst.putString("linkType", linkType);
         break;
      }
      case R.id.button_share_twitter: {
         adms = new Bundle();
         adms.putString("prop6", "1245");// 1245 twitter
         adms.putString("eVar6", "1245");
         adms.putString("prop8", pageName);
         adms.putString("eVar8", pageName);

         ypcst = new Bundle();
         linkType = "1245";
         ypcst.putString("linkType", linkType);
         break;
      }
      case R.id.button_share_google: {
         adms = new Bundle();
         adms.putString("prop6", "2059");// 2059 google+
         adms.putString("eVar6", "2059");
         adms.putString("prop8", pageName);
         adms.putString("eVar8", pageName);

         ypcst = new Bundle();
         linkType = "2059";
         ypcst.putString("linkType", linkType);
         break;
      }
      case R.id.button_share_text: {
         adms = new Bundle();
         adms.putString("prop6", "510");
         adms.putString("eVar6", "510");
         adms.putString("prop8", pageName);
         adms.putString("eVar8", pageName);

         ypcst = new Bundle();
         linkType = "510";
         ypcst.putString("linkType", linkType);
         break;
      }
      case R.id.button_share_email: {
         adms = new Bundle();
         adms.putString("prop6", "15");
         adms.putString("eVar6", "15");
         adms.putString("prop8", pageName);
         adms.putString("eVar8", pageName);

         ypcst = new Bundle();
         linkType = "15";
         ypcst.putString("linkType", linkType);
         break;
      }
      case R.id.button_share_link: {
         adms = new Bundle();
         adms.putString("prop6", "579");// 579 link
         adms.putString("eVar6", "579");
         adms.putString("prop8", pageName);
         adms.putString("eVar8", pageName);

         ypcst = new Bundle();
         linkType = "579";
         ypcst.putString("linkType", linkType);
         break;
      }
      }

      // Bundles stay null for unlisted ids, so only the six share buttons send events.
      if (adms != null)
         Log.admsClick(this, adms);

      if (ypcst != null)
         Log.ypcstClick(this, ypcst);
   }

   @Override
   public void OnFBShareSuccessful() {
      // do nothing
   }

   @Override
   public void OnFBShareFailed(String error) {
      // do nothing
   }
}
