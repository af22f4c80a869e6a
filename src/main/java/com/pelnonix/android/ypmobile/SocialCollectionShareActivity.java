/*
 * Shows a share panel for one collection and then closes itself after a share or after an edit,
 * description or delete choice. The collection comes from the launching intent: a "mybook" extra
 * is preferred and a "featured" extra is the fallback, and the getters re-read these extras every
 * time they are called. A share click goes to handleShareClick. For a mybook collection,
 * SIGN_IN_AND_SCOPE runs first; it may sign the user in, refresh the "mybook" extra and make the
 * collection public before it calls execNextTask. execNextTask gathers the values each channel
 * needs and passes them with a handler id to execUI or execBG. runTask switches on the same ids,
 * and each runTask* method builds its message, starts the target app or copies the link, and
 * finishes.
 */
package com.pelnonix.android.ypmobile;

import android.annotation.SuppressLint;
import android.app.Activity;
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

import org.json.JSONObject;

/**
 * The handler id constants below are shared by execNextTask, execBG/execUI and runTask, so every
 * id must stay distinct. The id-specific positional params written in execNextTask are read back
 * by index in the matching runTask* method.
 */
public class SocialCollectionShareActivity extends YPActivity implements View.OnClickListener,IFBShareListener
{
    /**
     * Every view in the decor gets the logging click listener before setupButtons runs. The
     * slide-in runs only on first creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_collection_share);

        // This runs before setupButtons, so the description button starts visible and setupButtons
        // can then hide it.
        setActionItemsVisibilty();

        // check google play services
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // Any status other than SUCCESS removes the Google button, so SHARE_GOOGLE can only be
        // reached on devices where Play services reports available.
        if(result != ConnectionResult.SUCCESS) {
            findViewById(R.id.button_google).setVisibility(View.GONE);
        }

        // hide sms if telephony is unavailable
        if(!AppUtil.isTelephonyServiceEnabled(this)) {
            findViewById(R.id.button_sms).setVisibility(View.GONE);
        }

        // click logging and text margins
        View view = getWindow().getDecorView();
        ViewUtil.addOnClickListeners(view, LogClickListener.get(this));
        ViewUtil.adjustTextViewMargins(view);

        setupButtons();
        // The slide-in is done only on first creation, so it does not replay after the activity is
        // recreated.
        if(savedInstanceState == null) {
            setupAnimation();
        }
    }

    /**
     * Forces the action row, share-link, description and delete views visible whatever the layout
     * declares.
     */
    private void setActionItemsVisibilty() {
        View actionItems = findViewById(R.id.action_items);
        actionItems.setVisibility(View.VISIBLE);

        View buttonShareLink = findViewById(R.id.button_share_link);
        buttonShareLink.setVisibility(View.VISIBLE);

        View buttonDesc = findViewById(R.id.button_description);
        buttonDesc.setVisibility(View.VISIBLE);

        View buttonDelete = findViewById(R.id.button_delete);
        buttonDelete.setVisibility(View.VISIBLE);
    }

    /**
     * The description button stays visible only when the trimmed description is non-empty. For
     * example, "  " gives GONE and "Tacos" gives VISIBLE.
     */
    private void setupButtons() {
        // Only a "mybook" extra adjusts these views; without it the defaults are kept.
        FavoriteCategory category = getIntent().getParcelableExtra("mybook");
        // With no "mybook" extra, the views keep the state set by setActionItemsVisibilty, so the
        // description button stays visible.
        if(category == null) {
            return;
        }

        boolean hasDesciption = (category.description != null
                && category.description.trim().length() > 0) ? true : false;

        // hide these views if category is empty
        if(category.count == 0) {
            findViewById(R.id.share_title).setVisibility(View.GONE);
            findViewById(R.id.share_buttons).setVisibility(View.GONE);
            findViewById(R.id.edit_container).setVisibility(View.GONE);
        }

        View descButton = findViewById(R.id.button_description);
        descButton.setVisibility(hasDesciption ? View.VISIBLE : View.GONE);
    }

    private void setupAnimation() {
        // The Y offset goes from 1.0 to 0.0 of the view's own height, so the content starts one
        // full height below its place and slides up into position over 300 ms.
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setStartTime(Animation.START_ON_FIRST_FRAME);
        animation.setDuration(300);

        View content = findViewById(R.id.content_frame);
        content.startAnimation(animation);
    }

