/*
 * Shows one business on a map screen with the business and device locations as markers, the phone
 * number and the address. When directions data for the same spot came with the launching intent,
 * it also shows the distance and drive time. Phone and directions clicks log analytics bundles,
 * then start the call or directions activity; the share menu item sets the result to OK. The map
 * is requested asynchronously from the fragment and filled in onMapReady. A local broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, keeps the business's
 * reviewed-by-user flag in step with review changes.
 */
package com.pelnonix.android.ypmobile.mip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.DirectionsData;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.data.YPUserAction;
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen;
import com.pelnonix.android.ypmobile.enums.ToolbarMenuItem;
import com.pelnonix.android.ypmobile.intent.DirectionsIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.util.LogUtil;
import com.pelnonix.android.ypmobile.util.UIUtil;

import java.util.ArrayList;
import java.util.Collections;

public class BusinessMIPMapActivity extends BusinessMIPBaseActivity implements View.OnClickListener, OnMapReadyCallback
{

    /**
     * Null until onMapReady delivers the map; setUpMapIfNeeded uses that null to decide whether to
     * request it.
     */
    private GoogleMap   m_map;
    /**
     * Read from the "directions" extra and may be null, in which case no distance line is shown.
     */
    private DirectionsData          m_directions;
    private Toolbar mToolbar;
    private MIPMapBroadcastReceiver     m_receiver;
    /**
     * Result data returned with RESULT_OK when a business not yet in my book goes through
     * showMyBookCategoriesDisplay.
     */
    private Intent m_resultIntent;
    /**
     * Working copy of the business's my book collections, rebuilt on each
     * showMyBookCategoriesDisplay call.
     */
    private ArrayList<FavoriteCategory> m_selectedCategories;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mip_map);

        // Read back by logMyBookCollectionClose as the prop8/eVar8 page name.
        m_businessMIPPageName = "MIP_business_detail_map";

        final Intent intent = getIntent();
        m_directions = (DirectionsData) intent.getParcelableExtra("directions");
        m_shortUrl = intent.getStringExtra("shortUrl");

        // m_business is dereferenced without a null check here and below, so it must already be
        // set once super.onCreate returns. The phone row appears only when a number exists.
        if (((Business) m_business).phone != null) {
            final TextView tw = (TextView) findViewById(R.id.phone);
            tw.setText(UIUtil.formatPhoneNumber(((Business) m_business).phone));
            tw.setVisibility(View.VISIBLE);
            // Without telephony the number stays visible but is greyed, disabled and drawn with
            // the disabled phone icon, and it gets no click listener, so onClick never receives
            // R.id.phone.
            if (!AppUtil.isTelephonyServiceEnabled(this)) {
                tw.setEnabled(false);
                tw.setTextColor(Color.LTGRAY);
                final Drawable top = getResources().getDrawable(R.drawable.phone_disable);
                tw.setCompoundDrawablesWithIntrinsicBounds(null, top,  null, null);
            } else {
                ((TextView) findViewById(R.id.phone)).setOnClickListener(this);
            }
        }

        // Unmappable businesses have no directions button, so onClick only sees R.id.directions
        // for mappable ones.
        if (m_business.mappable) {
            findViewById(R.id.directions).setOnClickListener(this);
        } else {
            findViewById(R.id.directions).setVisibility(View.GONE);
        }

        final TextView tw = (TextView) findViewById(R.id.address);
        tw.setText(UIUtil.formatBusinessAddress(m_business, true));

        // Both look up views and the map fragment by id, so they must run after setContentView.
        setupDirectionsContent();
        setUpMapIfNeeded();

        if(m_selectedCategories == null) {
            m_selectedCategories = new ArrayList<>();
        }

        // Until share or add-to-my-book sets RESULT_OK, leaving the screen reports
        // RESULT_CANCELED.
        m_resultIntent = new Intent();
        setResult(RESULT_CANCELED);

        m_receiver = new MIPMapBroadcastReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnonix.android.REVIEW_WRITTEN");
        filter.addAction("com.pelnonix.android.REVIEW_DELETED");
        filter.addAction("com.pelnonix.android.REVIEW_EDITED");
        // Registered with the in-process LocalBroadcastManager; the matching unregister is in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(m_receiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Repeated here in case the map callback has not arrived yet; the null guard skips the
        // request once m_map is set.
        setUpMapIfNeeded();

        // Title and tags are reapplied on every resume; the tags carry the log screen and the
        // share icon menu item.
        mToolbar = getActionBarToolbar();
        mToolbar.setTitle(((Business) m_business).name);
        mToolbar.setTag(R.id.main_toolbar_menu_log_tag, ToolbarLogScreen.MIP_BUSINESS_MAP);
        mToolbar.setTag(ToolbarMenuItem.MENU_ITEM_SHARE_ICON);

        enableToolbarBackButton();

    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy keeps review broadcasts from reaching this activity
        // after it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_receiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        boolean ret = false;

        switch (id) {
            // Sharing counts as a result, so RESULT_OK is set with no data; other items go to the
            // base class.
            case R.id.item_menu_toolbar_share:
                onClickShare();
                setResult(RESULT_OK);
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.phone:
                // The call is logged before the call intent starts, and then the called-business
                // user action is recorded.
                if (((Business) m_business).phone != null) {
                    logCallButtonClick();
                    startActivity(AppUtil.getPhoneCallIntent(((Business) m_business).phone));
                    Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionCalledBusiness, true, false);
                    execBG(Integer.MIN_VALUE);
                }
                break;
            case R.id.directions:
                    if (m_business != null) {
                        logDirectionsButtonClick();
                        startActivity(new DirectionsIntent(this, m_business));
                    }
                break;
        }
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        m_map = googleMap;
        if (m_map != null) {
            // Zoom buttons are hidden while all gestures, pinch zoom included, stay enabled.
            m_map.getUiSettings().setZoomControlsEnabled(false);
            m_map.getUiSettings().setAllGesturesEnabled(true);
            LatLng pos = null;
            // The camera target starts at the session location. The device marker is added only
            // when there is both a session location and a known last device location.
            final Location loc = Data.appSession().getLocation();
            if (loc != null) {
                pos = new LatLng(loc.latitude, loc.longitude);
                
                final android.location.Location mapCurLoc = Data.appSession().getLastDeviceLocation();
                if (mapCurLoc != null) {
                    final LatLng myLoc = new LatLng(mapCurLoc.getLatitude(), mapCurLoc.getLongitude());
                    m_map.addMarker(new MarkerOptions().position(myLoc)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_me)).visible(true));
                }
            }
                
            // A mappable business overrides the target, so the camera centers on the business and
            // falls back to the session location otherwise. Example: with a session location and a
            // mappable business, both markers appear and the camera sits on the business.
            if (m_business.mappable) {
                pos = new LatLng(((Business) m_business).latitude, ((Business) m_business).longitude);
                m_map.addMarker(new MarkerOptions().position(pos)
                                             .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_location)).visible(true));
            }

            // Zoom level 13; with neither a session location nor business coordinates, the camera
            // is left where it is.
            if (pos != null) {
                m_map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 13));
            }
        }
    }

    /**
     * Requests the map asynchronously while it is not available yet.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (m_map == null) {
            // Try to obtain the map from the SupportMapFragment.
            final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                                        .findFragmentById(R.id.map);
            // onMapReady is called later with the map and stores it in m_map.
            mapFragment.getMapAsync(this);
        }
    }

    private void setupDirectionsContent() {
        // The line is shown only when isSameLocation accepts this business's coordinates, so
        // directions for another spot are not displayed.
        if (m_business.mappable && m_directions != null && m_directions.isSameLocation(((Business) m_business).latitude, ((Business) m_business).longitude)) {
            // Distance is rounded to one decimal, and drivingTime is divided by 60 and truncated:
            // distance 3.46 and drivingTime 725 give "3.5 mi - 12 min". The default locale decides
            // the decimal separator.
            final String distanceTime =
                    String.format("%.1f mi - %d min", m_directions.distance, (int) (m_directions.drivingTime / 60));
            final TextView tw = (TextView) findViewById(R.id.distance);
            tw.setText(distanceTime);
            tw.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the business's my book collections and logs the close.
     */
    @Override
    protected void showMyBookCategoriesDisplay() {

        // The list is rebuilt from m_business.collections each time; a null collections array
        // leaves it empty.
        m_selectedCategories.clear();
        if(m_business.collections != null) {
            Collections.addAll(m_selectedCategories, m_business.collections);
        }

        // A business not yet in my book is reported to the caller through the addtomybook extra
        // with RESULT_OK.
        if(!m_business.inMyBook) {
            m_resultIntent.putExtra("addtomybook", true);
            setResult(RESULT_OK, m_resultIntent);
        }

        // check if my book category changed
        if(checkMyBookCategoriesChanged()) {
            // An empty selection calls execBG with false and no categories; otherwise the
            // selection is passed as an array. The close log afterwards marks a removal when
            // nothing is selected.
            if(m_selectedCategories.isEmpty()) {
                execBG(-2147483647, false);
            } else {
                final FavoriteCategory[] selectedCategoriesAry = new FavoriteCategory[m_selectedCategories.size()];
                m_selectedCategories.toArray(selectedCategoriesAry);
                execBG(-2147483647, true, selectedCategoriesAry);
            }
            logMyBookCollectionClose(m_selectedCategories.isEmpty());
        }
    }

    /**
     * Matches by code, not by object identity, so distinct FavoriteCategory instances with equal
     * codes count as the same.
     */
    private boolean selectedCategoriesContain(final FavoriteCategory category_) {

        for(final FavoriteCategory myBookCategory : m_selectedCategories) {
            if(myBookCategory.code.equals(category_.code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports a change when the counts differ or when any existing collection's code is missing
     * from the selection. With duplicates, existing [A, A] against selected [A, B] has equal size
     * and every existing code is found, so it returns false.
     */
    private boolean checkMyBookCategoriesChanged() {

        final FavoriteCategory[] collections = m_business.collections;
        // A null collections array counts as zero existing categories.
        final int numExisting = collections == null ? 0 : collections.length;
        if(numExisting != m_selectedCategories.size()) {
            return true;
        }

        for(int i = 0; i < numExisting; i++) {
            final FavoriteCategory category = collections[i];
            if(!selectedCategoriesContain(category)) {
                return true;
            }
        }

        return false;

    }

    /**
     * Only flips m_business.isReviewedByCurrentUser: written and edited set it, deleted clears it,
     * and other actions leave it alone.
     */
    private class MIPMapBroadcastReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(final Context context_, final Intent intent_) {

            final String action = intent_.getAction();

            if("com.pelnonix.android.REVIEW_WRITTEN".equals(action)) {
                m_business.isReviewedByCurrentUser = true;
            } else if("com.pelnonix.android.REVIEW_DELETED".equals(action)) {
                m_business.isReviewedByCurrentUser = false;
            } else if("com.pelnonix.android.REVIEW_EDITED".equals(action)) {
                m_business.isReviewedByCurrentUser = true;
            }
        }
    }


    /**
     * prop6/eVar6 carry the link code and prop8/eVar8 the page name, and the YPCST bundle repeats
     * the code as linkType. event20 is prepended to the business's click events.
     */
    private void logCallButtonClick() {
        final Bundle adms = new Bundle();
        adms.putString("prop6", "82");
        adms.putString("eVar6", "82");
        adms.putString("prop8", "MIP_business_detail_map");
        adms.putString("eVar8", "MIP_business_detail_map");

        if(m_business != null) {
            adms.putString("events", "event20," + LogUtil.getClickEvents(m_business));
        }

        Log.admsClick(this, adms);

        // log clicked events for YPCST
        final Bundle ypcst = new Bundle();
        ypcst.putString("linkType", "82");

        if(m_business != null) {
            ypcst.putParcelable("business", m_business);
        }

        Log.ypcstClick(this, ypcst);

    }

    /**
     * Same shape as logCallButtonClick, with link code 14 and event13 in place of 82 and event20.
     */
    private void logDirectionsButtonClick() {

        final Bundle adms = new Bundle();
        adms.putString("prop6", "14");
        adms.putString("eVar6", "14");
        adms.putString("prop8", "MIP_business_detail_map");
        adms.putString("eVar8", "MIP_business_detail_map");

        if(m_business != null) {
            adms.putString("events", "event13," + LogUtil.getClickEvents(m_business));
        }
        Log.admsClick(this, adms);

        // log clicked events for YPCST
        final Bundle ypcst = new Bundle();
        ypcst.putString("linkType", "14");

        if(m_business != null) {
            ypcst.putParcelable("business", m_business);
        }
        Log.ypcstClick(this, ypcst);
    }

    /**
     * Logs closing the my book collections, and the removal when nothing is left selected.
     */
    private void logMyBookCollectionClose(final boolean remove) {

        // log clicked events for ADMS
        Bundle admsBundle = new Bundle();
        // The close code 517 is logged on both channels every time. Code 1774 is added on both
        // when remove is true, and only that 1774 YPCST bundle carries the business.
        admsBundle.putString("prop6", "517");
        admsBundle.putString("eVar6", "517");
        admsBundle.putString("prop8", m_businessMIPPageName);
        admsBundle.putString("eVar8", m_businessMIPPageName);

        Log.admsClick(this, admsBundle);

        if(remove) {
            admsBundle = new Bundle();
            admsBundle.putString("prop6", "1774");
            admsBundle.putString("eVar6", "1774");
            admsBundle.putString("prop8", m_businessMIPPageName);
            admsBundle.putString("eVar8", m_businessMIPPageName);

            Log.admsClick(this, admsBundle);
        }

        // log clicked events for YPCST
        Bundle ypcstBundle = new Bundle();
        ypcstBundle.putString("linkType", "517");
        Log.ypcstClick(this, ypcstBundle);

        if(remove) {
            ypcstBundle = new Bundle();
            ypcstBundle.putString("linkType", "1774");

            ypcstBundle.putParcelable("business", m_business);
            Log.ypcstClick(this, ypcstBundle);
        }
    }

}
