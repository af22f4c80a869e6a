/*
 * Lists the menu items under one heading of a restaurant menu. onCreate parses the menu JSON
 * passed by the heading screen again and picks the heading at the passed index. It titles the
 * header bar with that heading and binds the inner adapter to the heading's items, with an
 * attribution footer below. Tapping an item does nothing, and only the attribution logo responds
 * to clicks.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPActivity;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.header_bar.HeaderBar_One_Line;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import org.json.JSONException;

public class RestaurantMenuItemActivity extends YPActivity implements AdapterView.OnItemClickListener, View.OnClickListener
{
    private static String TAG = "com.pelnonix.android.ypmobile.restaurant.RestaurantMenuItemActivity";
    private ListView m_menuList;
    private MenuOverviewListAdapter m_adapter;
    private HeaderBar_One_Line m_headerBar;
    private RestaurantMenu m_menu;
    private RestaurantMenu.MenuHeader m_heading;
    private int m_headingIndex;
    private String m_listingId;
    private String m_ypId;
    private RestaurantMenuItemActivity m_activity;
	private YPCST ypcst;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        m_activity = this;

        m_listingId = this.getIntent().getStringExtra("listingId");
        m_ypId = this.getIntent().getStringExtra("ypId");
        // A missing index defaults to 0, the first heading.
        m_headingIndex = this.getIntent().getIntExtra("headingIndex", 0);

        // Invalid JSON or an index outside the heading list finishes the activity before the
        // layout is set, so the rest of onCreate can rely on m_heading.
        try
        {
            m_menu = new RestaurantMenu(this.getIntent().getStringExtra("menu"));
            m_heading = m_menu.m_menuHeaders.get(m_headingIndex);
        }
        catch (JSONException jse)
        {
            jse.printStackTrace();
            finish();
            return;
        }
        catch (IndexOutOfBoundsException abe)
        {
            abe.printStackTrace();
            finish();
            return;
        }

        setContentView(R.layout.restaurant_menu_list);

        m_headerBar = new HeaderBar_One_Line(this, m_heading.m_title);
        m_adapter = new MenuOverviewListAdapter(this);

        m_menuList = (ListView) findViewById(R.id.restaurant_menu_list_view);

        LayoutInflater inf = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inf.inflate(R.layout.restaurant_menu_attribution, null);
        // Only a footer is added and no header, so list positions equal adapter positions.
        m_menuList.addFooterView(view);
        m_menuList.setAdapter(m_adapter);
        m_menuList.setClickable(true);
        m_menuList.setOnItemClickListener(this);
        
        ImageView attributionlogo = (ImageView) findViewById(R.id.restaurant_menu_attribution_image);
        attributionlogo.setOnClickListener(this);
        
        ypcst = new YPCST();
        // Request and page-name pairs sent once per creation.
        ypcst.sendRequest("671");
        
        String omnitureMap[][] = new String[][] {{"pageName", "menu_selection"},{"eVar17", "menu_selection"}};

        YPApplication.getApplication().getOmniLogger().track(omnitureMap);
    }

    /**
     * Exposes the chosen heading's items in order, with position n being item n.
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
            return(m_heading.m_menuItems.size());
        }

        public Object getItem(int position)
        {
            return(m_heading.m_menuItems.get(position));
        }

        public long getItemId(int position)
        {
            return(position);
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View itemView = convertView;

            // There is only one row layout here, so any recycled view is reused as it is. Every
            // field's text and visibility is set again below so that earlier values do not linger.
            if (itemView == null)
            {
                LayoutInflater inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = inflater.inflate(R.layout.restaurant_menu_item, null);
            }

            RestaurantMenu.MenuItem item = m_heading.m_menuItems.get(position);
            TextView title = (TextView)itemView.findViewById(R.id.restaurant_menu_item_title);

            title.setText(item.m_title);
            title.setVisibility(View.VISIBLE);

            TextView price = (TextView)itemView.findViewById(R.id.restaurant_menu_item_price);

            // Only the first price record is shown, and only when its amount is above zero.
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

            return(itemView);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
    }

    @Override
    public void onClick(View v)
    {
     // The attribution logo opens the attribution web page in whatever app handles the view
     // intent.
     if(v.getId()==R.id.restaurant_menu_attribution_image)
     {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://singleplatform.com"));
            startActivity(intent); 
      }
    }

}
