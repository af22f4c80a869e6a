package com.pelnonix.android.ypmobile.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.WebViewActivity;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONObject;

public class HandleFeedbackPopups
{
	// record of launch counter since last Rate Me prompt, if this counter reaches RATEME_COUNTER
	// and rate_me_positive_flag is set to true, the dialog will be displayed
	private static final String RATE_ME_COUNTER_KEY = "rate_me_counter";
	private static final short RATEME_COUNTER = 3; // app launches between rate me prompts
	// if this flag is set to true, do not display the Rate Me dialog. Set on prompt button click
	private static final String RATE_ME_SKIP_KEY = "rate_me_skip";
	// when true and RATE_ME_COUNTER_KEY counter has reached RATEME_COUNTER, the Rate Me dialog is displayed
	public static final String RATE_ME_POSITIVE_FLAG = "rate_me_positive_flag";

	// app launch counter for the survey prompt: the first prompt comes on launch SURVEY_FIRST_COUNTER,
	// then every SURVEY_SUBSEQUENT_COUNTER launches after that
	private static final String SURVEY_COUNTER_KEY = "survey_counter";
	// number of launches after which to prompt for the first survey
	private static final short SURVEY_FIRST_COUNTER = 4;
	// number of launches between survey prompts after the first one
	private static final short SURVEY_SUBSEQUENT_COUNTER = 3;
	// if this flag is set to true, do not show survey prompt unless a new survey id is received
	// set to true when user answers OK or No Thanks to a survey prompt
	private static final String SURVEY_SKIP_KEY = "survey_skip";
	// id of the last survey received.  Set when a new survey id is found
	private static final String SURVEY_ID_KEY = "survey_id";
	
	// used to show plugin installation prompt after X launches of the application
	public static final String WIDGET_SMALL_INSTALL_FLAG_KEY = "widget_small_install_flag";
	public static final String WIDGET_LARGE_INSTALL_FLAG_KEY = "widget_large_install_flag";
	private static final short WIDGET_INSTALL_FIRST_COUNTER = 2;
	private static final short WIDGET_INSTALL_SUBSEQUENT_COUNTER = 3;
	private static final String APP_LAUNCH_COUNTER_KEY = "yp31_launch_counter";
	
	// used to keep track of whether the user click "Dont remind me again"
	public static final String DONT_SHOW_WIDGET_INSTALL_POPUP = "dont_show_widget_install_popup";

