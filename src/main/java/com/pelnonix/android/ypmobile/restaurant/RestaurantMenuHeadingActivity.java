/*
 * Shows a restaurant's menu overview. onCreate parses the business JSON passed in the launching
 * intent. It fills a business card above the list and an attribution footer below it, then binds
 * the inner adapter to the business's menu. The list shows the menu's top items first and its
 * section headings after them, and tapping a heading opens RestaurantMenuItemActivity with that
 * heading's index and the raw menu JSON. The share button starts a background task for a short
 * link, and onTaskFinished stores the result on the business object that the share menu reads
 * later.
 */
package com.pelnonix.android.ypmobile.restaurant;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPActivity;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.common.BusinessDetails;
import com.pelnonix.android.ypmobile.common.CommonShareSupport;
import com.pelnonix.android.ypmobile.common.SyncDataDetails;
import com.pelnonix.android.ypmobile.common.UniversalClickListener;
import com.pelnonix.android.ypmobile.header_bar.HeaderBar_One_Line;
import com.pelnonix.android.ypmobile.syndication.Tasks;
import com.pelnonix.android.ypmobile.util.ContactAccessorSdk3_4;
import com.pelnonix.android.ypmobile.util.ImageLoader;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.ReviewStarFilter;
import com.pelnonix.android.ypmobile.util.TaskListener;
import com.pelnonix.android.ypmobile.util.ViewBackgroundTiler;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself listens for list taps, for share, attribution logo and video clicks, and for
 * the background task that returns the short share link.
 */
public class RestaurantMenuHeadingActivity extends YPActivity implements AdapterView.OnItemClickListener, View.OnClickListener, TaskListener
{
    private ListView m_menuList;
    private MenuOverviewListAdapter m_adapter;
    private HeaderBar_One_Line m_headerBar;
    private BusinessDetails m_business;
    private RestaurantMenu m_menu;
    private String m_listingId;
    private String m_ypId;
    private String m_transactionId;
    private String m_impressionId;
    private String m_contentProvider;
    /**
     * Kept so the anonymous share-menu listener can hand this activity to the share code.
     */
    private RestaurantMenuHeadingActivity m_activity;
    private ContactAccessorSdk3_4 m_contact;
    private YPCST ypcst;
    /**
     * Format template with two placeholders, both filled with the video ID when the video
     * thumbnail is tapped.
     */
    private String videoMP4Url = "http://videos.example/videos/%s/%s_270.mp4";
    /**
     * Created only when the business has a video, which is why onDestroy checks it for null.
     */
    private ImageLoader imageLoader;
    
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    
        m_activity = this;
        // The listing and YP ids are forwarded to the heading screen, and together with the
        // impression id and content provider they fill the listing info sent when the video is
        // tapped.
        m_listingId = this.getIntent().getStringExtra("listingId");
        m_ypId = this.getIntent().getStringExtra("ypId");
        m_transactionId = this.getIntent().getStringExtra("transactionId");
        m_impressionId = this.getIntent().getStringExtra("impressionId");
        m_contentProvider = this.getIntent().getStringExtra("content_provider");

        setContentView(R.layout.restaurant_menu_list);

        String headerText = "Menu";
        m_headerBar = new HeaderBar_One_Line(this, headerText);
        m_contact = new ContactAccessorSdk3_4(m_activity);

        // If the business extra is not valid JSON the activity finishes before any view is filled,
        // so everything below can rely on m_business being set.
        try
        {
            m_business = BusinessDetails.createBusinessObject(new JSONObject(this.getIntent().getStringExtra("business")));
        }
        catch (JSONException jse)
        {
            finish();
            return;
        }
    
        m_menu = m_business.getMenu();
        m_adapter = new MenuOverviewListAdapter(this);

        m_menuList = (ListView) findViewById(R.id.restaurant_menu_list_view);

