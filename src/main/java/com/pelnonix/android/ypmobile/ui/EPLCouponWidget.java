/*
 * Layout that shows one coupon deal near a location for a category the user chooses. The chosen
 * category index is saved in RecordKeeper under EPLCOUPON_KEY; until one exists an intro view is
 * shown. A long press opens a single-choice dialog whose selection saves the index and starts a
 * fetch. setLocation and doSearch start getListingsByCoupon requests whose responses pass through
 * onHTTPresponse to __processResults, which parses the first business and coupon and posts one of
 * the show methods to the handler. A tap reports the current business and category to the
 * EPLCouponWidgetCallback, and cleanup cancels a pending fetch.
 */
package com.pelnonix.android.ypmobile.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPM;
import com.pelnonix.android.ypmobile.YPMHost;
import com.pelnonix.android.ypmobile.common.BusinessDetails;
import com.pelnonix.android.ypmobile.common.CouponDetails;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.syndication.Syndication;
import com.pelnonix.android.ypmobile.syndication.SyndicationCallback;
import com.pelnonix.android.ypmobile.syndication.SyndicationRequest;
import com.pelnonix.android.ypmobile.syndication.SyndicationResponse;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.ViewBackgroundTiler;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//=====================
public class EPLCouponWidget extends LinearLayout implements android.content.DialogInterface.OnClickListener,
                                                             SyndicationCallback, View.OnClickListener,
                                                             View.OnLongClickListener
{
    private EPLCouponWidgetCallback m_callback;
    /**
     * Sort key reused for category changes and location updates; it starts as "distance" and is
     * replaced by each doSearch call.
     */
    private String m_lastSort;
    private String[] m_couponCategories;
    /**
     * Index into m_couponCategories, or -1 when the user has never picked a category.
     */
    private int m_currentCategoryIndex;
    /**
     * Category text sent to the search; null is passed instead of the "All" entry.
     */
    private String m_currentCategoryLabel;

    private CouponDetails m_coupon;
    private BusinessDetails m_business;
    
    private Syndication m_syndication;
    /**
     * Latest fetch, kept so that a newer search or cleanup can cancel it.
     */
    private SyndicationRequest m_fetchTask;
    
    /**
     * Created in __init, so posted runnables run on the thread that constructed the widget, where
     * its views may be touched.
     */
    private Handler m_handler;
    private LayoutInflater m_inflater;
    
    private View m_itemView;
    private View m_introView;
    private View m_couponLoadingView;
    private ImageView m_couponChevron;
    private TextView m_couponName;
    private TextView m_couponBusiness;
    
    private YPLocation m_location;
    
    public static final String EPLCOUPON_KEY = "EPLCOUPON_KEY";
    /**
     * Request ID matched in onHTTPresponse; responses with any other ID are ignored.
     */
    private static final int SEARCH_ID = 1;
    
    //---------------
    public EPLCouponWidget(Context inContext)
    {
        super(inContext);
        m_lastSort = "distance";
        m_currentCategoryIndex = -1;
        m_currentCategoryLabel = null;
        
        __init();
    }

    //---------------
    public EPLCouponWidget(Context inContext, AttributeSet inAttrs)
    {
        super(inContext, inAttrs);
        m_lastSort = "distance";
        m_currentCategoryIndex = -1;
        m_currentCategoryLabel = null;
        
        __init();
    }
    
    //---------------
    public void cleanup()
    {
        // Call when the widget is discarded, so that no fetch keeps running for it.
        __cancelTask(m_fetchTask);
        m_fetchTask = null;
    }
    
    //---------------
    private void __init()
    {
        m_handler = new Handler();
        // The order of this array defines the saved index, so reordering the resource changes
        // which category a saved index means.
        m_couponCategories = this.getResources().getStringArray(R.array.coupon_categories);
        m_syndication = new Syndication(getContext());
        
        m_coupon = null;
        m_business = null;
        
        m_inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewBackgroundTiler.addRepeatedBackground(getContext(), R.drawable.epl_item_bg, this);

        // The item view is inflated even when the intro is shown, because each show method later
        // swaps the intro for it.
        m_itemView  = m_inflater.inflate(R.layout.eplcoupon_item, null);
        m_couponName = (TextView)m_itemView.findViewById(R.id.eplcoupon_item_name);
        m_couponBusiness = (TextView)m_itemView.findViewById(R.id.eplcoupon_item_business_name);
        m_couponLoadingView = m_itemView.findViewById(R.id.eplcoupon_item_progress_container);
        m_couponChevron = (ImageView)m_itemView.findViewById(R.id.eplcoupon_item_chevron);
        
        // Restores the saved choice; the stored value must be a valid index into the array, or the
        // lookup below throws.
        m_currentCategoryIndex = RecordKeeper.getInstance().getInt(EPLCOUPON_KEY, -1);
        if (m_currentCategoryIndex != -1) {
            String category = m_couponCategories[m_currentCategoryIndex];
            // Exact, case-sensitive match; "All" maps to a null label.
            if (category.equals("All")) {
                m_currentCategoryLabel = null;
            }
            else {
                m_currentCategoryLabel = category;
            }
            
            addView(m_itemView);
        }
        else {
            m_introView = m_inflater.inflate(R.layout.eplcoupon_intro, null);
            addView(m_introView);
        }
        
        setOnClickListener(this);
        setOnLongClickListener(this);
    }
    
    //---------------
    public void setLocation(YPLocation inLocation)
    {
        m_location = inLocation;
        
        __cancelTask(m_fetchTask);
        
        // Any running fetch is cancelled even when no new search starts. With no category chosen,
        // doSearch starts no search.
        if (m_location != null) {
            doSearch(m_location, m_lastSort);
        }
    }
    
    //---------------
    public void doSearch(YPLocation inLocation, final String inSort)
    {
        // Nothing happens until a category is chosen, and the location and sort are not stored in
        // that case.
        if (m_currentCategoryIndex != -1) {
            m_location = inLocation;
            m_lastSort = inSort;
            
            // Both branches post to the handler so view changes happen on its thread. The fetch
            // branch reads m_location and m_lastSort when the runnable runs, not when it was
            // posted.
            if (m_location == null) {
                m_handler.post(new Runnable() {
                    public void run()
                    {
                        m_business = null;
                        m_coupon = null;
                        __showNoDealsView();
                    }
                });
            }
            else {
                m_handler.post(new Runnable() {
                    public void run()
                    {
                        __showFetchingDealsView();
                        // Cancels inside the runnable as well, since another fetch may have
                        // started between the post and this run.
                        __cancelTask(m_fetchTask);
                        m_fetchTask = SyndicationRequest.getListingsByCoupon(m_syndication, EPLCouponWidget.this, SEARCH_ID, 
                                                                             m_currentCategoryLabel, m_lastSort, 0, 1, 
                                                                             m_location);
                    }
                });
            }
        }
    }
    
    //---------------
    public void setCallback(EPLCouponWidgetCallback inCallback)
    {
        m_callback = inCallback;
    }
    
    //---------------
    private void __cancelTask(SyndicationRequest inTask)
    {
        // cancel(true) may interrupt a running task; null or finished tasks are left alone.
        if (inTask != null && inTask.getStatus() != AsyncTask.Status.FINISHED) {
            inTask.cancel(true);
        }
    }
    
    //---------------
    private void __processResults(SyndicationResponse inResponse)
    {
        // Clears the previous result first, so any failure below ends in the no-deals view.
        m_business = null;
        m_coupon = null;
        
        String responseString = null;
        // -1 marks a missing response and falls to the default case, which shows no deals.
        int responseCode = -1;
        
        if (inResponse != null) {
            responseString = inResponse.getResponseText();
            responseCode = inResponse.getStatusCode();
        }
        
        switch (responseCode) {
        // Only status 200 and 202 are parsed; any other status leaves both fields null.
        case HttpURLConnection.HTTP_OK:
        case HttpURLConnection.HTTP_ACCEPTED:
            try {
                JSONArray allBiz = null;
                JSONObject jsonResults = new JSONObject(responseString);
                allBiz = jsonResults.optJSONArray("businesses");
                // optJSONArray returns null when "businesses" is missing or not an array; the
                // length call then throws a NullPointerException, which is caught below. Only the
                // first business and its first coupon are kept.
                if (allBiz.length() > 0) {
                    m_business = new BusinessDetails(allBiz.getJSONObject(0));
                    // If building the coupon fails, m_business stays set but m_coupon is null, and
                    // the check below still picks the no-deals view.
                    m_coupon = new CouponDetails(m_business.getCoupon(0));
                }
            }
            catch (JSONException e) {
                ;
            }
            catch (NullPointerException e) {
                ;
            }
            break;
        default:
            break;
        }
        
        // Posted so that the view update runs on the handler's thread, whichever thread delivered
        // the response.
        m_handler.post(new Runnable() {
            public void run()
            {
                if (m_business != null && m_coupon != null) {
                    __showDealsView();
                }
                else {
                    __showNoDealsView();
                }
            }
        });
    }
    
    //---------------
    private void __showDealsView()
    {
        // The first show call replaces the intro with the item view; clearing m_introView makes
        // later calls skip this step.
        if (m_introView != null) {
            removeView(m_introView);
            m_introView = null;
            
            addView(m_itemView);
        }
        
        m_couponLoadingView.setVisibility(View.GONE);
        m_couponName.setVisibility(View.VISIBLE);
        m_couponBusiness.setVisibility(View.VISIBLE);
        m_couponChevron.setVisibility(View.VISIBLE);
        
        m_couponName.setText(m_coupon.getTitle());
        float distance = m_business.getDistance();
        // Distance is shown only when it is positive: 1.5 gives "Name (1.5 mi)", while 0 shows the
        // bare name.
        if (distance > 0.0f) {
            m_couponBusiness.setText(m_business.getName() + " (" + distance + " mi)");
        }
        else {
            m_couponBusiness.setText(m_business.getName());
        }
        m_couponBusiness.setMaxLines(1);
        
        YPMHost mgr = YPM.manager;
        
        String type = null;
        if (m_business != null) {
            type = m_business.getListingType();
        }
        
        // Listings of type "free" are not reported; for the others the coupon ID is passed in the
        // business-ID slot and the page name is null.
        if (mgr != null && m_coupon != null && type != null && !type.equals("free")) {
            mgr.getRequestLogger().submit(null, m_coupon.getCouponID(), null, m_business.getImpressionID(), 
                                          null, null, null);
        }
    }

    //---------------
    private void __showFetchingDealsView()
    {
        if (m_introView != null) {
            removeView(m_introView);
            m_introView = null;
            
            addView(m_itemView);
        }
        
        // While fetching, only the progress container is visible.
        m_couponLoadingView.setVisibility(View.VISIBLE);
        m_couponName.setVisibility(View.GONE);
        m_couponBusiness.setVisibility(View.GONE);
        m_couponChevron.setVisibility(View.GONE);
        
    }

    //---------------
    private void __showNoDealsView()
    {
        if (m_introView != null) {
            removeView(m_introView);
            m_introView = null;
            
            addView(m_itemView);
        }
        
        m_couponLoadingView.setVisibility(View.GONE);
        m_couponName.setVisibility(View.VISIBLE);
        m_couponBusiness.setVisibility(View.VISIBLE);
        
        // A null label means the "All" category, which has its own message; any other category
        // name is formatted into the message.
        if (m_currentCategoryLabel == null || m_currentCategoryLabel.equalsIgnoreCase("all")) {
            m_couponName.setText(this.getContext().getString(R.string.eplcoupon_none_all));
        }
        else {
            m_couponName.setText(String.format(this.getContext().getString(R.string.eplcoupon_none_format), 
                                               m_currentCategoryLabel));
        }
        // Two lines leave room for the longer explanatory subtext, where the deals view allows one
        // line for the business name.
        m_couponBusiness.setMaxLines(2);
        m_couponBusiness.setText(this.getContext().getString(R.string.eplcoupon_none_subtext));
    }
    
    //---------------
    private void __showSetupDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        
        builder.setTitle("Edit Hot Deals Categories");
        // Preselects the current index, and -1 leaves nothing checked; clicks go to
        // onClick(DialogInterface, int).
        builder.setSingleChoiceItems(m_couponCategories, m_currentCategoryIndex, this);
        builder.show();
     }
    
    //---------------
    public void onHTTPresponse(SyndicationResponse inResponse, int inRequestID)
    {
        switch (inRequestID) {
        case SEARCH_ID:
            __processResults(inResponse);
            break;
        default:
            break;
        }
    }
    
    //---------------
    public void onClick(View inView)
    {
        if (this.isHapticFeedbackEnabled()) {
            this.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        if (m_callback != null) {
            // With no category yet, reports index 0 and the first category name; m_business stays
            // null until a deal has loaded.
            if (m_currentCategoryIndex == -1) {
                m_callback.onEPLCouponPressed(m_business, 0, m_couponCategories[0]);
            }
            else {
                m_callback.onEPLCouponPressed(m_business, m_currentCategoryIndex, m_couponCategories[m_currentCategoryIndex]);
            }
        }
    }

    //---------------
    public boolean onLongClick(View inView)
    {
        if (this.isHapticFeedbackEnabled()) {
            this.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }

        __showSetupDialog();
        // Returning true consumes the long press, so it does not also count as a tap.
        return true;
    }

    //---------------
    public void onClick(DialogInterface inDialog, int inButton)
    {
        // inButton is the index of the tapped item; picking the current category only closes the
        // dialog.
        if (m_currentCategoryIndex == inButton) {
            inDialog.dismiss();
        }
        else {
            if (this.isHapticFeedbackEnabled()) {
                this.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
            // Shows the spinner before the new request, so stale deal text is hidden at once.
            __showFetchingDealsView();
            m_currentCategoryIndex = inButton;
            String category = m_couponCategories[m_currentCategoryIndex];
            if (category.equals("All")) {
                m_currentCategoryLabel = null;
            }
            else {
                m_currentCategoryLabel = category;
            }
            // Saved so that __init restores this category the next time the widget is built.
            RecordKeeper.getInstance().store(EPLCOUPON_KEY, m_currentCategoryIndex);

            __cancelTask(m_fetchTask);
            // m_location may still be null if no location has been set; it is passed on unchanged.
            m_fetchTask = SyndicationRequest.getListingsByCoupon(m_syndication, EPLCouponWidget.this, SEARCH_ID, 
                                                                 m_currentCategoryLabel, m_lastSort, 0, 1, 
                                                                 m_location);
            inDialog.dismiss();
        }
    }

}