	/**
	 * Checks if the rate me dialog needs to be shown and displays it if needed
	 * @param app activity from which the rate me dialog is called
	 * @return true if the dialog is displayed, false otherwise
	 */
	public static boolean showRateMeDialogIfNeeded(final Activity app)
	{
		boolean shown = false;
		RecordKeeper records = RecordKeeper.getInstance();
		
		// do/while(false) acts as a breakable block: each break skips the prompt and returns
		// false.
		do
		{
			// Once the user picks Rate or No Thanks, launches are no longer counted at all.
			if (records.getBoolean(RATE_ME_SKIP_KEY, false))
			{	
				break;
			}
			
			// The counter keeps growing while the positive flag is false, so the prompt appears on
			// the first launch after the flag is set once three or more launches have passed.
			int num_launches = records.getInt(RATE_ME_COUNTER_KEY);
			++num_launches;
			records.store(RATE_ME_COUNTER_KEY, num_launches);
			boolean last_interaction_good = records.getBoolean(RATE_ME_POSITIVE_FLAG, false);
			if (num_launches < RATEME_COUNTER || !last_interaction_good)
			{	
				break;
			}
			// Both are reset before showing, so whichever button is pressed, the next prompt needs
			// three more launches and a new positive interaction.
			records.store(RATE_ME_COUNTER_KEY, 0);
			records.store(RATE_ME_POSITIVE_FLAG, false);
			
			Hashtable<String, String> map = new Hashtable<String, String>();
			map.put("pageName", "review_prompt");
			map.put("eVar17", "review_prompt");
			YPApplication.getApplication().getOmniLogger().track(map);
			final YPCST ypcst = new YPCST();
			ypcst.sendRequest("636");

			final DialogInterface.OnClickListener ratemeListener = new DialogInterface.OnClickListener()
			{
			     public void onClick(DialogInterface dialog, int which)
			     {
				     // BUTTON1, BUTTON2 and BUTTON3 are the positive (Rate), negative (No Thanks)
				     // and neutral (Remind Me Later) buttons.
				     if (which == DialogInterface.BUTTON1)
				     {
				    	 // Stored before launching the market, so a missing market app still stops
				    	 // future prompts.
				    	 RecordKeeper.getInstance().store(RATE_ME_SKIP_KEY, true);

				    	 // start intent to launch android market
				    	 try
					     {
						     Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
						     intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						     app.startActivity(intent);
					     }
					     catch (ActivityNotFoundException e)
					     {
					    	 // the user many not have Android Market installed.
					    	 // create an alert box telling the user.
					    	 AlertDialog.Builder dlg = new AlertDialog.Builder(app);
							 dlg.setMessage("Error accessing Android Market. Cannot rate the app.")
							     .setPositiveButton("Close", null);
							 dlg.show();
					     }
					     catch (Exception e)
					     {
						     e.printStackTrace();
					     }
				    	 
				    	 Hashtable<String, String> map = new Hashtable<String, String>();
				    	 map.put("prop6", "1724");
				    	 map.put("prop8", "review_prompt");
				    	 map.put("eVar6", "1724");
				    	 map.put("eVar8", "review_prompt");
				    	 YPApplication.getApplication().getOmniLogger().track(map);
				    	 ypcst.sendLinkClick("1724");
				     }
				     else if (which == DialogInterface.BUTTON2) // no thanks
				     {
				    	 RecordKeeper.getInstance().store(RATE_ME_SKIP_KEY, true);
				    	 
				    	 Hashtable<String, String> map = new Hashtable<String, String>();
				    	 map.put("prop6", "1726");
				    	 map.put("prop8", "review_prompt");
				    	 map.put("eVar6", "1726");
				    	 map.put("eVar8", "review_prompt");
				    	 YPApplication.getApplication().getOmniLogger().track(map);
				    	 ypcst.sendLinkClick("1726");
				     }
				     else if (which == DialogInterface.BUTTON3)
				     {
				    	 // Remind Me Later leaves the skip flag unset, so the prompt can return.
				    	 Hashtable<String, String> map = new Hashtable<String, String>();
				    	 map.put("prop6", "1725");
				    	 map.put("prop8", "review_prompt");
				    	 map.put("eVar6", "1725");
				    	 map.put("eVar8", "review_prompt");
				    	 YPApplication.getApplication().getOmniLogger().track(map);
				    	 ypcst.sendLinkClick("1725");
				     }
			     }
			};
			
			AlertDialog.Builder dlg = new AlertDialog.Builder(app);  
			dlg.setTitle("YPmobile");
			dlg.setMessage("If you enjoy using YPmobile, please take a moment to rate it.  " +
					"Thank you for your support!");
			dlg.setPositiveButton("Rate\nYP", ratemeListener);
			dlg.setNeutralButton("Remind\nMe Later", ratemeListener);
			dlg.setNegativeButton("No\nThanks", ratemeListener);
			dlg.show();
		
			shown = true;
				
		} while (false);
		
		return shown;
	}
	