        LayoutInflater inf = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View headerView = inf.inflate(R.layout.restaurant_menu_card, null);

        // The business card is added as a list header, so it scrolls with the menu and shifts
        // every list position by one, which onItemClick has to undo.
        m_menuList.addHeaderView(headerView);
        View footerView = inf.inflate(R.layout.restaurant_menu_attribution, null);
        m_menuList.addFooterView(footerView);
        m_menuList.setAdapter(m_adapter);
        m_menuList.setClickable(true);
        m_menuList.setOnItemClickListener(this);
        
        TextView tv ;
        ImageView imageView ;
        Integer i;
        int vis;
        
        tv = (TextView)findViewById(R.id.mip_card_attribution_txt);
        imageView = (ImageView)findViewById(R.id.mip_card_attribution_logo);
        
        // The content provider is used as a drawable resource id for the attribution logo, and
        // when it is null the logo and its text are both hidden.
        i = m_business.getContentProvider();
        
        vis = (i != null) ? View.VISIBLE : View.GONE;
        tv.setVisibility(vis);
        imageView.setVisibility(vis);
        
        if (i != null)
        {
            imageView.setImageResource(i);
        }
        else
        {
            imageView.setImageDrawable(null);
        }
        
        tv = (TextView) findViewById(R.id.mip_card_name);
        tv.setText(m_business.getName());
        
        tv = (TextView) findViewById(R.id.mip_card_distance);
        double distance = m_business.getDistance();
        // Always exactly one fractional digit in the device locale, so 3 becomes "3.0 mi" and 0.46
        // becomes "0.5 mi".
        NumberFormat numFmt = NumberFormat.getInstance();
        numFmt.setMinimumIntegerDigits(1);
        numFmt.setMinimumFractionDigits(1);
        numFmt.setMaximumFractionDigits(1);
        tv.setText(numFmt.format(distance) + " mi"); 
        
        tv = (TextView) findViewById(R.id.mip_card_address);
    
        // The address is hidden when the location is assumed or the address is omitted, and also
        // when buildAddrSB returns an empty string.
        if (m_business.hasAssumedGeo() || m_business.isOmitAddress())
        {
            tv.setVisibility(View.GONE);
        }
        else
        {
            String addressString = buildAddrSB();
            if (addressString.length() == 0)
            {
                tv.setVisibility(View.GONE);
            }
            else
            {
                tv.setText(addressString);
                tv.setVisibility(View.VISIBLE);
            }
        }	
        
        
     // === Video
        
	  	  View video = findViewById(R.id.mip_card_video_container);
	  	  // The listener is attached before checking for a video, and the container is hidden
	  	  // below when there is none.
	  	  video.setOnClickListener(this);
	  	  
	  	  // A NullPointerException from any of the video lookups, such as missing video details,
	  	  // hides the container instead of ending the activity.
	  	  try {
		  	  if(m_business.hasVideo()){
					View videoLayout = findViewById(R.id.mip_card_video_container);
					videoLayout.setVisibility(View.VISIBLE);
					ImageView imageView1 = (ImageView) findViewById(R.id.mip_card_video_image);            
					imageLoader=new ImageLoader(getApplicationContext());
		            imageLoader.DisplayImage(m_business.getVideoDetails().getImageUrl(), this, imageView1);
		  	  }
		  	  else{
		  		video.setVisibility(View.GONE);
		  	  }
	  	  }catch (NullPointerException e) {
	  		video.setVisibility(View.GONE);
			}
        
        
        

        ImageView ratingStars = (ImageView) findViewById(R.id.mip_card_stars);

        TextView numReviews = (TextView) findViewById(R.id.mip_card_num_reviews);
        final View reviewLayout = findViewById(R.id.mip_card_review_container);

