/*
 * Screen where the user picks a sort order and either restaurant filters or a deals-only switch,
 * then returns them to the caller. onCreate reads the settings from the launching intent, builds
 * the header, sort toggles and cuisine spinner, then calls initControls to show either the
 * restaurant filter view or the deal checkbox. In restaurant mode the radius slider needs radius
 * details. If none were passed in, they are fetched with a task, either at once or after a
 * location arrives through onLocationObtained. The Done button packs the current choices into a
 * result intent and finishes.
 */
package com.pelnonix.android.ypmobile;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.header_bar.HeaderBarCallback;
import com.pelnonix.android.ypmobile.header_bar.HeaderBar_One_Line;
import com.pelnonix.android.ypmobile.restaurant.RestaurantCuisine;
import com.pelnonix.android.ypmobile.restaurant.RestaurantFilterView;
import com.pelnonix.android.ypmobile.restaurant.RestaurantFilterView.RestaurantFilterParcel;
import com.pelnonix.android.ypmobile.restaurant.RestaurantWizardActivity.RadiusDetails;
import com.pelnonix.android.ypmobile.syndication.Tasks;
import com.pelnonix.android.ypmobile.util.TaskListener;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.util.HashMap;

import org.json.JSONException;

public class SerpFilterActivity extends YPActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener, OnCheckedChangeListener, TaskListener
{
   /**
    * Extra keys shared with the caller: SORT_KEY, DEAL_FILTER_KEY and CUISINE_FILTER_KEY are read
    * from the launching intent and written back into the result intent, while IS_RESTAURANT_KEY is
    * only read.
    */
   public static final String SORT_KEY = "Sort";
   public static final String DEAL_FILTER_KEY = "IsDealOn";
   public static final String IS_RESTAURANT_KEY = "IsRestaurant";
   public static final String CUISINE_FILTER_KEY = "CuisineFilter";

   private HeaderBar_One_Line m_headerBar;
   private ToggleButton m_sortByBestBtn;
   private ToggleButton m_sortByDistanceBtn;
   private ToggleButton m_sortByNameBtn;
   private CheckBox m_dealSwitch;
   private RestaurantFilterView m_restaurantFilterView;
   private Spinner m_cuisineList;
   private ArrayAdapter<CharSequence> m_cuisineAdapter;
   /**
    * Starts as the code passed in the intent and is replaced on every spinner selection, so Done
    * sees the latest choice.
    */
   private String m_cuisineCode;

   /**
    * Holds "relevance", "distance" or "name" after a toggle tap; before that it holds the caller's
    * value, which must be non-null because setSortButtonsState calls equalsIgnoreCase on it.
    */
   private String m_sort;
   private boolean m_dealFlag;
   private boolean m_bIsRestaurant;
   private RadiusDetails m_restaurantRadiusDetails;
   /**
    * The filters received from the caller. Done compares the view's data against this, and
    * isCuisineCodeChanged rewrites its search fields in place.
    */
   private RestaurantFilterParcel m_restaurantFilterData;
   /**
    * True while a radius request is waiting for a location; onLocationObtained acts only while it
    * is set.
    */
   private boolean m_bPendingLocation;
   private YPApplication m_app = YPApplication.getApplication();
   /**
    * These let the first checkbox or spinner callback after setup pass without being tracked, so a
    * callback from initial state is not logged as a user tap.
    */
   private boolean m_isFirstTime = true;
   private boolean m_isFirstTimeRestaurant = true;
   private YPCST ypcst;



