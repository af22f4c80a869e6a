/*
 * Fetches weather for a location, caches it through RecordKeeper and fills Android views with it.
 * getWeatherInfo runs on a new thread and checks the cached current-conditions JSONObject and
 * daily-forecast JSONArray against the current address and a 30-minute age. It then either renders
 * the cache or posts a DownloadAllDataTask to m_handler. The task downloads XML over HTTP, and
 * parseXMLtoDoc and parseXML turn it into the same JSON pair; onPostExecute stamps it, stores it
 * and renders it. Every view update goes through populateViewById, which posts to m_handler and
 * chooses a layout by the view's id, hiding the view on failure.
 */
package com.pelnonix.android.ypmobile.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WeatherLoader
{
	double[] currentGeoLocArr = null;
	private String mPackageName = null;
	private Context mContext = null;
	/**
	 * Created in the constructor with no Looper argument, so it is bound to the constructing
	 * thread's Looper. That thread must have one, and all view updates and task launches run
	 * there.
	 */
	private Handler m_handler;
	private WeatherCallback m_callback;
	/**
	 * Address from the last non-null location given to getWeatherInfo; it is written on the worker
	 * thread. It is compared with the cached "location" and stamped onto freshly downloaded data
	 * in onPostExecute.
	 */
	private String mCurrentLoc = "";
	/**
	 * Parses the obsdate text of each forecast day as month/day/year in the default time zone.
	 */
	private final SimpleDateFormat fromFormat = 
		new SimpleDateFormat("M/d/yyyy");
	/**
	 * Time.format pattern giving a 12-hour hour, minutes and lowercase am/pm; onPostExecute strips
	 * a leading zero, so "09:05 pm" becomes "9:05 pm".
	 */
	private String hhmmFormatStr = "%I:%M %P";

	public WeatherLoader(Context context, String packageName)
	{
		mContext = context;
		mPackageName = packageName;
		m_handler = new Handler();
	}

	public void setCallback(WeatherCallback callback)
	{
		m_callback = callback;
	}

	/**
	 * Looks up a drawable named "accu" plus the icon code in mPackageName. It returns -1 for a
	 * null or empty code or on an exception; Resources.getIdentifier itself returns 0 when no
	 * drawable has that name.
	 */
	public int getSmallWeatherIcon(String iconNum)
	{
		int iconID = -1;
		String imageName = "";
		try 
		{
			 if (iconNum == null || iconNum.length() <= 0) 
			 {
				 return iconID;
			 }
			imageName = "accu"+iconNum;
			Resources res = mContext.getApplicationContext().getResources();
			 iconID = res.getIdentifier(imageName, "drawable", mPackageName);
			 return iconID;
		} 
		catch (Exception ex) 
		{
		}

		return iconID;
	}

	/**
	 * Removing the old rows first means a second render, such as a cache hit followed by a
	 * refresh, replaces the forecast rows instead of appending to them. Each entry is read with
	 * optString, so a missing key shows as an empty string.
	 */
	public void populateDFView(View rowView, JSONArray dfJSONArr)
	throws Exception
	{
		LinearLayout viewList = (LinearLayout)rowView.findViewById(R.id.weather_df_list);
		viewList.removeAllViews();

		int size = dfJSONArr.length();
				
		for (int i=0; i<size; i++)
		{
			JSONObject dfObj = dfJSONArr.getJSONObject(i);

			//DAY
			String hiStr = dfObj.optString("maxTemp", "");
			String loStr = dfObj.optString("minTemp", "");
			String icon = dfObj.optString("icon", "");
			String precipStr = dfObj.optString("pop", "");
			String dOWStr = dfObj.optString("dayOfWeek", "");
			
			// the first entry is today, so it is skipped
			if (i > 0)
			{
				View itemV = createDFitem(dOWStr, icon, hiStr, loStr, precipStr);
				viewList.addView(itemV);
			}
		}
	}

	/**
	 * Flattens forecast entries that carry day/night sub-objects and an epoch-seconds validDate
	 * into objects with the keys populateDFView reads. For example, maxTemp "75" and minTemp "58"
	 * give "H:75° | L:58°", while an empty maxTemp with minTemp "58" gives "L:58° Tonight". A pop
	 * of "20" becomes "20%"; an empty pop becomes "%".
	 */
	public JSONArray processJSONArr(JSONArray dfJSONArr)
	throws Exception
	{
		// The "!" lets one format call produce both values: splitting on it yields the weekday
		// abbreviation first, then the weekday, month abbreviation, day of month and year.
		String formatStr = "%a!%a  %b %e %Y";
		JSONArray retJSONArr = new JSONArray();
		int size = dfJSONArr.length();
		for (int i=0; i<size; i++)
		{
			JSONObject dfObj = dfJSONArr.getJSONObject(i);
			JSONObject tmpJSONObject = new JSONObject();
			String maxTemp = dfObj.optString("maxTemp", "");
			String minTemp = dfObj.optString("minTemp", "");
			tmpJSONObject.put("maxTemp", maxTemp);
			tmpJSONObject.put("minTemp", minTemp);
			
			JSONObject dayNightJSON;
			String hiLoStr;
			// An empty maxTemp selects the "night" sub-object. getJSONObject throws when the
			// chosen sub-object is missing, which aborts the whole conversion.
			if (maxTemp.length() == 0)
			{
				hiLoStr = "L:"+minTemp+"°"+" Tonight";
				dayNightJSON = dfObj.getJSONObject("night");
			}
			else
			{
				hiLoStr = "H:"+maxTemp+"°"+" | "+"L:"+minTemp+"°";
				dayNightJSON = dfObj.getJSONObject("day");
			}
			tmpJSONObject.put("hilotemp", hiLoStr);
			
			String icon = dayNightJSON.optString("icon", "");
			tmpJSONObject.put("icon", icon);
			
			String precipStr = dayNightJSON.optString("pop","")+"%";
			tmpJSONObject.put("pop", precipStr);
			
			String validTS = dfObj.optString("validDate", "");
			
			//convert to time
			long validTS2 = Long.parseLong(validTS)*1000L;
			Time validTime = new Time();
			validTime.set(validTS2);
			
			//Day of Week
			String validDateStr = validTime.format(formatStr);
			String[] dateArr = validDateStr.split("!");
			tmpJSONObject.put("dayOfWeek", dateArr[0]);
			tmpJSONObject.put("eventDate", dateArr[1]);
			
			// Writing at index i keeps each output entry at the same position as its input entry.
			retJSONArr.put(i, tmpJSONObject);
		}
		return  retJSONArr;
	}

	/**
	 * Inflating with a null parent means layout attributes on the item's root are ignored, and the
	 * row takes LinearLayout defaults when added.
	 */
	private View createDFitem(String dayStr, String icon, String hiStr, String loStr, String precipStr)
	{
		View viewLL = null;
		LayoutInflater mInflater = 
			(LayoutInflater) mContext.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		viewLL = mInflater.inflate(R.layout.weather_df_item, null);
		
		//DAY 
		TextView dayV = (TextView)viewLL.findViewById(R.id.weather_df_day);
		dayV.setText(dayStr);
		dayV.setTextColor(Color.WHITE);
		Typeface tFace = Typeface.DEFAULT_BOLD;
		dayV.setTypeface(tFace);
		dayV.setTextSize(15f);
		
		//hiTemp
		TextView hiV = (TextView)viewLL.findViewById(R.id.weather_df_hitemp);
		// The degree sign is added only to non-empty values, so a missing temperature shows blank
		// rather than a lone "°".
		hiV.setText(hiStr.length() == 0 ? "" : hiStr+"°");
		hiV.setTextColor(Color.WHITE);
		tFace = Typeface.DEFAULT_BOLD;
		hiV.setTypeface(tFace);
		hiV.setTextSize(18f);
		
		//lowTEmp
		TextView loV = (TextView)viewLL.findViewById(R.id.weather_df_lotemp);
		loV.setText(loStr.length() == 0 ? "" : loStr+"°");
		loV.setTextColor(Color.GRAY);
		tFace = Typeface.DEFAULT_BOLD;
		loV.setTypeface(tFace);
		loV.setTextSize(18f);

		ImageView weatherImg = (ImageView)viewLL.findViewById(R.id.weather_df_img);
		int imageId = getSmallWeatherIcon(icon);
		// The image is set and shown only when an id other than -1 comes back; otherwise it keeps
		// the visibility set in the layout.
		if (imageId != -1) {
			weatherImg.setImageResource(imageId);
			weatherImg.setVisibility(View.VISIBLE);
		}
		
		return  viewLL;
	}

	/**
	 * Reloads when the cached current JSON is missing, the cached location differs from
	 * mCurrentLoc, or the cached date is missing or more than 30 minutes old; otherwise it renders
	 * the cache. Because dateStr stays "" when currentJSON is null, a cached forecast array alone
	 * always leads to a reload.
	 */
	public void getWeatherInfo(final View view, final YPLocation loc)
	{
		new Thread(new Runnable() 
		{
			public void run() 
			{
				try
				{
					// Fallback coordinates used when loc is null; in that case mCurrentLoc keeps
					// its previous value.
					double lat = 37.39;
					double lng = -122.03;
					
					if (loc != null) 
					{
						lat = loc.getLatitude();
						lng = loc.getLongitude();
						mCurrentLoc = loc.getAddress();
					}
					
					JSONObject currentJSON = null;
					JSONArray DFJSONArr = null;
					String jsonLoc = "";
					String dateStr = "";
					boolean loadAgain = false;
					
					currentJSON = RecordKeeper.getInstance().getCurrentWeatherInfo();
					DFJSONArr = RecordKeeper.getInstance().getDFWeatherInfo();
					
					if (currentJSON == null && DFJSONArr == null)
					{
						loadAgain = true;
					}
					else
					{
						if (currentJSON != null)
						{
							jsonLoc = currentJSON.optString("location", "");
							dateStr = currentJSON.optString("date", "");
						}
						
						if (!jsonLoc.equals(mCurrentLoc))
						{
							loadAgain = true;
						}
						
						if (!loadAgain)
						{
							if (dateStr.length() > 0)
							{
								Time now = new Time();
								now.setToNow();
								long nowL = now.toMillis(false);
												
								// onPostExecute stores "date" as a long number of milliseconds,
								// and optString returns it as decimal text, so parseLong recovers
								// it.
								long dateL = Long.parseLong(dateStr);
												
								// cached data expires after 30 minutes
								long timeDiff = nowL-dateL;
								// 30*60*1000 is 1,800,000 ms. Data stored 31 minutes ago gives
								// 1,860,000, which is greater, so it is reloaded.
								if (timeDiff > (30*60*1000))
								{
									loadAgain = true;
								}
							}
							else
							{
								loadAgain = true;
							}
						}
					}
							
					if (loadAgain)
					{
						// With lat 37.39 and lng -122.03, the query ends
						// "?metric=0&slat=37.39&slon=-122.03" after the WEATHER_HOST string
						// resource.
						final String currentQuery = mContext.getString(R.string.WEATHER_HOST) + "?metric=0&slat="+Double.toString(lat)+
						"&slon="+Double.toString(lng);
						// AsyncTask.execute must be called on the UI thread, so the launch is
						// posted to m_handler instead of being made from this worker thread.
						m_handler.post(new Runnable()
						{
			                public void run()
			                {
			                	new DownloadAllDataTask(view).execute(currentQuery);
			                }
			            });
					}
					else
					{
						populateViewById(view, currentJSON, DFJSONArr);
						
						if (m_callback != null)
		            	{
							// On this path the callback runs on the worker thread, possibly before
							// the posted rendering has run. On the download path it runs on the UI
							// thread in onPostExecute.
							m_callback.onDataReturned(true);
		            	}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();	
	}

	/**
	 * Reads the children of the first currentconditions element into currentJSON and the url child
	 * of the first forecast element into extendedURL. It builds one JSONObject per day element.
	 * The day numbered "1" also copies its hilotemp and detailedURL into currentJSON. Any
	 * exception is printed and null is returned, which onPostExecute treats as no data.
	 */
	private WeatherData parseXML(Document doc)
	{
		WeatherData weatherData = null;
		
		try
		{
			JSONObject currentJSON = new JSONObject();
			JSONArray DFJSONArr = new JSONArray();
			
			//get Current
			NodeList currentList = doc.getElementsByTagName("currentconditions");
			if (currentList == null)
			{
				return null;
			}
			
			// When no currentconditions element exists, item(0) is null and the next call throws;
			// the catch below then makes the result null.
			Node currentNode = currentList.item(0);
			NodeList CNodeList = currentNode.getChildNodes();
			int CChildLen = CNodeList.getLength();
			
			for (int i=0; i<CChildLen; i++)
			{
				Node child = CNodeList.item(i);
				// Only element children are matched, which skips whitespace text. getLocalName
				// yields these names because the factory in parseXMLtoDoc is namespace aware.
				if (child.getNodeType() == Node.ELEMENT_NODE)
				{
					if ("temperature".equals(child.getLocalName()))
					{
						//Temperature
						String temp = getTextFromNode(child);
						currentJSON.putOpt("temp", temp);
					}
					else if ("humidity".equals(child.getLocalName()))
					{
						//Current Weather
						String humid = getTextFromNode(child);
						currentJSON.putOpt("humid", humid);
					}
					else if ("weathericon".equals(child.getLocalName()))
					{
						//Current Weather
						String wxIcon = getTextFromNode(child);
						currentJSON.putOpt("wxIcon", wxIcon);
					}
					else if ("weathertext".equals(child.getLocalName()))
					{
						//Current Weather
						String weathertext = getTextFromNode(child);
						currentJSON.putOpt("weathertext", weathertext);
					}
					else if ("realfeel".equals(child.getLocalName()))
					{
						//Current Weather
						String feelsLike = getTextFromNode(child);
						currentJSON.putOpt("feelsLike", feelsLike);
					}
				}
			}
			
			//Extended forecast URL
			NodeList extDList = doc.getElementsByTagName("forecast");
			if (extDList != null)
			{
				Node extDNode = extDList.item(0);
				NodeList FNodeList = extDNode.getChildNodes();
				int FChildLen = FNodeList.getLength();
			
				for (int i=0; i<FChildLen; i++)
				{
					Node child = FNodeList.item(i);
					if (child.getNodeType() == Node.ELEMENT_NODE)
					{
						if ("url".equals(child.getLocalName()))
						{
							String extURL = getTextFromNode(child);
							currentJSON.putOpt("extendedURL", extURL);
						}
					}
				}
			}
			
			//Process daily forecast items
			JSONObject dfObj;
			// Matches day elements at any depth, in document order, so the array order follows the
			// XML.
			NodeList dfList = doc.getElementsByTagName("day");
			int dfListSize = dfList.getLength();
			for (int i=0; i<dfListSize; i++)
			{
				String maxTemp = null;
				String minTemp = null;
				dfObj = new JSONObject();
				Node dfNode = dfList.item(i);
				//get attribute
				String dayNumberStr = getAttributeFromNode(dfNode, "number");

				NodeList XNodeList = dfNode.getChildNodes();
				int XChildLen = XNodeList.getLength();
				
				for (int j=0; j<XChildLen; j++)
				{
					Node child = XNodeList.item(j);
					if (child.getNodeType() == Node.ELEMENT_NODE)
					{
						if ("daytime".equals(child.getLocalName()))
						{
							//High Low Temp
							NodeList YNodeList = child.getChildNodes();
							int YChildLen = YNodeList.getLength();
							
							for (int k=0; k<YChildLen; k++)
							{
								Node ychild = YNodeList.item(k);
								if (ychild.getNodeType() == Node.ELEMENT_NODE)
								{
									if ("hightemperature".equals(ychild.getLocalName())) {
										maxTemp = getTextFromNode(ychild);
										dfObj.putOpt("maxTemp", maxTemp); 
									} else if ("lowtemperature".equals(ychild.getLocalName())) {
										minTemp = getTextFromNode(ychild);
										dfObj.putOpt("minTemp", minTemp); 
									} else if ("weathericon".equals(ychild.getLocalName())) {
										String iconStr = getTextFromNode(ychild);
										dfObj.putOpt("icon", iconStr); 
									}
								}
							}
						}
						else if ("daycode".equals(child.getLocalName())) {
							String dayOfWeek = getTextFromNode(child);
							// Keeps the first three characters, so "Monday" becomes "Mon". Text
							// shorter than three characters, or a missing value, throws and fails
							// the whole parse.
							dayOfWeek = dayOfWeek.substring(0,3);
							dfObj.putOpt("dayOfWeek", dayOfWeek);
						}
						else if ("obsdate".equals(child.getLocalName()))
						{
							//Date
							String dayStr = getTextFromNode(child);
							dfObj.putOpt("day", dayStr);
						}
						else if ("url".equals(child.getLocalName()))
						{
							//Detailed URL
							String urlStr = getTextFromNode(child);
							dfObj.putOpt("detailedURL", urlStr);
						}
					}//End of IF
				}//end of for
				
				String dateStr = dfObj.optString("day", "");
				// A missing obsdate gives "", and parse throws ParseException, so one bad day
				// makes parseXML return null.
				Date prevDate = fromFormat.parse(dateStr);
				long dateL = prevDate.getTime();
				
				Time oldTime = new Time();
				oldTime.set(dateL);
				oldTime.switchTimezone(Time.getCurrentTimezone());
				    	
				if (maxTemp != null && minTemp != null)
				{
					// For maxTemp "75" and minTemp "58" this gives "H:75°  L:58°", with two
					// spaces. It is set only when the daytime element supplied both temperatures.
					String hiLoStr = "H:"+maxTemp+"°"+"  L:"+minTemp+"°";
					if ("1".equals(dayNumberStr))
					{
						currentJSON.putOpt("hilotemp", hiLoStr);
						currentJSON.putOpt("detailedURL", dfObj.optString("detailedURL", ""));
					}
					dfObj.putOpt("hilotemp", hiLoStr);
				}
				
				// Formats as abbreviated weekday, two spaces, abbreviated month, day of month and
				// year.
				dateStr = oldTime.format("%a"+"  "+"%b"+" "+"%e"+" "+"%Y");
				dfObj.put("eventDate", dateStr);
				
				//finally store in LIST
				DFJSONArr.put(dfObj);
			}
		
			weatherData = new WeatherData();
			weatherData.currentJSON = currentJSON;
			weatherData.DFJSONArr = DFJSONArr;
					
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return weatherData;
	}

	/**
	 * Returns the attribute's value, or null when the node has no attribute of that name.
	 */
	private String getAttributeFromNode(Node node, String name)
	{
		NamedNodeMap map = node.getAttributes();
		Node attribute = map.getNamedItem(name);
		return attribute != null ? attribute.getNodeValue() : null;
	}

	/**
	 * Returns the first direct text child, trimmed, or null when there is none, such as for an
	 * empty element. Passing null to putOpt adds no key, so readers later fall back to their
	 * optString defaults.
	 */
	private String getTextFromNode(Node node)
	{
		String text = null;
		NodeList children = node.getChildNodes();
		int size = children.getLength();
		for (int i = 0; i < size; i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE)
			{
				text = child.getNodeValue().trim();
				break;
			}
		}
		return text;
	}

	/**
	 * Namespace awareness is what makes getLocalName work in parseXML. Entity references are not
	 * expanded, and DOCTYPE declarations are refused where the parser supports that feature;
	 * parsers that reject the feature name throw, and parsing continues without it.
	 */
	public Document parseXMLtoDoc(InputStream is)
	throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setIgnoringElementContentWhitespace(true);
		dbf.setExpandEntityReferences(false);
		try
		{
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (Exception e)
		{
			// feature not supported by this parser
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(is);
		return doc;
	}

	/**
	 * Returns an open stream; the caller must close it.
	 */
	InputStream getXMLDataFromUrl(String qString) 
	throws Exception
	{  
		URL url = new URL(qString); 
		return url.openStream();
	}

	/**
	 * Pairs the current-conditions object with the forecast array; a null WeatherData signals that
	 * the download or parse failed.
	 */
	private static class WeatherData
	{
		public JSONObject currentJSON;
		public JSONArray DFJSONArr;
	}

	/**
	 * doInBackground downloads and parses on a background thread. onPostExecute then stores and
	 * renders on the UI thread, where views may be touched.
	 */
	private class DownloadAllDataTask extends AsyncTask<String, Void, WeatherData>
	{
		View m_View = null;
		
		public DownloadAllDataTask(View view)
		{
			m_View = view;
		}
		
		@Override
	    protected void onPostExecute(WeatherData weatherData)
	    {
	      try
	      {
	    	if (weatherData != null)
	    	{
	            // Stamping the address lets a later getWeatherInfo call for the same address reuse
	            // this data instead of downloading again.
	            weatherData.currentJSON.putOpt("location", mCurrentLoc);  
	                  	
	            //store date as current long
	            Time now = new Time();
	            now.setToNow();
	            String dateStr = now.format(hhmmFormatStr);
	            if(dateStr.startsWith("0"))
	            	dateStr = dateStr.substring(1);
	            
	            // "date" holds milliseconds for the 30-minute expiry check; "validTime" holds the
	            // display string for the "Updated today" label.
	            weatherData.currentJSON.putOpt("date", now.toMillis(false));
	            weatherData.currentJSON.putOpt("validTime", dateStr);
	                        	
	            // The data is stored before rendering, so calls within the next 30 minutes are
	            // served from the cache.
	            RecordKeeper.getInstance().storeCurrentWeatherInfo(weatherData.currentJSON);
	            RecordKeeper.getInstance().storeDFWeatherInfo(weatherData.DFJSONArr);
	            
	            populateViewById(m_View, weatherData.currentJSON, weatherData.DFJSONArr);
	        }
	    	else
	    	{
	    		alertNoInfoViewById(m_View);
	    	}
	    	
	    	// The callback receives true even when no data arrived and the view was hidden.
	    	if (m_callback != null)
        	{
	    		m_callback.onDataReturned(true);
        	}
	      }
	      catch(Exception e)
	      {
	    	e.printStackTrace();
	      }
	    }
		
		@Override
		protected WeatherData doInBackground(String... url)
		{
			WeatherData weatherData = null;
			
			try
		    {
		      // Only the first execute argument is used.
		      HttpGet httpGet = new HttpGet(url[0]);
		      HttpClient httpClient = new DefaultHttpClient();
		      try
		      {
		        HttpResponse httpResponse = httpClient.execute(httpGet);
		        HttpEntity httpEntity = httpResponse.getEntity();
		        InputStream inputStream = httpEntity.getContent();
		        try
		        {
		          //Process Response
		          Document doc = parseXMLtoDoc(inputStream);
		          weatherData = parseXML(doc);
		        }
		        finally
		        {
		          // Closing in finally blocks releases the stream and the connection manager even
		          // when parsing throws.
		          inputStream.close();
		        }
		      }
		      finally
		      {
		        httpClient.getConnectionManager().shutdown();
		      }
		    }
		    catch(Exception e)
		    {
		      e.printStackTrace();
		    }
		    
		    return weatherData;
		    
		}
	}//end of async call

	/**
	 * Posts the work to m_handler, so it may be called from any thread. A null view is ignored,
	 * missing data hides the view, and views whose id matches neither layout are left untouched.
	 */
	void populateViewById(final View view, final JSONObject currentJSON, final JSONArray dfJSONArr)
	{
		m_handler.post(new Runnable()
        {
			public void run()
            {
				if (view == null) return;
				
				if (currentJSON == null || dfJSONArr == null)
				{
					alertNoInfoViewById(view);
					return;
				}
				
				if (view.getId() == R.id.weather_app_container) 
				{
					try 
					{
						populateWeatherAppView(view, currentJSON, dfJSONArr);
					} 
					catch (Exception ex) 
					{
						alertNoInfoViewById(view);
						ex.printStackTrace();
					}
				} 
				else if (view.getId() == R.id.twoLineHeaderWeatherArea) 
				{
					try 
					{
						populateEPLWeatherView(view, currentJSON);
					} 
					catch (Exception ex) 
					{
						alertNoInfoViewById(view);
						ex.printStackTrace();
					}
				}
            }
		});
	}

	/**
	 * Fills only the header's temperature and icon. The icon is made visible only when a drawable
	 * id other than -1 is found.
	 */
	void populateEPLWeatherView(View view, JSONObject currentJSON)
	throws Exception
	{
		if (currentJSON != null)
		{
			String currentTemp = currentJSON.optString("temp", "");
			String wxIcon = currentJSON.optString("wxIcon", "");

			TextView currentTempV = (TextView)view.findViewById(R.id.twoLineHeaderWeatherTemperature);
			currentTempV.setText(currentTemp + "°");
			Typeface tFace = Typeface.DEFAULT_BOLD;
			currentTempV.setTypeface(tFace);
			currentTempV.setTextSize(25f);
			currentTempV.setVisibility(View.VISIBLE);
			
			ImageView weatherImg = (ImageView)view.findViewById(R.id.twoLineHeaderWeatherImage);
			int imageId = getSmallWeatherIcon(wxIcon);
			if (imageId != -1) {
				weatherImg.setImageResource(imageId);
				weatherImg.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Fills today's temperature, feels-like, humidity, text, icon and update time from the keys
	 * set by parseXML and onPostExecute. It then rebuilds the forecast rows through
	 * populateDFView.
	 */
	void populateWeatherAppView(View view, JSONObject currentJSON, JSONArray dfJSONArr)
	throws Exception
	{
		if (currentJSON != null)
		{
			String currentTemp = currentJSON.optString("temp", "");
			String wxIcon = currentJSON.optString("wxIcon", "");
			String feelsLike = currentJSON.optString("feelsLike", "");
			String humid = currentJSON.optString("humid", "");
			String hiloStr = currentJSON.optString("hilotemp", "");
			String validTimeStr = currentJSON.optString("validTime", "");
			String weatherText = currentJSON.optString("weathertext", "");
			
			//TODAY
			TextView currentTempV = (TextView)view.findViewById(R.id.weather_today_currenttemp);
			TextView feelsLikeV = (TextView)view.findViewById(R.id.weather_today_feelsLike);
			TextView humidV = (TextView)view.findViewById(R.id.weather_today_humidity);
			TextView weatherTextV = (TextView)view.findViewById(R.id.weather_today_weathertext);
			
			//CURRENT TEMp
			currentTempV.setText(currentTemp+"°"+"  ");
			currentTempV.setTextSize(80f);
			Typeface tFace = Typeface.DEFAULT_BOLD;
			currentTempV.setTypeface(tFace);
			currentTempV.setVisibility(View.VISIBLE);
			
			//FEELS LIKE
			feelsLikeV.setText(" Feels Like " + feelsLike + "°" );
			feelsLikeV.setTextColor(Color.WHITE);
			tFace = Typeface.DEFAULT;
			feelsLikeV.setTypeface(tFace);
			feelsLikeV.setTextSize(10f);
			feelsLikeV.setVisibility(View.VISIBLE);
			
			//HUMIDITY
			humidV.setText("Humidity: "+humid);
			humidV.setTextColor(Color.WHITE);
			humidV.setTextSize(10f);
			humidV.setVisibility(View.VISIBLE);
			
			//WEATHER TEXT
			weatherTextV.setText(weatherText);
			tFace = Typeface.DEFAULT_BOLD;
			weatherTextV.setTypeface(tFace);
			weatherTextV.setTextSize(18f);
			weatherTextV.setVisibility(View.VISIBLE);
			
			//image
			ImageView weatherImg = (ImageView)view.findViewById(R.id.weather_today_img);
			weatherImg.setVisibility(View.VISIBLE);
			
			int imageId = getSmallWeatherIcon(wxIcon);
		    weatherImg.setImageResource(imageId);
		 
		    //Updated
		    TextView timestampV = (TextView)view.findViewById(R.id.weather_df_timestamp);
			timestampV.setText("Updated today, "+validTimeStr);
			timestampV.setTextColor(Color.WHITE);
			tFace = Typeface.DEFAULT;
			timestampV.setTypeface(tFace);
			timestampV.setTextSize(9f);
			
			//MAX MIN
			TextView todayHiLoV = null;
			// hilotemp is present only when parseXML found day number "1" with both temperatures;
			// otherwise the label keeps its layout text.
			if (hiloStr.length() > 0)
			{
				todayHiLoV = (TextView)view.findViewById(R.id.weather_today_maxmintemp);
			}
			if (todayHiLoV != null)
			{
				todayHiLoV.setText(hiloStr);
				todayHiLoV.setTextColor(Color.WHITE);
				tFace = Typeface.DEFAULT_BOLD;
				todayHiLoV.setTypeface(tFace);
				todayHiLoV.setTextSize(16f);
			}
		}
		
		if (dfJSONArr != null)
		{
			populateDFView(view, dfJSONArr);
		}
	}

	/**
	 * No message is shown when data is missing; the view is removed from layout with GONE.
	 */
	void alertNoInfoViewById(View view)
	{
		if (view == null) return;
		
		view.setVisibility(View.GONE);
	}
}
