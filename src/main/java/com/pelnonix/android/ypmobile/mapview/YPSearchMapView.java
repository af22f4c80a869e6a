/*
 * Drives a Google Maps view that shows search or event results as pins. The activity builds it
 * with a type string; unless the type is "event", the constructor places a marker for the user's
 * location. Callers then pass JSON records to add, call displayOverlays to attach the pin overlay,
 * and may frame the results with adjustForBoundingBox. Tapping a pin selects it, swaps its
 * drawable and anchors an info popup above it; clicking the popup opens a detail activity or the
 * dialer and logs the click. The popup views, the selected item and the marker drawables are outer
 * fields shared by all three inner classes.
 */
package com.pelnonix.android.ypmobile.mapview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.pelnonix.android.ypmobile.EventMIPActivity;
import com.pelnonix.android.ypmobile.MIPActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPM;
import com.pelnonix.android.ypmobile.YPMMapActivity;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Serves as the map's touch listener; the inner overlay classes read this object's drawables,
 * popup views and selected item directly.
 */
public class YPSearchMapView implements View.OnTouchListener
{

	private YPMMapActivity	m_activity;

	private MapView			m_mapView;
	private MapController	m_mapController;
	
	private String m_type;

	/**
	 * Count of in-between touch events after ACTION_DOWN that still let the gesture end as a tap;
	 * set to 3 on down and reduced on each other non-up event.
	 */
	private int				m_tapAllowance = 0;

	// Pins
	private Drawable	m_defaultMarker;
	/**
	 * Held as a Bitmap rather than a Drawable because MyLocationOverlay paints it straight onto
	 * the canvas, centred on the point.
	 */
	private Bitmap		m_currLocationMarker;
	private Drawable	m_defaultMarkerSelected;
	private Drawable	m_approxMarker;
	private Drawable	m_approxMarkerSelected;
	private Drawable	m_sponsoredMarker;
	private Drawable	m_sponsoredMarkerSelected;
	private Drawable	m_couponsMarker;
	private Drawable	m_couponsMarkerSelected;

	// Popup overlay
	private View						m_popup				= null;
	/**
	 * Popup for the location marker, inflated on the first tap near it and afterwards only shown
	 * or hidden.
	 */
	private View						m_currentLocationPopup = null;
	private YPMapItemizedOverlay		m_itemizedOverlay;
	/**
	 * Item drawn as selected; displayPopup deselects it before choosing another, so at most one
	 * pin shows its selected drawable.
	 */
	private YPMOverlayItem				m_current			= null;

	// Tap flags
	private boolean						m_tapStarted		= false;
	/**
	 * Set by ACTION_MOVE and consumed by the next non-move event, which decides whether to reveal
	 * the redo-search button.
	 */
	private boolean 					m_movingMap			= false;

	/**
	 * User position as {latitude, longitude} in degrees; stays {0, 0} for the "event" type.
	 */
	private double[] 					m_mySavedCoords 	= new double[2];
	
	public YPSearchMapView(YPMMapActivity activity, String type)
	{
		// Setup activity
		m_activity = activity;
		m_type = type;

		// Setup map view
		m_mapView = (MapView) m_activity.findViewById(R.id.mapview);
		m_mapView.setSatellite(false);
		m_mapView.setStreetView(false);

		// onTouch returns false, so the map still pans and zooms after this listener sees each
		// event.
		m_mapView.setOnTouchListener(this);
		m_mapController = m_mapView.getController();

		// Setup markers
		m_defaultMarker = m_activity.getResources().getDrawable(R.drawable.map_pin);
		m_currLocationMarker = BitmapFactory.decodeResource(m_activity.getResources(), R.drawable.current_location_marker);
		m_defaultMarkerSelected = m_activity.getResources().getDrawable(R.drawable.map_pin_selected);
		m_approxMarker = m_activity.getResources().getDrawable(R.drawable.map_pin_approx);
		m_approxMarkerSelected = m_activity.getResources().getDrawable(R.drawable.map_pin_approx_selected);
		m_sponsoredMarker = m_activity.getResources().getDrawable(R.drawable.map_pin_sponsored);
		m_sponsoredMarkerSelected = m_activity.getResources().getDrawable(R.drawable.map_pin_sponsored_selected);
		m_couponsMarker = m_activity.getResources().getDrawable(R.drawable.map_pin_coupon);
		m_couponsMarkerSelected = m_activity.getResources().getDrawable(R.drawable.map_pin_coupon_selected);

		// Add default marker for all overlays
		m_itemizedOverlay = new YPMapItemizedOverlay(m_defaultMarker);

		// Add the location pin for the user
		setMyLocationPin();
	}
	