        // The review count row appears only for a rateable business with at least one rating, but
        // the stars are filled for every rateable business whatever the count.
        if (m_business.isRateable())
        {
            int ratingCount = m_business.getRatingCount();

            if (ratingCount > 0)
            {            
                reviewLayout.setVisibility(View.VISIBLE);
                
                numReviews.setText(" (" + ratingCount + ")");
            }
            else
            {
                reviewLayout.setVisibility(View.GONE);
            }

            ReviewStarFilter.fillRatingStar(ratingStars, m_business.getAverageRating());
        }
        
        else
        {
            reviewLayout.setVisibility(View.GONE);
        }
        
        final LinearLayout priceContainer = (LinearLayout) findViewById(R.id.mip_card_price_container);
        tv = (TextView) findViewById(R.id.mip_card_price);
        String priceRange = m_business.getRestaurantPriceRange$();

        if ((priceRange != null) &&
            (priceRange.length() > 0))
        {
            tv.setText(priceRange);
            priceContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            priceContainer.setVisibility(View.GONE);
        }
        
        tv = (TextView) findViewById(R.id.mip_card_tel);
        String phoneStr = m_business.getPhone();

        // "555-123-4567" matches the dashed pattern and "5551234567" has length 10, and both
        // become "(555) 123-4567". An empty phone hides the view, and a null phone throws, which
        // the catch also turns into hiding the view.
        try
        {
            if (phoneStr.length() > 0)
            {
                if (phoneStr.matches("\\d{3}-\\d{3}-\\d{4}"))
                {
                    tv.setText(String.format("(%1$s) %2$s-%3$s",
                            phoneStr.substring(0, 3),
                            phoneStr.substring(4, 7),
                            phoneStr.substring(8)));
                }
                else if (phoneStr.length() == 10)
                {
                    tv.setText(String.format("(%1$s) %2$s-%3$s",
                            phoneStr.substring(0, 3),
                            phoneStr.substring(3, 6),
                            phoneStr.substring(6)));
                }
            }
            else
            {
                tv.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            tv.setVisibility(View.GONE);
        }

        tv = (TextView) findViewById(R.id.mip_card_type);
        String default_category = m_business.getHeadingText();

        if ((default_category != null) && (default_category.length() > 0))
        {
            tv.setText(default_category);
            tv.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE rather than GONE, so the empty category still takes up its space in the
            // card layout.
            tv.setVisibility(View.INVISIBLE);
        }
        
        // One shared listener handles save, call, map and directions, and each of those buttons
        // also carries the business as its tag.
        UniversalClickListener clicker = new UniversalClickListener(m_activity, m_business, 1);	  
        
        View swipeView = findViewById(R.id.mip_card_action_bar);
			            
        ViewBackgroundTiler.addRepeatedBackground(m_activity, R.drawable.swipe_background,swipeView);
        
        View save = swipeView.findViewById(R.id.swipe_item_save);
        save.setVisibility(View.VISIBLE);
        save.setClickable(true);
        save.setOnClickListener(clicker);
        save.setTag(m_business);
        // Save is disabled and labelled "Saved" only when the business is already a favourite and
        // either has no phone or already exists as a contact. In every other case it stays enabled
        // as "Save".
        if ((RecordKeeper.getInstance().isFavorite(m_business)) &&
                ((m_business.getPhone().length() == 0) || (m_contact.doesContactExist(m_business))))
            {
                save.setEnabled(false);
                Button b = (Button)swipeView.findViewById(R.id.swipe_item_save);
                if (b!=null)
                    b.setText("Saved");
            }
            else
            {
                save.setEnabled(true);
                Button b = (Button)swipeView.findViewById(R.id.swipe_item_save);
                if (b!=null)
                    b.setText("Save");
            }
        
        View share = swipeView.findViewById(R.id.swipe_item_share);  
        share.setFocusable(false);
        share.setClickable(true);
        // Share is routed to this activity's onClick, not the shared listener, so the short-link
        // request can be started first.
        share.setOnClickListener(this);
        share.setVisibility(View.VISIBLE);
        share.setTag(m_business);

        View info = swipeView.findViewById(R.id.swipe_item_info);
        info.setVisibility(View.GONE);

        View delete_block = swipeView.findViewById(R.id.swipe_item_delete_block);
        delete_block.setVisibility(View.GONE);

        View call = swipeView.findViewById(R.id.swipe_item_call);

        if (m_business.isOmitPhone() == false)
        {
            call.setFocusable(true);
            call.setClickable(true);
            call.setOnClickListener(clicker);
            call.setTag(m_business);
        }
        else
        {
            call.setVisibility(View.GONE);
        }

        View showInMap = swipeView.findViewById(R.id.swipe_item_map);

        // The map button is hidden when the location is assumed, when the street address is empty,
        // or when either coordinate equals 361.
        if (m_business.hasAssumedGeo() ||
            (m_business.getAddress().length() <= 0) ||
            (m_business.getLatitude() == 361) ||
            (m_business.getLongitude() == 361))
        {
            showInMap.setVisibility(View.GONE);
        }
        else
        {
            showInMap.setFocusable(false);
            showInMap.setClickable(true);
            showInMap.setOnClickListener(clicker);
            showInMap.setVisibility(View.VISIBLE);
            showInMap.setTag(m_business);
        }

        View Directions = swipeView.findViewById(R.id.swipe_item_directions);

        // Directions need a location that is not assumed and a non-empty city, state, street
        // address and zip.
        if (m_business.hasAssumedGeo() ||
            (m_business.getCity().length() <= 0) ||
            (m_business.getState().length() <= 0) ||
            (m_business.getAddress().length() <= 0) ||
            (m_business.getZip().length() <= 0))
        {
            Directions.setVisibility(View.GONE);
        }
        else
        {
            Directions.setFocusable(false);
            Directions.setClickable(true);
            Directions.setOnClickListener(clicker);
            Directions.setVisibility(View.VISIBLE);
            Directions.setTag(m_business);
        }
        
        ImageView attributionlogo = (ImageView) findViewById(R.id.restaurant_menu_attribution_image);
        attributionlogo.setOnClickListener(this);
        
        ypcst = new YPCST();
        // Request and page-name pairs sent once per creation, after the card is built.
        ypcst.sendRequest("658");
        
        String omnitureMap[][] = new String[][] {{"pageName", "menu_page"},{"eVar17", "menu_page"}};

        YPApplication.getApplication().getOmniLogger().track(omnitureMap);
    }

