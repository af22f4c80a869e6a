/*
 * Shows one user's profile screen, either the signed-in user's own ("private") or another user's
 * ("public"), as chosen by the launching intent. onCreate works out whose profile to show, and
 * each onResume fetches it again with execBG(TASK_USER_PROFILE). The fetch result is drawn by
 * runTaskUpdateProfileUI, either queued with execUI or, for the signed-in user, reached through
 * onSessionChanged. Drawing fills the header, badges, location and attribute text, then rebuilds a
 * two-page pager (reviews, then photos). m_selectedTab is shared by the pager listener, the
 * settings and menu logging, and saved state, so 0 always means reviews and 1 photos.
 */
package com.pelnonix.android.ypmobile.userprofile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.pelnonix.android.net.VolleyRequestQueue;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPMenuActivity;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.UserPTAAttribute;
import com.pelnonix.android.ypmobile.data.UserProfile;
import com.pelnonix.android.ypmobile.data.session.AppSession;
import com.pelnonix.android.ypmobile.dialog.AboutVerifyAccountDialog;
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen;
import com.pelnonix.android.ypmobile.intent.PTAAdditionalInfoIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.me.UserProfileFragmentPagerAdapter;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.UserProfileTask;
import com.pelnonix.android.ypmobile.util.PhotoUtil;
import com.pelnonix.android.ypmobile.view.CircularNetworkImageView;
import com.pelnonix.android.ypmobile.view.SlidingTabLayout;
import com.pelnonix.android.ypmobile.view.YPViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives clicks on the settings and about-verify views, and session changes while between
 * onResume and onDestroy.
 */