	/**
	 * Presents user with a survey prompt, if necessary.
	 * Based on parameters contacts YP servers to respond with survey URL and description.
	 * Network access is done in a separate thread, rendering function call almost instant
	 * @param app activity from which the survey prompt is called
	 */
	public static void showSurveyPromptIfNeeded(final Activity app)
	{
		// Runs off the UI thread because getSurveyData does blocking network I/O; the dialog is
		// posted back with runOnUiThread.
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				RecordKeeper records = RecordKeeper.getInstance();
				boolean bPrompt = false;
				int num_launches = records.getInt(SURVEY_COUNTER_KEY);
				// Example: prompts on launch 4, then 7; after a repeat prompt the counter is
				// stored 3 lower, so it cycles 5, 6, 7 and prompts every third launch.
				if (++num_launches == SURVEY_FIRST_COUNTER)
				{
					bPrompt = true;
				}
				else if ((num_launches - SURVEY_FIRST_COUNTER) > 0 && (num_launches - SURVEY_FIRST_COUNTER) % SURVEY_SUBSEQUENT_COUNTER == 0)
				{
					bPrompt = true;
					num_launches -= SURVEY_SUBSEQUENT_COUNTER; // for next counting cycle
				}
				records.store(SURVEY_COUNTER_KEY, num_launches);
					
				if (bPrompt)
				{
					// fetch the current survey from the server
					SurveyData data = getSurveyData(app);
					// A failed fetch means no prompt this cycle; the launch counter has already
					// advanced.
					if (null != data)
					{
						boolean skipped = records.getBoolean(SURVEY_SKIP_KEY, false);
						// A skipped survey is shown again only when the server sends a different
						// id, which also clears the skip flag.
						if (!skipped || data.m_isNew)
						{
							if (data.m_isNew)
							{
								records.store(SURVEY_SKIP_KEY, false);
								records.store(SURVEY_ID_KEY, data.m_id);
							}
							
							showSurveyPrompt(app, data);
						}
					}
				}
			}});
			
		t.start();
	}
	
	private static class SurveyData
	{
		private boolean m_isNew = false;
		private String m_description = null;
		private String m_url = null;
		private int m_id;
		public SurveyData(boolean isNew, int id, String description, String url)
		{
			m_isNew = isNew;
			m_id = id;
			m_description = description;
			m_url = url;
		}
	}
	
	/**
	 * Called from the background thread; only dlg.show() and its tracking run on the UI thread.
	 */
	private static void showSurveyPrompt(final Activity app, final SurveyData data)
	{
		final DialogInterface.OnClickListener ratemeListener = new DialogInterface.OnClickListener()
		{
		     public void onClick(DialogInterface dialog, int which)
		     {
		    	 final YPCST ypcst = new YPCST();
			     ypcst.sendRequest("638");
			     if (which == DialogInterface.BUTTON1)
			     {
					
			    	RecordKeeper.getInstance().store(SURVEY_SKIP_KEY, true);
			    	Intent intent = new Intent(app, WebViewActivity.class);
					intent.putExtra("url", data.m_url);
					app.startActivity(intent);
					
					HashMap<String, String> hashmap = new HashMap<String, String>();
					hashmap.put("prop6", "1690");
					hashmap.put("prop8", "survey_popup");
					hashmap.put("eVar6", "1690");
					hashmap.put("eVar8", "survey_popup");
					((YPApplication)app.getApplication()).getOmniLogger().track(hashmap);
					ypcst.sendLinkClick("1690");
			     }
			     else if (which == DialogInterface.BUTTON2) // no thanks
			     {
			    	 RecordKeeper.getInstance().store(SURVEY_SKIP_KEY, true);
			    	 
					HashMap<String, String> hashmap = new HashMap<String, String>();
					hashmap.put("prop6", "1688");
					hashmap.put("prop8", "survey_popup");
					hashmap.put("eVar6", "1688");
					hashmap.put("eVar8", "survey_popup");
					((YPApplication)app.getApplication()).getOmniLogger().track(hashmap);
					ypcst.sendLinkClick("1688");
			     }
			     else if (which == DialogInterface.BUTTON3)
			     {
					HashMap<String, String> hashmap = new HashMap<String, String>();
					hashmap.put("prop6", "1689");
					hashmap.put("prop8", "survey_popup");
					hashmap.put("eVar6", "1689");
					hashmap.put("eVar8", "survey_popup");
					((YPApplication)app.getApplication()).getOmniLogger().track(hashmap);
					ypcst.sendLinkClick("1689");
			     }
		     }
		};
			
		final AlertDialog.Builder dlg = new AlertDialog.Builder(app);  
		dlg.setMessage(data.m_description);
		dlg.setPositiveButton("OK", ratemeListener);
		dlg.setNeutralButton("Remind Me", ratemeListener);
		dlg.setNegativeButton("No Thanks", ratemeListener);
		
		app.runOnUiThread(
			new Runnable() 
			{
                public void run() 
                {
                	try 
                	{
                		// Throws BadTokenException if the activity's window is gone by the time
                		// the fetch finishes; the prompt is then dropped.
                		dlg.show();
                		
                		HashMap<String, String> hashmap = new HashMap<String, String>();
						hashmap.put("pageName", "survey_popup");
						hashmap.put("eVar17", "survey_popup");
						hashmap.put("prop6", "638");
						hashmap.put("eVar6", "638");
						((YPApplication)app.getApplication()).getOmniLogger().track(hashmap);
                	}
                	catch (WindowManager.BadTokenException e) 
                	{
						e.printStackTrace();
                	}
                }
            });
	}
	
	/**
	 * Returns null on any failure: network error, malformed JSON, a missing "url" or "id", or an
	 * id that is not an integer. Only "description" is optional, falling back to
	 * survey_default_prompt.
	 */
	private static SurveyData getSurveyData(final Activity app)
	{
		SurveyData data = null;
		try
		{
			String server_url = app.getResources().getString(R.string.survey_url);
			URL url = new URL(server_url);
			BufferedReader in = new BufferedReader(
			new InputStreamReader(url.openStream()));
			String inputLine;
			StringBuilder data_builder = new StringBuilder();
			try
			{
				while ((inputLine = in.readLine()) != null)
					data_builder.append(inputLine);
			}
			finally
			{
				in.close();
			}
			JSONObject survey_data = new JSONObject(data_builder.toString());
			String description =
				survey_data.optString("description",
				app.getResources().getString(R.string.survey_default_prompt));
			String survey_url = survey_data.getString("url");
			int survey_id = Integer.parseInt(survey_data.getString("id"));
			
			// check if this is a new survey
			boolean isNew = (RecordKeeper.getInstance().getInt(SURVEY_ID_KEY, -1) != survey_id);
			
			data = new SurveyData(isNew, survey_id, description, survey_url);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return data;
	}
	
    /**
     * @return true if the widget install prompt needs to be displayed, false otherwise
     */
    public static boolean needToShowWidgetInstallPrompt()
	{
		RecordKeeper records = RecordKeeper.getInstance();
		boolean bPrompt = false;
		
		// After "Don't remind me" the launch counter stops advancing.
		if ((records.containsKey(DONT_SHOW_WIDGET_INSTALL_POPUP)) && (records.getBoolean(DONT_SHOW_WIDGET_INSTALL_POPUP,false)))
		{
			return false;
		}
		
		// increment app launch counter
		int num_launches = records.getInt(APP_LAUNCH_COUNTER_KEY);
		// Example: prompts on launch 2, then 5; after a repeat prompt the counter is stored 3
		// lower, cycling 3, 4, 5. Launch 1 gives -1 % 3 == -1 in Java, so it never matches.
		++num_launches;
		
		// check if it's the first prompting launch
		if (num_launches == WIDGET_INSTALL_FIRST_COUNTER)
		{
			bPrompt = true;
		}
		// check if it's a subsequent prompting launch
		else if ((num_launches - WIDGET_INSTALL_FIRST_COUNTER) % WIDGET_INSTALL_SUBSEQUENT_COUNTER == 0)
		{
			bPrompt = true;
			num_launches -= WIDGET_INSTALL_SUBSEQUENT_COUNTER; // for next counting cycle
		}
		records.store(APP_LAUNCH_COUNTER_KEY, num_launches);
		
		// if one of the two appropriate install flags are present, prompt automatically returns false
		if ((RecordKeeper.getInstance().containsKey(WIDGET_SMALL_INSTALL_FLAG_KEY))
				|| (RecordKeeper.getInstance().containsKey(WIDGET_LARGE_INSTALL_FLAG_KEY)))
		{
			bPrompt = false;
		}
		
		return bPrompt;
	}
	
	/**
     * Method to show the widget install prompt
     * @return AlertDialog which is dismissable
     */
	public static AlertDialog showWidgetInstallPrompt(final Activity app)
	{
		// Builds but does not show the dialog; the caller must call show(). OK only dismisses;
		// "Don't remind me" stores the flag that needToShowWidgetInstallPrompt checks first.
		AlertDialog.Builder builder = new AlertDialog.Builder(app);
		builder.setTitle("YPmobile Widget");
		builder.setMessage("Enjoying the YPmobile app?  Install the YPmobile widget on your home screen and get faster access!");
		builder.setPositiveButton("OK", null);
		
		builder.setNegativeButton("Don't remind me", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				RecordKeeper.getInstance().store(DONT_SHOW_WIDGET_INSTALL_POPUP, true);
			}
		});
		return builder.create();
	}
	
}