    /**
     * For a mybook collection named Pizza this reads: Thank you for sharing your "Pizza"
     * collection! For a featured one it reads: Thank you for sharing "Pizza"! A null name is
     * appended as the text null.
     */
    private void showThankYouToast() {
        String name = getShareName();
        boolean isInMyBook = isInMyBook();
        StringBuilder msg = new StringBuilder();
        msg.append("Thank you for sharing ");
        if(isInMyBook) {
            msg.append("your ");
        }
        msg.append("\"");
        msg.append(name);
        msg.append("\"");
        if(isInMyBook) {
            msg.append(" collection");
        }
        msg.append("!");
        Toast.makeText(this, msg.toString(), Toast.LENGTH_SHORT).show();
    }

    /**
     * The mybook name wins. The featured name is used only when the mybook extra is absent or its
     * name is null. The result is null when neither gives a name.
     */
    private String getShareName() {
        String name=null;
        FavoriteCategory mbc = getIntent().getParcelableExtra("mybook");
        if(mbc != null && mbc.name != null) {
            name = mbc.name;
        } else {
            FeaturedCollection fc = getIntent().getParcelableExtra("featured");
            if(fc != null && fc.name != null) {
                name = fc.name;
            }
        }
        return name;
    }

    /**
     * Same preference as getShareName. A source counts only if its sharedUrl is non-null, so a
     * mybook with no shared URL falls through to the featured extra.
     */
    private String getShareUrl() {
        String url = null;
        FavoriteCategory mbc = getIntent().getParcelableExtra("mybook");
        if(mbc !=null && mbc.sharedUrl != null) {
            url = mbc.sharedUrl;
        } else {
            FeaturedCollection fc = getIntent().getParcelableExtra("featured");
            if(fc != null && fc.sharedUrl != null) {
                url = fc.sharedUrl;
            }
        }
        return url;
    }

    /**
     * The source is chosen by which extra has a non-null sharedUrl, the same test getShareUrl
     * uses, so the picture comes from the same collection as the URL. A null icon is returned as
     * is.
     */
    private String getSharePicture() {
        String picture = null;
        FavoriteCategory mbc = getIntent().getParcelableExtra("mybook");
        if(mbc != null && mbc.sharedUrl != null) {
            picture = mbc.icon;
        } else {
            FeaturedCollection fc = getIntent().getParcelableExtra("featured");
            if(fc != null && fc.sharedUrl != null) {
                picture = fc.icon;
            }
        }
        return picture;
    }

    /**
     * Uses the same sharedUrl test as getShareUrl to pick the source. The description itself may
     * still be null or empty, and runTaskFacebookShare handles that case.
     */
    private String getShareDescription() {
        String desc =null;
        FavoriteCategory mbc = getIntent().getParcelableExtra("mybook");
        if(mbc != null && mbc.sharedUrl != null) {
            desc = mbc.description;
        } else {
            FeaturedCollection fc = getIntent().getParcelableExtra("featured");
            if(fc != null && fc.sharedUrl != null) {
                desc = fc.description;
            }
        }
        return desc;
    }

    /**
     * A non-null mybook extra wins even when its count is 0. Zero is returned when neither extra
     * is present.
     */
    private int getShareCount() {
        int count =0;
        FavoriteCategory mbc = getIntent().getParcelableExtra("mybook");
        if(mbc != null) {
            count = mbc.count;
        } else {
            FeaturedCollection fc = getIntent().getParcelableExtra("featured");
            if(fc != null) {
                count = fc.count;
            }
        }
        return count;
    }

    private boolean isInMyBook() {
        return getIntent().hasExtra("mybook");
    }

