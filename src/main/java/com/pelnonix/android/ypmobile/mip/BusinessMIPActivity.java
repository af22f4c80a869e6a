/*
 * Shows the detail page for one business: address, hours, ratings, photo strip, reviews (as a
 * plain list or as two rating tabs), map, directions, similar businesses, featured collections, My
 * Book state and notes, and it sends taps on to other screens. Work is keyed by integer task ids:
 * execBG and execUI calls carry an id that runTask switches on, and ids it has no case for go to
 * super.runTask. Download methods write their results into the shared MIP session.
 * onSessionChanged turns the session keys it knows into UI task ids, and those tasks render that
 * part of the page. m_downloadingStatus is a bit set of pending downloads, and the session cache
 * survives this activity only when m_retainData has been set. A local broadcast receiver reacts to
 * photo, review, My Book and featured-collection events from other screens by refetching or
 * patching the shown data.
 */
package com.pelnonix.android.ypmobile.mip;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelnonix.android.libhelper.facebook.FacebookHelper;
import com.pelnonix.android.libhelper.google.GoogleHelper;
import com.pelnonix.android.libhelper.google.IGoogleLocationListener;
import com.pelnonix.android.libhelper.kahuna.KahunaLogging;
import com.pelnonix.android.task.DialogTask;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPBroadcast;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessCTA;
import com.pelnonix.android.ypmobile.data.BusinessNote;
import com.pelnonix.android.ypmobile.data.BusinessPhoto;
import com.pelnonix.android.ypmobile.data.Review;
import com.pelnonix.android.ypmobile.data.BusinessReviewsResult;
import com.pelnonix.android.ypmobile.data.BusinessSearchResult;
import com.pelnonix.android.ypmobile.data.CommunityEvent;
import com.pelnonix.android.ypmobile.data.CommunityEventsResult;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.DirectionsData;
import com.pelnonix.android.ypmobile.data.FeaturedCollection;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.MediaData;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.data.Promo;
import com.pelnonix.android.ypmobile.data.PromoRatingInfo;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.Uber;
import com.pelnonix.android.ypmobile.data.UberPriceEstimator;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.YPUserAction;
import com.pelnonix.android.ypmobile.data.session.MIPSession;
import com.pelnonix.android.ypmobile.dialog.PTAMipReviewSubmitedDialog;
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen;
import com.pelnonix.android.ypmobile.enums.ToolbarMenuItem;
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException;
import com.pelnonix.android.ypmobile.bpp.TAReviewsFragment;
import com.pelnonix.android.ypmobile.bpp.YPReviewsFragment;
import com.pelnonix.android.ypmobile.intent.BusinessDetailsIntent;
import com.pelnonix.android.ypmobile.intent.BusinessMIPIntent;
import com.pelnonix.android.ypmobile.intent.BusinessMIPMapIntent;
import com.pelnonix.android.ypmobile.intent.BusinessReviewsIntent;
import com.pelnonix.android.ypmobile.intent.BusinessSRPIntent;
import com.pelnonix.android.ypmobile.intent.CouponMIPIntent;
import com.pelnonix.android.ypmobile.intent.DirectionsIntent;
import com.pelnonix.android.ypmobile.intent.MenuIntent;
import com.pelnonix.android.ypmobile.intent.MyBookOrganizeIntent;
import com.pelnonix.android.ypmobile.intent.NotesIntent;
import com.pelnonix.android.ypmobile.intent.PhotoDetailIntent;
import com.pelnonix.android.ypmobile.intent.PhotoGalleryViewIntent;
import com.pelnonix.android.ypmobile.intent.PhotoUploadIntent;
import com.pelnonix.android.ypmobile.intent.ReviewDetailIntent;
import com.pelnonix.android.ypmobile.intent.SearchIntent;
import com.pelnonix.android.ypmobile.intent.ShowtimesIntent;
import com.pelnonix.android.ypmobile.intent.WebViewIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.MIPLogging;
import com.pelnonix.android.ypmobile.log.ToolbarLogging;
import com.pelnonix.android.ypmobile.task.BusinessAlsoClickedTask;
import com.pelnonix.android.ypmobile.task.BusinessDetailsTask;
import com.pelnonix.android.ypmobile.task.BusinessNearByTask;
import com.pelnonix.android.ypmobile.task.BusinessPhotosCountTask;
import com.pelnonix.android.ypmobile.task.BusinessPhotosTask;
import com.pelnonix.android.ypmobile.task.BusinessReviewsTask;
import com.pelnonix.android.ypmobile.task.DirectionsTask;
import com.pelnonix.android.ypmobile.task.ShortUrlTask;
import com.pelnonix.android.ypmobile.task.UberGetPriceDetailTask;
import com.pelnonix.android.ypmobile.task.YPCommunityEventsCheckinTask;
import com.pelnonix.android.ypmobile.task.YPCommunityEventsTask;
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookBusinessesAddTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookNotesGetTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookOrganizeGetTask;
import com.pelnonix.android.ypmobile.task.mybookfc.FeaturedCollectionsCarouselTask;
import com.pelnonix.android.ypmobile.util.AndroidPermissionManager;
import com.pelnonix.android.ypmobile.util.LogUtil;
import com.pelnonix.android.ypmobile.util.PopupScreenBase;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.view.BusinessListItem;
import com.pelnonix.android.ypmobile.view.FCCarousel;
import com.pelnonix.android.ypmobile.view.GestureDetectorHandler;
import com.pelnonix.android.ypmobile.view.MIPAdBannerListItem;
import com.pelnonix.android.ypmobile.view.MIPSecondaryListItem;
import com.pelnonix.android.ypmobile.view.PhotoGridItem;
import com.pelnonix.android.ypmobile.view.ReviewListItem;
import com.pelnonix.android.ypmobile.view.SlidingTabLayout;
import com.pelnonix.android.ypmobile.view.WrapContentViewPager;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessMIPActivity extends BusinessMIPBaseActivity implements View.OnClickListener,
        GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, Session.Listener, PopupScreenBase.OnPopupRemovedListener,
        GestureDetectorHandler.Listener, OnMapReadyCallback, IGoogleLocationListener {

    /**
     * Edge length in dp of each square photo tile, converted to pixels by ViewUtil.convertDp in
     * getPhotoView; a cover photo tile is three tiles wide and one tile high.
     */
    private final int PHOTO_SIZE = 84;
    /**
     * Frame thickness passed with the tile size to PhotoGridItem.setLayout for every tile in the
     * photo strip.
     */
    private final int FRAME_SIZE = 2;

    /**
     * Stays null until onMapReady delivers the map, and setUpMapIfNeeded only asks for the map
     * while this is still null.
     */
    private GoogleMap m_map;

    /**
     * Holds either the also-clicked result or the nearby result; both write the same session
     * entry, and task 1048576 reads it back before setupMoreLikeThisContent renders up to three of
     * its businesses.
     */
    private BusinessSearchResult m_moreLikeThis;

    /**
     * Set by setupPhotosUrl to the photo tagged "cover". While it is non-null, addCoverPhoto puts
     * it at the front of mdPhotos, getViewTag shifts tile tags down by one, and the 360 and video
     * tiles move one slot to the right.
     */
    private BusinessPhoto m_coverPhoto;
    /**
     * Set to true once setupPhotosUrl places a photo tagged "profile" at the front of the strip.
     * It shifts the cover, 360 and video slot indexes by one, and nothing in this class sets it
     * back to false.
     */
    private boolean m_isProfileAdded = false;

    /**
     * Directions taken from the session by task 524288 or by onReCreated; they are shown only when
     * they were computed for this business's coordinates, and they are handed to the map screen
     * when the map is tapped.
     */
    private DirectionsData m_directions;

    /**
     * True when the page was opened from a deep link; setupDetailsContent then replaces the
     * session location with the business's own city, state, zip and coordinates.
     */
    private boolean m_launchedThroughDeepLink;
    /**
     * When true, an edited review's broadcast intent is passed back as this activity's result
     * through updateEditReviewData.
     */
    private boolean m_mipLaunchedFromVisitBusiness;

    /**
     * Bit set of pending downloads: 1 is details, 4 reviews, 8 directions and 0x80 My Book
     * categories; the UI tasks in runTask clear the matching bits when the data arrives. It is
     * saved in the instance state, and the value 1 alone marks a fresh downloadAll.
     */
    private int m_downloadingStatus;

    /**
     * Banner target returned by MIPAdBannerListItem.getBannerUrl; the banner gets a click listener
     * only when this is non-null, so onClick can read its text and url.
     */
    private BusinessCTA cta;
    /**
     * Search term from the launching intent; it is shown in the toolbar search box in place of the
     * business name and passed on to any similar business opened from this page.
     */
    private String m_what;
    /**
     * Listing id from the intent, or taken from the business's impression when absent; a non-empty
     * value from the intent also makes onCreate skip the saved-state restore.
     */
    private String m_listingId;
    private String m_impressionId;

    private BroadcastReceiver m_receiver;

    /**
     * One of "network", "no_results" or "misc" after downloadDetails fails; checkErrMsg then shows
     * the error panel, and the try-again button clears it and starts downloadAll again.
     */
    private String m_errMsg;

    /**
     * The reviews shown in the five review slots. It is refilled from the session result, replaced
     * by the list that comes back from the reviews screens, and passed to those screens when they
     * open.
     */
    private ArrayList<Review> m_reviews;

    /**
     * Set when the instance state is saved or a similar business is opened; onDestroy then keeps
     * the MIP session cache instead of clearing it, so a recreated page can rebuild from it.
     */
    private boolean m_retainData;

    /**
     * Notes shown under the business name; filled from the business's own notes the first time and
     * from runTaskNotesRequest after the notes or map screen returns.
     */
    private BusinessNote[] m_notes;

    /**
     * True once the My Book organize screen has been opened from this page; it is saved with the
     * instance state and changes which click events logADMSClick reports.
     */
    private boolean m_organizingMyBook;
    /**
     * Categories picked through request 2; onCreate makes sure this is never null before any
     * picker result can be added.
     */
    private ArrayList<FavoriteCategory> m_selectedCategories;
    /**
     * Counter that cancels automatic hiding of the My Book categories:
     * autoHideMyBookCategoriesDisplay hides them only when its captured value still equals this,
     * and each popup touch or removal counts it up.
     */
    private int m_organizingTimeoutFlag;

    /**
     * Number of notes shown in parentheses next to the first note's text.
     */
    private int m_notesCount;

    /**
     * Makes sure onDetailsDownloaded asks for reviews once per activity instance, even when
     * details arrive more than once.
     */
    private boolean m_downloadReviewRequestDone = false;

    /**
     * Static, so it is shared by all MIP pages; onCreate resets it so each new page sends its
     * tracking request (task 4000) at most once, either from the rating header or from the first
     * similar business with a rating.
     */
    private static boolean m_taTrackingPixelSent = false;

    /**
     * Set when the receiver hears that a review was written; setupReviewsContent then rebuilds the
     * rating header from the new review result and reuses the existing tab pager, and then clears
     * the flag.
     */
    private boolean newReviewAddedOnMIP = false;
    /**
     * Same role as newReviewAddedOnMIP, but for edited or deleted reviews.
     */
    private boolean reviewEditedOrDeleted = false;
    /**
     * Counts photo deletion broadcasts since the last photo screen result; onActivityResult reads
     * it to decide whether to refetch reviews and photos, then resets it to zero.
     */
    private int m_numPhotosDeleted = 0;

    private GoogleHelper mGoogleHelper;

    /**
     * Tab views in the order the tab layout configured them, so index 0 is the yp tab; updateYPTab
     * and onPageSelected use the index to find a tab.
     */
    private ArrayList<View> m_customTabViewArray;

    /**
     * Pager that holds the two review fragments; it must be assigned before the tab layout
     * configures its tabs, because setCustomTabData reads its current item.
     */
    private WrapContentViewPager m_viewPager;
    private Context mContext;

    /**
     * Restores the page from saved state or starts all downloads, and wires logging, broadcasts
     * and location callbacks. Saved state is used only when the intent has no listing id; with a
     * listing id the page always downloads fresh, even after recreation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yp_business_mip_activity);
        mContext = this;
        m_businessMIPPageName = "MIP_business_detail";
        // Reset for every new page so this page may send its tracking request once, even though
        // the field is shared by all pages.
        m_taTrackingPixelSent = false;
        m_numPhotosDeleted = 0;

        // Registered before any download starts, so every session write made by the download tasks
        // reaches onSessionChanged; onDestroy removes the listener.
        Data.mipSession().addListener(this);
        // Task 167772163 runs runTaskDownloadCommunityEvents, which stores the events that
        // showCheckInButton searches for this business's ypid.
        execBG(167772163);
        m_reviews = new ArrayList<>();

        m_what = getIntent().getStringExtra("searchTerm");
        m_listingId = getIntent().getStringExtra("listingId");

        // A saved bundle is only trusted when no listing id came with the intent; the counters and
        // flags saved by onSaveInstanceState are restored first, because onReCreated reads
        // m_organizingMyBook and m_showingMyBookCoachScreen.
        if (savedInstanceState != null && TextUtils.isEmpty(m_listingId)) {
            m_downloadingStatus = savedInstanceState.getInt("downloadingStatus");
            m_errMsg = savedInstanceState.getString("errMsg");
            m_organizingMyBook = savedInstanceState.getBoolean("organizingMyBook");
            m_selectedCategories = savedInstanceState.getParcelableArrayList("selectedCategories");
            m_organizingTimeoutFlag = savedInstanceState.getInt("organizingTimeoutFlag");
            m_showingMyBookCoachScreen = savedInstanceState.getBoolean("showingMyBookCoachScreen");

            onReCreated(savedInstanceState);
        } else {
            // Shows the spinner, marks the details bit as pending and queues the details download,
            // which then chains the other downloads.
            downloadAll();
        }

        m_launchedThroughDeepLink = getIntent().getBooleanExtra("isLaunchedThroughDeepLink", false);
        // if MIP is opened from visitBusiness, update the data of main screen
        m_mipLaunchedFromVisitBusiness = getIntent().getBooleanExtra("isLaunchedByVisitBusiness", false);

        // The bundle may not contain the list, and the fresh path never sets it, so an empty list
        // is made here before request 2 can add to it.
        if (m_selectedCategories == null) {
            m_selectedCategories = new ArrayList<>();
        }

        ViewUtil.adjustTextViewMargins(findViewById(R.id.layout_header_info_section));

        // Runs only when a business is already known at this point; in the restore path
        // onReCreated may have filled it from the session.
        if (m_business != null) {
            // facebook event log tracking
            String lHeadingCode = null;
            // Heading code for the event log is the business's own when present, otherwise its
            // impression's; when both are empty no event is logged.
            if (!TextUtils.isEmpty(m_business.headingCode)) {
                lHeadingCode = m_business.headingCode;
            } else if (m_business.impression != null) {
                lHeadingCode = m_business.impression.headingCode;
            }
            if (!TextUtils.isEmpty(lHeadingCode)) {
                FacebookHelper.getInstance(this).facebookEventLog(this, "MIP_Views", lHeadingCode);
            }
            // Kahuna view biz log tracking
            KahunaLogging.getInstance().viewBusiness(m_business, m_listingId);
        }

        // The receiver listens for photo, review, My Book and featured-collection broadcasts from
        // other screens and is unregistered in onDestroy.
        m_receiver = new MIPBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnonix.android.PHOTO_UPLOADED");
        filter.addAction("com.pelnonix.android.MULTIPLE_PHOTOS_UPLOADED");
        filter.addAction("com.pelnonix.android.PHOTO_DELETED");
        filter.addAction("com.pelnonix.android.PHOTO_CAPTION_UPDATED");
        filter.addAction("com.pelnonix.android.REVIEW_WRITTEN");
        filter.addAction("com.pelnonix.android.REVIEW_DELETED");
        filter.addAction("com.pelnonix.android.REVIEW_EDITED");
        filter.addAction("com.pelnonix.android.MYBOOK_BUSINESS_ADDED");
        filter.addAction("com.pelnonix.android.FEATURED_COLLECTION_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(m_receiver, filter);

        // Both extras default to -1, so with no review action nothing is broadcast. Type 1 reports
        // a written review, with a points label such as "25 pts." only when a promo is running and
        // the points are positive; type 2 reports an edited review.
        int pointsCollected = getIntent().getIntExtra("pointsCollected", -1);
        int reviewActionType = getIntent().getIntExtra("reviewActionType", -1);
        if (reviewActionType > 0) {
            Promo promo = Data.appSession().getPromo();
            if (reviewActionType == 1) {
                // code for review write
                if (promo != null && pointsCollected > 0) {
                    YPBroadcast.Companion.reviewWritten(this, Integer.toString(pointsCollected) + " pts.", null);
                } else {
                    YPBroadcast.Companion.reviewWritten(this, null, null);
                }
            } else if (reviewActionType == 2) {
                // code for edit review
                YPBroadcast.Companion.reviewEdited(this, null, null);
            }
        }

        // This activity receives the helper's location callbacks (updates, resolution needed,
        // resolution success); onStop stops the updates.
        mGoogleHelper = getGoogleHelper();
        mGoogleHelper.setGoogleLocationListener(this);
    }

    @Override
    protected void onStart() {
        // Indexing needs a business because getAction reads its name.
        if (m_business != null) {
            FirebaseUserActions.getInstance(this).start(getAction());
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Indexing ends before location updates stop.
        if (m_business != null) {
            FirebaseUserActions.getInstance(this).end(getAction());
        }
        mGoogleHelper.removeLocationUpdates();
        super.onStop();
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, so the toolbar setup below must be able to run more
        // than once.
        super.onResume();

        Toolbar mToolbar = getActionBarToolbar();
        // Tags tell the shared toolbar code which menu icon to show and which screen to log clicks
        // for.
        mToolbar.setTag(ToolbarMenuItem.MENU_ITEM_SHARE_ICON);
        mToolbar.setTag(R.id.toolbar_tag_key, ToolbarLogScreen.MIP_BUSINESS_DETAIL);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        enableToolbarBackButton();

        Toolbar.LayoutParams lLayoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT);
        // A search box added by an earlier onResume is found by its tag and removed first; without
        // this each return to the page would add one more box to the toolbar.
        View lOldSearchBox = mToolbar.findViewWithTag(R.layout.yp_layout_header_search_box);
        if (lOldSearchBox != null) {
            mToolbar.removeView(lOldSearchBox);
        }
        View lSearchBox = getLayoutInflater().inflate(R.layout.yp_layout_header_search_box, null);
        lSearchBox.setTag(R.layout.yp_layout_header_search_box);

        TextView lSearchTextView = (TextView) lSearchBox.findViewById(R.id.search_view_term);
        lSearchTextView.setOnClickListener(this);
        lSearchTextView.setVisibility(View.VISIBLE);

        // The search term from the intent wins over the business name; with neither, the box stays
        // without text.
        if (m_what != null) {
            lSearchTextView.setText(m_what);
        } else if (m_business != null) {
            lSearchTextView.setText(((Business) m_business).name);
        }
        lSearchBox.setLayoutParams(lLayoutParams);
        mToolbar.addView(lSearchBox);
    }

    /**
     * Builds the app-indexing view action from the business name and getUrl; it needs a non-null
     * business, which onStart and onStop check before calling.
     */
    public Action getAction() {
        return Actions.newView(((Business) m_business).name, getUrl().toString());
    }

    /**
     * Appends city, "-", state, "/mip/" and the name to the app_indexing_url string, then "-" and
     * the listing id when there is an impression; for city Austin, state TX and name Cafe with
     * listing 42, the tail is "Austin-TX/mip/Cafe-42".
     */
    private Uri getUrl() {
        StringBuilder sb = new StringBuilder(getString(R.string.app_indexing_url));
        sb.append(((Business) m_business).city);
        sb.append("-").append(((Business) m_business).state);
        sb.append("/mip/").append(((Business) m_business).name);

        if (m_business.impression != null) {
            sb.append("-").append(m_business.impression.listingId);
        }
        return Uri.parse(sb.toString());
    }

    @Override
    public void onDestroy() {
        Data.mipSession().removeListener(this);

        // hide My Book categories if activity is about to be killed
        if (m_organizingMyBook && isFinishing()) {
            hideMyBookCategoriesDisplay();
        }

        // m_retainData is set by onSaveInstanceState and by startMoreLikeThisMIP; in every other
        // case the cached details, directions, reviews, categories, featured collections and Uber
        // data are dropped.
        if (!m_retainData) {
            // clear the cached MIP data in the session
            Data.mipSession().setBusinessDetails(null);
            Data.mipSession().setDirectionsResult(null);
            Data.mipSession().setReviewsResult(null);
            Data.mipSession().setMyBookCategories(null);
            Data.mipSession().setFeaturedCollections(null);
            Data.mipSession().setUber(null);
        }

        // The counter otherwise only counts up from zero, so no auto-hide request that captured an
        // earlier value can match -1 and run after destruction.
        m_organizingTimeoutFlag = -1;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_receiver);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean lResponse;
        switch (item.getItemId()) {

            case R.id.action_share_icon:
                onClickShare();
                Log.admsToolbarClick(this, ToolbarLogging.INSTANCE.logADMSShareClick(ToolbarLogScreen.MIP_BUSINESS_DETAIL.toString()));
                Log.ypcstToolbarClick(this, ToolbarLogging.INSTANCE.logYPCSTShareClick(ToolbarLogScreen.MIP_BUSINESS_DETAIL.toString()));
                lResponse = true;
                break;

            default:
                lResponse = super.onOptionsItemSelected(item);
                break;
        }

        return lResponse;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("downloadingStatus", m_downloadingStatus);
        outState.putString("errMsg", m_errMsg);
        outState.putBoolean("organizingMyBook", m_organizingMyBook);
        outState.putParcelableArrayList("selectedCategories", m_selectedCategories);
        outState.putInt("organizingTimeoutFlag", m_organizingTimeoutFlag);
        outState.putBoolean("showingMyBookCoachScreen", m_showingMyBookCoachScreen);
        m_retainData = true;
    }

    /**
     * Shows the error panel and wires its try-again button when a details download failed; it
     * returns true so callers skip building content from missing data.
     */
    private boolean checkErrMsg() {
        boolean rst = false;
        if (m_errMsg != null) {
            findViewById(R.id.spinner_container).setVisibility(View.GONE);
            findViewById(R.id.error_msg_container).setVisibility(View.VISIBLE);
            findViewById(R.id.try_again_button).setOnClickListener(this);
            rst = true;
        }
        return rst;
    }

    /**
     * Rebuilds the page from the MIP session after recreation without downloading again. Each
     * section is set up only when its session data exists, and the spinner stays up while the
     * details bit is still pending.
     */
    private void onReCreated(Bundle savedInstanceState) {
        Business b = Data.mipSession().getBusinessDetails();
        if (b != null) {
            // A null session value keeps whatever business was set before, instead of wiping it.
            m_business = b;
        }
        m_directions = Data.mipSession().getDirectionsResult();
        m_moreLikeThis = Data.mipSession().getBusinessMoreLikeThis();

        // When the details download had not finished before recreation, the content stays hidden
        // behind the spinner until onDetailsDownloaded runs.
        if (!isFirstRoundDownloadingDone()) {
            findViewById(R.id.spinner_container).setVisibility(View.VISIBLE);
            findViewById(R.id.scrollview_mip_content).setVisibility(View.INVISIBLE);
        }

        if (!checkErrMsg()) {
            if (m_business != null) {
                setupDetailsContent();
            }
            if (m_directions != null) {
                setupDirectionsContent();
            }
            setupPhotosUrl();
            setupReviewsContent();
            if (m_moreLikeThis != null) {
                setupMoreLikeThisContent();
            }
            if (m_organizingMyBook) {
            }
            setupFeaturedCollectionsContent();
            // The coach screen comes back only when it was showing before recreation and no promo
            // is running.
            if (m_showingMyBookCoachScreen && Data.appSession().getPromo() == null) {
                showMyBookCoachScreen();
            }
        }
    }

    /**
     * Refreshes the write/edit review button after a review broadcast. The tag holds the string
     * resource id, and onClick compares it with writeAnotherReviewButton to choose between editing
     * and writing; the button is hidden for businesses that can't be rated or are closed.
     */
    private void updateReviewButtonOnDetails() {
        // update Review button UI
        if (m_business.rateable && m_business.closed == 0) {
            Button button = (Button) findViewById(R.id.button_rate_this_business);
            button.setOnClickListener(this);
            String label;
            if (m_business.isReviewedByCurrentUser) {
                label = getString(R.string.businessDetails_writeAnotherReviewButton);
                button.setTag(R.string.businessDetails_writeAnotherReviewButton);
            } else {
                label = getString(R.string.businessDetails_rateThisBusinessButton);
                button.setTag(R.string.businessDetails_rateThisBusinessButton);
            }
            button.setText(label);
        } else {
            findViewById(R.id.button_rate_this_business).setVisibility(View.GONE);
        }
    }

    /**
     * Fills every detail section from m_business: address, closed banner, name, My Book and notes,
     * rating summary, price, categories, hours, check-in, phone, map, review button, Uber, the
     * yext message, vertical action buttons, banner, secondary items, the promo review link and,
     * for deep links, the session location. It can run again after recreation, so listeners and
     * visibility are set in both branches.
     */
    private void setupDetailsContent() {
        findViewById(R.id.spinner_container).setVisibility(View.GONE);
        findViewById(R.id.scrollview_mip_content).setVisibility(View.VISIBLE);

        // 地址
        String address = UIUtil.formatBusinessAddress(m_business, true);
        TextView tv = (TextView) findViewById(R.id.textView_business_address);
        tv.setText(address);
        tv.setVisibility(View.VISIBLE);

        // Closed code 2 reads "CLOSED temporarily", 3 "CLOSED for remodeling", 4 just "CLOSED",
        // and any other non-zero value "This business has CLOSED"; tapping the message starts
        // runTaskUpdateBusinessInfo.
        if (m_business.closed != 0) {
            findViewById(R.id.layout_closed_info).setVisibility(View.VISIBLE);
            Spanned lbl;
            if (m_business.closed == 2) {
                lbl = Html.fromHtml("<b>CLOSED</b> temporarily");
            } else if (m_business.closed == 3) {
                lbl = Html.fromHtml("<b>CLOSED</b> for remodeling");
            } else if (m_business.closed == 4) {
                lbl = Html.fromHtml("<b>CLOSED</b>");
            } else {
                lbl = Html.fromHtml("This business has <b>CLOSED</b>");
            }
            ((TextView) findViewById(R.id.textView_closed_message)).setText(lbl);
            findViewById(R.id.layout_closed_message).setOnClickListener(this);
        }

        // 建议编辑入口
        if(m_business.improvable){
            findViewById(R.id.suggest_edit_container).setVisibility(View.VISIBLE);
            findViewById(R.id.textView_mip_suggest_edit).setOnClickListener(this);
        } else {
            findViewById(R.id.suggest_edit_container).setVisibility(View.GONE);
        }

        // 认领标志
        tv = (TextView) findViewById(R.id.textView_business_name);
        // The name and its claimed badge are drawn by the static helper in CouponMIPActivity, so
        // both pages render the name the same way.
        CouponMIPActivity.displayBusinessNameClaimedImage(m_business, tv,
                this);

        // Tapping the bookmark icon, the categories line or the edit icon all lead to
        // runTaskOrganize.
        findViewById(R.id.textView_name_and_mybook_divider).setOnClickListener(this);

        View v = findViewById(R.id.textView_mybook_categories);
        // The handler reports flings and single taps on the categories line by view id to onFling
        // and onSingleTapUp.
        v.setOnTouchListener(new GestureDetectorHandler(this, v.getId(), this));
        updateMyBookAddedDisplay(false);

        findViewById(R.id.imageView_edit_my_book).setOnClickListener(this);
        findViewById(R.id.mybook_notes).setOnClickListener(this);
        updateNotesDisplay(false);

        // Counts the summary rows shown; price, categories and hours each add one, and when the
        // total stays zero the hours line is made invisible so its empty space is not left open.
        int ratingOrSummaryCounter = setupRating();

        //layout_restaurant_price
        if (m_business.restaurantPrice > 0) {
            v = findViewById(R.id.textView_price_tag);
            String priceTag = UIUtil.formatRestaurantPrice(m_business.restaurantPrice);
            ((TextView) v).setText(priceTag);
            v.setVisibility(View.VISIBLE);
            ratingOrSummaryCounter++;
        }

        v = findViewById(R.id.textView_business_categories);
        if (m_business.displayCategories != null) {
            v.setVisibility(View.VISIBLE);
            String categories = UIUtil.formatDisplayCategories(m_business);
            ((TextView) v).setText(categories);
            ratingOrSummaryCounter++;
        }

        View vToday = findViewById(R.id.textView_undercategories);

        TextView vOpenToday = (TextView) findViewById(R.id.textView_open_today);
        String[] hoursOfOperation = null;
        // The formatter returns two strings; only when both are non-null does the page show them
        // in the two hours views together with the open/closed caption.
        if (m_business.hours != null && m_business.hours.today != null) {
            hoursOfOperation = UIUtil.INSTANCE.formatOpHours(m_business.hours.today);
        }

        if (hoursOfOperation != null && hoursOfOperation[0] != null && hoursOfOperation[1] != null) {
            TextView textView_undercategorie_right_caption = (TextView) findViewById(R.id.textView_undercategorie_right_caption);
            // openNow is a string: "true" in any case shows a green "Open Now", any other non-null
            // value a red "Closed Now", and null leaves the caption as the layout set it.
            if (m_business.openNow != null) {
                if (m_business.openNow.equalsIgnoreCase("true")) {
                    textView_undercategorie_right_caption.setText("Open Now");
                    textView_undercategorie_right_caption.setTextColor(0xFF009D1B);
                    textView_undercategorie_right_caption.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_open, 0, 0, 0);
                } else {
                    textView_undercategorie_right_caption.setText("Closed Now");
                    textView_undercategorie_right_caption.setTextColor(0xFFCC0000);
                    textView_undercategorie_right_caption.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_yp_closed, 0, 0, 0);
                }
                textView_undercategorie_right_caption.setVisibility(View.VISIBLE);
            }

            vOpenToday.setText(hoursOfOperation[0]);
            ((TextView) vToday).setText(hoursOfOperation[1]);
            vOpenToday.setVisibility(View.VISIBLE);
            vToday.setVisibility(View.VISIBLE);
            ratingOrSummaryCounter++;
        } else {
            // Fallback when today's hours can't be split in two: a single formatted line, shown
            // only for businesses that are not closed; the right margin is cleared since no
            // caption sits beside it.
            Spanned smTimes = UIUtil.INSTANCE.formatHoursToday(m_business);
            if (smTimes != null && m_business.closed == 0) {
                ((TextView) vToday).setText(smTimes);
                RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) vOpenToday.getLayoutParams();
                lps.rightMargin = 0;
                vOpenToday.setVisibility(View.VISIBLE);
                vToday.setVisibility(View.VISIBLE);
                ratingOrSummaryCounter++;
            }
        }
        if (ratingOrSummaryCounter == 0) {
            vToday.setVisibility(View.INVISIBLE);
        }

        Button b = (Button) findViewById(R.id.button_youpark_check_in);
        // The check-in button appears only when a community event carries this business's ypid.
        if (showCheckInButton()) {
            Spannable cs = new SpannableString(getString(R.string.youparkCheckInButton));
            // The span covers the first character of the label and draws the check-in icon in its
            // place, aligned to the text baseline.
            cs.setSpan(new ImageSpan(getApplicationContext(), R.drawable.icon_youpark_check_in, DynamicDrawableSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            b.setText(cs);
            b.setEnabled(true);
            b.setOnClickListener(this);
            b.setVisibility(View.VISIBLE);
        } else {
            b.setVisibility(View.GONE);
        }

        b = (Button) findViewById(R.id.button_business_phone);

        // Without a phone number the button is hidden. On devices without telephony it stays
        // visible but disabled, gray and with no listener, so a tap can't try to dial.
        if (((Business) m_business).phone != null && !((Business) m_business).phone.isEmpty()) {
            String formattedNumber = UIUtil.formatPhoneNumber(((Business) m_business).phone);
            b.setText(String.format(getString(R.string.businessDetails_phoneNumberButton), formattedNumber));

            if (!AppUtil.isTelephonyServiceEnabled(this)) {
                b.setEnabled(false);
                b.setTextColor(Color.LTGRAY);
                Drawable top = getResources().getDrawable(R.drawable.icon_phone_gray);
                b.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
            } else {
                b.setOnClickListener(this);
            }
        } else {
            b.setVisibility(View.GONE);
        }

        // Businesses that can't be placed on a map lose the map area, and the map is still
        // requested below.
        if (m_business.mappable) {
            findViewById(R.id.layout_map_view).setOnClickListener(this);
        } else {
            findViewById(R.id.layout_map_view).setVisibility(View.GONE);
        }

        // Also run by task 16777216 after the details download; it only asks for the map while
        // none has arrived.
        setUpMapIfNeeded();

        // update Review button UI
        if (m_business.rateable && m_business.closed == 0) {

            Button button = (Button) findViewById(R.id.button_rate_this_business);
            button.setOnClickListener(this);
            String label;
            if (m_business.isReviewedByCurrentUser) {
                label = getString(R.string.businessDetails_writeAnotherReviewButton);
                button.setTag(R.string.businessDetails_writeAnotherReviewButton);
            } else {
                label = getString(R.string.businessDetails_rateThisBusinessButton);
                button.setTag(R.string.businessDetails_rateThisBusinessButton);
            }
            button.setText(label);
        } else {
            findViewById(R.id.button_rate_this_business).setVisibility(View.GONE);
        }

        b = (Button) findViewById(R.id.button_business_ride_uber);

        // The Uber button needs a mappable business and showUber; its label includes a price
        // estimate when the session already holds one, and updateUberPriceEstimate rewrites it
        // when the estimate arrives later.
        if (m_business.mappable && showUber()) {
            Uber uber = Data.mipSession().getUber();
            if (uber != null && uber.priceEstimate != null) {
                b.setText("RIDE THERE WITH UBER - " + uber.priceEstimate);
            } else {
                b.setText("RIDE THERE WITH UBER");
            }
            b.setVisibility(View.VISIBLE);
            b.setOnClickListener(this);
        } else {
            b.setVisibility(View.GONE);
        }

        v = findViewById(R.id.textView_yext_message);

        // With a yext URL the message is styled as a blue link with an arrow and opens that URL;
        // without one it is gray plain text and its listener is cleared, because an earlier run of
        // this method may have set it.
        if (m_business.yextMessage != null) {
            if (m_business.yextUrl != null) {
                v.setBackgroundColor(0xFFE6F5FF);
                ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_update_hours, 0, R.drawable.icon_arrow_next_yellow, 0);
                ((TextView) v).setTextColor(0xFF0064B4);
                v.setOnClickListener(this);
            } else {
                v.setBackgroundColor(0xFFFBFBFB);
                ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_editbusinessdescription, 0, 0, 0);
                ((TextView) v).setTextColor(0xFF686868);
                v.setOnClickListener(null);
            }
            ((TextView) v).setText(m_business.yextMessage);
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }

        // add vertical options - they are buttons
        int verticalOptionCounter = 0;
        Button verticalView = (Button) findViewById(R.id.button_view_menu);
        // The menu button shows only for open businesses whose menuCategory is "menu", "products"
        // or "services", in any case; each sets its own icon and label, and any other category
        // hides the button.
        if (m_business.hasMenu && m_business.closed == 0) {
            verticalView.setVisibility(View.VISIBLE);
            verticalView.setOnClickListener(this);
            // it is a vertical option. Apply the associated icon
            if (m_business.menuCategory != null && "menu".equalsIgnoreCase(m_business.menuCategory)) {
                Drawable top = getResources().getDrawable(R.drawable.icon_restaurant_021);
                verticalView.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
                verticalView.setText("VIEW MENU");
                verticalOptionCounter++;
            } else if (m_business.menuCategory != null && "products".equalsIgnoreCase(m_business.menuCategory)) {
                Drawable top = getResources().getDrawable(R.drawable.icon_restaurant_07);
                verticalView.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
                verticalView.setText("VIEW PRODUCTS");
                verticalOptionCounter++;
            } else if (m_business.menuCategory != null && "services".equalsIgnoreCase(m_business.menuCategory)) {
                Drawable top = getResources().getDrawable(R.drawable.icon_restaurant_07);
                verticalView.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
                verticalView.setText("VIEW SERVICES");
                verticalOptionCounter++;
            } else {
                verticalView.setVisibility(View.GONE);
            }
        } else {
            verticalView.setVisibility(View.GONE);
        }

        verticalView = (Button) findViewById(R.id.button_make_a_reservation);
        // When features is present its actions object is read directly, for this and the following
        // action buttons.
        if (m_business.features != null && m_business.features.actions.reservations) {
            verticalView.setVisibility(View.VISIBLE);
            verticalView.setOnClickListener(this);
            verticalOptionCounter++;
        } else {
            verticalView.setVisibility(View.GONE);
        }

        verticalView = (Button) findViewById(R.id.button_order_online);
        if (m_business.features != null && m_business.features.actions.orderOnline) {
            verticalView.setVisibility(View.VISIBLE);
            verticalView.setOnClickListener(this);
            verticalOptionCounter++;
        } else {
            verticalView.setVisibility(View.GONE);
        }

        verticalView = (Button) findViewById(R.id.button_showtimes);
        if (m_business.features != null && m_business.features.actions.hasMovieTimes) {
            // With ticketing the label becomes "SHOWTIMES & TICKETS", otherwise just "SHOWTIMES".
            StringBuilder buttonCopy = new StringBuilder("SHOWTIMES");
            if (m_business.features.actions.isMovieTicketing) {
                buttonCopy.append(" & TICKETS");
            }
            verticalView.setText(buttonCopy.toString());
            verticalView.setVisibility(View.VISIBLE);
            verticalView.setOnClickListener(this);
            verticalOptionCounter++;
        } else {
            verticalView.setVisibility(View.GONE);
        }

        verticalView = (Button) findViewById(R.id.button_schedule_online);
        if (m_business.features != null && m_business.features.actions.hasScheduling) {
            verticalView.setText(getString(R.string.businessDetails_scheduleOnlineButton).toUpperCase());
            verticalView.setVisibility(View.VISIBLE);
            verticalView.setOnClickListener(this);
            verticalOptionCounter++;
        } else {
            verticalView.setVisibility(View.GONE);
        }

        // vertical layout
        v = findViewById(R.id.layout_vertical_items_section);
        // The section's visibility is set only when it has buttons; with none its bottom margin is
        // set to 0 dp so no gap is left.
        if (verticalOptionCounter > 0) {
            v.setVisibility(View.VISIBLE);
        } else {
            // drop the bottom space if all the vertical items are missing
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            lp.bottomMargin = ViewUtil.convertDp(0, this);
        }

        // Add ad banner section
        int adBanCounter = 0;
        MIPAdBannerListItem li = (MIPAdBannerListItem) findViewById(R.id.view_banner_ads_one);
        // The banner only becomes clickable and counted when getBannerUrl finds a target; the
        // bottom banner section is then made visible.
        cta = li.getBannerUrl(m_business);
        if (cta != null) {
            li.setOnClickListener(this);
            adBanCounter++;
        }

        v = findViewById(R.id.layout_ad_banners_bottom_section);
        if (adBanCounter > 0) {
            v.setVisibility(View.VISIBLE);
        }

        // Add secondary library section
        int librarySectionCounter = 0;
        MIPSecondaryListItem sli = (MIPSecondaryListItem) findViewById(R.id.view_business_details);
        // Each secondary item's setter reports whether it applied to this business; only those get
        // a listener and count toward showing the section.
        if (sli.setAsBusinessDetails(m_business)) {
            sli.setOnClickListener(this);
            librarySectionCounter++;
        }
        sli = (MIPSecondaryListItem) findViewById(R.id.view_redeem_coupons);
        if (sli.setAsCoupons(m_business)) {
            sli.setOnClickListener(this);
            librarySectionCounter++;
        }

        v = findViewById(R.id.layout_secondary_library);
        if (librarySectionCounter > 0) {
            v.setVisibility(View.VISIBLE);
        }

        // For businesses that can't be rated, the header's bottom margin is set to -48 dp when
        // there are no secondary items and no photo container, and to 16 dp otherwise. The photo
        // container counts as hidden when photos may not be displayed and the business is closed
        // or does not accept uploads.
        if (!m_business.rateable) {
            boolean photoContainerVisible = true;
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) findViewById(R.id.layout_header_info_section).getLayoutParams();
            if (!m_business.photosDisplayAllowed && (m_business.closed != 0 || !m_business.photosUploadAllowed)) {
                photoContainerVisible = false;
            }
            if (librarySectionCounter <= 0 && !photoContainerVisible) {
                lp.bottomMargin = ViewUtil.convertDp(-48, this);
            } else {
                lp.bottomMargin = ViewUtil.convertDp(16, this);
            }
        }

        // Add ptaview

        if (Data.appSession().getPromo() != null && !m_business.isReviewedByCurrentUser && m_business.rateable &&
                m_business.promoPoints != null && m_business.promoPoints.reviewPoints >= 0) {
            LinearLayout addReviewLink = (LinearLayout) findViewById(R.id.container_add_review_link_section);
            addReviewLink.setVisibility(View.VISIBLE);
            findViewById(R.id.container_add_review_spacer_section).setVisibility(View.VISIBLE);
            addReviewLink.setOnClickListener(this);
            Spanned ptaLinkCaption = UIUtil.formatMIPAddReivewCaption(
                    m_business.promoPoints.reviewPoints);
            ((TextView) findViewById(R.id.textview_add_reivew_promo_caption)).setText(ptaLinkCaption);
        }

        // Set the business location in session
        if (m_launchedThroughDeepLink && m_business != null) {
            StringBuilder sb = new StringBuilder();
            if (((Business) m_business).city != null) {
                sb.append(((Business) m_business).city).append(", ");
            }
            if (((Business) m_business).state != null) {
                sb.append(((Business) m_business).state).append(" ");
            }
            if (((Business) m_business).zip != null) {
                sb.append(((Business) m_business).zip);
            }

            Location location = new Location();
            location.source = 1;
            location.city = ((Business) m_business).city;
            location.state = ((Business) m_business).state;
            location.zip = ((Business) m_business).zip;
            location.latitude = ((Business) m_business).latitude;
            location.longitude = ((Business) m_business).longitude;
            location.fullName = sb.toString();

            Data.appSession().setLocation(location);
        }
    }

    /**
     * Linear search of the session's community events for one whose ypid equals the business's; it
     * returns false when the business has no impression or no events have been loaded.
     */
    private boolean showCheckInButton() {
        boolean ret = false;
        CommunityEvent[] communityEvents = Data.mipSession().getCommunityEvents();
        if (m_business.impression != null && communityEvents != null) {
            for (int i = 0; i < communityEvents.length; i++) {
                if (communityEvents[i].ypid.equals(m_business.impression.ypId)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Fills the rating header and returns how many summary items it showed: one for the yp rating
     * or the "no ratings" label, two for the tripAdvisor part (separator and count) and one for a
     * BBB grade. A rateable business with 12 ratings and 30 tripAdvisor reviews returns 3.
     */
    private int setupRating() {
        int ratingSummaryItemCount = 0;

        // Update yp rating.
        if (m_business.rateable && m_business.ratingCount > 0) {
            View v = findViewById(R.id.ratingBar_yp);
            ((RatingBar) v).setRating((float) m_business.averageRating);
            ((RatingBar) v).setSecondaryProgress(0);
            v.setVisibility(View.VISIBLE);

            String ratingCountStr = UIUtil.formatItemCount(m_business.ratingCount);
            v = findViewById(R.id.textView_ratingCount_yp);
            ((TextView) v).setText(ratingCountStr);
            v.setVisibility(View.VISIBLE);
            ratingSummaryItemCount++;

            findViewById(R.id.textView_noRating_yp).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ratingBar_yp).setVisibility(View.GONE);
            findViewById(R.id.textView_ratingCount_yp).setVisibility(View.GONE);
        }

        // no yp rating and review counts. Update the No Reviews label.
        if (m_business.rateable && m_business.ratingCount == 0) {
            View v = findViewById(R.id.textView_noRating_yp);
            // With no tripAdvisor reviews the label says noRatingsYp; when tripAdvisor has reviews
            // it says noRatingsCommunity instead.
            if (m_business.tripAdvisor == null || (m_business.tripAdvisor != null && m_business.tripAdvisor.reviewCount <= 0)) {
                ((TextView) v).setText(getResources().getString(R.string.noRatingsYp));
            } else {
                ((TextView) v).setText(getResources().getString(R.string.noRatingsCommunity));
            }

            v.setVisibility(View.VISIBLE);
            ratingSummaryItemCount++;
        }

        // Update tripadvisor rating

        if (m_business.rateable && m_business.tripAdvisor != null && m_business.tripAdvisor.reviewCount > 0) {
            findViewById(R.id.sparater_rating_bar).setVisibility(View.VISIBLE);
            ratingSummaryItemCount++;

            findViewById(R.id.textView_tripAdvisor).setVisibility(View.VISIBLE);

            View v = findViewById(R.id.ratingBar_tripAdvisor);
            ((RatingBar) v).setRating((float) m_business.tripAdvisor.rating);
            ((RatingBar) v).setSecondaryProgress(0);
            v.setVisibility(View.VISIBLE);

            // Task 4000 has no case in runTask here, so super.runTask handles it; the static flag
            // keeps it to once per page.
            if (!m_taTrackingPixelSent) {
                execBG(4000);
                m_taTrackingPixelSent = true;
            }

            String ratingCountStr = UIUtil.formatItemCount(m_business.tripAdvisor.reviewCount);
            v = findViewById(R.id.textView_ratingCount_tripAdvisor);
            ((TextView) v).setText(ratingCountStr);
            v.setVisibility(View.VISIBLE);
            ratingSummaryItemCount++;
        } else {
            findViewById(R.id.sparater_rating_bar).setVisibility(View.GONE);
            findViewById(R.id.textView_tripAdvisor).setVisibility(View.GONE);
            findViewById(R.id.textView_ratingCount_tripAdvisor).setVisibility(View.GONE);
        }

        // Update BBB grade when there is no tripadvisor review.
        if (m_business.tripAdvisor == null || (m_business.tripAdvisor != null && m_business.tripAdvisor.reviewCount == 0)) {
            View v;
            if (m_business.features != null && m_business.features.bbb_grade != null) {
                if (m_business.rateable) {
                    findViewById(R.id.sparater_rating_bar).setVisibility(View.VISIBLE);
                }

                v = findViewById(R.id.textView_bbb);
                ((TextView) v).setText(String.format (getString(R.string.businessDetails_bbbAccredited), UIUtil.getFirstValue(m_business.features.bbb_grade)));
                v.setVisibility(View.VISIBLE);
                ratingSummaryItemCount++;
            } else {
                findViewById(R.id.textView_bbb).setVisibility(View.GONE);
                findViewById(R.id.textView_bbb).setVisibility(View.GONE);
                findViewById(R.id.sparater_rating_bar).setVisibility(View.GONE);
            }
        }

        return ratingSummaryItemCount;
    }

    @Override
    protected void updateMyBookAddedDisplay(boolean showCoachScreen) {
        TextView tv = (TextView) findViewById(R.id.textView_mybook_categories);

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("In mybook: ");
        // The span covers the trailing space with SPAN_EXCLUSIVE_INCLUSIVE, so text appended after
        // it later (the collection names) falls inside the span and gets the same dark color.
        ssb.setSpan(
                new ForegroundColorSpan(0xFF222222),
                ssb.length() - 1, ssb.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        if (m_business.inMyBook) {
            FavoriteCategory[] collections = m_business.collections;
            if (collections != null) {
                // Collection names are joined with commas and capitalized; for collections "lunch"
                // and "dinner" the line reads "In mybook: " followed by the formatted list.
                String[] names = new String[collections.length];
                for (int i = 0; i < names.length; i++) {
                    names[i] = collections[i].name;
                }

                // format the text
                String formatted = UIUtil.commaSeparate(names);
                formatted = UIUtil.capitalize(formatted);
                ssb.append(formatted);
            }

            tv.setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.textView_name_and_mybook_divider)).setImageResource(R.drawable.icon_yp_bookmarkon);
            findViewById(R.id.imageView_edit_my_book).setVisibility(View.VISIBLE);
        } else {
            ((ImageView) findViewById(R.id.textView_name_and_mybook_divider)).setImageResource(R.drawable.icon_yp_bookmarkoff);
            tv.setVisibility(View.GONE);
            findViewById(R.id.imageView_edit_my_book).setVisibility(View.GONE);
        }

        // update notes
        updateNotesDisplay(false);

        tv.setText(ssb);
        tv.setOnClickListener(this);

        //showing MIP Coach screen after user adds some business to MyBook via BusinessListFragment
        if (showCoachScreen && m_business.inMyBook && Data.appSettings().coachscreenMyBookMIP().get() && Data.appSession().getPromo() == null) {

            ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview_mip_content);
            scrollView.scrollTo(0, 0);
            showMyBookCoachScreen();

            Data.appSettings().coachscreenMyBookMIP().set(false);
            m_showingMyBookCoachScreen = true;
        }
    }

    @Override
    public void onFling(int id, float velocityX, float velocityY) {
        switch (id) {
            case R.id.textView_mybook_categories:
                if (velocityY > 0 && velocityY > Math.abs(2 * velocityX)) {
                    showMyBookCategoriesDisplay();
                    logMyBookCollectionSwipeOpen();
                }
                break;
        }
    }

    @Override
    public void onSingleTapUp(int id) {
        switch (id) {
            case R.id.textView_mybook_categories:
                showMyBookCategoriesDisplay();
                logADMSClick(R.id.textView_mybook_categories);
                break;
        }
    }

    /**
     * Shows the coach text, arrow and cover; the cover's border is red for closed businesses and
     * grey otherwise, and tapping the cover dismisses it.
     */
    private void showMyBookCoachScreen() {
        findViewById(R.id.imageView_coach_mark_text).setVisibility(View.VISIBLE);
        findViewById(R.id.imageView_coach_mark_arrow).setVisibility(View.VISIBLE);

        View v = findViewById(R.id.view_coach_screen_cover);
        if (m_business.closed != 0) {
            v.setBackgroundResource(R.drawable.coach_mark_border_red);
        } else {
            v.setBackgroundResource(R.drawable.coach_mark_border_grey);
        }
        v.setVisibility(View.VISIBLE);
        v.setOnClickListener(this);
    }

    /**
     * Hides the coach marks and clears the flag, so onReCreated will not show them again.
     */
    private void onClickCoachScreenCover() {
        findViewById(R.id.imageView_coach_mark_text).setVisibility(View.GONE);
        findViewById(R.id.imageView_coach_mark_arrow).setVisibility(View.GONE);

        View v = findViewById(R.id.view_coach_screen_cover);
        v.setVisibility(View.GONE);
        v.setOnClickListener(null);

        m_showingMyBookCoachScreen = false;
    }

    @Override
    protected void showMyBookCategoriesDisplay() {
        m_organizingMyBook = true;

        // scroll to top
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview_mip_content);
        scrollView.smoothScrollTo(0, 0);

        MyBookOrganizeIntent intent = new MyBookOrganizeIntent(this);
        intent.setBusiness(m_business);
        intent.selectPrimary(true);
        startActivityForResult(intent, 6);

        logMyBookCollectionOpen();
    }

    /**
     * params[0] is the counter value captured when the auto-hide was scheduled; any popup touch or
     * removal since then has counted the counter up, so the stale request does nothing.
     */
    private void autoHideMyBookCategoriesDisplay(Object... params) {
        int timeoutFlag = (Integer) params[0];
        if (timeoutFlag == m_organizingTimeoutFlag) {
            hideMyBookCategoriesDisplay();
        }
    }

    /**
     * With needRequest the notes are fetched again through runTaskNotesRequest; otherwise the
     * business's own notes are used the first time only. Non-empty notes show a count and the
     * first note in quotes, an empty list in My Book shows just the pencil, and otherwise the
     * notes row is hidden.
     */
    private void updateNotesDisplay(boolean needRequest) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.mybook_notes);
        layout.setVisibility(View.VISIBLE);

        if (needRequest) {
            m_notes = runTaskNotesRequest(false);
            if (m_notes != null && m_notes.length > 0) {
                m_notesCount = m_notes.length;
            }
        } else {
            // use data from server
            if (m_notes == null) {
                m_notes = m_business.notes;
                m_notesCount = m_business.notes != null ? m_business.notes.length : 0;
            }
        }

        if (m_notes != null && m_notes.length > 0) {
            // there are notes
            View v = findViewById(R.id.layout_notes_data);
            v.setPadding(0, ViewUtil.convertDp(4, this), ViewUtil.convertDp(4, this), ViewUtil.convertDp(4, this));

            v = findViewById(R.id.imageView_notes);
            v.setVisibility(View.GONE);

            v = findViewById(R.id.textView_note_count);
            ((TextView) v).setText("(" + m_notesCount + ")");
            v.setVisibility(View.VISIBLE);

            v = findViewById(R.id.textView_note_text);
            ((TextView) v).setText("\"" + m_notes[0].notes + "\"");
            v.setVisibility(View.VISIBLE);
        } else {
            if (m_business.inMyBook) {
                // display pencil, no border
                layout.setBackgroundColor(Color.TRANSPARENT);
                View v = findViewById(R.id.layout_notes_data);
                v.setPadding(0, 0, 0, 0);

                v = findViewById(R.id.imageView_notes);
                v.setVisibility(View.VISIBLE);

                v = findViewById(R.id.textView_note_count);
                v.setVisibility(View.GONE);

                v = findViewById(R.id.textView_note_text);
                v.setVisibility(View.GONE);
            } else {
                // hide the entire layout
                layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Removes and returns the first photo whose blobMediaType contains "video_ad", changing the
     * list in place; later matches stay, and null means none was found.
     */
    private BusinessPhoto excludeYpVideo(ArrayList<BusinessPhoto> photos) {
        BusinessPhoto ypVideo = null;
        for (int i = 0; i < photos.size(); i++) {
            if (photos.get(i).blobMediaType.contains("video_ad")) {
                ypVideo = photos.remove(i);
                break;
            }
        }
        return ypVideo;
    }

    /**
     * Same as excludeYpVideo, for the first entry whose blobMediaType contains "yp360".
     */
    private BusinessPhoto excludeYp360(ArrayList<BusinessPhoto> photos) {
        BusinessPhoto yp360 = null;
        for (int i = 0; i < photos.size(); i++) {
            if (photos.get(i).blobMediaType.contains("yp360")) {
                yp360 = photos.remove(i);
                break;
            }
        }
        return yp360;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // A note exists only when the notes screen ended with RESULT_OK; the notes are
                // then fetched again.
                m_business.hasNote = (resultCode == RESULT_OK);
                updateNotesDisplay(true);
                break;
            case 6:
                onActivityResultOptionsButton(resultCode, data);
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    FavoriteCategory category = data.getParcelableExtra("category");
                    // The picked category is added and a categories download (task 128) is queued,
                    // with bit 0x80 marked as pending.
                    m_selectedCategories.add(category);
                    execBG(128);
                    m_downloadingStatus |= 0x80;
                }
                break;
            case 0:
            case 4:
                // Both photo screens send back the current photo list. Gallery results drop the
                // first video-ad and the first yp360 entry before the list replaces mdPhotos, and
                // addCoverPhoto then puts the cover back in front.
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<BusinessPhoto> photos = data.getParcelableArrayListExtra("businessPhotos");
                    boolean fromGalleryActivity = data.getBooleanExtra("FromGalleryActivity", false);
                    if (photos != null && photos.size() > 0) {
                        if (fromGalleryActivity) {
                            excludeYpVideo(photos);
                            excludeYp360(photos);
                        }
                        m_business.mediaData.mdPhotos = photos.toArray(new BusinessPhoto[photos.size()]);
                        addCoverPhoto();
                    } else {
                        // An empty list drops mediaData entirely when it holds no video thumb or
                        // 360 id either, so setupPhotosUrl can fall into its no-photos branch.
                        if (m_business.mediaData != null && m_business.mediaData.mdVideoThumb == null
                                && m_business.mediaData.mdYp360Id == null) {
                            m_business.mediaData = null;
                        }
                    }
                    if (m_numPhotosDeleted > 0) {
                        execBG(4);
                    }
                    // After deletions, a total of more than 8 items, counting the 360 and video
                    // tiles, refetches the first 8 photos through task 134217728; for example 8
                    // photos plus a 360 id gives 9. Smaller totals just redraw the strip.
                    if (m_numPhotosDeleted > 0 && photos != null) {
                        int totalPhotosUploaded = photos.size() + (m_business.yp360Id != null ? 1 : 0)
                                + (m_business.videoImageUrl != null ? 1 : 0);
                        if (totalPhotosUploaded > 8) {
                            execBG(134217728);
                        } else {
                            setupPhotosUrl();
                        }
                    } else {
                        setupPhotosUrl();
                    }
                    m_numPhotosDeleted = 0;
                }
                break;
            case 3:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // The map screen can report that the business was added to My Book; the
                        // organize screen is then opened and the notes are fetched again.
                        boolean isBusinessAdded = data.getBooleanExtra("addtomybook", false);
                        if (isBusinessAdded) {
                            showMyBookCategoriesDisplay();
                        }
                    }
                    updateNotesDisplay(true);
                }
                break;
            case 7:
                if (resultCode == RESULT_OK && data != null) {
                    // The review screens return their list, which replaces the shown reviews only
                    // when present.
                    ArrayList<Review> reviews = data.getParcelableArrayListExtra("businessReviews");
                    if (reviews != null) {
                        m_reviews = reviews;
                    }
                }
                break;
            case 5: {
                // The chosen photo source arrives as the result code and is passed straight to the
                // upload screen.
                PhotoUploadIntent intent = new PhotoUploadIntent(this);
                intent.setBusiness(m_business);
                intent.setPageName(m_businessMIPPageName);
                intent.setSource(resultCode);
                startActivity(intent);
                break;
            }

            case 9003:
                switch (resultCode) {
                    case RESULT_OK:
                        // All required changes were successfully made
                        mGoogleHelper.startLocationUpdates();
                        execBG(167772161);
                        break;
                }
                break;

        }
    }

    /**
     * Action 1 adds the uploaded count and action 0 subtracts the deleted count; any other action
     * leaves media_total_count unchanged. The receiver calls it with (0, 0, 1) for each deletion.
     */
    private void updateMediaTotalCount(int action, int numPhotosUploaded, int numPhotosDeleted) {
        if (action == 1) {
            m_business.media_total_count += numPhotosUploaded;
        } else if (action == 0) {
            m_business.media_total_count -= numPhotosDeleted;
        }
    }

    /**
     * Applies the organize screen's result: the returned categories become the business's
     * collections, and the summary bar is redrawn and the close logged. Nothing changes when the
     * screen was cancelled.
     */
    private void onActivityResultOptionsButton(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Business business = data.getParcelableExtra("business");
            FavoriteCategory[] categories = null;

            // getParcelableArrayExtra returns Parcelable[]. Each element is cast on its own
            // because the array itself cannot be cast to FavoriteCategory[].
            Parcelable[] catObjects = data.getParcelableArrayExtra("categories");
            if (catObjects != null) {
                categories = new FavoriteCategory[catObjects.length];
                for (int i = 0; i < categories.length; i++) {
                    categories[i] = (FavoriteCategory) catObjects[i];
                }
            }

            // The business counts as in My Book exactly when at least one category came back.
            boolean inMyBook = categories != null && categories.length > 0;

            boolean wasInMybook = m_business.inMyBook;

            // The result is applied only when it is for the same ypid as the shown business.
            if (m_business.impression.ypId.equals(business.impression.ypId)) {
                m_business.inMyBook = inMyBook;
                m_business.collections = categories;
            }

            // Task 2048 calls updateMyBookAddedDisplay(true), which may also show the coach
            // screen.
            execUI(2048);

            logMyBookCollectionClose(wasInMybook, categories != null ? categories.length : 0);
        }
    }

    /**
     * Rebuilds mdPhotos with the cover photo at index 0 followed by the old entries; 3 old photos
     * become 4. Nothing happens when no cover is known or mdPhotos is null.
     */
    private void addCoverPhoto() {
        BusinessPhoto[] oldLibrary = m_business.mediaData.mdPhotos;
        int oldLen = (oldLibrary == null) ? 0 : oldLibrary.length;
        if (m_coverPhoto != null && m_business.mediaData.mdPhotos != null) {
            m_business.mediaData.mdPhotos = new BusinessPhoto[oldLen + 1];
            m_business.mediaData.mdPhotos[0] = m_coverPhoto;
            for (int i = 0; i < oldLen; i++) {
                m_business.mediaData.mdPhotos[i + 1] = oldLibrary[i];
            }
        }
    }

    /**
     * Resets the page to its loading state and starts the chain at the details download; the
     * status is set to exactly 1, which drops any other pending bits.
     */
    private void downloadAll() {
        findViewById(R.id.error_msg_container).setVisibility(View.GONE);
        findViewById(R.id.spinner_container).setVisibility(View.VISIBLE);
        findViewById(R.id.scrollview_mip_content).setVisibility(View.INVISIBLE);
        m_downloadingStatus = 1;
        execBG(1);
    }

    /**
     * The first round is done once the details bit 1 has been cleared by onDetailsDownloaded.
     */
    private boolean isFirstRoundDownloadingDone() {
        return (m_downloadingStatus & 1) == 0;
    }

    /**
     * Fetches the business details into m_business and the session, then queues the follow-up
     * tasks: directions and an Uber estimate for mappable businesses, the short URL and the map
     * setup.
     */
    private void downloadDetails(Object... params) {

        // The ids are taken from the known business only when they are still unset, so ids from
        // the intent are kept.
        if (m_business != null && m_listingId == null) {
            m_listingId = m_business.impression.listingId;
        }

        if (m_business != null && m_impressionId == null) {
            m_impressionId = m_business.impression.impressionId;
        }

        // The task takes the ypid and, beside it, the listing id.
        BusinessDetailsTask st = new BusinessDetailsTask(this, m_business != null ? m_business.impression.ypId : null, m_listingId);

        // The access token is sent only for signed-in users, and the promo id only while a promo
        // is running.
        User user = Data.appSession().getUser();
        if (user != null && user.isSignedInToYP()){
            st.setAccessToken(user.accessToken);
        }

        Promo promo = Data.appSession().getPromo();
        if (promo != null){
            st.setIncludePromo(true);
            st.setPromoId(promo.id);
        }

        try {
            // Through the base Task, whose execute declares the network and server errors caught below.
            m_business = ((com.pelnonix.android.task.Task<Business>) st).execute();
            // A business without an impression id gets one made up on the device, so later logging
            // always has a value.
            if (m_business.impression.impressionId == null)
                m_business.impression.impressionId = AppUtil.generateUniqueAppId(this);
        } catch (UnknownHostException e) {
            m_errMsg = "network";
        } catch (HttpTaskResponseException e) {
            m_errMsg = "no_results";
        } catch (Exception e) {
            m_errMsg = "misc";
            e.printStackTrace();
        }

        // set to session
        Data.mipSession().setBusinessDetails(m_business);
        if (m_business == null) {
            return;
        }

        if (m_business.mappable) {
            // Directions are marked pending and fetched only for mappable businesses; the Uber
            // estimate gets the business coordinates as its two params.
            m_downloadingStatus |= 8;
            execBG(8);

            if (showUber()) {
                execBG(33554432, ((Business) m_business).latitude, ((Business) m_business).longitude);
            }
        }

        // Task 64 fetches the short URL that onMapClicked hands to the map screen.
        execBG(64, m_business.impression.ypId);

        execUI(16777216);
    }

    /**
     * Runs once the details are in the session: clears the details bit, draws the details and
     * photos, then asks for reviews, similar businesses and featured collections, and logs the
     * page view. With an error message set, none of this runs.
     */
    private void onDetailsDownloaded() {
        if (!checkErrMsg()) {
            // remove the detail download flag
            m_downloadingStatus &= (~1);
            m_business = Data.mipSession().getBusinessDetails();
            setupDetailsContent();
            setupPhotosUrl();

            // Reviews are downloaded once for rateable, open businesses; for all others the
            // reviews section is set up right away from whatever the session holds.
            if (m_business.rateable && m_business.closed == 0) {
                if (!m_downloadReviewRequestDone) {
                    m_downloadingStatus |= 4;
                    execBG(4);
                    m_downloadReviewRequestDone = true;
                }
            } else {
                setupReviewsContent();
            }

            // Unpaid businesses with an also-clicked list get that list, labelled "You Might Also
            // Like" when closed and "People Also Viewed" otherwise; free, mappable listings
            // without one get a nearby search.
            if (m_business.alsoClicked != null && !m_business.isPaid) {
                if (m_business.closed != 0) {
                    ((TextView) findViewById(R.id.textView_also_suggestions_label)).setText("You Might Also Like");
                } else {
                    ((TextView) findViewById(R.id.textView_also_suggestions_label)).setText("People Also Viewed");
                }
                execBG(16);
            } else if (m_business.listingType != null && m_business.listingType.compareToIgnoreCase("free") == 0
                    && m_business.mappable) {
                execBG(32);
            }

            execBG(256);
            logPageView();
        }
    }

    /**
     * Needs a session location as the start point; without one, or on failure, no directions are
     * stored and the directions line stays hidden.
     */
    private void downloadDirections() {
        Location loc = Data.appSession().getLocation();
        if (loc != null) {
            DirectionsTask st = new DirectionsTask(this);
            st.setStartLocation(loc.latitude, loc.longitude);
            st.setEndLocation(((Business) m_business).latitude, ((Business) m_business).longitude);
            try {
                DirectionsData directionsData = st.execute();
                // set to session
                Data.mipSession().setDirectionsResult(directionsData);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the short URL for the map screen; on failure m_shortUrl keeps its earlier value.
     */
    private void downloadShortUrl(String ypId) {
        ShortUrlTask st = new ShortUrlTask(this);
        String url = "http://www.directory.example/listings/mip/" + m_business.impression.ypId;
        st.setLongUrl(url);
        try {
            m_shortUrl = st.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The directions line shows only when the stored directions end at this business's
     * coordinates. With a distance of 3.46 and drivingTime 750 it reads "3.5 mi - 12 min", since
     * the minutes come from integer division by 60.
     */
    private void setupDirectionsContent() {
        if (m_business != null && m_business.mappable && m_directions != null
                && m_directions.isSameLocation(((Business) m_business).latitude, ((Business) m_business).longitude)) {
            String info = String.format("%.1f mi - %d min", m_directions.distance, m_directions.drivingTime / 60);
            TextView tv = (TextView) findViewById(R.id.textView_directions_info);
            tv.setText(info);
            tv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the first five reviews into the session. When a points string is passed, task 12800
     * first hides the promo review link and task 5632 shows the points dialog.
     */
    private void downloadReviews(Object... params) {

        if (params != null && params.length > 0) {
            //show toast message
            execUI(12800);
            String pointsCollected = (String) params[0];
            execBG(5632, pointsCollected);
        }

        BusinessReviewsTask st = new BusinessReviewsTask(this, m_business.impression.ypId);
        st.setLimit(5);
        try {
            BusinessReviewsResult reviewResult = st.execute();
            Data.mipSession().setReviewsResult(reviewResult);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sums the ratings (only promo reviews when isPromoReq is set) and divides by limitTake;
     * ratings 4, 5 and 3 with limitTake 3 give 4.0. A null result gives 0.0.
     */
    private Double calculateAverageRating(BusinessReviewsResult reviewResult, boolean isPromoReq, int limitTake) {
        Double averateRating = 0.0;
        if (reviewResult != null) {
            if (reviewResult.reviews != null) {
                for (int i = 0; i < reviewResult.reviews.length; i++) {
                    if (isPromoReq) {
                        if (reviewResult.reviews[i].promoId > 0) {
                            averateRating += reviewResult.reviews[i].rating;
                        }
                    } else {
                        averateRating += reviewResult.reviews[i].rating;
                    }
                }
            }
            averateRating = averateRating / limitTake;
        }
        return averateRating;
    }

    /**
     * Counts reviews with a positive promoId; a null result or list counts as zero.
     */
    private int calculatePromoReviewsCount(BusinessReviewsResult reviewResult) {
        int reviewCount = 0;
        if (reviewResult != null) {
            if (reviewResult.reviews != null) {
                for (int i = 0; i < reviewResult.reviews.length; i++) {
                    if (reviewResult.reviews[i].promoId > 0) {
                        reviewCount++;
                    }
                }
            }
        }
        return reviewCount;
    }

    /**
     * Redraws the first tab from the current yp rating after a review change: the no-ratings title
     * with logo when ratingCount is 0, otherwise the stars, the count and the "YP Rating" title.
     */
    private void updateYPTab() {
        View tabView = m_customTabViewArray.get(0);
        TextView title;
        if (tabView != null) {
            if (m_business.ratingCount == 0) {
                title = (TextView) tabView.findViewById(R.id.tab_title);
                ImageView ypLogo = (ImageView) tabView.findViewById(R.id.ypLogo);
                ypLogo.setVisibility(View.VISIBLE);
                title.setText(getResources().getString(R.string.noRatingsYp));
                tabView.findViewById(R.id.ypRatingBar).setVisibility(View.GONE);
                tabView.findViewById(R.id.ypRatingCount).setVisibility(View.GONE);
                tabView.findViewById(R.id.yp_rating_container).setVisibility(View.GONE);
            } else {
                tabView.findViewById(R.id.yp_rating_container).setVisibility(View.VISIBLE);
                RatingBar ratingBar = (RatingBar) tabView.findViewById(R.id.ypRatingBar);
                ratingBar.setRating((float) m_business.averageRating);
                ratingBar.setSecondaryProgress(0);
                ratingBar.setVisibility(View.VISIBLE);

                TextView ratingCount = (TextView) tabView.findViewById(R.id.ypRatingCount);
                String ratingCountStr = UIUtil.formatItemCount(m_business.ratingCount);
                ratingCount.setText(ratingCountStr);
                ratingCount.setVisibility(View.VISIBLE);
                TextView tab_title = (TextView) tabView.findViewById(R.id.tab_title);
                tab_title.setText("YP Rating");
                tabView.findViewById(R.id.ypLogo).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets each review row's stars from the session result in the same order, so row i shows
     * reviews[i]; the community bar is updated only with a running promo, available reviews and
     * promo ratings.
     */
    private void updateReviewRatingStars(View v) {
        LinearLayout viewGroup = (LinearLayout) v.findViewById(R.id.layout_ponit_reviews);
        RatingBar ratingBar = null;

        BusinessReviewsResult reviewResult = Data.mipSession().getReviewsResult();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            ReviewListItem item = (ReviewListItem) viewGroup.getChildAt(i);
            ((RatingBar) item.findViewById(R.id.listitem_review_rating)).setRating((float) reviewResult.reviews[i].rating);
        }

        Promo prom = Data.appSession().getPromo();
        if (prom != null && reviewResult.totalAvailable > 0) {
            if (m_business.promoRatingInfo != null && m_business.promoRatingInfo.allPromoRatingCount > 0) {
                ratingBar = (RatingBar) v.findViewById(R.id.ratingBar_community);
                ratingBar.setRating((float) m_business.promoRatingInfo.allPromoAvgRating);
            }
        }
    }

    /**
     * Chooses one of three review layouts: an empty state when there are neither yp ratings nor
     * tripAdvisor reviews, the plain yp list when only yp ratings exist, and a two-tab pager when
     * tripAdvisor reviews exist. After a review change the rating header is first rebuilt from the
     * newest review result.
     */
    private void setupReviewsContent() {
        int taReviewCount = 0;

        if (m_business.tripAdvisor != null) {
            taReviewCount = m_business.tripAdvisor.reviewCount;
        }

        if (m_business.rateable) {
            TextView tv = (TextView) findViewById(R.id.textView_label_reviews);
            tv.setVisibility(View.VISIBLE);

            // If a new Review is added on MIP or if a review is modified/deleted, refresh the ratings summary header with the new data
            if (newReviewAddedOnMIP || reviewEditedOrDeleted) {
                BusinessReviewsResult reviewsResult = Data.mipSession().getReviewsResult();
                if (reviewsResult != null) {
                    // The fetched result covers every review only when fewer than five exist (the
                    // request limit), so only then is the average recomputed here; ratings 5, 4
                    // and 3 give 4.0.
                    m_business.ratingCount = reviewsResult.totalAvailable;
                    if (reviewsResult.totalAvailable < 5) {
                        m_business.averageRating = calculateAverageRating(reviewsResult, false, reviewsResult.totalAvailable);
                    }

                    // Get the promoReview count and rating for the community average
                    Promo prom = Data.appSession().getPromo();
                    if (prom != null) {
                        if (m_business.promoRatingInfo == null) {
                            m_business.promoRatingInfo = new PromoRatingInfo();
                        }
                        // The promo count and average follow the same five-review rule; the promo
                        // info object is created on first use.
                        if (reviewsResult.totalAvailable < 5) {
                            m_business.promoRatingInfo.allPromoRatingCount = calculatePromoReviewsCount(reviewsResult);
                            m_business.promoRatingInfo.allPromoAvgRating = calculateAverageRating(reviewsResult, true, m_business.promoRatingInfo.allPromoRatingCount);
                        }
                    }

                    setupRating();
                }
            }

            boolean ypRatings = false;
            if (m_business.rateable && m_business.ratingCount > 0) {
                ypRatings = true; // yp rating exists
            }

            // Both ta rating and yp rating are 0
            if (!ypRatings && taReviewCount == 0) {
                // get review list, populate into m_reviews

                BusinessReviewsResult reviewsResult = Data.mipSession().getReviewsResult();
                if (m_reviews != null && reviewsResult != null && reviewsResult.reviews != null) {
                    m_reviews.clear();
                    for (int i = 0; i < reviewsResult.reviews.length; i++) {
                        m_reviews.add(reviewsResult.reviews[i]);
                    }
                }

                updateReviews(m_reviews);

                findViewById(R.id.community_rating_container).setVisibility(View.GONE);

                findViewById(R.id.promo_rating_container).setVisibility(View.GONE);
                tv.setText("Reviews");

                findViewById(R.id.empty_reviews_container).setVisibility(View.VISIBLE);

                TextView capitions = (TextView) findViewById(R.id.review_post_captions);
                User user = Data.appSession().getUser();
                if (user != null && user.isSignedInToYP()) {
                    String authorName = "";
                    if (!TextUtils.isEmpty(user.profile.displayName)) {
                        authorName = user.profile.displayName + ",";
                    }
                    String date = UIUtil.formatDate(new Date(), "MM/dd/yy");
                    String captions = String.format("%s %s", authorName, date);
                    capitions.setText(captions);
                    capitions.setVisibility(View.VISIBLE);
                    findViewById(R.id.profile_photo).setVisibility(View.GONE);
                } else {
                    capitions.setVisibility(View.GONE);
                    findViewById(R.id.profile_photo).setVisibility(View.VISIBLE);
                }

                findViewById(R.id.button_add_review_container).setVisibility(View.VISIBLE);
                TextView textview = (TextView) findViewById(R.id.textview_add_review);
                if (m_business.isReviewedByCurrentUser) {
                    textview.setText(R.string.businessDetails_writeAnotherReviewButton);
                    textview.setTag(R.string.businessDetails_writeAnotherReviewButton);
                } else {
                    textview.setText(R.string.businessDetails_rateThisBusinessButton);
                    textview.setTag(R.string.businessDetails_rateThisBusinessButton);
                }
                textview.setOnClickListener(this);
                textview.setVisibility(View.VISIBLE);

                // Here the view-all button becomes a gray, non-clickable noRatingsYp label.
                Button button = (Button) findViewById(R.id.view_all_reviews);

                button.setText(R.string.noRatingsYp);
                button.setTextColor(0xFF999999);
                button.setTextSize(12);
                button.setOnClickListener(null);
                button.setVisibility(View.VISIBLE);

            } else {

                findViewById(R.id.empty_reviews_container).setVisibility(View.GONE);
                // At least one rating exists yp rating
                if (ypRatings && taReviewCount == 0) {
                    setupYPReviewsContent();
                    newReviewAddedOnMIP = false;
                    reviewEditedOrDeleted = false;
                } else {
                    // At least one rating exists between yp rating and ta rating
                    if (!(newReviewAddedOnMIP || reviewEditedOrDeleted)) {
                        m_customTabViewArray = new ArrayList<>();
                        m_viewPager = (WrapContentViewPager) findViewById(R.id.fragment_reviews_pager);
                        SlidingTabLayout layout = (SlidingTabLayout) findViewById(R.id.tabs);

                        layout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
                            @Override
                            public int getIndicatorColor(int position) {
                                return Color.BLACK;
                            }

                            @Override
                            public int getDividerColor(int position) {
                                return Color.LTGRAY;
                            }
                        });

                        // Each configured tab calls setCustomTabData, which appends the tab view
                        // to m_customTabViewArray, so the array's index matches the tab position.
                        layout.setCustomTabView(R.layout.review_tab_view, R.id.tab_title, new SlidingTabLayout.CustomTabConfigure() {
                            @Override
                            public void configureTabData(View tabView, int position) {
                                setCustomTabData(tabView, position);
                            }

                        });
                        Bundle args = new Bundle();
                        args.putParcelable("business_object", m_business);
                        List<Fragment> reviewList = new ArrayList<Fragment>();
                        YPReviewsFragment yp_fragment = new YPReviewsFragment();
                        TAReviewsFragment ta_fragment = new TAReviewsFragment();
                        yp_fragment.setArguments(args);
                        ta_fragment.setArguments(args);
                        reviewList.add(yp_fragment);
                        reviewList.add(ta_fragment);
                        FragmentManager fm = getSupportFragmentManager();
                        ReviewsFragmentPagerAdapter adapter = new ReviewsFragmentPagerAdapter(
                                fm, reviewList, getResources());
                        m_viewPager.setAdapter(adapter);
                        m_viewPager.setCurrentItem(0);
                        layout.setDistributeEvenly(true);
                        layout.setViewPager(m_viewPager);
                        layout.setOnPageChangeListener(getViewPagerPageChangeListener());
                    } else {
                        //If rated by yp and ta && (review written via MIP || review edited/deleted)
                        m_viewPager.getAdapter().notifyDataSetChanged();
                        m_viewPager.setCurrentItem(0, true);

                        for (int i = 0; i < m_viewPager.getChildCount(); i++) {
                            View child = m_viewPager.getChildAt(i);

                            // Only pager children tagged "YPREVIEW" get their stars refreshed from
                            // the new review result.
                            if (child.getTag().equals("YPREVIEW")) {
                                updateReviewRatingStars(child);
                            }
                        }
                        //Scrolling the scrollview to the Reviews Title position
                        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview_mip_content);
                        // Density is cut to an int before scaling, so at density 2.75 the offset
                        // is 84 × 2 = 168 px below the reviews title.
                        int density = (int) getResources().getDisplayMetrics().density;
                        int offset = 84 * density;
                        scrollView.smoothScrollTo(0, tv.getTop() + offset);

                        //MIP rating summary
                        updateYPTab();
                    }

                    newReviewAddedOnMIP = false;
                    reviewEditedOrDeleted = false;
                    findViewById(R.id.button_add_review_container).setVisibility(View.VISIBLE);
                    TextView textview = (TextView) findViewById(R.id.textview_add_review);

                    if (m_business.isReviewedByCurrentUser) {
                        textview.setText(R.string.businessDetails_writeAnotherReviewButton);
                        textview.setTag(R.string.businessDetails_writeAnotherReviewButton);
                    } else {
                        textview.setText(R.string.businessDetails_rateThisBusinessButton);
                        textview.setTag(R.string.businessDetails_rateThisBusinessButton);
                    }

                    textview.setOnClickListener(this);
                    textview.setVisibility(View.VISIBLE);

                    findViewById(R.id.textview_add_review_ab).setOnClickListener(this);

                    Button btn = (Button) findViewById(R.id.view_all_reviews);
                    // More than five ratings shows the view-all link; with five or fewer the
                    // button stays invisible but keeps its click listener.
                    if (m_business.ratingCount > 5) {
                        btn.setText("VIEW ALL REVIEWS");
                        btn.setTextColor(0xFF067AB4);
                        btn.setTextSize(13);
                    } else {
                        btn.setVisibility(View.INVISIBLE);
                    }

                    btn.setOnClickListener(this);
                }
            }
        }
    }

    /**
     * Draws one review tab: position 0 shows the yp rating or the no-ratings title with logo, any
     * other position shows the tripAdvisor rating and count. The highlighter follows the pager's
     * current item, so m_viewPager must be set before the tab layout configures tabs.
     */
    private void setCustomTabData(View v, int position) {
        //Tab title
        TextView tab_title = (TextView) v.findViewById(R.id.tab_title);
        if(m_customTabViewArray != null) {
            m_customTabViewArray.add(v);
        }
        boolean ypRatings = false;
        if (m_business.rateable && m_business.ratingCount > 0) {
            ypRatings = true; // yp rating exists
        }

        //Highlighter
        if(position == m_viewPager.getCurrentItem()) {
            v.findViewById(R.id.highlighter).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.highlighter).setVisibility(View.INVISIBLE);
        }

        ImageView ypLogo = (ImageView) v.findViewById(R.id.ypLogo);
        ypLogo.setVisibility(View.GONE);

        if(position == 0) {
            //For the tab - YP
            if (!ypRatings) {
                //If rated by TA only
                ypLogo.setVisibility(View.VISIBLE);
                tab_title.setText(getResources().getString(R.string.noRatingsYp));
                v.findViewById(R.id.ypRatingBar).setVisibility(View.GONE);
                v.findViewById(R.id.ypRatingCount).setVisibility(View.GONE);
                v.findViewById(R.id.yp_rating_container).setVisibility(View.GONE);
            } else {
                //Display YP title and YP rating stars.
                v.findViewById(R.id.yp_rating_container).setVisibility(View.VISIBLE);
                RatingBar ratingBar = (RatingBar) v.findViewById(R.id.ypRatingBar);
                ratingBar.setRating((float) m_business.averageRating);
                ratingBar.setSecondaryProgress(0);
                ratingBar.setVisibility(View.VISIBLE);

                TextView ratingCount = (TextView) v.findViewById(R.id.ypRatingCount);
                String ratingCountStr = UIUtil.formatItemCount(m_business.ratingCount);
                ratingCount.setText(ratingCountStr);
                ratingCount.setVisibility(View.VISIBLE);
                tab_title.setText(getResources().getString(R.string.businessReviews_YPTitlePrefix));
            }

            v.findViewById(R.id.textView_tripAdvisor).setVisibility(View.GONE);
            v.findViewById(R.id.ratingBar_tripAdvisor).setVisibility(View.GONE);
            v.findViewById(R.id.textView_ratingCount_tripAdvisor).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.textView_tripAdvisor).setVisibility(View.VISIBLE);
            v.findViewById(R.id.yp_rating_container).setVisibility(View.VISIBLE);
            RatingBar ratingBar = (RatingBar) v.findViewById(R.id.ratingBar_tripAdvisor);
            // The tabbed layout is built only when tripAdvisor has a non-zero review count, so
            // tripAdvisor is set whenever this branch draws a tab.
            ratingBar.setRating((float) m_business.tripAdvisor.rating);
            ratingBar.setSecondaryProgress(0);
            ratingBar.setVisibility(View.VISIBLE);

            TextView ratingCount = (TextView) v.findViewById(R.id.textView_ratingCount_tripAdvisor);
            String ratingCountStr = UIUtil.formatItemCount(m_business.tripAdvisor.reviewCount);
            ratingCount.setText(ratingCountStr);
            ratingCount.setVisibility(View.VISIBLE);

            v.findViewById(R.id.ypRatingBar).setVisibility(View.GONE);
            v.findViewById(R.id.ypRatingCount).setVisibility(View.GONE);
            tab_title.setText(getResources().getString(R.string.businessReviews_TAPartnersTitle));
        }
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Serves the two review fragments in list order. getItemPosition returns POSITION_NONE for the
     * yp fragment so notifyDataSetChanged recreates it with new reviews, while the tripAdvisor
     * fragment reports position 1 and is kept.
     */
    public class ReviewsFragmentPagerAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> mFragments;

        public ReviewsFragmentPagerAdapter(FragmentManager fm,
                                           List<Fragment> Fragments, Resources resources) {
            super(fm);
            mFragments = Fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public int getItemPosition(Object object) {
            if (object instanceof YPReviewsFragment) {
                return POSITION_NONE;
            } else if (object instanceof TAReviewsFragment){
                // the TripAdvisor page keeps its place as the second tab
                return 1;
            }
            return POSITION_NONE;
        }
    }

    /**
     * Builds the tab switch listener. Selecting a tab re-measures the pager, moves the
     * highlighter, and swaps the add-review controls: tab 1 shows the test button and, above five
     * tripAdvisor reviews, a link to all of them; tab 0 restores the normal button and the
     * view-all link.
     */
    private ViewPager.OnPageChangeListener getViewPagerPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                int taReviewCount = 0;
                if (m_business.tripAdvisor != null) {
                    taReviewCount = m_business.tripAdvisor.reviewCount;
                }

                // The wrap-content pager is re-measured unless both counts are equal and non-zero,
                // so its height fits the newly selected page.
                if (m_business.ratingCount == 0 || m_business.ratingCount != taReviewCount) {
                    m_viewPager.reMeasureCurrentPage(position);
                }
                for(int i = 0 ; i < m_customTabViewArray.size(); i++) {
                    if(i == position) {
                        m_customTabViewArray.get(i).findViewById(R.id.highlighter).setVisibility(View.VISIBLE);
                    } else {
                        m_customTabViewArray.get(i).findViewById(R.id.highlighter).setVisibility(View.INVISIBLE);
                    }
                }
                if (position == 1) {
                    findViewById(R.id.button_add_review_container).setVisibility(View.GONE);

                    findViewById(R.id.promo_ab_test_container).setVisibility(View.VISIBLE);
                    Button button = (Button) findViewById(R.id.textview_add_review_ab);
                    if (m_business.isReviewedByCurrentUser) {
                        button.setText(R.string.businessDetails_writeAnotherReviewButton_ab_test);
                        button.setTag(R.string.businessDetails_writeAnotherReviewButton);
                    } else {
                        button.setText(R.string.businessDetails_rateThisBusinessButton_ab_test);
                        // For users who have not reviewed, the tag is the test string's id;
                        // onClick treats any tag other than writeAnotherReviewButton as writing a
                        // new review.
                        button.setTag(R.string.businessDetails_rateThisBusinessButton_ab_test);
                    }

                    if (taReviewCount > 5) {
                        findViewById(R.id.review_view_all_ta_container).setVisibility(View.VISIBLE);
                        findViewById(R.id.textview_view_all_ta_reviews).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                launchTAWebView();
                                logADMSClick(R.id.textview_view_all_ta_reviews);
                            }
                        });
                    }
                    logADMSClick(R.id.abtest_tripadvisor);
                } else if (position == 0) {
                    findViewById(R.id.promo_ab_test_container).setVisibility(View.GONE);
                    findViewById(R.id.button_add_review_container).setVisibility(View.VISIBLE);
                    Button btn = (Button) findViewById(R.id.textview_add_review);
                    if (m_business.isReviewedByCurrentUser) {
                        btn.setText(R.string.businessDetails_writeAnotherReviewButton);
                        btn.setTag(R.string.businessDetails_writeAnotherReviewButton);
                    } else {
                        btn.setText(R.string.businessDetails_rateThisBusinessButton);
                        btn.setTag(R.string.businessDetails_rateThisBusinessButton);
                    }

                    // The view-all link is shown again only above five yp ratings.
                    if (m_business.ratingCount > 5) {
                        btn = (Button) findViewById(R.id.view_all_reviews);
                        btn.setVisibility(View.VISIBLE);
                    }

                    findViewById(R.id.review_view_all_ta_container).setVisibility(View.GONE);
                    logADMSClick(R.id.abtest_yp);
                }
            }


            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
    }

    /**
     * Opens the business's tripAdvisor reviews page, or the general tripAdvisorUrl string when the
     * business has no tripAdvisor data.
     */
    private void launchTAWebView() {
        WebViewIntent intent = new WebViewIntent(mContext);
        if (m_business.tripAdvisor != null) {
            intent.setUrl(m_business.tripAdvisor.reviewsUrl);
        } else {
            intent.setUrl(getResources().getString(R.string.tripAdvisorUrl));
        }
        intent.setTitle(getResources().getString(R.string.businessReviews_TitleLabel));
        mContext.startActivity(intent);
    }

    /**
     * Builds the plain review list for rateable, open businesses: up to five reviews from the
     * session, ratingCount taken from totalAvailable, promo and community rating bars while a
     * promo runs, the add-review button and the view-all or first-review prompt.
     */
    private void setupYPReviewsContent() {
        if (m_business.rateable && m_business.closed == 0) {
            // get review list, populate into m_reviews

            BusinessReviewsResult reviewsResult = Data.mipSession().getReviewsResult();
            if (reviewsResult != null) {
                m_reviews.clear();
                m_business.ratingCount = reviewsResult.totalAvailable;
                if (reviewsResult.reviews != null) {
                    for (int i = 0; i < reviewsResult.reviews.length && i < 5; i++) {
                        m_reviews.add(reviewsResult.reviews[i]);
                    }
                }
            }

            TextView tv = (TextView) findViewById(R.id.textView_label_reviews);
            tv.setVisibility(View.VISIBLE);

            Promo prom = Data.appSession().getPromo();
            if (prom != null && m_business.promoRatingInfo != null && m_business.promoRatingInfo.allPromoRatingCount > 0) {
                findViewById(R.id.promo_rating_container).setVisibility(View.VISIBLE);

                RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar_businessDetails);
                ratingBar.setRating((float) m_business.averageRating);
                ratingBar.setSecondaryProgress(0);

                TextView ratingCount = (TextView) findViewById(R.id.textView_ratingCount_businessDetails);
                String ratingCountStr = UIUtil.formatItemCount(m_business.ratingCount);
                ratingCount.setText(ratingCountStr);

                findViewById(R.id.community_rating_container).setVisibility(View.VISIBLE);
                ratingBar = (RatingBar) findViewById(R.id.ratingBar_community);
                ratingBar.setRating((float) m_business.promoRatingInfo.allPromoAvgRating);
                ratingBar.setSecondaryProgress(0);

                ratingCount = (TextView) findViewById(R.id.textView_ratingCount_community);
                ratingCountStr = UIUtil.formatItemCount(m_business.promoRatingInfo.allPromoRatingCount);
                ratingCount.setText(ratingCountStr);

            } else {
                findViewById(R.id.community_rating_container).setVisibility(View.GONE);
                findViewById(R.id.promo_rating_container).setVisibility(View.GONE);
            }

            findViewById(R.id.button_add_review_container).setVisibility(View.VISIBLE);

            TextView textview = (TextView) findViewById(R.id.textview_add_review);
            if (m_business.isReviewedByCurrentUser) {
                textview.setText(R.string.businessDetails_writeAnotherReviewButton);
                textview.setTag(R.string.businessDetails_writeAnotherReviewButton);
            } else {
                textview.setText(R.string.businessDetails_rateThisBusinessButton);
                textview.setTag(R.string.businessDetails_rateThisBusinessButton);
            }
            textview.setOnClickListener(this);
            textview.setVisibility(View.VISIBLE);

            Button btn = (Button) findViewById(R.id.view_all_reviews);
            if (m_business.ratingCount > 0) {
                // The title gets the formatted count, and the five slots are filled; with zero
                // ratings the button becomes a gray, non-clickable prompt to be the first
                // reviewer.
                tv.setText("Reviews " + UIUtil.formatItemCount(m_business.ratingCount));

                if (m_business.ratingCount > 5) {
                    btn.setText("VIEW ALL REVIEWS");
                    btn.setTextColor(0xFF067AB4);
                    btn.setTextSize(13);
                } else {
                    btn.setVisibility(View.INVISIBLE);
                }
                // setup individual item
                updateReviews(m_reviews);
            } else {
                btn.setText("Be the first to review this business.");
                btn.setTextColor(0xFF777777);
                btn.setTextSize(12);
                btn.setOnClickListener(null);
            }
        }
    }

    /**
     * Five fixed slots: slot k shows the review at index k-1 when the list has at least k entries,
     * and is hidden otherwise. Each slot passes its index so its click opens that review.
     */
    private void updateReviews(ArrayList<Review> reviews) {
        ReviewListItem item = (ReviewListItem) findViewById(R.id.review_1);
        if (reviews.size() >= 1) {
            item.showYourReview(true);
            item.setData(this, getSupportFragmentManager(), reviews.get(0), 0);
            item.setOnClickListener(this);
            item.setVisibility(View.VISIBLE);
        } else {
            item.setVisibility(View.GONE);
        }

        item = (ReviewListItem) findViewById(R.id.review_2);
        if (reviews.size() >= 2) {
            item.showYourReview(true);
            item.setData(this, getSupportFragmentManager(), reviews.get(1), 1);
            item.setOnClickListener(this);
            item.setVisibility(View.VISIBLE);
        } else {
            item.setVisibility(View.GONE);
        }

        item = (ReviewListItem) findViewById(R.id.review_3);
        if (reviews.size() >= 3) {
            item.showYourReview(true);
            item.setData(this, getSupportFragmentManager(), reviews.get(2), 2);
            item.setOnClickListener(this);
            item.setVisibility(View.VISIBLE);
        } else {
            item.setVisibility(View.GONE);
        }

        item = (ReviewListItem) findViewById(R.id.review_4);
        if (m_reviews.size() >= 4) {
            item.showYourReview(true);
            item.setData(this, getSupportFragmentManager(), m_reviews.get(3), 3);
            item.setOnClickListener(this);
            item.setVisibility(View.VISIBLE);
        } else {
            item.setVisibility(View.GONE);
        }

        item = (ReviewListItem) findViewById(R.id.review_5);
        if (m_reviews.size() >= 5) {
            item.showYourReview(true);
            item.setData(this, getSupportFragmentManager(), m_reviews.get(4), 4);
            item.setOnClickListener(this);
            item.setVisibility(View.VISIBLE);
        } else {
            item.setVisibility(View.GONE);
        }

        findViewById(R.id.view_all_reviews).setOnClickListener(this);
    }

    /**
     * Draws the photo strip from three sources: mediaData photos, the 360 id and the video
     * thumbnail. With none of them, open businesses that accept uploads get an add-photo prompt;
     * when display is allowed, a strip of at most 8 tiles with a count caption and a view-all
     * button is built.
     */
    private void setupPhotosUrl() {

        if (m_business.mediaData == null && m_business.yp360Id == null && m_business.videoImageUrl == null) {
            findViewById(R.id.gallery_photos_container).setVisibility(View.GONE);
            if (m_business.closed == 0 && m_business.photosUploadAllowed) {
                findViewById(R.id.add_photo_container).setVisibility(View.VISIBLE);
                TextView caption = (TextView) findViewById(R.id.add_photo_caption);
                caption.setVisibility(View.VISIBLE);
                caption.setText(getString(R.string.no_photos_found));
                findViewById(R.id.button_add_photo_container).setOnClickListener(this);
                Button btn = (Button) findViewById(R.id.add_photo_button);
                String captionsStr = getString(R.string.add_photos);
                btn.setText(captionsStr);
                btn.setTextColor(0xFF777777);
                btn.setTextSize(12);
                btn.setOnClickListener(null);
            }
        } else if (m_business.photosDisplayAllowed) {
            findViewById(R.id.gallery_photos_container).setVisibility(View.VISIBLE);
            LinearLayout layout = (LinearLayout) findViewById(R.id.business_photos_linearlayout);
            int index = 0;
            // One slot is reserved for each of the 360 and video tiles, so regular photo tiles get
            // tags starting after them.
            int offset = (m_business.yp360Id != null ? 1 : 0) + (m_business.videoImageUrl != null ? 1 : 0);
            layout.removeAllViews();

            if (m_business != null && m_business.mediaData != null && m_business.mediaData.mdPhotos != null) {
                BusinessPhoto[] photos = m_business.mediaData.mdPhotos;
                // Sorting happens in place, so mdPhotos itself takes the tag order that the detail
                // and gallery screens also use.
                Arrays.sort(photos, BusinessPhoto.Companion.getTagComparator());
                for (int i = 0; i < photos.length; i++) {
                    if (photos[i].getTags() != null) {
                        // The profile photo always goes to the front of the strip and the cover
                        // right after it, or to the front when there is no profile; both count
                        // toward the tile index.
                        if (photos[i].getTags().contains("profile")) {
                            View v = getPhotoView(photos[i].imagePath, R.id.business_profile_photo_item, index++);
                            layout.addView(v, 0);
                            m_isProfileAdded = true;
                            continue;
                        }

                        if (photos[i].getTags().contains("cover")) {
                            m_coverPhoto = photos[i];
                            View v = getCoverPhotoView(photos[i].imagePath, R.id.business_cover_photo_item, index++);
                            layout.addView(v, m_isProfileAdded ? 1 : 0);
                            continue;
                        }
                    }

                    View v = getPhotoView(photos[i].imagePath, R.id.business_photo_item, offset + index++);
                    layout.addView(v);
                    // Regular photos stop once the index plus the reserved slots reaches 8. With
                    // both a 360 and a video (offset 2), six photo tiles fit, and the two special
                    // tiles below make eight.
                    if (index + offset >= 8) {
                        break;
                    }
                }
            }

            // The 360 tile prefers the media data's id over the business's own and sits right
            // after the profile and cover tiles. Its show flag is true only when the id came from
            // the business itself.
            if ((m_business.mediaData != null && m_business.mediaData.mdYp360Id != null) || m_business.yp360Id != null) {
                boolean hasMediaYp360 = m_business.mediaData != null && m_business.mediaData.mdYp360Id != null;
                String yp360Url = getString(R.string.url_to_yp360,
                        hasMediaYp360 ? m_business.mediaData.mdYp360Id : m_business.yp360Id, "0078", "0078");
                View v = getPhotoView(yp360Url, R.id.business_yp360_item, getYP360Index(), !hasMediaYp360);
                layout.addView(v, getYP360Index());
                index++;
            }

            // The video tile follows the same rule with mdVideoThumb or videoImageUrl, placed
            // after the profile, cover and 360 tiles.
            if ((m_business.mediaData != null && m_business.mediaData.mdVideoThumb != null) || m_business.videoImageUrl != null) {
                boolean hasMediaVideo = m_business.mediaData != null && m_business.mediaData.mdVideoThumb != null;
                String videoThumbUrl = hasMediaVideo ? m_business.mediaData.mdVideoThumb : m_business.videoImageUrl;
                View v = getPhotoView(videoThumbUrl, R.id.business_video_item, getVideoIndex(), !hasMediaVideo);
                layout.addView(v, getVideoIndex());
                index++;
            }

            TextView caption = (TextView) findViewById(R.id.add_photo_caption);
            // The caption shows media_total_count when media data exists and the count is
            // positive; otherwise it shows the number of tiles just built.
            if (m_business.mediaData != null && m_business.media_total_count > 0) {
                caption.setText(String.format(getString(R.string.gallery_photos_count), m_business.media_total_count));
            } else {
                caption.setText(String.format(getString(R.string.gallery_photos_count), index));
            }
            caption.setVisibility(View.VISIBLE);
            findViewById(R.id.add_photo_container).setVisibility(View.VISIBLE);
            findViewById(R.id.button_add_photo_container).setOnClickListener(this);

            Button btn = (Button) findViewById(R.id.add_photo_button);
            String captionsStr = getString(R.string.view_all_photos);
            btn.setText(captionsStr);
            btn.setTextColor(0xFF067AB4);
            btn.setTextSize(13);
            btn.setOnClickListener(this);
        }
    }

    /**
     * Slot of the 360 tile: one past the profile tile and one past the cover tile when each
     * exists; with both it is 2.
     */
    private int getYP360Index() {
        return (m_isProfileAdded ? 1 : 0) + ((m_coverPhoto == null) ? 0 : 1);
    }

    /**
     * Slot of the video tile: the 360 slot plus one when the business has a yp360Id.
     */
    private int getVideoIndex() {
        return (m_isProfileAdded ? 1 : 0) + ((m_coverPhoto != null) ? 1 : 0) + ((m_business.yp360Id == null ? 0 : 1));
    }

    private View getPhotoView(String url, int viewId, int index) {
        return getPhotoView(url, viewId, index, true);
    }

    /**
     * Builds one square tile that reports clicks to onClick. Only the 360 and video tiles pass the
     * show flag on; all other tiles configure with false.
     */
    private View getPhotoView(String url, int viewId, int index, boolean show) {
        int w = ViewUtil.convertDp(PHOTO_SIZE, this);
        PhotoGridItem item = new PhotoGridItem(this, true);
        item.setLayout(w, w, FRAME_SIZE);
        item.setOnClickListener(this);
        switch (viewId) {
            case R.id.business_yp360_item:
            case R.id.business_video_item:
                item.configureCDN(url, viewId, index, show);
                break;
            default:
                item.configureCDN(url, viewId, index, false);
        }

        return item;
    }

    /**
     * The cover tile is three tiles wide and one high.
     */
    private View getCoverPhotoView(String url, int viewId, int index) {
        int w = ViewUtil.convertDp(PHOTO_SIZE, this);
        PhotoGridItem item = new PhotoGridItem(this, true);
        item.setLayout(w * 3, w, FRAME_SIZE);
        item.setOnClickListener(this);
        item.configureCDN(url, viewId, index, false);
        return item;
    }

    /**
     * Loads the businesses that were also clicked, using the ids in the details, into the
     * session's similar-business entry and logs their impression with moi "115"; failures leave
     * the session unchanged.
     */
    private void downloadAlsoClicked() {
        BusinessAlsoClickedTask act = new BusinessAlsoClickedTask(this);
        act.setIds(m_business.alsoClicked);
        User user = Data.appSession().getUser();
        if (user != null && user.isSignedInToYP()){
            act.setAccessToken(user.accessToken);
        }
        try {
            BusinessSearchResult bizRst = act.execute();

            // put into session
            Data.mipSession().setBusinessMoreLikeThis(bizRst);
            logAlsoClickedMoreLikeThis(bizRst, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Searches near the business for its heading, or "Restaurant" when it has none, leaving out
     * the business itself; the result goes to the same session entry and is logged with moi "58".
     */
    private void downloadNearby() {
        BusinessNearByTask st = new BusinessNearByTask(this);
        st.setLocation(((Business) m_business).latitude, ((Business) m_business).longitude);
        st.setExcludeId(m_business.impression.ypId);
        String displayCategory = UIUtil.INSTANCE.getBusinessHeading(m_business);
        if (displayCategory == null) {
            displayCategory = "Restaurant";
        }

        st.setSearchTerm(displayCategory);

        User user = Data.appSession().getUser();
        if (user != null && user.isSignedInToYP()) {
            st.setAccessToken(user.accessToken);
        }

        try {
            BusinessSearchResult bizRst = st.execute();

            // put into session
            Data.mipSession().setBusinessMoreLikeThis(bizRst);
            logAlsoClickedMoreLikeThis(bizRst, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills up to three similar-business rows from m_moreLikeThis. A chain button is wired only
     * when its business has a chainedValue, and carries that business as its tag for onClick; the
     * tracking request goes out for the first row with a tripAdvisor rating if it hasn't been sent
     * yet.
     */
    private void setupMoreLikeThisContent() {
        if (m_moreLikeThis != null && m_moreLikeThis.businesses != null && m_moreLikeThis.businesses.length != 0) {
            if (m_business.closed != 0) {
                ((TextView) findViewById(R.id.textView_also_suggestions_label)).setText("You Might Also Like");
            }

            findViewById(R.id.textView_also_suggestions_label).setVisibility(View.VISIBLE);

            BusinessListItem bli = (BusinessListItem) findViewById(R.id.business_list_item_1);
            bli.setDataForMoreLikeThis(m_moreLikeThis.businesses[0]);
            bli.setOnClickListener(this);
            bli.setVisibility(View.VISIBLE);

            if (m_moreLikeThis.businesses[0].chainedValue != null) {
                View chainBtn = bli.findViewById(R.id.business_chain_button);
                chainBtn.setOnClickListener(this);
                chainBtn.setTag(m_moreLikeThis.businesses[0]);
            }

            if (!m_taTrackingPixelSent && m_moreLikeThis.businesses[0].tripAdvisor != null
                    && m_moreLikeThis.businesses[0].tripAdvisor.rating > 0) {
                execBG(4000);
                m_taTrackingPixelSent = true;
            }

            bli = (BusinessListItem) findViewById(R.id.business_list_item_2);
            if (m_moreLikeThis.businesses.length > 1) {
                bli.setDataForMoreLikeThis(m_moreLikeThis.businesses[1]);
                bli.setOnClickListener(this);
                bli.setVisibility(View.VISIBLE);

                if (m_moreLikeThis.businesses[1].chainedValue != null) {
                    View chainBtn = bli.findViewById(R.id.business_chain_button);
                    chainBtn.setOnClickListener(this);
                    chainBtn.setTag(m_moreLikeThis.businesses[1]);
                }

                if (!m_taTrackingPixelSent && m_moreLikeThis.businesses[1].tripAdvisor != null
                        && m_moreLikeThis.businesses[1].tripAdvisor.rating > 0) {
                    execBG(4000);
                    m_taTrackingPixelSent = true;
                }
            }

            bli = (BusinessListItem) findViewById(R.id.business_list_item_3);
            if (m_moreLikeThis.businesses.length > 2) {
                bli.setDataForMoreLikeThis(m_moreLikeThis.businesses[2]);
                bli.setOnClickListener(this);
                bli.setVisibility(View.VISIBLE);

                if (m_moreLikeThis.businesses[2].chainedValue != null) {
                    View chainBtn = bli.findViewById(R.id.business_chain_button);
                    chainBtn.setOnClickListener(this);
                    chainBtn.setTag(m_moreLikeThis.businesses[2]);
                }

                if (!m_taTrackingPixelSent && m_moreLikeThis.businesses[2].tripAdvisor != null
                        && m_moreLikeThis.businesses[2].tripAdvisor.rating > 0) {
                    execBG(4000);
                    m_taTrackingPixelSent = true;
                }
            }
        }
    }

    /**
     * Fetches the user's My Book collections without the one whose code is "coupons". On failure a
     * network message dialog is shown, and the finally block always stores catArr, which is null
     * when the fetch failed before it was set.
     */
    private void downloadMyBookCategories(Object... params) {
        FavoriteCategory[] catArr = null;
        try {
            MyBookOrganizeGetTask ogt = new MyBookOrganizeGetTask(this);
            JSONObject rstObj = ogt.execute();
            JSONArray arr = rstObj.getJSONArray("collections");
            catArr = FavoriteCategory.parseArray(arr);

            List<FavoriteCategory> list = new ArrayList<>();
            for (FavoriteCategory category : catArr) {
                if ("coupons".equals(category.code)) {
                    continue;
                }
                list.add(category);
            }
            catArr = new FavoriteCategory[list.size()];
            list.toArray(catArr);
        } catch (Exception e) {
            e.printStackTrace();
            showMessageDialog("Uh oh. Minor network issue.", "We couldn't complete your request. Please try again.");
        } finally {
            Data.mipSession().setMyBookCategories(catArr);
        }

    }

    /**
     * Loads the featured collections for this page's id and the session location into the session;
     * on failure the session is left as it was.
     */
    private void downloadFeaturedCollections(Object... params) {
        try {
            FeaturedCollectionsCarouselTask fcTask = new FeaturedCollectionsCarouselTask(this);
            fcTask.setPageId(MIPLogging.getYPCSTPageId(BusinessMIPActivity.class.getName()));
            fcTask.setLocation(Data.appSession().getLocation());
            JSONObject rstObj = fcTask.execute();
            JSONArray arr = rstObj.getJSONArray("collections");
            FeaturedCollection[] categories = FeaturedCollection.parseArray(arr);

            Data.mipSession().setFeaturedCollections(categories);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On the first call the carousel's margins are adjusted and it is shown with this page's name;
     * later calls only swap its collections, since the GONE check skips the setup.
     */
    private void setupFeaturedCollectionsContent(Object... params) {
        FeaturedCollection[] fc = Data.mipSession().getFeaturedCollections();
        if (fc != null) {
            findViewById(R.id.textView_mip_featured_collections_header).setVisibility(View.VISIBLE);

            FCCarousel carousel = (FCCarousel) findViewById(R.id.fc_carousel_one);
            if (carousel.getVisibility() == View.GONE) {
                ViewUtil.adjustTextViewMargins(carousel);
                carousel.setVisibility(View.VISIBLE);
                carousel.setPageName(m_businessMIPPageName);
            }
            carousel.setCollections(fc);
        }
    }

    @Override
    protected void runTaskOrganize() {
        boolean firstTimeAdd2MyBookFromMIP = Data.appSettings().coachscreenMyBookMIP().get();
        if (!m_business.inMyBook && !firstTimeAdd2MyBookFromMIP && m_business.primaryCollection != null) {
            // Add to my book directly if a primary category is available,
            // unless it is the first time the user adds a business to My book
            execBG(512);
        } else {
            // pop up organized window
            showMyBookCategoriesDisplay();
        }
    }

    /**
     * Adds the business to its primary collection while a spinner shows: it marks the business as
     * in My Book, copies the collections from the server reply, redraws the summary bar, tells the
     * session and other screens, and shows a toast. The finally block always hides the spinner,
     * even after a failure.
     */
    private void runTaskMyBookDirectlyAdd() {
        try {
            execUI(1024, true);

            String[] cats = new String[1];
            cats[0] = m_business.primaryCollection;

            MyBookBusinessesAddTask mbbat = new MyBookBusinessesAddTask(this);
            mbbat.setBusiness(m_business);
            mbbat.setCollections(cats);
            JSONObject rst = mbbat.execute();
            m_business.inMyBook = true;

            Business biz = Business.parse(rst);
            m_business.collections = biz.collections;

            // update summary bar
            execUI(2048);

            Data.mipSession().setMyBookBusinessAdded(m_business.impression.ypId);
            YPBroadcast.myBookBusinessAdded(this, m_business, -1);

            // This id has no case in runTask here, so super.runTask handles it.
            execUI(-2147483615);

            // show toast
            showMyBookAddedToast(m_business.collections);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            execUI(1024, false);
        }
    }

    /**
     * params[0] must be a Boolean: true shows the spinner container, false removes it.
     */
    private void runTaskShowSpinner(Object... params) {
        boolean show = (Boolean) params[0];
        findViewById(R.id.spinner_container).setVisibility((show) ? View.VISIBLE : View.GONE);
    }

    private void runTaskShowMyBookSummaryBar() {
        updateMyBookAddedDisplay(true);
    }

    /**
     * Fetches the notes for this business with a per-ypid cache file in the external cache folder;
     * it returns null when there are no notes or the fetch fails.
     */
    private BusinessNote[] runTaskNotesRequest(Object... params) {
        BusinessNote[] noteArr = null;
        try {
            MyBookNotesGetTask mbngt = new MyBookNotesGetTask(this);
            mbngt.setYpid(m_business.impression.ypId);
            mbngt.setCacheFile(new File(getExternalCacheDir(),
                    "notes_" + m_business.impression.ypId));

            JSONObject rst = mbngt.execute();
            JSONArray notes = rst.optJSONArray("notes");
            if (notes != null && notes.length() != 0) {
                noteArr = BusinessNote.parseArray(notes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return noteArr;
    }

    /**
     * Builds the Uber request from the dropoff coordinates in params[0] and params[1], both
     * Doubles. The pickup is the session location when its source is 0, otherwise the last device
     * fix. The estimate is asked for only while showUber still holds, and the Uber object goes to
     * the session in every case.
     */
    private void runTaskGetUberPriceDetail(Object... params) {
        //get current location.
        Uber uber = new Uber();
        uber.dropoffLatitude = (Double) params[0];
        uber.dropoffLongitude = (Double) params[1];

        Location loc = Data.appSession().getLocation();
        if (loc != null && loc.source == 0) {
            uber.pickupLatitude = loc.latitude;
            uber.pickupLongitude = loc.longitude;
        } else if (Data.appSession().getLastDeviceLocation() != null) {
            android.location.Location location = Data.appSession().getLastDeviceLocation();
            uber.pickupLatitude = location.getLatitude();
            uber.pickupLongitude = location.getLongitude();
        }

        if (showUber()) {
            try {
                UberGetPriceDetailTask uberGetPriceDetailTask = new UberGetPriceDetailTask(this);
                uberGetPriceDetailTask.setDropoffLatitude(uber.dropoffLatitude);
                uberGetPriceDetailTask.setDropoffLongitude(uber.dropoffLongitude);
                uberGetPriceDetailTask.setPickupLatitude(uber.pickupLatitude);
                uberGetPriceDetailTask.setPickupLongitude(uber.pickupLongitude);

                UberPriceEstimator uberPriceEstimator = uberGetPriceDetailTask.execute();

                if (uberPriceEstimator != null) {
                    uber.priceEstimate = uberPriceEstimator.getLowastPriceExtimate();
                    uber.productId = uberPriceEstimator.getProductId();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // set to session
        Data.mipSession().setUber(uber);
    }

    /**
     * Rewrites the Uber button with the estimate when one arrived. runTaskGetUberPriceDetail
     * stores an Uber object even when the estimate fails, so the object is present when this task
     * runs.
     */
    private void updateUberPriceEstimate() {
        Button b = (Button) findViewById(R.id.button_business_ride_uber);
        Uber uber = Data.mipSession().getUber();
        String priceEst = uber.priceEstimate;
        if (priceEst != null) {
            b.setText(String.format(getString(R.string.ride_there_with_uber), priceEst));
            b.setOnClickListener(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        AndroidPermissionManager.isPermissionDialogInForeground = false;
        switch (requestCode) {
            case 4:
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    execBG(167772161);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Dispatch table for the task ids used by execBG and execUI. Download ids are powers of two
     * from 1 to 512, several of them shared with status bits; larger ids redraw the page once data
     * arrives, and any other id goes to super.runTask.
     */
    @Override
    public void runTask(int taskId, Object... params) {
        switch (taskId) {
            case 1:
                downloadDetails();
                break;
            case 4:
                downloadReviews(params);
                break;
            case 8:
                downloadDirections();
                break;
            case 16:
                downloadAlsoClicked();
                break;
            case 32:
                downloadNearby();
                break;
            case 64:
                downloadShortUrl((String) params[0]);
                break;
            case 128:
                downloadMyBookCategories(params);
                break;
            case 256:
                downloadFeaturedCollections(params);
                break;
            case 512:
                runTaskMyBookDirectlyAdd();
                break;
            case 1024:
                runTaskShowSpinner(params);
                break;
            case 2048:
                runTaskShowMyBookSummaryBar();
                break;
            case 5632:
                runTaskShowPTAPointCollectedMsg(params);
                break;
            case 12800:
                findViewById(R.id.container_add_review_link_section).setVisibility(View.GONE);
                findViewById(R.id.container_add_review_spacer_section).setVisibility(View.GONE);
                break;
            case 65536:
                onDetailsDownloaded();
                break;
            case 262144:
                // Each redraw task clears its own pending bit before drawing, so
                // isFirstRoundDownloadingDone and the saved status reflect what is still missing.
                m_downloadingStatus &= ~4;
                setupReviewsContent();
                break;
            case 524288:
                m_downloadingStatus &= ~8;
                m_directions = Data.mipSession().getDirectionsResult();
                setupDirectionsContent();
                break;
            case 1048576:
                // Both the also-clicked and nearby bits are cleared, since either download fills
                // the same session entry.
                m_downloadingStatus &= ~0x10;
                m_downloadingStatus &= ~0x20;
                m_moreLikeThis = Data.mipSession().getBusinessMoreLikeThis();
                setupMoreLikeThisContent();
                break;
            case 4194304:
                m_downloadingStatus &= ~0x100;
                setupFeaturedCollectionsContent(params);
                break;
            case 8388608:
                autoHideMyBookCategoriesDisplay(params);
                break;
            case 16777216:
                setUpMapIfNeeded();
                break;
            case 33554432:
                runTaskGetUberPriceDetail(params);
                break;
            case 67108864:
                m_downloadingStatus &= (~0x02000000);
                updateUberPriceEstimate();
                break;
            case 134217728:
                downloadUpdatedMediaData();
                break;
            case 167772160:
                setupPhotosUrl();
                break;
            case 167772161:
                runTaskYPCheckin();
                break;
            case 167772162:
                runTaskYPCheckedIn();
                break;
            case 167772163:
                runTaskDownloadCommunityEvents();
                break;
            case 167772164:
                runTaskSignInBeforeAction(params);
            default:
                super.runTask(taskId, params);
                break;
        }
    }

    /**
     * params[0] is the task id to run once the user is signed in; a signed-out user is sent
     * through the join flow first, and the task is queued only when that ends signed in.
     */
    private void runTaskSignInBeforeAction(Object... params) {
        try {
            User user = Data.appSession().getUser();
            if (user == null || !user.isSignedInToYP()) {
                JoinLandingActivityTask task = new JoinLandingActivityTask(this);
                user = task.execute();
            }
            if (user != null && user.isSignedInToYP()) {
                execBG((Integer) params[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the community events for showCheckInButton only when the reply has an events list;
     * the token is sent for signed-in users.
     */
    private void runTaskDownloadCommunityEvents() {
        YPCommunityEventsTask communityEventsTask = new YPCommunityEventsTask(this);
        User user = Data.appSession().getUser();
        if (user != null && user.isSignedInToYP()) {
            communityEventsTask.setAccessToken(user.accessToken);
        }
        try {
            CommunityEventsResult rst = communityEventsTask.execute();
            if (rst != null && rst.events != null) {
                Data.mipSession().setCommunityEvents(rst.events);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the check-in button into a gray, disabled "checked in" label with the gray icon in its
     * first character.
     */
    private void runTaskYPCheckedIn() {
        Button b = (Button) findViewById(R.id.button_youpark_check_in);
        Spannable cs = new SpannableString(getString(R.string.youpark_checked_in));
        cs.setSpan(new ImageSpan(getApplicationContext(), R.drawable.icon_youpark_check_in_gray, DynamicDrawableSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        b.setTextColor(Color.LTGRAY);
        b.setText(cs);
        b.setEnabled(false);
    }

    /**
     * Posts a check-in with lat, lon, precision and ypid. The location comes from the helper's
     * last fix or else the session's last device fix. With neither, the location settings check
     * starts instead, and its callbacks retry this task.
     */
    private void runTaskYPCheckin() {

        android.location.Location location = mGoogleHelper.getLastLocation();

        HashMap<String, String> params = new HashMap<String, String>();
        if (location != null) {
            params.put("lat", String.valueOf(location.getLatitude()));
            params.put("lon", String.valueOf(location.getLongitude()));
            params.put("precision", String.valueOf(location.getAccuracy()));

        } else if (Data.appSession().getLastDeviceLocation() != null) {
            params.put("lat", String.valueOf(Data.appSession().getLastDeviceLocation().getLatitude()));
            params.put("lon", String.valueOf(Data.appSession().getLastDeviceLocation().getLongitude()));
            params.put("precision", String.valueOf(Data.appSession().getLastDeviceLocation().getAccuracy()));
        } else {
            mGoogleHelper.checkLocationSettings(this);
            return;
        }

        params.put("ypid", m_business.impression.ypId);

        YPCommunityEventsCheckinTask task = new YPCommunityEventsCheckinTask(this);
        task.setPostParams(params);
        User user = Data.appSession().getUser();
        if (user != null && user.isSignedInToYP()) {
            task.setAccessToken(user.accessToken);
        }

        try {

            String msg = task.execute();
            // An empty reply counts as success: a thank-you naming the business is shown and task
            // 167772162 grays out the button. Any other reply text is shown as is.
            if (TextUtils.isEmpty(msg)) {
                showMessageDialog(String.format(getString(R.string.youpark_thanks_for_checkin), ((Business) m_business).name));
                execUI(167772162);
            } else {
                showMessageDialog(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refetches the first 8 photos and the total media count, then redraws the strip through task
     * 167772160. Each part keeps its old value when its own request fails.
     */
    private void downloadUpdatedMediaData() {
        BusinessPhotosTask businessPhotoTask = new BusinessPhotosTask(this);
        businessPhotoTask.setYpid(m_business.impression.ypId);
        businessPhotoTask.setOffset(0);
        businessPhotoTask.setLimit(8);
        try {
            BusinessPhoto[] photos = businessPhotoTask.execute();
            if (photos != null) {
                m_business.mediaData = new MediaData(photos);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        BusinessPhotosCountTask businessPhotoCountTask = new BusinessPhotosCountTask(this);
        businessPhotoCountTask.setYpid(m_business.impression.ypId);
        try {
            m_business.media_total_count = businessPhotoCountTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        execUI(167772160);
    }

    /**
     * Shows the points-collected dialog with the points text, unless a dialog is already in the
     * foreground.
     */
    private void runTaskShowPTAPointCollectedMsg(Object[] params) {
        String pointsCollected = (String) params[0];
        Bundle args = new Bundle();
        args.putString("pointsCollected", pointsCollected);
        m_dialogTask = new DialogTask(this);
        if (!m_dialogTask.isDialogInForeground()) {
            m_dialogTask.setDialog(PTAMipReviewSubmitedDialog.class);
            m_dialogTask.setArguments(args);
            try {
                m_dialogTask.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSessionChanged(Session session, String key) {
        if (!(session instanceof MIPSession)) {
            return;
        }

        if (MIPSession.BUSINESS_DETAILS.equals(key)) {
            execUI(65536);
        } else if (MIPSession.DIRECTIONS.equals(key)) {
            execUI(524288);
        } else if (MIPSession.BUSINESS_REVIEWS.equals(key)) {
            execUI(262144);
        } else if (MIPSession.BUSINESS_MORELIKETHIS.equals(key)) {
            execUI(1048576);
        } else if (MIPSession.MYBOOK_BUSINESS_ADDED.equals(key)) {
            execUI(-2147483646, true);
        } else if (MIPSession.MYBOOK_BUSINESS_DELETED.equals(key)) {
            execUI(-2147483646, false);
        } else if (MIPSession.FEATURED_COLLECTIONS.equals(key)) {
            execUI(4194304);
        } else if (MIPSession.UBER_PRODUCT.equals(key)) {
            execUI(67108864);
        } else {
            super.onSessionChanged(session, key);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.business_photo_item:
            case R.id.business_yp360_item:
            case R.id.business_profile_photo_item:
            case R.id.business_video_item:
                // Regular, 360, profile and video tiles open the photo detail screen at the tile's
                // position; the cover tile opens the gallery instead.
                launchPhotoDetailActivity(v);
                break;

            case R.id.business_cover_photo_item:
                launchPhotoGalleryActivity();
                break;

            case R.id.textView_mip_suggest_edit:
                // 建议编辑入口
                if (m_business != null) {
                    WebViewIntent intent = new WebViewIntent(this);
                    intent.setTitle("Suggest an Edit");
                    // The suggest-edit URL is built from a format string with the update host from
                    // the debug settings and the ypid; the finish URL is where the web view stops.
                    String url = String.format(getString(R.string.business_suggest_edit_url),
                            Data.debugSettings().updateBusinessHost().get(), m_business.impression.ypId);
                    intent.setUrlInternal(true);
                    intent.setUrl(url);
                    String finishUrl = String.format(getString(R.string.business_suggest_edit_url_finish),
                            Data.debugSettings().updateBusinessHost().get());
                    intent.setFinishUrl(finishUrl);
                    startActivity(intent);

                    Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionCompletedITL, true, false);
                }
                break;

            case R.id.textView_mybook_categories:
            case R.id.imageView_edit_my_book:
            case R.id.textView_name_and_mybook_divider:
                runTaskOrganize();
                break;

            case R.id.layout_closed_message:
                runTaskUpdateBusinessInfo();
                break;

            case R.id.button_youpark_check_in: {
                // Check-in needs a signed-in user, so the sign-in task runs first with the
                // check-in task id as its follow-up.
                execBG(167772164, 167772161);
                break;
            }

            case R.id.button_business_phone:
                if (((Business) m_business).phone != null) {
                    startActivity(AppUtil.getPhoneCallIntent(((Business) m_business).phone));
                    Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionCalledBusiness, true, false);
                    // Integer.MIN_VALUE has no case in runTask here, so super.runTask handles it.
                    execBG(Integer.MIN_VALUE);
                }
                break;

            case R.id.layout_map_view:
                if (m_business != null) {
                    startActivity(new DirectionsIntent(this, m_business));
                    break;
                }

            case R.id.button_rate_this_business:
                // The tag set with the label decides whether the tap edits an existing review or
                // writes a new one.
                if (v.getTag().equals(R.string.businessDetails_writeAnotherReviewButton)) {
                    onClickEditReview();
                } else {
                    onClickWriteReview();
                }
                break;

            case R.id.button_business_ride_uber: {
                Uber uber = Data.mipSession().getUber();
                if (uber != null) {
                    // The address joins street, city, state and zip with ", " and is URL-encoded.
                    // When no app handles the Uber intent, the web intent opens instead.
                    StringBuilder sb = new StringBuilder();
                    if (m_business.address != null) {
                        sb.append(m_business.address).append(", ");
                    }
                    if (((Business) m_business).city != null) {
                        sb.append(((Business) m_business).city).append(", ");
                    }
                    if (((Business) m_business).state != null) {
                        sb.append(((Business) m_business).state).append(", ");
                    }
                    if (((Business) m_business).zip != null) {
                        sb.append(((Business) m_business).zip);
                    }
                    uber.address = Uri.encode(sb.toString());
                    try {
                        Intent uberIntent = AppUtil.getUberIntent(this, uber);
                        startActivity(uberIntent);
                    } catch (ActivityNotFoundException ex) {
                        Intent uberWebIntent = AppUtil.getUberWebIntent(this, uber);
                        startActivity(uberWebIntent);
                    }
                }
                break;
            }

            // Menu & Menu Items
            case R.id.button_view_menu: {
                MenuIntent menuIntent = new MenuIntent(this);
                menuIntent.setBusiness(m_business);
                startActivity(menuIntent);
                break;
            }

            case R.id.button_schedule_online: {
                WebViewIntent intent = new WebViewIntent(this);
                intent.setTitle(getString(R.string.businessDetails_scheduleOnlineButton));
                // Schedule, reservation and order buttons open their feature URLs in a web view;
                // they only get listeners when the matching feature flag is set.
                intent.setUrl(m_business.features.actions.schedulingURL);
                startActivity(intent);
                break;
            }
            case R.id.button_make_a_reservation: {
                WebViewIntent w_intent = new WebViewIntent(this);
                w_intent.setTitle(getString(R.string.businessDetails_makeAReservationButton));
                w_intent.setUrl(m_business.features.actions.reservationURL);
                startActivity(w_intent);
                Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionBookedTable, true, false);
                break;
            }
            case R.id.button_order_online: {
                WebViewIntent webIntent = new WebViewIntent(this);
                webIntent.setTitle(getString(R.string.businessDetails_orderOnlineButton));
                webIntent.setUrl(m_business.features.actions.orderOnlineURL);
                startActivity(webIntent);
                break;
            }
            case R.id.button_showtimes: {
                ShowtimesIntent showtimesIntent = new ShowtimesIntent(this);
                showtimesIntent.setBusiness(m_business);
                showtimesIntent.setTicketingEnabled(m_business.features != null && m_business.features.actions.isMovieTicketing);
                startActivity(showtimesIntent);
                break;
            }
            case R.id.textView_yext_message: {
                WebViewIntent yextIntent = new WebViewIntent(this);
                yextIntent.setTitle(((Business) m_business).name);
                yextIntent.setUrl(m_business.yextUrl);
                startActivity(yextIntent);
                break;
            }

            case R.id.mybook_notes:
                if (m_business != null) {
                    NotesIntent intent = new NotesIntent(this);
                    intent.setBusiness(m_business);
                    intent.setHasExisting(m_business.hasNote);
                    intent.setEditNote(m_business.hasNote);
                    // The trailing 1 matches the request code that onActivityResult treats as the
                    // notes result.
                    execBG(-2147483640, false, intent, 1);
                }
                break;

            case R.id.view_banner_ads_one: {
                WebViewIntent webViewIntent = new WebViewIntent(this);
                // The banner only has a listener when setupDetailsContent found a cta, so cta is
                // set here.
                webViewIntent.setTitle(cta.text);
                webViewIntent.setUrl(cta.url);
                startActivity(webViewIntent);
                break;
            }
            case R.id.view_business_details: {
                BusinessDetailsIntent bizDetailsIntent = new BusinessDetailsIntent(this);
                bizDetailsIntent.setBusiness(m_business);
                startActivity(bizDetailsIntent);
                break;
            }
            case R.id.view_redeem_coupons: {
                CouponMIPIntent couponIntent = new CouponMIPIntent(this);
                couponIntent.setBusiness(m_business);
                startActivity(couponIntent);
                break;
            }
            case R.id.button_add_photo_container:
                runTaskAddPhoto();
                break;
            case R.id.add_photo_button:
                launchPhotoGalleryActivity();
                logViewAllPhotoClick();
                break;

            // Reviews
            case R.id.review_1:
                viewReview(0);
                break;

            case R.id.review_2:
                viewReview(1);
                break;

            case R.id.review_3:
                viewReview(2);
                break;

            case R.id.review_4:
                viewReview(3);
                break;

            case R.id.review_5:
                viewReview(4);
                break;

            case R.id.textview_add_review_ab:
            case R.id.textview_add_review:
                // Same tag rule as the rate button; the test button and the normal add-review text
                // share it.
                if (v.getTag().equals(R.string.businessDetails_writeAnotherReviewButton)) {
                    onClickEditReview();
                    break;
                }
                onClickWriteReview();
                break;

            case R.id.view_all_reviews: {
                BusinessReviewsIntent reviewsIntent = new BusinessReviewsIntent(this);
                reviewsIntent.setBusiness(m_business);
                reviewsIntent.setBusinessReviews(m_reviews);
                reviewsIntent.setTotalReviewsAvailable(m_business.ratingCount);
                // Request 7 brings back the review list that replaces m_reviews.
                startActivityForResult(reviewsIntent, 7);
                break;
            }

            case R.id.business_list_item_1:
                // Each similar-business row only has a listener when its business exists, so the
                // index is in range.
                startMoreLikeThisMIP(m_moreLikeThis.businesses[0]);
                break;

            case R.id.business_list_item_2:
                startMoreLikeThisMIP(m_moreLikeThis.businesses[1]);
                break;

            case R.id.business_list_item_3:
                startMoreLikeThisMIP(m_moreLikeThis.businesses[2]);
                break;

            case R.id.container_add_review_link_section:
                onClickWriteReview();
                break;

            case R.id.view_coach_screen_cover:
                onClickCoachScreenCover();
                break;

            case R.id.try_again_button:
                // Clears the error first; otherwise checkErrMsg would block the content when
                // details arrive.
                m_errMsg = null;
                downloadAll();
                break;

            case R.id.business_chain_button: {
                // The chain button's tag holds its business, set in setupMoreLikeThisContent, and
                // starts a chain search with its chainedValue and name.
                Business chainedBusiness = (Business) v.getTag();
                BusinessSRPIntent srpIntent = new BusinessSRPIntent(this);
                srpIntent.setChainSearch(chainedBusiness.chainedValue, null);
                srpIntent.setSearchTerm(chainedBusiness.name);
                startActivity(srpIntent);
                break;
            }

            case R.id.search_view_term: {
                SearchIntent lsearchIntent = new SearchIntent(this);
                lsearchIntent.setLoggingProp7("mip_business_detail_search_term");
                startActivity(lsearchIntent);
                break;
            }

            default:
                break;
        }
        logADMSClick(v.getId());
    }

    /**
     * Opens the photo detail screen with the sorted photos, the total count (less one when a cover
     * photo is known) and the position taken from the tile's tag; request 0 returns the updated
     * photo list.
     */
    private void launchPhotoDetailActivity(View view) {
        PhotoDetailIntent photoDetailIntent = new PhotoDetailIntent(this, false);
        photoDetailIntent.setFromProfile(false);
        photoDetailIntent.setIsPrivate(false);
        BusinessPhoto[] photos = m_business.mediaData != null ? m_business.mediaData.mdPhotos : null;
        if(photos != null){
            Arrays.sort(photos, BusinessPhoto.Companion.getTagComparator());
            photoDetailIntent.setBusinessPhotos(new ArrayList<>(Arrays.asList(photos)));
            if(m_coverPhoto != null){
                photoDetailIntent.setBusinessPhotosTotal(m_business.media_total_count - 1);
            } else {
                photoDetailIntent.setBusinessPhotosTotal(m_business.media_total_count);
            }
        }

        photoDetailIntent.setBusiness(m_business);
        photoDetailIntent.setImagePosition(getViewTag(view));
        photoDetailIntent.setBusinessHasProfilePhoto(m_isProfileAdded);
        startActivityForResult(photoDetailIntent, 0);
    }

    /**
     * Opens the gallery with the sorted photos, the total count, the cover photo and the profile
     * flag; request 4 returns the updated photo list.
     */
    private void launchPhotoGalleryActivity() {
        PhotoGalleryViewIntent photoGalleryIntent = new PhotoGalleryViewIntent(this);
        photoGalleryIntent.setFromProfile(false);
        photoGalleryIntent.setIsPrivate(false);
        if (m_business.mediaData != null && m_business.mediaData.mdPhotos != null) {
            BusinessPhoto[] photos = m_business.mediaData.mdPhotos;
            Arrays.sort(photos, BusinessPhoto.Companion.getTagComparator());
            photoGalleryIntent.setBusinessPhotos(new ArrayList<>(Arrays.asList(photos)));
        }
        photoGalleryIntent.setBusinessMediaDataTotal(m_business.media_total_count);
        photoGalleryIntent.setBusiness(m_business);
        photoGalleryIntent.setCoverPhoto(m_coverPhoto);
        photoGalleryIntent.setBusinessHasProfilePhoto(m_isProfileAdded);
        startActivityForResult(photoGalleryIntent, 4);
    }

    /**
     * Tile tags count the cover slot, so with a cover known every positive tag is moved down by
     * one: tag 3 becomes 2, and tag 0 stays 0.
     */
    private Integer getViewTag(View view){
        return (((Integer)view.getTag()) > 0 && m_coverPhoto != null) ? (Integer)(((Integer)view.getTag()) - 1) : (Integer)view.getTag();
    }

    @Override
    public void onPopupTouched() {
        m_organizingTimeoutFlag++;
    }

    @Override
    public void onPopupRemoved() {
        m_organizingTimeoutFlag++;
        hideMyBookCategoriesDisplay();
    }

    /**
     * Opens the review detail screen at the given slot, with the shown list and the total count;
     * request 7 returns the list.
     */
    private void viewReview(int reviewPosition) {
        ReviewDetailIntent intent = new ReviewDetailIntent(this);
        intent.setBusiness(m_business);
        intent.setReviews(m_reviews);
        intent.setReviewsTotal(m_business.ratingCount);
        intent.setReviewPosition(reviewPosition);
        startActivityForResult(intent, 7);
    }

    /**
     * Opens a new page for the chosen business with the same search term and closes this one.
     * m_retainData keeps this page's onDestroy from clearing the session the new page is filling.
     */
    private void startMoreLikeThisMIP(Business moreLikeThisBusiness) {
        BusinessMIPIntent intent = new BusinessMIPIntent(this);
        intent.setBusiness(moreLikeThisBusiness);
        intent.setSearchTerm(m_what);
        startActivity(intent);

        m_retainData = true;
        finish();
        logMoreLikeThis(moreLikeThisBusiness);
    }

    /**
     * Uber shows only when the business doesn't suppress it, Uber is available and location is on,
     * and the pickup is between 0 and 100 miles from the business: 100.0 shows, 100.1 does not.
     * With no usable pickup the distance stays -1 and the button is hidden.
     */
    private boolean showUber() {
        boolean show = false;
        if (!m_business.suppressUber && Data.appSession().isUberAvailable()) {
            // make sure location is enabled.
            if (AppUtil.isLocationEnabled(this)) {
                double distanceMiles = -1.0;

                Location loc = Data.appSession().getLocation();
                // Only a session location with source 0 serves as pickup; otherwise the last
                // device fix is used.
                if (loc != null && loc.source == 0) {
                    LatLng pickup = new LatLng(loc.latitude, loc.longitude);
                    distanceMiles = UIUtil.calculateDistance(m_business, pickup);
                } else if (Data.appSession().getLastDeviceLocation() != null) {
                    android.location.Location location = Data.appSession().getLastDeviceLocation();
                    LatLng pickup = new LatLng(location.getLatitude(), location.getLongitude());
                    distanceMiles = UIUtil.calculateDistance(m_business, pickup);
                }

                show = !(distanceMiles < 0 || distanceMiles > 100);
            }
        }
        return show;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        m_map = googleMap;
        if (m_map != null) {
            m_map.setOnMarkerClickListener(this);
            m_map.setOnMapClickListener(this);
            m_map.getUiSettings().setZoomControlsEnabled(false);
            m_map.getUiSettings().setAllGesturesEnabled(false);
            // Set location on the map.
            LatLng pos = null;
            Location loc = Data.appSession().getLocation();
            if (loc != null) {
                // user location
                pos = new LatLng(loc.latitude, loc.longitude);
                android.location.Location mapCurLoc = Data.appSession().getLastDeviceLocation();
                if (mapCurLoc != null) {
                    LatLng myLoc = new LatLng(mapCurLoc.getLatitude(), mapCurLoc.getLongitude());
                    m_map.addMarker(new MarkerOptions().position(myLoc)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pin_number_01))
                            .visible(true));
                }
            }

            if (m_business != null && m_business.mappable) {
                //business location
                pos = new LatLng(((Business) m_business).latitude, ((Business) m_business).longitude);
                m_map.addMarker(new MarkerOptions().position(pos)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pin_bpi_01))
                        .visible(true));
            }

            if (pos != null) {
                if (loc == null) {
                    m_map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 13));
                } else {
                    m_map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 13));
                }
            }
        }
    }

    /**
     * Asks for the map asynchronously only while none has been delivered; onMapReady then stores
     * it.
     */
    private void setUpMapIfNeeded() {
        if (m_map == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map_directions);
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        onMapClicked();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        onMapClicked();
        return true;
    }

    /**
     * Opens the full map screen with the directions and short URL; request 3 can report that the
     * business was added to My Book.
     */
    private void onMapClicked() {
        if (m_business != null) {
            BusinessMIPMapIntent intent = new BusinessMIPMapIntent(this);
            intent.setBusiness(m_business);
            intent.setDirections(m_directions);
            intent.setShortUrl(m_shortUrl);

            startActivityForResult(intent, 3);

            logMapClick();
        }
    }

    /**
     * Starts the system location-settings dialog with request 9003, which onActivityResult
     * answers; a failure to start it is ignored.
     */
    public void onGoogleLocationResolutionRequired(Status status) {
        try {
            status.startResolutionForResult(this, 9003);
        } catch (IntentSender.SendIntentException e) {
        }
    }

    /**
     * Location settings are fine, so the check-in is tried again.
     */
    public void onGoogleLocationResolutionSuccess(Status status) {
        execBG(167772161);
    }

    /** A device fix is kept as the last device location, which the check-in falls back on. */
    @Override
    public void onGoogleLocationUpdate(android.location.Location location) {
        Data.appSession().setLastDeviceLocation(location);
    }

    /**
     * Passes the edit-review broadcast back as this activity's result, for pages opened from
     * visitBusiness.
     */
    private void updateEditReviewData(Intent data) {
        setResult(RESULT_OK, data);
    }

    /**
     * Swaps in the changed collection with the same uniqueId and stores the array again so the
     * session reports the change, which task 4194304 redraws; nothing happens when no collection
     * matches.
     */
    private void onFeaturedCollectionChangeReceived(FeaturedCollection fc) {
        FeaturedCollection[] collections = Data.mipSession().getFeaturedCollections();
        if (collections != null) {
            boolean changed = false;
            for (int i = 0; i < collections.length; i++) {
                if (fc.uniqueId.equals(collections[i].uniqueId)) {
                    collections[i] = fc;
                    changed = true;
                    break;
                }
            }

            if (changed) {
                Data.mipSession().setFeaturedCollections(collections);
            }
        }
    }

    /**
     * Applies a My Book broadcast for the same listing. Equal collection codes in the same order
     * end it early, so the broadcast this page sends after a direct add does not loop back into
     * another session update. Order matters: codes a,b against b,a count as changed.
     */
    private void onMyBookBusinessAddedReceived(Business business) {
        // check if the business is the same one
        if (business.impression.listingId.equals(m_business.impression.listingId)) {
            // compare its collections
            if (business.collections != null && m_business.collections != null
                    && business.collections.length == m_business.collections.length) {
                boolean same = true;
                for (int i = 0; i < business.collections.length; i++) {
                    String collCode1 = business.collections[i].code;
                    String collCode2 = m_business.collections[i].code;
                    if (!collCode1.equals(collCode2)) {
                        same = false;
                        break;
                    }
                }
                if (same) {
                    return;
                }
            }
            // refresh the data
            m_business.inMyBook = business.inMyBook;
            m_business.collections = business.collections;
            Data.mipSession().setMyBookBusinessAdded(business.impression.ypId);
        }
    }

    /**
     * Logs the page view on two channels: prop60 lists the page's features, each ending in a
     * comma, and pf lists a parallel set for the second channel. A business whose only matching
     * features are a restaurant menu and a phone gives prop60 "menu,phone,".
     */
    private void logPageView() {
        // ADMS page view log
        Bundle bundle = new Bundle();
        bundle.putString("pageName", m_businessMIPPageName);
        bundle.putString("events", "event5");
        //ADMS heading pro62 log tracking
        if (m_business.impression.headingCode != null) {
            bundle.putString("prop62", m_business.impression.headingCode);
        }

        if (m_business.listingType != null) {
            if (m_business.listingType.equalsIgnoreCase("free")) {
                bundle.putString("prop61", "free");
            } else {
                bundle.putString("prop61", "advertiser");
            }
        }

        StringBuilder pro60Values = new StringBuilder();
        StringBuilder pf = new StringBuilder();
        if (UIUtil.hasRestaurantMenu(m_business)) {
            pro60Values.append("menu,");// ADMS - menu
            pf.append("menu,");
        } else if (UIUtil.hasServices(m_business)) {
            pro60Values.append("service_menu,"); // ADMS - service_menu
            pf.append("service-menu,");
        } else if (UIUtil.hasProducts(m_business)) {
            pro60Values.append("product_menu,"); // ADMS - product_menu
            pf.append("product-menu,");
        }

        // The BBB grade is logged only when no tripAdvisor rating is logged; an accredited grade A
        // gives "bbb-accredited-A,", where accredited means the first value of bbb_accreditation
        // is "1".
        boolean showTA = false;
        if (m_business.tripAdvisor != null && m_business.tripAdvisor.rating > 0) {
            showTA = true;
            pro60Values.append("tripadvisor,"); // ADMS - tripadvisor
            pf.append("tripadvisor,");
        }

        if (!showTA && m_business.features != null && m_business.features.bbb_grade != null) {
            StringBuilder bbb_text = new StringBuilder("bbb-");
            if (m_business.features.bbb_accreditation != null && UIUtil.getFirstValue(m_business.features.bbb_accreditation).equals("1")) {
                bbb_text.append("accredited-");
            }
            bbb_text.append(UIUtil.getFirstValue(m_business.features.bbb_grade));
            bbb_text.append(",");
            pro60Values.append(bbb_text.toString());// ADMS - bbb
            pf.append("bbb,");
        }

        if (m_business.features != null && m_business.features.actions.reservations) {
            pro60Values.append("reservation-" + m_business.features.actions.sourceCode + ","); // ADMS - reservation
            pf.append("booktable-" + m_business.features.actions.sourceCode + ",");
        }

        if (m_business.features != null && m_business.features.actions.orderOnline) {
            pro60Values.append("grubhub-" + m_business.features.actions.sourceCode + ","); // ADMS - grubhub
            pf.append("grub_hub-" + m_business.features.actions.sourceCode + ",");
        }

        if (m_business.features != null && m_business.features.actions.hasScheduling) {
            pro60Values.append("scheduling-" + m_business.features.actions.sourceCode + ","); // ADMS - scheduling
            pf.append("scheduling-" + m_business.features.actions.sourceCode + ",");
        }

        if (m_business.features != null && m_business.features.actions.hasMovieTimes) {
            if (m_business.features.actions.isMovieTicketing) {
                pro60Values.append("showtimes-tickets-" + m_business.features.actions.sourceCode + ",");// ADMS - showtimes_tickets
            } else {
                pro60Values.append("showtimes-" + m_business.features.actions.sourceCode + ",");// ADMS - showtimes
            }
        }

        if (m_business.mappable && showUber()) {
            if (AppUtil.isUberAppAvailable(this)) {
                pro60Values.append("uber-withapp,");
            } else {
                pro60Values.append("uber,"); // ADMS - uber
            }
        }

        if (m_business.coupons != null && m_business.coupons.length > 0) {
            pro60Values.append("coupon,"); // ADMS - coupon
            pf.append("coupon,");
        }

        if (m_business.photosDisplayAllowed) {
            pro60Values.append("photo,"); // ADMS - photo
            pf.append("photo-gallery,");
        }

        if (m_business.videoId != null) {
            pro60Values.append("video,"); // ADMS - video
            pf.append("video,");
        }

        if (m_business.yp360Id != null) {
            pro60Values.append("yp360,"); // ADMS - yp360
        }

        if (m_business.rateable && (m_business.ratingCount > 0)) {
            pro60Values.append("ratings,"); // ADMS - ratings
            pf.append("reviews,");
        }

        if (m_business.description.email != null) {
            pf.append("email-business,");
        }

        if (m_business.description.website != null) {
            pf.append("visit-website,");
        }

        if (((Business) m_business).phone != null) {
            pro60Values.append("phone,"); // ADMS - phone
        }

        if (m_isProfileAdded) {
            pro60Values.append("profile-photo,");
        }

        if (m_coverPhoto != null) {
            pro60Values.append("cover-photo,");
        }

        if (showCheckInButton()) {
            pro60Values.append("yp_event_check-in,");
            pf.append("ypEventCheck-in,");
        }

        if (m_business.features != null && m_business.features.business_cta != null) {
            pro60Values.append("mip_cta_link,");
        }

        //log promo id for pta business
        Promo promo = Data.appSession().getPromo();
        // With a running promo the feature list gets "pta_add_review," and prop69 carries the
        // promo id.
        if (promo != null) {
            pro60Values.append("pta_add_review,");
            bundle.putString("prop69", String.valueOf(promo.id));
        }

        bundle.putString("prop60", pro60Values.toString());
        Log.admsPageView(this, bundle);

        // YPCST Page view log
        Bundle ypcstLogBundle = new Bundle();
        ypcstLogBundle.putString("moi", "8");
        ypcstLogBundle.putString("pf", pf.toString());
        if (m_business != null) {
            ypcstLogBundle.putParcelable("business", m_business);
        }
        Log.ypcstImpression(this, ypcstLogBundle);
    }

    /**
     * Logs one click on both channels. The switch picks a link type for each view; unless the case
     * sets skipDefaultEvents, the business's click events are added, plus event52, event20 or
     * event13 for the My Book icon, phone and map. Ids without a case log nothing.
     */
    private void logADMSClick(int resId) {
        Bundle extras = null;
        Bundle bundle = null;
        String linkType = null;
        String pageName = m_businessMIPPageName;
        boolean skipDefaultEvents = false;
        switch (resId) {
            case R.id.business_photo_item:
                linkType = "1499";
                bundle = getADMSBundle(linkType, pageName);
                extras = getYPCSTBundle(linkType);
                break;

            case R.id.business_yp360_item:
                linkType = "1335";
                bundle = getADMSBundle(linkType, pageName);
                extras = getYPCSTBundle(linkType);
                break;

            case R.id.business_cover_photo_item:
                linkType = "2223";
                bundle = getADMSBundle(linkType, pageName);
                extras = getYPCSTBundle(linkType);
                break;

            case R.id.business_profile_photo_item:
                linkType = "2224";
                bundle = getADMSBundle(linkType, pageName);
                extras = getYPCSTBundle(linkType);
                break;

            case R.id.business_video_item:
                linkType = "40";
                bundle = getADMSBundle(linkType, pageName);
                extras = getYPCSTBundle(linkType);
                break;

            case R.id.abtest_tripadvisor:
                linkType = "2397";
                bundle = getADMSBundle(linkType, pageName);
                extras = getYPCSTBundle(linkType);
                skipDefaultEvents = true;
                break;

            case R.id.abtest_yp:
                linkType = "69";
                bundle = getADMSBundle(linkType, pageName);
                extras = getYPCSTBundle(linkType);
                skipDefaultEvents = true;
                break;

            case R.id.textView_mip_suggest_edit:
                bundle = getADMSBundle("181", pageName);
                extras = getYPCSTBundle("181");
                skipDefaultEvents = true;
                break;

            case R.id.textView_mybook_categories:
            case R.id.imageView_edit_my_book:
                // Tapping the categories line or edit icon is logged only while organizing, as 516
                // with event56.
                if (m_organizingMyBook) {
                    linkType = "516";
                    bundle = getADMSBundle(linkType, pageName);
                    bundle.putString("events", "event56");
                    extras = getYPCSTBundle(linkType);
                    skipDefaultEvents = true;
                }
                break;

            case R.id.layout_closed_message:
                linkType = "97";
                bundle = getADMSBundle(linkType, pageName);
                extras = getYPCSTBundle(linkType);
                break;

            // The My Book icon logs 516 with event56 while in My Book and organizing, nothing
            // while in My Book and not organizing, and 471 with the business when not in My Book.
            case R.id.textView_name_and_mybook_divider:
                if (m_business.inMyBook) {
                    if (m_organizingMyBook) {
                        linkType = "516";
                        bundle = getADMSBundle(linkType, pageName);
                        bundle.putString("events", "event56");
                        extras = getYPCSTBundle(linkType);
                        skipDefaultEvents = true;
                    }
                    break;
                }
                linkType = "471";
                bundle = getADMSBundle(linkType, pageName);
                extras = getYPCSTBundle(linkType);
                extras.putParcelable("business", m_business);
                break;

            case R.id.button_youpark_check_in:
                linkType = "2439";
                bundle = getADMSBundle(linkType, pageName);
                extras = getYPCSTBundle(linkType);
                skipDefaultEvents = true;
                break;

            case R.id.button_business_phone:
                bundle = getADMSBundle("82", pageName);
                extras = getYPCSTBundle("82");
                break;

            case R.id.layout_map_view:
                linkType = "14";
                bundle = getADMSBundle(linkType, pageName);
                extras = getYPCSTBundle(linkType);
                break;

            case R.id.button_rate_this_business:
                linkType = "23";
                bundle = getADMSBundle(linkType, pageName);
                extras = getYPCSTBundle(linkType);
                skipDefaultEvents = true;
                break;

            case R.id.button_business_ride_uber:
                bundle = getADMSBundle("2217", pageName);
                bundle.putString("pageName", pageName);
                extras = getYPCSTBundle("2217");
                break;

            case R.id.button_view_menu:
                // The menu link type follows the menu kind (menu, services, products) and defaults
                // to the restaurant-menu id; prop60 adds "note" when the business has a note.
                if (UIUtil.hasRestaurantMenu(m_business)) {
                    linkType = "1614";
                } else if (UIUtil.hasServices(m_business)) {
                    linkType = "2099";
                } else if (UIUtil.hasProducts(m_business)) {
                    linkType = "2010";
                } else {
                    linkType = "1614";
                }

                bundle = getADMSBundle(linkType, pageName);
                if (m_business.hasNote) {
                    bundle.putString("prop60", "note");
                }

                extras = getYPCSTBundle(linkType);
                extras.putParcelable("business", m_business);
                break;

            case R.id.button_schedule_online:
                linkType = "523";
                bundle = getADMSBundle(linkType, pageName);
                bundle.putString("prop66", "scheduling");
                // send sublabel
                if (m_business.features != null && m_business.features.actions.sourceCode != null) {
                    bundle.putString("prop11", m_business.features.actions.sourceCode);
                }
                extras = getYPCSTBundle(linkType);
                break;

            case R.id.button_make_a_reservation:
                linkType = "523";
                bundle = getADMSBundle(linkType, pageName);
                // send sublabel
                if (m_business.features != null && m_business.features.actions.sourceCode != null) {
                    bundle.putString("prop11", m_business.features.actions.sourceCode);
                }
                extras = getYPCSTBundle(linkType);
                break;

            case R.id.button_order_online:
                linkType = "523";
                bundle = getADMSBundle(linkType, pageName);
                // send sublabel
                if (m_business.features != null && m_business.features.actions.sourceCode != null) {
                    bundle.putString("prop11", m_business.features.actions.sourceCode);
                }
                extras = getYPCSTBundle(linkType);
                break;

            case R.id.button_showtimes: {
                String clickId;
                if (m_business.features != null && m_business.features.actions.isMovieTicketing) {
                    clickId = "1268";
                } else {
                    clickId = "1267";
                }
                bundle = getADMSBundle(clickId, pageName);
                extras = getYPCSTBundle(clickId);
                break;
            }

            case R.id.textView_yext_message:
                linkType = "54";
                bundle = getADMSBundle(linkType, pageName);
                extras = getYPCSTBundle(linkType);
                break;

            case R.id.mybook_notes: {
                String linkTypeId = m_business.hasNote ? "512" : "511";
                bundle = getADMSBundle(linkTypeId, pageName);
                extras = getYPCSTBundle(linkTypeId);
                skipDefaultEvents = true;
                break;
            }

            case R.id.view_banner_ads_one:
                linkType = "607";
                bundle = getADMSBundle(linkType, pageName);
                if (m_business != null) {
                    bundle.putString("events", LogUtil.getClickEvents(m_business));
                }
                extras = getYPCSTBundle(linkType);
                skipDefaultEvents = true;
                break;

            case R.id.view_business_details:
                linkType = "1952";
                bundle = getADMSBundle(linkType, pageName);
                extras = getYPCSTBundle(linkType);
                break;

            case R.id.view_redeem_coupons:
                linkType = "4";
                bundle = getADMSBundle(linkType, pageName);
                extras = getYPCSTBundle(linkType);
                extras.putParcelable("business", m_business);
                break;

            case R.id.textview_view_all_ta_reviews:
                linkType = "2398";
                bundle = getADMSBundle(linkType, pageName);
                extras = getYPCSTBundle(linkType);
                skipDefaultEvents = true;
                break;

            case R.id.textview_add_review:
                linkType = "23";
                bundle = getADMSBundle(linkType, pageName);
                extras = getYPCSTBundle(linkType);
                break;

            case R.id.view_all_reviews:
                linkType = "22";
                bundle = getADMSBundle(linkType, pageName);
                extras = getYPCSTBundle(linkType);
                break;

            case R.id.container_add_review_link_section:
                bundle = getADMSBundle("2308", pageName);
                skipDefaultEvents = true;
                break;

            case R.id.search_view_term:
                linkType = "101";
                bundle = getADMSBundle(linkType, pageName);
                extras = getYPCSTBundle(linkType);
                skipDefaultEvents = true;
                break;

            default:
                break;
        }

        if (m_business != null && bundle != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(LogUtil.getClickEvents(m_business));
            if (resId == R.id.textView_name_and_mybook_divider) {
                sb.append(",event52"); // event52 for mybook click
            }

            if (resId == R.id.button_business_phone) {
                sb.append(",event20");
            }

            if (resId == R.id.layout_map_view) {
                sb.append(",event13");
            }

            if (!skipDefaultEvents) {
                bundle.putString("events", sb.toString());
            }
            if (m_business.impression.headingCode != null) {
                bundle.putString("prop65", m_business.impression.headingCode);
            }
        }
        if (bundle != null) {
            Log.admsClick(this, bundle);
        }


        // The review buttons and the tripAdvisor link are logged without the business; every other
        // click that built extras carries it.
        if (m_business != null && extras != null) {
            //skip adding business to YPCST log for review buttons
            if (resId != R.id.button_rate_this_business
                    && resId != R.id.textview_add_review
                    && resId != R.id.textview_view_all_ta_reviews) {
                extras.putParcelable("business", m_business);
            }
        }
        if (extras != null) {
            Log.ypcstClick(this, extras);
        }
    }

    /**
     * The same link type goes into prop6 and eVar6, and the page name into prop8 and eVar8.
     */
    private Bundle getADMSBundle(String linkType, String pageName) {
        Bundle bundle = new Bundle();
        bundle.putString("prop6", linkType);
        bundle.putString("eVar6", linkType);
        bundle.putString("prop8", pageName);
        bundle.putString("eVar8", pageName);
        return bundle;
    }

    private Bundle getYPCSTBundle(String linkType) {
        Bundle bundle = new Bundle();
        bundle.putString("linkType", linkType);
        return bundle;
    }

    /**
     * Logs a tap on a similar business: link type 1601 when it has an external URL, otherwise
     * 1600. prop26 comes from the section label: "also_viewed" or "more_like_this", and none for
     * "You Might Also Like".
     */
    private void logMoreLikeThis(Business bb) {
        String linkType = "1600";
        if (bb.externalUrl != null) {
            linkType = "1601";
        }
        Bundle bundle = getADMSBundle(linkType, m_businessMIPPageName);
        if (bb != null && bundle != null) {
            String events = LogUtil.getClickEvents(bb);
            bundle.putString("events", events);
            if (bb.impression.headingCode != null) {
                bundle.putString("prop65", bb.impression.headingCode);
            }
        }
        TextView props = (TextView) findViewById(R.id.textView_also_suggestions_label);
        String trimmed = new StringBuilder(props.getText()).toString();
        if (bb != null && trimmed != null) {
            if (trimmed.equalsIgnoreCase("People Also Viewed")) {
                bundle.putString("prop26", "also_viewed");
            } else if (trimmed.equalsIgnoreCase("More Like This")) {
                bundle.putString("prop26", "more_like_this");
            }
        }
        Log.admsClick(this, bundle);
        Bundle bcstBundle = new Bundle();
        bcstBundle.putString("linkType", linkType);
        if (bb != null) {
            bcstBundle.putParcelable("business", bb);
        }
        Log.ypcstClick(this, bcstBundle);
    }

    /**
     * Logs the map tap as link type 13 on both channels, with the business's click events and
     * heading code.
     */
    private void logMapClick() {
        Bundle bundle = getADMSBundle("13", m_businessMIPPageName);
        if (m_business != null && bundle != null) {
            String events = LogUtil.getClickEvents(m_business);
            bundle.putString("events", events);
            if (m_business.impression.headingCode != null) {
                bundle.putString("prop65", m_business.impression.headingCode);
            }
        }
        Log.admsClick(this, bundle);

        Bundle ypcstLogBundle = new Bundle();
        ypcstLogBundle.putString("linkType", "13");
        if (m_business != null) {
            ypcstLogBundle.putParcelable("business", m_business);
        }
        Log.ypcstClick(this, ypcstLogBundle);
    }

    /**
     * Logs the similar-business impression with moi "115" for also-clicked results and "58" for
     * nearby ones; empty results are not logged.
     */
    private void logAlsoClickedMoreLikeThis(BusinessSearchResult bizRst, boolean isAlsoClicked) {
        if (bizRst != null && bizRst.businesses != null && bizRst.businesses.length != 0) {
            Bundle extras = new Bundle();
            extras.putString("moi", isAlsoClicked ? "115" : "58");
            LogUtil.INSTANCE.logBusinessSRPYpcstImpression(extras, bizRst.businesses);

            Log.ypcstImpression(this, extras);
        }
    }

    /**
     * Logs a fling that opened the organize screen as link 514 with the category code.
     */
    private void logMyBookCollectionSwipeOpen() {
        String clickId = "514";
        Bundle bundle = getADMSBundle(clickId, m_businessMIPPageName);
        bundle.putString("prop65", LogUtil.getCategoryCode(m_business));
        Log.admsClick(this, bundle);

        Bundle extras = new Bundle();
        extras.putString("linkType", clickId);
        if (m_business != null) {
            extras.putParcelable("business", m_business);
        }
        Log.ypcstClick(this, extras);
    }

    /**
     * Logs the organize popup as an impression with moi "131" and type "popup".
     */
    private void logMyBookCollectionOpen() {
        Bundle bundle = new Bundle();
        String linkType = "131";
        bundle.putString("moi", linkType);
        bundle.putString("t", "popup");
        if (m_business != null) {
            bundle.putParcelable("business", m_business);
        }
        Log.ypcstImpression(this, bundle);
    }

    /**
     * Logs closing the organize screen as 517 on both channels; when no collections remain, a
     * removal is also logged as 1774, with event57 on the first channel and the business on the
     * second.
     */
    private void logMyBookCollectionClose(boolean wasInMyBook, int collections) {
        Bundle bundle = getADMSBundle("517", m_businessMIPPageName);
        bundle.putString("prop65", LogUtil.getCategoryCode(m_business));
        Log.admsClick(this, bundle);

        if (collections == 0) {
            bundle = getADMSBundle("1774", m_businessMIPPageName);
            bundle.putString("prop65", LogUtil.getCategoryCode(m_business));
            bundle.putString("events", "event57");
            Log.admsClick(this, bundle);
        }

        Bundle extras = new Bundle();
        String linkType = "517";
        extras.putString("linkType", linkType);
        Log.ypcstClick(this, extras);

        if (collections == 0) {
            Bundle removalExtras = new Bundle();
            removalExtras.putString("linkType", "1774");
            removalExtras.putParcelable("business", m_business);
            Log.ypcstClick(this, removalExtras);
        }
    }

    /**
     * Reacts to broadcasts from other screens. Photo uploads and caption changes from verified
     * users refetch the photo strip, deletions are counted for onActivityResult, review writes,
     * edits and deletes refetch reviews and update the review button, and My Book and
     * featured-collection changes are applied to the session.
     */
    private class MIPBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            User user = Data.appSession().getUser();

            if (user != null && user.profile.verified && "com.pelnonix.android.PHOTO_UPLOADED".equals(action)) {
                boolean fromReview = intent.getBooleanExtra("fromReview", false);
                // Uploads made from a review screen do not refetch the photo strip.
                if (!fromReview) {
                    execBG(134217728);
                }
            } else if (user != null && user.profile.verified && ("com.pelnonix.android.MULTIPLE_PHOTOS_UPLOADED".equals(action) || "com.pelnonix.android.PHOTO_CAPTION_UPDATED".equals(action))) {
                execBG(134217728);
            } else if ("com.pelnonix.android.PHOTO_DELETED".equals(action)) {
                // Deletions only adjust the count here; the strip is refreshed when the photo
                // screen returns its list.
                updateMediaTotalCount(0, 0, 1);
                m_numPhotosDeleted++;
            } else if ("com.pelnonix.android.REVIEW_WRITTEN".equals(action)) {
                m_business.isReviewedByCurrentUser = true;
                newReviewAddedOnMIP = true;

                String pointsCollected = intent.getStringExtra("POINTS_EARNED");
                // Earned points go with the review download, which hides the promo link and shows
                // the points dialog; without points a thank-you naming the user is shown.
                if (!TextUtils.isEmpty(pointsCollected)) {
                    execBG(4, pointsCollected);
                } else {
                    execBG(4);
                    String message = String.format(getString(R.string.thanks_for_review), user.profile.displayName);
                    showMessageDialog(message);
                }

                updateReviewButtonOnDetails();
            } else if ("com.pelnonix.android.FEATURED_COLLECTION_CHANGED".equals(action)) {
                FeaturedCollection fc = intent.getParcelableExtra("collection");
                onFeaturedCollectionChangeReceived(fc);
            } else if ("com.pelnonix.android.MYBOOK_BUSINESS_ADDED".equals(action)) {
                Business b = intent.getParcelableExtra("business");
                onMyBookBusinessAddedReceived(b);
            } else if ("com.pelnonix.android.REVIEW_DELETED".equals(action)) {
                reviewEditedOrDeleted = true;
                m_business.isReviewedByCurrentUser = false;
                execBG(4);
                updateReviewButtonOnDetails();
            } else if ("com.pelnonix.android.REVIEW_EDITED".equals(action)) {
                reviewEditedOrDeleted = true;
                m_business.isReviewedByCurrentUser = true;
                execBG(4);
                updateReviewButtonOnDetails();
                // Only pages opened from visitBusiness hand the edit back as their result.
                if (m_mipLaunchedFromVisitBusiness) {
                    updateEditReviewData(intent);
                }
            }
        }
    }
}