	private void setMyLocationPin()
	{
		// Event maps get no location marker, and this return also skips clearing the map's
		// overlays.
		if(m_type.equals("event")) return;

		m_mySavedCoords = getCurrentLocation();
		// GeoPoint takes integer microdegrees, so degrees are multiplied by 1,000,000 and
		// truncated, e.g. 37.390072 becomes 37390072.
		GeoPoint point = new GeoPoint(
				(int) (m_mySavedCoords[0] * 1000000),
				(int) (m_mySavedCoords[1] * 1000000));

		MyLocationOverlay	me		= new MyLocationOverlay(point);
		List<Overlay>		overlays	= m_mapView.getOverlays();
		// Clearing first leaves the location marker as the map's only overlay.
		overlays.clear();
		overlays.add(me);
	}
	
	/*
	 * Adjust the map zoom for the bounding box in the data
	 */
	public void adjustForBoundingBox(String bounding_box)
	{
		if(bounding_box != null)
		{
			try
			{
				// Expects "ne" and "sw" keys, each holding "lat,lon"; a missing key or bad number
				// is caught below and stops the remaining steps.
				JSONObject box = new JSONObject(bounding_box);
				String[] ne = box.getString("ne").split(",");
				String[] sw = box.getString("sw").split(",");
				
				// Get corners of the box
				double n = Double.parseDouble(ne[0]);
				double e = Double.parseDouble(ne[1]);
				double s = Double.parseDouble(sw[0]);
				double w = Double.parseDouble(sw[1]);
				
				// Get center
				double center_lat = (n + s) / 2.0;
				double center_lon = (e + w) / 2.0;
				GeoPoint center = new GeoPoint(
						(int) (center_lat * 1000000),
						(int) (center_lon * 1000000));
				m_mapController.setCenter(center);
				m_mapController.animateTo(center);
				
				// Get the north-east corner of the box
				GeoPoint corner = new GeoPoint(
						(int) (n * 1000000),
						(int) (e * 1000000));
				
				// Zoom out until the corner is on screen
				int x, y;
				Point screenPts = new Point();
				// Starts at the closest zoom, 19, and steps out one level at a time, stopping at
				// the first level where the north-east corner projects strictly inside the view;
				// if no level qualifies, the map ends at zoom 1.
				for(int i = 19; i > 0; i --)
				{
					m_mapController.setZoom(i);

					m_mapView.getProjection().toPixels(corner, screenPts);
					x = screenPts.x;
					y = screenPts.y;
					if(x > 0 && x < m_mapView.getWidth() && y > 0 && y < m_mapView.getHeight()) break;
				}

				m_mapView.invalidate();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns {latitude, longitude}, using fixed fallback coordinates when the location utility
	 * has no fix.
	 */
	private double[] getCurrentLocation()
	{
		double[] location = new double[2];

		YPLocation currentLocation = YPM.manager.getLocationUtil().getCurrentLocation();
		if(currentLocation != null)
		{
			location[0] = currentLocation.getLatitude();
			location[1] = currentLocation.getLongitude();
		}
		else
		{
			// Fallback coordinates when no location is available
			location[0] = 37.390072;
			location[1] = -122.039062;
		}
		return location;
	}
	
	/*
	 * Add a pin to the map view
	 */
	public void add(JSONObject business)
	{
		// Coordinates arrive as strings; a missing or non-numeric field skips the record without
		// adding a pin.
		double latitude;
		double longitude;

		try
		{
			// Get latitude and longitude
			String bus_lat = business.getString("latitude");
			latitude = Double.parseDouble(bus_lat);
			String bus_long = business.getString("longitude");
			longitude = Double.parseDouble(bus_long);
		}
		catch (Exception e1)
		{
			return;
		}

		// Set geopoint
		GeoPoint point = new GeoPoint(
				(int) (latitude * 1000000),
				(int) (longitude * 1000000));
		
		// Make the overlay
		YPMOverlayItem overlayitem = new YPMOverlayItem(point, business, null, null);

		// Add it to the list
		m_itemizedOverlay.addOverlay(overlayitem, business);
	}

	/*
	 * Clear all the current pins
	 */
	public void clearPins()
	{
		// Hides both popups before the overlay is replaced, so no stale bubble stays on screen.
		m_itemizedOverlay.hidePopup();
		m_itemizedOverlay = new YPMapItemizedOverlay(m_defaultMarker);
		
		List<Overlay> mapOverlays = m_mapView.getOverlays();
		
		// Repeats whole passes until a pass removes nothing; only YPMapItemizedOverlay entries go,
		// so the location marker stays.
		boolean checking = true;
		while(checking)
		{
			checking = false;
			for(int i = 0; i < mapOverlays.size(); i++)
			{
				if(mapOverlays.get(i) instanceof YPMapItemizedOverlay)
				{
					mapOverlays.remove(i);
					checking = true;
				}
			}
		}
	}
	
	/* 
	 * Get center coords of the map view
	 */
	public double[] getCenter()
	{
		double[] center = new double[2];
		
		GeoPoint point = m_mapView.getMapCenter();
		// Converts microdegrees back to degrees, e.g. 37390072 becomes 37.390072.
		center[0] = point.getLatitudeE6() / 1000000.0d;
		center[1] = point.getLongitudeE6() / 1000000.0d;
		
		return center;
	}
	
	/* 
	 * Show the map pins
	 */
	public void displayOverlays()
	{
		// Display the pins
		if (m_itemizedOverlay.size() > 0)
		{
			List<Overlay> m_mapOverlays = m_mapView.getOverlays();
			m_mapOverlays.add(m_itemizedOverlay);
		}
	}
	
	/*
	 * Get the geographic distance given latitudes
	 */
	 public static double getGeoDistance(double lat1, double lon1, double lat2, double lon2)
	 {
		 // Haversine formula on a sphere of radius 6371 km, so the result is in kilometres; two
		 // points one degree of latitude apart on the same meridian give about 111.2 km.
		 int R = 6371; // km
		 double dLat = Math.toRadians(lat2-lat1);
		 double dLon = Math.toRadians(lon2-lon1); 
		 double a = Math.sin(dLat/2.0) * Math.sin(dLat/2.0) +
				 Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * 
				 Math.sin(dLon/2.0) * Math.sin(dLon/2.0); 
		 double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)); 
		 double d = R * c;
		 return d;
	 }
	
	/*
	 * Get the zoom level on the map
	 */
	 public int getZoom()
	 {
		 return m_mapView.getZoomLevel();
	 }
	 
	 @Override
	 public boolean onTouch(View v, MotionEvent event)
	 {
		// Determine what the user did
		int	 action = event.getAction();
		boolean down = action == MotionEvent.ACTION_DOWN;
		boolean up	 = MotionEvent.ACTION_UP == action;

		// Start the touch sequence
		if(down)
		{
			// A down event starts a candidate tap that allows 3 intermediate events.
			m_tapStarted = true;
			m_tapAllowance = 3;
		}

		// End the touch sequence
		else if(up)
		{
			// Only an up event that arrives while the tap is still allowed counts: it deselects
			// the pin, hides its popup and hides the location popup.
			if(m_tapStarted)
			{
				m_tapStarted = false;

				// Unselect the pins
				m_itemizedOverlay.unselectAll();
				if(m_currentLocationPopup != null)
					m_currentLocationPopup.setVisibility(View.GONE);
			}
		}

		// Allow a couple of calls at start of touch
		else
		{
			// Trace: down, move, move, up runs the allowance 3 → 2 → 1, so the up still counts as
			// a tap; a third move brings it to 0 and makes the gesture a drag.
			m_tapAllowance--;
			if(m_tapAllowance <= 0)
				m_tapStarted = false;
		}
		
		// Limit the zoom level to usable values
		if(m_mapView.getZoomLevel() < 3)
			m_mapController.setZoom(3);
		
		/*
		 * Display/hide the redo button
		 */
		if(((YPMMapActivity) (m_activity)).m_bBusinessList)
		{
			if(MotionEvent.ACTION_MOVE == action)
				m_movingMap = true;
			else
			{
				if(m_movingMap)
				{
					View redo_button = m_activity.findViewById(R.id.map_redo_search);
					if(redo_button.getVisibility() != View.VISIBLE)
					{
						redo_button.setVisibility(View.VISIBLE);

						Display display = m_activity.getWindowManager().getDefaultDisplay();
						Animation animation = new TranslateAnimation(0, 0, display.getHeight(), 0);
						animation.setDuration(700);
						redo_button.startAnimation(animation);
					}
				}
				m_movingMap = false;
			}
		}

		 // Returning false leaves the event to the MapView for panning, zooming and overlay taps.
		 return false;
	 }

	/*
	 * Class that overrides the method to draw a marker at the user location
	 */
	class MyLocationOverlay extends Overlay
	{
		/**
		 * Fixed at construction; the marker does not follow later location updates.
		 */
		private GeoPoint m_point;

		private MyLocationOverlay(GeoPoint point)
		{
			m_point = point;
		}

		@Override
		public boolean draw( Canvas canvas, MapView mapView,
				boolean shadow, long when )
		{
			super.draw( canvas,mapView,shadow );

			// Bring the map back from the precipice
			if(mapView.getZoomLevel() < 3)
				mapView.getController().setZoom(3);

			// Put the pin in just the right spot
			Point screenPts = getScreenPts(m_point, mapView);
			// Offsetting by half the bitmap's size puts its centre on the geographic point.
			int dy = m_currLocationMarker.getHeight() / 2;
			int dx = m_currLocationMarker.getWidth() / 2;
			canvas.drawBitmap(m_currLocationMarker, screenPts.x - dx, screenPts.y - dy, null);

			return true;
		}

		private Point getScreenPts(GeoPoint point, MapView mapView)
		{
			// Get pixel location
			Point screenPts = new Point();
			mapView.getProjection().toPixels(point, screenPts);
			return screenPts;
		}

		/*
		 * Override the onTap event to determine if the user hit the user location pin
		 */
		@Override
		public boolean onTap(GeoPoint p, MapView mapView)
		{
			// Get locations
			Point myLocation = getScreenPts(m_point, mapView);
			Point tapLocation = getScreenPts(p, mapView);

			// Calculate distance of user tap from user location
			int dx = myLocation.x - tapLocation.x;
			int dy = myLocation.y - tapLocation.y;
			boolean ret = false;
			// A tap counts as hitting the marker only within a 50-pixel radius; dx = 30 and dy =
			// 40 give exactly 50, which fails the test and falls through to super.
			if(Math.sqrt(dx * dx + dy * dy) < 50)
			{
				// Build popup if it isn't there yet
				if(m_currentLocationPopup == null)
				{
					// Inflated once and added as a map child anchored at the marker,
					// bottom-centred and 5 pixels up; later hits only show it again.
					m_currentLocationPopup = m_activity.getLayoutInflater().inflate(
							R.layout.map_me_overlay, mapView, false);
					MapView.LayoutParams params = new MapView.LayoutParams(
							MapView.LayoutParams.WRAP_CONTENT,
							MapView.LayoutParams.WRAP_CONTENT,
							m_point, 0, -5, MapView.LayoutParams.BOTTOM_CENTER);
					m_mapView.addView(m_currentLocationPopup, params);
				}

				// Display popup
				m_currentLocationPopup.setVisibility(View.VISIBLE);
				m_mapView.bringChildToFront(m_currentLocationPopup);
				m_currentLocationPopup.bringToFront();

				// Center map
				m_mapController.animateTo(m_point);
				// True marks the tap as handled by this overlay.
				ret = true;
			}
			else
			{
				ret = super.onTap(p, mapView);
			}

			return ret;
		}
	}

	/*
	 * Overlay class with additional data and methods
	 */
	class YPMOverlayItem extends OverlayItem
	{
		/**
		 * The four flags are set once from the JSON and pick the marker, in the order sponsored,
		 * then coupons, then unknown location, then default.
		 */
		private boolean		m_selected			= false;
		private boolean 	m_sponsored			= false;
		private boolean		m_locationUnknown 	= false;
		private boolean		m_hasCoupons		= false;
		
		private JSONObject	m_data;

		public YPMOverlayItem(GeoPoint point, JSONObject data, String title, String snippet)
		{
			super(point, title, snippet);
			m_data = data;

			// Is it sponsored
			m_sponsored = m_data.optString("listingType").equalsIgnoreCase("Subscription");

			if(m_sponsored)
				normalizeSponsoredItem(m_data);

			// Is the location unknown
			m_locationUnknown = m_data.optString("address").equalsIgnoreCase("");

			// Does it have coupons
			String coupons = m_data.optString("coupons");
			// Coupons count only when the field is present and is not the text of an empty JSON
			// array.
			m_hasCoupons = !coupons.equals("")
					&& !coupons.equalsIgnoreCase("[]");
		}

		public void setSelected(boolean isSet)
		{
			m_selected = isSet;
		}

		/**
		 * Height of the unselected marker in the same priority order; displayPopup uses it to lift
		 * the popup above the pin.
		 */
		private int getPinHeight()
		{
			return m_sponsored ? m_sponsoredMarker.getIntrinsicHeight()
					: m_hasCoupons ? m_couponsMarker.getIntrinsicHeight()
					: m_locationUnknown ? m_approxMarker.getIntrinsicHeight() : m_defaultMarker
							.getIntrinsicHeight();
		}

		public Drawable getMarker(int stateBitset)
		{
			Drawable correct_marker = m_defaultMarker;

			if(m_selected)
			{
				if(m_sponsored)
					correct_marker = m_sponsoredMarkerSelected;
				else if(m_hasCoupons)
					correct_marker = m_couponsMarkerSelected;
				else if(m_locationUnknown)
					correct_marker = m_approxMarkerSelected;
				else
					correct_marker = m_defaultMarkerSelected;
			}
			else
			{
				if(m_sponsored)
					correct_marker = m_sponsoredMarker;
				else if(m_hasCoupons)
					correct_marker = m_couponsMarker;
				else if(m_locationUnknown)
					correct_marker = m_approxMarker;
				else
					correct_marker = m_defaultMarker;
			}

			// Get the width of the pins and adjust so the hotspot is on the end of the marker
			correct_marker.setBounds(0 - (correct_marker.getIntrinsicWidth() / 2), 0
					- correct_marker.getIntrinsicHeight(),
					correct_marker.getIntrinsicWidth() / 2, 0);

			return correct_marker;
		}
	}

	/*
	 * The itemizedOverlay class
	 */
	class YPMapItemizedOverlay extends ItemizedOverlay<OverlayItem> implements
			View.OnClickListener
	{

		/**
		 * Indices here match ItemizedOverlay's item indices, because createItem reads this list
		 * directly.
		 */
		private ArrayList<YPMOverlayItem>	m_overlays	= new ArrayList<YPMOverlayItem>();
		/**
		 * Index of the last popup requested; onClick uses it to find the tapped record.
		 */
		int m_index=0;

		private YPMapItemizedOverlay(Drawable marker)
		{
			super(boundCenter(marker));
		}

		/**
		 * Adds an overlay item and repopulates the overlay.
		 */
		private void addOverlay(YPMOverlayItem overlay, JSONObject item)
		{
			m_overlays.add(overlay);
			// populate must follow each add so the overlay re-reads size and createItem.
			populate();
		}

		@Override
		protected OverlayItem createItem(int index)
		{
			return m_overlays.get(index);
		}

		@Override
		public int size()
		{
			return m_overlays.size();
		}

		@Override
		protected boolean onTap(int index)
		{
			displayPopup(index);
			return true;
		}

		private int getRatingImage(float rating)
		{
			// Rounds to the nearest half star: 3.6 lies in [3.25, 3.75) and gives 3.5 stars, and
			// anything from 4.75 up gives 5. A negative rating, which displayPopup uses for "no
			// ratings", selects the empty image.
			int avgRateImgURL = 0;

			if (rating < 0)
				avgRateImgURL = R.drawable.star_null;
			else if (rating < 0.25)
				avgRateImgURL = R.drawable.star0;
			else if (rating < 0.75)
				avgRateImgURL = R.drawable.starpt5;
			else if (rating < 1.25)
				avgRateImgURL = R.drawable.star1;
			else if (rating < 1.75)
				avgRateImgURL = R.drawable.star15;
			else if (rating < 2.25)
				avgRateImgURL = R.drawable.star2;
			else if (rating < 2.75)
				avgRateImgURL = R.drawable.star25;
			else if (rating < 3.25)
				avgRateImgURL = R.drawable.star3;
			else if (rating < 3.75)
				avgRateImgURL = R.drawable.star35;
			else if (rating < 4.25)
				avgRateImgURL = R.drawable.star4;
			else if (rating < 4.75)
				avgRateImgURL = R.drawable.star45;
			else
				avgRateImgURL = R.drawable.star5;

			return avgRateImgURL;

		}

		/*
		 * Hide the infoview bubbles
		 */
		private void hidePopup()
		{
			// Hides the views without removing them, so they can be shown again.
			if(m_popup != null)
				m_popup.setVisibility(View.GONE);
			if(m_currentLocationPopup != null)
				m_currentLocationPopup.setVisibility(View.GONE);

		}
		
		/*
		 * Display the infoview bubble
		 */
		@SuppressWarnings("deprecation")
		private void displayPopup(int index)
		{
			// Stored before the range check, so onClick refers to this index even when nothing was
			// shown.
			m_index = index;
			// Determine which pin is selected
			if(m_current != null)
				m_current.setSelected(false);
			// An index out of range still deselects the previous pin but builds no popup.
			if(m_overlays.size() > index)
			{
				m_current = m_overlays.get(index);
				m_current.setSelected(true);

				// Update the current item
				setFocus(m_current);

				GeoPoint point = m_current.getPoint();

				// Get the parent of the map view
				ViewGroup parent = (ViewGroup) m_mapView.getParent();

				// Destroy any existing view
				if(m_popup != null)
				{
					m_mapView.removeView(m_popup);
					m_popup.setVisibility(View.GONE);
					m_popup = null;
				}

				/*
				 * Event popup overlay
				 */
				if ("event".equals(m_type))
				{
					// Get the object
					JSONObject event = m_current.m_data;
					if (event != null)
					{
						// Build the popup
						m_popup = m_activity.getLayoutInflater().inflate(
								R.layout.map_event_overlay, parent, false);

						// Setup desc
						LinearLayout textarea = (LinearLayout) m_popup
								.findViewById(R.id.map_overlay_textarea);
						textarea.setOnClickListener(this);

						// Setup name
						String name = event.optString("name");
						// Event names longer than 50 characters keep their first 50 plus "...".
						if (name != null && name.length() > 50)
						{
							String new_name = name.substring(0, 50);
							name = new_name.concat("...");
						}

						// Get venue name
						String venue = event.optString("venue_name");

						// Get address
						String desc = event.optString("address", "");
						// An empty address becomes a fixed message; one shorter than 25 characters
						// gets " City, ST" appended when both city and state exist.
						if (desc.length() == 0)
							desc = "Exact Location Unknown";
						else if (desc.length() < 25)
						{
							String state = event.optString("state", null);
							String city = event.optString("city", null);
							if (state != null && city != null)
								desc += " " + city + ", " + state;
						}

						// Get start date and time
						String startTime = event.optString("start_time");
						String eventTime = convertTime(startTime);
						
						TextView nameLbl = (TextView) m_popup.findViewById(R.id.map_event_name);
						nameLbl.setText(name);
						nameLbl.setTypeface(Typeface.DEFAULT_BOLD);
						
						TextView addrLbl = (TextView) m_popup.findViewById(R.id.map_event_addr);
						addrLbl.setText(desc);
						
						TextView descLbl = (TextView) m_popup.findViewById(R.id.map_event_desc);
						descLbl.setText(venue);
						
						TextView timeLbl = (TextView) m_popup.findViewById(R.id.map_event_time);
						timeLbl.setText(eventTime);

						m_popup.findViewById(R.id.map_call_btn).setOnClickListener(this);
						// With no phone number, this hides a call button in the activity layout,
						// not the popup's own button.
						if (event.optString("phone").equals(""))
						{
							View external_call_button = m_activity
									.findViewById(R.id.swipe_item_call);
							if (external_call_button != null)
								external_call_button.setVisibility(View.GONE);
						}
					}
				}

				/*
				 * Search list view popup overlay
				 */
				else
				{
					// Get the object
					JSONObject business = m_current.m_data;
					if (business != null)
					{
						// Build the popup
						m_popup = m_activity.getLayoutInflater().inflate(
								R.layout.map_overlay, parent, false);
						// Sponsored pins get a different popup background.
						if (m_current.m_sponsored)
						{
							LinearLayout layout = (LinearLayout) m_popup.findViewById(R.id.map_overlay);
							layout.setBackgroundResource(R.drawable.map_overlay_sponsored);
						}

						// Configure popup

						// Setup desc
						LinearLayout textarea = (LinearLayout) m_popup.findViewById(R.id.map_overlay_textarea);
						textarea.setOnClickListener(this);

						// Setup name
						String name = business.optString("name");
						if (name != null && name.length() > 25)
						{
							String new_name = name.substring(0, 25);
							name = new_name.concat("...");
						}

						// Get distance
						String dist = business.optString("distance");

						// Get and format address
						String desc = business.optString("address", "");
						if (desc.length() == 0)
							desc = "Exact Location Unknown";
						else if (desc.length() < 25)
						{
							String state = business.optString("state", null);
							String city = business.optString("city", null);
							if (state != null && city != null)
								desc += " " + city + ", " + state;
						}
						// The final address is capped at 25 characters plus "...", so a
						// 30-character result keeps its first 25.
						if (desc.length() > 25)
							desc = desc.substring(0, 25).concat("...");

						// Get ratings
						String rating = business.optString("average_rating");
						String rating_count = business.optString("rating_count");
						// A missing rating, or a missing or zero rating count, becomes -1 so the
						// empty star image is used.
						if (rating.equalsIgnoreCase("")
								|| rating_count.equalsIgnoreCase("")
								|| rating_count.equalsIgnoreCase("0"))
							rating = "-1";

						TextView nameLbl = (TextView) m_popup.findViewById(R.id.map_location_name);
						nameLbl.setText(name);
						nameLbl.setTypeface(Typeface.DEFAULT_BOLD);
						
						TextView descLbl = (TextView) m_popup.findViewById(R.id.map_location_desc);
						descLbl.setText(desc);
						
						ImageView ratImg = (ImageView) m_popup.findViewById(R.id.map_location_ratings);
						float avgRat = Float.parseFloat(rating);
						int ratImgId = getRatingImage(avgRat);
						ratImg.setImageResource(ratImgId);
						
						TextView distLbl = (TextView) m_popup.findViewById(R.id.map_location_distance);
						float miles = 0.0f;
						// A missing or unparseable distance stays 0 and shows "0.0 mi"; only a
						// negative value hides the label.
						try{ miles = Float.parseFloat(dist); } catch(Exception e){}
						if(miles < 0)
						{
							distLbl.setText("");
							distLbl.setVisibility(View.GONE);
						}
						else
						{
							distLbl.setText(miles + " mi");
							distLbl.setVisibility(View.VISIBLE);
						}
						
						// The call button is offered only in business-list mode and only for
						// records with a phone number.
						if (!((YPMMapActivity) (m_activity)).m_bBusinessList
								|| business.optString("phone").equals(""))
						{
							m_popup.findViewById(R.id.map_call_btn).setVisibility(View.GONE);
						}
						else
							m_popup.findViewById(R.id.map_call_btn).setOnClickListener(this);

					}
				}

				// Show the popup
				// Get the width of the pins and adjust so the hotspot is on the end
				// of the marker
				MapView.LayoutParams params = new MapView.LayoutParams(
						MapView.LayoutParams.WRAP_CONTENT,
						MapView.LayoutParams.WRAP_CONTENT,
						point, 0, 8 - m_current.getPinHeight(),
						MapView.LayoutParams.BOTTOM_CENTER);
				m_mapView.addView(m_popup, params);
				m_mapView.bringChildToFront(m_popup);
				m_popup.bringToFront();

				// Center the map to the popup
				int w = m_mapView.getWidth();
				int h = m_mapView.getHeight();
				// Portrait views animate the pin to the centre; otherwise the map jumps to it and
				// is then offset 50 pixels vertically.
				if(w < h)
					m_mapController.animateTo(point);
				else
				{
					m_mapController.setCenter(point);
					m_mapController.scrollBy(0, -50);
				}
				
				m_mapView.invalidate();
			}
		}
		public String convertTime(String startTime){
			String dateStr = startTime;
		    // Parses timestamps whose zone is a numeric offset such as -0800 and formats them in
		    // the device's zone; a local 19:05 on a Saturday appears as "Sat  M/D  7:05  PM".
		    // Unparseable input returns null.
		    SimpleDateFormat  format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"); 
		    StringBuffer sb = new StringBuffer();
			try
			{
				Date date = format.parse ( dateStr );  
				int day = date.getDay();
				switch(day)
				{
				case 1: sb.append("Mon");break;
				case 2:sb.append("Tue");break;
				case 3:sb.append("Wed");break;
				case 4:sb.append("Thu");break;
				case 5:sb.append("Fri");break;
				case 6:sb.append("Sat");break;
				case 0:sb.append("Sun");break;	
				}
			    int month = date.getMonth();
			    sb.append("  ");
			    sb.append(month+1);
			    sb.append("/");
			    sb.append(date.getDate());
			    sb.append("  ");
			    // Twelve-hour clock: 0 and 12 both show as 12, and AM/PM comes from the 24-hour
			    // value.
			    int hour = date.getHours()%12;
			    sb.append(hour == 0 ? 12 : hour);
			    sb.append(":");
			    String min;
			    int minute = date.getMinutes();
			    // Minutes below 10 get a leading zero, e.g. 5 becomes "05".
			    if(minute>9)
			         min = minute+"";
			    else
			         min="0"+minute;
			    sb.append(min);
			    sb.append("  ");
			    sb.append(date.getHours()<12 ? "AM" : "PM");  
			    return sb.toString();
			} 
			catch (ParseException e)
			{
				e.printStackTrace();
			}
			return null;
		}

		/*
		 * OnClick event handler
		 */
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{

			// Bubble details
			case R.id.map_overlay_textarea:
				
				// Finds the record through m_index, the last popup shown, because both popup
				// layouts share these view ids.
				JSONObject item = m_overlays.get(m_index).m_data;
				String id = item.optString("id");
				// An empty id opens nothing, but the click is still logged with that empty id.
				if(!id.equals(""))
				{
					if("event".equals(m_type))
					{
						Intent intent = new Intent(m_activity, EventMIPActivity.class);
						intent.putExtra("eventID", id);
						intent.putExtra("json", item.toString());
						YPM.manager.startChildActivity(m_activity.getResources()
								.getString(R.string.YPM_MIP_EVT), intent, false);
					}
					else
					{
						Intent intent = new Intent(m_activity, MIPActivity.class);
						intent.putExtra("id", id);
						intent.putExtra("businessID", item.optString("listing_id"));
						intent.putExtra("json", item.toString());
						YPM.manager.startChildActivity(m_activity.getResources()
								.getString(R.string.YPM_MIP_BIZ), intent, false);
					}
				}
				
				// Log data
				YPM.manager.getClickLogger().submit("81", id);
				String[][] logs =
				{
						{"prop6", "81"},
						{"prop8", "map_results"},
						{"eVar6", "81"},
						{"eVar8", "map_results"},
						{"eVar25", "event3"}
				};
				YPM.manager.getOmniLogger().track(logs);
				
				break;

			// Bubble call button
			case R.id.map_call_btn:
				logging(21);
				item = m_overlays.get(m_index).m_data;
				String phone = item.optString("phone");
				if(!phone.equals(""))
				{
					YPM.manager.getClickLogger().submit("82", item.optString("id"));
					String[][] logs2 =
					{
							{"prop6", "82"},
							{"prop8", "map_results"},
							{"eVar6", "82"},
							{"eVar8", "map_results"},
					};
					YPM.manager.getOmniLogger().track(logs2);
			
					// ACTION_DIAL opens the dialer with the number filled in; it does not place
					// the call.
					Uri phoneNumUri = Uri.fromParts("tel", phone, null);
					Intent callIntent = new Intent(Intent.ACTION_DIAL, phoneNumUri);
					YPM.manager.startActivity(callIntent);
				}
				break;
			}

			// Make this popup visible on top of the others
			displayPopup(m_index);

		}

		/**
		 * Codes 5, 2 and 4 each send a fixed set of analytics pairs; any other code sends nothing.
		 */
		private void logging(int type)
		{
			String[][] logs = null;
			switch (type)
			{
			case 5:
				logs = new String[][]
				{
						{"prop6", "11"},
						{"prop8", "business_details"},
						{"eVar6", "11"},
						{"eVar8", "business_details"},
				};
				break;
			case 2:
				logs = new String[][]
				{
						{"prop6", "82"},
						{"prop8", "business_details"},
						{"eVar6", "82"},
						{"eVar8", "business_details"},
				};
				break;
			case 4:
				logs = new String[][]
				{
						{"prop6", "15"},
						{"prop8", "business_details"},
						{"eVar6", "15"},
						{"eVar8", "business_details"},
				};
				break;
			}
			if(logs != null)
			{
				YPM.manager.getOmniLogger().track(logs);
			}
		}
		/*
		 * Unselect all the pins
		 */
		private void unselectAll()
		{
			// m_current keeps its reference, so the next displayPopup still deselects it first.
			if(m_current != null)
			{
				m_current.setSelected(false);
				m_popup.setVisibility(View.GONE);
			}
		}

	}

