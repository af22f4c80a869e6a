/*
 * Shows a restaurant menu-search screen: a list of food menu headings from a string array, a
 * search field, a voice-search button and a popup hint shown once. onCreate runs in one of two
 * ways, keyed on the "launcher" extra. Normally it builds the list. When the speech recognizer
 * relaunches the activity through the pending intent built in onClick, it hands the spoken result
 * to processVoiceResult and finishes. Tapping a heading, or getting a voice result, goes through
 * startSerp, which opens YPListingActivity with the search term in an "args" bundle. The YPCST
 * instance created in onCreate is shared with the header bar and used again in onResume.
 */
package com.pelnonix.android.ypmobile.restaurant;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.BrowseCategories;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.SearchActivity;
import com.pelnonix.android.ypmobile.YPActivity;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.YPListingActivity;
import com.pelnonix.android.ypmobile.ui.PopupScreenBase;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles list taps itself; onClick is public so it can serve the voice button and the search
 * field.
 */
public class RestaurantMenuSearchActivity extends YPActivity implements
        AdapterView.OnItemClickListener {

    public static final String PAGE_NAME = "menu_wizard";

    private ListView m_menuList;
    private SimpleAdapter m_menuListAdapter;
    private YPCST ypcst;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "launcher" extra is only set by the pending intent built in onClick, so its presence
        // marks a return from the speech recognizer.
        Intent startIntent = getIntent();

        //  Determine if we are launching from the voice command
        String launchActivityName = startIntent.getStringExtra("launcher");

        // Handle the voice result, or show the menu list
        if ((launchActivityName != null) && launchActivityName.equals("com.pelnonix.android.ypmobile.ACTION_VOICE_SEARCH")) {

            // This path never inflates a layout or builds the list, and processVoiceResult always
            // calls finish().
            processVoiceResult(startIntent);

        } else {
            // Must run before the adapter is set up, because this overload is what assigns
            // m_menuList.
            setContentView();

            // Create the menu listview
            List<Map<String,Object>> m_menuData = new ArrayList<Map<String,Object>>();
            // Each string becomes one row map under the key "title", which the adapter binds to
            // restaurant_heading_name, and which onItemClick reads back.
            String[] strMenus = this.getResources().getStringArray(R.array.restaurant_menu_list);

            for (int i = 0; i < strMenus.length; i++) {

                Map<String, Object> temp = new HashMap<String, Object>();
                temp.put("title", strMenus[i]);
                m_menuData.add(temp);
            }

            m_menuListAdapter = new SimpleAdapter(this,
                    m_menuData,
                    R.layout.restaurant_menusearch_item,
                    new String[] {"title"},
                    new int[] {R.id.restaurant_heading_name});

            m_menuList.setAdapter(m_menuListAdapter);
            m_menuList.setOnItemClickListener(this);

            // The same YPCST instance goes to the header bar and is used by onResume, so both work
            // with one object.
            ypcst = new YPCST();
            RestaurantHeaderbar rhb = (RestaurantHeaderbar) findViewById(R.id.id_headerbar_restaurant);
            rhb.setYPCST(ypcst);
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        RestaurantHeaderbar headerBar = (RestaurantHeaderbar) findViewById(R.id.id_headerbar_restaurant);
        headerBar.setTabState(true);

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("pageName", PAGE_NAME);
        data.put("eVar17", PAGE_NAME);
        YPApplication.getApplication().getOmniLogger().track(data);

        // Runs on every resume, not only the first, so the request is sent again each time the
        // screen returns to the foreground.
        ypcst.sendRequest("687");

        // Show the popup if they haven't seen it before
        if (RecordKeeper.getInstance().getPopupCounter(RecordKeeper.RESTAURANT_MENUSEARCH_POPUP_MENUITEMS) == 0) {
            Handler handler = new Handler();
            // Runs setupPopup 500 ms later, outside onResume, so it may run after the user has
            // left; setupPopup checks isFinishing for that reason.
            handler.postDelayed(new Runnable( ) {
                public void run() {
                    setupPopup();
                }
            }, 500);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onBackPressed() {

        // Back always goes to the listing screen on tab 0 instead of the previous activity.
        // CLEAR_TOP drops activities above an existing instance, and finish() removes this one.
        Intent theIntent = new Intent(this, YPListingActivity.class);
        theIntent.putExtra("nav_tab", 0);
        theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(theIntent);
        finish();
    }

    private void setContentView() {

        setContentView(R.layout.restaurant_menusearch);

        m_menuList = (ListView) findViewById(R.id.restaurant_menu_list);

        //  Determine if we have a voice recognition intent available on the device
        Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Asks the package manager whether any installed activity handles ACTION_RECOGNIZE_SPEECH;
        // with none, the voice button is hidden so onClick can never launch an unhandled intent.
        List<ResolveInfo> activities = getPackageManager().queryIntentActivities(voiceIntent, 0);

        if (activities.size() <= 0) {
            findViewById(R.id.home_nearbysearch_voice)
                    .setVisibility(View.GONE);
        }
    }

    private void setupPopup() {
        // Guards against the delayed post firing after the activity has started finishing.
        if (!isFinishing( )) {
            TextView popupView = (TextView) findViewById(R.id.menusearch_popup_text);
            // The popup text lives in a ViewStub: the first call inflates it, and later calls find
            // the already-inflated view.
            if (popupView == null) {
                ViewStub popupStub = (ViewStub) findViewById(R.id.menusearch_popup_stub);
                popupStub.inflate();
                popupView = (TextView) findViewById(R.id.menusearch_popup_text);
            }
            String strText = "<b>Type the food you want to eat</b>, like 'chicken burrito' or 'ice cream sundae'.";
            popupView.setText(Html.fromHtml(strText));
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)popupView.getLayoutParams();
            View vSearchBox = findViewById(R.id.menusearch_search_field);
            if (vSearchBox != null) {
                // UNSPECIFIED lets the text report its natural size, so the measured width is the
                // popup's full, unconstrained width.
                popupView.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.UNSPECIFIED));
                // The measured width already includes padding, so it is the full popup
                // width.
                int nDesiredWidth = popupView.getMeasuredWidth();
                int[] anchor = new int[2];
                vSearchBox.getLocationOnScreen(anchor);
                // Places the popup's top at the search box's vertical middle, less 8 px; a box at
                // y=100 with height 40 gives 100+20-8=112.
                params.topMargin = (anchor[1] + vSearchBox.getHeight()/2) - 8;
                Display display = getWindowManager().getDefaultDisplay();
                // A popup as wide as the display or wider gets no left inset. Otherwise it is
                // centred on the search box's left edge: anchor x=240, width 200, display 480
                // gives left 240-100=140 and right 480-240-100=140. Either side is clamped at 0.
                if (nDesiredWidth >= display.getWidth()) {
                    params.leftMargin = 0;
                } else {
                    params.leftMargin = anchor[0] - nDesiredWidth/2;
                    if (params.leftMargin < 0) {
                        params.leftMargin = 0;
                    }
                    params.rightMargin = display.getWidth() - anchor[0] - nDesiredWidth/2;
                    if (params.rightMargin < 0) {
                        params.rightMargin = 0;
                    }
                }
            } else {
                // Fixed pixel margins are used when the layout has no search field to anchor to.
                params.topMargin = 165;
                params.leftMargin = 35;
                params.rightMargin = 35;
            }
            PopupScreenBase popupRoot = (PopupScreenBase)findViewById(R.id.restaurant_menusearch_root_id);
            popupRoot.setPopup(popupView);
            // Recorded only after the popup is attached, so a run that stops early at isFinishing
            // leaves the counter at 0 and the hint shows next time.
            RecordKeeper.getInstance().setPopupCounter(RecordKeeper.RESTAURANT_MENUSEARCH_POPUP_MENUITEMS, 1);
        }
    }

    public void onClick(View v) {
        final int id = v.getId();

        switch (id) {
            case R.id.home_nearbysearch_voice:
                final String languageModel = RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH;
                final String prompt = getResources().getString(R.string.voice_prompt_menusearch);
                // The recognizer does not return a result to this activity. It fires the pending
                // intent below, which relaunches RestaurantMenuSearchActivity with the "launcher"
                // extra and the results in RecognizerIntent.EXTRA_RESULTS.
                final Intent voice = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                voice.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, languageModel);
                voice.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
                final Intent subIntent = new Intent(this, RestaurantMenuSearchActivity.class);
                subIntent.putExtra("launcher", "com.pelnonix.android.ypmobile.ACTION_VOICE_SEARCH");
                // FLAG_UPDATE_CURRENT reuses any existing pending intent for this target but
                // replaces its extras with those of subIntent.
                PendingIntent pending = PendingIntent.getActivity(this, 0, subIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                voice.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                voice.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT, pending);
                startActivity(voice);
                break;
            case R.id.menusearch_search_field:
                Intent intent = new Intent(this, SearchActivity.class);
                // The value 2 matches the "business_search" value that startSerp puts in its
                // bundle.
                intent.putExtra("business_search", 2);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Object obj = parent.getItemAtPosition(position);
        String heading = "";

        // Rows are the maps built in onCreate, so "title" holds the heading text shown in the row.
        Map<String, String> map = (Map) obj;
        heading = map.get("title");

        startSerp(heading, "menu_browse");
    }

    /**
     * strLoggingProp7 records where the search came from: "menu_browse" for list taps and
     * "business_voice" for voice results. "from_class" and "business_search" are fixed at 2 for
     * this screen.
     */
    private void startSerp(String term, String strLoggingProp7) {
        Bundle bundle = new Bundle();
        bundle.putString("biz_serp_what", term);
        bundle.putInt("business_search", 2);
        bundle.putString("prop7", strLoggingProp7);
        bundle.putInt("from_class", 2);
        Intent serpIntent = new Intent(this, YPListingActivity.class);
        serpIntent.putExtra("nav_tab", 1);
        serpIntent.putExtra("args", bundle);
        // CLEAR_TOP reuses an existing YPListingActivity if one is already in the task, dropping
        // the activities above it.
        serpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(serpIntent);
    }

    private void processVoiceResult(Intent intent) {
        Bundle extras = intent.getExtras( );
        if (extras != null) {
            String key = RecognizerIntent.EXTRA_RESULTS;
            ArrayList<String> results = extras.getStringArrayList(key);
            // A missing or empty result list starts nothing, but the activity still finishes.
            if (results != null && !results.isEmpty()) {
                // Only the first recognition result is used; later alternatives are ignored.
                String term = results.get(0);
                // Terms that SearchActivity recognises as gas-price queries go to the gas results
                // screen instead of the business listing.
                if (SearchActivity.isGasPricesTerm(term)) {
                    BrowseCategories.startGasResultsActivity(this, -1, term, null);
                } else {
                    startSerp(term, "business_voice");
                }
            }
        }
        // Always called, so this invisible voice-relaunch instance never stays on the stack.
        finish();
    }

}