    /**
     * Picks the HTML asset that runTaskEmailShare fills in. It returns null when neither extra is
     * present, and the email task then falls back to plain text.
     */
    private String getShareEmailFile() {
        String fileName = null;

        FavoriteCategory mbc = getIntent().getParcelableExtra("mybook");
        if(mbc != null) {
            fileName = "share_email_mybook.html";
        } else {
            FeaturedCollection fc = getIntent().getParcelableExtra("featured");
            if(fc != null) {
                fileName = "share_email_featured.html";
            }
        }
        return fileName;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // facebook
        FacebookHelper fb = FacebookHelper.getInstance(this);
        // Passes each activity result on to the Facebook callback manager so the share dialog
        // started in runTaskFacebookShare can report its outcome.
        fb.getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // setResultAndFinish calls finish(), but execution continues, so logClick below still
        // runs. Edit, description and delete match no case in logClick, so nothing is logged for
        // them.
        switch (v.getId()) {
            case R.id.button_description:
                onClickDescription(v);
                break;
            case R.id.button_delete:
                onClickDelete(v);
                break;
            case R.id.button_email:
                onClickShareEmail(v);
                break;
            case R.id.button_sms:
                onClickShareText(v);
                break;
            case R.id.button_share_link:
                onClickShareLink(v);
                break;
            case R.id.button_facebook:
                onClickShareFacebook(v);
                break;
            case R.id.button_twitter:
                onClickShareTwitter(v);
                break;
            case R.id.button_google:
                onClickShareGoogle(v);
                break;
            case R.id.button_edit:
                onClickEdit(v);
                break;
        }

        // logger
        logClick(v.getId());
    }

    private void onClickShareEmail(View v) {
        handleShareClick(SHARE_EMAIL);
    }

    private void onClickShareFacebook(View v) {
        handleShareClick(SHARE_FACEBOOK);
    }

    private void onClickShareTwitter(View v) {
        handleShareClick(SHARE_TWITTER);
    }

    private void onClickShareGoogle(View v) {
        handleShareClick(SHARE_GOOGLE);
    }

    private void onClickShareText(View v) {
        handleShareClick(SHARE_TEXT);
    }

    private void onClickShareLink(View v) {
        handleShareClick(SHARE_LINK);
    }

    /**
     * The edit, description and delete buttons do not act here. They hand an action name back to
     * the caller, which decides what to do.
     */
    private void onClickEdit(View v) {
        setResultAndFinish("edit");
    }

    private void onClickDescription(View v) {
        setResultAndFinish("description");
    }

    private void onClickDelete(View v) {
        setResultAndFinish("delete");
    }