	public void selectFirstIfPossible()
	{
		// Opening the first popup also centres the map on that pin.
		if (m_itemizedOverlay.size() > 0)
			m_itemizedOverlay.displayPopup(0);
	}

	/**
	 * Clears pins, detaches the popup's click listeners and nulls the overlay reference; because
	 * most other methods dereference m_itemizedOverlay, this object must not be used afterward.
	 */
	public void destroy()
	{

		clearPins();

		if (m_popup != null)
		{
			m_popup.findViewById(R.id.map_overlay_textarea).setOnClickListener(
					null);
			m_popup.findViewById(R.id.map_call_btn).setOnClickListener(null);
		}

		int len = m_itemizedOverlay.m_overlays.size();
		for (int i = 0; i < len; i++)
		{
			m_itemizedOverlay.m_overlays.set(i, null);
		}
		m_itemizedOverlay.m_overlays = null;

		m_mapView.setOnTouchListener(null);
		m_current = null;

		m_itemizedOverlay = null;

	}

	/**
	 * Copies the sponsored field names onto the standard ones and rounds distance to two decimals,
	 * e.g. 1.23456 becomes 1.23. If "listingId" is missing, getInt throws, and the rating and
	 * distance fields after it are left unwritten.
	 */
	private void normalizeSponsoredItem(JSONObject data)
	{
		try
		{
			data.put("name", data.optString("businessName"));
			data.put("address", data.optString("street"));
			data.put("id", data.getInt("listingId") );
			data.put("average_rating", data.optString("averageRating"));
			data.put("rating_count", data.optString("ratingCount"));
			double distance = data.optDouble("distance",0.0f);
			distance = Math.round(distance * 100.0) / 100.0;
			data.put("distance", distance );
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setZoom(int zoom)
	{
		// Values outside 3 to 19 are ignored and leave the zoom unchanged.
		if(zoom >= 3 && zoom <= 19)
			m_mapController.setZoom(zoom);
	}
}