public class UserProfileActivity extends YPMenuActivity implements View.OnClickListener, Session.Listener {
    private Context mContext = this;
    private SlidingTabLayout mSlidingTabLayout;
    private UserProfileFragmentPagerAdapter mUserProfileFragmentPagerAdapter;
    private YPViewPager mViewPager;
    /**
     * Pager page index: 0 is the reviews fragment and 1 the photo gallery, matching the order in
     * updateProfileViewPager.
     */
    private int m_selectedTab = 0; // review = 0
    private boolean m_isMyProfile;
    private String m_userId;
    private UserProfile m_profile;
    /**
     * Totals copied from the last fetched profile and handed to both pager fragments as arguments.
     */
    private int m_reviewsTotal = 0;
    private int m_helpfulVotesTotal = 0;
    private int m_imagesTotal = 0;
    private ImageLoader mNetworkImageLoader;
    private boolean isMenuDisabled = false;
    /**
     * Set true at the end of a successful onCreate and cleared once the header has been drawn.
     */
    private boolean mProfileViewOnEntry = false;
    /**
     * Set by onSessionChanged before a redraw and cleared by runTaskUpdateProfileUI.
     */
    private boolean mShowProfileUpdateConfirmation = false;
    /**
     * Task ids handled by runTask; callers pass them to execBG or execUI.
     */
    public static final int TASK_FINISH_ACTIVITY = 0;
    private static final int TASK_USER_PROFILE = 1;
    public static final int TASK_UPDATE_PROFILE_UI = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.up_userprofileactivity);
        this.mNetworkImageLoader = VolleyRequestQueue.getInstance(this).getImageLoader();
        Bundle logParams = new Bundle();

        // The intent must carry "profileType" of "public" or "private"; any other value leaves
        // m_userId null, so the screen exits below.
        String profileType = getIntent().getStringExtra("profileType");
        if (profileType.equalsIgnoreCase("public")) {
            m_isMyProfile = false;
            // A public profile may arrive as a full parcel or only as a user id; either way
            // m_userId ends up set for the fetch in onResume.
            m_profile = getIntent().getParcelableExtra("profile");
            if (m_profile == null) {
                m_userId = getIntent().getStringExtra("userId");
            } else {
                m_userId = m_profile.userId;
            }
            // Public profiles hide the side menu and get a toolbar back button in onResume
            // instead.
            isMenuDisabled = true;
            logParams.putString("prop73", "public");
        } else if (profileType.equalsIgnoreCase("private")) {
            m_isMyProfile = true;
            User user = Data.appSession().getUser();
            // Without a signed-in user there is no own profile to show, so the activity leaves
            // before any view setup.
            if (user == null) {
                exit();
                return;
            }
            m_profile = user.profile;
            m_userId = m_profile.userId;
            isMenuDisabled = false;
            View settingsButton = findViewById(R.id.settings_button);
            settingsButton.setVisibility(View.VISIBLE);
            logParams.putString("prop73", "private");
        }
        Log.admsClick(this, logParams);
        // Reached when a public launch gave neither a profile nor a user id.
        if (m_userId == null) {
            exit();
        } else {
            View rootView = getWindow().getDecorView();
            // Attaches the logging click listener to every clickable view under the window's root.
            ViewUtil.addOnClickListeners(rootView, LogClickListener.get(this));

            mViewPager = (YPViewPager) findViewById(R.id.pager);
            mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.pager_header);
            // Tab indicator drawn black and tab dividers hidden, for every tab position.
            mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

                @Override
                public int getIndicatorColor(int position) {
                    return Color.BLACK;
                }

                @Override
                public int getDividerColor(int position) {
                    return Color.TRANSPARENT;
                }

            });
            mProfileViewOnEntry = true;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the tab index written by onSaveInstanceState; updateProfileViewPager later
            // replaces it with the intent's "selectedTab" extra.
            m_selectedTab = savedInstanceState.getInt("selectedTab");
        }
    }

    /**
     * Shows the unverified-account warning only on the user's own profile while the session user
     * is not verified, and hides it otherwise. The text names what the user has posted (reviews,
     * photos or both) and inserts the account email, shown in bold.
     */
    private void setupLocalReviewWarning() {
        User user = Data.appSession().getUser();
        LinearLayout warningBox = (LinearLayout) findViewById(R.id.profile_warning_layout);
        if (user != null && !user.profile.verified && m_isMyProfile) {
            warningBox.setVisibility(View.VISIBLE);
            TextView vw = ((TextView) warningBox.findViewById(R.id.profile_warning_text));
            String text = null;
            // The caller runs this only when reviewsCount or imagesCount is above zero, so one of
            // these three branches always picks a text.
            if (m_profile.reviewsCount > 0 && m_profile.imagesCount > 0) {
                text = getResources().getString(R.string.up_account_inactive_reviews_and_photos_warning);
            } else if (m_profile.imagesCount > 0) {
                text = getResources().getString(R.string.up_account_inactive_photos_warning);
            } else if (m_profile.reviewsCount > 0) {
                text = getResources().getString(R.string.up_account_inactive_reviews_warning);
            }
            String warning = String.format(text, user.profile.email);
            SpannableStringBuilder warningMessage = new SpannableStringBuilder(warning);
            // bold from the format placeholder to the end
            warningMessage.setSpan(new StyleSpan(Typeface.BOLD), text.length() - 2, warning.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            vw.setText(warningMessage);
            // On this screen the warning offers only the explanation link; the link's click
            // reaches showDialogAboutVerifyAccount through onClick.
            warningBox.findViewById(R.id.verify_account).setVisibility(View.GONE);
            warningBox.findViewById(R.id.about_verify_account).setVisibility(View.VISIBLE);
        } else {
            warningBox.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with removeListener in onDestroy.
        Data.appSession().addListener(this);
        Toolbar toolbar = getActionBarToolbar();
        // Update current toolbar log screen to profile for appropriate click
        // events
        toolbar.setTag(R.id.log_tag_current_screen, ToolbarLogScreen.PROFILE);
        toolbar.setTitle(getString(R.string.menu_item_profile));
        if (isMenuDisabled) {
            enableToolbarBackButton();
        }
        // Hidden until the freshly fetched profile decides whether it is needed.
        findViewById(R.id.profile_warning_layout).setVisibility(View.GONE);
        // The profile is fetched again on every resume, so edits made on other screens show up on
        // return.
        execBG(TASK_USER_PROFILE, m_userId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops onSessionChanged from reaching this activity once it is destroyed.
        Data.appSession().removeListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is the profile editor started in onClickSettings; a successful edit
        // triggers a fresh fetch.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            execBG(TASK_USER_PROFILE, m_profile.userId);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // save the selected profile tab
        savedInstanceState.putInt("selectedTab", m_selectedTab);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.settings_button:
            onClickSettings(view);
            break;
        case R.id.about_verify_account:
            showDialogAboutVerifyAccount();
            break;
        }
    }

    private void showDialogAboutVerifyAccount() {
        FragmentManager fm = getSupportFragmentManager();
        AboutVerifyAccountDialog dlg = new AboutVerifyAccountDialog();
        dlg.show(fm, "fragment_login_info_screen");
    }

    @Override
    public void onMenuOpened(boolean menuOpened) {
        super.onMenuOpened(menuOpened);
        // Only the opening of the menu is logged, tagged with the tab currently shown.
        if (menuOpened) {
            switch (m_selectedTab) {
            case 0:
                Bundle account_profile_review = new Bundle();
                account_profile_review.putString("prop6", "395");
                account_profile_review.putString("eVar6", "395");
                account_profile_review.putString("prop8", "account_profile_review");
                account_profile_review.putString("eVar8", "account_profile_review");
                Log.admsClick(this, account_profile_review);
                break;
            case 1:
                Bundle account_profile_photo = new Bundle();
                account_profile_photo.putString("prop6", "395");
                account_profile_photo.putString("eVar6", "395");
                account_profile_photo.putString("prop8", "account_profile_photo");
                account_profile_photo.putString("eVar8", "account_profile_photo");
                Log.admsClick(this, account_profile_photo);
                break;
            }
        }
    }

    /**
     * Opens the profile editor for the current profile and logs the click against the current tab.
     * The result returns in onActivityResult under request code 2.
     */
    private void onClickSettings(View view) {
    	PTAAdditionalInfoIntent msgIntent = new PTAAdditionalInfoIntent(this);
    	msgIntent.setProfileEdit(true);
    	msgIntent.setUserProfile(m_profile);
        startActivityForResult(msgIntent, 2);
    	switch (m_selectedTab) {
        case 0:
            Bundle account_profile_review = new Bundle();
            account_profile_review.putString("prop6", "479");
            account_profile_review.putString("eVar6", "479");
            account_profile_review.putString("prop8", "account_profile_review");
            account_profile_review.putString("eVar8", "account_profile_review");
            Log.admsClick(this, account_profile_review);
            break;
        case 1:
            Bundle account_profile_photo = new Bundle();
            account_profile_photo.putString("prop6", "479");
            account_profile_photo.putString("eVar6", "479");
            account_profile_photo.putString("prop8", "account_profile_photo");
            account_profile_photo.putString("eVar8", "account_profile_photo");
            Log.admsClick(this, account_profile_photo);
            break;
        }

    }

    /**
     * Builds the listener that records the newly selected page in m_selectedTab and logs a page
     * view tagged public or private.
     */
    private ViewPager.OnPageChangeListener getViewPagerPageChangeListener() {
        ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {
                m_selectedTab = pos;
                Bundle logParams = new Bundle();
                switch (pos) {
                    case 0:
                        logParams.putString("pageName", "account_profile_review");
                        logReviewsTabCLick();
                        break;
                    // Page 1 falls through into default, which only breaks; other positions log a
                    // page view without a page name.
                    case 1:
                        logParams.putString("pageName", "account_profile_photo");
                        logPhotosTabClick();
                    default:
                        break;
                }
                if (m_isMyProfile) {
                    logParams.putString("prop73", "private");
                } else {
                    logParams.putString("prop73", "public");
                }
                Log.admsPageView(mContext, logParams);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        return listener;
    }

    @Override
    public void runTask(int taskId, Object... params) {
        // Exceptions from any task are printed and swallowed, so a failing step leaves the screen
        // as it was.
        try {
            switch (taskId) {
                case TASK_FINISH_ACTIVITY:
                    runTaskFinishActivity();
                    break;
                case TASK_USER_PROFILE:
                    runTaskUserProfile(params);
                    break;
                case TASK_UPDATE_PROFILE_UI:
                    runTaskUpdateProfileUI();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void runTaskFinishActivity() {
        finish();
    }

    private void runTaskUserProfile(Object... params) {
        // params[0] is the user id passed alongside TASK_USER_PROFILE.
        final String userId = (String) params[0];
        UserProfileTask req = new UserProfileTask(this);
        req.setUserId(userId);
        // Only the own-profile request carries the session access token; public fetches send just
        // the user id.
        if (m_isMyProfile) {
            req.setAccessToken(Data.appSession().getUser().accessToken);
        }
        try {
            m_profile = req.execute();
            if (m_profile != null) {
                // Kept apart from m_profile so they can be handed to the pager fragments.
                m_reviewsTotal = m_profile.reviewsCount; // for the tab
                m_imagesTotal = m_profile.imagesCount;
                m_helpfulVotesTotal = m_profile.totalHelpfulVotes;

                // update the local cached user profile
                User user = Data.appSession().getUser();
                // When the fetched profile is the signed-in user's, the cached session copy is
                // replaced and saved. In that branch no UI task is queued here; for a private
                // profile the redraw comes through onSessionChanged on a USER change. Other users'
                // profiles are drawn directly.
                if (user != null && user.profile.userId.equals(m_profile.userId)) {
                    user.profile = m_profile;
                    user.update();
                } else {
                    execUI(TASK_UPDATE_PROFILE_UI);
                }
            } else {
                // A null result means nothing can be shown, so the screen is left.
                exit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void runTaskUpdateProfileUI() {
        // header
        CircularNetworkImageView bigProfDrawable = ((CircularNetworkImageView) findViewById(R.id.profile_big_image));

        // Color and icon are derived from the user id, used only when there is no avatar URL.
        int bgcolor = PhotoUtil.getAvatarBackgroundColor(mContext, m_profile.userId);
        int fgimgid = PhotoUtil.getAvatarIcon(mContext, m_profile.userId);
        if (m_profile.avatarUrl != null) {
            bigProfDrawable.setImageUrl(m_profile.avatarUrl, mNetworkImageLoader);
        } else {
            bigProfDrawable.setBackgroundColor(getResources().getColor(bgcolor));
            bigProfDrawable.setLocalDrawableResource(fgimgid);
        }
        // The warning is only considered when the user has reviews or photos; otherwise it stays
        // hidden as set in onResume.
        if (m_profile.reviewsCount > 0 || m_profile.imagesCount > 0) {
            setupLocalReviewWarning();
        }
        // badges
        if (m_profile.getBadges() != null) {
            // Each badge sets both badge views, so the last badge in the array decides. Example:
            // [elite, other] ends with both hidden.
            for (int j = 0; j < m_profile.getBadges().length; j++) {
                if (m_profile.getBadges()[j].type.equals(getResources().getString(R.string.up_badge_key_elite))) {
                    ((ImageView) findViewById(R.id.badge_elite)).setVisibility(View.VISIBLE);
                    findViewById(R.id.badge_eyp).setVisibility(View.GONE);
                } else if (m_profile.getBadges()[j].type.equals(getResources().getString(R.string.up_badge_key_yp))) {
                    findViewById(R.id.badge_eyp).setVisibility(View.VISIBLE);
                    findViewById(R.id.badge_elite).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.badge_eyp).setVisibility(View.GONE);
                    findViewById(R.id.badge_elite).setVisibility(View.GONE);
                }
            }
        }
        // displayname
        if (!TextUtils.isEmpty(m_profile.displayName)) {
        	String userName = m_profile.displayName;
        	// Only the first character is upper-cased, so "bob smith" shows as "Bob smith".
        	String upperCaseUserName = userName.substring(0, 1).toUpperCase() + userName.substring(1);
            ((TextView) findViewById(R.id.username)).setText(upperCaseUserName);
        }
        // city,state
        TextView cityState = (TextView) findViewById(R.id.city_state);
        TextView userAttributes = (TextView) findViewById(R.id.user_attributes);
        // City and state are joined with a bare comma: "Austin" and "TX" give "Austin,TX", and
        // city alone gives "Austin,".
        StringBuilder locationBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(m_profile.city)) {
            locationBuilder.append(m_profile.city).append(",");
        }
        if (!TextUtils.isEmpty(m_profile.state)) {
            locationBuilder.append(m_profile.state);
        }

        String location = locationBuilder.toString();
        if (!TextUtils.isEmpty(location)) {
            cityState.setText(location);
            cityState.setVisibility(View.VISIBLE);
        } else {
            cityState.setVisibility(View.GONE);
        }
        // Stays null when there are no attributes, which hides the attribute line below.
        String userAttributesString = null;
        if (m_profile.ptaAttributes != null && m_profile.ptaAttributes.size() > 0) {
            StringBuilder userAttributesBuilder = new StringBuilder();
            for (UserPTAAttribute userAttribute : m_profile.ptaAttributes) {
                if (userAttribute.isChecked) {
                    String attributeName = userAttribute.name;
                    userAttributesBuilder.append(attributeName).append(", ");
                }
            }
            // Checked names are joined as "A, B, "; trim leaves "A, B," and the next check drops
            // the final comma, giving "A, B".
            userAttributesString = userAttributesBuilder.toString().trim();
            if ((userAttributesString.length() > 0) && (userAttributesString.charAt(userAttributesString.length() - 1) == ',')) {
                userAttributesString = userAttributesString.substring(0, userAttributesString.length() - 1);
            }
        }
        if (!TextUtils.isEmpty(userAttributesString)) {
            userAttributes.setText(userAttributesString);
            userAttributes.setVisibility(View.VISIBLE);
        } else {
            userAttributes.setVisibility(View.GONE);
        }

        // The pager is rebuilt on every redraw so the fragments receive the current totals and
        // profile.
        updateProfileViewPager();
        // Both flags are cleared only after a complete redraw.
        mShowProfileUpdateConfirmation = false;
        mProfileViewOnEntry = false;
    }

    private void updateProfileViewPager() {
        // Same arguments for both fragments: user id, private flag, the three totals and the
        // profile itself.
        Bundle fragmentData = new Bundle();
        fragmentData.putString("user_profile_id", m_profile.userId);
        fragmentData.putBoolean("is_private_profile", m_isMyProfile);
        fragmentData.putInt("total_reviews", m_reviewsTotal);
        fragmentData.putInt("total_helpful_votes", m_helpfulVotesTotal);
        fragmentData.putInt("total_photos", m_imagesTotal);
        fragmentData.putParcelable("user_profile", m_profile);

        // Reviews go in first and the gallery second, matching the 0 and 1 used in all tab
        // logging.
        List<Fragment> lFragments = new ArrayList<Fragment>();
        UserImageGalleryFragment userImageGalleryFragment = new UserImageGalleryFragment();
        UserReviewsFragment userReviewsFragment = new UserReviewsFragment();
        // Merged into each fragment's existing arguments bundle rather than replacing it.
        userImageGalleryFragment.getArguments().putAll(fragmentData);
        userReviewsFragment.getArguments().putAll(fragmentData);
        lFragments.add(userReviewsFragment);
        lFragments.add(userImageGalleryFragment);

        FragmentManager lFragmentManager = getSupportFragmentManager();
        // A new adapter each time discards the previous pages.
        mUserProfileFragmentPagerAdapter =
                new UserProfileFragmentPagerAdapter(lFragmentManager, lFragments, getResources());
        mViewPager.setAdapter(mUserProfileFragmentPagerAdapter);
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setOnPageChangeListener(getViewPagerPageChangeListener());
        // The intent extra decides the starting tab (default 0), replacing any restored or earlier
        // selection on each rebuild.
        m_selectedTab = getIntent().getIntExtra("selectedTab", 0);
        // Guards against an extra larger than the page count; negative values are not checked.
        if (m_selectedTab < lFragments.size()) {
            mViewPager.setCurrentItem(m_selectedTab);
        }
    }

    /**
     * Logs a reviews-tab selection as a click in both logs and as a page view.
     */
    private void logReviewsTabCLick() {
        Bundle account_profile_review = new Bundle();
        account_profile_review.putString("prop6", "1074");
        account_profile_review.putString("eVar6", "1074");
        account_profile_review.putString("prop8", "account_profile_review");
        account_profile_review.putString("eVar8", "account_profile_review");
        Log.admsClick(this, account_profile_review);

        Bundle reviewTabBundle = new Bundle();
        reviewTabBundle.putString("linkType", "1074");
        Log.ypcstClick(this, reviewTabBundle);

        Bundle fragmentBundle = new Bundle();
        fragmentBundle.putString("pageId", "740");
        Log.ypcstPageView(this, fragmentBundle);
    }

    /**
     * Same three log calls as the reviews tab, with the photo tab's codes.
     */
    private void logPhotosTabClick() {
        Bundle account_profile_photo = new Bundle();
        account_profile_photo.putString("prop6", "1517");
        account_profile_photo.putString("eVar6", "1517");
        account_profile_photo.putString("prop8", "account_profile_photo");
        account_profile_photo.putString("eVar8", "account_profile_photo");
        Log.admsClick(this, account_profile_photo);

        Bundle photoTabBundle = new Bundle();
        photoTabBundle.putString("linkType", "1517");
        Log.ypcstClick(this, photoTabBundle);

        Bundle fragmentBundle = new Bundle();
        fragmentBundle.putString("pageId", "739");
        Log.ypcstPageView(this, fragmentBundle);
    }

    /**
     * Reacts only on the own-profile screen and only to USER changes. A still signed-in user is
     * redrawn from the session copy; otherwise the screen closes with RESULT_CANCELED.
     */
    @Override
    public void onSessionChanged(Session session, String what) {
        if (m_isMyProfile) {
            if (AppSession.USER.equals(what)) {
                User user = Data.appSession().getUser();
                if (user != null && user.isSignedInToYP()) {
                    m_profile = user.profile;
                    mShowProfileUpdateConfirmation = true;
                    execUI(TASK_UPDATE_PROFILE_UI);
                } else {
                    setResult(RESULT_CANCELED);
                    execUI(TASK_FINISH_ACTIVITY);
                }
            }
        }
    }

    /**
     * Routes through onBackPressed so leaving behaves like the back key.
     */
    private void exit() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