    /**
     * The caller receives RESULT_OK with "action" set to edit, description or delete. It also gets
     * whatever Parcelable was sent under the "category" extra, which is null if none was sent.
     */
    private void setResultAndFinish(String action) {
        FavoriteCategory category = getIntent().getParcelableExtra("category");

        Intent intent = new Intent();
        intent.putExtra("action",action);
        intent.putExtra("category",category);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Mybook shares first pass through SIGN_IN_AND_SCOPE with the channel id as its only param.
     * runTaskSignInAndScope reads that id from params[0] and continues to execNextTask. Featured
     * shares skip sign-in and the scope change.
     */
    private void handleShareClick(int handlerId) {
        FavoriteCategory category = getIntent().getParcelableExtra("mybook");
        if(category != null) {
            execBG(SIGN_IN_AND_SCOPE, handlerId);
        } else {
            execNextTask(handlerId);
        }
    }

    /**
     * Each branch gathers exactly the values, in exactly the order, that its runTask* method reads
     * by index. For example, SHARE_EMAIL sends (name, url, picture, count, isInMyBook), and
     * runTaskEmailShare reads count at index 3.
     */
    private void execNextTask(int handlerId) {
        switch (handlerId) {
            case SHARE_EMAIL: {
                String name = getShareName();
                String url = getShareUrl();
                String picture = getSharePicture();
                int count = getShareCount();
                boolean isInMyBook = isInMyBook();
                execUI(handlerId, name, url, picture, count, isInMyBook);
                break;
            }
            case SHARE_FACEBOOK: {
                String name = getShareName();
                String url = getShareUrl();
                String picture = getSharePicture();
                String desc = getShareDescription();
                boolean isInMyBook = isInMyBook();
                execUI(handlerId, name, url, picture, desc, isInMyBook);
                break;
            }
            case SHARE_TWITTER: {
                // No values are passed here because runTaskTwitterShorten reads the URL and name
                // from the intent itself.
                execBG(handlerId);
                break;
            }
            case SHARE_GOOGLE: {
                String name = getShareName();
                String url = getShareUrl();
                String picture = getSharePicture();
                boolean isInMyBook = isInMyBook();
                execUI(handlerId, name, url, picture, isInMyBook);
                break;
            }
            // The Twitter post, text and link handlers share the (name, url, isInMyBook) layout,
            // so their handlers read url at index 1 and isInMyBook at index 2.
            case SHARE_TWITTER_POST:
            case SHARE_TEXT:
            case SHARE_LINK: {
                String name = getShareName();
                String url = getShareUrl();
                boolean isInMyBook = isInMyBook();
                execUI(handlerId, name, url, isInMyBook);
                break;
            }
            default:
                // Any other id, such as FINISH, carries no params.
                execUI(handlerId);
                break;
        }
    }

    private static final int SIGN_IN_AND_SCOPE = 1;

    private static final int SHARE_EMAIL = 6;
    private static final int SHARE_FACEBOOK = 3;
    // shortens the url first, then posts via SHARE_TWITTER_POST
    private static final int SHARE_TWITTER = 4;
    private static final int SHARE_TWITTER_POST = 5;
    private static final int SHARE_GOOGLE = 10;
    private static final int SHARE_TEXT = 7;
    private static final int SHARE_LINK = 8;

    private static final int FINISH = 9;

    /**
     * Holds the user found in the session or returned by the sign-in flow during
     * runTaskSignInAndScope.
     */
    private User m_user;

    @Override
    public void runTask(int id, Object... params) {
        switch (id) {
            case SIGN_IN_AND_SCOPE: {
                runTaskSignInAndScope(params);
                break;
            }
            case SHARE_FACEBOOK: {
                runTaskFacebookShare(params);
                break;
            }
            case SHARE_TWITTER: {
                runTaskTwitterShorten(params);
                break;
            }
            case SHARE_TWITTER_POST: {
                runTaskTwitterShare(params);
                break;
            }
            case SHARE_EMAIL: {
                runTaskEmailShare(params);
                break;
            }
            case SHARE_TEXT: {
                runTaskTextShare(params);
                break;
            }
            case SHARE_LINK: {
                runTaskLinkShare(params);
                break;
            }
            case SHARE_GOOGLE: {
                runTaskGoogleShare(params);
                break;
            }
            case FINISH: {
                runTaskFinish(params);
                break;
            }
        }
    }

    private void runTaskSignInAndScope(Object... params) {
        FavoriteCategory category = getIntent().getParcelableExtra("mybook");

        // Whether the collection is public is read from the category as it was before any refresh
        // below, and it decides both the privacy prompt and the visibility change.
        boolean isPublic = "PUBLIC".equalsIgnoreCase(category.scope);
        try {
            // check privacy permission
            if(!isPublic && Data.appSettings().myBookSharePrompt().get()) {
                // The prompt appears only for a non-public collection while the app setting still
                // asks for it. Any answer other than the positive button ends the share silently.
                // A positive answer turns the prompt off for later shares.
                DialogTask dt = new DialogTask(this);
                dt.setDialog(MyBookShareCollectionDialog.class);
                int result = dt.execute();
                if(result != DialogInterface.BUTTON_POSITIVE) {
                    return;
                }

                Data.appSettings().myBookSharePrompt().set(false);
            }

            // ensure login
            boolean newSignIn = false;
            // If there is no session user or the user is not signed in, the join/sign-in flow
            // runs. If that also does not yield a signed-in user, nothing more happens and no
            // share starts.
            m_user = Data.appSession().getUser();
            if(m_user == null || !m_user.isSignedInToYP()) {
                m_user = new JoinLandingActivityTask(this).execute();
                newSignIn = true;
            }
            // The signed-in broadcast and the collection refresh run only after a fresh sign-in. A
            // user who was already signed in skips both.
            if(m_user != null && m_user.isSignedInToYP()) {
                if(newSignIn) {
                    YPBroadcast.myBookSignedIn(this);
                }

                // sync intent extra
                if(newSignIn) {
                    // Re-fetches the collection by code and replaces the "mybook" extra, so the
                    // getters used by execNextTask see the refreshed fields, such as sharedUrl.
                    // Offset and limit are both set to 0.
                    MyBookCollectionGetTask task = new MyBookCollectionGetTask(this);
                    task.setOffset(0);
                    task.setLimit(0);
                    task.setCollection(category.code);
                    JSONObject result = task.execute();

                    // If the response lacks "collection", the parse result is what gets stored
                    // back in the extra.
                    JSONObject json = result.optJSONObject("collection");
                    category = FavoriteCategory.parse(json);
                    getIntent().putExtra("mybook", category);
                }

                // set public scope
                if(!isPublic) {
                    // Makes the collection visible on the server before sharing. The local scope
                    // and the intent extra are then updated to match, and two broadcasts tell
                    // other screens that the collection and its scope changed.
                    MyBookCollectionsShareTask task = new MyBookCollectionsShareTask(this);
                    task.setCollection(category.code);
                    task.setVisibility(true);
                    task.execute();

                    category.scope = "PUBLIC";
                    getIntent().putExtra("mybook", category);

                    YPBroadcast.myBookChanged(this);
                    YPBroadcast.myBookScopeChanged(this, category);
                }

                // proceed with next sequence
                execNextTask((int) params[0]);
            }
        } catch(Exception ex) {
            // Any exception from the dialog, sign-in, fetch or visibility call ends here with an
            // error dialog, and no share is started.
            showMessageDialog("Error. Please try again.");
            ex.printStackTrace();
        }
    }

    private void runTaskFacebookShare(Object... params) {
        String name = (String)params[0];
        String url = (String)params[1];
        String picture = (String)params[2];
        String desc = (String)params[3];

        StringBuilder oDescription = new StringBuilder();
        // A null or empty description is replaced by a fixed promotional sentence, so the Facebook
        // post always carries some text.
        if(desc !=null && desc.length()!=0){
            oDescription.append(desc);
        }else{
            oDescription.append("View this collection and learn how you can save, organize and share your own mybook collections, only on YP.");
        }

        StringBuilder oShare = new StringBuilder();
        // The URL is tagged with a Facebook source parameter before sharing.
        oShare.append(url);
        oShare.append("?from=SOC-mybook-fbshare");

        // Without an icon, the picture falls back to a string resource.
        if(picture==null)
        {
           picture = getString(R.string.facebook_mybook_featured_collection);
        }
        // This activity is passed as the IFBShareListener, so a successful share arrives at
        // OnFBShareSuccessful, which shows the thank-you toast and finishes.
        FacebookHelper fb = FacebookHelper.getInstance(this);
        fb.shareLinkOnFacebook(this,this, oShare.toString(), name, picture, oDescription.toString());
    }

    private void runTaskTwitterShorten(Object... params) {
        // The tag is appended before shortening, so the short link carries the Twitter source
        // parameter when it expands.
        String url = getShareUrl();
        url += "?from=SOC-mybook-twittershare";

        // Starting with the long tagged URL means a failed or throwing shortener still leaves a
        // usable link for the tweet.
        String shortened = url;
        try {
            ShortUrlTask task = new ShortUrlTask(this);
            task.setLongUrl(url);
            shortened = task.execute();
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            // The post goes out as SHARE_TWITTER_POST with the (name, url, isInMyBook) layout that
            // runTaskTwitterShare reads.
            String name = getShareName();
            boolean isInMyBook = isInMyBook();
            // Because this is in finally, the tweet is still posted if shortening throws, using the
            // long url with its tag.
            execUI(SHARE_TWITTER_POST, name, shortened, isInMyBook);
        }
    }

    private void runTaskTwitterShare(Object... params) {
        // params[1] is the shortened or long URL from runTaskTwitterShorten. The name at index 0
        // is not used.
        String url = (String)params[1];
        boolean isInMyBook = (boolean)params[2];

        // create message
        StringBuilder tweet = new StringBuilder();
        tweet.append("Thought you'd like this mybook collection");
        if(isInMyBook) {
            tweet.append(" I created");
        }
        tweet.append(". Check it out here: ");
        tweet.append(url);
        tweet.append(" via @YP");

        // create share intent
        String uri = String.format(getString(R.string.share_twitter), Uri.encode(tweet.toString()));
        // The tweet is percent-encoded with Uri.encode and placed into the share_twitter format
        // resource. The resulting URI is opened with ACTION_VIEW, and the panel closes at once.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

        startActivity(intent);
        finish();
    }

    private void runTaskEmailShare(Object... params) {
        // The layout is (name, url, picture, count, isInMyBook) as built in execNextTask's
        // SHARE_EMAIL branch.
        String name = (String)params[0];
        String url = (String)params[1];
        String picture =(String)params[2];
        // The count arrives boxed as an Integer, so String.valueOf turns 12 into "12" for the
        // template placeholder.
        String count = String.valueOf(params[3]);
        boolean isInMyBook = (boolean)params[4];

        // The email source tag is added before the URL goes into both the HTML template and the
        // plain-text fallback.
        url += "?from=em-mobile";

        // send email
        final String subject = "Check out this mybook collection \"" + name + "\"";
        // The subject is built outside the try block, so the HTML body and the plain-text body
        // both use it.
        String html;
        try {
            // The asset bytes are decoded with the platform default charset.
            OpenAssetTask task = new OpenAssetTask(this, getShareEmailFile());
            html = new String(task.execute());
            // replace treats both arguments as literal text. Any failure in this block drops to
            // the plain-text body below. That includes a missing asset or a null value such as a
            // null picture.
            html = html.replace("##collection_name##" , name)
                    .replace("##mybook_shared_url##" , url)
                    .replace("##collection_image##" , picture)
                    .replace("##business_count##" , count);
        } catch(Exception ex) {
            ex.printStackTrace();
            StringBuilder body = new StringBuilder();
            body.append("Check out this mybook collection \"");
            body.append(name);
            body.append("\"");
            if(isInMyBook) {
                body.append(" I created");
            }
            body.append(". Check it out here:\n\n");
            body.append(url);
            html = body.toString();
        }

        // The intent receives a null first argument, the subject and the body. The panel finishes
        // right after the email app is started.
        Intent intent = AppUtil.getEmailIntentHtml(null, subject, html);
        startActivity(intent);
        finish();
    }

    /**
     * The lint suppression covers Telephony.Sms.getDefaultSmsPackage, which exists only from API
     * 19. The SDK_INT check below guards the call at runtime.
     */
    @SuppressLint("NewApi")
    private void runTaskTextShare(Object... params) {
        // Reads url at index 1 of the (name, url, isInMyBook) layout. The name is not used in the
        // SMS text.
        String url = (String)params[1];
        boolean isInMyBook = (boolean)params[2];

        url += "?from=SOC-mybook-smslink";

        // create message with link
        StringBuilder body = new StringBuilder();
        body.append("Thought you'd like this mybook collection");
        if(isInMyBook) {
            body.append(" I created");
        }
        body.append(". Check it out here: ");
        body.append(url);

        // create intent
        Intent intent;
        // From API 19 the message is sent as ACTION_SEND text/plain and pinned to the default SMS
        // app when one is set. If none is set, any app that handles ACTION_SEND for that type may
        // receive it.
        if(Build.VERSION.SDK_INT >= 19){
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, body.toString());
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this);
            if (defaultSmsPackageName != null)
            {
                intent.setPackage(defaultSmsPackageName);
            }
        }else{
            // Before API 19 the body goes in the sms_body extra of an ACTION_VIEW intent typed for
            // the messaging app.
            intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtra("sms_body", body.toString());
            // MMS and SMS mime type
            intent.setType("vnd.android-dir/mms-sms");
        }