   @Override
   protected void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );
      setContentView( R.layout.serp_filter );

      // Header Bar
      m_headerBar = new HeaderBar_One_Line( this, "Filter / Sort" );
      // The Done callback always returns the sort. It adds restaurant filters only when they
      // differ from what came in, or adds the deal flag for non-restaurant searches, then returns
      // RESULT_OK.
      m_headerBar.setHeaderButton( "Done", new HeaderBarCallback()
      {
         @Override
         public void run()
         {
            Intent intent = new Intent();

            // put the sort method
            intent.putExtra( SORT_KEY, m_sort );

            if ( m_bIsRestaurant )
            {
               // Save the restaurant filters
               RestaurantFilterParcel resFilterData = m_restaurantFilterView.getData( true );
               boolean bRestaurantFilterChanged = false;
               // getData(true) is compared with the original parcel; only on a difference is the
               // data fetched again with false and the change recorded.
               if ( !resFilterData.equals( m_restaurantFilterData ) )
               {
                  resFilterData = m_restaurantFilterView.getData( false );
                  bRestaurantFilterChanged = true;
               }

               // Besides reporting a change, this call writes CUISINE_FILTER_KEY into the intent
               // and updates m_restaurantFilterData, so it must run before the parcel is added
               // below.
               if ( isCuisineCodeChanged( intent ) )
               {
                  bRestaurantFilterChanged = true;
               }
               if ( bRestaurantFilterChanged )
               {
                  // The parcel is added under its class name, the same key onCreate reads it from.
                  intent.putExtra( RestaurantFilterParcel.class.getName(), m_restaurantFilterData );
               }
            }
            else
            {
               // put the deal setting
               intent.putExtra( DEAL_FILTER_KEY, m_dealFlag );
            }

            setResult( RESULT_OK, intent );
            finish();
         }
      } );

      // Restyle the header bar button.
      Button btn = ( ( Button )findViewById( R.id.headerBtn ) );
      btn.setBackgroundResource( R.drawable.blue_action_button_selector );
      btn.setTextSize( 12.f );
      btn.setTypeface( null, Typeface.BOLD );
      DisplayMetrics dm = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics( dm );
      ( btn.getLayoutParams() ).width = ( int ) ( 72 * dm.density + 0.5f );

      m_sortByBestBtn = ( ToggleButton )findViewById( R.id.list_results_sortMatch );
      m_sortByBestBtn.setOnClickListener( this );

      m_sortByDistanceBtn = ( ToggleButton )findViewById( R.id.list_results_sortDistance );
      m_sortByDistanceBtn.setOnClickListener( this );

      m_sortByNameBtn = ( ToggleButton )findViewById( R.id.list_results_sortName );
      m_sortByNameBtn.setOnClickListener( this );

      m_restaurantFilterView = ( RestaurantFilterView )findViewById( R.id.restaurant_filter_view );

      // The spinner lists RestaurantCuisine's display names; onItemSelected maps the chosen name
      // back to a code.
      m_cuisineAdapter = new ArrayAdapter<CharSequence>( this,
         android.R.layout.simple_spinner_item,
         RestaurantCuisine.getXCuisines() );

      m_cuisineList = ( Spinner )findViewById( R.id.cuisine_dropdown );
      m_cuisineList.setOnItemSelectedListener( this );
      m_cuisineList.setAdapter( m_cuisineAdapter );
      m_cuisineAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );

      Intent intent = getIntent();
      // The sort buttons already exist at this point, so their state can be set as soon as the
      // sort is read.
      m_sort = intent.getStringExtra( SORT_KEY );
      setSortButtonsState();

      m_dealFlag = intent.getBooleanExtra( DEAL_FILTER_KEY, false );
      m_bIsRestaurant = intent.getBooleanExtra( IS_RESTAURANT_KEY, false );
      m_restaurantRadiusDetails = ( RadiusDetails ) intent.getParcelableExtra( RadiusDetails.class.getName() );
      m_restaurantFilterData = ( RestaurantFilterParcel ) intent.getParcelableExtra( RestaurantFilterParcel.class.getName() );

      m_cuisineCode = intent.getStringExtra( CUISINE_FILTER_KEY );
      // A missing or empty code leaves the spinner at its default position.
      if ( m_cuisineCode != null && m_cuisineCode.length() > 0 )
      {
         int pos;

         // The heading text, when present, picks the entry by search term; otherwise the cuisine
         // code picks it.
         if ( m_restaurantFilterData == null || m_restaurantFilterData.m_strHeadingText == null )
         {
            pos = RestaurantCuisine.getCuisineXIndex( m_cuisineCode );
         }
         else
         {
            pos = RestaurantCuisine.getCuisineXIndexBySearchTerm( m_restaurantFilterData.m_strHeadingText );

         }
         // Only a non-negative index is applied; false selects the item without animation.
         if ( pos >= 0 )
         {
            m_cuisineList.setSelection( pos, false );
         }

      }

      // Runs after all extras are read, because it branches on m_bIsRestaurant, the radius details
      // and the filter parcel.
      initControls();

      // OmniTrack the analytics stats
      HashMap<String, String> pageSpecifics = new HashMap<String, String>();
      pageSpecifics.put("pageName", "search_results_filter");
      pageSpecifics.put("eVar17", "search_results_filter");
      m_app.getOmniLogger().track(pageSpecifics);

      //YPCST Request
      ypcst = new YPCST();
      ypcst.sendRequest("654");

   }

   @Override
   protected void onDestroy()
   {
      // releases any resources from being held by the header bar
      m_headerBar.cleanup();

      // The header bar is cleaned up before the base class tears the activity down.
      super.onDestroy();
   }

   /**
    * Clears all three toggles, then checks the one matching m_sort, ignoring case; an unrecognised
    * value leaves all three unchecked. This also undoes a toggle's own uncheck when the user taps
    * the button that is already selected.
    */
   private void setSortButtonsState()
   {
      m_sortByBestBtn.setChecked( false );
      m_sortByDistanceBtn.setChecked( false );
      m_sortByNameBtn.setChecked( false );

      if ( m_sort.equalsIgnoreCase( "relevance" ) )
      {
         m_sortByBestBtn.setChecked( true );
      }
      else if ( m_sort.equalsIgnoreCase( "distance" ) )
      {
         m_sortByDistanceBtn.setChecked( true );
      }
      else if ( m_sort.equalsIgnoreCase( "name" ) )
      {
         m_sortByNameBtn.setChecked( true );
      }
   }

   /**
    * Reads the old search term from the first non-null of heading text or category, else from the
    * search term. If that term is null or maps to a different cuisine index than m_cuisineCode, it
    * stores the code in the intent, writes the code's search term back into the same field it read
    * from, and returns true. Requires m_restaurantFilterData to be non-null, which initControls
    * ensures in restaurant mode.
    */
   private boolean isCuisineCodeChanged( Intent intent )
   {
      boolean bRetVal = false;
      String strOldSearchTerm;

      if ( m_restaurantFilterData.m_strHeadingText != null )
      {
         strOldSearchTerm = m_restaurantFilterData.m_strHeadingText;
      }
      else if ( m_restaurantFilterData.m_strCategory != null )
      {
         strOldSearchTerm = m_restaurantFilterData.m_strCategory;
      }
      else if (m_restaurantFilterData.m_nCouponFlag > 0)
      {
         strOldSearchTerm = m_restaurantFilterData.m_strSearchTerm;
      }
      else
      {
         strOldSearchTerm = m_restaurantFilterData.m_strSearchTerm;
      }

      // Comparing indexes rather than strings treats two terms as equal whenever they map to the
      // same spinner entry.
      if ( strOldSearchTerm == null
         || ( RestaurantCuisine.getCuisineXIndexBySearchTerm( strOldSearchTerm ) != RestaurantCuisine.getCuisineXIndex( m_cuisineCode ) ) )
      {
         intent.putExtra( CUISINE_FILTER_KEY, m_cuisineCode );
         String strSearchTerm = RestaurantCuisine.getSearchTermByCuisineCode( m_cuisineCode );

         if ( m_restaurantFilterData.m_strHeadingText != null )
         {
            m_restaurantFilterData.m_strHeadingText = strSearchTerm;
         }
         else if ( m_restaurantFilterData.m_strCategory != null )
         {
            m_restaurantFilterData.m_strCategory = strSearchTerm;
         }
         else if (m_restaurantFilterData.m_nCouponFlag > 0)
         {
            // Writing a cuisine into a coupon search clears the coupon flag and stores the term as
            // a plain search term.
            m_restaurantFilterData.m_nCouponFlag = 0;
            m_restaurantFilterData.m_strSearchTerm = strSearchTerm;
         }
         else
         {
            m_restaurantFilterData.m_strSearchTerm = strSearchTerm;
         }

         bRetVal = true;
      }

      return bRetVal;
   }

   /**
    * Restaurant mode sets up the slider and the filter view, while other searches hide the
    * restaurant view and cuisine cover and show the deal checkbox.
    */
   private void initControls()
   {
      if ( m_bIsRestaurant )
      {
         if ( m_restaurantRadiusDetails == null )
         {
            // No radius details passed in; request them for the current location
            YPApplication app = ( YPApplication ) getApplication();
            YPLocation ypLocation = app.getYPLocation();
            // With no location yet the request is deferred; onLocationObtained sends it once a
            // location arrives.
            if ( ypLocation == null )
            {
               m_bPendingLocation = true;
            }
            else
            {
               executeRadiusRequest( ypLocation );
            }
         }
         else
         {
            m_restaurantFilterView.setSliderData( m_restaurantRadiusDetails );
         }

         // A fresh parcel guarantees non-null filter data for the Done path; a positive coupon
         // flag on a passed parcel turns the deal flag on.
         if ( m_restaurantFilterData == null )
         {
            m_restaurantFilterData = new RestaurantFilterParcel();
         }
         else if (m_restaurantFilterData.m_nCouponFlag > 0)
         {
            m_dealFlag = true;
            m_restaurantFilterData.setDealFlag(m_dealFlag);
         }

         m_restaurantFilterView.setData( m_restaurantFilterData );
      }
      else
      {
         // Hide restaurant filter element, show deals toggle
         m_restaurantFilterView.setVisibility( View.GONE );
         findViewById(R.id.cuisine_filter_cover).setVisibility(View.GONE);
         findViewById(R.id.business_deal_cover).setVisibility(View.VISIBLE);

         m_dealSwitch = (CheckBox)findViewById(R.id.deal_toggle);
         m_dealSwitch.setOnCheckedChangeListener(this);
         // The listener is attached before setChecked, so any change from the initial state
         // reaches onCheckedChanged and is absorbed by m_isFirstTime.
         m_dealSwitch.setChecked(m_dealFlag);
      }
   }

   @Override
   public void onItemSelected( AdapterView<?> parent, View view, int pos, long id )
   {
      String strCuisineName = parent.getItemAtPosition( pos ).toString();
      // Maps the displayed name back to a cuisine code, which Done and isCuisineCodeChanged read
      // later.
      m_cuisineCode = RestaurantCuisine.getCodeByName( strCuisineName );

      // The first selection callback, normally the spinner's initial selection, only clears the
      // flag; later ones are tracked with tap id 1840.
      if ( !m_isFirstTimeRestaurant )
      {
         HashMap<String, String> pageSpecifics = new HashMap<String, String>();
         pageSpecifics.put("prop6", "1840");
         pageSpecifics.put("eVar6", "1840");
         pageSpecifics.put("prop8", "search_results_filter");
         pageSpecifics.put("eVar8", "search_results_filter");
         m_app.getOmniLogger().track(pageSpecifics);

         //YPCST Request
         ypcst.sendLinkClick("1840");
      }
      else
      {
         m_isFirstTimeRestaurant = false;
      }

      if ( m_bIsRestaurant )
      {
         // In restaurant mode the filter view is told the new cuisine's search term right away.
         m_restaurantFilterView.setRestaurantType( RestaurantCuisine.getSearchTermByCuisineCode( m_cuisineCode ) );
      }

   }

   @Override
   public void onNothingSelected( AdapterView<?> arg0 )
   {

   }

   @Override
   public void onClick( View view )
   {
      // Each sort button sets m_sort and then refreshes all three toggles so exactly one stays
      // checked.
      int id = view.getId();
      switch ( id )
      {
         case R.id.list_results_sortMatch:
            m_sort = "relevance";
            setSortButtonsState();
            break;

         case R.id.list_results_sortDistance:
            m_sort = "distance";
            setSortButtonsState();
            break;

         case R.id.list_results_sortName:
            m_sort = "name";
            setSortButtonsState();
            break;
      }
   }

   @Override
   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      String tapId;
      HashMap<String, String> pageSpecifics = new HashMap<String, String>();

      // Each state picks its own tap id and updates m_dealFlag, which Done returns for
      // non-restaurant searches.
      if (isChecked) {
         tapId = "1638";
         m_dealFlag = true;
      } else {
         tapId = "1639";
         m_dealFlag = false;
      }

      // The deal flag is updated even on the untracked first callback; only the logging is
      // skipped.
      if (!m_isFirstTime) {
         pageSpecifics.put("prop6", tapId);
         pageSpecifics.put("eVar6", tapId);
         pageSpecifics.put("prop8", "search_results_filter");
         pageSpecifics.put("eVar8", "search_results_filter");
         m_app.getOmniLogger().track(pageSpecifics);

         //YPCST Request
         ypcst.sendLinkClick(tapId);

      } else {
         m_isFirstTime = false;
      }
   }

   private void executeRadiusRequest( YPLocation ypLocation )
   {
      Bundle data = new Bundle();
      // When both getSource() and getYPAccuracy() return 1, the address string is sent; otherwise
      // latitude and longitude are sent.
      if ( ypLocation.getSource() == 1 && ypLocation.getYPAccuracy() == 1 )
      {
         data.putString( "location", ypLocation.getAddress() );
      }
      else
      {
         data.putDouble( "latitude", ypLocation.getLatitude() );
         data.putDouble( "longitude", ypLocation.getLongitude() );
      }

      // Task type 0 here is the same type onTaskFinished handles, with this activity as the
      // listener.
      com.pelnonix.android.ypmobile.syndication.Tasks.execute( 0, data, this );
   }

   public void onLocationObtained( YPLocation location )
   {
      // Clearing the flag before the request means repeated location callbacks send only one
      // request, and none is sent once the activity is finishing.
      if ( !isFinishing() && m_bPendingLocation )
      {
         m_bPendingLocation = false;
         executeRadiusRequest( location );
      }
   }

   public void onTaskFinished( int taskType, Bundle resultData )
   {
      String xmlResponse = resultData.getString( "response" );

      // Only task type 0 is handled: the "response" string is parsed into RadiusDetails for the
      // slider, and a JSONException is printed while the slider keeps its previous data.
      switch ( taskType )
      {
         case 0:
            try
            {
               RadiusDetails radiusDetails = new RadiusDetails( xmlResponse );
               m_restaurantFilterView.setSliderData( radiusDetails );
            }
            catch ( JSONException ex )
            {
               ex.printStackTrace();
            }
            break;
      }
   }

   /**
    * Errors are ignored, so the slider keeps whatever data it already had.
    */
   public void onTaskError( int taskType, Bundle errorData )
   {
   }
}
