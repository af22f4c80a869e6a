/*
 * Shows one business listing in full and handles the taps on that screen. onCreate builds the
 * business from the launching intent's "json" extra, wires the search bar and the prev/next header
 * over the neighboring page data, and _initBusinessBasicInfo fills in what is known up front. The
 * first onResume then asks Syndication for full details, reviews and, for theaters, showtimes; the
 * replies come back through onHTTPresponse by request id and are drawn by __processBusiness,
 * __processReviews and __processShowtimes. For a "free" listing the details reply also starts a
 * popular-nearby request that fills the "more like this" rows, which open another instance of this
 * activity on tap and a popup on long press. The static logging method sends click and Omni
 * tracking for numbered events, using business and tracking ids held in static fields that each
 * onCreate overwrites.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.text.format.Time;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.common.ATTiAdsDetails;
import com.pelnonix.android.ypmobile.common.BusinessDetails;
import com.pelnonix.android.ypmobile.common.BusinessItemViewFiller;
import com.pelnonix.android.ypmobile.common.BusinessReviews;
import com.pelnonix.android.ypmobile.common.CommonMenuManager;
import com.pelnonix.android.ypmobile.common.MovieItemViewFilter;
import com.pelnonix.android.ypmobile.common.UniversalClickListener;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.reviews.WriteReviewActivity;
import com.pelnonix.android.ypmobile.searchbar.SearchBar;
import com.pelnonix.android.ypmobile.searchbar.SearchbarCallback;
import com.pelnonix.android.ypmobile.syndication.Syndication;
import com.pelnonix.android.ypmobile.syndication.SyndicationCallback;
import com.pelnonix.android.ypmobile.syndication.SyndicationRequest;
import com.pelnonix.android.ypmobile.syndication.SyndicationResponse;
import com.pelnonix.android.ypmobile.util.ContactAccessorSdk3_4;
import com.pelnonix.android.ypmobile.util.ImageLoader;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.Utilities;
import com.pelnonix.android.ypmobile.util.ViewBackgroundTiler;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIPActivity extends Activity implements View.OnClickListener, SyndicationCallback, View.OnLongClickListener{
    /**
     * Kept for __updateShowtimesWithDay, which inflates movie rows through MovieItemViewFilter.
     */
    private LayoutInflater m_inflater;
    /**
     * Header icon size in density-independent units; onCreate converts both fields to pixels in
     * place, so they hold pixel values from then on.
     */
    private int m_icoWidth = 44;
    private int m_icoHeight = 41;
    /**
     * True until the first onResume, which clears it; it gates the network fetches so later
     * resumes of the same instance do not request details, reviews or showtimes again.
     */
    private boolean m_isDirty = true;
    /**
     * The listing on screen. onCreate builds it from the intent and the details reply replaces its
     * JSON through setJSONString, so later lookups read the fuller data.
     */
    private BusinessDetails m_business = null;
    /**
     * Static so that the static logging method can read it; each onCreate overwrites it from the
     * "businessID" extra, and it is also the id for the details request.
     */
    private static String m_businessID;
    /**
     * Set only by the reviews reply; a reply that fails to parse becomes an empty BusinessReviews,
     * so after that reply it is never null.
     */
    private BusinessReviews m_reviews = null;
    private Activity m_context;
    private ProgressDialog m_progDialog = null;
    /**
     * Static id from the "id" extra, used as the key for review requests in onResume and after a
     * review is written.
     */
    private static String m_id;
    /**
     * Carries the tracking body parameters set in onResume and serves the details, reviews and
     * nearby requests.
     */
    private Syndication m_pSyndication = null;
    /**
     * Second channel for short-URL and showtime requests, which go without the tracking body
     * parameters kept on m_pSyndication.
     */
    private Syndication m_otherSyndication = null;
    private SearchBar m_pSearchBar;
    /**
     * Cover shown and brought to the front while the search form is expanded, and hidden again
     * when it collapses.
     */
    private RelativeLayout m_pCover;
    /**
     * Main share button; onCreateContextMenu compares the clicked view with this field to decide
     * that the menu shares m_business.
     */
    private View m_pShare;
    /**
     * Share button inside the long-press popup; its view identity tells onCreateContextMenu that
     * the menu belongs to m_longPressedMore.
     */
    private View m_pShareMoreLikeThis;
    private LinearLayout m_pMoreLikeThis = null;
    private LinearLayout m_pMoreLikeThisList = null;
    private PopupWindow m_pPopupWindow;
    /**
     * Format string with two %s slots; the video case in onClick fills both with the same video
     * id.
     */
    private String videoMP4Url = "http://media.example/videos/%s/%s_270.mp4";

    private View m_showtimeContainer;
    private View m_showtimeBtnLeft;
    private View m_showtimeBtnMiddle;
    private View m_showtimeBtnRight;
    private View m_showtimeListOne;
    private View m_showtimeListAll;
    private TextView m_showtimeFooterText;
    private View m_showtimeUpArrow;
    private View m_showtimeDownArrow;
    /**
     * Whether the showtime block shows the full list and day buttons (true) or only the first
     * movie (false).
     */
    private boolean m_showtimeExpanded = false;
    /**
     * True while a showtime request is pending; showtimeOnclick ignores expand and collapse until
     * __processShowtimes clears it.
     */
    private boolean m_showtimeLoading = false;
    /**
     * Day whose showtimes are drawn; starting at -1 makes sure the first
     * __updateShowtimesWithDay(0) is not skipped as unchanged.
     */
    private int m_currentDay = -1;

    //neighboring data
    private JSONArray m_NeighboringData;
    /**
     * Business ids in the same order as m_NeighboringData; onCreate searches it to find where the
     * current business sits in the page.
     */
    private String[] m_NeighboringIDs;
    /**
     * Index of the current business in the neighbor page. It stays 0 when no id matches, and the
     * prev/next handlers move it while skipping entries without a name.
     */
    private int position;

    /**
     * Request ids handed to SyndicationRequest and echoed back as request_id in onHTTPresponse;
     * USER_LOGIN and WRITE_REVIEW are instead request codes for startActivityForResult.
     */
    private static final int S_REQUEST_GET_BUSINESS_DETAILS = 1;
    private static final int S_REQUEST_GET_REVIEWS = 2;
    private static final int S_REQUEST_GET_NEARBY = 3;
    private static final int S_REQUEST_USER_LOGIN = 4;
    private static final int S_REQUEST_WRITE_REVIEW = 5;
    private static final int S_REQUEST_GET_SHOWTIME = 6;
    private static final int S_REQUEST_GET_SHORTURL = 7;
    private static final int S_REQUEST_GET_SHORTURL_MORELIKETHIS = 8;
    private AlertDialog m_alertDialog;
    private ContactAccessorSdk3_4 m_contact;

    /**
     * Maps each inflated "more like this" row view to its business; onClick and onLongClick look
     * up the tapped view here, so only rows added by the nearby reply match.
     */
    private Hashtable<View, BusinessDetails> m_pNearbyBusinesses = new Hashtable<View, BusinessDetails>();
    /**
     * Business of the last long-pressed nearby row. While set, onContextItemSelected shares it
     * instead of m_business; the main share button clears it.
     */
    private BusinessDetails m_longPressedMore;
    /**
     * True when the activity was opened with neighbor page data or as an mpl listing; onResume
     * then adds the tracking body parameters to the details request.
     */
    private boolean m_fromBusinessSerp = false;

    /**
     * Static tracking ids taken from the business in onCreate and refreshed by the details reply;
     * logging passes them along with m_businessID to the click logger.
     */
    private static String m_transactionId;
    private static String m_impressionId;

    /**
     * Loads the video and business images into views; it is cleaned up and its thread stopped in
     * onDestroy and onLowMemory.
     */
    private ImageLoader imageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mip_business);

        m_inflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        m_context = (Activity) this;
        // Two separate Syndication objects so short-URL and showtime requests do not pick up the
        // body parameters that onResume sets on m_pSyndication.
        m_pSyndication = new Syndication(this);
        m_otherSyndication = new Syndication(this);

        m_pMoreLikeThis = (LinearLayout)findViewById(R.id.mip_business_more);
        m_pMoreLikeThisList = (LinearLayout)findViewById(R.id.mip_business_more_list);

        m_showtimeContainer = findViewById(R.id.mip_business_showtime_container);
        m_showtimeBtnLeft = findViewById(R.id.showtime_btn_left);
        m_showtimeBtnMiddle = findViewById(R.id.showtime_btn_middle);
        m_showtimeBtnRight = findViewById(R.id.showtime_btn_right);

        m_showtimeListOne = findViewById(R.id.showtime_list_one);
        m_showtimeListAll = findViewById(R.id.showtime_list_all);
        m_showtimeUpArrow = findViewById(R.id.showtime_up_arrow);
        m_showtimeDownArrow = findViewById(R.id.showtime_down_arrow);
        m_showtimeFooterText = (TextView) findViewById(R.id.showtime_footer_text);

        m_pCover = (RelativeLayout)findViewById(R.id.search_button_cover);
        // The cover starts hidden; only the search form's expand callback shows it.
        m_pCover.setVisibility(View.INVISIBLE);

        imageLoader = new ImageLoader(getApplicationContext());
        
        this.m_pSearchBar = new SearchBar(this);
        // The search bar is configured as the page header for business search; its title is set
        // later from the business name in _initBusinessBasicInfo.
        this.m_pSearchBar.setBarForHeader();
        this.m_pSearchBar.setBusinessSearch();

        ImageView yp_icon = (ImageView)this.findViewById(R.id.headerIcon);
        ViewGroup.LayoutParams params = yp_icon.getLayoutParams();
        // The icon's layout size is rewritten in pixels for this screen's density, replacing
        // whatever size the layout declared.
        m_icoWidth = Utilities.convertDensityPixel(m_icoWidth, m_context);
        m_icoHeight = Utilities.convertDensityPixel(m_icoHeight, m_context);
        params.width = m_icoWidth;
        params.height = m_icoHeight;
        yp_icon.setLayoutParams(params);

        final Activity activity = this;
        // Running a search stores the chosen location with YPM.manager and opens the business
        // results page at page 0 as a child activity, passing only the "what" text.
        SearchbarCallback searchCallback = new SearchbarCallback() {
            @Override
            public void run(String what, String where, YPLocation location) {
                YPM.manager.setYPLocation(location);
                Intent intent = new Intent(activity, BusinessSERPActivity.class);
                intent.putExtra("biz_serp_what", what);
                intent.putExtra("biz_serp_page_number", 0);
                YPM.manager.startChildActivity(((Activity) activity).getResources().getString(R.string.YPM_SERP_BIZ), intent, false);
            }
        };
        this.m_pSearchBar.setSearchCallback(searchCallback);

        // Expand and collapse callbacks toggle the cover so that the page behind the open search
        // form is covered.
        SearchbarCallback onExpand = new SearchbarCallback() {
            @Override
            public void run(String what, String where, YPLocation location) {
                m_pCover.setVisibility(View.VISIBLE);
                m_pCover.bringToFront();
            }
        };
        SearchbarCallback onCollapse = new SearchbarCallback() {
            @Override
            public void run(String what, String where, YPLocation location) {
                m_pCover.setVisibility(View.INVISIBLE);
            }
        };
        m_pSearchBar.setFormExpandAndCollapseCallbacks(onExpand, onCollapse);

        m_pShare = this.findViewById(R.id.swipe_item_share);
        // Registering the share button lets openContextMenu(m_pShare) in onClick show the share
        // menu on an ordinary tap.
        registerForContextMenu(m_pShare);

        // Page-view tracking, sent once for each created instance.
        String[][] logs= {{"pageName", "details"},{"eVar17","details"}, {"events","event22"}} ;
        YPM.manager.getOmniLogger().track(logs);

        // These statics are shared by all instances, so opening another details page replaces the
        // ids that logging reports.
        m_id = getIntent().getStringExtra("id");
        m_businessID = getIntent().getStringExtra("businessID");
        boolean isMPL = getIntent().getBooleanExtra("mpl", false);

        // mpl listings are parsed from a JSONObject as ATTiAdsDetails, other listings from the raw
        // string as BusinessDetails. If construction throws, the exception is caught and
        // m_business keeps its earlier value, which is null on a new instance.
        try{
            if(isMPL){
                this.m_business = new ATTiAdsDetails(new JSONObject(getIntent().getStringExtra("json")));
            }
            else{
                this.m_business = new BusinessDetails(getIntent().getStringExtra("json"));
            }
            m_transactionId = m_business.getTransactionId();
            m_impressionId = m_business.getImpressionID();
        }
        catch (NullPointerException e) {

        } catch (JSONException e) {
            e.printStackTrace();
        }

        //previous next code
        String pageData = getIntent().getStringExtra("pageContent");
        m_NeighboringIDs = getIntent().getStringArrayExtra("pageContentIDs");
        m_fromBusinessSerp = (pageData != null) || isMPL;
        if (pageData != null)
        {
            try
            {
                m_NeighboringData = new JSONArray(pageData);
                // Linear search for the current id. With ids {"a","b","c"} and businessID "b",
                // position becomes 1; a null businessID or no match leaves position at 0.
                int length = m_NeighboringIDs.length;
                for (int idx = 0; idx < length; idx++)
                    if ((m_businessID != null && m_businessID.equals(m_NeighboringIDs[idx])))
                    {
                        position = idx;
                        break;
                    }
            }
            catch (JSONException e)
            {
                // A page that fails to parse drops neighbor data, so _initBusinessBasicInfo leaves
                // the prev/next block hidden.
                m_NeighboringData = null;
            }
        }

        m_contact = new ContactAccessorSdk3_4(this.m_context);
        // Save state is drawn from the intent's data before any details reply arrives; request
        // code 0x1111 in onActivityResult redraws it.
        this.updateSaveImageAndText();
        // The map button starts hidden; _initBusinessBasicInfo shows it again when the listing has
        // a usable address and coordinates.
        this.findViewById(R.id.swipe_item_map).setVisibility(View.GONE); //hide map btn

        // Fills the fields available from the intent data; the network fetches happen later, in
        // the first onResume.
        _initBusinessBasicInfo();
    }

    @Override
    protected void onDestroy() {
        // Image work is stopped before the activity goes away.
        imageLoader.cleanup();
        imageLoader.stopThread();
        // Search bar resources are released before super.onDestroy.
        m_pSearchBar.cleanup();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Under memory pressure the image loader's cache and thread are released, as in onDestroy.
        imageLoader.cleanup();
        imageLoader.stopThread();
        super.onLowMemory();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (m_isDirty) {
            m_isDirty = false;
            // Stars are reset to zero until the reviews reply supplies the average rating.
            BusinessItemViewFiller.fillRatingStar((ImageView) this.findViewById(R.id.mip_business_stars), 0);

            // Body parameters are rebuilt from scratch so no value left over from an earlier
            // request goes out with this one.
            m_pSyndication.clearBodyParams();
            if (m_fromBusinessSerp)
            {
                m_pSyndication.addBodyParam("ypc[link_type_id]", "1600");
                m_pSyndication.addBodyParam("ypc[page_id]", "369");
                m_pSyndication.addBodyParam("ypc[search_type_id]", "32");

                // The impression id is added only when non-empty; onHTTPresponse removes it again
                // from m_pSyndication once the details reply arrives.
                String impressionId = m_business.getImpressionID();
                if (impressionId != null && impressionId.length() > 0)
                    m_pSyndication.addBodyParam("ypc[impression_id]", impressionId);
            }
            else
            {
                m_pSyndication.clearBodyParams();
            }

            // Details and reviews are both requested here; each reply is routed by its request id
            // in onHTTPresponse, so the two may be handled in either order.
            SyndicationRequest.getBusinessDetails(m_pSyndication, this, S_REQUEST_GET_BUSINESS_DETAILS, m_businessID);
            SyndicationRequest.getBusinessReviews(m_pSyndication, this, S_REQUEST_GET_REVIEWS, m_id);

            // Theater listings get a showtime block; __fetchShowtimes uses days already stored on
            // the business or requests them.
            if (m_business.hasShownTime()) {
                __fetchShowtimes();
                m_showtimeContainer.setVisibility(View.VISIBLE);
            }
            else
                m_showtimeContainer.setVisibility(View.GONE);
        }
        // This sits outside the m_isDirty check, so the business is stored in history on each
        // resume, not just the first.
        RecordKeeper.getInstance().storeHistory(m_business);
    }

    @Override
    protected void onPause() {
        // The popup and the expanded search form are closed so they are not left open while the
        // activity is paused.
        __dismissPopupWindow();
        this.m_pSearchBar.collapseSearchForm();
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Dispatch by view id; nearby rows, which have no fixed id here, fall through to the
        // default branch and are found through m_pNearbyBusinesses.
        switch (v.getId()) {
        // Clearing m_longPressedMore makes the share menu act on the main business rather than a
        // nearby row.
        case R.id.swipe_item_share:
            __dismissPopupWindow();
            m_longPressedMore = null;
            logging(23);
            openContextMenu(m_pShare);
            break;
        case R.id.mip_business_video_container:
            logging(20);
            String videoUrl = String.format(videoMP4Url,m_business.getVideoDetails().getVideoID(), m_business.getVideoDetails().getVideoID());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(videoUrl), "video/*");
            YPM.manager.startActivity(intent);
            break;
            // A logged-in user goes straight to WriteReviewActivity; otherwise the login screen
            // opens, and onActivityResult continues to the review form if the user is logged in
            // when it returns.
            case R.id.mip_business_write_review_btn:
                logging(16);

                if (RecordKeeper.getInstance().isUserLoggedIn()) {
                    intent = new Intent(this, WriteReviewActivity.class);
                    intent.putExtra("listingId", m_business.getBusinessID());
                    intent.putExtra("ypId", m_business.getYpID());
                    startActivityForResult(intent, S_REQUEST_WRITE_REVIEW);
                } else {
                    intent = new Intent(this, UserLoginActivity.class);
                    startActivityForResult(intent, S_REQUEST_USER_LOGIN);
                }
                break;
            // With zero reviews this acts like the write-review button; otherwise the review list
            // opens with the reviews JSON already fetched by this activity.
            case R.id.mip_business_read_review:
                if (m_reviews.getReviewCount() == 0) {
                	logging(16);
                	
                	if (RecordKeeper.getInstance().isUserLoggedIn()) {
                        intent = new Intent(this, WriteReviewActivity.class);
                        intent.putExtra("listingId", m_business.getBusinessID());
                        intent.putExtra("ypId", m_business.getYpID());
                        startActivityForResult(intent, S_REQUEST_WRITE_REVIEW);
                    } else {
                        intent = new Intent(this, UserLoginActivity.class);
                        startActivityForResult(intent, S_REQUEST_USER_LOGIN);
                    }
                } else {
                    logging(15);
                     intent = new Intent(this, ReviewListActivity.class);
                     intent.putExtra("id", m_business.getID());
                     intent.putExtra("businessId", m_business.getBusinessID());
                     intent.putExtra("businessName", m_business.getName());
                    intent.putExtra("reviews", m_reviews.getJSON());
                     YPM.manager.startChildActivity(getResources().getString(R.string.YPM_REVIEWS_LIST), intent, false);
                }
                break;

        case R.id.mip_business_coupon_title:
            // A single coupon opens its detail page directly at index 0; with more, the tap
            // expands the inline list built by makeCouponlist instead.
            if (m_business.getCouponNumber()==1) {
                intent = new Intent(this, SingleBusinessCouponsActivity.class);
                intent.putExtra("business", m_business.getJSONObject().toString());
                intent.putExtra("couponIndex", 0);
                intent.putExtra("businessClickable", false);
                YPM.manager.startChildActivity(getResources().getString(R.string.YPM_COUPONS_SINGLE_BIZ_FROM_MIP), intent, false);
                return;
            }
            ((View)findViewById(R.id.mip_business_coupon_title)).setVisibility(View.GONE);
            ((View)findViewById(R.id.mip_business_coupon_number)).setVisibility(View.GONE);
            ((ViewGroup)findViewById(R.id.mip_coupon_list)).setVisibility(View.VISIBLE);
            ((View)findViewById(R.id.mip_business_arrowimg_container)).setVisibility(View.VISIBLE);
            logging(25);
            break;
        // Collapse arrow: hides the coupon list and restores the title and count row, reversing
        // the expand above.
        case R.id.mip_business_arrowimg_container:
            ((ViewGroup)findViewById(R.id.mip_coupon_list)).setVisibility(View.GONE);
            ((View)findViewById(R.id.mip_business_arrowimg_container)).setVisibility(View.GONE);
            ((View)findViewById(R.id.mip_business_coupon_title)).setVisibility(View.VISIBLE);
            ((View)findViewById(R.id.mip_business_coupon_number)).setVisibility(View.VISIBLE);
            break;
        // Expanding general info hides the title block and shows the full description in a
        // separate text view; tapping that text or the footer block goes to the collapse case
        // below.
        case R.id.mip_business_generalinfo_title_block: case R.id.mip_business_generalinfo_header:
            logging(26);

            findViewById(R.id.mip_business_generalinfo_title_block).setVisibility(View.GONE);
            LinearLayout ivBlock = (LinearLayout) findViewById(R.id.mip_business_generalinfo_footer_block);
            ivBlock.setVisibility(View.VISIBLE);
            
            ivBlock.setOnClickListener(this);
            
            TextView subInfo = (TextView) findViewById(R.id.mip_business_informationtext);
            subInfo.setVisibility(View.VISIBLE);
            subInfo.setClickable(true);
            subInfo.setOnClickListener(this);
            subInfo.setText(Html.fromHtml("<div style='font-size:12px'>" + generateDescription(m_business.getDescription()) + "</div>"));
            break;
        // Collapse: back to the title block and header, with the full text and footer hidden.
        case R.id.mip_business_informationtext:
        case R.id.mip_business_generalinfo_footer_block:
            
            findViewById(R.id.mip_business_generalinfo_title_block).setVisibility(View.VISIBLE);
            findViewById(R.id.mip_business_generalinfo_footer_block).setVisibility(View.GONE);
            LinearLayout displayHeader = (LinearLayout) findViewById(R.id.mip_business_generalinfo_header);
  
            findViewById(R.id.mip_business_informationtext).setVisibility(View.GONE);
            
            displayHeader.setVisibility(View.VISIBLE);
            break;
        case R.id.mip_business_img: case R.id.mip_business_website_row:
            logging(11);
            // The website is trimmed first; a blank website means the tap does nothing apart from
            // the logging call.
            String url = m_business.getWebsite().trim();
            if (url.length() > 0) {
                Uri uri = Uri.parse(url);
                Intent surfIntent = new Intent(Intent.ACTION_VIEW, uri);
                YPM.manager.startActivity(surfIntent);
            }
            break;
        case R.id.mip_business_improve_btn:
            logging(13);
            // This submits the click id directly, and logging(13) above has already submitted it
            // with the business and tracking ids.
            YPM.manager.getClickLogger().submit("181");
            Intent improveIntent = new Intent(this, ImproveActivity.class);
            improveIntent.putExtra("businessId", m_business.getBusinessID());
            improveIntent.putExtra("businessName",m_business.getName());
            YPM.manager.startChildActivity(getResources().getString(R.string.YPM_MIP_IMPROVE), improveIntent, false);
            break;
        case R.id.mip_business_search_nearby_btn:
            logging(30);
            String address = m_business.getAddress();
            String city = m_business.getCity();
            String state = m_business.getState();

            // Needs both city and state. For "12 Main St", "Springfield", "IL" the search form
            // opens with "12 Main St, Springfield, IL" in the where field and an empty what field.
            if (city.length() > 0 && state.length() > 0) {
                String full_address = city + ", " + state;
                if (address != null && address.length() > 0) {
                    full_address = address + ", " + full_address;
                }
                m_pSearchBar.expandSearchForm();
                m_pSearchBar.setSearchTerms("", full_address);
            }
            break;
        case R.id.mip_business_more_nearby:
            logging(10);
            // Searches for the first heading around this business. The location takes the business
            // coordinates with status 1, raised to 2 when a street address is also known;
            // full_address stays null when city or state is missing.
            ArrayList<String> headings = m_business.getHeadings();
            if (headings.size() > 0) {
                address = m_business.getAddress();
                city = m_business.getCity();
                state = m_business.getState();
                String full_address = null;
                Location location = new Location("YP");
                YPLocation newLocation = new YPLocation(location);

                newLocation.setLatitude(m_business.getLatitude());
                newLocation.setLongitude(m_business.getLongitude());
                newLocation.setStatus(1);

                if (city.length() > 0 && state.length() > 0) {
                    full_address = city + ", " + state;
                    if (address.length() > 0) {
                        newLocation.setStatus(2);
                        full_address = address + ", " + full_address;
                    }
                }
                newLocation.setAddress(full_address);
                YPM.manager.setYPLocation(newLocation);
                intent = new Intent(this, BusinessSERPActivity.class);
                intent.putExtra("biz_serp_what", headings.get(0));
                intent.putExtra("biz_serp_page_number", 0);
                YPM.manager.startChildActivity(getResources().getString(R.string.YPM_SERP_BIZ), intent, false);
                logging(10);
            }
            break;
        case R.id.mipcouponitem_text_row:
            // go to see single coupons
            logging(25);
            // The tag is the coupon index that makeCouponlist stored on the row.
            int tagId = (Integer)v.getTag();

            Intent singleCouponsIntent = new Intent(this, SingleBusinessCouponsActivity.class);

            singleCouponsIntent.putExtra("business", m_business.getJSONObject().toString());
            singleCouponsIntent.putExtra("couponIndex", tagId);
            singleCouponsIntent.putExtra("businessClickable", false);
            YPM.manager.startChildActivity(getResources().getString(R.string.YPM_COUPONS_SINGLE_BIZ_FROM_MIP), singleCouponsIntent, false);
            break;

        case R.id.header_prev_btn: 
        {
            // Opens the previous neighbor as a new MIPActivity, which works out its own position
            // from the passed ids.
            Intent previousMain = new Intent(this, MIPActivity.class);
            try
            {
                // Starts one before the current position and steps down while the entry has no
                // name. Each step changes position on this instance; if nothing named is found
                // down to index 0, nothing opens.
                BusinessDetails business = new BusinessDetails(m_NeighboringData.optJSONObject(position - 1));
                while ((business.getName().length() < 1) && (position > 0))
                    business = new BusinessDetails(m_NeighboringData.optJSONObject(--position));

                if (business.getName().length() < 1)
                    break;

                RecordKeeper.getInstance().storeHistory(business);

                previousMain.putExtra("id", business.getID());
                previousMain.putExtra("businessID", business.getBusinessID());
                previousMain.putExtra("json", business.getJSONObject().toString());
                // The whole page and its ids go along so the new page keeps prev/next navigation.
                previousMain.putExtra("pageContent", m_NeighboringData.toString());
                previousMain.putExtra("pageContentIDs", m_NeighboringIDs);
                logging(18);
                YPM.manager.startChildActivity(getResources().getString(R.string.YPM_MIP_BIZ), previousMain, false);
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        break;
        case R.id.header_next_btn: 
        {
            // Mirror of the prev case: steps upward while entries have no name, up to the last
            // index of the page.
            Intent nextMain = new Intent(this, MIPActivity.class);
            try
            {
                BusinessDetails business = new BusinessDetails(m_NeighboringData.optJSONObject(position + 1));
                while ((business.getName().length() < 1) && (position < m_NeighboringData.length() - 1))
                    business = new BusinessDetails(m_NeighboringData.optJSONObject(++position));

                if (business.getName().length() < 1)
                    break;

                RecordKeeper.getInstance().storeHistory(business);

                nextMain.putExtra("id", business.getID());
                nextMain.putExtra("businessID", business.getBusinessID());
                nextMain.putExtra("json", business.getJSONObject().toString());
                nextMain.putExtra("pageContent", m_NeighboringData.toString());
                nextMain.putExtra("pageContentIDs", m_NeighboringIDs);
                logging(17);
                YPM.manager.startChildActivity(getResources().getString(R.string.YPM_MIP_BIZ), nextMain, false);
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        break;
        default:
            // onLongClick returns false, so letting go of a long press can still deliver a click;
            // this check keeps that click from opening the row while its popup is shown.
            if (m_pPopupWindow != null && m_pPopupWindow.isShowing())
                break;
            if (m_pNearbyBusinesses.containsKey(v))
            {
                BusinessDetails nearby = m_pNearbyBusinesses.get(v);
                // A nearby row opens as a new MIPActivity without page data, so that page has no
                // prev/next navigation.
                Intent main = new Intent(this, MIPActivity.class);
                main.putExtra("id", nearby.getID());
                main.putExtra("businessID", nearby.getBusinessID());
                main.putExtra("json", nearby.getJSONObject().toString());
                YPM.manager.startChildActivity(getResources().getString(R.string.YPM_MIP_BIZ), main, false);
            }
            break;
        }
    }

    /**
     * Maps an event number to a click-logger id and to Omni props in which prop6 and eVar6 both
     * carry that id. Numbers without a case do nothing, since logs stays null and nothing is
     * submitted.
     */
    public static void logging(int event){
        String[][] logs = null;
        switch(event){
            case 36:
                logs= new String[][]{{"prop6","87"},{"prop8","business_details"},{"eVar6","87"},{"eVar8","business_details"}};
                YPM.manager.getClickLogger().submit("88", MIPActivity.m_businessID, MIPActivity.m_transactionId,
                        MIPActivity.m_impressionId,null,null);
                break;
            case 28:
                logs= new String[][]{{"prop6","19"},{"prop8","business_details"},{"eVar6","19"},{"eVar8","business_details"}} ;
                YPM.manager.getClickLogger().submit("19", MIPActivity.m_businessID, MIPActivity.m_transactionId,
                        MIPActivity.m_impressionId, null, null);
                break;
            case 22:
                logs= new String[][]{{"prop6","82"},{"prop8","business_details"},{"eVar6","82"},{"eVar8","business_details"}} ;
                YPM.manager.getClickLogger().submit("82", MIPActivity.m_businessID, MIPActivity.m_transactionId,
                        MIPActivity.m_impressionId, null, null);
                break;
            case 20:
                logs= new String[][]{{"prop6","40"},{"prop8","business_details"},{"eVar6","40"},{"eVar8","business_details"}} ;
                YPM.manager.getClickLogger().submit("40", MIPActivity.m_businessID, MIPActivity.m_transactionId,
                        MIPActivity.m_impressionId, null, null);
                break;
            case 15:
                logs= new String[][]{{"prop6","22"},{"prop8","business_details"},{"eVar6","22"},{"eVar8","business_details"}, {"events","event9"}} ;
                YPM.manager.getClickLogger().submit("22", MIPActivity.m_businessID, MIPActivity.m_transactionId,
                        MIPActivity.m_impressionId, null, null);
                break;
            case 16:
                logs= new String[][]{{"prop6","23"},{"prop8","business_details"},{"eVar6","23"},{"eVar8","business_details"}, {"events","event27"}} ;
                YPM.manager.getClickLogger().submit("23", MIPActivity.m_businessID, MIPActivity.m_transactionId,
                        MIPActivity.m_impressionId, null, null);
                break;
            case 10:
                logs = new String[][]{{"prop6","1342"},{"prop8","business_details"},{"eVar6","1342"},{"eVar8","business_details"}};
                YPM.manager.getClickLogger().submit("1342", MIPActivity.m_businessID, MIPActivity.m_transactionId,
                        MIPActivity.m_impressionId, null, null);
                break;
            case 26:
                logs = new String[][]{{"prop6","66"},{"prop8","business_details"},{"eVar6","66"},{"eVar8","business_details"}};
                YPM.manager.getClickLogger().submit("66", MIPActivity.m_businessID, MIPActivity.m_transactionId,
                        MIPActivity.m_impressionId, null, null);
                break;
            case 9:
                logs = new String[][]{{"prop6","88"},{"prop8","business_details"},{"eVar6","88"},{"eVar8","business_details"}};
                YPM.manager.getClickLogger().submit("88", MIPActivity.m_businessID, MIPActivity.m_transactionId,
                        MIPActivity.m_impressionId, null, null);
                break;
//website
            case 11:
                logs= new String[][]{{"prop6","6"},{"prop8","business_details"},{"eVar6","6"},{"eVar8","business_details"}};
                YPM.manager.getClickLogger().submit("6", MIPActivity.m_businessID, MIPActivity.m_transactionId,
                        MIPActivity.m_impressionId, null, null);
                break;
            case 12:
                logs= new String[][]{{"prop6","15"},{"prop8","business_details"},{"eVar6","15"},{"eVar8","business_details"}} ;
                YPM.manager.getClickLogger().submit("15", MIPActivity.m_businessID, MIPActivity.m_transactionId,
                        MIPActivity.m_impressionId, null, null);
                break;
            case 13:
                logs= new String[][]{{"prop6","181"},{"prop8","business_details"},{"eVar6","181"},{"eVar8","business_details"}} ;
                YPM.manager.getClickLogger().submit("181", MIPActivity.m_businessID, MIPActivity.m_transactionId,
                        MIPActivity.m_impressionId, null, null);
                break;
            case 1:
                logs=  new String[][]{{"prop6","323"},{"prop8","business_details"},{"eVar6","323"},{"eVar8","business_details"}} ;
                // This event submits only the id, without the business or tracking ids.
                YPM.manager.getClickLogger().submit("323");
                break;
            case 0:
                logs= new String[][]{{"prop6","319"},{"prop8","business_details"},{"eVar6","319"},{"eVar8","business_details"}} ;
                YPM.manager.getClickLogger().submit("319", MIPActivity.m_businessID, MIPActivity.m_transactionId,
                        MIPActivity.m_impressionId, null, null);
                break;
            case 25:
                logs= new String[][]{{"prop6","4"},{"prop8","business_details"},{"eVar6","4"},{"eVar8","business_details"}} ;
                YPM.manager.getClickLogger().submit("4", MIPActivity.m_businessID, MIPActivity.m_transactionId,
                        MIPActivity.m_impressionId, null, null);
                break;
            case 29:
                logs= new String[][]{{"prop6","14"},{"prop8","business_details"},{"eVar6","14"},{"eVar8","business_details"}, {"events","event13"}} ;
                YPM.manager.getClickLogger().submit("14", MIPActivity.m_businessID, MIPActivity.m_transactionId,
                        MIPActivity.m_impressionId, null, null);
                break;
            case 30:
                logs= new String[][]{{"prop6","86"},{"prop8","business_details"},{"eVar6","86"},{"eVar8","business_details"}} ;
                YPM.manager.getClickLogger().submit("86", MIPActivity.m_businessID, MIPActivity.m_transactionId,
                        MIPActivity.m_impressionId, null, null);
                break;
            case 24:
                logs= new String[][]{{"prop6","1536"},{"prop8","business_details"},{"eVar6","1536"},{"eVar8","business_details"}} ;
                YPM.manager.getClickLogger().submit("1536", MIPActivity.m_businessID, MIPActivity.m_transactionId,
                        MIPActivity.m_impressionId, null, null);
                break;
//prev, next
            case 17:
                logs= new String[][]{{"prop6","1634"},{"prop8","business_details"},{"eVar6","1634"},{"eVar8","business_details"}} ;
                YPM.manager.getClickLogger().submit("1634", MIPActivity.m_businessID, MIPActivity.m_transactionId,
                        MIPActivity.m_impressionId, null, null);
                break;
            case 18:
                logs= new String[][]{{"prop6","1635"},{"prop8","business_details"},{"eVar6","1635"},{"eVar8","business_details"}} ;
                YPM.manager.getClickLogger().submit("1635", MIPActivity.m_businessID, MIPActivity.m_transactionId,
                        MIPActivity.m_impressionId, null, null);
                break;
            case 21:
                // Same click id as event 22, but this event also adds an Omni event entry.
                logs= new String[][]{{"prop6","82"},{"prop8","business_details"},{"eVar6","82"},{"eVar8","business_details"}, {"events","event20"}} ;
                YPM.manager.getClickLogger().submit("82", MIPActivity.m_businessID, MIPActivity.m_transactionId,
                        MIPActivity.m_impressionId, null, null);
                break;
            case 23: //share menu
                logs= new String[][]{{"prop6","15"},{"prop8","business_details"},{"eVar6","15"},{"eVar8","business_details"}, {"events","event18"}} ;
                YPM.manager.getClickLogger().submit("15", MIPActivity.m_businessID, MIPActivity.m_transactionId,
                        MIPActivity.m_impressionId, null, null);
                break;
        }
        if (logs != null)
            YPM.manager.getOmniLogger().track(logs);
    }

    /**
     * Builds HTML from the description object, with one bold heading per non-empty field in a
     * fixed order. {"general_info":"Open daily","slogan":"Best"} gives "<b>General
     * Information</b><br>Open daily<br><b>Slogan</b><br>Best<br>"; a null object gives "".
     */
    private String generateDescription(JSONObject description) {
        String r;

        if (description == null) {
            r = "";
        } else {
            StringBuilder sb = new StringBuilder();
            String text;
            JSONArray a;

            text = description.optString("general_info", "");
            if (text != null && text.length() > 0) {
                sb.append("<b>General Information</b><br>");
                sb.append(text + "<br>");
            }

            text = description.optString("languages_spoken", "");
            if (text != null && text.length() > 0) {
                sb.append("<b>Languages Spoken</b><br>");
                sb.append(text + "<br>");
            }

            text = description.optString("location_description", "");
            if (text != null && text.length() > 0) {
                sb.append("<b>Location Description</b><br>");
                sb.append(text + "<br>");
            }

            // Only the first amenities entry is shown, and its heading gets an extra leading line
            // break.
            a = description.optJSONArray("amenities");
            if (a != null && a.length() > 0) {
                text = a.optString(0, "");
                if (text.length() > 0) {
                    sb.append("<br><b>Amenities</b><br>");
                    sb.append(text + "<br>");
                }
            }
            
            text = description.optString("payment_text", "");
            if (text != null && text.length() > 0) {
                sb.append("<b>Payment</b><br>");
                sb.append(text + "<br>");
            }

            text = description.optString("price_range", "");
            if (text != null && text.length() > 0) {
                sb.append("<b>Price Range</b><br>");
                sb.append(text + "<br>");
            }

            text = description.optString("services", "");
            if (text != null && text.length() > 0) {
                sb.append("<b>Services</b><br>");
                sb.append(text + "<br>");
            }


            text = description.optString("slogan","");
            if (text != null && text.length() > 0) {
                sb.append("<b>Slogan</b><br>");
                sb.append(text + "<br>");
            }

            r = sb.toString();

            // Every percent sign becomes the HTML reference &#37 before the text reaches
            // Html.fromHtml.
            if (r != null) {
                r = r.replace("%","&#37");
            }
        }
        return r;
    }
    
    /**
     * Street, city, state and zip become one line: "12 Main St", "Springfield", "IL", "62701"
     * gives "12 Main St, Springfield, IL 62701". With no city and no state the text is "Serving
     * nearby areas"; with no street it is "", which hides the row.
     */
    private String buildAddrSB() {
        StringBuilder addrSB;
        try {
            addrSB = new StringBuilder();
            String addr = m_business.getAddress();
            String city = m_business.getCity();
            String state = m_business.getState();
            String zip = m_business.getZip();
            if (city.length() == 0 && state.length() == 0) {
                addrSB.append("Serving nearby areas");

            } else {
                if (addr.length() > 0){
                    if(m_business.hasVideo()){
                        // With a video on the page the street ends the first line, putting city,
                        // state and zip on a second line.
                        addrSB.append(addr).append(", \n");
                    }else {
                        addrSB.append(addr).append(", ");
                    }
                    if (city.length() > 0){
                        addrSB.append(city).append(", ");
                        
                    }                 
                    if (state.length() > 0)
                        addrSB.append(state);
                    if (zip.length() > 0)
                        addrSB.append(" ").append(zip);
                } else {
                    return "";
                }
            }
        }
        catch (Exception e) {
            // Any exception, for example from a null field, yields "", which
            // _initBusinessBasicInfo treats as having no address.
            return "";  // to prevent any accident
        }
        return addrSB.toString();
    }

    private void __dismissProgDialog() {
        // Only a showing dialog is dismissed and dropped.
        if (m_progDialog != null && m_progDialog.isShowing()) {
            m_progDialog.dismiss();
            m_progDialog = null;
        }
    }
    
    /**
     * Fills the view from the business data available at creation and sets listeners on the action
     * bar. It runs once from onCreate, before any network reply.
     */
    private void _initBusinessBasicInfo() {
        //neighboring data nav block
        if (m_NeighboringData != null)
        {
            // Button state follows position: with 10 entries, position 0 disables prev and
            // position 9 disables next. With a single entry both are disabled; positions in
            // between explicitly enable both.
            int pageLength = m_NeighboringData.length();
            
            ImageButton prev = (ImageButton) findViewById(R.id.header_prev_btn);
            prev.setOnClickListener(this);
            ImageButton next = (ImageButton) findViewById(R.id.header_next_btn);
            next.setOnClickListener(this);
            
            if (position == 0)
            {
                prev.setEnabled(false);
                prev.setBackgroundResource(R.drawable.left_button_disabled);
            }
            
            if (position == pageLength-1)
            {
                next.setEnabled(false);
                next.setBackgroundResource(R.drawable.right_button_disabled);
            }
            
            if (position > 0 && position < pageLength-1)
            {
                prev.setEnabled(true);
                next.setEnabled(true);
            }
            
            findViewById(R.id.header_prev_next_block).setVisibility(View.VISIBLE);
        }

        //set up touching sections
        findViewById(R.id.mip_business_write_review_btn).setOnClickListener(this);
        findViewById(R.id.mip_business_read_review).setOnClickListener(this);

        findViewById(R.id.mip_business_search_nearby_btn).setOnClickListener(this);
        // NAME
        m_pSearchBar.setPageHeader(m_business.getName());

        // Listings with an assumed location hide the search-nearby button.
        if (m_business.hasAssumedGeo()) {
                findViewById(R.id.mip_business_search_nearby_btn).setVisibility(View.GONE);
            } else {
            // Search nearby button
                findViewById(R.id.mip_business_search_nearby_btn).setVisibility(View.VISIBLE);
            }

        findViewById(R.id.mip_business_coupon_container).setOnClickListener(this);
        findViewById(R.id.mip_business_generalinfo_title_block).setOnClickListener(this);

        // Content provider attribution
        TextView attributionTxt = (TextView) findViewById(R.id.mip_attribution_txt);
        ImageView attributionLogo = (ImageView) findViewById(R.id.mip_attribution_logo);

        // The content provider value is used directly as a drawable resource id for the logo; null
        // hides both the text and the logo.
        Integer providerId = m_business.getContentProvider();
        
        int visibility = (providerId != null) ? View.VISIBLE : View.GONE;
        
        attributionTxt.setVisibility(visibility);
        attributionLogo.setVisibility(visibility);
        
        if (providerId != null)
        {
            attributionLogo.setImageResource(providerId);
        }
        else
        {
            attributionLogo.setImageDrawable(null);
        }

        // Business name
        TextView businessName = (TextView) findViewById(R.id.mip_business_name);
        businessName.setText(m_business.getName());

        // Phone (and format it)
        TextView businessTel = (TextView)findViewById(R.id.mip_business_tel);
        // "555-123-4567" matches the dashed pattern and ten plain digits "5551234567" are split at
        // 3 and 6; both show as "(555) 123-4567". Other non-empty values leave the view's text
        // unchanged, while an empty phone or any exception hides it.
        String bizPhone = m_business.getPhone();
        try {
            if (bizPhone.length() > 0) {
                if (bizPhone.matches("\\d{3}-\\d{3}-\\d{4}"))
                    businessTel.setText(String.format("(%1$s) %2$s-%3$s", bizPhone.substring(0, 3), bizPhone.substring(4, 7),
                            bizPhone.substring(8)));
                else if (bizPhone.length() == 10)
                    businessTel.setText(String.format("(%1$s) %2$s-%3$s", bizPhone.substring(0, 3), bizPhone.substring(3, 6),
                            bizPhone.substring(6)));
            } else {
                businessTel.setVisibility(View.GONE);
            }
        }
        catch (Exception exc) {
            businessTel.setVisibility(View.GONE);
        }

        // Address
        TextView businessAddr = (TextView)findViewById(R.id.mip_business_address);
        // An assumed location or the omit-address flag hides the address even when one is present.
        if (m_business.hasAssumedGeo() || m_business.isOmitAddress()) {
            businessAddr.setVisibility(View.GONE);
        } else {
            String addressString = buildAddrSB();
            if (addressString.length() == 0) {
                businessAddr.setVisibility(View.GONE);
            } else {
                businessAddr.setText(addressString);
                businessAddr.setVisibility(View.VISIBLE);
            }
        }
        
        // Rateable listings show the write-review button; others hide the whole read-review
        // container.
        if (m_business.isRateable()){
            findViewById(R.id.mip_business_write_review_btn).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.mip_business_read_review_container).setVisibility(View.GONE);
        }
        
        // Action bar   
        UniversalClickListener clicker = new UniversalClickListener(m_context, m_business, 1);
        //set up icon bar
        View swipeView = findViewById(R.id.mip_businesss_action_bar);
        ViewBackgroundTiler.addRepeatedBackground(m_context, R.drawable.swipe_background, swipeView);
        //add save button event listeners
        View save = (View) swipeView.findViewById(R.id.swipe_item_save);
        save.setVisibility(View.VISIBLE);
        save.setClickable(true);
        save.setOnClickListener(clicker);
        save.setTag(m_business);
        
        // Shown as "Saved" and disabled when the business is a favorite and either has no phone or
        // already exists as a contact; otherwise it offers "Save".
        if (RecordKeeper.getInstance().isFavorite(m_business) && (m_business.getPhone().length() == 0 || (m_contact.doesContactExist(m_business))))
        {
            save.setEnabled(false);
            Button text = (Button)swipeView.findViewById(R.id.swipe_item_save);
            if (text != null) {
                text.setText("Saved");
            }
            text.setBackgroundResource(R.drawable.savebutton_disabled);
        }
        else
        {
            save.setEnabled(true);
            Button text = (Button)swipeView.findViewById(R.id.swipe_item_save);
            if (text != null) {
                text.setText("Save");
            }
            text.setBackgroundResource(R.drawable.savebutton_normal);
        }

        View share = (View)swipeView.findViewById(R.id.swipe_item_share);
        share.setFocusable(false);
        share.setClickable(true);
        share.setOnClickListener(this);
        share.setVisibility(View.VISIBLE);
        share.setTag(m_business);
        registerForContextMenu(share);

        View info = (View)swipeView.findViewById(R.id.swipe_item_info);
        info.setVisibility(View.GONE);
        
        View delete_block = (View)swipeView.findViewById(R.id.swipe_item_delete_block);
        delete_block.setVisibility(View.GONE);
        
        // The call button gets a listener unless the listing omits its phone, in which case it is
        // hidden.
        View call = (View)swipeView.findViewById(R.id.swipe_item_call);
        if (m_business.isOmitPhone() == false) {
            call.setFocusable(true);
            call.setClickable(true);
            call.setOnClickListener(clicker);
            call.setTag(m_business);
        }else{
            call.setVisibility(View.GONE);
        }

        View showInMap = (View)swipeView.findViewById(R.id.swipe_item_map);
        // Map needs a real location: no assumed location, a street address, and neither coordinate
        // equal to 361.
        if (m_business.hasAssumedGeo() == false && m_business.getAddress().length() > 0 && m_business.getLatitude() != 361 && m_business.getLongitude() != 361) {
            showInMap.setFocusable(false);
            showInMap.setClickable(true);
            showInMap.setOnClickListener(clicker);
            showInMap.setVisibility(View.VISIBLE);
            showInMap.setTag(m_business);
        } else {
            showInMap.setVisibility(View.GONE);
        }

        View direction = (View)swipeView.findViewById(R.id.swipe_item_directions);
        // Directions need all four address parts: city, state, street and zip.
        if (m_business.hasAssumedGeo() == false && m_business.getCity().length() > 0 && m_business.getState().length() > 0  && m_business.getAddress().length() > 0 && m_business.getZip().length() > 0)
        {
            direction.setFocusable(false);
            direction.setClickable(true);
            direction.setOnClickListener(clicker);
            direction.setVisibility(View.VISIBLE);
            direction.setTag(m_business);
        }
        else
        {
            direction.setVisibility(View.GONE);
        }
    }

    /**
     * Draws the parts that depend on the full details reply; it is posted to the UI thread from
     * onHTTPresponse, and hideDialog then also dismisses the progress dialog.
     */
    private void __processBusiness(boolean hideDialog) {
        UniversalClickListener clicker = new UniversalClickListener(m_context, m_business, 1);
        // Website 
        View webImproveTable = findViewById(R.id.mip_web_email_improve_table);
        String url = m_business.getWebsite();
        // The website/improve table is shown when either a website or the improve option is
        // present.
        if (url.length() > 0 || m_business.isImprovable() == true) {
            webImproveTable.setVisibility(View.VISIBLE);
        } else {
            webImproveTable.setVisibility(View.GONE);
        }
        if (url.length() > 0) {
            View website = findViewById(R.id.mip_business_website_row);
            website.setVisibility(View.VISIBLE);
            website.setFocusable(true);
            website.setClickable(true);
            website.setOnClickListener(clicker);
        } else {
            findViewById(R.id.mip_business_website_row).setVisibility(View.GONE);
        }

        // Video
        
        View video = (View)findViewById(R.id.mip_business_video_container);
        // The video listener is set even when the container ends up hidden; a NullPointerException
        // from missing video details is swallowed, leaving the container as it was.
        video.setOnClickListener(this);
        try{
        if (m_business.hasVideo()) {
            View videoLayout = (View)findViewById(R.id.mip_business_video_container);
            videoLayout.setVisibility(View.VISIBLE);
                ImageView imageView = (ImageView) findViewById(R.id.mip_business_video_image);
                imageLoader.DisplayImage(m_business.getVideoDetails().getImageUrl(),
                        this, imageView);
        }else{
            video.setVisibility(View.GONE);
        }
        }catch(NullPointerException e){
        }
        
        try{
            // Business image is shown only for a non-null URL; missing graphic details throw and
            // the image is left as it was.
            String imgUrl = m_business.getGraphicDetails().getImage();
            if (imgUrl != null) {
            ImageView businessImg = (ImageView) findViewById(R.id.mip_business_img);
            businessImg.setVisibility(View.VISIBLE);
           
                imageLoader.DisplayImage(imgUrl,
                    this, businessImg);
            
            } else {
                findViewById(R.id.mip_business_img).setVisibility(View.GONE);
            }
        }catch(NullPointerException e){
        }
        

        // Only "free" listings get the improve button and the more-nearby link; other listing
        // types hide the improve button and the whole "more like this" section.
        if ("free".equals(m_business.getListingType())) {
            // An IMPROVE button
            View improveBtn = findViewById(R.id.mip_business_improve_btn);
            improveBtn.setOnClickListener(this);
            if (m_business.isImprovable() == true) {
                improveBtn.setVisibility(View.VISIBLE);
            } else {
                improveBtn.setVisibility(View.GONE);
            }

            // More like this
            findViewById(R.id.mip_business_more_nearby).setOnClickListener(this);

            // Without headings, city or state the more-nearby link stays in the layout but is
            // invisible, since its search needs all three.
            if (m_business.getHeadings() == null || m_business.getCity().length() ==0 || m_business.getState().length() == 0) {
                ((ImageView)findViewById(R.id.mip_business_more_nearby)).setVisibility(View.INVISIBLE);
            }
            
        } else {
            // An IMPROVE button
            findViewById(R.id.mip_business_improve_btn).setVisibility(View.GONE);

            // More like this
            findViewById(R.id.mip_business_more).setVisibility(View.GONE);
        }

        // Coupons
        View couponContainer = findViewById(R.id.mip_business_coupon_container);

        // The coupon block appears only when the first coupon exists and is non-empty.
        if (m_business.getCoupon(0) != null && m_business.getCoupon(0).length() > 0) {
            makeCouponlist();
            couponContainer.setVisibility(View.VISIBLE);
        } else {
            couponContainer.setVisibility(View.GONE);
        }

        // General info
        if (m_business.getDescription() != null) {
            // Sets the collapsed preview text, then measures it to count lines and decide whether
            // an expand tap is needed.
            LinearLayout generalInfo = (LinearLayout) findViewById(R.id.mip_business_generalinfo);
            generalInfo.setVisibility(View.VISIBLE);
            
            LinearLayout subInfo = (LinearLayout) findViewById(R.id.mip_business_generalinfo_header);
            
            subInfo.setVisibility(View.VISIBLE);

            subInfo.setFocusable(true);
            subInfo.setClickable(true);          

            TextView textHolder = (TextView) findViewById(R.id.mip_business_generalinfo_text_holder);
            String descp = generateDescription(m_business.getDescription());
            textHolder.setText(Html.fromHtml("<div style='font-size:12px'>" + descp + "</div>"));
            textHolder.setVisibility(View.VISIBLE);

            //get line count of TextView
            textHolder.measure(View.MeasureSpec.makeMeasureSpec(getWindowManager().getDefaultDisplay().getWidth() 
                    - generalInfo.getPaddingLeft() - generalInfo.getPaddingRight() 
                    - ((android.view.ViewGroup.MarginLayoutParams) generalInfo.getLayoutParams()).leftMargin
                    - ((android.view.ViewGroup.MarginLayoutParams) generalInfo.getLayoutParams()).rightMargin, 
                    View.MeasureSpec.AT_MOST), 0);
            int lineNumber = textHolder.getLineCount();

            // For 5 lines or less, don't make it clickable.
            if (lineNumber > 5) {
                subInfo.setOnClickListener(this);
            } else {
                findViewById(R.id.mip_business_generalinfoarrow_btn).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.mip_business_generalinfo).setVisibility(View.GONE);
        }
        TextView op_hour = (TextView) findViewById(R.id.mip_business_generalinfo_work_hour);
        // Opening hours get their own block, hidden when empty.
        String descpt = m_business.getOpHour();
        if (descpt.length() > 0) {
            op_hour.setText(descpt);
            findViewById(R.id.mip_business_generalinfo_work_hour_block).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.mip_business_generalinfo_work_hour_block).setVisibility(View.GONE);
        }

        if (m_business.hasShownTime())
            m_showtimeContainer.setVisibility(View.VISIBLE);
        else
            m_showtimeContainer.setVisibility(View.GONE);

        if (hideDialog) {
            __dismissProgDialog();
        }
    }


    /**
     * Appends a spacer 5 pixels tall and one inflated row per non-null coupon, tagging each row
     * with its index for the coupon-row click case; the first coupon's title also becomes the
     * header.
     */
    private void makeCouponlist() {
        int couponLength = m_business.getCouponNumber();
        JSONObject coupon;
        String title;
        View separator;

        TextView couponHeader = (TextView)findViewById(R.id.mip_coupon_header);
        ViewGroup viewGroup =  (ViewGroup)findViewById(R.id.mip_coupon_list);
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup.LayoutParams separatorLP;
        View item;

        for(int i = 0 ; i < couponLength; i++) {
            coupon = m_business.getCoupon(i);
            if (coupon != null) {
                separator = new View(this);
                separatorLP = new ViewGroup.LayoutParams(0, 5);
                viewGroup.addView(separator, separatorLP);
                title = coupon.optString("coupon_title",null);
                item = inflater.inflate(R.layout.mipcoupongitem, null);
                if (title != null) {
                    ((TextView)item.findViewById(R.id.mipcouponitem_text)).setText(title);
                    // the first coupon
                    if (i==0) {
                        couponHeader.setText(title);
                    }
                }
                viewGroup.addView(item);
                findViewById(R.id.mipcouponitem_text_row);
                //set touch scheme
                item.setTag(i);
                item.setClickable(true);
                item.setOnClickListener(this);
            }

        }
        item  = findViewById(R.id.mip_business_coupon_title);
        View itemup  = findViewById(R.id.mip_business_arrowimg_container);

        ImageView dropdownBtn = (ImageView) findViewById(R.id.mip_business_coupon_arrow_down_img);
        ImageView chevronRightBtn = (ImageView) findViewById(R.id.mip_business_coupon_chevron_right_img);
        TextView couponNumber = (TextView) findViewById(R.id.mip_business_coupon_number);

        // One coupon hides the count and shows a chevron, since the title tap opens it directly;
        // three coupons show "(3 deals)" with a dropdown arrow.
        if (couponLength == 1) {
            couponNumber.setVisibility(View.GONE);
            chevronRightBtn.setVisibility(View.VISIBLE);
        } else {
            couponNumber.setVisibility(View.VISIBLE);
            couponNumber.setText("(" + couponLength + (couponLength == 1 ? " deal)" : " deals)"));
            dropdownBtn.setVisibility(View.VISIBLE);
        }

        // The block starts collapsed: list hidden, title tappable, collapse arrow hidden until the
        // title is tapped.
        viewGroup.setVisibility(View.GONE);
        item.setFocusable(true);
        item.setClickable(true);
        item.setVisibility(View.VISIBLE);
        item.setOnClickListener(this);
        itemup.setFocusable(true);
        itemup.setClickable(true);
        itemup.setVisibility(View.GONE);
        itemup.setOnClickListener(this);

    }

    /**
     * Draws the review count, stars and first-review preview; it runs on the UI thread after the
     * reviews reply.
     */
    private void __processReviews() {
        TextView numReviews = (TextView) findViewById(R.id.mip_business_num_reviews);
        ImageView numStars = (ImageView) findViewById(R.id.mip_business_stars);

        if (m_business.isRateable() == true) {

            // One review reads " (1 review)", other counts " (N reviews)"; a count of zero hides
            // both the label and the stars.
            int count = m_reviews.getReviewCount();
            if (count == 1) {
                numReviews.setText(" (" + count + " review)");
            } else {
                numReviews.setText(" (" + count + " reviews)");
            }

            if (count > 0) {
                numReviews.setVisibility(View.VISIBLE);
                numStars.setVisibility(View.VISIBLE);
            } else {
                numReviews.setVisibility(View.GONE);
                numStars.setVisibility(View.GONE);
            }
        } else {
            numReviews.setVisibility(View.GONE);
            numStars.setVisibility(View.GONE);
        }

        // Stars are filled from the business's average rating even when they are hidden.
        BusinessItemViewFiller.fillRatingStar(numStars, m_business.getAverageRating());
        // Reviews
        LinearLayout reviewLayout = (LinearLayout) findViewById(R.id.mip_business_read_review_container);
        TextView reviewText = (TextView) findViewById(R.id.mip_business_review_text);
        // The preview is the body of the first review, or an invitation to write one when there
        // are none.
        if (m_reviews.getReviewCount() > 0) {
            reviewText.setText("Read reviews\n" + m_reviews.getReviewAt(0).getBody());
        } else {
            reviewText.setText("Be the first to review!\n  ");
        }

        // Set up the structure
        reviewLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Requests popular businesses near this one, and only when it has at least one heading; the
     * reply arrives as S_REQUEST_GET_NEARBY.
     */
    private void addMoreLikeThis() {

        if (m_business == null) {
            findViewById(R.id.mip_business_more_nearby).setVisibility(View.INVISIBLE);
        } else {
            ArrayList<String> headings = m_business.getHeadings();
            if (headings.size() > 0) {
                SyndicationRequest.getPopularNearby(m_pSyndication, this, S_REQUEST_GET_NEARBY, m_business.getJSONObject(), 0);
            }
        }
    }

    @Override
    public void onHTTPresponse(SyndicationResponse response, int request_id) {
        // Each request id has its own case; ids without a case, including 0 used by the nearby
        // short-URL callbacks, fall through unhandled.
        String result = response.getResponseText();
        
        switch (request_id) {
            case S_REQUEST_GET_BUSINESS_DETAILS:
                try {
                    // Distance is read before the JSON is replaced and written back into the new
                    // JSON object, so it survives the swap.
                    float saved_distance = m_business.getDistance();
                    m_business.setJSONString(result);
                    m_transactionId = m_business.getTransactionId();
                    m_impressionId = m_business.getImpressionID();
                    JSONObject businessJson = m_business.getJSONObject();
                    businessJson.put("distance", saved_distance);

                    // After the details reply, later requests through m_pSyndication go without
                    // the impression id.
                    m_pSyndication.removeBodyParam("ypc[impression_id]");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // View updates for details and reviews are posted with runOnUiThread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        __processBusiness(true);
                    }
                });
                // The nearby request is chained after details so it uses the refreshed listing
                // type and JSON.
                if ("free".equals(m_business.getListingType()))
                    addMoreLikeThis();
                break;
            case S_REQUEST_GET_REVIEWS:
                try {
                    // A reply that cannot be parsed becomes an empty review set, so
                    // __processReviews shows the invitation to review.
                    m_reviews = new BusinessReviews(result);
                }
                catch (Exception exc) {
                    m_reviews = new BusinessReviews();
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        __processReviews();
                    }
                });
                break;

            case S_REQUEST_GET_NEARBY:
                // No reply text hides the "more like this" section.
                if (result == null) {
                    m_pMoreLikeThis.setVisibility(View.GONE);
                    break;
                }
                try {
                    m_pMoreLikeThis.setVisibility(View.VISIBLE);
                    LayoutInflater inf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    JSONObject nearby_businesses_resp = new JSONObject(result);
                    JSONArray nearby_businesses = nearby_businesses_resp.getJSONArray("businesses");
                    final int num_businesses = nearby_businesses.length();
                    // Each nearby business gets a row that opens it on tap and shows the popup on
                    // long press. A row lacking a short URL starts a request for one, using the
                    // website or else the YP website, and the reply goes to that row's business.
                    for (int i = 0; i < num_businesses; ++i) {
                        final BusinessDetails biz = new BusinessDetails(nearby_businesses.getJSONObject(i));
                        final LinearLayout v = (LinearLayout) inf.inflate(R.layout.list_result_business, null);

                        v.setOnClickListener(this);
                        m_pMoreLikeThisList.addView(v);

                        BusinessItemViewFiller.fillBusinessItemView(v, biz);
                        
                        m_pNearbyBusinesses.put(v, biz);
                        v.setOnLongClickListener(this);

                        if (biz.getShortWebsite().length() == 0) {
                            String longUrl = biz.getWebsite().trim();
                            if (longUrl.length() == 0) {
                                longUrl = biz.getYPWebsite().trim();
                            }
                            if (longUrl.length() > 0) {
                                SyndicationCallback shortUrlCallback = new SyndicationCallback() {
                                    public void onHTTPresponse(SyndicationResponse response, int request_id) {
                                        biz.parseShortUrlSyndResponse(response);
                                    }
                                };
                                SyndicationRequest.getShortUrl(m_otherSyndication, shortUrlCallback, 0, longUrl);
                            }
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case S_REQUEST_GET_SHOWTIME:
                __processShowtimes(response);
                break;
            case S_REQUEST_GET_SHORTURL:
                // Short URL for the main business, started from onCreateContextMenu.
                m_business.parseShortUrlSyndResponse(response);
                break;
            case S_REQUEST_GET_SHORTURL_MORELIKETHIS:
                // Short URL for the long-pressed nearby business, started from the same menu.
                m_longPressedMore.parseShortUrlSyndResponse(response);
                break;
        }
    }
    
    /**
     * Reads a "YYYY-MM-DD" string: month is the text between the two hyphens and day the rest. It
     * returns "Today" when both equal the current month and day, otherwise "MM/DD" exactly as
     * written in the input, leading zeros kept.
     */
    private static String convertMDFromYYYYMMDD(String dateString) {
        Time now = new Time();
        now.setToNow();
        // android.text.format.Time counts months from 0, so one is added before comparing with the
        // string's month.
        int month = now.month + 1, day = now.monthDay;
        int monthPos = dateString.indexOf("-"), dayPos = dateString.indexOf("-", monthPos + 1);
        String monthString = dateString.substring(monthPos + 1, dayPos);
        String dayString = dateString.substring(dayPos + 1);
        
        String monthDayString = null;
        
        try {
            if (month == Integer.parseInt(monthString) && day == Integer.parseInt(dayString))
            monthDayString = "Today";
        } catch (NumberFormatException ex) {

        }
        
        if (monthDayString == null) monthDayString = monthString + "/" + dayString; 
        
        return monthDayString;
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        Intent intent;
        
        switch (reqCode) {
            case S_REQUEST_USER_LOGIN:
                // The login screen finishing with RESULT_CANCELED leads to the review form if the
                // user is now logged in.
                if (resultCode == Activity.RESULT_CANCELED) {
                    //  coming back from login page
                    if (RecordKeeper.getInstance().isUserLoggedIn()) {
                        intent = new Intent(this, WriteReviewActivity.class);
                        intent.putExtra("listingId", m_business.getBusinessID());
                        intent.putExtra("ypId", m_business.getYpID());
                        startActivityForResult(intent, S_REQUEST_WRITE_REVIEW);
                    } 
                }
                break;
            case S_REQUEST_WRITE_REVIEW:
                // A review sent (RESULT_OK) while logged in brings the thank-you dialog, and the
                // reviews are fetched again.
                if (resultCode == Activity.RESULT_OK) {
                    if (RecordKeeper.getInstance().isUserLoggedIn()) {
                        __showAlertDialog("Thank You", "Your review has been submitted.");
                        SyndicationRequest.getBusinessReviews(m_pSyndication, this, S_REQUEST_GET_REVIEWS, m_id);
                    }
                }
                break;
            // Request code 1234 carries a voice-search result and 0x1111 redraws the save button.
            case 1234:
                this.onAudioSearchResult(resultCode, data);
            break;
            case 0x1111: {
                updateSaveImageAndText();
            }
            break;
            default:
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the popup first, then the search form, and only then goes to the default
        // handling; Menu closes an open popup; Search expands the search form.
        boolean popup = false;
        if (m_pPopupWindow != null) {
            popup = m_pPopupWindow.isShowing();
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (popup) {
                __dismissPopupWindow();
                return true;
            }
            if (this.m_pSearchBar.collapseSearchForm()) {
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU && popup) {
            __dismissPopupWindow();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            if (this.m_pSearchBar != null && this.m_pSearchBar.expandSearchForm()) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Dismisses any dialog and popup, builds the alert on first use with a neutral OK button that
     * dismisses it, and shows it.
     */
    private void __showAlertDialog(String title, String message) {
        __dismissAlertDialog();
        this.__dismissPopupWindow();

        if (m_alertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            m_alertDialog = builder.create();
            m_alertDialog.setTitle(title);
            m_alertDialog.setMessage(message);
            m_alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,"OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    __dismissAlertDialog();
                }
            });

            m_alertDialog.show();
        }
        m_alertDialog.show();
    }

    private void __dismissAlertDialog() {
        this.__dismissPopupWindow();
        if (m_alertDialog != null && m_alertDialog.isShowing()) {
            m_alertDialog.dismiss();
        }
    }

    /**
     * Picks the business from the view: the main share button means m_business, the popup share
     * button m_longPressedMore. A missing short URL is requested first, so the reply can fill it
     * in later.
     */
    @Override
    public void onCreateContextMenu(ContextMenu  menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        boolean mainShare = (v == m_pShare);
        
        if (v == m_pShare || v == m_pShareMoreLikeThis) {
            BusinessDetails biz = mainShare ? m_business : m_longPressedMore;
            int request = mainShare ? S_REQUEST_GET_SHORTURL : S_REQUEST_GET_SHORTURL_MORELIKETHIS;
            if (biz.getShortWebsite().length() == 0) {
                String longUrl = biz.getWebsite().trim();
                if (longUrl.length() == 0) {
                    longUrl = biz.getYPWebsite().trim();
                }
                if (longUrl.length() > 0) {
                    SyndicationRequest.getShortUrl(m_otherSyndication, this, request, longUrl);
                }
            }
            CommonMenuManager.createCommonShareMenu(menu, v, menuInfo);
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // A long-pressed nearby business takes precedence; the main share button clears it so the
        // main business is shared.
        if (m_longPressedMore != null)
            CommonMenuManager.onSharedMenuSelected(item, m_longPressedMore, this);
        else
            CommonMenuManager.onSharedMenuSelected(item, m_business, this);
        return super.onContextItemSelected(item);
    }

    /**
     * Repeats the save-state rule used in _initBusinessBasicInfo to redraw the save button after
     * it returns under request code 0x1111.
     */
    private void updateSaveImageAndText() {
        if(m_business != null){
            View swipeView = findViewById(R.id.mip_businesss_action_bar);
            View save = (View)swipeView.findViewById(R.id.swipe_item_save);

            Button save_icon = (Button)save.findViewById(R.id.swipe_item_save);

            if (RecordKeeper.getInstance().isFavorite(m_business) && (m_business.getPhone().length() == 0 || (m_contact.doesContactExist(m_business))))
            {
                save.setEnabled(false);
                save_icon.setText("Saved");
                save_icon.setBackgroundResource(R.drawable.savebutton_disabled);
            }
            else
            {
                save_icon.setBackgroundResource(R.drawable.savebutton_normal);
            }
        }
    }

    /**
     * Shows the popup for a nearby row and returns false, leaving the long press unconsumed.
     */
    @Override
    public boolean onLongClick(View v) {
        if (m_pNearbyBusinesses.containsKey(v))
        {
            m_longPressedMore = m_pNearbyBusinesses.get(v);
            __showPopupWindow(m_longPressedMore, v);
        }
        return false;
    }

    /**
     * Only one popup at a time: any open one is dismissed before the new one is built. It appears
     * with Gravity.TOP, 50 pixels above the row's top edge on screen.
     */
    private void __showPopupWindow(BusinessDetails biz, final View v) {
        __dismissPopupWindow();
        UniversalClickListener listener = new UniversalClickListener(this, 1, 0);
        m_pPopupWindow = CommonMenuManager.createCommonItemPopupMenu(this, biz, listener);

        m_pShareMoreLikeThis = m_pPopupWindow.getContentView().findViewById(R.id.swipe_item_share);
        // The popup's share button closes the popup and opens the share menu on m_pShare, while
        // m_longPressedMore still holds the row's business.
        m_pShareMoreLikeThis.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                __dismissPopupWindow();
                logging(23);
                openContextMenu(m_pShare);
            }
        });

        registerForContextMenu(m_pShareMoreLikeThis);
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        
        m_pPopupWindow.showAtLocation(v, Gravity.TOP, 0, location[1] - 50);
    }

    private void __dismissPopupWindow() {
        if (m_pPopupWindow != null) {
            m_pPopupWindow.dismiss();
            m_pPopupWindow = null;
        }
    }
    
    /**
     * Handles the showtime container, which toggles between one movie and the full list, and the
     * three day buttons, each of which disables itself, enables the others and draws its day.
     */
    public void showtimeOnclick(View v) {
        if (v != null) {
            int id = v.getId();
            switch (id) {
                case R.id.mip_business_showtime_container:
                    if (!m_showtimeLoading) {
                        if (m_showtimeExpanded) {
                            logging(0);
                            m_showtimeExpanded = false;

                            m_showtimeBtnLeft.setVisibility(View.GONE);
                            m_showtimeBtnMiddle.setVisibility(View.GONE);
                            m_showtimeBtnRight.setVisibility(View.GONE);
                            m_showtimeListOne.setVisibility(View.VISIBLE);
                            m_showtimeListAll.setVisibility(View.GONE);
                            m_showtimeUpArrow.setVisibility(View.GONE);
                            m_showtimeDownArrow.setVisibility(View.VISIBLE);
                            m_showtimeFooterText.setGravity(Gravity.RIGHT);
                            m_showtimeFooterText.setText("More Movies");
                        } else {
                            m_showtimeExpanded = true;
                            m_showtimeBtnLeft.setVisibility(View.VISIBLE);
                            m_showtimeBtnMiddle.setVisibility(View.VISIBLE);
                            m_showtimeBtnRight.setVisibility(View.VISIBLE);
                            m_showtimeListOne.setVisibility(View.GONE);
                            m_showtimeListAll.setVisibility(View.VISIBLE);
                            m_showtimeUpArrow.setVisibility(View.VISIBLE);
                            m_showtimeDownArrow.setVisibility(View.GONE);
                            m_showtimeFooterText.setGravity(Gravity.CENTER);
                            m_showtimeFooterText.setText("Hide");
    
                        }
                    }
                
                    break;
                case R.id.showtime_btn_left:
                    m_showtimeBtnLeft.setEnabled(false);
                    m_showtimeBtnMiddle.setEnabled(true);
                    m_showtimeBtnRight.setEnabled(true);
                    __updateShowtimesWithDay(0);
                    logging(1);
                    break;
                case R.id.showtime_btn_middle:
                    m_showtimeBtnLeft.setEnabled(true);
                    m_showtimeBtnMiddle.setEnabled(false);
                    m_showtimeBtnRight.setEnabled(true);
                    __updateShowtimesWithDay(1);
                    logging(1);
                    break;
                case R.id.showtime_btn_right:
                    m_showtimeBtnLeft.setEnabled(true);
                    m_showtimeBtnMiddle.setEnabled(true);
                    m_showtimeBtnRight.setEnabled(false);
                    __updateShowtimesWithDay(2);
                    logging(1);
                    break;
            }
        }
    }
    
    /**
     * Days already stored on the business are drawn at once; otherwise a request is sent and
     * expand/collapse stays blocked until the reply.
     */
    private void __fetchShowtimes() {
        if (m_business.getTheaterdays() == null) {
            this.m_showtimeLoading = true;
            SyndicationRequest.getShowtimeDetails(m_otherSyndication, this, S_REQUEST_GET_SHOWTIME, m_business.getTms_sourceID(), "3");
        } else {
            this.m_showtimeLoading = false;
            this.__updateShowtimesWithDay(0);
        }
    }
    
    /**
     * Stores the theater days on the business, labels the three day buttons from the first three
     * entries and starts on day 0; a null reply or reply text hides the block.
     */
    private void __processShowtimes(SyndicationResponse response) {
        this.m_showtimeLoading = false;
        if (response == null) {
            this.m_showtimeContainer.setVisibility(View.GONE);
        } else {
            String result = response.getResponseText();
            if (result == null) {
                this.m_showtimeContainer.setVisibility(View.GONE);
            } else {
                try {
                    JSONArray theaterdays = new JSONObject(result).optJSONArray("theatre_days");
                    m_business.setTheaterdays(theaterdays);

                    for (int i = 0; i < 3; i++) {
                        JSONObject item = theaterdays.optJSONObject(i);
                        if (item != null) {
                            // set text
                            String date = item.optString("day");
                            date = convertMDFromYYYYMMDD(date);
                            Button btn = null;
                            switch (i) {
                                case 0: btn = (Button)m_showtimeBtnLeft; break;
                                case 1: btn = (Button)m_showtimeBtnMiddle; break;
                                case 2: btn = (Button)m_showtimeBtnRight; break;
                            }
                            if (btn != null)
                                btn.setText(date);
                        }
                    }
                    
                    this.m_showtimeBtnLeft.setEnabled(false);
                    this.m_showtimeBtnMiddle.setEnabled(true);
                    this.m_showtimeBtnRight.setEnabled(true);
                    this.__updateShowtimesWithDay(0);
                    
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Rebuilds both lists only when the day changes. The full list gets one view per movie; the
     * single list gets a second, separate view of the first movie, since one view can have only
     * one parent. A day beyond the stored days leaves both lists empty.
     */
    private void __updateShowtimesWithDay(int day) {
        if (this.m_currentDay != day) {
            this.m_currentDay = day;
            // clear both
            ViewGroup listAll = (ViewGroup)this.m_showtimeListAll;
            ViewGroup listOne = (ViewGroup)this.m_showtimeListOne;
            listAll.removeAllViews();
            listOne.removeAllViews();
            
            try {
                JSONArray theaterdays = m_business.getTheaterdays();
                if (theaterdays != null) {
                    int length = theaterdays.length();
                    if (day < length) {                
                        JSONArray movies = theaterdays.optJSONObject(day).getJSONArray("movies");
                        if (movies != null) {
                            int num_screenings = movies.length();
                            for (int i = 0 ; i < num_screenings; i++) {
                                JSONObject movie = movies.optJSONObject(i);
                                View v = MovieItemViewFilter.createViewFromJSON(movie, this.m_inflater);
                                listAll.addView(v);
                                if (i == 0) {
                                    v = MovieItemViewFilter.createViewFromJSON(movie, this.m_inflater);
                                    listOne.addView(v);
                                }
                            }
                        }
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }
    
    /**
     * Uses the first recognized phrase as the "what" of a business search with the voice flag set,
     * starting at page 0.
     */
    private void onAudioSearchResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches.size() > 0) {
                String text = matches.get(0);
                Intent intent = new Intent(YPM.manager, BusinessSERPActivity.class);
                intent.putExtra("biz_serp_what", text);
                intent.putExtra("voice", true);
                intent.putExtra("biz_serp_page_number", 0);
                YPM.manager.startChildActivity(this.getResources().getString(R.string.YPM_SERP_BIZ), intent, false);
            }
        }
    }
}