    /**
     * Treats two lists as one sequence: positions below the number of top items are top items, and
     * the rest are headings. With 3 top items and 2 headings, the count is 5 and position 4 maps
     * to heading 1.
     */
    public class MenuOverviewListAdapter extends BaseAdapter
    {
        private Context m_context = null;

        public MenuOverviewListAdapter(Context context)
        {
            m_context = context;
        }

        public int getCount()
        {
            return (m_menu.m_topMenuItems.size() +
                    m_menu.m_menuHeaders.size());
        }

        public Object getItem(int position)
        {
            if (position >= m_menu.m_topMenuItems.size())
            {
                return(m_menu.m_menuHeaders.get(position - m_menu.m_topMenuItems.size()));
            }
            else
            {
                return(m_menu.m_topMenuItems.get(position));
            }
        }

        public long getItemId(int position)
        {
            return(position);
        }

        /**
         * Top items use the item layout with title, first price and description, and headings use
         * the section layout with only a title.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewGroup vg = (ViewGroup)convertView;
            View itemView;

            if (vg == null)
            {
                LayoutInflater inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (position >= m_menu.m_topMenuItems.size())
                {
                    vg = (ViewGroup)inflater.inflate(R.layout.restaurant_menu_section_item, null);
                }
                else
                {
                    vg = (ViewGroup)inflater.inflate(R.layout.restaurant_menu_item, null);
                }
            }
            else
            {
                if (position >= m_menu.m_topMenuItems.size())
                {
                    if (vg.getId() != R.layout.restaurant_menu_section_item)
                    {
                        LayoutInflater inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        vg = (ViewGroup)inflater.inflate(R.layout.restaurant_menu_section_item, null);
                    }
                }
                else
                {
                    if (vg.getId() != R.layout.restaurant_menu_item)
                    {
                        LayoutInflater inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        vg = (ViewGroup)inflater.inflate(R.layout.restaurant_menu_item, null);
                    }
                }
            }

            itemView = vg;

            if (position >= m_menu.m_topMenuItems.size())
            {
                RestaurantMenu.MenuHeader menuHeading = m_menu.m_menuHeaders.get(position - m_menu.m_topMenuItems.size());
                TextView title = (TextView)itemView.findViewById(R.id.restaurant_menu_section_item_title);

                title.setText(menuHeading.m_title);
                title.setVisibility(View.VISIBLE);
            }
            else
            {
                RestaurantMenu.MenuItem item = m_menu.m_topMenuItems.get(position);
                TextView title = (TextView)itemView.findViewById(R.id.restaurant_menu_item_title);

                title.setText(item.m_title);
                title.setVisibility(View.VISIBLE);

                TextView price = (TextView)itemView.findViewById(R.id.restaurant_menu_item_price);

                // Only the first price record is shown, and only when its amount is above zero.
                // Every branch sets visibility explicitly, so a reused row never keeps an earlier
                // row's price or description.
                if (item.m_prices.size() > 0)
                {
                    RestaurantMenu.MenuItemPrice priceRecord = item.m_prices.get(0);

                    if (priceRecord.m_price > 0.00)
                    {
                        price.setText(priceRecord.m_priceStr);
                        price.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        price.setVisibility(View.GONE);
                    }
                }
                else
                {
                    price.setVisibility(View.GONE);
                }

                TextView desc = (TextView)itemView.findViewById(R.id.restaurant_menu_item_desc);

                if ((item.m_desc != null) && (item.m_desc.length() > 0))
                {
                    desc.setText(item.m_desc);
                    desc.setVisibility(View.VISIBLE);
                }
                else
                {
                    desc.setVisibility(View.GONE);
                }
            }

            return(itemView);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Position 0 is the card header, hence the minus one. With 3 top items and 2 headings,
        // positions 1 to 3 are items and are ignored, positions 4 and 5 open headings 0 and 1, and
        // the footer at 6 fails the second test.
        if (((position - 1) >= m_menu.m_topMenuItems.size()) &&
             ((position - m_menu.m_topMenuItems.size() - 1) < m_menu.m_menuHeaders.size()))
        {
            Intent i = new Intent(this, RestaurantMenuItemActivity.class);
            i.putExtra("listingId", m_listingId).putExtra("ypId", m_ypId);
            i.putExtra("headingIndex", position - m_menu.m_topMenuItems.size() - 1);
            // The whole raw menu JSON is passed on, and the item screen parses it again and picks
            // the heading by index.
            i.putExtra("menu", m_menu.m_rawJSON.toString());

            startActivity(i);
        }
    }

    /**
     * With street "12 Main St", city "Springfield", state "IL", zip "62701" and no video, the
     * result is "12 Main St, Springfield, IL 62701". Any exception yields an empty string.
     */
    private String buildAddrSB()
    {
        try
        {
            StringBuilder addressSB = new StringBuilder();
            String streetAddress = m_business.getAddress();
            String city = m_business.getCity();
            String state = m_business.getState();
            String zip   = m_business.getZip();
    
            if ((city.length() == 0) &&
                (state.length() == 0))
            {
                // When both city and state are empty, this placeholder is used whatever the street
                // address holds.
                addressSB.append("Serving nearby areas");
            }
            else
            {
                if (streetAddress.length() > 0)
                {
                    // With a video, the line breaks after the street, so the address takes two
                    // lines on the card.
                    if (m_business.hasVideo()){
                    	addressSB.append(streetAddress).append(",").append(" \n");
                    }
                    else{
                    addressSB.append(streetAddress).append(",").append(" ");
                    }
                }
                else
                {
                    // A city or state without a street yields an empty string, which makes
                    // onCreate hide the address view.
                    return("");
                }
    
                if (city.length() > 0)
                {
                    addressSB.append(city).append(", ");
                }
    
                if (state.length() > 0)
                {
                    addressSB.append(state);
                }
    
                if (zip.length() > 0)
                {
                    addressSB.append(" ").append(zip);
                }
            }
    
            return(addressSB.toString());
        }
        catch (Exception e)
        {
            return("");
        }
    }
    