        // If no app matches the intent, startActivity throws, and finish() is not reached.
        startActivity(intent);
        finish();
    }

    private void runTaskLinkShare(Object... params) {
        // Copies the link-share tagged URL to the clipboard, confirms with a toast and closes the
        // panel. No other app is started.
        String url = (String)params[1];

        url += "?from=SOC-mybook-sharelink";

        AppUtil.copyClipboard(this, url);
        Toast.makeText(this, "Copied to clipboard", Toast.LENGTH_SHORT).show();
        finish();
    }

    private void runTaskGoogleShare(Object... params) {
        String url = (String)params[1];
        // Index 3 is correct here because execNextTask sends (name, url, picture, isInMyBook) for
        // Google. The other text channels put this flag at index 2.
        boolean isInMyBook = (boolean)params[3];

        url += "?from=SOC-mybook-googleshare";

        // create message with link
        StringBuilder body = new StringBuilder();
        body.append("Thought you'd like this mybook collection");

        if(isInMyBook) {
            body.append(" I created");
        }

        body.append(". Check it out here: ");
        body.append(url);

        // The Google share receives both the tagged URL and the message that contains it. This
        // handler does not call finish().
        GoogleHelper google = new GoogleHelper(this);
        google.shareLinkOnGoogle(this,url, body.toString());
    }

    /**
     * Serves the FINISH id so that a finish can be requested through execUI or execBG.
     */
    private void runTaskFinish(Object... params) {
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent runs only for touches that no view consumed, so tapping outside
        // the buttons closes the panel.
        finish();
        return super.onTouchEvent(event);
    }

    //region log ADMS
    private String getADMSPageName() {
        // Gives the page name sent with share clicks. It is null when the intent has neither
        // extra, and that null is stored in prop8/eVar8.
        String name = null;
        FavoriteCategory mbc = getIntent().getParcelableExtra("mybook");
        if(mbc != null) {
            name = "mybook_custom_collection";
        } else {
            FeaturedCollection fc = getIntent().getParcelableExtra("featured");
            if(fc != null) {
                name = "mybook_shared_collection";
            }
        }
        return name;
    }
    /**
     * Each share button sends the same code to prop6, eVar6 and linkType, with the page name in
     * prop8 and eVar8. Any id not listed leaves both bundles null, so no event is sent.
     */
    private void logClick(int ypvId) {
        String pageName = getADMSPageName();

        Bundle admsParams = null;
        Bundle ypcstParams = null;

        switch (ypvId) {
            case R.id.button_email:
                admsParams = new Bundle();
                admsParams.putString("prop6", "15");
                admsParams.putString("eVar6", "15");
                admsParams.putString("prop8", pageName);
                admsParams.putString("eVar8", pageName);
                ypcstParams = new Bundle();
                ypcstParams.putString("linkType", "15");
                break;
            case R.id.button_facebook:
                admsParams = new Bundle();
                admsParams.putString("prop6", "1244");
                admsParams.putString("eVar6", "1244");
                admsParams.putString("prop8", pageName);
                admsParams.putString("eVar8", pageName);
                ypcstParams = new Bundle();
                ypcstParams.putString("linkType", "1244");
                break;
            case R.id.button_twitter:
                admsParams = new Bundle();
                admsParams.putString("prop6", "1245");
                admsParams.putString("eVar6", "1245");
                admsParams.putString("prop8", pageName);
                admsParams.putString("eVar8", pageName);
                ypcstParams = new Bundle();
                ypcstParams.putString("linkType", "1245");
                break;
            case R.id.button_google:
                admsParams = new Bundle();
                admsParams.putString("prop6", "2059");
                admsParams.putString("eVar6", "2059");
                admsParams.putString("prop8", pageName);
                admsParams.putString("eVar8", pageName);
                ypcstParams = new Bundle();
                ypcstParams.putString("linkType", "2059");
                break;
            case R.id.button_sms:
                admsParams = new Bundle();
                admsParams.putString("prop6", "510");
                admsParams.putString("eVar6","510");
                admsParams.putString("prop8", pageName);
                admsParams.putString("eVar8", pageName);
                ypcstParams = new Bundle();
                ypcstParams.putString("linkType", "510");
                break;
            case R.id.button_share_link:
                admsParams = new Bundle();
                admsParams.putString("prop6", "579");
                admsParams.putString("eVar6", "579");
                admsParams.putString("prop8", pageName);
                admsParams.putString("eVar8", pageName);
                ypcstParams = new Bundle();
                ypcstParams.putString("linkType", "579");
                break;
        }

        // The two logs are sent independently. Both bundles are always set together, so in
        // practice either both are sent or neither is.
        if(admsParams != null) {
            Log.admsClick(this, admsParams);
        }
        if(ypcstParams != null) {
            Log.ypcstClick(this, ypcstParams);
        }
    }
    //endregion

    @Override
    public void OnFBShareSuccessful() {
        // Called through the listener registered in runTaskFacebookShare. It thanks the user with
        // the collection name, then closes the panel.
        showThankYouToast();
        finish();
    }

    /**
     * A failed Facebook share leaves the panel open and shows no message, so the user can pick
     * another channel.
     */
    @Override
    public void OnFBShareFailed(String errorMsg) {

    }

}
