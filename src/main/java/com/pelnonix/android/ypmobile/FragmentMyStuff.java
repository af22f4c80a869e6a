/*
 * Implements the My Stuff screen as a fragment whose tab strip switches one list between the
 * user's rated businesses, saved deals, saved businesses, saved events and viewing history. Each
 * tab change, resume or login result ends in showEntriesForCategory, which reloads rows from
 * RecordKeeper or content providers into MyStuffAdapter and then lets showEmptyViewIfNeeded choose
 * between the list and a per-tab empty message. The field m_currentCategory is state shared by the
 * adapter, the click handlers and the tracking calls, so it has to be set before rows are
 * reloaded. Long presses open a popup for rating, sharing or deleting. Most clicks report to the
 * Omniture logger and to the YPCST tracker.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.c2dm.C2DM;
import com.pelnonix.android.ypmobile.common.ATTiAdsDetails;
import com.pelnonix.android.ypmobile.common.BusinessDetails;
import com.pelnonix.android.ypmobile.common.BusinessItemViewFiller;
import com.pelnonix.android.ypmobile.common.CommonShareSupport;
import com.pelnonix.android.ypmobile.common.CouponDataDetails;
import com.pelnonix.android.ypmobile.common.CouponItemViewFiller;
import com.pelnonix.android.ypmobile.common.EventDetails;
import com.pelnonix.android.ypmobile.common.EventItemViewFiller;
import com.pelnonix.android.ypmobile.common.SyncDataDetails;
import com.pelnonix.android.ypmobile.common.UniversalClickListener;
import com.pelnonix.android.ypmobile.dotd.DotdLaunchActivity;
import com.pelnonix.android.ypmobile.dotd.DotdLoggingWrapper;
import com.pelnonix.android.ypmobile.instant_rating.InstantRating;
import com.pelnonix.android.ypmobile.instant_rating.InstantRatingBar;
import com.pelnonix.android.ypmobile.login.YPLoginActivity;
import com.pelnonix.android.ypmobile.mip.MIPActivity;
import com.pelnonix.android.ypmobile.mystuff.MyStuffColum;
import com.pelnonix.android.ypmobile.syndication.Tasks;
import com.pelnonix.android.ypmobile.tracking.OmniLogger;
import com.pelnonix.android.ypmobile.ui.UrlImageView;
import com.pelnonix.android.ypmobile.ui.YPKeyDownListener;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.SequentialUUID;
import com.pelnonix.android.ypmobile.util.TaskListener;
import com.pelnonix.android.ypmobile.util.YPLog;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the listener for list clicks, long clicks, tab changes, view clicks,
 * hardware keys and instant rating changes. Each handler below tells its sources apart by view id
 * or by the current tab.
 */