    private void openShareMenu(View view)
    {
        // A short link is requested only while none is known. The long URL comes from
        // constructBusinessShareUrl, falling back to the trimmed YP website, and if both are empty
        // no request is made.
        if(m_business.getShortWebsite().length()==0){
            String url = m_business.constructBusinessShareUrl(this);
            if(url.length()==0)
                url = m_business.getYPWebsite().trim();
            if(url.length()>0)
            {
                Bundle data = new Bundle();
                data.putString("long_url", url);
                Tasks.execute(12, data, this);
            }
        }
         
        CommonShareSupport.showCommonShareMenu(this, new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Each share-option view carries an Integer tag that names the chosen option.
                int viewId = ((Integer)v.getTag()).intValue();
                SyncDataDetails data = m_business;
                // If the short link still has not arrived, the listener waits 2 seconds on the
                // calling thread before sharing, and the share goes ahead either way.
                if(data.getShortWebsite().length()==0)
                {
                    // give the short url request time to finish
                    try
                    {
                        Thread.sleep(2000);
                    }
                    catch (Exception e)
                    {
    
                    }
                }
                CommonShareSupport.onSharedMenuSelected(viewId, data, m_activity, ypcst);
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.swipe_item_share:
                openShareMenu(v);
                break;
            case R.id.restaurant_menu_attribution_image:
                // Opens the attribution web page in whatever app handles the view intent.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://singleplatform.com"));
                startActivity(intent); 
                break;
			case R.id.mip_card_video_container:
				String[][] omniExtras = new String[][] {{"prop6", "40"},{"prop8", "menu_page"},{"eVar6", "40"},{"eVar8", "menu_page"}};
				// The ad click, with the listing details captured in onCreate, is sent before the
				// video is launched.
				YPCST.Listing listingInfo = new YPCST.Listing();
				listingInfo.impressionId = m_impressionId;
				listingInfo.listingId = m_listingId;
				listingInfo.ypId = m_ypId;
				listingInfo.contentProvider = m_contentProvider;
				ypcst.sendAdClick("40", listingInfo);

				String videoUrl = String.format(videoMP4Url,m_business.getVideoDetails().getVideoID(),m_business.getVideoDetails().getVideoID()); 
				Intent videoIntent= new Intent(Intent.ACTION_VIEW);  
				videoIntent.setDataAndType(Uri.parse(videoUrl), "video/*"); 
	            startActivity(videoIntent); 
 
			break;
        }

    }

    @Override
    public void onTaskError(int taskId, Bundle taskData)
    {
    }

    @Override
    public void onTaskFinished(int taskId, Bundle taskData)
    {
        try
        {
            // The finished task's location_header value is handed to the business as its short
            // link, and any failure is ignored, leaving the short link unset.
            String url = taskData.getString("location_header");
            m_business.parseShortUrl(url);
        }
        catch(Exception e)
        {
            
        }
        
    }
    
    /**
     * The image loader is released only if it was created for a video thumbnail.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (imageLoader != null)
        {
            imageLoader.cleanup();
            imageLoader.stopThread();
        }
    }
    


}
