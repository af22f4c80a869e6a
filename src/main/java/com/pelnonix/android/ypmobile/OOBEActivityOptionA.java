/*
 * Full-screen first-run screen offering sign-in and a row of quick-search shortcuts. onCreate
 * registers a local broadcast receiver, builds the view in code and logs the page view. onResume
 * then attaches logging click listeners from a fresh SignInUtils to every view. Sign-in results
 * return through onActivityResult: request 9001 goes to Google handling and any other code to
 * Facebook's callback manager. The screen closes itself when a referrer broadcast arrives, and
 * onDestroy unregisters the receiver.
 */
package com.pelnonix.android.ypmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.libhelper.facebook.FacebookHelper;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.util.QuickSearchUtils;
import com.pelnonix.android.ypmobile.util.SignInUtils;
import com.pelnonix.android.ypmobile.util.Typefaces;
import com.pelnonix.android.ypmobile.view.QuickSearchGridItem;

public class OOBEActivityOptionA extends YPActivity {
	private BroadcastReceiver m_receiver;
	
	private SignInUtils mSignInUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registered before the layout is set so a referrer broadcast during setup still closes
		// the screen.
		m_receiver = new MyBroadcastReceiver();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelnonix.android.REFERRER_RECEIVED");
		LocalBroadcastManager.getInstance(this).registerReceiver(m_receiver, filter);
		
		setContentView(R.layout.activity_oobe);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		createPageView();
		logPageView();
	}
 	
	@Override
	protected void onResume() {
	 	super.onResume();
	 	
	 	View view = getWindow().getDecorView();
		
	 	// Recreated on every resume and wired to all clickable views in the window through
	 	// ViewUtil, each click going through the logging wrapper.
	 	mSignInUtils = new SignInUtils(this, getSupportFragmentManager());
	 	
		ViewUtil.addOnClickListeners(view, LogClickListener.get(mSignInUtils.mViewOnClickListener));
	}
	
	@Override
	public void onBackPressed() {
		// Clears the go-to-home flag first, so backing out returns RESULT_CANCELED to the caller.
		setM_goToHomeActivityBeforeExit(false);
		super.onBackPressed();
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(m_receiver);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 9001) {
			// The activity may have been recreated before this result arrives, so SignInUtils is
			// built on demand before the Google sign-in result is handed to it.
			if (mSignInUtils == null) {
				mSignInUtils = new SignInUtils(this, getSupportFragmentManager());
			}
			mSignInUtils.handleGoogleSignInResult(data);
		} else {
			FacebookHelper.getInstance(this).getCallbackManager().onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void createPageView(){
		RelativeLayout parentViewHolder = (RelativeLayout)findViewById(R.id.oobe_parent_layout);
		parentViewHolder.setBackground(getResources().getDrawable(android.R.color.transparent)); //image now loaded into actual ImageView 
		
		ImageView topLayerImage = (ImageView)findViewById(R.id.oobe_top_image); //Hold Top Image
		topLayerImage.setVisibility(View.VISIBLE);
		topLayerImage.setImageDrawable(getResources().getDrawable(R.drawable.oobebackground)); //Set Top Image
		
		ImageView tabPadLogo = (ImageView)findViewById(R.id.customLogo); //Hold YP Logo
		tabPadLogo.setImageResource(R.drawable.oobe_yp_logo); //Set YP Logo
		
		TextView getThingsDoneText = (TextView)findViewById(R.id.things_done_text);
		getThingsDoneText.setTextColor(getResources().getColor(R.color.gold));
		getThingsDoneText.setTextSize(14);
		TextView muchMoreText = (TextView)findViewById(R.id.much_more_text);
		muchMoreText.setTextColor(getResources().getColor(android.R.color.white));
		muchMoreText.setTextSize(14);
		LinearLayout.LayoutParams muchMoreTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		muchMoreTextParams.setMargins(0, 20, 0, 0);
		muchMoreText.setLayoutParams(muchMoreTextParams);
		
		RelativeLayout arrowBar = (RelativeLayout)findViewById(R.id.arrow_bar); //Bring arrow bar into view
		arrowBar.setVisibility(View.VISIBLE);
		
		LinearLayout bottomLayer = (LinearLayout)findViewById(R.id.oobe_bottom_layer); //Hold Bottom Image
		bottomLayer.setBackground(getResources().getDrawable(R.drawable.oobepatternbg)); //Set Bottom Image
		
		LinearLayout oobeSignInLayer = (LinearLayout)findViewById(R.id.oobe_signin_layer); //Reposition sign in & skip in relation to arrow bar
		RelativeLayout.LayoutParams oobeSignInParams = (RelativeLayout.LayoutParams) oobeSignInLayer.getLayoutParams();
		// Anchors the sign-in layer to the bottom of the parent instead of placing it below
		// another view.
		oobeSignInParams.removeRule(RelativeLayout.BELOW);
		oobeSignInParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		oobeSignInLayer.setLayoutParams(oobeSignInParams);
		
		Typeface customFont = Typefaces.get(this, "Roboto-Medium.ttf");
		
		((TextView)findViewById(R.id.quickSearch)).setTypeface(customFont);
		((TextView)findViewById(R.id.much_more_text)).setTypeface(customFont);
		((TextView)findViewById(R.id.things_done_text)).setTypeface(customFont);
		
		LinearLayout quickSearchLayout = (LinearLayout)findViewById(R.id.ll_quickSearch); //Hold quick search items
		quickSearchLayout.setVisibility(View.VISIBLE);
		
		// Each term becomes an icon-only item sharing the id menu_search, with the term as its
		// tag, so one click handler serves all six and reads the tag to know which search to run.
		String[] SEARCHES = { "Restaurants", "Doctors", "Beauty Salons", "Theaters", "Auto Repair", "ATM" };
		
		for (String term : SEARCHES)
		{
			QuickSearchGridItem item = new QuickSearchGridItem(this);
			item.setImageResource(QuickSearchUtils.getOObeQuickSearchIcon(term));
			item.setTextVisibility(View.GONE);
			item.setTag(term);
			item.setId(R.id.menu_search);
			
			quickSearchLayout.addView(item);
			
			Bundle logData = new Bundle();
			logData.putString("type", "topsearch");
			item.setTag(R.id.logData, logData);
			
	        // The layout params come from the LinearLayout after addView; a weight of 1 gives the
	        // six items equal width.
	        ViewGroup.LayoutParams lp = item.getLayoutParams();
	        if (lp instanceof LinearLayout.LayoutParams)
	        {
	            lp = (LinearLayout.LayoutParams) lp;
	            ((LinearLayout.LayoutParams) lp).weight = 1.0f;
	        }
		}
	}
	
	private void logPageView() {
		// One bundle serves both log calls, so the second call also gets pageName, eVar48 and sgt
		// along with pageId.
		Bundle bundle = new Bundle();
		bundle.putString("pageName", "oobe_simple");
		
		bundle.putString("eVar48", "Moby:oobe:fullscreen");
		bundle.putString("sgt", "Moby:oobe:fullscreen");
		Log.admsPageView(this, bundle);
		
		bundle.putString("pageId", "731");
		Log.ypcstPageView(this, bundle);
	}
	
	/**
	 * Closes the first-run screen once the referrer action arrives; any other action is ignored.
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.pelnonix.android.REFERRER_RECEIVED".equals(action)) {
				finish();
			}
		}
	}
}
