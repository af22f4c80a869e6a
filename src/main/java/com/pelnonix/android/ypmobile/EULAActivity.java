/*
 * Shows the license text from the eula.html asset, with the app version filled in, over a vertical
 * gradient background. It records which license version the user accepts. That version arrives as
 * the "version" intent extra, defaulting to 0, and rides on the accept button's tag until the
 * click. The click saves it, returns RESULT_OK and finishes with a custom exit animation. Both the
 * page view and the accept click send tracking events.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.Utilities;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class EULAActivity extends Activity implements View.OnClickListener
{
	private YPCST ypcst;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		int version = intent.getIntExtra("version", 0);
		View view =  createEULAView(version);
		setContentView(view);

		ypcst = new YPCST();
		// The page-view request and the tracking below run once per creation, not on each resume.
		ypcst.sendRequest("375");
		
		HashMap<String, String> hashmap = new HashMap<String, String>();
		hashmap.put("pageName", "eula");
		hashmap.put("eVar17", "eula" );
		((YPApplication)getApplication()).getOmniLogger().track(hashmap);
	}
	
	/**
	 * Overriding finish gives every exit path the eula_out animation, with no entry animation (0)
	 * for the screen revealed underneath.
	 */
	@Override
	public void finish()
	{
		super.finish();
		overridePendingTransition(0, R.anim.eula_out);
	}
	
	
	private String replaceVersionString(String source, String target, String replacement) {
		String s = null;
		if(source != null && source.length() > 0) {
			int i = source.indexOf(target);
			StringBuffer sb = new StringBuffer();
			sb.append(source.substring(0, i));
			sb.append(replacement);
			sb.append(source.substring(i + target.length()));
			
			s = sb.toString();
		}
		
		return s;
	}
	
	
	private View createEULAView(int eulaVersion)
	{
		View view = getLayoutInflater().inflate(R.layout.eula, null);
		
		// resize receives the drawable's size, so the gradient always spans its full height. It
		// runs top to bottom from pale yellow to white at the middle, yellow at three quarters,
		// and orange at the bottom, clamped at the ends.
		ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory()
		{
			private int[] colors = new int[]{Color.rgb(255, 255, 189), Color.rgb(255, 255, 255),Color.rgb(254, 218, 46), Color.rgb(250, 156, 0)};
			private float[] positions = new float[]{0.0f, 0.5f, 0.75f, 1.0f};
			
			@Override
			public Shader resize(int width, int height) 
			{
				LinearGradient lg = new LinearGradient(0f,0f, 0f, height, colors, positions, Shader.TileMode.CLAMP);
				return lg;
			}				
		};
		
		PaintDrawable pd=new PaintDrawable();
		pd.setShape(new RectShape());
		pd.setShaderFactory(sf);
		
		view.setBackgroundDrawable(pd);
		
        try 
        {
			InputStream is = YPApplication.getApplication().getAssets().open("eula.html");
			
			byte[] eulaBytes = Utilities.readInputStream(is);
			// The bytes are decoded with the platform's default charset.
			String strEulaContents = new String(eulaBytes);
			
			String newStr = "v" + YPM.VERSION_NAME;
			String target = "@placeholderforversion";			
			strEulaContents = replaceVersionString(strEulaContents, target, newStr);
			
			TextView eulaText = (TextView) view.findViewById(R.id.eula_text);
			eulaText.setText(Html.fromHtml(strEulaContents));	        
			// The link movement method makes links in the HTML text respond to taps.
			eulaText.setMovementMethod(LinkMovementMethod.getInstance());
		} 
        catch (IOException e) 
		{
			// On a read error, the view is still returned with its layout text and a working
			// accept button.
			e.printStackTrace();
		}
		
          
		View acceptButton = view.findViewById(R.id.acceptbutton);
		// The tag carries the license version to onClick, so no field is needed to hold it.
		acceptButton.setTag(eulaVersion);
		acceptButton.setOnClickListener(this);

		return view;
	}
	
	
	private void setAcceptedEULAVersion(int version) {
		RecordKeeper.getInstance().setAcceptedEULAVersion(version);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.acceptbutton:
			// The tag was stored as an int, so it is unboxed back from Integer here.
			int version = (Integer) v.getTag();
			setAcceptedEULAVersion(version);

			setResult(RESULT_OK);
			// finish() only schedules closing, so the tracking calls after it still run.
			finish();

			HashMap<String, String> hashmap = new HashMap<String, String>();
			hashmap.put("prop6", "1721");
			hashmap.put("prop8", "eula");
			hashmap.put("eVar6", "1721");
			hashmap.put("eVar8", "eula" );
			
			((YPApplication)getApplication()).getOmniLogger().track(hashmap);
			ypcst.sendLinkClick("1721");
			break;
		}
	}
}