public class FragmentMyStuff extends YPFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, RadioGroup.OnCheckedChangeListener, View.OnClickListener,
        YPKeyDownListener, InstantRatingBar.onInstantRatingChangeListener {

    // tab index
    private static final int MY_RATING_TAB = 0;
    /**
     * Tab indices double as the ids given to the radio buttons in setupCategoryRadioGroup and as
     * child positions in the radio group. They must therefore stay 0 to 4 in the order of
     * m_categoryArray, or checked ids and getChildAt lookups would point at the wrong tab.
     */
    private static final int DEALS_TAB = 1;
    private static final int BUSINESS_TAB = 2;
    private static final int EVENT_TAB = 3;
    private static final int HISTORY_TAB = 4;
    /**
     * Number of list row view types reported by MyStuffAdapter.getViewTypeCount. The row types
     * COUPON_VIEW to MY_PURCHASED_DEAL_VIEW run from 0 to 3, and Android needs every type returned
     * by getItemViewType to be below this count.
     */
    private static final int NUM_TYPES = 4;

    /**
     * Settings row identifiers. Their values become item ids in m_settingsAdapter and need not be
     * contiguous; row order comes only from itemByPosition.
     */
    private static final int GENERAL_HEADER = 0;
    private static final int NOTIFICATIONS = 2;
    private static final int ABOUT_YP_HEADER = 20;
    private static final int VERSION_RATE_IT = 21;
    private static final int FEEDBACK = 22;
    private static final int QUICK_START = 23;
    private static final int TERMS_OF_USE = 24;
    private static final int PRIVACY_POLICY = 25;
    private static final int LEGAL_NOTICES = 26;
    private static final int DEBUG_SETTINGS = 27;
    private static final int CLEAR_SEARCH_HISTORY = 28;
    private static final int DEALS_ALERT = 1;
    private static final int ACCOUNT_HEADER = 40;
    private static final int LOGOUT = 41;
    /**
     * Maps a settings row position to its identifier. It runs parallel to titleByPosition, so both
     * arrays must keep the same length and order; for example, position 1 is DEALS_ALERT and is
     * titled Deals Alerts.
     */
    private static final int[] itemByPosition = {
        GENERAL_HEADER, DEALS_ALERT, NOTIFICATIONS, CLEAR_SEARCH_HISTORY, ABOUT_YP_HEADER,
        VERSION_RATE_IT, FEEDBACK, QUICK_START, TERMS_OF_USE, PRIVACY_POLICY, LEGAL_NOTICES,
        DEBUG_SETTINGS, ACCOUNT_HEADER, LOGOUT};
    private static final String[] titleByPosition = {
        "GENERAL", "Deals Alerts", "Notifications", "Clear Search History", "ABOUT YP", "Version " +
                "3.7.1" + " Rate It!", "Give Feedback to the YP Team", "Quick Start Guide",
                "Terms of Use", "Privacy Policy", "Legal Notices", "Change Debug Settings",
                "ACCOUNT", "Logout"};

    /**
     * Request code passed to startActivityForResult for the login screen and matched again in
     * onActivityResult.
     */
    private static final int YP_LOGIN_ACTIVITY_CODE = 1001;
    /**
     * Tab labels in tab order. setupCategoryRadioGroup creates one radio button per entry and
     * clamps the restored tab index to this array's length.
     */
    private static final String[] m_categoryArray = {
            "My Ratings", "Deals", "Businesses", "Events", "History"
    };

    /**
     * Template for empty-tab messages; showEmptyViewIfNeeded replaces the word data, giving for
     * example You have not saved any deals yet.
     */
    public static final String NO_DATA_STR = "You have not saved any data yet.";
    public static final String NO_HISTORY_STR = "Recently viewed listings will display here.";

    /**
     * View id given to the purchased-deals row at the top of the deals tab so that its click
     * reaches the first case in onClick.
     */
    public static final int LOCAL_VIEW_ID_MYPURCHASEDDEALS = 0;

    /**
     * Columns read from the history provider; parseHistoryCursor looks up data_id and
     * business_json by name rather than by position.
     */
    public static final String[] PROJECTION_BIZDATA =
            {"_id", "data_id", "business_json"};

    /**
     * Single column read from the instant rating provider, which getRatedBusinesses reads as
     * column 0.
     */
    private final String[] PROJECTION = {"business_json"};
    // list item view types
    private static final int COUPON_VIEW = 0;
    private static final int BUSINESS_VIEW = 1;
    private static final int EVENT_VIEW = 2;
    private static final int MY_PURCHASED_DEAL_VIEW = 3;
    /**
     * State of the header button: bmLoginOrOff opens the login screen, bmEdit switches to bmDone
     * when clicked, and bmDone makes getView show a delete button on each row and switches back to
     * bmEdit.
     */
    private ButtonMode m_btnMode = ButtonMode.bmLoginOrOff;

    private YPApplication m_app;

    private Context m_context;
    private View m_view;
    private ListView m_listView;

    private RadioGroup m_categoryRadioGroup;

    private MyStuffAdapter m_adapter;

    /**
     * Item last long-pressed. The popup, openShareMenu and its callbacks all read it, and every
     * long press replaces it.
     */
    private SyncDataDetails m_currentContextData;

    /**
     * Index of the shown tab, -1 until setupCategoryRadioGroup restores the saved tab.
     * MyStuffAdapter changes its count and positions on this value, so it must be updated before
     * rows are reloaded.
     */
    private int m_currentCategory = -1;

    private Button m_noItemsButton;

    private TextView m_noItemsText;

    /**
     * Created in onCreate, so runnables posted to it run on the looper of the thread that created
     * the fragment.
     */
    private Handler m_handler;

    /**
     * Pending runnable that relabels the rate button; kept so that showEmptyViewIfNeeded can
     * remove it before posting a new one.
     */
    private Runnable ratingButtonLabelUpdateThread = null;

    String m_initCategory = null; // category requested through the fragment arguments

    private Button m_clearHistoryButton;

    /**
     * Popup opened by a long press; null when none is open, and dismissPopupWindow resets it to
     * null.
     */
    private PopupWindow m_pPopupWindow;

    /**
     * Tracker created lazily in sendPageView. Click handlers and sendImpression call it, and
     * onStart runs sendPageView before the screen takes input.
     */
    private YPCST ypcst;
    /**
     * When false, the next switch to the ratings tab through onCheckedChanged is not logged; that
     * switch then sets it back to true.
     */
    boolean m_bUserSelectedTab = true;

    /**
     * Adapter for a settings list of section headers, checkbox rows and plain rows, driven by the
     * parallel itemByPosition and titleByPosition arrays.
     */
    private BaseAdapter m_settingsAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // One row per identifier, 14 in all.
            return itemByPosition.length;
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is a section header and type 1 any other row, matching getItemViewType, so a
            // recycled view always has the layout its row needs.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            int viewType = 0;
            switch (itemByPosition[position]) {
                case ACCOUNT_HEADER:
                case GENERAL_HEADER:
                case ABOUT_YP_HEADER:
                    viewType = 0;
                    break;
                default:
                    viewType = 1;
            }
            return viewType;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row's identifier serves as its item id; for example, position 13 gives LOGOUT,
            // which is 41.
            return itemByPosition[position];
        }

        @Override
        public View getView(int position, View view, ViewGroup container) {
            switch (itemByPosition[position]) {
                case NOTIFICATIONS:
                case DEALS_ALERT:
                    // A recycled view can be reused as is because the view types keep header and
                    // item layouts apart.
                    if (view == null) {
                        LayoutInflater inflater =
                                (LayoutInflater)m_context
                                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        view = inflater.inflate(R.layout.settings_list_item, null);
                    }

                    ((TextView)view.findViewById(R.id.settings_list_item_text))
                            .setText(titleByPosition[position]);
                    CheckBox checkBox =
                            (CheckBox)view.findViewById(R.id.settings_list_item_checkbox);
                    // Made visible here because the plain rows hide the checkbox on the same
                    // layout, and a recycled view may come from one of them.
                    checkBox.setVisibility(View.VISIBLE);

                    boolean checked = false;

                    // Both checkbox settings default to on when nothing has been stored yet.
                    if (itemByPosition[position] == NOTIFICATIONS) {
                        checked =
                                RecordKeeper.getInstance().getBoolean(
                                        RecordKeeper.C2DM_ALERTS_FLAG, true);
                        checkBox.setChecked(checked);

                        // A new listener replaces whatever a recycled view carried, so each
                        // checkbox writes only its own setting.
                        checkBox.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                boolean checked = ((CheckBox)v).isChecked();
                                // The flag is stored before the C2DM register or unregister call
                                // is made, and the setting is then logged as yes or no.
                                RecordKeeper.getInstance().store(
                                        RecordKeeper.C2DM_ALERTS_FLAG, checked);

                                if(checked) {
                                    C2DM.register(v.getContext());
                                } else {
                                    C2DM.unregister(v.getContext());
                                }

                                String logvalue = (checked) ? "yes" : "no";
                                String[][] params = {
                                        {
                                                "prop8", "my_stuff_setting"
                                        }, {
                                                "eVar8", "my_stuff_setting"
                                        }, {
                                                "eVar52", logvalue
                                        }
                                };

                                m_app.getOmniLogger().track(params);
                            }
                        });
                    } else {
                        // The deals alert state lives under its own RecordKeeper key and also
                        // defaults to true when nothing is stored.
                        checked =
                                RecordKeeper.getInstance().getBoolean(
                                        "show_coupon_exipration_alert", true);
                        checkBox.setChecked(checked);

                        checkBox.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                boolean checked = ((CheckBox)v).isChecked();
                                RecordKeeper.getInstance().store(
                                        "show_coupon_exipration_alert", checked);

                                String logvalue = "";
                                String clickId = "";
                                // Enabling and disabling report different click ids, and the new
                                // state is logged as yes or no alongside them.
                                if (checked) {
                                    // This settings is enabled.
                                    clickId = "1731";
                                    logvalue = "yes";
                                } else {
                                    // This setting is disabled
                                    clickId = "1746";
                                    logvalue = "no";
                                }

                                String[][] params = {
                                        {
                                                "prop6", clickId
                                        }, {
                                                "eVar6", clickId
                                        }, {
                                                "prop8", "my_stuff_setting"
                                        }, {
                                                "eVar8", "my_stuff_setting"
                                        }, {
                                                "prop33", logvalue
                                        }, {
                                                "eVar33", logvalue
                                        }
                                };

                                m_app.getOmniLogger().track(params);

                            }
                        });
                    }
                    break;

                case LOGOUT:
                case QUICK_START:
                case VERSION_RATE_IT:
                case FEEDBACK:
                case TERMS_OF_USE:
                case PRIVACY_POLICY:
                case LEGAL_NOTICES:
                case DEBUG_SETTINGS:
                case CLEAR_SEARCH_HISTORY:
                    if (view == null) {
                        LayoutInflater inflater =
                                (LayoutInflater)m_context
                                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        view = inflater.inflate(R.layout.settings_list_item, null);
                    }

                    ((TextView)view.findViewById(R.id.settings_list_item_text))
                            .setText(titleByPosition[position]);

                    // Plain rows share the checkbox layout, so the box is hidden and its listener
                    // cleared; otherwise a recycled row could still toggle a setting.
                    CheckBox c = (CheckBox)view.findViewById(R.id.settings_list_item_checkbox);
                    c.setVisibility(View.INVISIBLE);
                    c.setOnClickListener(null);
                    break;

                case ACCOUNT_HEADER:
                case GENERAL_HEADER:
                case ABOUT_YP_HEADER:
                    if (view == null) {
                        LayoutInflater inflater =
                                (LayoutInflater)m_context
                                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // Headers use their own layout and only show the section title.
                        view = inflater.inflate(R.layout.settings_list_header, null);
                    }

                    ((TextView)view.findViewById(R.id.settings_list_header_text))
                            .setText(titleByPosition[position]);
                    break;
                // Any other identifier returns the given view unchanged, which is null when no
                // view was recycled.
                default:
                    break;
            }
            return view;

        }
    };

    /**
     * Called when the fragment is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Caches the context, the application, the handler and an empty adapter before any view
        // exists; onCreateView later attaches that adapter to the list.
        super.onCreate(savedInstanceState);
        m_context = getActivity();
        m_app = (YPApplication)getActivity().getApplication();
        m_handler = new Handler();
        m_currentContextData = null;

        // Resource id 0 is passed because the overridden getView inflates its own layouts and
        // never uses ArrayAdapter's default row.
        m_adapter = new MyStuffAdapter(m_context, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_view = inflater.inflate(R.layout.fragment_mystuff, container, false);
        // The header icon click is handed to the host activity, so this fragment has to be hosted
        // by a YPListingActivity for the cast to succeed.
        m_view.findViewById(R.id.id_headerbar_ypicon).setOnClickListener((YPListingActivity)getActivity());
        m_view.findViewById(R.id.id_headerbar_settings_btn).setOnClickListener(this);

        m_listView = (ListView)m_view.findViewById(R.id.mystuff_list_results_listview);

        // add footer to the listView
        LinearLayout footer =
                (LinearLayout)inflater.inflate(R.layout.mystuff_clearhistory_footer,
                        null);

        // Added before setAdapter, as ListView on older platforms requires. The footer sits at
        // position getCount(), which the item click handlers reject.
        m_listView.addFooterView(footer);

        m_listView.setOnItemClickListener(this);
        m_listView.setOnItemLongClickListener(this);

        m_noItemsButton = (Button)m_view.findViewById(R.id.mystuff_no_result);
        m_noItemsButton.setOnClickListener(this);

        // no items text
        m_noItemsText = (TextView)m_view.findViewById(R.id.mystuff_no_data);

        // clear history button in the footer
        m_clearHistoryButton = (Button)footer.findViewById(R.id.mystuff_clear_history);
        m_clearHistoryButton.setOnClickListener(this);

        // rate button
        m_view.findViewById(R.id.rating_button).setOnClickListener(this);

        // category switcher
        m_categoryRadioGroup = (RadioGroup)m_view.findViewById(R.id.categoryitem_list);
        // Tabs are built and the saved tab is checked before the change listener is attached, so
        // restoring the tab neither reloads rows nor logs a click.
        setupCategoryRadioGroup();
        m_categoryRadioGroup.setOnCheckedChangeListener(this);

        m_listView.setAdapter(m_adapter);

        // Link text is built from HTML so that it shows underlined.
        Spanned spnRateMoreLink = Html.fromHtml("<u>Rate more</u>");
        TextView vRateLink = (TextView)m_view.findViewById(R.id.mystuff_myratings_rate_link);
        vRateLink.setText(spnRateMoreLink);
        vRateLink.setOnClickListener(this);

        return m_view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {

        // Sends the page view for the tab restored in onCreateView before the super call.
        sendPageView();

        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        // Closes any open popup so that it does not stay on screen after the fragment leaves the
        // foreground.
        dismissPopupWindow();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reads and consumes the Category argument, then applies it and reloads the current tab,
        // so every resume refreshes rows from storage.
        processArguments(m_newArgument);
        checkInitCategory();
    }

    /*
     * Switches to the category requested in the arguments, if any, and shows
     * its entries
     */
    private void checkInitCategory() {
        // A Coupon prefix checks the deals tab, which fires onCheckedChanged and loads that tab.
        // The MyRatings case also sets m_currentCategory itself, because RadioGroup.check does not
        // notify the listener when that tab is already checked.
        if (m_initCategory != null) {
            if (m_initCategory.startsWith("Coupon")) {
                // Start in Coupons Tab
                m_categoryRadioGroup.check(DEALS_TAB);
            } else if (m_initCategory.startsWith("MyRatings")) {
                m_categoryRadioGroup.check(MY_RATING_TAB);

                m_currentCategory = MY_RATING_TAB;
            }
        }

        // use this to debug
        YPLog.i("FragmentMyStuff", "Current Category: " + m_currentCategory);
        // Reloads without impression logging. In the Coupon case this is a second load of the
        // deals tab after the one triggered through onCheckedChanged.
        showEntriesForCategory(m_currentCategory, false);
    }

    private void processArguments(Bundle args) {

        // The key is removed after reading so that the same request is not applied again on the
        // next resume; a null bundle clears any earlier request.
        if (args != null) {
            m_initCategory = args.getString("Category");

            // use this to debug
            YPLog.i("FragmentMyStuff", "Init Category: " + m_initCategory);
            args.remove("Category");
        } else {
            m_initCategory = null;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Each listed login result code reloads the current tab, which refreshes the sign-in label
        // of the header button on the ratings tab. Other result codes and request codes are
        // ignored.
        if (requestCode == YP_LOGIN_ACTIVITY_CODE) {
            if (resultCode == 10001
                    || resultCode == 10002
                    || resultCode == 10004
                    || resultCode == 10005) {
                showEntriesForCategory(m_currentCategory, false);
            } else if (resultCode == 10003) {
                showEntriesForCategory(m_currentCategory, false);
            }
        }
    }

    /*
     * To support KEYCODE_SEARCH on this screen
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true only when it consumed the key: menu or back while the popup shows close it,
        // and search always opens SearchActivity. Any other key returns false so that the caller
        // can handle it.
        boolean ret = false;
        boolean popupShowing = false;
        if (m_pPopupWindow != null) {
            popupShowing = m_pPopupWindow.isShowing();
        }

        if ((keyCode == KeyEvent.KEYCODE_MENU) && popupShowing) {
            // kill popup on the menu key
            dismissPopupWindow();
            ret = true;
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            Intent intent = new Intent(m_context, SearchActivity.class);
            startActivity(intent);

            ret = true;
        } else if ((keyCode == KeyEvent.KEYCODE_BACK) && popupShowing) {
            dismissPopupWindow();
            ret = true;
        }

        return ret;
    }

    /*
     * Opens the share menu for the current context item
     */
    private void openShareMenu() {
        // Does nothing when no item has been long-pressed.
        if (m_currentContextData != null) {
            final TaskListener shortUrlCallback = new TaskListener() {

                @Override
                public void onTaskFinished(int taskID, Bundle result) {
                    String strShortWebUrl = result.getString("location_header");
                    m_currentContextData.parseShortUrl(strShortWebUrl);
                }

                @Override
                public void onTaskError(int taskID, Bundle result) {
                    // do nothing
                }

            };

            // A short URL is requested only when the item has none yet. The request runs in the
            // background through Tasks, and its callback stores the result on the item with
            // parseShortUrl.
            if (m_currentContextData.getShortWebsite().length() == 0) {
                String longUrl = "";
                // The long URL depends on the item type: a business builds its share URL, a coupon
                // builds one from its own JSON plus its nested business, and any other item uses
                // its trimmed website.
                if (m_currentContextData instanceof BusinessDetails) {
                    longUrl = ((BusinessDetails)m_currentContextData)
                            .constructBusinessShareUrl(getActivity());
                } else if (m_currentContextData instanceof CouponDataDetails) {
                    JSONObject coupon = m_currentContextData.getJSONObject();
                    JSONObject business = coupon.optJSONObject("business");
                    longUrl = YPActivity.ConstructCouponShareUrl(business, coupon);
                } else {
                    longUrl = m_currentContextData.getWebsite().trim();
                }

                // Falls back to the YP website; if that is also empty, no short URL request is
                // made.
                if (longUrl.length() == 0) {
                    longUrl = m_currentContextData.getYPWebsite();
                }

                if (longUrl.length() > 0) {
                    Bundle args = new Bundle();
                    args.putString("long_url", longUrl);
                    Tasks.execute(12, args, shortUrlCallback);
                }
            }

            // The share menu opens right away, without waiting for the short URL request to
            // finish.
            CommonShareSupport.showCommonShareMenu(m_context, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The tag of each menu entry holds an Integer that identifies the share
                    // target.
                    int viewId = ((Integer)v.getTag()).intValue();

                    if (m_currentContextData != null) {
                        // Coupons are shared from fields of their JSON and of the nested business
                        // object; optString returns an empty string for any missing field.
                        if (m_currentContextData instanceof CouponDataDetails) {
                            JSONObject coupon = m_currentContextData.getJSONObject();

                            JSONObject business = coupon.optJSONObject("business");
                            String url = coupon.optString("short_website");
                            String name = business.optString("name");
                            String phone = business.optString("phone");
                            String coupon_name = coupon.optString("coupon_title");
                            String address = business.optString("address");
                            String city = business.optString("city");
                            String state = business.optString("state");

                            CommonShareSupport.shareCoupon(getActivity(), viewId, name,
                                    coupon_name, url, address, city, state, phone);
                        } else {
                            // All other items are shared by CommonShareSupport from the item
                            // itself and the tracker.
                            CommonShareSupport.onSharedMenuSelected(viewId, m_currentContextData,
                                    getActivity(), ypcst);
                        }
                    }
                }
            });
        }
    }

    /* help method to logging data to Omni */
    public static void logging(int clickType) {
        // Maps a click type to a fixed set of Omniture props and tracks it; an unknown type builds
        // no map and logs nothing. The method is static, reaches the logger through
        // YPApplication.getApplication, and skips tracking when that returns null.
        HashMap<String, String> hashmap = null;
        HashMap<String, String> hashmapPage = new HashMap<String, String>();

        YPApplication mgr = YPApplication.getApplication();

        switch (clickType) {

            case 64:
                hashmap = new HashMap<String, String>();
                hashmap.put("prop6", "1584");
                hashmap.put("prop8", "my_stuff");
                hashmap.put("eVar6", "1584");
                hashmap.put("eVar8", "my_stuff");
                break;
            case 66:
                hashmap = new HashMap<String, String>();
                hashmap.put("prop6", "7");
                hashmap.put("prop8", "my_stuff_setting");
                hashmap.put("eVar6", "7");
                hashmap.put("eVar8", "my_stuff_setting");
                break;
            case 23:
                hashmap = new HashMap<String, String>();
                hashmap.put("prop6", "1624");
                hashmap.put("prop8", "my_stuff");
                hashmap.put("eVar6", "1624");
                hashmap.put("eVar8", "my_stuff");
                hashmap.put("events", "event13");
                break;
            case 21:
                hashmap = new HashMap<String, String>();
                hashmap.put("prop6", "82");
                hashmap.put("prop8", "my_stuff");
                hashmap.put("eVar6", "82");
                hashmap.put("eVar8", "my_stuff");

                hashmap.put("events", "event32");
                break;
            case 14:
                hashmap = new HashMap<String, String>();
                hashmap.put("prop6", "7");
                hashmap.put("prop8", "my_stuff");
                hashmap.put("eVar6", "7");
                hashmap.put("eVar8", "my_stuff");
                hashmap.put("events", "event18");
                break;
            case 29:
                hashmap = new HashMap<String, String>();
                hashmap.put("prop6", "14");
                hashmap.put("prop8", "my_stuff");
                hashmap.put("eVar6", "14");
                hashmap.put("eVar8", "my_stuff");
                hashmap.put("events", "event20");
                break;
            case 60:
                hashmap = new HashMap<String, String>();
                hashmap.put("prop8", "my_stuff_deals");
                hashmap.put("eVar8", "my_stuff_deals");
                break;
            case 61:
                hashmap = new HashMap<String, String>();
                hashmap.put("prop8", "my_stuff_events");
                hashmap.put("eVar8", "my_stuff_events");

                break;
            case 62:
                hashmap = new HashMap<String, String>();
                hashmap.put("prop8", "my_stuff_businesses");
                hashmap.put("eVar8", "my_stuff_businesses");
                break;
            case 63:
                hashmap = new HashMap<String, String>();
                hashmap.put("prop8", "my_stuff_history");
                hashmap.put("eVar8", "my_stuff_history");
                break;

        }

        // Only a recognized click type with an available application produces a track call.
        if ((hashmap != null) && (mgr != null)) {
            // need to log the click event
            mgr.getOmniLogger().track(hashmap);
        }
        if ((!hashmapPage.isEmpty()) && (mgr != null)) {
            mgr.getOmniLogger().track(hashmapPage);
        }

    }
    
    /**
     * The null check lets this be called when no popup is open, and clearing the field records
     * that none is open.
     */
    private void dismissPopupWindow() {
        if (m_pPopupWindow != null) {
            m_pPopupWindow.dismiss();
            m_pPopupWindow = null;
        }
    }

    /**
     * Replaces any open popup. A business gets the instant rating popup placed just below its
     * name. Other items get the common item menu with save hidden, and with call or map hidden
     * when the data lacks a phone number or a location.
     */
    private void showPopupWindow(SyncDataDetails data, View v) {

        int padding = 0;
        int yOffset = 0;

        dismissPopupWindow();

        if (data instanceof BusinessDetails) {
            m_pPopupWindow =
                    CommonShareSupport.createInstantRatingPopup((BusinessDetails)data, m_context, this, "my_stuff", ypcst);

            View bizNameLayoutView = v.findViewById(R.id.list_result_business_name);
            int[] tvLoc = new int[2];
            bizNameLayoutView.getLocationOnScreen(tvLoc);
            // The popup lands 5 pixels below the business name on screen; for example, a name view
            // whose top is at 300 and whose height is 40 gives a y offset of 345.
            yOffset = tvLoc[1] + bizNameLayoutView.getHeight() + /* padding */5;
        } else {
            UniversalClickListener clickListener =
                    new UniversalClickListener(getActivity(), 4, 0);
            clickListener.setYPCSTInstance(ypcst);
            m_pPopupWindow =
                    CommonShareSupport.createCommonItemPopupMenu(getActivity(), data, clickListener);

            // hide save
            View popupLayout = m_pPopupWindow.getContentView();

            View startView = popupLayout.findViewById(R.id.swipe_item_save);
            startView.setVisibility(View.GONE);

            View shareView = popupLayout.findViewById(R.id.swipe_item_share);
            // Share clicks are routed to this fragment's onClick, where they are logged and the
            // share menu is opened.
            shareView.setOnClickListener(FragmentMyStuff.this);

            if (data instanceof CouponDataDetails) {
                // For coupons, since certain things may not be present. Let's
                // get the business object
                SyncDataDetails businessData = null;
                try {
                    JSONObject jsonObject = data.getJSONObject();
                    // getJSONObject throws when the business is missing. The catch then leaves
                    // businessData null, and all menu entries stay shown.
                    jsonObject = jsonObject.getJSONObject("business");

                    if (jsonObject != null) {
                        businessData = BusinessDetails.createBusinessObject(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (businessData != null) {
                    if (businessData.getPhone().length() == 0) {
                        View callView = popupLayout.findViewById(R.id.swipe_item_call);
                        callView.setVisibility(View.GONE);
                    }
                    String city = businessData.getCity();
                    String state = businessData.getState();
                    // For coupons the map entry is hidden when either city or state is empty,
                    // while the branch below for businesses and events hides it only when both are
                    // empty.
                    if ((city.length() == 0) || (state.length() == 0)) {
                        View mapView = popupLayout.findViewById(R.id.swipe_item_map);
                        mapView.setVisibility(View.GONE);
                    }
                }
            } else if ((data instanceof BusinessDetails) || (data instanceof EventDetails)) {
                if (data.getPhone().length() == 0) {
                    View callView = popupLayout.findViewById(R.id.swipe_item_call);
                    callView.setVisibility(View.GONE);
                }
                String city = data.getCity();
                String state = data.getState();

                if ((city.length() == 0) && state.length() == 0) {
                    View mapView = popupLayout.findViewById(R.id.swipe_item_map);
                    mapView.setVisibility(View.GONE);
                }

                // businesses also need a usable address and location for the map
                if (data instanceof BusinessDetails) {
                    // ATTiAdsDetails is tested first because it is a BusinessDetails subclass. Ads
                    // check formatAddress, plain businesses check getAddress, and in both cases
                    // the map is hidden for an assumed location, an empty address, or a coordinate
                    // equal to 361.0.
                    if (data instanceof ATTiAdsDetails) {
                        ATTiAdsDetails bData = (ATTiAdsDetails)data;

                        if (bData.hasAssumedGeo() || (bData.formatAddress().length() == 0)
                                || (bData.getLatitude() == 361.0)
                                || (bData.getLongitude() == 361.0)) {
                            View mapView = popupLayout.findViewById(R.id.swipe_item_map);
                            mapView.setVisibility(View.GONE);
                        }
                    } else {
                        BusinessDetails bData = (BusinessDetails)data;

                        if (bData.hasAssumedGeo() || (bData.getAddress().length() == 0)
                                || (bData.getLatitude() == 361.0)
                                || (bData.getLongitude() == 361.0)) {
                            View mapView = popupLayout.findViewById(R.id.swipe_item_map);
                            mapView.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // re-enable delete (and store data ref for handler)
            View deleteView = popupLayout.findViewById(R.id.swipe_item_delete);
            // The delete entry carries the data as its tag, and onClick reads it back to know
            // which row to remove.
            deleteView.setVisibility(View.VISIBLE);
            deleteView.setOnClickListener(FragmentMyStuff.this);
            deleteView.setTag(data);

            // Places the popup 50 pixels below the row's top, measured from the top of the list;
            // for example, a row top of 120 in a list at 80 gives 250.
            yOffset = v.getTop() + padding + 50 + m_listView.getTop();
        }

        m_pPopupWindow.showAtLocation(v, Gravity.TOP, 0, yOffset);
    }

    @Override
    public void onInstantRatingChange(InstantRatingBar irb) {
        // Acts only while the popup is showing. In the ratings tab, a rating cleared to 0 removes
        // the business and closes the popup; in every case the list, the ratings count and the
        // empty view are refreshed.
        if (m_pPopupWindow != null && m_pPopupWindow.isShowing()) {
            if (m_currentCategory == MY_RATING_TAB && irb.getRating() == 0) {
                m_adapter.remove(irb.getBusiness());

                // if user removes the rating, just remove the list item and
                // dismiss popup window
                dismissPopupWindow();
            }

            m_adapter.notifyDataSetChanged();
            updateMyRatingsCount();
            showEmptyViewIfNeeded();
        }
    }

    /**
     * Builds one radio button per category and restores the tab saved by showEntriesForCategory
     * under the key mystuff3.3.checkedid, defaulting to the ratings tab.
     */
    private void setupCategoryRadioGroup() {

        LayoutInflater inflater = getActivity().getLayoutInflater();

        int i = 0;
        for (String str : m_categoryArray) {
            View item = inflater.inflate(R.layout.categoryitem, null);
            // Each button's id is its index, so RadioGroup checked ids equal the tab constants and
            // getChildAt(tab) finds the matching button.
            item.setId(i);
            ((TextView)item).setText(str);
            m_categoryRadioGroup.addView(item);
            ++i;
        }

        // Select current selected radio tab
        int checkedId = RecordKeeper.getInstance().getInt("mystuff3.3.checkedid", MY_RATING_TAB);

        // Clamps the saved value into the tab range; for example, -2 becomes 0 and 7 becomes 4.
        if (checkedId < 0) {
            checkedId = 0;
        }

        if (checkedId >= m_categoryArray.length) {
            checkedId = m_categoryArray.length - 1;
        }

        // Do not log the first time..
        m_bUserSelectedTab = false;
        m_categoryRadioGroup.check(checkedId);
        // Set directly because no change listener is attached yet, so check does not update it.
        m_currentCategory = checkedId;
    }

    /**
     * Rebuilds the list for one tab. With bLogging true, impressions are sent for the ratings,
     * deals, businesses and history tabs. Every call also resets the header button, the
     * clear-history footer and the empty view, and saves the tab to be restored next time. Any
     * exception is printed and skips the remaining steps of the call.
     */
    private void showEntriesForCategory(int checkedId, boolean bLogging) {
        boolean shouldUpdate = false;
        int nLoggingFlag = 0; /* loggingFlag = false */
        HashMap<String, String> hashmapPage = null;

        // Drops the previous tab's rows; the adapter's count and positions already follow
        // m_currentCategory by this point.
        m_adapter.clear();

        try {
            StringBuilder sbRatingLog = new StringBuilder();

            switch (checkedId) {
                case MY_RATING_TAB:
                    m_view.findViewById(R.id.rating_button_area).setVisibility(View.GONE);
                    shouldUpdate = true;
                    for (SyncDataDetails data : getRatedBusinesses()) {
                        m_adapter.add(data);
                    }
                    updateMyRatingsCount();
                    if (bLogging) {
                        sendImpression();
                    }
                    break;
                case DEALS_TAB:
                    // RecordKeeper favorites of type 2 fill the deals tab, type 0 the businesses
                    // tab and type 1 the events tab.
                    for (SyncDataDetails data : RecordKeeper.getInstance().getFavoriteBusinesses(
                            getActivity(), 2)) {
                        m_adapter.add(data);
                    }
m_view.findViewById(R.id.rating_button_area).setVisibility(View.GONE);
                    shouldUpdate = true;
                    if (bLogging) {
                        sendImpression();
                    }
                    break;
                case BUSINESS_TAB:
                    ArrayList<SyncDataDetails> results =
                            RecordKeeper.getInstance().getFavoriteBusinesses(getActivity(), 0);
                    
                    int nNumBiz = 0;
                    // Builds a comma-separated rating tag per business; for example, one rated by
                    // the user, one with ratings from others and one with none give
                    // user,total,unrated. The cast expects every type 0 favorite to be a
                    // BusinessDetails.
                    for (SyncDataDetails data : results) {
                        if(nNumBiz > 0) sbRatingLog.append(",");
                        BusinessDetails biz = (BusinessDetails)data;
                        if(biz.getMyRating() > 0) {
                          sbRatingLog.append("user");  
                        } else if(biz.getRatingCount() > 0) {
                          sbRatingLog.append("total");  
                        } else {
                          sbRatingLog.append("unrated");  
                        }
                        
                        ++nNumBiz;
                        m_adapter.add(data);
                    }

                    // The rate button area appears only when there are saved businesses.
                    if (results.size() > 0) {
                        m_view.findViewById(R.id.rating_button_area).setVisibility(View.VISIBLE);
                    } else {
                        ((Button)m_view.findViewById(R.id.rating_button))
                                .setText("Rate My Favorite businesses");
                        m_view.findViewById(R.id.rating_button_area).setVisibility(View.GONE);
                    }

                    shouldUpdate = true;
                    if (bLogging) {
                        sendImpression();
                    }
                    break;
                case EVENT_TAB:
                    for (SyncDataDetails data : RecordKeeper.getInstance().getFavoriteBusinesses(
                            getActivity(), 1)) {
                        m_adapter.add(data);
                    }
m_view.findViewById(R.id.rating_button_area).setVisibility(View.GONE);
                    shouldUpdate = true;
                    break;
                case HISTORY_TAB:
                    RecordKeeper.getInstance().setReReadHistoryFlag();

                    ArrayList<SyncDataDetails> resulthistory = getHistoryBusinesses();
                    for (SyncDataDetails data : resulthistory) {
                        m_adapter.add(data);
                    }
                    if (resulthistory == null) {
                        m_view.findViewById(R.id.rating_button_area).setVisibility(View.GONE);
                    } else {
                        ((Button)m_view.findViewById(R.id.rating_button))
                                .setText("Rate recently viewed businesses");
                        m_view.findViewById(R.id.rating_button_area).setVisibility(View.VISIBLE);
                    }

                    shouldUpdate = true;
                    if (bLogging) {
                        sendImpression();
                    }
                    break;
            }
            
            // The ratings count and the Rate more link show only on the ratings tab.
            if(checkedId == MY_RATING_TAB) {
                m_view.findViewById(R.id.mystuff_myratings_rate_area).setVisibility(View.VISIBLE);
            } else {
                m_view.findViewById(R.id.mystuff_myratings_rate_area).setVisibility(View.GONE);
            }

            Button hdrButton = (Button)m_view.findViewById(R.id.id_headerbar_btn);

            hdrButton.setVisibility(View.VISIBLE);
            hdrButton.setOnClickListener(this);

            // Other tabs put the header button in edit mode with an Edit label, while the ratings
            // tab uses it to sign in or off, labelled from the current sign-in state.
            if (checkedId != MY_RATING_TAB)
            {
                hdrButton.setText("Edit");
                m_btnMode = ButtonMode.bmEdit;
            }
            else
            {
                if (YPApplication.getApplication().m_userInfo.isYPSignedIn())
                    hdrButton.setText("Sign Off");
                else
                    hdrButton.setText("Sign In"); // -- or Login
                m_btnMode = ButtonMode.bmLoginOrOff;
            }

            if ((nLoggingFlag != 0) && (m_app != null)) {
                String strRatingLog = sbRatingLog.toString(); 
                if(strRatingLog.length() > 0) {
                  hashmapPage.put("prop41", strRatingLog);
                  hashmapPage.put("eVar41", strRatingLog);
                }
                m_app.getOmniLogger().track(hashmapPage);
            }

            // Showing "Clear Search History" button only history tab and not
            // empty
            if ((m_currentCategory == HISTORY_TAB) && (m_adapter.getCount() >= 1)) {
                m_clearHistoryButton.setVisibility(View.VISIBLE);
            } else {
                m_clearHistoryButton.setVisibility(View.GONE);
            }

            showEmptyViewIfNeeded();

            // Shows the list once it has real rows; the deals tab needs more than one because row
            // 0 is the purchased-deals filler. Hiding the list is left to showEmptyViewIfNeeded.
            if (m_adapter.getCount() > ((m_currentCategory == DEALS_TAB) ? 1 : 0)) {
                m_listView.setVisibility(View.VISIBLE);
            }

            m_adapter.notifyDataSetChanged();

            // Saved so that setupCategoryRadioGroup reopens this tab the next time the view is
            // created.
            RecordKeeper.getInstance().store("mystuff3.3.checkedid", checkedId);

        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Posted so that it runs after layout, when the child's hit rect is valid. It then scrolls
        // the tab strip so the selected button is in view.
        m_categoryRadioGroup.post(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                m_categoryRadioGroup.getChildAt(m_currentCategory).getHitRect(rect);
                m_categoryRadioGroup.requestRectangleOnScreen(rect);
            }
        });
    }

    /**
     * Builds one business object from the stored JSON of each instant rating row. Malformed JSON
     * throws out of the loop after the finally block closes the cursor, and a null cursor gives an
     * empty list.
     */
    private ArrayList<SyncDataDetails> getRatedBusinesses() throws NullPointerException, JSONException {
        ArrayList<SyncDataDetails> ans = new ArrayList<SyncDataDetails>();

        Cursor c = m_context.getContentResolver().query(InstantRating.CONTENT_URI, PROJECTION, null, null, null);
        if (c != null) {
            try {
                if ((c.getCount() > 0) && c.moveToFirst()) {
                    do {
                        JSONObject data = new JSONObject(c.getString(0));
                        ans.add(createBusinessObject(data));
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }

        return ans;
    }

    /**
     * Reads history rows with the largest _id first. A row that fails to parse comes back null
     * from parseHistoryCursor and is still added to the result.
     */
    private ArrayList<SyncDataDetails> getHistoryBusinesses() throws NullPointerException, JSONException {
        ArrayList<SyncDataDetails> ans = new ArrayList<SyncDataDetails>();

        // we also use the top-level column of JSON to decide when
        // creating the data structure
        final String sort = "_id DESC";
        Cursor c =
                getActivity()
                        .getContentResolver().query(MyStuffColum.CONTENT_URI_HISTORY, PROJECTION_BIZDATA, null,
                                null, sort);

        if (c != null) {
            try {
                if ((c.getCount() > 0) && c.moveToFirst()) {
                    do {
                        SyncDataDetails data = parseHistoryCursor(c);
                        ans.add(data);
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }

        return ans;
    }

    /**
     * Shows the adapter row count, which on the ratings tab equals the number of rated businesses.
     */
    private void updateMyRatingsCount() {
        int nRatingCount = m_adapter.getCount();
        ((TextView)m_view.findViewById(R.id.mystuff_myratings_rate_count)).setText(nRatingCount + "");
    }

    /**
     * Switches between the list and a per-tab empty message with an optional button. When rows
     * exist on the businesses or history tab, it also queues a relabel of the rate button.
     */
    private void showEmptyViewIfNeeded() {

        int count = m_adapter.getCount();

        // Discounts the purchased-deals filler row; for example, one row in the deals tab counts
        // as 0.
        if (m_currentCategory == DEALS_TAB) {
            count -= 1;
        }

        if (count == 0) {
            m_listView.setVisibility(View.GONE);

            switch (m_currentCategory) {
                case MY_RATING_TAB:
                    m_noItemsButton.setVisibility(View.GONE);
                    m_noItemsText.setText("You have not rated any businesses yet.");
                    m_noItemsText.setVisibility(View.VISIBLE);
m_view.findViewById(R.id.rating_button_area).setVisibility(View.GONE);
                    break;
                case BUSINESS_TAB:
                    m_noItemsButton.setText("View Local Businesses");
                    m_noItemsButton.setVisibility(View.VISIBLE);
                    m_noItemsText.setText(NO_DATA_STR.replace("data", "businesses"));
                    m_noItemsText.setVisibility(View.VISIBLE);
m_view.findViewById(R.id.rating_button_area).setVisibility(View.GONE);
                    break;

                case DEALS_TAB:
                    m_noItemsButton.setText("View Local Deals");
                    m_noItemsButton.setVisibility(View.VISIBLE);
                    m_noItemsText.setText(NO_DATA_STR.replace("data", "deals"));
                    m_noItemsText.setVisibility(View.VISIBLE);
                    m_view.findViewById(R.id.rating_button_area).setVisibility(View.GONE);
                    break;
                case EVENT_TAB:
                    m_noItemsButton.setText("View Local Events");
                    m_noItemsButton.setVisibility(View.VISIBLE);
                    m_noItemsText.setText(NO_DATA_STR.replace("data", "events"));
                    m_noItemsText.setVisibility(View.VISIBLE);
m_view.findViewById(R.id.rating_button_area).setVisibility(View.GONE);
                    break;

                case HISTORY_TAB:
                    m_noItemsButton.setVisibility(View.GONE);
                    m_noItemsText.setText(NO_HISTORY_STR);
                    m_noItemsText.setVisibility(View.VISIBLE);
                    m_view.findViewById(R.id.rating_button_area).setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            // With nothing to edit, the header button returns to sign-in or sign-off mode on every
            // tab.
            Button hdrButton = (Button)m_view.findViewById(R.id.id_headerbar_btn);

            hdrButton.setVisibility(View.VISIBLE);
            hdrButton.setOnClickListener(this);
            if (YPApplication.getApplication().m_userInfo.isYPSignedIn())
                hdrButton.setText("Sign Off");
            else
                hdrButton.setText("Sign In"); // -- or Login
            m_btnMode = ButtonMode.bmLoginOrOff;

        } else {
            m_noItemsButton.setVisibility(View.GONE);
            m_noItemsText.setVisibility(View.GONE);

            // Only shown when there is data to be edited
            if (m_currentCategory != MY_RATING_TAB)
                m_view.findViewById(R.id.id_headerbar_btn).setVisibility(View.VISIBLE);
            
            if(m_currentCategory == BUSINESS_TAB || m_currentCategory == HISTORY_TAB) {
                // update the rate button label depending on whether unrated businesses are left

                m_handler.removeCallbacks(ratingButtonLabelUpdateThread);

                ratingButtonLabelUpdateThread = new Runnable() {

                    @Override
                    public void run() {
                        // Counts rows that are rateable and not yet rated by the user. For
                        // example, three businesses with two already rated give 1 and keep the
                        // tab's own label, while 0 switches the label to Rate more businesses.
                        int numBiz = m_adapter.getCount();
                        int nRatingCount = 0;

                        for (int i = 0; i < numBiz; ++i) {
                            SyncDataDetails biz = (SyncDataDetails)m_adapter.getItem(i);
                            if (biz instanceof BusinessDetails) {
                                if (((BusinessDetails)biz).isRateable()
                                        && ((BusinessDetails)biz).getMyRating() <= 0) {
                                    ++nRatingCount;
                                }
                            }
                        }

                        final boolean empty = (nRatingCount <= 0);

                        Activity act = getActivity();
                        if (act != null) {
                            // The label change goes through runOnUiThread, and a fragment that has
                            // already been detached has no activity and skips it.
                            act.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (empty)
                                        ((TextView)m_view.findViewById(R.id.rating_button))
                                                .setText("Rate more businesses");
                                    else if(m_currentCategory == BUSINESS_TAB) {
                                        ((TextView)m_view.findViewById(R.id.rating_button))
                                                .setText("Rate My Favorite businesses");
                                    } else if(m_currentCategory == HISTORY_TAB) {
                                                                                    ((TextView)m_view.findViewById(R.id.rating_button))
                                                .setText("Rate recently viewed businesses");
                                    }
                                    
                                }
                            });
                        }
                    }
                };

                m_handler.post(ratingButtonLabelUpdateThread);

            }
        }
    }

    /**
     * The ratings tab does nothing and the businesses tab opens search. Events and deals reopen
     * YPListingActivity on nav tab 3 or 2, and any other tab on nav tab 0, with
     * FLAG_ACTIVITY_CLEAR_TOP clearing activities above an existing instance.
     */
    private void handleClickForNoDataButton() {
        Intent intent = new Intent(m_context, YPListingActivity.class);
        int nTabIndex = 0;

        switch (m_currentCategory) {
            case MY_RATING_TAB:
                return;
            case BUSINESS_TAB:
                startActivity(new Intent(m_context, SearchActivity.class));
                return;
            case EVENT_TAB:
                nTabIndex = 3;
                break;
            case DEALS_TAB:
                nTabIndex = 2;
                break;

        }
        intent.putExtra("nav_tab", nTabIndex);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Ignores other lists and positions at or past the adapter count, which includes the
        // clear-history footer.
        if (parent == m_listView) {

            if ((m_adapter == null) || (m_adapter.getCount() == 0)) {
                return;
            }
            
            if(m_adapter.getCount() <= position) return;

            SyncDataDetails data = m_adapter.getItem(position);
            

            // The listing carries the row's impression id, which sendImpression may have assigned,
            // so the click can be tied to that impression.
            YPCST.Listing listing = new YPCST.Listing();
            listing.impressionId = data.getImpressionID();

            // A coupon click logs the page and events and reports an ad click, then opens the
            // single-coupon screen only when getExpiringDays is above 0.
            if (data instanceof CouponDataDetails) {
                try {
                    JSONObject coupon = data.getJSONObject();
                    JSONObject business = coupon.getJSONObject("business");
                    String couponId = coupon.optString("id", null);
                    String bizId = business.optString("id", null);
                    String bizImp = business.optString("impression_id", null);

                    HashMap<String, String> hashmap = new HashMap<String, String>();
                    hashmap.put("prop6", "4"); // by default coupon
                    hashmap.put("eVar6", "4"); // by default coupon

                    if (m_currentCategory == DEALS_TAB) {
                        hashmap.put("prop8", "my_stuff_deals");
                        hashmap.put("eVar8", "my_stuff_deals");
                    } else if (m_currentCategory == HISTORY_TAB) {
                        // We do not change the value of eVar6 for History Tab
                        hashmap.put("eVar8", "my_stuff_history");
                        hashmap.put("prop8", "my_stuff_history");
                    }

                    hashmap.put("events", "event3,event26");

                    m_app.getOmniLogger().track(hashmap);

                    listing.itemId = couponId;
                    listing.type = "coupon";
                    ypcst.sendAdClick("4", listing);

                    if (((CouponDataDetails)data).getExpiringDays() > 0) {
                        // couponIndex stays 0 when the coupon's id is not found in its business's
                        // list.
                        int i, couponIndex = 0;
                        JSONArray coupons = business.getJSONArray("coupons");
                        int size = coupons.length();

                        // find the position of this coupon in the business's coupons
                        for (i = 0; i < size; ++i) {
                            JSONObject item = coupons.getJSONObject(i);

                            String itemId = item.getString("id");
                            if (couponId.equals(itemId)) {
                                couponIndex = i;
                                break;
                            }
                        }

                        Intent intent =
                                new Intent(m_context, SingleBusinessCouponsActivity.class);
                        intent.putExtra("business", business.toString()); // JSON
                                                                          // Data
                        intent.putExtra("couponIndex", couponIndex); // index of
                                                                     // the
                                                                     // selected
                                                                     // coupon
                        intent.putExtra("singleCouponMode",
                                true);

                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (data instanceof BusinessDetails) {
                // Business clicks log click id 1600 with a page name that depends on the tab,
                // report an ad click, and open the MIP screen.
                HashMap<String, String> hashmap = new HashMap<String, String>();
                hashmap.put("prop6", "1600");
                hashmap.put("eVar6", "1600");

                if (m_currentCategory == MY_RATING_TAB) {
                    hashmap.put("prop8", "my_stuff_myratings");
                    hashmap.put("eVar8", "my_stuff_myratings");
                } else if (m_currentCategory == BUSINESS_TAB) {
                    hashmap.put("eVar8", "my_stuff_businesses");
                    hashmap.put("prop8", "my_stuff_businesses");
                } else if (m_currentCategory == HISTORY_TAB) {
                    hashmap.put("eVar8", "my_stuff_history");
                    hashmap.put("prop8", "my_stuff_history");
                }

                m_app.getOmniLogger().track(hashmap);

                HashMap<String, String> hashmapPageView = new HashMap<String, String>();
                BusinessDetails businessDetails = (BusinessDetails)data;

                int myRating = businessDetails.getMyRating();
                float averageRating = businessDetails.getAverageRating();

                String ratingViewData = "" + myRating + "," + averageRating;

                listing.listingId = businessDetails.getListingID();
                listing.ypId = businessDetails.getYpID();
                listing.contentProvider = businessDetails.getLoggingContentProvider(null);
                listing.type = "listing";

                ypcst.sendAdClick("1600", listing);

                hashmapPageView.put("pageName", "business_details");
                hashmapPageView.put("events", "event5,event22");
                hashmapPageView.put("eVar17", "business_details");
                hashmapPageView.put("eVar41", ratingViewData);
                hashmapPageView.put("prop41", ratingViewData);

                // The MIP screen receives type 0 for a business and 2 for an event, plus the
                // item's JSON as a string.
                Intent intent = new Intent(m_context, MIPActivity.class);
                intent.putExtra("type", 0);
                intent.putExtra("data", businessDetails.getJSONObject().toString());
                startActivity(intent);

            } else if (data instanceof EventDetails) {
                // Event clicks report a link click and log a page name for the events or history
                // tab before opening the MIP screen.
                ypcst.sendLinkClick("317");

                HashMap<String, String> hashmap = new HashMap<String, String>();
                hashmap.put("prop6", "317");
                hashmap.put("eVar6", "317");

                if (m_currentCategory == EVENT_TAB) {
                    hashmap.put("prop8", "my_stuff_events");
                    hashmap.put("eVar8", "my_stuff_events");
                } else if (m_currentCategory == HISTORY_TAB) {
                    hashmap.put("eVar8", "my_stuff_history");
                    hashmap.put("prop8", "my_stuff_history");
                }

                m_app.getOmniLogger().track(hashmap);

                Intent intent = new Intent(m_context, MIPActivity.class);
                intent.putExtra("type", 2);
                intent.putExtra("data", data.getJSONObject().toString());
                startActivity(intent);
            }
        }
    }

    /**
     * Returns true for every row inside the adapter range, so no item click follows. Business rows
     * that are not rateable open no popup, and in the deals tab row 0 maps to null and opens
     * nothing.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean ret = false;

        if (m_adapter.getCount() == 0) {
            return ret;
        }
        
        if(m_adapter.getCount() <= position) return ret;

        m_currentContextData = (SyncDataDetails)m_adapter.getItem(position);
        if (m_currentContextData != null) {

            if (m_currentContextData instanceof BusinessDetails) {
                if (((BusinessDetails)m_currentContextData).isRateable() == false)
                    return true;
            }

            showPopupWindow(m_currentContextData, view);
        }

        ret = true;

        return ret;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Re-checking the shown tab does nothing; only the ratings tab logs its click, and only
        // when m_bUserSelectedTab allows it.
        if (m_currentCategory != checkedId) {
            switch (checkedId) {
                case MY_RATING_TAB:
                {
                    if (m_bUserSelectedTab) {
                        HashMap<String, String> hashmap = new HashMap<String, String>();
                        hashmap.put("prop6", "1871");
                        hashmap.put("prop8", "my_stuff");
                        hashmap.put("eVar6", "1871");
                        hashmap.put("eVar8", "my_stuff_ratings");
                        m_app.getOmniLogger().track(hashmap);
                        ypcst.sendLinkClick("1871");
                    }
                    m_bUserSelectedTab = true;
                }
                    break;
                default:
                    break;
            }

            // Set before sendPageView and the reload, since both read it and the adapter's count
            // and positions depend on it.
            m_currentCategory = checkedId;

            sendPageView();
            showEntriesForCategory(checkedId, true);
        }
    }

    @Override
    public void onClick(View v) {
        int viewID = v.getId();
        switch (viewID) {
            // Appends the current location to the purchased-deals URL. On API level 7 or lower the
            // page opens in the browser; on newer levels it opens in DotdLaunchActivity.
            case LOCAL_VIEW_ID_MYPURCHASEDDEALS: {
                DotdLoggingWrapper.logMyPurchasedDealsClick("my_stuff_deals", ypcst);
                String url = DotdLaunchActivity.appendLocation(getString(R.string.my_purchased_deals_url),
                        YPApplication.getApplication().getYPLocation());

                // very old platforms open the page in the browser
                if (Build.VERSION.SDK_INT <= 7) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                    break;
                }

                Intent intent = new Intent(m_context, DotdLaunchActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }
                break;
            // Delete from a row in Done mode logs the click, then falls through into the shared
            // delete handling below.
            case R.id.list_result_item_delete:
             {
                 Map<String, String> hashmap = new HashMap<String, String>();
                 String strPageViewName = getPageViewName(m_currentCategory);

                 hashmap.put("prop6", "1774");
                 hashmap.put("prop8", strPageViewName);
                 hashmap.put("eVar6", "1774");
                 hashmap.put("eVar8", strPageViewName);
                 m_app.getOmniLogger().track(hashmap);
                 ypcst.sendLinkClick("1774");
                 // fall through
             }
            case R.id.swipe_item_delete:
                // The tag is the item set by getView or showPopupWindow. Favorites are deleted on
                // the deals, businesses and events tabs and history entries on the history tab,
                // while the ratings tab removes nothing.
                SyncDataDetails data = (SyncDataDetails)v.getTag();
                if (data != null) {
                    if (m_currentCategory == DEALS_TAB) {
                        RecordKeeper.getInstance().deleteFavorite(data);
                        m_adapter.remove(data);
                    } else if (m_currentCategory == BUSINESS_TAB) {
                        RecordKeeper.getInstance().deleteFavorite(data);
                        m_adapter.remove(data);
                    } else if (m_currentCategory == EVENT_TAB) {
                        RecordKeeper.getInstance().deleteFavorite(data);
                        m_adapter.remove(data);
                    } else if (m_currentCategory == HISTORY_TAB) {
                        RecordKeeper.getInstance().deleteHistory(data);
                        m_adapter.remove(data);
                    }
                    m_adapter.notifyDataSetChanged();
                    showEmptyViewIfNeeded();
                }

                dismissPopupWindow();
                break;

            case R.id.mystuff_no_result:
                handleClickForNoDataButton();
                break;
                
          case R.id.mystuff_myratings_rate_link:
          case R.id.rating_button: {
              String strClickId = null, strPageName = null;
              
              // Only the ratings, businesses and history tabs get a click id and a page name; on
              // any other tab both stay null and the click does nothing.
              switch (m_currentCategory) {
                  case MY_RATING_TAB:
                      strClickId = "1870";
                      strPageName = "my_stuff_ratings";
                      break;
                  case BUSINESS_TAB:
                      strClickId = "1873";
                      strPageName = "my_stuff_businesses";
                      break;
                  case HISTORY_TAB:
                      strClickId = "1872";
                      strPageName = "my_stuff_history";
                      break;
              }

              if (strClickId != null) {
                  try {
                      Intent intent = new Intent(m_context, InstantRatingsActivity.class);
                      JSONArray array = new JSONArray();
                      // Outside the ratings tab, passes only rateable businesses the user has not
                      // rated; for example, five rows with two rated and one not rateable send
                      // two. With none, the listings extra is left off.
                      if (m_currentCategory != MY_RATING_TAB) {
                          // Only business and History
                          int numBiz = m_adapter.getCount();
                          int nRatingCount = 0;
  
                          for (int i = 0; i < numBiz; ++i) {
                              SyncDataDetails biz = (SyncDataDetails)m_adapter.getItem(i);
                              if (biz instanceof BusinessDetails) {
                                  if (((BusinessDetails)biz).getMyRating() > 0)
                                      continue;
                                  if (((BusinessDetails)biz).isRateable())
                                      array.put(nRatingCount++, biz.getJSONObject());
                              }
                          }
  
                          if (nRatingCount > 0) {
                              intent.putExtra("listings", array.toString());
                          }
                      }
  
                      startActivity(intent);
                  } catch (JSONException e) {
  
                  }
  
                  Map<String, String> hashmap = new HashMap<String, String>();
                  hashmap.put("prop6", strClickId);
                  hashmap.put("prop8", strPageName);
                  hashmap.put("eVar6", strClickId);
                  hashmap.put("eVar8", strPageName);
                  m_app.getOmniLogger().track(hashmap);
                  ypcst.sendLinkClick(strClickId);
              }
          } break;
            // Opens the settings screen and logs the click.
            case R.id.id_headerbar_settings_btn: {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                Map<String, String> hashmap = new HashMap<String, String>();
                hashmap.put("prop6", "1731 ");
                hashmap.put("prop8", "my_stuff");
                hashmap.put("eVar6", "1731 ");
                hashmap.put("eVar8", "my_stuff");
                m_app.getOmniLogger().track(hashmap);
                ypcst.sendLinkClick("1731");

            }
                break;
            case R.id.id_headerbar_btn: {
              
              
                // Cycles by mode: bmLoginOrOff opens YPLoginActivity for a result, bmDone returns
                // to bmEdit, and bmEdit goes to bmDone. Redrawing the list lets getView show the
                // delete buttons in Done mode.
                if (m_btnMode == ButtonMode.bmLoginOrOff)
                {
                    String clickId = "";
                    Intent intent = new Intent(m_context, YPLoginActivity.class);
                    intent.putExtra("caption", getResources().getString(R.string.login_caption_default));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // signOff tells the login screen which action to take; both paths log the same
                    // click id.
                    if (YPApplication.getApplication().m_userInfo.isYPSignedIn()) {
                        intent.putExtra("signOff", true);
                        clickId = "164";
                    } else {
                        intent.putExtra("signOff", false);
                        clickId = "164";
                    }

                    startActivityForResult(intent,YP_LOGIN_ACTIVITY_CODE);
                                        
                    Map<String, String> hashmap = new HashMap<String, String>();
                    hashmap.put("prop6", clickId);
                    hashmap.put("eVar6", clickId);
                    hashmap.put("prop8", "my_stuff");
                    hashmap.put("eVar8", "my_stuff");
                    m_app.getOmniLogger().track(hashmap);
                    ypcst.sendLinkClick(clickId);
                }
                else if (m_btnMode == ButtonMode.bmDone)
                {
                    m_btnMode = ButtonMode.bmEdit;
                    m_adapter.notifyDataSetChanged();
                    ((Button) m_view.findViewById(R.id.id_headerbar_btn)).setText("Edit");
                }
                else
                {
                    m_btnMode = ButtonMode.bmDone;
                    m_adapter.notifyDataSetChanged();
                    ((Button) m_view.findViewById(R.id.id_headerbar_btn)).setText("Done");



                    Map<String, String> hashmap = new HashMap<String, String>();
                    hashmap.put("prop6", "1666");
                    hashmap.put("prop8", getPageViewName(m_currentCategory));
                    hashmap.put("eVar6", "1666");
                    hashmap.put("eVar8", getPageViewName(m_currentCategory));
                    m_app.getOmniLogger().track(hashmap);
                    ypcst.sendLinkClick("1666");
                }
            }
                break;
            case R.id.swipe_item_share: {
                Map<String, String> hashmap = new HashMap<String, String>();
                hashmap.put("prop6", "1624");
                hashmap.put("prop8", "search_results");
                hashmap.put("eVar6", "1624");
                hashmap.put("eVar8", "search_results");
                hashmap.put("events", "event18");
                m_app.getOmniLogger().track(hashmap);

                // The popup's share view is expected to carry the item as its tag.
                SyncDataDetails databiz = (SyncDataDetails)v.getTag(); // this is
                                                                       // our
                                                                       // source
                                                                       // of
                                                                       // data

                YPCST.Listing listing = new YPCST.Listing();
                listing.impressionId = databiz.getImpressionID();

                if (databiz instanceof BusinessDetails) {
                    BusinessDetails biz = ((BusinessDetails)databiz);

                    listing.listingId = biz.getListingID();
                    listing.ypId = biz.getYpID();
                    listing.contentProvider = biz.getLoggingContentProvider(null);
                    listing.type = "listing";
                    ypcst.sendAdClick("1624", listing);
                } else if (databiz instanceof CouponDataDetails) {
                    CouponDataDetails coupon = (CouponDataDetails)databiz;
                    BusinessDetails business = coupon.getBusinessDetails();

                    listing.itemId = coupon.getID();
                    listing.type = "coupon";
                    ypcst.sendAdClick("1624", listing);
                }

                // Logs first, then opens the share menu for the long-pressed item and closes the
                // popup.
                openShareMenu();
                dismissPopupWindow();
                break;
            }

            case R.id.mystuff_clear_history: {

                // Deletes every row from history storage, then empties the list; on the history
                // tab getItem maps positions directly onto stored items.
                int length = m_adapter.getCount();

                for (int i = 0; i < length; i++) {
                    RecordKeeper.getInstance().deleteHistory((m_adapter.getItem(i)));
                }

                m_adapter.clear();
                m_adapter.notifyDataSetChanged();

                showEmptyViewIfNeeded();

                break;
            }
        }
    }

    /**
     * Returns the Omniture page name for a tab, or an empty string for an unknown tab.
     */
    private String getPageViewName(int currentTab) {
        String strPageViewName = "";

        switch (currentTab) {

            case BUSINESS_TAB:
                strPageViewName = "my_stuff_businesses";
                break;
            case EVENT_TAB:
                strPageViewName = "my_stuff_events";
                break;

            case DEALS_TAB:
                strPageViewName = "my_stuff_deals";
                break;
            case MY_RATING_TAB:
                strPageViewName = "my_stuff_ratings";
                break;
            case HISTORY_TAB:
                strPageViewName = "my_stuff_history";
                break;
        }

        return strPageViewName;
    }

    /**
     * A determinator to parse the data from resource into a Business Object. We
     * are determining this by checking a common set of JSON element values
     * inside each business object. If the values are present we return an
     * ATTiAdsDetails object instead of a BusinessDetails object.
     */
    private BusinessDetails createBusinessObject(JSONObject data) throws NullPointerException, JSONException {
        // If none of the flags is set, default to the BusinessDetails object.
        BusinessDetails createdObject;
        // optBoolean yields false for a missing key, so JSON carrying none of these flags becomes
        // a plain BusinessDetails.
        boolean isAdMPLPPC = data.optBoolean("ad_type") || data.optBoolean("mpl")
                || data.optBoolean("ppc");

        if (isAdMPLPPC) {
            createdObject = new ATTiAdsDetails(data);
        } else {
            createdObject = new BusinessDetails(data);
        }

        return createdObject;
    }

    /**
     * Chooses the item type from the data_id prefix: biz, evt, coupon, or anything else as a
     * business. Any exception, including a null data_id, is printed and the method returns null.
     */
    public SyncDataDetails parseHistoryCursor(Cursor c) {

        SyncDataDetails data = null;
        try {

            int id = c.getColumnIndex("data_id");
            int idJson = c.getColumnIndex("business_json");

            String dataID = c.getString(id);

            if (dataID.startsWith("biz")) { // business
                data = createBusinessObject(new JSONObject(c.getString(idJson)));

            } else if (dataID.startsWith("evt")) { // Events
                data = new EventDetails(c.getString(idJson));
            } else if (dataID.startsWith("coupon")) { // Local Deals
                data = new CouponDataDetails(new JSONObject(c.getString(idJson)));
            } else {
                data = new BusinessDetails(c.getString(idJson));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Send the PageView
     */
    public void sendPageView() {
        // The tracker is created once and reused, while clearing its request id and registering it
        // under main happen on every page view.
        if (ypcst == null) {
            ypcst = new YPCST();
        }

        ypcst.setRequestId(null);
        YPCST.put("main", ypcst); 

        OmniLogger omniture = YPApplication.getApplication().getOmniLogger();

        // The history tab sends only the Omniture page view and no YPCST request.
        switch (m_currentCategory) {
            case MY_RATING_TAB:
                ypcst.sendRequest("667");
                omniture.sendPageView("my_stuff_ratings");
                break;
            case DEALS_TAB:
                ypcst.sendRequest("526");
                omniture.sendPageView("my_stuff_deals");
                break;
            case BUSINESS_TAB:
                ypcst.sendRequest("525");
                omniture.sendPageView("my_stuff_businesses");
                break;
            case EVENT_TAB:
                ypcst.sendRequest("527");
                omniture.sendPageView("my_stuff_events");
                break;
            case HISTORY_TAB:
                omniture.sendPageView("my_stuff_history");
                break;
        }
    }

    /**
     * Send the impression call to ypcs
     */
    public void sendImpression() {
        // Sends two impression batches, businesses first and then coupons. Each row gets a fresh
        // sequential UUID as its impression id and its 1-based adapter position. Returns early
        // when there is no tracker or no rows.
        int i;
        SequentialUUID suid;

        if ((ypcst == null) || (m_adapter == null) || (m_adapter.getCount() <= 0)) {
            return;
        }

        suid = new SequentialUUID();
        int size = m_adapter.getCount();
        int bizCount = 0;
        // Sized to all rows, so unused slots at the end stay null; for example, 3 businesses and 2
        // coupons leave 2 null slots in the business batch.
        YPCST.Listing[] listings = new YPCST.Listing[size];

        for (i = 0; i < size; i++) {

            SyncDataDetails data = m_adapter.getItem(i);
            if (data instanceof BusinessDetails) {
                BusinessDetails bd = (BusinessDetails)data;

                YPCST.Listing listing = new YPCST.Listing();

                data.setImpressionId(suid.nextUUID().toString());

                listing.impressionId = data.getImpressionID();
                listing.listingId = data.getListingID();
                // Positions count the deals filler row, so in the deals tab the first coupon, at
                // adapter position 1, is reported as position 2.
                listing.position = i + 1;
                listing.ypId = bd.getYpID();
                listing.srid = bd.getSearchResultId();
                listing.type = "listing";
                listing.contentProvider = bd.getLoggingContentProvider(null);

                listings[bizCount++] = listing;
            }

        }

        ypcst.sendImpression(listings);

        // Coupons

        int couponCount = 0;

        // Reset the array
        listings = new YPCST.Listing[size];

        for (i = 0; i < size; i++) {

            SyncDataDetails data = m_adapter.getItem(i);
            if (data instanceof CouponDataDetails) {
                CouponDataDetails cd = (CouponDataDetails)data;
                BusinessDetails bd = cd.getBusinessDetails();

                YPCST.Listing listing = new YPCST.Listing();

                data.setImpressionId(suid.nextUUID().toString());

                listing.impressionId = data.getImpressionID();
                listing.listingId = data.getListingID();
                listing.position = i + 1;
                listing.ypId = bd.getYpID();
                listing.srid = cd.getSearchResultId();
                listing.itemId = data.getID();
                listing.type = "coupon";

                listings[couponCount++] = listing;
            }
        }

        ypcst.sendImpression(listings);
    }

    /**
     * Header button states stored in m_btnMode.
     */
    private enum ButtonMode
    {
        bmLoginOrOff,
        bmEdit,
        bmDone
    }

    /**
     * ArrayAdapter whose backing list holds only real items. In the deals tab it adds a virtual
     * first row for purchased deals and shifts positions by one; for example, two saved deals give
     * a count of 3, with getItem(0) null and getItem(1) the first deal.
     */
    private class MyStuffAdapter extends ArrayAdapter<SyncDataDetails> {

        public MyStuffAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        public MyStuffAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        public MyStuffAdapter(Context context, int resource, int textViewResourceId,
                List<SyncDataDetails> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        public MyStuffAdapter(Context context, int resource, int textViewResourceId,
                SyncDataDetails[] objects) {
            super(context, resource, textViewResourceId, objects);
        }

        public MyStuffAdapter(Context context, int textViewResourceId, List<SyncDataDetails> objects) {
            super(context, textViewResourceId, objects);
        }

        public MyStuffAdapter(Context context, int textViewResourceId, SyncDataDetails[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public int getItemViewType(int position) {
            // -1 is Android's ignore type, so a row whose data is none of the known types is never
            // recycled.
            int type = -1;
            if (m_currentCategory == DEALS_TAB && position == 0)
            {
                type = MY_PURCHASED_DEAL_VIEW;
            }
            else
            {
                SyncDataDetails data = getItem(position);

                if (data instanceof CouponDataDetails) {
                    type = COUPON_VIEW;
                } else if (data instanceof BusinessDetails) {
                    type = BUSINESS_VIEW;
                } else if (data instanceof EventDetails) {
                    type = EVENT_VIEW;
                }
            }
            return type;
        }

        @Override
        public SyncDataDetails getItem(int pos) {
            if (m_currentCategory == DEALS_TAB)
            {
                return (pos == 0) ? null : super.getItem(pos - 1);
            }
            else
            {
                return super.getItem(pos);
            }
        }

        @Override
        public int getCount() {
            if (m_currentCategory == DEALS_TAB)
            {
                return super.getCount() +1; // filler
            }
            else
            {
                return super.getCount();
            }
        }

        @Override
        public int getViewTypeCount() {

            return NUM_TYPES;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            SyncDataDetails data = getItem(position);

            LayoutInflater inflator = getActivity().getLayoutInflater();

            // the first row of the deals tab links to the purchased deals
            if (m_currentCategory == DEALS_TAB && position == 0) {
                // The filler row is inflated fresh every time and given id 0, so its click reaches
                // the LOCAL_VIEW_ID_MYPURCHASEDDEALS case in onClick.
                v = inflator.inflate(R.layout.dotd_mypurchaseddeals, null);
                v.setId(LOCAL_VIEW_ID_MYPURCHASEDDEALS);
                v.setOnClickListener(FragmentMyStuff.this);
            } else {
                if (data instanceof CouponDataDetails) {
                    // A recycled view is reused only when its tag already holds the same data
                    // type; otherwise a new layout is inflated.
                    if (v == null || !(v.getTag() instanceof CouponDataDetails)) {
                        v = inflator.inflate(R.layout.coupongroup, null);
                        v.setClickable(false);
                        v.setFocusable(false);
                    }

                    CouponItemViewFiller.fillCouponItemView(v, (CouponDataDetails)data);

                } else if (data instanceof BusinessDetails) {
                    if (v == null || !(v.getTag() instanceof BusinessDetails)) {
                        v = inflator.inflate(R.layout.list_result_business, null);
                    }

                    // Ads are tested first because ATTiAdsDetails is a BusinessDetails subclass
                    // with its own filler.
                    if (data instanceof ATTiAdsDetails) {
                        BusinessItemViewFiller.fillAdsItemView(v, (ATTiAdsDetails)data);
                    } else {
                        BusinessItemViewFiller.fillBusinessItemView(v, (BusinessDetails)data);
                    }

                    // hide the distance
                    View distView = v.findViewById(R.id.list_result_business_distance);
                    if (distView != null) {
                        distView.setVisibility(View.GONE);
                    }
                } else if (data instanceof EventDetails) {
                    if (v == null || !(v.getTag() instanceof EventDetails)) {
                        v = inflator.inflate(R.layout.list_result_event, null);
                    }

                    UrlImageView eventIcon = (UrlImageView)v.findViewById(R.id.eventIcon);
                    eventIcon.setTag(((EventDetails)data).getImage());

                    // The placeholder is set before loading so that a recycled row does not keep
                    // an earlier event's image; a null or empty URL leaves the placeholder shown.
                    Drawable placeholder = getResources().getDrawable(R.drawable.events_placeholder);
                    eventIcon.setImageDrawable(placeholder);

                    String imageUrl = ((EventDetails)data).getImage();
                    if (imageUrl != null) {
                        if (imageUrl.length() > 0) {
                            eventIcon.setImageURL(imageUrl);
                        }
                    }

                    EventItemViewFiller.fillEventItemView(v, (EventDetails)data);
                }

                // In Done mode each row's delete button is shown and carries its item as the tag
                // for onClick.
                if (m_btnMode == ButtonMode.bmDone) {
                    View delBtn = v.findViewById(R.id.list_result_item_delete);
                    if (delBtn != null) {
                        delBtn.setVisibility(View.VISIBLE);
                        delBtn.setTag(data);
                        delBtn.setOnClickListener(FragmentMyStuff.this);
                    }
                }
            }
            return v;
        }
    }

}
