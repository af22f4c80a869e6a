/*
 * Shows a user's profile screen, in one of two modes picked by the "profileType" intent extra: the
 * signed-in user's own ("private") profile or another user's ("public") profile. The screen has a
 * header with avatar, name and location, and a two-tab pager of reviews and photos. For the user's
 * own profile it also shows a block of recent MyBook businesses and a short coupon list. Loading
 * and rendering go through numbered tasks sent to execBG and execUI and dispatched by runTask: 1
 * fetches the profile and 2 renders it; 3 fetches MyBook counts and 6 renders them; 5 fetches
 * collections; 7 shows the rate dialog; 8 fetches coupons and 9 renders them. The count fields
 * (reviews, images, MyBook businesses, coupons) are shared by these tasks, and recheckUi uses them
 * to choose between profile content and the empty state. A session listener and a local broadcast
 * receiver start new loads when sign-in state or MyBook data change.
 */
package com.pelnonix.android.ypmobile.mystuff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.pelnonix.android.libhelper.facebook.FacebookHelper;
import com.pelnonix.android.libhelper.localytics.LocalyticsLogging;
import com.pelnonix.android.net.VolleyRequestQueue;
import com.pelnonix.android.task.DialogTask;
import com.pelnonix.android.util.JSONUtil;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPContainerActivity;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessCoupon;
import com.pelnonix.android.ypmobile.data.BusinessImpression;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.UserProfile;
import com.pelnonix.android.ypmobile.data.YPUserAction;
import com.pelnonix.android.ypmobile.data.session.AppSession;
import com.pelnonix.android.ypmobile.data.session.MyBookSession;
import com.pelnonix.android.ypmobile.dialog.AboutVerifyAccountDialog;
import com.pelnonix.android.ypmobile.dialog.RateTheAppDialog;
import com.pelnonix.android.ypmobile.intent.AddMyBookCategoryIntent;
import com.pelnonix.android.ypmobile.intent.EditProfileIntent;
import com.pelnonix.android.ypmobile.intent.MyBookAllBusinessIntent;
import com.pelnonix.android.ypmobile.intent.MyBookBusinessesIntent;
import com.pelnonix.android.ypmobile.intent.SettingsIntent;
import com.pelnonix.android.ypmobile.intent.SignInIntent;
import com.pelnonix.android.ypmobile.intent.SignUpOptionsIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.me.UserProfileFragmentPagerAdapter;
import com.pelnonix.android.ypmobile.me.UserReviewsFragment;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.mystuff.coupon.CouponActivity;
import com.pelnonix.android.ypmobile.task.UserProfileTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCollectionsGetTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCouponsGetTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookTabsGetTask;
import com.pelnonix.android.ypmobile.util.AnimationUtils;
import com.pelnonix.android.ypmobile.util.BitmapCache;
import com.pelnonix.android.ypmobile.util.BuildUtil;
import com.pelnonix.android.ypmobile.util.LocalStorageUtil;
import com.pelnonix.android.ypmobile.util.MyBookBitmapCache;
import com.pelnonix.android.ypmobile.util.PhotoUtil;
import com.pelnonix.android.ypmobile.util.RateMeDialogUtil;
import com.pelnonix.android.ypmobile.util.SignInUtils;
import com.pelnonix.android.ypmobile.util.Typefaces;
import com.pelnonix.android.ypmobile.view.CircularNetworkImageView;
import com.pelnonix.android.ypmobile.view.MyStuffMyBookMiniBusinessView;
import com.pelnonix.android.ypmobile.view.SlidingTabLayout;
import com.pelnonix.android.ypmobile.view.WrapContentViewPager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles its own toolbar and sign-in clicks, listens to the app and MyBook sessions, and takes
 * count updates from the reviews and gallery fragments through their listener interfaces.
 */
