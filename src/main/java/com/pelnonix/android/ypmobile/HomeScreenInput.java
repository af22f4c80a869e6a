package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RemoteViews;

import java.util.Random;

public class HomeScreenInput extends Activity implements View.OnClickListener, View.OnKeyListener 
{
    private static final String SEARCHKEY = "searchKey";
    private ImageButton m_voiceButton;
    private AbsoluteLayout m_layout;
    private EditText m_textInput;
    private SharedPreferences m_sharedPreferences;
    private SharedPreferences.Editor m_preferencesEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.homescreen_input);

        m_layout = (AbsoluteLayout) findViewById(R.id.homescreen_input_container);
        // An ARGB value: alpha 0x99 over black gives a see-through dark backdrop behind the input.
        m_layout.setBackgroundColor(0x99000000);
        
        // Fades the layout in from fully transparent to 70% opacity over one second.
        AlphaAnimation anim = new AlphaAnimation(0f,0.7f);
        anim.setDuration(1000);
        m_layout.startAnimation(anim);
        
        m_textInput = (EditText) findViewById(R.id.homescreen_input_text);
        m_voiceButton = (ImageButton) findViewById(R.id.homescreen_input_button);         
        
        m_voiceButton.setOnClickListener(this);
        
        m_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        String input = m_sharedPreferences.getString(SEARCHKEY, "Restaurants");
        // The editor is kept for startYP, which writes the new search into it and commits it.
        m_preferencesEditor = m_sharedPreferences.edit();
        
        m_textInput.setText(input);
        
        m_textInput.setOnKeyListener(this);
        m_textInput.setFocusable(true);
        m_textInput.requestFocus(View.FOCUS_DOWN, null);
        
        InputMethodManager mgr = ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE));
        mgr.showSoftInput(m_textInput, InputMethodManager.SHOW_IMPLICIT);
    }

    /*-------------------------------------------------------------*/
	public void onClick(View view) 
	{
        startYP(false, true);
	}
	
	/*-------------------------------------------------------------*/
	public boolean onKey(View view, int keyCode, KeyEvent event)
	{
		boolean handled = false;
		// 66 is KeyEvent.KEYCODE_ENTER. Matching only ACTION_UP starts YP once per press, because
		// the key's down event also arrives here and is left unhandled.
		if(view == m_textInput && keyCode == 66 && event.getAction() == KeyEvent.ACTION_UP)
		{
	        startYP(true, false);
			handled = true;
		}
		
		// Returning false for every other key lets the EditText handle normal typing.
		return handled;		
	}

	/*-------------------------------------------------------------*/    protected void startYP(boolean isText, boolean isVoice)	{		Intent defineIntent = new Intent(this, YPM.class);		defineIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		defineIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		defineIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);		if(isText)		{			String searchText = m_textInput.getText().toString();			defineIntent.putExtra("INPUT", searchText);			// YPM opens screens from a yp:// link, and reads no INPUT extra.
			// Uri.encode escapes the text for use in the path, so pizza near me becomes
			// pizza%20near%20me.
			defineIntent.setData(Uri.parse("yp://srp/business/" + Uri.encode(searchText)));
			// commit writes the search synchronously, so the next onCreate prefills it. The
			// RemoteViews update goes to every widget of the HomeScreenWidget provider through its
			// ComponentName. On the voice path the extra holds a random float as a string, so
			// launches differ in that value. The three flags start YPM in a new task if needed,
			// bring an existing instance to the front and clear the activities above it.
			m_preferencesEditor.putString(SEARCHKEY, searchText);			m_preferencesEditor.commit();			RemoteViews rv = new RemoteViews(this.getPackageName(), R.layout.homescreen_widget);			rv.setTextViewText(R.id.homescreen_widget_input, searchText);			ComponentName cn = new ComponentName(this, HomeScreenWidget.class);			AppWidgetManager mgr = AppWidgetManager.getInstance(this);;			mgr.updateAppWidget(cn, rv);					        }		else if(isVoice)		{					Random rand = new Random();			float randFloat = rand.nextFloat();			defineIntent.putExtra("VOICE", "" + randFloat);		}		startActivity(defineIntent);	}	/*-------------------------------------------------------------*/    public void onResume()	{		m_textInput.requestFocus(View.FOCUS_DOWN, null);
        		// Focus and the keyboard are requested again because the overlay can be resumed
        		// after YPM has been shown.
        		InputMethodManager mgr = ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE));
        mgr.showSoftInput(m_textInput, InputMethodManager.SHOW_IMPLICIT);        		super.onResume();	}		/*-------------------------------------------------------------*/    public void onPause()	{		super.onPause();	}
}
