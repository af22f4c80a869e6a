/*
 * Shows one business's coupons in a swipeable pager under its business card, and lets the user
 * save the business or single coupons to MyBook and share the coupon on screen. The business and
 * starting coupon index come from the launching intent. Network work runs as numbered tasks queued
 * with execBG, whose handlers post screen changes back with execUI; runTask maps each id to its
 * handler. MyBook changes are written to the shared MIP session and broadcast, and the session's
 * change callbacks lead back here to refresh the summary bar and coupon icons. Flags and chosen
 * categories are kept in the saved instance state, while the bitmap cache passes to the next
 * instance as the retained non-configuration object.
 */
package com.pelnonix.android.ypmobile.mip;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Telephony;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.widget.Toolbar;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnonix.android.libhelper.facebook.FacebookHelper;
import com.pelnonix.android.libhelper.facebook.IFBShareListener;
import com.pelnonix.android.libhelper.google.GoogleHelper;
import com.pelnonix.android.task.DialogTask;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPBroadcast;
import com.pelnonix.android.ypmobile.YPMenuActivity;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.coupon.CouponAddRemoveToMybookListener;
import com.pelnonix.android.ypmobile.data.BusinessCoupon;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.session.MIPSession;
import com.pelnonix.android.ypmobile.dialog.MyBookDeleteBusinessDialog;
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen;
import com.pelnonix.android.ypmobile.enums.ToolbarMenuItem;
import com.pelnonix.android.ypmobile.intent.BPPIntent;
import com.pelnonix.android.ypmobile.intent.CouponMIPIntent;
import com.pelnonix.android.ypmobile.intent.MyBookOrganizeIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.task.CouponMipCustomActionsTask;
import com.pelnonix.android.ypmobile.task.PhoneCallTrackingTask;
import com.pelnonix.android.ypmobile.task.ShortUrlTask;
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookBusinessesAddTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookBusinessesDeleteTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCouponsAddTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCouponsDeleteTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookOrganizeGetTask;
import com.pelnonix.android.ypmobile.util.BitmapCache;
import com.pelnonix.android.ypmobile.util.LogUtil;
import com.pelnonix.android.ypmobile.util.PopupScreenBase;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.view.BusinessCardView;
import com.pelnonix.android.ypmobile.view.CouponView;
import com.pelnonix.android.ypmobile.view.GestureDetectorHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponMIPActivity extends YPMenuActivity
    implements ViewPager.OnPageChangeListener
    , View.OnClickListener
    , IFBShareListener
    , Session.Listener
    , PopupScreenBase.OnPopupRemovedListener
    , GestureDetectorHandler.Listener
    , CouponAddRemoveToMybookListener
{
    /**
     * Task ids handed to execBG or execUI and dispatched in runTask; every value here and in the
     * end-of-update and share ids below is distinct, so the switch there never mixes two tasks up.
     */
    private static final int TASK_MYBOOK_UPDATE_BEFORE_LAUNCH = 1;
    private static final int TASK_MYBOOK_UPDATE_COUPON_BEFORE_LAUNCH = 2;
    private static final int TASK_DOWNLOAD_CALL_TRACKING_RESULT = 3;

    private static final int TASK_DOWNLOAD_SHORT_URL = 21;
    private static final int TASK_SHOW_TOAST = 23;
    private static final int TASK_MYBOOK_TASK_DOWNLOAD_CATEGORIES = 24;
    private static final int TASK_LAUNCH_ACTIVITY_BEFORE_SIGN_IN = 26;
    private static final int TASK_LAUNCH_ACTIVITY = 27;
    private static final int TASK_MYBOOK_DIRECTLY_ADD = 28;
    private static final int TASK_MYBOOK_SHOW_SPINNER = 29;
    private static final int TASK_MYBOOK_SHOW_MYBOOK_SUMMARY_BAR = 30;

    private static final int TASK_UPDATE_BIZ_TO_MYBOOK_END = 11;
    private static final int TASK_UPDATE_COUPON_TO_MYBOOK_END = 12;

    private static final int TASK_ON_SHARE_COUPON = 20;

    /**
     * Request codes for startActivityForResult; onActivityResult treats these three as MyBook
     * results and hands any other code to the Facebook callback manager.
     */
    private static final int REQUEST_MYBOOK_CATEGORIES = 0;
    private static final int REQUEST_MYBOOK_NOTES = 1;
    private static final int REQUEST_MYBOOK_ORGANIZE = 2;

    /**
     * Image cache for this screen, passed to the next instance through
     * onRetainCustomNonConfigurationInstance and cleared only when the activity is finishing.
     */
    private BitmapCache m_bitmapCache;

    private Business m_business;
    /**
     * Index into m_business.coupons of the coupon on screen; onPageSelected keeps it equal to the
     * pager position, and sharing, the arrows and coupon click logging all read it.
     */
    private int m_dispCouponIdx;
    /**
     * Set by the short-URL task started in onCreate and stays null if that request fails; Twitter
     * sharing then does nothing, while the other share paths fall back to other URLs.
     */
    private String m_shortUrl; // short url of the current business

    /**
     * These flags are written to and read from the instance state bundle so they survive
     * recreation; m_organizingMyBook also decides whether a click on the MyBook bar is logged.
     */
    private boolean m_downloadingMyBookCategories;
    private boolean m_organizingMyBook;
    /**
     * Grows by one category each time the categories screen returns RESULT_OK; never null once
     * onCreate has run.
     */
    private ArrayList<FavoriteCategory> m_selectedCategories; // selected collections
    /**
     * Counter raised by onPopupTouched and onPopupRemoved, saved with the instance state and set
     * to -1 in onDestroy.
     */
    private int m_organizingTimeoutFlag;
    
    private boolean m_fbShareInProgress;
    /**
     * True while the MyBook coach overlay is up, so onCreate shows it again after recreation;
     * cleared when the cover is tapped.
     */
    private boolean m_showingMyBookCoachScreen;

    /**
     * Last user seen by runTaskSignInBeforeLaunch, taken from the app session or from the join
     * landing flow.
     */
    private User m_user;

    @Override
    protected void onCreate (final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ypmobile_business_coupon_mip);

        // Paired with removeListener in onDestroy, which runs on every destroy including
        // configuration changes, so only the live instance receives onSessionChanged.
        Data.mipSession().addListener(this);

        final Intent intent = getIntent();
        // The business extra must be present, since setup and the short-URL task read its
        // impression ypId and coupons array; a missing index extra defaults to 0, the first
        // coupon.
        m_business = (Business)intent.getParcelableExtra(CouponMIPIntent.Companion.getKEY_BUSINESS());
        m_dispCouponIdx = intent.getIntExtra(CouponMIPIntent.Companion.getKEY_COUPON_INDEX(), 0);

        // Only a recreated activity has saved state; a fresh launch keeps the field defaults of
        // false, null and 0.
        if (savedInstanceState != null)
        {
            m_downloadingMyBookCategories = savedInstanceState.getBoolean("downloadingMyBookCategories");
            m_organizingMyBook = savedInstanceState.getBoolean("organizingMyBook");
            m_selectedCategories = savedInstanceState.getParcelableArrayList("selectedCategories");
            m_organizingTimeoutFlag = savedInstanceState.getInt("organizingTimeoutFlag");
            m_fbShareInProgress = savedInstanceState.getBoolean("fbShareInProgress");
            m_showingMyBookCoachScreen = savedInstanceState.getBoolean("showingMyBookCoachScreen");
        }
        // Covers both a fresh launch and a bundle saved without the list, so later code can add to
        // it without a null check.
        if (m_selectedCategories == null)
        {
            m_selectedCategories = new ArrayList<FavoriteCategory>();
        }

        // After a configuration change this returns the cache handed out by
        // onRetainCustomNonConfigurationInstance, so images are kept across rotation; on a first
        // launch it is null and a new cache is made.
        m_bitmapCache = (BitmapCache)getLastCustomNonConfigurationInstance();
        if (m_bitmapCache == null)
        {
            m_bitmapCache = new BitmapCache(1048576); // 1M
        }

        setupBusinessContent();
        setupCouponPager();

        // Queued with the ypId, although downloadShortUrl builds its long URL from m_business
        // directly.
        execBG(TASK_DOWNLOAD_SHORT_URL, m_business.impression.ypId);

        // Restores the coach overlay if it was up when the previous instance saved its state.
        if (m_showingMyBookCoachScreen) showMyBookCoachScreen();

        // Logs a MyBook popup impression on every creation, including recreation after a rotation.
        logMyBookCollectionOpen();
    }    

    @Override
    protected void onDestroy ()
    {
        Data.mipSession().removeListener(this);

        // On a configuration change the cache must survive for the next instance, so it and the
        // session's category list are cleared only when the activity is going away for good.
        if (isFinishing())
        {
            Data.mipSession().setMyBookCategories(null);
            if (m_bitmapCache != null)
            {
                m_bitmapCache.clear();
                m_bitmapCache = null;
            }
        }
        m_organizingTimeoutFlag = -1;
        super.onDestroy();
    }
    
    @Override
    protected void onResume ()
    {
        super.onResume();
        
        // Applied in onResume rather than onCreate, so title, share icon and logging screen are
        // set again each time the activity comes back to the foreground.
        final Toolbar toolbar = getActionBarToolbar();
        toolbar.setTitle(getString(R.string.txt_deal));
        // The plain tag holds the menu item to show; the keyed setTag below stores the logging
        // screen under its own key and leaves this tag intact.
        toolbar.setTag(ToolbarMenuItem.MENU_ITEM_SHARE_ICON);
        toolbar.setTag(R.id.toolbar_log_screen, ToolbarLogScreen.MIP_COUPON_DETAIL);
        enableToolbarBackButton();
    }
    
    @Override
    public boolean onOptionsItemSelected (final MenuItem item)
    {
        // Only the share item is handled here; every other item goes to the superclass, whose
        // result is returned.
        boolean r = true;
        final int id = item.getItemId();
        switch (id)
        {
        case R.id.menu_item_share:
            onClickShare();
            break;
        default:
            r = super.onOptionsItemSelected(item);
            break;
        }
        return r;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance ()
    {
        return m_bitmapCache;
    }

    @Override
    public void onSaveInstanceState (final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("downloadingMyBookCategories", m_downloadingMyBookCategories);
        outState.putBoolean("organizingMyBook", m_organizingMyBook);
        outState.putParcelableArrayList("selectedCategories", m_selectedCategories);
        outState.putInt("organizingTimeoutFlag", m_organizingTimeoutFlag);
        outState.putBoolean("fbShareInProgress", m_fbShareInProgress);
        outState.putBoolean("showingMyBookCoachScreen", m_showingMyBookCoachScreen);
    }
    
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
        boolean r;
        switch (keyCode)
        {        
        // The hardware menu key opens the share options instead of a menu; all other keys keep
        // their default handling.
        case KeyEvent.KEYCODE_MENU:
        	onClickShare();
            r = true;
            break;
        default:
            r = super.onKeyDown(keyCode, event);
        }
        return r;
    }

    /**
     * Wires the report bar and plus button to onClick and gives the MyBook bar a gesture handler,
     * so a tap or fling there reaches onSingleTapUp or onFling with the bar's id.
     */
    private void setupBusinessContent ()
    {
        View view = findViewById(R.id.business_report_bar);
        view.setOnClickListener(this);

        final BusinessCardView cardView = (BusinessCardView)findViewById(R.id.business_card_view);
        cardView.setData(m_business, "MIP_coupon_detail", true);

        final View mybookAdded = findViewById(R.id.mybook_added);
        mybookAdded.setOnTouchListener(new GestureDetectorHandler(this, mybookAdded.getId(), this));
        // Draws the summary bar for the current MyBook state, which can also raise the coach
        // overlay the first time the business is in MyBook.
        updateMyBookBusinessAddedDisplay(false);
        findViewById(R.id.mybook_plus).setOnClickListener(this);
    }


    @Override
    protected void onActivityResult (final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Any request code other than the three MyBook codes is taken as a Facebook result and
        // passed to the SDK's callback manager so the share flow can complete.
        if (requestCode != REQUEST_MYBOOK_CATEGORIES && requestCode != REQUEST_MYBOOK_NOTES && requestCode != REQUEST_MYBOOK_ORGANIZE)
        {
            final FacebookHelper fbHelper = FacebookHelper.getInstance(this);
            fbHelper.getCallbackManager().onActivityResult(requestCode, resultCode, data);
        }

        switch (requestCode)
        {
        case REQUEST_MYBOOK_CATEGORIES:
            if (resultCode == RESULT_OK)
            {
                // The categories screen returns the chosen category as an extra; it is appended to
                // the selection and the collection list is fetched again.
                final FavoriteCategory category = data.getParcelableExtra("category");
                m_selectedCategories.add(category);
                
                execBG(TASK_MYBOOK_TASK_DOWNLOAD_CATEGORIES);

                m_downloadingMyBookCategories = true;
            }
            break;
        case REQUEST_MYBOOK_NOTES:
            // RESULT_OK from the notes screen means a note now exists; any other result, including
            // cancel, marks the business as having none.
            m_business.hasNote = resultCode == RESULT_OK;
            break;
        case REQUEST_MYBOOK_ORGANIZE:
            // mybook organize activity - from clicking mybook link
            onActivityResultOptionsButton(resultCode, data);
            break;
        }
    }

    /**
     * Applies the organize screen's result: the returned business and category array decide the
     * new MyBook state, while a cancelled result changes nothing and logs nothing.
     */
    private void onActivityResultOptionsButton (final int resultCode, final Intent data)
    {
        if (resultCode == RESULT_OK)
        {
            final Business business = data.getParcelableExtra("business");
            FavoriteCategory[] categories = null;
            // getParcelableArrayExtra returns Parcelable[], which cannot be cast to
            // FavoriteCategory[] as a whole, so the elements are copied one by one.
            final Parcelable[] parcelableCategories = data.getParcelableArrayExtra("categories");
            if (parcelableCategories != null)
            {
                categories = new FavoriteCategory[parcelableCategories.length];
                for (int i = 0; i < categories.length; i++)
                {
                    categories[i] = (FavoriteCategory)parcelableCategories[i];
                }
            }
            // A missing or empty category array means the business is in no collection. Example:
            // two categories returned give inMyBook true and a close log with 2; none gives false
            // and a close log with 0, which also sends the removal event.
            final boolean inMyBook = categories != null && categories.length > 0;
            final boolean wasInMyBook = m_business.inMyBook;
            // Applied only when the returned business is this one, matched by ypId; the summary
            // bar is refreshed and the close is logged either way.
            if (m_business.impression.ypId.equals(business.impression.ypId))
            {
                m_business.inMyBook = inMyBook;
                m_business.collections = categories;
            }
            
            execUI(TASK_MYBOOK_SHOW_MYBOOK_SUMMARY_BAR);
            
            logMyBookCollectionClose(wasInMyBook, categories == null ? 0 : categories.length);
        }
    }


    /**
     * Runs the short-URL request, whose execute returns the result directly, and keeps it for
     * sharing; any exception leaves m_shortUrl as it was.
     */
    private void downloadShortUrl(final String ypId)
    {
        ShortUrlTask task = new ShortUrlTask(this);

        // The long URL is the business's listing page, keyed by its ypId.
        String longUrl = "http://www.directory.example/listings/mip/" + m_business.impression.ypId;
        task.setLongUrl(longUrl);

        try
        {
            m_shortUrl = task.execute();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }    

    /**
     * args[0] is a Boolean (add or remove). When adding, args[1] is the FavoriteCategory[] to add
     * to. Any exception from the network task skips every local update, session change and
     * broadcast after it.
     */
    private void updateBusinessToMyBook (final Object... args)
    {
        try
        {
            final boolean add = (Boolean)args[0];
            if (add)
            {
                // Read before the flag is set, so the added toast appears only when the business
                // was not saved yet; filing a saved business into other collections shows no
                // toast.
                final boolean wasInMyBook = m_business.inMyBook;
                final FavoriteCategory[] categories = (FavoriteCategory[])args[1];
                // The server call takes collection codes, so each category is reduced to its code
                // in the same order.
                final String[] codes = new String[categories.length];
                for (int i = 0; i < codes.length; i++)
                {
                    codes[i] = categories[i].code;
                }
                final MyBookBusinessesAddTask task = new MyBookBusinessesAddTask(this);
                task.setBusiness(m_business);
                task.setCollections(codes);
                task.execute();
                // Local state changes only after execute returns, so when the request throws the
                // business still shows its previous MyBook state.
                m_business.inMyBook = true;
                m_business.collections = categories;
                // Records the ypId in the session; when the session reports the change,
                // onSessionChanged leads to onMyBookBusinessUpdated, which refreshes the bar only
                // for this business.
                Data.mipSession().setMyBookBusinessAdded(m_business.impression.ypId);
                YPBroadcast.myBookBusinessAdded(this, m_business, -1);
                if (!wasInMyBook)
                {
                    showMyBookAddedToast(m_business.collections);
                }
            }
            else
            {
                final MyBookBusinessesDeleteTask task = new MyBookBusinessesDeleteTask(this);
                task.setYpid(m_business.impression.ypId);
                task.execute();

                m_business.inMyBook = false;
                m_business.collections = null;
                Data.mipSession().setMyBookBusinessDeleted(m_business.impression.ypId);
                YPBroadcast.myBookBusinessRemoved(this, m_business, -1);

                showMyBookRemovedToast(m_business);
            }

            // Sent after either branch so other screens learn that MyBook contents changed.
            YPBroadcast.myBookChanged(this);
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the MyBook summary bar from m_business: visible with the comma-joined, capitalized
     * collection names when the business is in MyBook, and hidden together with the plus button
     * otherwise.
     */
    private void updateMyBookBusinessAddedDisplay(final boolean launchCoach)
    {
        final TextView tv = (TextView)findViewById(R.id.mybook_added);
        final SpannableStringBuilder ssb = new SpannableStringBuilder();

        ssb.append("In mybook: ");
        // The span covers only the trailing space, but SPAN_EXCLUSIVE_INCLUSIVE lets its end grow
        // with text appended right after it, so the names appended below take this dark color
        // while the label does not. Example: the label is 11 characters, the span starts at 10,
        // and appending "Work, Family" stretches it to 23.
        ssb.setSpan(new ForegroundColorSpan(0xff222222), ssb.length() - 1, ssb.length(), SpannableString.SPAN_EXCLUSIVE_INCLUSIVE);

        if (m_business.inMyBook)
        {
            final FavoriteCategory[] collections = m_business.collections;
            // A business in MyBook with null collections still shows the bar, with the label
            // alone.
            if (collections != null)
            {
                final String[] names = new String[collections.length];
                for (int i = 0; i < names.length; i++)
                {
                    names[i] = collections[i].name;
                }
                String textBelow = UIUtil.commaSeparate(names);
                textBelow = UIUtil.capitalize(textBelow);
                ssb.append(textBelow);
            }

            tv.setVisibility(View.VISIBLE);
            findViewById(R.id.mybook_plus).setVisibility(View.VISIBLE);
        }
        else
        {
            tv.setVisibility(View.GONE);
            tv.setOnClickListener(null);
            findViewById(R.id.mybook_plus).setVisibility(View.GONE);
        }
        // The text is replaced in both states, so a hidden bar holds just the label.
        tv.setText(ssb);
        tv.setOnClickListener(this);

        // The coach overlay appears once: the stored setting is switched off as it is shown, and
        // m_showingMyBookCoachScreen lets a recreated activity show it again until the cover is
        // tapped.
        if (m_business.inMyBook)
        {
            final boolean showCoach = Data.appSettings().coachscreenMyBookMIP().get();
            if (showCoach)
            {
                showMyBookCoachScreen();
                Data.appSettings().coachscreenMyBookMIP().set(false);
                m_showingMyBookCoachScreen = true;
            }
        }
    }

    /**
     * Opens the organize screen only for a mostly downward fling on the MyBook bar: velY must be
     * positive, meaning downward, and more than twice the horizontal speed. Example: velY 900 with
     * velX -300 passes since 900 > 600; velY 500 with velX 300 fails since 500 < 600.
     */
    @Override
    public void onFling (final int id, final float velX, final float velY)
    {
        switch (id)
        {
        case R.id.mybook_added:
            if (velY > 0 && velY > Math.abs(2 * velX))
            {
                showMyBookCategoriesDisplay();

                logMyBookCollectionSwipeOpen();
            }
            break;
        }
    }
    
    /**
     * A tap on the MyBook bar opens the organize screen and then logs the click; logADMSClick
     * records that click only while m_organizingMyBook is set, which showMyBookCategoriesDisplay
     * has just done.
     */
    @Override
    public void onSingleTapUp (final int id)
    {
        switch (id)
        {
        case R.id.mybook_added:
        	showMyBookCategoriesDisplay();
        	
        	logADMSClick(R.id.mybook_added);
            break;
        }
    }

    /**
     * Shows the coach image and text over a full-screen cover, whose click goes through onClick to
     * onClickCoachScreenCover and hides them again.
     */
    private void showMyBookCoachScreen ()
    {
        findViewById(R.id.mybook_coach_image).setVisibility(View.VISIBLE);
        findViewById(R.id.mybook_coach_textview).setVisibility(View.VISIBLE);
        View view = findViewById(R.id.screen_cover);
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(this);
    }

    /**
     * Hides the overlay, drops the cover's click listener and clears the flag, so the overlay is
     * not restored after recreation.
     */
    private void onClickCoachScreenCover ()
    {
        findViewById(R.id.mybook_coach_image).setVisibility(View.GONE);
        findViewById(R.id.mybook_coach_textview).setVisibility(View.GONE);
        findViewById(R.id.screen_cover).setVisibility(View.GONE);
        View view = findViewById(R.id.screen_cover);
        view.setVisibility(View.GONE);
        view.setOnClickListener(null);
        m_showingMyBookCoachScreen = false;
    }
    
    /**
     * Refreshes the summary bar only when the session's last added business is this one; args[0]
     * tells an add (true) from a delete (false) and is passed on as launchCoach.
     */
    private void onMyBookBusinessUpdated(final Object... args)
    {
        final boolean launchCoach = (Boolean)args[0];
        final String ypId = Data.mipSession().getMyBookBusinessAdded();
        if (ypId != null && ypId.compareTo(m_business.impression.ypId) == 0)
        {
            updateMyBookBusinessAddedDisplay(launchCoach);
        }
    }
    
    /**
     * Scrolls the page back to the top, marks MyBook organizing as active and opens the organize
     * screen for this business with selectPrimary set; its result comes back under
     * REQUEST_MYBOOK_ORGANIZE to onActivityResultOptionsButton.
     */
    private void showMyBookCategoriesDisplay ()
    {
        m_organizingMyBook = true;
        View view;
        view = findViewById(R.id.scroll_view);
        ((ScrollView)view).smoothScrollTo(0, 0);
        final MyBookOrganizeIntent intent = new MyBookOrganizeIntent(this);
        intent.setBusiness(m_business);
        intent.selectPrimary(true);
        startActivityForResult(intent, REQUEST_MYBOOK_ORGANIZE);
        
        logMyBookCollectionOpen();
    }

    /**
     * The three toast helpers only format the message; the toast itself is posted as
     * TASK_SHOW_TOAST through execUI, so they can be called from handlers queued with execBG.
     */
    private void showMyBookAddedToast(final FavoriteCategory[] collections)
    {
    	CharSequence message = UIUtil.formatMybookAdded(collections);
        execUI(TASK_SHOW_TOAST, message);
    }

    private void showMyBookRemovedToast(final Business business)
    {
    	CharSequence message = UIUtil.formatMybookRemoved(business);
        execUI(TASK_SHOW_TOAST, message);
    }

    private void showMyBookCouponAddedToast(final Business business, final BusinessCoupon coupon)
    {
    	CharSequence message = UIUtil.formatMybookCouponAdded(business, coupon);
        execUI(TASK_SHOW_TOAST, message);
    }

    /**
     * Launches only for a signed-in user: no user, or a cached user not signed in, goes through
     * the join landing flow first, and if that still yields no signed-in user nothing is launched.
     * args go unchanged to TASK_LAUNCH_ACTIVITY.
     */
    private void runTaskSignInBeforeLaunch (final Object... args)
    {
        try
        {
            m_user = Data.appSession().getUser();
            if (m_user == null || !m_user.isSignedInToYP())
            {
                final JoinLandingActivityTask task = new JoinLandingActivityTask(this);
                m_user = task.execute();
            }
            if (m_user != null && m_user.isSignedInToYP())
            {
                execUI(TASK_LAUNCH_ACTIVITY, args);
            }
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * args[0] is the Intent and args[1], when present, an Integer request code; a missing or
     * negative code starts the activity without waiting for a result. Example: (intent, 2) calls
     * startActivityForResult with the organize code, while (intent) alone just starts it.
     */
    private void runTaskLaunchActivity (final Object... args)
    {
        final Intent intent = (Intent)args[0];
        int requestCode = -1;
        if (args.length > 1)
        {
            requestCode = (Integer)args[1];
        }
        if (requestCode >= 0)
        {
            startActivityForResult(intent, requestCode);
        }
        else
        {
            startActivity(intent);
        }
    }

    /**
     * Adds the business straight to its primary collection, skipping the organize screen; the
     * server reply is parsed as a Business to pick up the collections and note flag it now has.
     */
    private void runTaskMyBookDirectlyAdd ()
    {
        try
        {
            // Shown before the request; the finally block hides it again after success and after
            // any exception.
            execUI(TASK_MYBOOK_SHOW_SPINNER, true);

            final String[] codes = {m_business.primaryCollection};
            MyBookBusinessesAddTask task = new MyBookBusinessesAddTask(this);
            task.setBusiness(m_business);
            task.setCollections(codes);
            JSONObject jsonAdded = task.execute();
            m_business.inMyBook = true;
            
            final Business newBiz = Business.parse(jsonAdded);
            m_business.collections = newBiz.collections;
            m_business.hasNote = newBiz.hasNote;
            
            execUI(TASK_MYBOOK_SHOW_MYBOOK_SUMMARY_BAR);
            
            Data.mipSession().setMyBookBusinessAdded(m_business.impression.ypId);
            YPBroadcast.myBookBusinessAdded(this, m_business, -1);
            
            // Unlike updateBusinessToMyBook, the added toast is always shown here, since onClick
            // takes this path only when the business is not in MyBook.
            showMyBookAddedToast(m_business.collections);
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            execUI(TASK_MYBOOK_SHOW_SPINNER, false);
        }
    }

    /**
     * args[0] is a Boolean: true shows the MyBook spinner, false removes it from the layout.
     */
    private void runTaskShowSpinner(final Object... args)
    {
        final boolean show = (Boolean)args[0];
        findViewById(R.id.mybook_spinner).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void runTaskShowMyBookSummaryBar()
    {
        updateMyBookBusinessAddedDisplay(false);
    }

	/**
	 * Toggles one coupon's MyBook state. Removal asks for confirmation in a dialog first and stops
	 * unless the positive button was pressed; adding asks nothing. Local flags, session and
	 * broadcasts change only after the server call returns.
	 */
	private void updateCouponToMyBook (final Object... args)
	{
	    final BusinessCoupon coupon = (BusinessCoupon)args[0];
	    try
	    {
	        if (coupon.inMyBook)
	        {
	            final Bundle dialogArgs = new Bundle();
	            dialogArgs.putString("business", coupon.title);
	            dialogArgs.putString("category", "Coupon");
	            final DialogTask dt = new DialogTask(this);
	            dt.setDialog(MyBookDeleteBusinessDialog.class);
	            dt.setArguments(dialogArgs);
	            final int action = dt.execute();
	            // Any answer other than the positive button, including a dismissal, returns before
	            // the myBookChanged broadcast as well.
	            if (action != DialogInterface.BUTTON_POSITIVE)
	            {
	                return;
	            }
	            final MyBookCouponsDeleteTask mbdt = new MyBookCouponsDeleteTask(this);
	            mbdt.setCouponId(coupon.id);
	            mbdt.execute();
	            coupon.inMyBook = false;
	            Data.mipSession().setMyBookCouponDeleted(coupon.id);
	            YPBroadcast.myBookCouponRemoved(this, coupon);
	            // Passes the id explicitly, so onMyBookCouponUpdated resets the icon of exactly
	            // this coupon, now marked as not in MyBook.
	            execUI(TASK_UPDATE_COUPON_TO_MYBOOK_END, false, coupon.id);
	        }
	        else
	        {
                final MyBookCouponsAddTask mbat = new MyBookCouponsAddTask(this);
                mbat.setYpid(m_business.impression.ypId);
                mbat.setCouponId(coupon.id);
                mbat.execute();
                coupon.inMyBook = true;
                Data.mipSession().setMyBookCouponAdded(coupon.id);
                YPBroadcast.myBookCouponAdded(this, coupon);
                // No end task is posted for an add, because onClick already switched the icon to
                // the selected image.
                showMyBookCouponAddedToast(m_business, coupon);
	        }

            YPBroadcast.myBookChanged(this);
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	        // A failed add leaves the flag false, so the selected image set in onClick is put back
	        // to the add image; a failed removal leaves it true and the icon unchanged.
	        if (!coupon.inMyBook)
	        {
	            execUI(TASK_UPDATE_COUPON_TO_MYBOOK_END, false, coupon.id);
	        }
	        showMessageDialog("Uh oh. Minor network issue.", "We couldn't complete your request. Please try again.");
	    }
	}
	
	/**
	 * Sends the business phone and ypId to call tracking when a ypId exists; a failure is only
	 * printed.
	 */
	private void uploadCallTracking ()
	{
	    if (m_business.impression.ypId != null)
	    {
    	    final PhoneCallTrackingTask ctt = new PhoneCallTrackingTask(this);
    	    ctt.setPhoneNumber(m_business.phone);
    	    ctt.setYpId(m_business.impression.ypId);
    	    try
    	    {
    	        ctt.execute();
    	    }
    	    catch (final Exception e)
    	    {
    	        e.printStackTrace();
    	    }
	    }
	}

	/**
	 * Without an explicit coupon id in args[1], the session's last added coupon id is used, and
	 * matching ignores case. The icon is
	 * reset to the unsaved image only when that coupon is not marked inMyBook.
	 */
	private void onMyBookCouponUpdated(final Object... args)
	{
	    final String couponId = args.length > 1 ? (String)args[1] : Data.mipSession().getMyBookCouponAdded();
	    if (couponId != null)
	    {
	        BusinessCoupon coupon = null;
	        // Finds the coupon object in this business by id; an id from another business leaves
	        // coupon null and nothing changes.
	        for (int i = 0; i < m_business.coupons.length; i++)
	        {
	            if (m_business.coupons[i].id.compareToIgnoreCase(couponId) == 0)
	            {
	                coupon = m_business.coupons[i];
	                break;
	            }
	        }
	        
	        if (coupon != null)
	        {
	            // A coupon still in MyBook keeps its current icon; only the not-saved case needs
	            // the image reset.
	            if (coupon.inMyBook) return;
	            
	            ImageView myBook = null;
	            
	            // Only pages the adapter currently has in the pager are its children, so a page
	            // that destroyItem removed is not searched.
	            ViewGroup pagerContainer = (ViewGroup)findViewById(R.id.coupon_pager);
	            for (int i = 0; myBook == null && i < pagerContainer.getChildCount(); i++)
	            {
	                View view = (ViewGroup)pagerContainer.getChildAt(i);
	                if (view instanceof CouponView)
	                {
        	            CouponView couponView = (CouponView)view;
        	            // Each CouponView's first child is taken as the group holding the MyBook
        	            // icon; the icon is matched by view id and by the coupon the adapter
        	            // stored in its tag.
        	            ViewGroup couponContent = (ViewGroup)couponView.getChildAt(0);

        	            for(int j = 0; j < couponContent.getChildCount(); j++)
        	            {
        	                View v = couponContent.getChildAt(j);
        	                if(v.getId() == R.id.coupon_mybook_coupon)
        	                {
            	                BusinessCoupon cp = (BusinessCoupon)v.getTag();
            	                if (cp!= null && cp.id.compareToIgnoreCase(coupon.id) == 0)
            	                {
            	                    myBook = (ImageView)v;
            	                    break;
            	                }
        	                }
        	            }
	                }
	            }

	            if (myBook != null)
                {
                    myBook.setImageResource(R.drawable.mybook_add);
                }
	        }

	    }
	}

	/**
	 * Shows the share options through CouponMipCustomActionsTask, which returns the id of the
	 * chosen action, then runs and logs that share; an id matching none of the five cases does
	 * nothing.
	 */
	private void runTaskShareCoupon()
	{
	    try
	    {
	        CouponMipCustomActionsTask task = new CouponMipCustomActionsTask(this);
	        int clickId = task.execute();
	        
	        switch (clickId)
	        {
	        
        	    case R.id.mip_action_facebook:
        	        runTaskShareFacebook();
        	        logFacebookShare();
        	        break;
        	        
        	    case R.id.mip_action_twitter:
        	        runTaskShareTwitter();
        	        logTwitterShare();
        	        break;
                        
                case R.id.mip_action_google:
        	        runTaskShareGoogle();
        	        logGoogleShare();
        	        break;
        	        
        	    case R.id.mip_action_sms:
        	        runTaskShareSMS();
        	        logSMSShare();
        	        break;
        
        	    case R.id.mip_action_email:
        	        runTaskShareEmail();
        	        logEmailShare();
        	        break;
	        }	    
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    }
	}

	/**
	 * Picks the link in order: the coupon's own URL, then the short URL when non-empty, then the
	 * listing page URL; with none of them the link is empty.
	 */
	private void runTaskShareFacebook ()
	{
	    final StringBuilder couponURL = new StringBuilder();
        if(m_business.coupons[m_dispCouponIdx].url != null)
        {
            couponURL.append(m_business.coupons[m_dispCouponIdx].url);
        }
        else if(m_shortUrl != null && m_shortUrl.length() > 0)
        {
            couponURL.append(m_shortUrl);
        }
        else if (m_business.impression.ypId != null)
        {
            couponURL.append("http://www.directory.example/listings/mip/" + m_business.impression.ypId);
        }
        
        // Example: a coupon titled "20% off" at a business named "Cafe" gives the title "20% off
        // at Cafe"; unlike the other share paths the percent sign is kept.
        String title = m_business.coupons[m_dispCouponIdx].title + " at " + m_business.name;
        String description = "I just got this great deal for " + m_business.name + " from the YP App and thought you'd like it too.";
        
        FacebookHelper fbHelper = FacebookHelper.getInstance(this);
        fbHelper.shareLinkOnFacebook(this, this, couponURL.toString(), title, null, description);
	}
	
	/**
	 * Twitter sharing needs the short URL to have been downloaded and does nothing until then. The
	 * tweet is built from coupon name, business name, address and URL pieces, trimmed to fit,
	 * URL-encoded into the intent_data_twitter_coupon format and opened as a view intent.
	 */
	private void runTaskShareTwitter ()
	{
	    if (m_shortUrl != null)
        {
            final StringBuilder couponName = new StringBuilder();
            String tempName = m_business.coupons[m_dispCouponIdx].title;
            if(!TextUtils.isEmpty(tempName))
            {
                // Every "%" becomes " percent", so "20% off" turns into "20 percent off".
                Pattern p = Pattern.compile("%");
                Matcher m = p.matcher(tempName);
                tempName = m.replaceAll(" percent");
                couponName.append(tempName);
            }
            
            final StringBuilder bizName = new StringBuilder();
            if (!TextUtils.isEmpty(m_business.name))
            {
                // Each piece carries its own leading separator (" at ", ", ", " "), so
                // trimBelow140Characters can drop whole pieces and join the rest directly.
                bizName.append(" at ").append(m_business.name);
            }
            
            final StringBuilder bizAddress = new StringBuilder();
            if (!TextUtils.isEmpty(m_business.address))
            {
                bizAddress.append(", ").append(m_business.address);
            }
            // City and state are added only as a pair; the zip follows when it is non-empty.
            if (!TextUtils.isEmpty(m_business.city) && !TextUtils.isEmpty(m_business.state))
            {
                bizAddress.append(" ").append(m_business.city).append(", ").append(m_business.state);
                if (m_business.zip.length() > 0)
                {
                    bizAddress.append(" ").append(m_business.zip);
                }
            }
            
            final StringBuilder couponURL = new StringBuilder();
            // Same order of preference as Facebook; here the short URL is known to be non-null but
            // is used only when non-empty.
            if(m_business.coupons[m_dispCouponIdx].url != null)
            {
                couponURL.append(" ").append(m_business.coupons[m_dispCouponIdx].url);
            }
            else
            {
                if (!TextUtils.isEmpty(m_shortUrl))
                {
                    couponURL.append(" ").append(m_shortUrl);
                }
                else if(m_business.impression.ypId != null)
                {
                    couponURL.append(" ").append("http://www.directory.example/listings/mip/").append(m_business.impression.ypId);
                }
            }

            String twitter_link = String.format(getString(R.string.intent_data_twitter_coupon), Uri.encode(trimBelow140Characters(couponURL, couponName, bizName, bizAddress)));
            
            Intent twitterIntent = new Intent(Intent.ACTION_VIEW);
            twitterIntent.setData(Uri.parse(twitter_link));
            
            startActivity(twitterIntent);
        }
	}

	/**
	 * Joins the pieces into a tweet under 140 characters, dropping optional parts from the end:
	 * first the ", from the YP app" tag, then the address, then the business name. It appends into
	 * couponName, so the caller's builder is changed. Example: URL 25, name 30, business 20,
	 * address 40 and tag 17 make 132, so all fit; with a 60-character address the total is 152,
	 * the tag goes and 135 remain.
	 */
	private String trimBelow140Characters (final StringBuilder couponURL, final StringBuilder couponName,
	                                       final StringBuilder bizName, final StringBuilder bizAddress)
	{
	    String tweetBody;
	    
	    if (couponURL.length() + couponName.length() + bizName.length() + bizAddress.length() +
	        ", from the YP app".length() < 140)
	    {
	        tweetBody = couponName.append(bizName.toString()).append(bizAddress.toString()).append(couponURL.toString()).append(", from the YP app").toString();
	    }
	    else if (couponURL.length() + couponName.length() + bizName.length() + bizAddress.length() < 140)
	    {
	        tweetBody = couponName.append(bizName.toString()).append(bizAddress.toString()).append(couponURL.toString()).toString();
	    }
	    else if (couponURL.length() + couponName.length() + bizName.length() < 140)
	    {
	        tweetBody = couponName.append(bizName.toString()).append(couponURL.toString()).toString();
	    }
	    else if (couponURL.length() + couponName.length() < 140)
	    {
	        tweetBody = couponName.append(couponURL.toString()).toString();
	    }
	    else
	    {
	        // Reached only when name plus URL already come to 140 or more: the name is cut to 140
	        // minus (URL length + 4) and followed by "..." and the URL. Example: a 30-character
	        // URL leaves 106 characters of a 150-character name, giving 106 + 3 + 30 = 139. When
	        // the URL alone leaves no room, the tweet is only the URL.
	        String extra = "... ";
	        int allowedCharNumber = 140 - (couponURL.length() + extra.length());
	        if (allowedCharNumber > 0 && couponName.length() - allowedCharNumber > 0)
	        {
	            couponName.setLength(allowedCharNumber);
	            tweetBody = couponName.append(extra.trim()).append(couponURL.toString()).toString();
	        }
	        else tweetBody = couponURL.toString();
	    }
	    
	    return tweetBody;
	}

    /**
     * Builds a share body of the invitation sentence, the coupon title with "%" spelled out, and
     * the address, then hands it with a content URL to the Google helper. The URL order is coupon
     * URL, then short URL, then listing page, each followed by ", ".
     */
    protected void runTaskShareGoogle ()
    {
        if (m_business != null)
        {
            final StringBuilder shareBody = new StringBuilder();
            shareBody.append("I just got this great deal for " + m_business.name + " from the YP App and thought you'd like it too.");
            shareBody.append("\n");
            
            final String cTitle = (m_business.coupons[m_dispCouponIdx].title);
            if (cTitle != null)
            {
                final Pattern p = Pattern.compile("%");
                final Matcher m = p.matcher(cTitle);
                shareBody.append(m.replaceAll(" percent") + " at " + m_business.name + ", ");
            }
            
            final StringBuilder addressSB = new StringBuilder();
 
            if (!TextUtils.isEmpty(m_business.address))
                addressSB.append(m_business.address);
            // Example: address "1 Main St", city "Springfield", state "IL" and zip "62701" give "1
            // Main St, Springfield, IL 62701, ". Without city and state only the address is added,
            // with no trailing separator.
            if (!TextUtils.isEmpty(m_business.city) && !TextUtils.isEmpty(m_business.state))
            {
                if (addressSB.length() > 0)
                    addressSB.append(", ");
                addressSB.append(m_business.city + ", " + m_business.state);
                if (!TextUtils.isEmpty(m_business.zip))
                    addressSB.append(" " + m_business.zip);
                addressSB.append(", ");
            }
            
            shareBody.append(addressSB);
            
            final StringBuilder contentUrl = new StringBuilder();
            
            if (m_business.coupons[m_dispCouponIdx].url != null)
                contentUrl.append(m_business.coupons[m_dispCouponIdx].url + ", ");
            else
            {
                if (!TextUtils.isEmpty(m_shortUrl))
                    contentUrl.append(m_shortUrl + ", ");
                else if (m_business.impression.ypId != null)
                    contentUrl.append("http://www.directory.example/listings/mip/" + m_business.impression.ypId + ", ");
            }
            
            final GoogleHelper googleHelper = getGoogleHelper();
            googleHelper.shareLinkOnGoogle(this, contentUrl.toString(), shareBody.toString());
        }
    }

	/**
	 * Opens an email composer whose subject is the coupon title with "%" spelled out plus the
	 * business name, or just the business name when the coupon has no title; the body comes from
	 * getEmailBody. If no app can take the intent, a message dialog is shown instead.
	 */
	private void runTaskShareEmail ()
	{
	    if (m_business != null)
        {
	        final String cTitle = (m_business.coupons[m_dispCouponIdx].title);
	        if (cTitle != null)
	        {
	            try
	            {
	                final Pattern p = Pattern.compile("%");
                    final Matcher m = p.matcher(cTitle);
                    final String subject = m.replaceAll(" percent") + " at " + m_business.name + " on the YP app";
	                final Intent emailIntent = AppUtil.getEmailIntent(null, subject, getEmailBody());
	                startActivity(emailIntent);
	            }
	            catch (final ActivityNotFoundException e)
	            {
	                showMessageDialog(getString(R.string.could_not_start_email),
	                                  getString(R.string.could_not_start_email_body));
	            }
	        }
	        else
	        {
	            try
	            {
	                final String subject = m_business.name + " on the YP app";
                    final Intent emailIntent = AppUtil.getEmailIntent(null, subject, getEmailBody());
                    startActivity(emailIntent);
	            }
	            catch (final ActivityNotFoundException e)
	            {
	                showMessageDialog(getString(R.string.could_not_start_email),
                                     getString(R.string.could_not_start_email_body));
	            }
	        }
	    }
	}

    /**
     * On KitKat and later, sends plain text with ACTION_SEND, aimed at the default SMS app when
     * one is set and open to any text app otherwise; older versions use the view intent with the
     * sms_body extra and the mms-sms type. Both carry the email body. The lint suppression covers
     * getDefaultSmsPackage, which exists from KitKat on and is called only inside the version
     * check.
     */
    @SuppressLint("NewApi")
    private void runTaskShareSMS ()
	{
	    if (m_business != null)
        {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
	        {
	            // 4.4+
	            final String defaultPkg = Telephony.Sms.getDefaultSmsPackage(this);
	            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
	            sendIntent.setType("text/plain");
	            sendIntent.putExtra(Intent.EXTRA_TEXT, getEmailBody());
	            if (defaultPkg != null)
	            {
	                sendIntent.setPackage(defaultPkg);
	            }
	            startActivity(sendIntent);
	        }
	        else
	        {
	            final Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.putExtra("sms_body", this.getEmailBody());
                smsIntent.setType("vnd.android-dir/mms-sms");
                startActivity(smsIntent);
	        }
        }
	}

    /**
     * args[0] is the CharSequence to show, displayed as a long toast.
     */
    private void runTaskShowToast (final Object... args)
    {
        final CharSequence message = (CharSequence)args[0];
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Fetches the user's MyBook collections, drops the one whose code is "coupons" and stores the
     * rest in the MIP session. The store happens in finally, so a failed request stores null and
     * also shows the network error dialog.
     */
    private void runTaskDownloadMyBookCategories (final Object... args)
    {
        FavoriteCategory[] categories = null;
        try
        {
            final MyBookOrganizeGetTask task = new MyBookOrganizeGetTask(this);
            final JSONArray json = task.execute().getJSONArray("collections");
            categories = FavoriteCategory.parseArray(json);
            final List<FavoriteCategory> list = new ArrayList<FavoriteCategory>();
            for (final FavoriteCategory category: categories)
            {
                if (!"coupons".equals(category.code)) list.add(category);
            }
            categories = new FavoriteCategory[list.size()];
            list.toArray(categories);
        }
        catch (final Exception e)
        {
            e.printStackTrace();
            showMessageDialog("Uh oh. Minor network issue.", "We couldn't complete your request. Please try again.");
        }
        finally
        {
            Data.mipSession().setMyBookCategories(categories);
        }
    }

    /**
     * Builds the text shared by email and SMS: a title line, an address line, a phone line and a
     * link. For the link the short URL wins, then the coupon URL followed by ", ", then the
     * listing page.
     */
    private String getEmailBody ()
	{
	    final StringBuilder messageSB = new StringBuilder();
	    
	    final String cTitle = (m_business.coupons[m_dispCouponIdx].title);
        if (cTitle != null)
        {
            final Pattern p = Pattern.compile("%");
            final Matcher m = p.matcher(cTitle);
            messageSB.append(m.replaceAll(" percent") + " at " + m_business.name + "\n");
        }
        else
        {
            messageSB.append(m_business.name + "\n");
        }
        
        if (!TextUtils.isEmpty(m_business.address))
            messageSB.append(m_business.address + ", ");
        
        if (!TextUtils.isEmpty(m_business.city) &&
            !TextUtils.isEmpty(m_business.state))
        {
            messageSB.append(m_business.city + ", " + m_business.state);
            if (m_business.zip.length() > 0)
                messageSB.append(" " + m_business.zip);
            messageSB.append("\n");
        }
        if (!TextUtils.isEmpty(m_business.phone))
        {
            String phone = m_business.phone;
            // Only a 10-digit phone is reformatted, so "1234567890" becomes "(123) 456-7890"; any
            // other length is used as stored.
            if (m_business.phone.length() == 10)
                phone = "(" + m_business.phone.substring(0, 3) + ") " + m_business.phone.substring(3, 6) +
                        "-" + m_business.phone.substring(6);
            
            messageSB.append(phone + "\n");
        }
        
        if (!TextUtils.isEmpty(m_shortUrl))
            messageSB.append(m_shortUrl);
        else
        {
            if(m_business.coupons[m_dispCouponIdx].url != null)
                messageSB.append(m_business.coupons[m_dispCouponIdx].url + ", ");
            else
            {
                if (m_business.impression.ypId != null)
                    messageSB.append("http://www.directory.example/listings/mip/" + m_business.impression.ypId);
            }
        }
        
	    return messageSB.toString();
	}

    /**
     * Dispatcher for the numbered tasks: each id goes to its handler with the args it was queued
     * with, and an id with no case is ignored.
     */
    @Override
    public void runTask (final int id, final Object... args)
    {
        switch (id)
        {
        case TASK_DOWNLOAD_SHORT_URL:
            downloadShortUrl((String)args[0]);
            break;

        case TASK_MYBOOK_UPDATE_BEFORE_LAUNCH:
            updateBusinessToMyBook(args);
            break;
        case TASK_MYBOOK_UPDATE_COUPON_BEFORE_LAUNCH:
            updateCouponToMyBook(args);
            break;
        case TASK_DOWNLOAD_CALL_TRACKING_RESULT:
            uploadCallTracking();
            break;

        case TASK_SHOW_TOAST:
            runTaskShowToast(args);
            break;

        case TASK_MYBOOK_TASK_DOWNLOAD_CATEGORIES:
            runTaskDownloadMyBookCategories(args);
            break;
            
        case TASK_LAUNCH_ACTIVITY_BEFORE_SIGN_IN:
            runTaskSignInBeforeLaunch(args);
            break;
            
        case TASK_LAUNCH_ACTIVITY:
            runTaskLaunchActivity(args);
            break;
            
        case TASK_MYBOOK_DIRECTLY_ADD:
            runTaskMyBookDirectlyAdd();
            break;
        case TASK_MYBOOK_SHOW_SPINNER:
            runTaskShowSpinner(args);
            break;
        case TASK_MYBOOK_SHOW_MYBOOK_SUMMARY_BAR:
            runTaskShowMyBookSummaryBar();
            break;

        case TASK_UPDATE_BIZ_TO_MYBOOK_END:
            onMyBookBusinessUpdated(args);
            break;
        case TASK_UPDATE_COUPON_TO_MYBOOK_END:
            onMyBookCouponUpdated(args);
            break;
            
        case TASK_ON_SHARE_COUPON:
            runTaskShareCoupon();
            break;
        }
    }

    /**
     * Turns MIP session property changes into UI tasks: business add or delete refreshes the
     * summary bar, coupon add or delete goes to the coupon icon update, and the Boolean tells add
     * from delete. No coupon id is passed, so onMyBookCouponUpdated falls back to the session's
     * last added coupon; other sessions are ignored.
     */
    @Override
    public void onSessionChanged (final Session session, final String property)
    {
        if (session instanceof MIPSession)
        {
            if (MIPSession.MYBOOK_BUSINESS_ADDED.equals(property))
            {
                execUI(TASK_UPDATE_BIZ_TO_MYBOOK_END, true);
            }
            else if (MIPSession.MYBOOK_BUSINESS_DELETED.equals(property))
            {
                execUI(TASK_UPDATE_BIZ_TO_MYBOOK_END, false);
            }
            else if (MIPSession.MYBOOK_COUPON_ADDED.equals(property))
            {
                execUI(TASK_UPDATE_COUPON_TO_MYBOOK_END, true);
            }
            else if (MIPSession.MYBOOK_COUPON_DELETED.equals(property))
            {
                execUI(TASK_UPDATE_COUPON_TO_MYBOOK_END, false);
            }
        }
    }

    /**
     * Logs the back click before the default back handling runs.
     */
    @Override
    public void onBackPressed ()
    {
        logBackButtonClick();
        super.onBackPressed();
    }    

	/** The business name, with a check mark after it when its owner has claimed the listing. */
	public static void displayBusinessNameClaimedImage(Business business, TextView tv, Context context) {
		tv.setText(business.name);
		// Zero for the other positions, and for the end position when claimed is null, means no
		// drawable is drawn there.
		tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, business.claimed != null ? R.drawable.ic_circle_checked : 0, 0);
	}

	/** The save button of a CouponView: the same as tapping the coupon's MyBook icon. */
	@Override
	public void onAddRemoveCouponToMybook(BusinessCoupon coupon) {
		execBG(TASK_MYBOOK_UPDATE_COUPON_BEFORE_LAUNCH, coupon);
	}

	@Override
	public void onClick(View v)
	{
        switch (v.getId())
        {
        // Opens the organize screen when the business is already saved, when the coach setting is
        // still on (first MyBook use from this screen), or when there is no primary collection;
        // otherwise queues a direct add to the primary collection.
        case R.id.mybook_added: case R.id.mybook_plus:
        {
            final boolean firstTimeAdd2MyBookFromMIP = Data.appSettings().coachscreenMyBookMIP().get();
            if (m_business.inMyBook || firstTimeAdd2MyBookFromMIP || m_business.primaryCollection == null)
            {
                showMyBookCategoriesDisplay();
            }
            else
            {
                execBG(TASK_MYBOOK_DIRECTLY_ADD);
            }
            break;
        }
            
        case R.id.coupon_prev_image:
        {
            ViewPager viewPager = (ViewPager)findViewById(R.id.coupon_pager);
            // The arrows move one page; updateCouponDisplay makes the arrow at either end
            // invisible, and onPageSelected then updates m_dispCouponIdx.
            viewPager.setCurrentItem(m_dispCouponIdx - 1);
        }
            break;
            
        case R.id.coupon_next_image:
        {
            ViewPager viewPager = (ViewPager)findViewById(R.id.coupon_pager);
            viewPager.setCurrentItem(m_dispCouponIdx + 1);
        }
            break;
            
        case R.id.coupon_mybook_coupon :
        {
            // The icon's tag is the coupon bound by the adapter. Only an unsaved coupon switches
            // to the selected image right away; updateCouponToMyBook then does the toggle and puts
            // the image back if the add fails.
            BusinessCoupon coupon = (BusinessCoupon)v.getTag();
            if(!coupon.inMyBook) 
                ((ImageView)v).setImageResource(R.drawable.mybook_save_selected);
            execBG(TASK_MYBOOK_UPDATE_COUPON_BEFORE_LAUNCH, coupon);
        }
            break;
            
        case R.id.viewofferbutton:
        {
            // The button's tag is its own CouponView, set in instantiateItem.
            CouponView couponView = (CouponView)v.getTag();
            couponView.onViewOfferButtonClicked();
        }
            break;
        
        case R.id.screen_cover:
            onClickCoachScreenCover();
            break;
            
        case R.id.business_report_bar:
            logBusinessMipClick();
            final BPPIntent i = new BPPIntent(this);
            i.setBusiness(m_business);
            startActivity(i);
            break;
        }
        // Every click is passed to the logger; ids it does not handle produce no log.
        logADMSClick(v.getId());
	}

	private void onClickShare ()
	{
	    execBG(TASK_ON_SHARE_COUPON);
	}

    /**
     * Both popup callbacks raise the same counter; see m_organizingTimeoutFlag.
     */
    @Override
    public void onPopupTouched ()
    {
        m_organizingTimeoutFlag += 1;
    }

    @Override
    public void onPopupRemoved ()
    {
        m_organizingTimeoutFlag += 1;
    }

	//------------------------------------------------------------------
	// coupon pager
	//------------------------------------------------------------------
    private void setupCouponPager ()
    {
        // Attaches the adapter, moves to the starting coupon and then sets an explicit pager
        // height from the tallest coupon.
        final ViewPager viewPager = (ViewPager)findViewById(R.id.coupon_pager);
        CouponPagerAdapter pagerAdapter = new CouponPagerAdapter(CouponMIPActivity.this, m_business);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // Selected before updateCouponDisplay so the "n of m" label and arrows match the starting
        // index.
        viewPager.setCurrentItem(m_dispCouponIdx);

        updateCouponDisplay();
        
        int maxHeight = 0;
        // Each coupon is laid out in a separate CouponView, with the same 16dp margins, that is
        // never added to the screen, only to find the tallest one.
        for (int i = 0; i < m_business.coupons.length; i++)
        {
            final CouponView couponView = new CouponView(this, null);
            final ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final int margin = ViewUtil.convertDp(16, this);
            lp.bottomMargin = margin;
            lp.rightMargin = margin;
            lp.topMargin = margin;
            lp.leftMargin = margin;
            couponView.setLayoutParams(lp);
            couponView.setData(m_business.coupons[i], this);
            ViewUtil.measureAndLayout(couponView);
            if (couponView.getHeight() > maxHeight)
            {
                maxHeight = couponView.getHeight();
            }
        }
        // 32dp adds back the 16dp top and bottom margins, which the measured height leaves out.
        // Example: a tallest page of 400px at density 2 gives 400 + 64 = 464px.
        final int topAndBottomMargin = ViewUtil.convertDp(32, this);
        maxHeight += topAndBottomMargin;
        final ViewGroup.MarginLayoutParams lpViewPager =
            (ViewGroup.MarginLayoutParams)viewPager.getLayoutParams();
        lpViewPager.height = maxHeight;        
              
        final View contentView = (View)findViewById(R.id.business_report_bar);
        ViewUtil.measureAndLayout(contentView);
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        int headerbarHeight = ViewUtil.convertDp(56, this);
        int statusbarHeight = ViewUtil.getStatusBarHeight(this);
        // If status bar, the 56dp toolbar and the report bar leave space on screen, the pager
        // grows by that space. Example: screen 1920px, status bar 48, toolbar 112 and report bar
        // 1000 leave 760, so 464 becomes 1224.
        if (statusbarHeight + headerbarHeight + contentView.getHeight() < screenHeight)
        {
            final int expandHeight = screenHeight - statusbarHeight - headerbarHeight - contentView.getHeight();
            lpViewPager.height = maxHeight + expandHeight;
        }

        findViewById(R.id.coupon_prev_image).setOnClickListener(this);
        findViewById(R.id.coupon_next_image).setOnClickListener(this);
    }
	
    /**
     * Shows the "n of m" label and arrows only when there are at least two coupons. Example: 3
     * coupons at index 0 read "1 of 3" with the previous arrow INVISIBLE, keeping its space, and
     * the next arrow visible; at index 2 it is the other way round.
     */
    private void updateCouponDisplay ()
    {
        if (m_business.coupons.length > 1)
        {
            final String couponFormat = "%d of %d";
            TextView tv = (TextView)findViewById(R.id.coupon_idx_textview);
            final CharSequence c = String.format(couponFormat,
                                                 m_dispCouponIdx + 1,
                                                 m_business.coupons.length);
            tv.setText(c);
            findViewById(R.id.coupon_idx_textview).setVisibility(View.VISIBLE);
            findViewById(R.id.coupon_pager_nav_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.coupon_prev_image).setVisibility(m_dispCouponIdx > 0 ? View.VISIBLE : View.INVISIBLE);
            findViewById(R.id.coupon_next_image).setVisibility(m_dispCouponIdx < m_business.coupons.length - 1 ?
                                                               View.VISIBLE : View.INVISIBLE);
        }
        else
        {
            findViewById(R.id.coupon_pager_nav_bar).setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrolled (final int position, final float positionOffset, final int positionOffsetPixels)
    {
    }

    /**
     * Keeps m_dispCouponIdx in step with the pager, whether the page changed by a swipe or by the
     * arrows.
     */
    @Override
    public void onPageSelected (final int position)
    {
        m_dispCouponIdx = position;
        updateCouponDisplay();
    }

    /**
     * When a drag starts, the pager's parents, such as the scroll view, are asked not to intercept
     * the gesture, so a slightly diagonal swipe keeps paging instead of scrolling.
     */
    @Override
    public void onPageScrollStateChanged (final int state)
    {
        if (state == ViewPager.SCROLL_STATE_DRAGGING)
        {
            ViewPager viewPager = (ViewPager)findViewById(R.id.coupon_pager);
            viewPager.requestDisallowInterceptTouchEvent(true);
        }
    }

    
    /**
     * Serves one CouponView per coupon, caching each in m_views by position so a page that is
     * destroyed and rebuilt reuses its view; every instantiation binds data, tags and listeners
     * again.
     */
    private class CouponPagerAdapter extends PagerAdapter
                                     implements View.OnTouchListener
    {
        private final Business m_business;
        private final CouponView[] m_views;

        public CouponPagerAdapter (final Context context, final Business business)
        {
            m_business = business;
            m_views = new CouponView[m_business.coupons.length];
        }


        @Override
        public int getCount()
        {
            return m_business.coupons.length;
        }


        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }
        
        
        @Override
        public Object instantiateItem (ViewGroup container, int position)
        {
            // A cached view was taken out of the container by destroyItem, so it can be added
            // again below.
            CouponView v = m_views[position];
            if (v == null)
            {
                v = new CouponView(CouponMIPActivity.this, null);
            }
            m_views[position] = v;
            
            v.setData(m_business.coupons[position], CouponMIPActivity.this);
            
            v.findViewById(R.id.coupon_mybook_coupon).setOnClickListener(CouponMIPActivity.this);
            // The tag carries the coupon so onClick and onMyBookCouponUpdated can tell which
            // coupon an icon belongs to.
            v.findViewById(R.id.coupon_mybook_coupon).setTag(m_business.coupons[position]);
            
            v.findViewById(R.id.viewofferbutton).setOnClickListener(CouponMIPActivity.this);
            v.findViewById(R.id.viewofferbutton).setTag(v);
            
            v.setOnTouchListener(this);
            
            container.addView(v);
            
            return v;
        }
        
        @Override
        public void destroyItem (final ViewGroup container, final int position, final Object object)
        {
            container.removeView((View)object);
        }

        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            // consume all touches on the coupon view
            return true;
        }
        
    }

    //------------------------------------------------------------------
    // IFBShareListener
    //------------------------------------------------------------------
	@Override
	public void OnFBShareSuccessful()
	{
	    // Clears the in-progress flag and thanks the user with a toast posted as a UI task.
	    m_fbShareInProgress = false;
		final CharSequence message = "Thanks for sharing this coupon.";
		execUI(TASK_SHOW_TOAST, message);
	}

    @Override
    public void OnFBShareFailed(final String error)
    {
    }
	
	//------------------  LOGGING  ----------------------------------
	private void logADMSClick(final int clickType)
    {
        // Builds analytics bundles for a clicked view id: each handled id sets a link type and the
        // page name, and unhandled ids leave both bundles null so nothing is logged. The MyBook
        // bar click is logged only while organizing and keeps its own events value.
        String linkType = null;
        String pageName = "MIP_coupon_detail";
        Bundle adms = null;// ADMS bundle
        Bundle ypcst = null;// YPCST bundle
        boolean isSingleVar = false;

        switch (clickType)
        {
        // MyBook
        case R.id.mybook_added:
            if(m_organizingMyBook)
            {
                isSingleVar = true;
                linkType = "516";
                
                adms = new Bundle();
                adms.putString("prop6", linkType);
                adms.putString("eVar6", linkType);
                
                adms.putString("prop8", pageName);
                adms.putString("eVar8", pageName);
                
                adms.putString("events", "event56");
                
                ypcst = new Bundle();
                ypcst.putString("linkType", linkType);
            }
            break;
           
        // view offer button 
        case R.id.viewofferbutton:
            linkType = "1549";
            adms = new Bundle();
            adms.putString("prop6", linkType);
            adms.putString("eVar6", linkType);
            adms.putString("prop8", pageName);
            adms.putString("eVar8", pageName);
            
            ypcst = new Bundle();
            ypcst.putString("linkType", linkType);
            
            break;
            
        // to add or remove coupon
        case R.id.coupon_mybook_coupon:
            adms = new Bundle();
            
            final BusinessCoupon coupon = m_business.coupons[m_dispCouponIdx];
            // The link type follows the coupon at the current pager index: one value when it is
            // already in MyBook, another when it is not.
            if (coupon.inMyBook)
            {
                linkType = "1774";
            }
            else
            {
                linkType = "1533";
                StringBuilder sb = new StringBuilder();
                sb.append("event3,");
                
                if (70 <= m_business.tier && m_business.tier <= 79 || m_business.tier == 90)
                {
                    sb.append(",event68");
                }
                else if ("free".equals(m_business.listingType))
                {
                    sb.append(",event67");
                }
                else
                {
                    sb.append(",event66");
                }

                adms.putString("events", sb.toString());
            }
            
            adms.putString("prop6", linkType);
            adms.putString("eVar6", linkType);
            
            adms.putString("prop8", pageName);
            adms.putString("eVar8", pageName);
            
            ypcst = new Bundle();
            ypcst.putString("linkType", linkType);
            break;
        }
        
        // For bundles built above, events comes from LogUtil.getClickEvents unless isSingleVar is
        // set, and prop65 carries the heading code when there is one.
        if(m_business != null && adms != null)
        {
            StringBuilder sb = new StringBuilder();
            sb.append(LogUtil.getClickEvents(m_business));
            
            if(!isSingleVar)
            {
                adms.putString("events", sb.toString());
            }
            
            if (m_business.impression.headingCode != null)
                adms.putString("prop65", m_business.impression.headingCode);
        }
        
        if(adms != null) Log.admsClick(this, adms);
        
        if(ypcst != null)
        {
            if (m_business != null)
                ypcst.putParcelable("business", m_business);
            Log.ypcstClick(this, ypcst);
        }
    }
	
	/**
	 * Each share logger sends an ADMS click with its fixed link type and page name, plus the
	 * business click events when a business is set, and a YPCST click with the same link type.
	 */
	private void logFacebookShare()
	{
	    // facebook -- 1244
	    String linkType = "1244";
        
        Bundle adms = new Bundle();// ADMS bundle
        adms.putString("prop6", linkType);
        adms.putString("eVar6", linkType);
        adms.putString("prop8", "MIP_coupon_detail");
        adms.putString("eVar8", "MIP_coupon_detail");
        if (m_business != null)
            adms.putString("events", LogUtil.getClickEvents(m_business));
        
        Log.admsClick(this, adms);
        
        Bundle ypcst = new Bundle();// YPCST bundle
        ypcst.putString("linkType", linkType);
        
        Log.ypcstClick(this, ypcst);

	}

	private void logTwitterShare()
    {
        // twitter -- 1245
        String linkType = "1245";
   
        Bundle adms = new Bundle();// ADMS bundle
        adms.putString("prop6", linkType);
        adms.putString("eVar6", linkType);
        adms.putString("prop8", "MIP_coupon_detail");
        adms.putString("eVar8", "MIP_coupon_detail");
        if (m_business != null)
            adms.putString("events", LogUtil.getClickEvents(m_business));
        
        Log.admsClick(this, adms);
        
        Bundle ypcst = new Bundle();// YPCST bundle
        ypcst.putString("linkType", linkType);
        
        Log.ypcstClick(this, ypcst);
    }
	
	private void logEmailShare()
    {
        // email -- 15
        String linkType = "15";
   
        Bundle adms = new Bundle();// ADMS bundle
        adms.putString("prop6", linkType);
        adms.putString("eVar6", linkType);
        adms.putString("prop8", "MIP_coupon_detail");
        adms.putString("eVar8", "MIP_coupon_detail");
        if (m_business != null)
            adms.putString("events", LogUtil.getClickEvents(m_business));
        
        Log.admsClick(this, adms);
        
        Bundle ypcst = new Bundle();// YPCST bundle
        ypcst.putString("linkType", linkType);
        
        Log.ypcstClick(this, ypcst);
    }
	
	private void logSMSShare()
    {
        // sms --510
        String linkType = "510";
   
        Bundle adms = new Bundle();// ADMS bundle
        adms.putString("prop6", linkType);
        adms.putString("eVar6", linkType);
        adms.putString("prop8", "MIP_coupon_detail");
        adms.putString("eVar8", "MIP_coupon_detail");
        if (m_business != null)
            adms.putString("events", LogUtil.getClickEvents(m_business));
        
        Log.admsClick(this, adms);
        
        Bundle ypcst = new Bundle();// YPCST bundle
        ypcst.putString("linkType", linkType);
        
        Log.ypcstClick(this, ypcst);
    }
	
	/**
	 * Same as the other share loggers, except that the YPCST click also carries the business.
	 */
	protected void logGoogleShare()
    {
        // google -- 2059
        String linkType = "2059";
   
        Bundle adms = new Bundle();// ADMS bundle
        adms.putString("prop6", linkType);
        adms.putString("eVar6", linkType);
        adms.putString("prop8", "MIP_coupon_detail");
        adms.putString("eVar8", "MIP_coupon_detail");
        if (m_business != null)
            adms.putString("events", LogUtil.getClickEvents(m_business));
        
        Log.admsClick(this, adms);
        
        Bundle ypcst = new Bundle();// YPCST bundle
        ypcst.putString("linkType", linkType);
        if (m_business != null)
            ypcst.putParcelable("business", m_business);
        Log.ypcstClick(this, ypcst);
    }
	
	/**
	 * The back click carries no business data in either log.
	 */
	private void logBackButtonClick()
    {
        // back -- 338
        String linkType = "338";
   
        Bundle adms = new Bundle();// ADMS bundle
        adms.putString("prop6", linkType);
        adms.putString("eVar6", linkType);
        adms.putString("prop8", "MIP_coupon_detail");
        adms.putString("eVar8", "MIP_coupon_detail");
        
        Log.admsClick(this, adms);
        
        Bundle ypcst = new Bundle();// YPCST bundle
        ypcst.putString("linkType", linkType);
        Log.ypcstClick(this, ypcst);
    }
	
	/**
	 * The link type depends on whether the business has an external URL.
	 */
	private void logBusinessMipClick()
	{
	    String linkType = m_business.externalUrl != null ? "1601" : "1600";
	    
	    Bundle adms = new Bundle();
	    adms.putString("prop6", linkType);
        adms.putString("eVar6", linkType);
        adms.putString("prop8", "MIP_coupon_detail");
        adms.putString("eVar8", "MIP_coupon_detail");
        adms.putString("events", LogUtil.getClickEvents(m_business));
        
        Log.admsClick(this, adms);
        
        Bundle ypcst = new Bundle();
        ypcst.putString("linkType", linkType);
        ypcst.putParcelable("business", m_business);
        Log.ypcstClick(this, ypcst);
	}
	
	/**
	 * Logged for a downward fling on the MyBook bar, with the business's category code in prop65.
	 */
	private void logMyBookCollectionSwipeOpen()
	{
	    Bundle adms = new Bundle();
        adms.putString("prop6", "514");
        adms.putString("eVar6", "514");
        adms.putString("prop8", "MIP_coupon_detail");
        adms.putString("eVar8", "MIP_coupon_detail");
        adms.putString("prop65", LogUtil.getCategoryCode(m_business));
        
        Log.admsClick(this, adms);
        
        Bundle ypcst = new Bundle();// YPCST bundle
        ypcst.putString("linkType", "514");
        if (m_business != null) ypcst.putParcelable("business", m_business);
        Log.ypcstClick(this, ypcst);
	}
	
	/**
	 * An impression rather than a click, sent when the screen is created and each time the
	 * organize screen is opened.
	 */
	private void logMyBookCollectionOpen()
	{
	    // YPCSTimpression 
        final Bundle bundle = new Bundle();
        bundle.putString("moi", "131");
        bundle.putString("t", "popup");
        if (m_business != null)
            bundle.putParcelable("business", m_business);
        Log.ypcstImpression(this, bundle);
	}
	
	/**
	 * Always logs the close click; when numCollections is 0 an extra removal click is logged to
	 * ADMS, with event57, and to YPCST with the business.
	 */
	private void logMyBookCollectionClose(final boolean wasInMyBook, final int numCollections)
	{
	    Bundle adms = new Bundle();
        adms.putString("prop6", "517");
        adms.putString("eVar6", "517");
        adms.putString("prop8", "MIP_coupon_detail");
        adms.putString("eVar8", "MIP_coupon_detail");
        adms.putString("prop65", LogUtil.getCategoryCode(m_business));
        
        Log.admsClick(this, adms);
        
        if (numCollections == 0)
        {
            Bundle removalAdms = new Bundle();
            removalAdms.putString("prop6", "1774");
            removalAdms.putString("eVar6", "1774");
            removalAdms.putString("prop8", "MIP_coupon_detail");
            removalAdms.putString("eVar8", "MIP_coupon_detail");
            removalAdms.putString("prop65", LogUtil.getCategoryCode(m_business));
            removalAdms.putString("events", "event57");
            
            Log.admsClick(this, removalAdms);
        }

        
        Bundle ypcst = new Bundle();// YPCST bundle
        ypcst.putString("linkType", "517");
        Log.ypcstClick(this, ypcst);
        
        if (numCollections == 0)
        {
            Bundle removalYpcst = new Bundle();// YPCST bundle
            removalYpcst.putString("linkType", "1774");
            removalYpcst.putParcelable("business", m_business);
            Log.ypcstClick(this, removalYpcst);
        }
	}
}