public class UserProfileActivity extends YPContainerActivity implements View.OnClickListener,
        Session.Listener, UserImageGalleryFragment.OnProfileGalleryFragmentListener, UserReviewsFragment.OnProfileReviewsFragmentListener {

    /**
     * Held as a field so the PhotoUtil avatar calls get the activity as context.
     */
    private Context mContext = this;
    /**
     * Id used by task 1 to fetch the profile; taken from the passed profile, the "userId" extra,
     * or the signed-in user, and left null when none of these supply one.
     */
    private String m_userId;
    /**
     * Recent MyBook businesses; null means none loaded, and recheckUi treats a non-empty array as
     * content worth showing.
     */
    private Business[] mRecentBusinesses;
    /**
     * True only when profileType is "private"; most branches below split on it.
     */
    private boolean m_isMyProfile;
    /**
     * Null when no profile could be taken from the intent or the session, for example for a
     * signed-out user's own screen; many methods branch on this.
     */
    private UserProfile m_profile;
    private RecyclerView recyclerView;

    /**
     * Pager page index: 0 is reviews and 1 is photos, matching the order fragments are added in
     * createProfileViewPager.
     */
    private int m_selectedTab = 0;

    //Total number of counts
    private int mReviewsTotal = 0;
    /**
     * Photo total; task 1 and onSessionChanged may count the avatar as one extra photo.
     */
    private int mImagesTotal = 0;
    /**
     * Set only from a fetched profile, and passed to the fragments as "total_helpful_votes".
     */
    private int m_helpfulVotesTotal = 0;
    private SlidingTabLayout mSlidingTabLayout;
    private WrapContentViewPager mViewPager;
    private UserReviewsFragment mUserReviewsFragment;
    private UserImageGalleryFragment mUserImageGalleryFragment;

    /**
     * Shared through MyBookSession so other screens reuse it; written to app settings when this
     * activity finishes.
     */
    private BitmapCache m_myBookBitmapCache;

    /**
     * Set when the edit screen is launched. While set, onSessionChanged keeps the counts as they
     * are and task 2 only refreshes the header; it is cleared on the edit result or by that header
     * refresh.
     */
    private boolean mProfileEditInitiated;
    /**
     * True between onResume and onPause; the header fade-in animations run only while it is set.
     */
    private boolean mActivityVisible;
    /**
     * Set by the sign-in and sign-up buttons and passed as task 2's flag on the next user change,
     * so reviews stored locally while signed out get uploaded.
     */
    private boolean mSignUpProcessTriggeredInMyStuff;
    private UserProfileBroadcastReceiver mReceiver;
    private ImageLoader mNetworkImageLoader;
    /**
     * Tab views in the order SlidingTabLayout configures them (index 0 reviews, 1 photos); stays
     * null until the pager is created, and the count callbacks skip tab updates while it is null.
     */
    private ArrayList<View> mCustomTabViewArray;
    /**
     * Created only when task 2 renders without a profile; onActivityResult gives it the Google
     * sign-in result.
     */
    private SignInUtils mSignInUtils;
    /**
     * MyBook business total parsed by task 3; decides the "view all" link and, with coupons,
     * whether the profile content is shown.
     */
    private int mMybookBusinesses;
    /**
     * Coupon total from task 3 or from the coupon fetch; used for the coupon label and the
     * empty-state checks.
     */
    private int mUserCoupons;
    private NestedScrollView mNestedScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The mode string is compared case-insensitively. Only the private mode selects the "me"
        // item in the bottom navigation.
        String ProfileType = getIntent().getStringExtra("profileType");
        if (ProfileType.equalsIgnoreCase("private")) {
            setCurrentBottomNavId(R.id.action_me);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        // On a fresh start the tab comes from the "selectedTab" extra (default 0); after
        // recreation it comes from the saved state.
        if (savedInstanceState == null) {
            m_selectedTab = getIntent().getIntExtra("selectedTab", 0);
        } else {
            m_selectedTab = savedInstanceState.getInt("selectedTab");
        }

        User currentUser = Data.appSession().getUser();
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mNetworkImageLoader = VolleyRequestQueue.getInstance(this).getImageLoader();
        // A public profile may arrive fully parsed as a parcelable. In that case its counts are
        // used directly and no fetch is needed; otherwise only the user id is known and task 1
        // loads the rest.
        if (ProfileType.equalsIgnoreCase("public")) {
            m_isMyProfile = false;
            m_profile = getIntent().getParcelableExtra("profile");
            if (m_profile == null) {
                m_userId = getIntent().getStringExtra("userId");
            } else {
                m_userId = m_profile.userId;
                mReviewsTotal = m_profile.reviewsCount;
                mImagesTotal = m_profile.imagesCount;
            }
        } else if (ProfileType.equalsIgnoreCase("private")) {
            m_isMyProfile = true;
            if (currentUser != null) {
                m_profile = currentUser.profile;
                m_userId = m_profile.userId;
                mReviewsTotal = m_profile.reviewsCount;
                mImagesTotal = m_profile.imagesCount;
            }
        }

        // Attaches the logging click listener across the whole view tree.
        View view = getWindow().getDecorView();
        ViewUtil.addOnClickListeners(view, LogClickListener.get(this));

        mViewPager = (WrapContentViewPager) findViewById(R.id.viewpager);
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);

        // Black selection indicator and a light gray divider for every tab position.
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return Color.BLACK;
            }

            @Override
            public int getDividerColor(int position) {
                return Color.parseColor("#d8d8d8");
            }
        });

        //MyBook Code
        m_myBookBitmapCache = Data.myBookSession().getBitmapCache();
        // Creates the cache once and stores it in the session, so later screens find it.
        if (m_myBookBitmapCache == null) {
            m_myBookBitmapCache = new MyBookBitmapCache();
            Data.myBookSession().setBitmapCache(m_myBookBitmapCache);
        }
        // At first the receiver listens only for coupon changes; onResume and
        // updateBroadcastListeners widen the filter to business changes.
        mReceiver = new UserProfileBroadcastReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnonix.android.MYBOOK_COUPON_ADDED");
        filter.addAction("com.pelnonix.android.MYBOOK_COUPON_REMOVED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        // Need this to trigger onScrollChangeListener
        mNestedScrollView = (NestedScrollView) findViewById(R.id.nested_scrollview);

        // Chooses between fetching and rendering at once. Own profile with an id: fetch (task 1).
        // Public profile with only an id: fetch. Any other case, such as a public profile passed
        // as a parcelable or a signed-out own profile, renders at once with task 2; false means no
        // local review upload.
        if (m_userId != null && ProfileType.equalsIgnoreCase("private")) {
            execBG(1, m_userId);
        } else if (ProfileType.equalsIgnoreCase("public") && m_profile == null && m_userId != null) {
            execBG(1, m_userId);
        } else {
            execUI(2, false);
        }

        // Only the user's own profile loads MyBook counts and recents (task 3) and collections
        // (task 5) and shows the MyBook block.
        if (m_isMyProfile) {
            execBG(3);
            execBG(5);
            showMybookBlock(true);
        } else {
            showMybookBlock(false);
        }
        logPageView();
    }

    /**
     * Unregisters first so the new filter replaces the old one rather than adding to it. True adds
     * MYBOOK_CHANGED to the four business and coupon actions; this is used after opening a MyBook
     * category. False registers only the four.
     */
    private void updateBroadcastListeners(boolean removeAllFollowedBusises) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        IntentFilter filter = new IntentFilter();
        if (removeAllFollowedBusises) {
            filter.addAction("com.pelnonix.android.MYBOOK_BUSINESS_ADDED");
            filter.addAction("com.pelnonix.android.MYBOOK_BUSINESS_REMOVED");
            filter.addAction("com.pelnonix.android.MYBOOK_CHANGED");
            filter.addAction("com.pelnonix.android.MYBOOK_COUPON_ADDED");
            filter.addAction("com.pelnonix.android.MYBOOK_COUPON_REMOVED");
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
        } else {
            filter.addAction("com.pelnonix.android.MYBOOK_BUSINESS_ADDED");
            filter.addAction("com.pelnonix.android.MYBOOK_BUSINESS_REMOVED");
            filter.addAction("com.pelnonix.android.MYBOOK_COUPON_ADDED");
            filter.addAction("com.pelnonix.android.MYBOOK_COUPON_REMOVED");
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
        }
    }
    /**
     * Returns resId based on resource common name.
     */
    private int getResId(String resIdCommonText, int position) {
        // Builds a full "package:id/name" resource name, so no type or package argument is needed.
        // For example, position 2 gives "<package>:id/mybook_recent_v_2". getIdentifier returns 0
        // when no such id exists.
        return getResources().getIdentifier(String.format(resIdCommonText, position), null, null);
    }

    /**
     * Fills the fixed slots mybook_recent_v_1 to mybook_recent_v_3 from mRecentBusinesses, which
     * must be non-null. Businesses past the third find no view and are skipped. With an empty
     * array nothing is changed, so the section keeps whatever visibility it had.
     */
    private void configureMyBookRecentList() {
        int count = mRecentBusinesses.length;
        if (count > 0) {
            findViewById(R.id.mybook_recent_header_v).setVisibility(View.VISIBLE);
            findViewById(R.id.mybook_recent_layout).setVisibility(View.VISIBLE);

            for (int i = 0; i < count; i++) {
                int resId = getResId(getPackageName() +":id/mybook_recent_v_%d", i+1);
                MyStuffMyBookMiniBusinessView recentViews = (MyStuffMyBookMiniBusinessView) findViewById(resId);
                if (recentViews != null) {
                    recentViews.setData(mRecentBusinesses[i]);
                    recentViews.setVisibility(View.VISIBLE);
                    recentViews.setOptionsEnabled(false);
                    // Only rows followed by another business get a divider. With a count of 2,
                    // slot 1 gets a divider and slot 2 does not.
                    if (i + 1 < count) {
                        recentViews.showBottomDivider();
                    }
                }
            }
            //REST of the view to be hidden
            for (int i = 3; i > count; i--) {
                int resId = getResId(getPackageName() + ":id/mybook_recent_v_%d" , i);
                findViewById(resId).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows or hides the MyBook header and list together.
     */
    private void showMybookBlock(boolean visibility) {
        findViewById(R.id.mybook_recent_header_v).setVisibility(visibility ? View.VISIBLE : View.GONE);
        findViewById(R.id.mybook_recent_layout).setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    private void logPageView() {
        // Page view events for both logging back ends; the codes are passed as given, and the mode
        // is reported as private or public.
        Bundle adms = new Bundle();
        adms.putString("prop73", m_isMyProfile ? "private" : "public");
        adms.putString("pageName", "account_mystuff");
        Log.admsPageView(this, adms);

        Bundle ypcst = new Bundle();
        ypcst.putString("pageId", "1187");
        Log.ypcstPageView(this, ypcst);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        if (state != null) {
            // onCreate also reads this value; repeating it here keeps the tab from the restored
            // state.
            m_selectedTab = state.getInt("selectedTab");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (m_isMyProfile) {
            // The event names the reviews tab for index 0 and the photos tab for any other index.
            LocalyticsLogging.getInstance().eventPageView(m_selectedTab == 0 ? getString(R.string.mystuff_tab_reviews) : getString(R.string.mystuff_tab_photos));
        }
        mActivityVisible = true;
        // Listeners are added on each resume and removed in onDestroy.
        Data.appSession().addListener(this);
        Data.myBookSession().addListener(this);
        // Re-applies the layout for the current sign-in state each time the screen comes back,
        // since the user may have signed in or out elsewhere.
        updateUiBasedOnSigninState();

        // Restores the four-action filter; this drops MYBOOK_CHANGED if a category visit had added
        // it.
        updateBroadcastListeners(false);
    }

    /**
     * Three cases. A signed-out user's own profile shows cached MyBook and local-storage content
     * or the empty state, plus the sign-in bar. A signed-out user viewing a public profile sees
     * the profile without coupons. A signed-in user gets the normal toolbar and a MyBook refresh.
     */
    private void updateUiBasedOnSigninState() {
        if(!isUserSignedIn() && m_isMyProfile) {
            // When signed out, counts come from the MyBook session and from reviews stored
            // locally; mMybookBusinesses still holds the value from the last task 3.
            Business[] business = Data.myBookSession().getCoupons();
            mUserCoupons = Data.myBookSession().getTotalCouponsCount();
            int  imageCOunt;
            if (m_profile == null) {
                imageCOunt = 0;
            } else {
                imageCOunt = m_profile.imagesCount;
            }
            mReviewsTotal = LocalStorageUtil.getInstance().getNumLocalReviews();

            // The empty state is shown only when all four counts are zero. For example, 0 coupons,
            // 0 images, 0 local reviews and 0 MyBook businesses hide the profile rows; a single
            // local review is enough to show them.
            if (mUserCoupons == 0 && imageCOunt == 0 && mReviewsTotal == 0 && mMybookBusinesses == 0) {
                //NO SESSION, NO Storage, No Content
                findViewById(R.id.rowlayout_user_profile).setVisibility(View.GONE);
                findViewById(R.id.top_layout).setVisibility(View.GONE);
                findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.content_layout).setVisibility(View.GONE);
                findViewById(R.id.top_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.rowlayout_user_profile).setVisibility(View.VISIBLE);
                if (m_isMyProfile) {
                    if (mUserCoupons == 0) {
                        recyclerView.setVisibility(View.GONE);
                        findViewById(R.id.m_my_stuff_coupons_container).setVisibility(View.GONE);
                        findViewById(R.id.coupon_divider).setVisibility(View.GONE);
                    } else {
                        // Renders the cached coupons directly instead of sending task 9.
                        runTaskCouponsUpdate(business, mUserCoupons);
                    }
                } else {
                    recyclerView.setVisibility(View.GONE);
                    findViewById(R.id.coupon_divider).setVisibility(View.GONE);
                    findViewById(R.id.m_my_stuff_coupons_container).setVisibility(View.GONE);
                }
                //Update tabs and what not
                onReviewsCountChanged(mReviewsTotal);
                onGalleryCountChanged(imageCOunt);
            }

            // Signed-out own profile: the sign-in and sign-up bar replaces the right-hand toolbar.
            findViewById(R.id.top_rightview).setVisibility(View.GONE);
            findViewById(R.id.top_signin_layout).setVisibility(View.VISIBLE);

            Typeface roboto_medium = Typefaces.get(this, "Roboto-Medium.ttf");
            Typeface roboto_regular = Typefaces.get(this, "Roboto-Regular.ttf");

            TextView top_signin_message = (TextView) findViewById(R.id.top_signin_text);
            top_signin_message.setTypeface(roboto_regular);

            Button signin_button = (Button) findViewById(R.id.top_sign_in_button);
            signin_button.setTypeface(roboto_medium);
            // Both buttons are handled in onClick, which sets the sign-up flag before opening the
            // sign-in or sign-up screen.
            signin_button.setOnClickListener(this);

            Button signout_button = (Button) findViewById(R.id.top_sign_up_button);
            signout_button.setTypeface(roboto_medium);
            signout_button.setOnClickListener(this);

            ImageView settingImage = (ImageView) findViewById(R.id.profile_toolbar_setting_button);
            settingImage.setOnClickListener(this);
        } else if (!isUserSignedIn() && !m_isMyProfile) {

            // Signed-out view of a public profile: coupons are hidden and the profile content is
            // shown without the sign-in bar.
            recyclerView.setVisibility(View.GONE);
            findViewById(R.id.coupon_divider).setVisibility(View.GONE);
            findViewById(R.id.m_my_stuff_coupons_container).setVisibility(View.GONE);

            findViewById(R.id.content_layout).setVisibility(View.GONE);
            findViewById(R.id.top_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.rowlayout_user_profile).setVisibility(View.VISIBLE);
            findViewById(R.id.user_text_signin).setVisibility(View.VISIBLE);
            findViewById(R.id.top_signin_layout).setVisibility(View.GONE);
        } else {
            // Signed in: the sign-out button opens settings (see onClick), and task 3 reloads
            // MyBook data.
            findViewById(R.id.top_rightview).setVisibility(View.VISIBLE);
            findViewById(R.id.profile_toolbar_signout_button).setOnClickListener(this);
            findViewById(R.id.top_signin_layout).setVisibility(View.GONE);
            findViewById(R.id.user_text_signin).setVisibility(View.VISIBLE);
            execBG(3);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared here so header updates that arrive while paused are applied without animation.
        mActivityVisible = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled;

        // Settings is the only item handled here; all others go to the base class.
        switch (id) {
            case R.id.action_settings:
                startActivity(new SettingsIntent(this));
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onDestroy() {
        // Session listeners and the receiver are removed on every destroy, matching the
        // registrations made in onCreate and onResume.
        super.onDestroy();
        Data.appSession().removeListener(this);
        Data.myBookSession().removeListener(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);

        // Only when the activity is really finishing is the MyBook cache saved and its bitmaps
        // recycled; a destroy for recreation keeps them.
        if (isFinishing()) {
            if (m_myBookBitmapCache instanceof MyBookBitmapCache) {
                ((MyBookBitmapCache) m_myBookBitmapCache).saveToAppSettings();
            }
            View view = getWindow().getDecorView();
            ViewUtil.recycleBitmaps(view);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is the edit-profile screen started by onClickProfileEdit. A successful
        // edit fetches the profile again with task 1.
        if (requestCode == 2) {
            mProfileEditInitiated = false;
            if (resultCode == RESULT_OK) {
                //Data has been changed. Update session information
                execBG(1, m_profile.userId);
            }
        }

        // 9001 goes to the Google sign-in helper, which is created only by task 2 when there is no
        // profile. Every other request code, including 2, is also passed to the Facebook callback
        // manager.
        if (requestCode == 9001) {
            // Google SignIn
            mSignInUtils.handleGoogleSignInResult(data);
        } else {
            // Facebook SignIn
            FacebookHelper.getInstance(this).getCallbackManager().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate and onRestoreInstanceState can reopen the same tab.
        outState.putInt("selectedTab", m_selectedTab);
    }

    @Override
    public void onClick(View view) {
        // Sign-in and sign-up set mSignUpProcessTriggeredInMyStuff, so the next user change passes
        // true to task 2 and local reviews are uploaded. The settings and sign-out buttons both
        // open settings.
        switch (view.getId()) {
            case R.id.top_sign_in_button:
                mSignUpProcessTriggeredInMyStuff = true;
                SignInIntent signInIntent = new SignInIntent(UserProfileActivity.this);
                signInIntent.setMenuCross();
                startActivity(signInIntent);
                logClickSignIn();
                break;
            case R.id.top_sign_up_button:
                mSignUpProcessTriggeredInMyStuff = true;
                SignUpOptionsIntent intent = new SignUpOptionsIntent(UserProfileActivity.this);
                intent.setMessageType(0);
                startActivity(intent);
                logClickSignUp();
                break;
            case R.id.mybook_viewall_tv:
                launchMyBook();
                break;
            case R.id.myflowbutton:
                onClickMyBookItem(view);
                break;
            case R.id.profile_toolbar_setting_button:
            case R.id.profile_toolbar_signout_button:
                onClickSettings();
                logSettingClick();
                break;
            case R.id.profile_toolbar_back_button:
                onBackPressed();
                break;
            case R.id.profile_edit_button:
                onClickProfileEdit();
                break;
            case R.id.restrict_account_learn_more:
                showDialogAboutVerifyAccount();
            default:
                break;
        }
    }

    /**
     * Signed in means a current user exists and that user is signed in to YP, not only present in
     * the session.
     */
    private boolean isUserSignedIn() {
        User user = Data.appSession().getUser();
        return (user != null && user.isSignedInToYP());
    }

    /**
     * The clicked view's tag holds the category. A null tag means "add category", which opens only
     * for a signed-in user. Role "F" is only logged. Any other category opens its business list.
     */
    private void onClickMyBookItem(View view) {
        FavoriteCategory category = (FavoriteCategory) view.getTag();
        if (category == null) {
            AddMyBookCategoryIntent intent = new AddMyBookCategoryIntent(this);
            if (isUserSignedIn()) {
                startActivity(intent);
            }
        } else if ("F".equalsIgnoreCase(category.role)) {
            LocalyticsLogging.getInstance().eventCollectionViewed(category.name, "Featured");
        } else {
            MyBookBusinessesIntent intent = new MyBookBusinessesIntent(this);
            intent.setCategory(category);
            startActivity(intent);
            LocalyticsLogging.getInstance().eventCollectionViewed(category.name, "Internal");
        }
        // Adds MYBOOK_CHANGED to the filter after any item click, so edits made in the opened
        // screen reload this one; the receiver narrows the filter again once that broadcast
        // arrives.
        updateBroadcastListeners(true);
    }

    private void showDialogAboutVerifyAccount() {
        FragmentManager fm = getSupportFragmentManager();
        AboutVerifyAccountDialog dialog = new AboutVerifyAccountDialog();
        // Shown through the support fragment manager so the dialog is kept with the activity's
        // fragments.
        dialog.show(fm, "fragment_login_info_screen");
    }

    private void onClickSettings() {
        startActivity(new SettingsIntent(this));
    }

    private void onClickProfileEdit() {
        // The flag makes the session change caused by saving the edit keep its counts, and lets
        // task 2 refresh only the header. Request code 2 must match onActivityResult.
        mProfileEditInitiated = true;
        EditProfileIntent intent = new EditProfileIntent(this);
        intent.setProfileEdit(true);
        intent.setUserProfile(m_profile);
        startActivityForResult(intent, 2);
        //Log the edit click for the selected tab
        switch(m_selectedTab){
            case 0:
                //CLick on Edit-profile/reviews tab
                Bundle click = new Bundle();
                click.putString("eVar6", "479");
                click.putString("prop6", "479");
                click.putString("prop73", m_isMyProfile ? "private" : "public");
                click.putString("eVar8", "account_mystuff_myreviews");
                click.putString("prop8","account_mystuff_myreviews");
                Log.admsClick(this, click);
                break;
            case 1:
                //CLick on Edit-profile/photos tab
                Bundle click1 = new Bundle();
                click1.putString("eVar6", "479");
                click1.putString("prop6", "479");
                click1.putString("prop73", m_isMyProfile ? "private" : "public");
                click1.putString("eVar8", "account_mystuff_myphotos");
                click1.putString("prop8","account_mystuff_myphotos");
                Log.admsClick(this, click1);
                break;
        }
    }

    /**
     * On each page change this stores the tab, logs it, shrinks the pager to the new page's
     * height, and restyles every tab view. The selected tab gets a white top and divider and shows
     * its bottom background and bottom line; the others get gray backgrounds and hide both.
     */
    private ViewPager.OnPageChangeListener getViewPagerPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                m_selectedTab = position;
                switch (position) {
                    case 0:
                        logReviewsTabCLick();
                        break;
                    case 1:
                        logPhotosTabClick();
                        break;
                    default:
                        break;
                }
                mViewPager.shrinkPageToContent(m_selectedTab);

                // Relies on mCustomTabViewArray holding one view per tab in page order, as filled
                // by setCustomTabData.
                for (int i = 0; i < mCustomTabViewArray.size(); i++) {
                    if (i == position) {
                        mCustomTabViewArray.get(i).findViewById(R.id.sldn_tab_item_white_bg_top).setBackgroundColor(Color.parseColor("#ffffff"));
                        mCustomTabViewArray.get(i).findViewById(R.id.sldn_tab_item_white_bg_bottom).setVisibility(View.VISIBLE);
                        mCustomTabViewArray.get(i).findViewById(R.id.sldn_tab_item_white_bg_divider_line).setBackgroundColor(Color.parseColor("#ffffff"));
                        mCustomTabViewArray.get(i).findViewById(R.id.sldn_tab_item_bottom_line).setVisibility(View.VISIBLE);
                    } else {
                        mCustomTabViewArray.get(i).findViewById(R.id.sldn_tab_item_white_bg_top).setBackgroundColor(Color.parseColor("#f8f8f8"));
                        mCustomTabViewArray.get(i).findViewById(R.id.sldn_tab_item_white_bg_bottom).setVisibility(View.INVISIBLE);
                        mCustomTabViewArray.get(i).findViewById(R.id.sldn_tab_item_white_bg_divider_line).setBackgroundColor(Color.parseColor("#e8e8e8"));
                        mCustomTabViewArray.get(i).findViewById(R.id.sldn_tab_item_bottom_line).setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
    }

    @Override
    public void runTask(int id, Object... params) {
        try {
            switch (id) {
                case 0:
                    runTaskFinishActivity();
                    break;

                case 1:
                    runTaskUserProfile(params);
                    break;

                case 2:
                    runTaskUpdateProfileUI(params);
                    break;

                case 3:
                    runTaskGetUserMyBookData();
                    break;

                case 5:
                    runTaskMyBookRequest(params);
                    break;

                case 6:
                    runTaskUpdateMyBookInformation();
                    break;

                case 7:
                    runTaskRatemePopup(params);
                    break;
                case 8:
                    runTaskCouponsRequestNew(params);
                    break;
                case 9:
                    runTaskCouponsUpdate(params);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * params[0] is the total coupon count. The label shows that total, for example "Coupons (5)".
     * The arrow to the full coupon screen appears only above 3, because the list here shows at
     * most three coupons.
     */
    private void runTaskUpdateCouponCounter(Object... params) {
        final int counter = (int) params[0];
        findViewById(R.id.m_my_stuff_coupons_container).setVisibility(View.VISIBLE);
        Typeface roboto_medium = Typefaces.get(this, "Roboto-Medium.ttf");
        TextView couponTextView = (TextView) findViewById(R.id.m_my_stuff_coupon_text);
        couponTextView.setTypeface(roboto_medium);
        couponTextView.setText(String.format("Coupons (%d)", (Integer) counter));

        if (counter > 3) {
            findViewById(R.id.coupon_arrow).setVisibility(View.VISIBLE);
            findViewById(R.id.coupon_arrow).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent myBookIntent = new Intent(getApplicationContext(), CouponActivity.class);
                    startActivity(myBookIntent);
                }
            });
        } else {
            findViewById(R.id.coupon_arrow).setVisibility(View.GONE);
        }
    }

    /**
     * params[0] is the coupon array; the label always uses mUserCoupons. A null or empty array, or
     * a public profile, installs an empty adapter so recheckUi counts no coupons, then hides the
     * coupon section.
     */
    private void runTaskCouponsUpdate(Object... params) {
        Business[] coupons = (Business[]) params[0];
        if (coupons == null || coupons.length <= 0 || !m_isMyProfile) {
            recyclerView.setAdapter(new CouponAdapter(this));
            findViewById(R.id.m_my_stuff_coupons_container).setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            findViewById(R.id.coupon_divider).setVisibility(View.GONE);
            return;
        }
        runTaskUpdateCouponCounter(mUserCoupons);
        recyclerView.setVisibility(View.VISIBLE);
        findViewById(R.id.coupon_divider).setVisibility(View.VISIBLE);
        findViewById(R.id.content_layout).setVisibility(View.GONE);
        findViewById(R.id.top_layout).setVisibility(View.VISIBLE);
        // The recycler view is made visible a second time, looked up by id.
        findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);

        // A new layout manager and adapter are set on each call, replacing the previous list.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        CouponAdapter adapter = new CouponAdapter(this);
        ArrayList<Business> businesses = new ArrayList<Business>();
        // Keeps at most the first three coupons in server order. For example, 5 coupons give three
        // rows, the label "Coupons (5)" and the arrow.
        for(Business business: coupons){
            businesses.add(business);
            if(businesses.size() == 3) {
                break;
            }
        }
        adapter.addAll(businesses);
        recyclerView.setAdapter(adapter);
    }


    /**
     * params[1], when present, is a boolean for resetting paging; it defaults to true, which sets
     * the session page back to 0. One request fetches every page loaded so far: offset 0 and limit
     * (page+1)*10, so page 2 asks for 30 coupons.
     */
    private void runTaskCouponsRequestNew(Object... params) {
        int totalCount = 0;
        Business[] coupons = null;
        boolean resetCurrentPage = true;
        if (params != null && params.length > 1) {
            resetCurrentPage = (boolean) params[1];
        }
        if (resetCurrentPage) {
            Data.myBookSession().setCurrentPage(0);
        }

        int currentPage = Data.myBookSession().getCurrentPage();
        int limit = (currentPage + 1) * 10;
        int offset = 0;
        try {
            MyBookCouponsGetTask cgt = new MyBookCouponsGetTask(getApplicationContext());
            cgt.setSort("created_at");
            cgt.setOffset(offset);
            cgt.setLimit(limit);
            // Only a first-page request (limit 10) uses the cache file.
            if (limit == 10) {
                cgt.setCacheFile(new File(getExternalCacheDir(), getCacheFilename("coupon", 0)));
            }
            JSONObject json = cgt.execute();
            // Returning early still runs the finally block, so task 9 is sent with null coupons
            // and the coupon section is hidden.
            if (json == null) {
                return;
            }

            // -1 when the response has no total.
            totalCount = json.optInt("total_count", -1);
            JSONArray jsonCoupons = json.optJSONArray("coupons");
            // An empty list is a real answer (no coupons saved) and is stored like any other.
            if (jsonCoupons == null) {
                return;
            }
            // Each coupon entry becomes its business carrying just that one coupon.
            Business[] couponsTemp = new Business[jsonCoupons.length()];
            for (int i = 0, size = jsonCoupons.length(); i < size; i++) {
                JSONObject jsonCoupon = jsonCoupons.getJSONObject(i);
                JSONObject jsonBusiness = jsonCoupon.getJSONObject("business");
                BusinessCoupon coupon = BusinessCoupon.parse(jsonCoupon);
                Business business = Business.parse(jsonBusiness);
                business.coupons = new BusinessCoupon[] {coupon};
                // When the business has no impression data, one is built from the business JSON's
                // ypid and listing_id with an empty impression id.
                if (business.impression == null) {
                    business.impression = new BusinessImpression();
                    business.impression.ypId = JSONUtil.optString(jsonBusiness,"ypid");
                    business.impression.listingId = JSONUtil.optString(jsonBusiness,"listing_id");
                    business.impression.impressionId = "";
                }
                // Every fetched coupon belongs to the user's MyBook, so it is marked as such.
                coupon.inMyBook = true;
                couponsTemp[i] = business;
            }
            // coupons is assigned only after the whole loop succeeds. A parse error on any entry
            // leaves it null, so the session keeps its previous coupons and count.
            coupons = new Business[couponsTemp.length];
            System.arraycopy(couponsTemp, 0, coupons, 0, couponsTemp.length);

        } catch (IOException e) {
            // Network failures show a dialog; any other failure is only printed.
            showMessageDialog("Uh oh. Minor network issue.");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The session and mUserCoupons are updated only on success. hasNextPage compares the
            // limit with the total: limit 10 and total 25 means more pages. Task 9 is sent in all
            // cases.
            if (coupons != null) {
                Data.myBookSession().setTotalCouponsCount(totalCount);
                Data.myBookSession().setHasNextPage(limit < totalCount);
                Data.myBookSession().setCoupons(coupons);
                mUserCoupons = totalCount;
            }
            execUI(9, coupons, mUserCoupons);
        }
    }

    /**
     * Keeps signed-in and anonymous caches apart. For example, category "coupon" and page 0 give
     * "mybook_coupon_0", or "mybook_coupon_0_user" when signed in.
     */
    private String getCacheFilename(String category, int page) {
        StringBuilder sb = new StringBuilder();
        sb.append("mybook_").append(category).append("_").append(page);
        User user = Data.appSession().getUser();
        if (user != null && user.isSignedInToYP()) {
            sb.append("_user");
        }

        return sb.toString();
    }

    private void runTaskFinishActivity() {
        finish();
    }

    /**
     * params[0] is the user id. The access token is sent only for the user's own profile.
     */
    private void runTaskUserProfile(Object... params) {
        String userId = (String) params[0];
        UserProfileTask task = new UserProfileTask(this);
        task.setUserId(userId);
        if (m_isMyProfile) {
            task.setAccessToken(Data.appSession().getUser().accessToken);
        }
        try {
            m_profile = task.execute();
            if (m_profile != null) {
                mReviewsTotal = m_profile.reviewsCount;
                // An avatar that is not hosted on graph.facebook.com is counted as one more photo.
                // For example, 4 images plus an uploaded avatar give a photo total of 5.
                if(m_profile.avatarUrl != null && !m_profile.avatarUrl.contains("https://graph.facebook.com")) {
                    m_profile.imagesCount += 1;
                }
                mImagesTotal = m_profile.imagesCount;
                m_helpfulVotesTotal = m_profile.totalHelpfulVotes;

                User user = Data.appSession().getUser();
                // When the fetched profile is the signed-in user's own, the session copy is
                // replaced with it so other screens see the new data.
                if (user != null && user.profile.userId.equals(m_profile.userId)) {
                    //Update local copy to latest result
                    user.profile = m_profile;
                }
                // A null result leaves the screen through the back action. A thrown error shows a
                // dialog and renders whatever profile is already held.
                execUI(2, false);
            } else {
                exit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            showMessageDialog("Uh oh. Minor network issue.");
            execUI(2, false);
        }
    }

    /**
     * Does its work only for the user's own profile. It fetches the MyBook tabs data with
     * recent-business parameters, sets the recents and the two totals, renders the MyBook block,
     * and sends follow-up fetches when the session's cached lists look out of date.
     */
    private void runTaskGetUserMyBookData() {
        int coupon_length = 0;
        final boolean isMyProfile = this.m_isMyProfile;
        try {
            if (isMyProfile) {
                MyBookTabsGetTask mbtgt = new MyBookTabsGetTask(this);
                mbtgt.setRecentBusinessCouponParams();
                JSONObject jsonData = mbtgt.execute();

                // Recents come from "recent_businesses" when present and otherwise fall back to
                // the session's businesses. A response without "personalization", or with counts
                // that do not parse, throws and is caught below, skipping every later step.
                JSONObject json = jsonData.optJSONObject("personalization");
                JSONArray recentBusinesses = jsonData.optJSONArray("recent_businesses");
                if (recentBusinesses != null) {
                    mRecentBusinesses = new Business[recentBusinesses.length()];
                    for (int i = 0; i < recentBusinesses.length(); i++) {
                        mRecentBusinesses[i] = Business.parse(recentBusinesses.getJSONObject(i));
                    }
                } else {
                    mRecentBusinesses = Data.myBookSession().getBusinesses();
                }

                String listings = json.getString("listings");
                String coupons = json.getString("coupons");
                //Mybook businesses
                mMybookBusinesses = Integer.parseInt(listings);
                //Mybook coupons
                mUserCoupons = Integer.parseInt(coupons);
                // Renders the MyBook block (task 6) with the new totals.
                execUI(6);
                Business[] businesses = Data.myBookSession().getBusinesses();
                int business_length = businesses == null ? 0 : businesses.length;
                // Collections are fetched again when the session has none but the server reports
                // some, or has fewer than three and the numbers differ. For example, 2 cached and
                // 4 on the server sends task 5; 2 and 2 does not.
                if ((business_length == 0 && mMybookBusinesses > 0) || (business_length < 3 && (mMybookBusinesses != business_length))) {
                    execBG(5);
                }

                businesses = Data.myBookSession().getCoupons();
                coupon_length = businesses == null ? 0 : businesses.length;
                // The same staleness test for coupons sends task 8. Otherwise the cached coupons
                // are rendered with task 9, with a count of 0 when there are none.
                if ((coupon_length == 0 && mUserCoupons > 0) || (coupon_length < 3 && (mUserCoupons != coupon_length))) {
                    execBG(8);
                } else if (businesses == null) {
                    execUI(9, businesses, 0);
                } else {
                    execUI(9, businesses, mUserCoupons);
                }

                // Posted to the UI thread because it touches views; it shows the profile content
                // when either MyBook total is positive, then lets recheckUi decide the final
                // state.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showViewPager(mMybookBusinesses > 0 || mUserCoupons > 0);
                        recheckUi();
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only shows the content; false leaves the layout unchanged.
     */
    private void showViewPager(boolean pager) {
        if(pager) {
            findViewById(R.id.content_layout).setVisibility(View.GONE);
            findViewById(R.id.top_layout).setVisibility(View.VISIBLE);
            // The top layout is set visible a second time.
            findViewById(R.id.top_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.rowlayout_user_profile).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Renders the MyBook header as "mybook (n)". The "view all" link appears only for more than 3
     * businesses, since at most three recent rows are shown.
     */
    private void runTaskUpdateMyBookInformation() {
        Typeface roboto_medium = Typefaces.get(this, "Roboto-Medium.ttf");
        Typeface roboto_regular = Typefaces.get(this, "Roboto-Regular.ttf");

        TextView bookmarkCounts = (TextView) findViewById(R.id.mybook_count_tv);
        bookmarkCounts.setTypeface(roboto_medium);

        String businessCountText = String.format("mybook (%d)", mMybookBusinesses);
        bookmarkCounts.setText(businessCountText);

        TextView viewAll = (TextView) findViewById(R.id.mybook_viewall_tv);
        viewAll.setTypeface(roboto_regular);
        viewAll.setVisibility(mMybookBusinesses <= 3 ? View.GONE : View.VISIBLE);
        viewAll.setOnClickListener(this);

        // With no recents loaded, the recent section and all its rows are hidden.
        if (mRecentBusinesses != null) {
            configureMyBookRecentList();
        } else {
            findViewById(R.id.mybook_recent_l_v).setVisibility(View.GONE);
            findViewById(R.id.mybook_recent_l_v_2).setVisibility(View.GONE);
            findViewById(R.id.mybook_recent_l_v_1).setVisibility(View.GONE);
            findViewById(R.id.mybook_recent_header_v).setVisibility(View.GONE);
            findViewById(R.id.mybook_recent_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Opens the full MyBook business list and logs the click.
     */
    private void launchMyBook() {
        MyBookAllBusinessIntent intent = new MyBookAllBusinessIntent(this);
        startActivity(intent);
        logClickMyBook();
    }

    /**
     * Needs a non-null m_profile. The avatar comes from the profile URL when there is one;
     * otherwise a background color and icon are chosen from the user id through PhotoUtil.
     */
    private void updateProfileInformation() {
        CircularNetworkImageView picture = (CircularNetworkImageView) findViewById(R.id.mobile_app_profile_display_image_id);
        int profileBackgroundColor = PhotoUtil.getAvatarBackgroundColor(mContext, m_profile.userId);
        int profileAvatar = PhotoUtil.getAvatarIcon(mContext, m_profile.userId);

        if (m_profile.avatarUrl != null) {
            picture.setImageUrl(m_profile.avatarUrl, mNetworkImageLoader);
        } else {
            picture.setBackgroundColor(getResources().getColor(profileBackgroundColor));
            picture.setLocalDrawableResource(profileAvatar);
        }

        // Capitalizes only the first character, so "reviewer" shows as "Reviewer". The fade runs
        // only while the activity is visible.
        if (!TextUtils.isEmpty(m_profile.displayName)) {
            String username = m_profile.displayName;
            final String upperCaseUserName = username.substring(0, 1).toUpperCase() + username.substring(1);
            Typeface roboto_medium = Typefaces.get(UserProfileActivity.this, "Roboto-Medium.ttf");
            TextView textview = (TextView) findViewById(R.id.mobile_app_profile_display_name_id);
            textview.setTypeface(roboto_medium);
            textview.setText(upperCaseUserName);
            if(mActivityVisible) {
                textview.startAnimation(AnimationUtils.fadeInOutAnimation(textview, false, 500));
            }

            findViewById(R.id.mobile_app_profile_display_name_id).setVisibility(View.VISIBLE);
        }

        TextView cityStateView = (TextView) findViewById(R.id.mobile_app_profile_display_address_id);
        StringBuilder cityStateBuilder = new StringBuilder();
        // City and state are joined by a comma with no space: "Springfield" and "IL" give
        // "Springfield,IL", and a city alone gives "Springfield,". An empty result hides the view.
        if (!TextUtils.isEmpty(m_profile.city)) {
            cityStateBuilder.append(m_profile.city).append(",");
        }
        if (!TextUtils.isEmpty(m_profile.state)) {
            cityStateBuilder.append(m_profile.state);
        }
        String cityState = cityStateBuilder.toString();

        if (!TextUtils.isEmpty(cityState)) {
            cityStateView.setText(cityState);
            cityStateView.setVisibility(View.VISIBLE);
            if(mActivityVisible) {
                cityStateView.startAnimation(AnimationUtils.fadeInOutAnimation(cityStateView, false, 500));
            }

        } else {
            cityStateView.setVisibility(View.GONE);
        }

    }

    /**
     * A render that follows an edit only refreshes the header and clears the flag. A full render
     * sets the toolbar for the profile mode, builds either the signed-out placeholder or the real
     * header, wires paging on scroll, and then creates the tab pager or updates it.
     */
    private void runTaskUpdateProfileUI(Object... params) {
        if (mProfileEditInitiated) {
            mProfileEditInitiated = false;
            updateProfileInformation();
        } else {

            // Public profiles get a back button and the right-hand toolbar. The own profile hides
            // the back button but keeps its space (INVISIBLE).
            if (!m_isMyProfile) {
                findViewById(R.id.left_imageview).setVisibility(View.VISIBLE);
                findViewById(R.id.profile_toolbar_back_button).setOnClickListener(this);

                findViewById(R.id.top_rightview).setVisibility(View.VISIBLE);
                findViewById(R.id.top_signin_layout).setVisibility(View.GONE);
                findViewById(R.id.profile_toolbar_await_button).setVisibility(View.GONE);
            } else {
                findViewById(R.id.left_imageview).setVisibility(View.INVISIBLE);
                findViewById(R.id.profile_toolbar_await_button).setVisibility(View.VISIBLE);
            }

            // With no profile the placeholder avatar is chosen from the fixed id "100", editing is
            // hidden, and the Google/Facebook sign-in helper is created for results coming back to
            // onActivityResult.
            if (m_profile == null) {
                CircularNetworkImageView picture = (CircularNetworkImageView) findViewById(R.id.image_signin_needed);
                int profileBackgroundColor = PhotoUtil.getAvatarBackgroundColor(mContext, "100");
                int profileAvatar = PhotoUtil.getAvatarIcon(mContext, "100");
                picture.setBackgroundColor(getResources().getColor(profileBackgroundColor));
                picture.setLocalDrawableResource(profileAvatar);
                findViewById(R.id.user_text_signin).setVisibility(View.VISIBLE);
                findViewById(R.id.profile_toolbar_setting_button).setVisibility(View.VISIBLE);
                findViewById(R.id.profile_edit_button).setVisibility(View.GONE);
                findViewById(R.id.mobile_app_profile_display_name_id).setVisibility(View.GONE);
                findViewById(R.id.restrict_account_layout).setVisibility(View.GONE);
                findViewById(R.id.profile_toolbar_setting_button).setOnClickListener(this);
                mSignInUtils = new SignInUtils(this, getSupportFragmentManager());
                mSignInUtils.setLaunchedFrom(1);
            } else {
                findViewById(R.id.user_text_signin).setVisibility(View.GONE);
                // Only the user's own profile gets the settings and edit buttons.
                if (m_isMyProfile) {
                    findViewById(R.id.profile_toolbar_setting_button).setVisibility(View.VISIBLE);
                    findViewById(R.id.profile_toolbar_setting_button).setOnClickListener(this);
                    findViewById(R.id.profile_edit_button).setVisibility(View.VISIBLE);
                    findViewById(R.id.profile_edit_button).setOnClickListener(this);
                }
                findViewById(R.id.restrict_account_layout).setVisibility(View.GONE);
                // The restricted-account notice is shown when any badge's type matches the
                // ops_restrict string; it stays hidden otherwise.
                if (m_profile.getBadges() != null) {
                    for (int i = 0; i < m_profile.getBadges().length; i++) {
                        if (m_profile.getBadges()[i].type.equals(getResources().getString(R.string.ops_restrict))) {
                            findViewById(R.id.restrict_account_layout).setVisibility(View.VISIBLE);
                        }
                    }
                }
                updateProfileInformation();
                // Loads more items when the bottom of the screen reaches the bottom of the current
                // tab's list. The screen height plus scrollY approximates the viewport bottom: a
                // 1920px screen scrolled by 800 gives 2720, which is at least a 2700px list, so
                // more items are requested. Fragments whose list or grid is not yet created are
                // skipped.
                mNestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
                        int currentHeight = screenHeight + scrollY;
                        if (mViewPager.getCurrentItem() == 0) {
                            if (mUserReviewsFragment == null || mUserReviewsFragment.getListView() == null) {
                                return;
                            } else if (currentHeight >= mUserReviewsFragment.getListView().getHeight()) {
                                mUserReviewsFragment.loadNewItems();
                            }
                        } else {
                            if (mUserImageGalleryFragment == null || mUserImageGalleryFragment.getGridView() == null) {
                                return;
                            }
                            int maxHeight = mUserImageGalleryFragment.getGridView().getHeight();
                            if (currentHeight >= maxHeight) {
                                mUserImageGalleryFragment.loadNewItems();
                            }
                        }
                    }
                });
            }

            if (((mUserReviewsFragment != null) || (mUserImageGalleryFragment != null))
                    && (mUserReviewsFragment.isDetached() || mUserImageGalleryFragment.isDetached())) {
                updateProfileViewPager();
            } else {
                createProfileViewPager();
            }

            // params[0] is true only after sign-in or sign-up from this screen (see
            // onSessionChanged); null params skip the upload.
            if (params != null && (boolean) params[0]) {
                uploadLocalReviews();
            }
        }
    }

    /**
     * Fetches the user's own collections (role "O"), sorted by the saved setting. Null or
     * "activity" sorts by activity descending; "a-z" and "z-a" sort by name ascending or
     * descending; any other value keeps the task's defaults.
     */
    private void runTaskMyBookRequest(Object... params) {
        FavoriteCategory[] categories = null;
        int allCategoriesCount = 0;

        String sort = Data.userSettings().mybookCollectionsSort().get();

        try {
            MyBookCollectionsGetTask cgt = new MyBookCollectionsGetTask(this);
            cgt.setRoles("O");
            if (sort == null || "activity".equals(sort)) {
                cgt.setSort("activity");
                cgt.setOrder("desc");
            } else if ("a-z".equals(sort)) {
                cgt.setSort("name");
                cgt.setOrder("asc");
            } else if ("z-a".equals(sort)) {
                cgt.setSort("name");
                cgt.setOrder("desc");
            }
            cgt.setCacheFile(new File(getExternalCacheDir(), "mybook_collections"));
            JSONObject json = cgt.execute();

            JSONArray collections = json.getJSONArray("collections");
            categories = FavoriteCategory.parseArray(collections);
            // The coupons collection is removed, because coupons have their own section on this
            // screen.
            categories = removeCouponsCategory(categories);

            allCategoriesCount = json.optInt("total_count");
            // Five or more collections may trigger the rate-the-app dialog (task 7) when
            // RateMeDialogUtil allows it.
            if (allCategoriesCount >= 5) {
                if (RateMeDialogUtil.showRateMeDialog()) {
                    execBG(7);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs even after a failure, which stores a count of 0 and null collections in the
            // session.
            Data.appSettings().allFavoriteBusinessCount().set(allCategoriesCount);
            Data.myBookSession().setCollections(categories);
        }
    }

    /**
     * Returns the input array itself when no "coupons" entry is found, and a new shorter array
     * otherwise. A null input throws, and the caller catches it.
     */
    private FavoriteCategory[] removeCouponsCategory(FavoriteCategory[] categories) {
        List<FavoriteCategory> list = new ArrayList<FavoriteCategory>();
        for (FavoriteCategory category : categories) {
            if (!"coupons".equals(category.code)) {
                list.add(category);
            }
        }
        if (categories.length != list.size()) {
            categories = new FavoriteCategory[list.size()];
            list.toArray(categories);
        }
        return categories;
    }

    private void runTaskRatemePopup(Object... params) {
        DialogTask dt = new DialogTask(this);
        // Does nothing when a dialog is already in the foreground.
        if (dt.isDialogInForeground()) {
            return;
        }
        try {
            dt.setDialog(RateTheAppDialog.class);
            int clickId = dt.execute();
            // The positive button opens the store listing; the negative button records a refusal.
            // Any other result, such as the dialog being dismissed, is recorded as "may rate
            // later".
            if (clickId == DialogInterface.BUTTON_POSITIVE) {
                startActivity(BuildUtil.getStoreIntent(this, getPackageName()));
                Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionRatedTheApp, false, false);
            } else if (clickId == DialogInterface.BUTTON_NEGATIVE) {
                Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionRefusedToRate, false, false);
            } else {
                Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionMayRateLater, false, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the same bundle keys as createProfileViewPager, but hands them to the existing
     * fragments and then refreshes both tab counts. Both fragment fields must be set.
     */
    private void updateProfileViewPager() {
        Bundle bundle = new Bundle();
        if (m_profile != null) {
            bundle.putString("user_profile_id", m_profile.userId);
            bundle.putParcelable("user_profile", m_profile);
        }
        bundle.putBoolean("is_private_profile", m_isMyProfile);
        bundle.putInt("total_reviews", mReviewsTotal);
        bundle.putInt("total_helpful_votes", m_helpfulVotesTotal);
        bundle.putInt("total_photos", mImagesTotal);

        mUserReviewsFragment.updateBundleData(bundle);
        onReviewsCountChanged(mReviewsTotal);

        mUserImageGalleryFragment.updateBundleData(bundle);
        onGalleryCountChanged(mImagesTotal);
    }

    /**
     * Creates the reviews and gallery fragments with the same argument bundle. The order they are
     * added in, reviews first and photos second, sets the tab indexes used throughout the screen.
     */
    private void createProfileViewPager() {
        Bundle bundle = new Bundle();
        if (m_profile != null) {
            bundle.putString("user_profile_id", m_profile.userId);
            bundle.putParcelable("user_profile", m_profile);
        }
        bundle.putBoolean("is_private_profile", m_isMyProfile);
        bundle.putInt("total_reviews", mReviewsTotal);
        bundle.putInt("total_helpful_votes", m_helpfulVotesTotal);
        bundle.putInt("total_photos", mImagesTotal);

        List<Fragment> lFragments = new ArrayList<Fragment>();
        UserImageGalleryFragment userImageGalleryFragment = new UserImageGalleryFragment();
        UserReviewsFragment userReviewsFragment = new UserReviewsFragment();

        userImageGalleryFragment.getArguments().putAll(bundle);
        userReviewsFragment.getArguments().putAll(bundle);

        // Kept so the scroll listener, session changes and updateProfileViewPager can reach the
        // fragments.
        mUserReviewsFragment = userReviewsFragment;
        mUserImageGalleryFragment = userImageGalleryFragment;

        lFragments.add(userReviewsFragment);
        lFragments.add(userImageGalleryFragment);

        FragmentManager lFragmentManager = getSupportFragmentManager();
        UserProfileFragmentPagerAdapter userProfileFragmentPagerAdapter = new UserProfileFragmentPagerAdapter(lFragmentManager, lFragments, getResources());
        mViewPager.setAdapter(userProfileFragmentPagerAdapter);

        // The list is created before setCustomTabView, so the configure callback for each tab
        // fills it in page order.
        mCustomTabViewArray = new ArrayList<View>();

        mSlidingTabLayout.setCustomTabView(R.layout.sliding_tab_item, 0, true, new SlidingTabLayout.CustomTabConfigure() {
            @Override
            public void configureTabData(View tabView, int tabPosition) {
                setCustomTabData(tabView, tabPosition);
            }
        });
        // Tabs share the width equally; the page change listener both logs and restyles.
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setOnPageChangeListener(getViewPagerPageChangeListener());

        // The selected tab, taken from the intent or the saved state, is applied only if such a
        // tab exists, and defaults to reviews.
        if (m_selectedTab < lFragments.size()) {
            mViewPager.setCurrentItem(m_selectedTab);
            mViewPager.shrinkPageToContent(m_selectedTab);
        }
    }

    /**
     * Records the tab view, styles it as selected or not against the pager's current item, and
     * sets its icon, title and count. The reviews count comes from local storage when there is no
     * profile; the photos count is 0 in that case.
     */
    private void setCustomTabData(View tabView, int tabPosition) {
        if (mCustomTabViewArray != null) {
            mCustomTabViewArray.add(tabView);
        }

        if (tabPosition == mViewPager.getCurrentItem()) {
            tabView.findViewById(R.id.sldn_tab_item_white_bg_top).setBackgroundColor(Color.parseColor("#ffffff"));
            tabView.findViewById(R.id.sldn_tab_item_white_bg_bottom).setVisibility(View.VISIBLE);
            tabView.findViewById(R.id.sldn_tab_item_bottom_line).setVisibility(View.GONE);
            tabView.findViewById(R.id.sldn_tab_item_white_bg_divider_line).setBackgroundColor(Color.parseColor("#ffffff"));
        } else {
            tabView.findViewById(R.id.sldn_tab_item_white_bg_top).setBackgroundColor(Color.parseColor("#f8f8f8"));
            tabView.findViewById(R.id.sldn_tab_item_white_bg_bottom).setVisibility(View.INVISIBLE);
            tabView.findViewById(R.id.sldn_tab_item_white_bg_divider_line).setBackgroundColor(Color.parseColor("#e8e8e8"));
            tabView.findViewById(R.id.sldn_tab_item_bottom_line).setVisibility(View.GONE);
        }

        if (tabPosition == 0) {
            ((ImageView) tabView.findViewById(R.id.sldn_tab_item_left_icon)).setImageResource(R.drawable.coupon);
            TextView titleView = (TextView) tabView.findViewById(R.id.sldn_tab_item_title_textview);
            if (m_isMyProfile) {
                titleView.setText(getResources().getString(R.string.my_stuff_my_reviews_tab));
            } else {
                titleView.setText(getResources().getString(R.string.profile_reviews_tab));
            }

            TextView countView = (TextView) tabView.findViewById(R.id.sldn_tab_item_count_textview);
            if (m_profile == null) {
                // The singular form is used when the local count is exactly one, and the plural
                // for zero and larger counts.
                if (LocalStorageUtil.getInstance().getNumLocalReviews() <= 1 && LocalStorageUtil.getInstance().getNumLocalReviews() != 0) {
                    countView.setText(String.format("%d Review", LocalStorageUtil.getInstance().getNumLocalReviews()));
                } else {
                    countView.setText(String.format("%d Reviews", LocalStorageUtil.getInstance().getNumLocalReviews()));
                }
            } else {
                // The same wording rule applied to the profile's own review count.
                if (m_profile.reviewsCount <= 1 && m_profile.reviewsCount != 0) {
                    countView.setText(String.format("%d Review", m_profile.reviewsCount));
                } else {
                    countView.setText(String.format("%d Reviews", m_profile.reviewsCount));
                }
            }
        } else {
            ((ImageView) tabView.findViewById(R.id.sldn_tab_item_left_icon)).setImageResource(R.drawable.bat);
            TextView titleView = (TextView) tabView.findViewById(R.id.sldn_tab_item_title_textview);
            if (m_isMyProfile) {
                titleView.setText(getResources().getString(R.string.my_stuff_my_photos_tab));
            } else {
                titleView.setText(getResources().getString(R.string.profile_photos_tab));
            }

            TextView countView = (TextView) tabView.findViewById(R.id.sldn_tab_item_count_textview);
            if (m_profile == null) {
                countView.setText(String.format("%d Photos", 0));
            } else {
                // The same rule for photos: "1 Photo", and "0 Photos" or "3 Photos" otherwise.
                if (m_profile.imagesCount <= 1 && m_profile.imagesCount != 0) {
                    countView.setText(String.format("%d Photo", m_profile.imagesCount));
                } else {
                    countView.setText(String.format("%d Photos", m_profile.imagesCount));
                }
            }
        }
    }

    private String getTabTerm(int pos) {
        // Index 0 is the reviews tab; every other index is treated as photos.
        return pos == 0 ? "Review" : "Photo";
    }

    private void updateTabCount(View tabView, int count, int tab) {
        TextView countView = (TextView) tabView.findViewById(R.id.sldn_tab_item_count_textview);
        // Zero and counts above one take the plural; a count of 1 (or a negative one) takes the
        // singular. For example, 0 gives "0 Reviews", 1 gives "1 Review", and 3 on tab 1 gives "3
        // Photos".
        if (count == 0) {
            countView.setText(String.format("%d %ss", 0, getTabTerm(tab)));
        } else if (count > 1) {
            countView.setText(String.format("%d %ss", count, getTabTerm(tab)));
        } else {
            countView.setText(String.format("%d %s", count, getTabTerm(tab)));
        }
    }

    private void logReviewsTabCLick() {
        // Each click log sends one bundle to admsClick and one to ypcstClick; the codes are passed
        // as given.
        Bundle click1 = new Bundle();
        click1.putString("prop6", "1074");
        click1.putString("eVar6", "1074");
        click1.putString("prop26", "account_mystuff_myreviews");
        click1.putString("prop73", m_isMyProfile ? "private" : "public");
        click1.putString("prop8", "account_mystuff");
        click1.putString("eVar8", "account_mystuff");
        Log.admsClick(this, click1);

        Bundle click = new Bundle();
        click.putString("linkType", "1074");
        Log.ypcstClick(this, click);
    }

    private void logPhotosTabClick() {
        // Same pair of click events as for the reviews tab, with the photos codes.
        Bundle click1 = new Bundle();
        click1.putString("eVar6", "1517");
        click1.putString("prop6", "1517");
        click1.putString("prop26", "account_mystuff_myphotos");
        click1.putString("prop73", m_isMyProfile ? "private" : "public");
        click1.putString("prop8", "account_mystuff");
        click1.putString("eVar8", "account_mystuff");
        Log.admsClick(this, click1);

        Bundle click = new Bundle();
        click.putString("linkType", "1517");
        Log.ypcstClick(this, click);
    }

    private void logClickSignIn() {
        // Logged after the sign-in screen has been started.
        Bundle adms = new Bundle();
        adms.putString("eVar6", "164");
        adms.putString("prop6", "164");
        adms.putString("prop8", "account_mystuff");
        adms.putString("eVar8", "account_mystuff");
        Log.admsClick(this, adms);

        Bundle ypcst = new Bundle();
        ypcst.putString("linkType", "164");
        Log.ypcstClick(this, ypcst);
    }

    private void logClickSignUp() {
        Bundle adms = new Bundle();
        adms.putString("eVar6", "2540");
        adms.putString("prop6", "2540");
        adms.putString("prop8", "account_mystuff");
        adms.putString("eVar8", "account_mystuff");
        Log.admsClick(this, adms);

        Bundle ypcst = new Bundle();
        ypcst.putString("linkType", "2540");
        Log.ypcstClick(this, ypcst);
    }

    private void logClickMyBook() {
        Bundle adms = new Bundle();
        adms.putString("eVar6", "490");
        adms.putString("prop6", "490");
        adms.putString("prop8", "account_mystuff");
        adms.putString("eVar8", "account_mystuff");
        Log.admsClick(this, adms);

        Bundle ypcst = new Bundle();
        // This click alone also sends a "moi" value.
        ypcst.putString("moi", "117");
        ypcst.putString("linkType", "490");
        Log.ypcstClick(this, ypcst);
    }

    private void logSettingClick() {
        // Shared by the settings and sign-out toolbar buttons.
        Bundle adms = new Bundle();
        adms.putString("eVar6", "400");
        adms.putString("prop6", "400");
        adms.putString("prop8", "account_mystuff");
        adms.putString("eVar8","account_mystuff");
        Log.admsClick(this, adms);

        Bundle ypcst = new Bundle();
        ypcst.putString("linkType", "400");
        Log.ypcstClick(this, ypcst);
    }

    /**
     * Interface Refresh UI When session changes.
     */
    @Override
    public void onSessionChanged(Session session, String property) {
        // not my profile, ignore other modifications.
        if (!m_isMyProfile) {
            return;
        }

        // On a change to the user, a signed-in user's profile is adopted. The totals are recounted
        // and both fragments reset unless an edit is in progress. The avatar adds a photo only
        // when a new profile object arrives, so repeated notices for the same object do not add it
        // again. The render uses the sign-up flag, which is then cleared.
        if (AppSession.USER.equals(property)) {
            User user = Data.appSession().getUser();
            if (user != null && user.isSignedInToYP()) {
                UserProfile previousProfile = m_profile;
                m_profile = user.profile;
                if (m_profile != null) {
                    if (!mProfileEditInitiated) {
                        mReviewsTotal = m_profile.reviewsCount;
                        if (m_profile != previousProfile && m_profile.avatarUrl != null && !m_profile.avatarUrl.contains("https://graph.facebook.com")) {
                            m_profile.imagesCount += 1;
                        }
                        mImagesTotal = m_profile.imagesCount;
                        if (mUserReviewsFragment != null) {
                            mUserReviewsFragment.resetData();
                        }

                        if (mUserImageGalleryFragment != null) {
                            mUserImageGalleryFragment.resetData();
                        }
                    }
                    execUI(2, mSignUpProcessTriggeredInMyStuff);
                    mSignUpProcessTriggeredInMyStuff = false;
                    // Collections are fetched again after each user change, whether the user
                    // signed in or out.
                    execBG(5);
                }
            } else {
                // Signing out clears the profile and every total, renders the signed-out layout,
                // empties the MyBook session, and resets both fragments.
                m_profile = null;
                mReviewsTotal = 0;
                mImagesTotal = 0;
                mRecentBusinesses = null;
                mMybookBusinesses = 0;
                mUserCoupons = 0;
                execUI(2, false);
                Data.myBookSession().clear();
                execBG(5);
                if (mUserReviewsFragment != null) {
                    mUserReviewsFragment.resetData();
                }

                if (mUserImageGalleryFragment != null) {
                    mUserImageGalleryFragment.resetData();
                }
            }
        } else {
            // A change to MyBook collections only renders the MyBook block again.
            if (session instanceof MyBookSession && "collections".equals(property)) {
                execUI(6);
            }
        }
    }

    private void exit() {
        // Reached when task 1 gets no profile back.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onReviewsCountChanged(int count) {
        // Index 0 is the reviews tab; the label is updated only once the tabs have been created.
        if (mCustomTabViewArray != null) {
            updateTabCount(mCustomTabViewArray.get(0), count, 0);
        }
        mReviewsTotal = count;
        recheckUi();
    }

    @Override
    public void onGalleryCountChanged(int count) {
        if (mCustomTabViewArray != null) {
            // Index 1 is the photos tab.
            updateTabCount(mCustomTabViewArray.get(1), count, 1);
        }
        mImagesTotal = count;
        recheckUi();
    }

    /**
     * Shows the profile content when at least one of reviews, images, recent MyBook businesses or
     * coupon rows exists, and the empty state otherwise. For example, 0 reviews, 0 images and no
     * recents with a coupon list of 2 rows still shows the content. Coupons are counted from the
     * adapter, so a list not yet set counts as none.
     */
    private void recheckUi() {
        boolean reviews = (mReviewsTotal > 0);
        boolean mybook = mRecentBusinesses == null ? false : (mRecentBusinesses.length > 0);
        boolean images = (mImagesTotal > 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        CouponAdapter couponAdapter = adapter instanceof CouponAdapter ? (CouponAdapter) adapter : null;
        boolean coupons = couponAdapter == null ? false : (couponAdapter.getItemCount() > 0);

        if (mybook || reviews || coupons || images) {
            makeViewPagerVisible();
        } else {
            justShowEmptyState();
        }
    }

    /**
     * Content state: profile rows and top layout shown, empty-state layout hidden.
     */
    private void makeViewPagerVisible() {
        findViewById(R.id.rowlayout_user_profile).setVisibility(View.VISIBLE);
        findViewById(R.id.content_layout).setVisibility(View.GONE);
        findViewById(R.id.top_layout).setVisibility(View.VISIBLE);
    }

    private void justShowEmptyState() {
        //NO SESSION, NO Storage, No Content
        findViewById(R.id.top_layout).setVisibility(View.GONE);
        findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.rowlayout_user_profile).setVisibility(View.GONE);
    }

    /**
     * Receives the local MyBook broadcasts registered in onCreate, onResume and
     * updateBroadcastListeners, and turns them into background tasks.
     */
    private class UserProfileBroadcastReceiver extends BroadcastReceiver {
        /**
         * MYBOOK_CHANGED reloads both MyBook data and collections and narrows the filter again.
         * Business changes do the same reloads. A coupon added or removed reloads coupons only.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.pelnonix.android.MYBOOK_CHANGED":
                    // Narrows the filter back to the four actions first, so one category visit
                    // causes at most one MYBOOK_CHANGED reload.
                    updateBroadcastListeners(false);
                    execBG(3);
                    execBG(5);
                    break;

                case "com.pelnonix.android.MYBOOK_BUSINESS_ADDED":
                case "com.pelnonix.android.MYBOOK_BUSINESS_REMOVED":
                    //Added or Removed from collection Sync Collections
                    execBG(5);
                    execBG(3);
                    break;

                case "com.pelnonix.android.MYBOOK_COUPON_ADDED":
                case "com.pelnonix.android.MYBOOK_COUPON_REMOVED":
                    //Coupon added or removed, reload coupons
                    execBG(8);
                    break;

                default:
                    break;
            }
        }
    }

}
