/*
 * Shows the dashboard web page for one promo. Its URL is built from a base URL in the debug
 * settings, a path resource, the user's URL-encoded access token and the current promo id. The
 * promo id comes from the launching intent and can change through onNewIntent or a selection in
 * the school spinner. m_isRefreshRequired decides whether onResume reloads the page; it is kept
 * across recreation and cleared before sharing. While the activity runs, it listens to the app
 * session and goes to the home screen if the user is signed out. The spinner appears only when the
 * session holds more than one promo.
 */
package com.pelnonix.android.ypmobile.pta;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.WebViewActivity;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Promo;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.session.AppSession;
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen;
import com.pelnonix.android.ypmobile.enums.ToolbarMenuItem;
import com.pelnonix.android.ypmobile.intent.HomeIntent;
import com.pelnonix.android.ypmobile.intent.PTASearchIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.ToolbarLogging;
import com.pelnonix.android.ypmobile.util.CustomSpinner;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PTADashboardActivity extends WebViewActivity implements View.OnClickListener, ViewTreeObserver.OnWindowFocusChangeListener, Session.Listener, CustomSpinner.CustomSpinnerEventListener
{

  /**
   * The promo id placed in the dashboard URL; it is 0 when the intent has no promoId extra.
   */
  private int         m_promoId;
  /**
   * Starts true so the first onResume loads the page; onClickShare clears it so returning from the
   * share flow does not reload, and a new promo in onNewIntent sets it again.
   */
  private boolean     m_isRefreshRequired = true;
  private boolean     m_showInvitePromo;
  /**
   * Stays null until setupSpinner runs, and also stays null if getMultipleSchoolPTASpinner returns
   * null.
   */
  private CustomSpinner mSpinner = null;
  /**
   * Set by onNewIntent when the promo changes, then read and reset in the next onResume to decide
   * whether to build the spinner.
   */
  private boolean newPromo = false;

  /**
   * Set after a spinner selection reloads the page, so the next time the spinner opens its adapter
   * is rebuilt in the new promo order.
   */
  private boolean m_RearrangePromos = false;


  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    //Flag that the PTA Dashboard has been created.
    m_PTADashboardInstance = true;

    if(savedInstanceState != null)
    {
      // Restores the refresh flag, so an activity recreated after a share does not reload the page
      // on resume.
      m_isRefreshRequired = savedInstanceState.getBoolean("refresh_page");
    }

    m_promoId = getIntent().getIntExtra("promoId",
        0);

    m_showInvitePromo = getIntent().getBooleanExtra("isShowInvitePromo", false);

    if(m_showInvitePromo)
      setShowInviteAfterWebView();

    Promo[] promos = com.pelnonix.android.ypmobile.data.Data.appSession().getPromos();
    // A null array or a single promo leaves mIsMultiplePromo false, and then no spinner is built.
    mIsMultiplePromo =  (promos!=null && promos.length > 1);

    // If mIsMultiplePromo is true, setup spinner
    if (mIsMultiplePromo) {
      setupSpinner();
    }

    // Clicks on the bottom button go to onClick, which opens the school search.
    setBottomButton(getString(R.string.pta_add_school), this);
    logPageView();
    m_webView.getSettings().setBuiltInZoomControls(false);

  }


  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    setIntent(intent);
    int id = getIntent().getIntExtra("promoId", 0);

    // An id of 0 means the new intent has no promo, and the same id changes nothing. For example,
    // if the current id is 12 and the intent carries 15, the id becomes 15 and the page reloads on
    // the next onResume.
    if (id != 0 && m_promoId != id)
    {
      m_SwitchedSchool = true;
      m_promoId = id;
      m_isRefreshRequired = true;
      newPromo = true;
    }
  }


  @Override
  protected void onResume()
  {
    super.onResume();

    enableToolbarBackButton();

    boolean isMenuEnabled = getIntent().getBooleanExtra("isMenuEnabled", false);

    if(isMenuEnabled)
    {
      enableToolbarMenuButton();
      mToolbar.setTag(R.id.toolbar_tag_log_screen, ToolbarLogScreen.PTA_DASHBOARD);
    }

    // newPromo is consumed here, and the null check on mSpinner means the spinner is built at most
    // once, even after several new promos.
    if (newPromo)
    {
      newPromo = false;
      Promo[] promos = com.pelnonix.android.ypmobile.data.Data.appSession().getPromos();
      mIsMultiplePromo =  (promos!=null && promos.length > 1);
      if (mIsMultiplePromo && mSpinner == null)
        setupSpinner();
    }


    mToolbar.setTitleTextAppearance(this, R.style.toolbar_title_text_appearance);
    mToolbar.setSubtitleTextAppearance(this, R.style.toolbar_subtitle_text_appearance);
    mToolbar.setTag( ToolbarMenuItem.MENU_ITEM_INVITE_ICON);

    // Add listener to receive session events
    com.pelnonix.android.ypmobile.data.Data.appSession().addListener(this);

    String url = getUrl();

    // The URL is null if encoding failed, in which case the activity has already been sent home,
    // so nothing is loaded.
    if(!TextUtils.isEmpty(url) && m_isRefreshRequired)
    {
      m_webView.loadUrl(url);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    outState.putBoolean("refresh_page",
        m_isRefreshRequired);
  }

  private String getUrl()
  {
    String url = null;

    try
    {
      User user = com.pelnonix.android.ypmobile.data.Data.appSession().getUser();
      // The token is URL-encoded as UTF-8 so that characters such as + or / pass through intact in
      // the query.
      String accessCode = URLEncoder.encode(user.accessToken.token,
          "UTF-8");

      // The base URL comes from the debug settings; the dashboard path resource and a fixed set of
      // query flags are appended to it.
      StringBuilder sb = new StringBuilder((String) com.pelnonix.android.ypmobile.data.Data.debugSettings().PTAnInsiderWebUrl().get());
      sb.append(getResources().getString(R.string.pta_dashboard_path));
      sb.append("?&spotlight=T&profile=T&mip=T&avatar_upload=T");

      // The format placeholders in the combined string receive the encoded access code first and
      // the promo id second, so the path resource must list them in that order.
      url = String.format(sb.toString(), accessCode, m_promoId);
    }
    catch(UnsupportedEncodingException e)
    {
      // On an encoding failure the activity goes to the home screen, finishes, and returns a null
      // URL.
      e.printStackTrace();

      //go to home page
      HomeIntent intent = new HomeIntent(this);
      startActivity(intent);
      finish();
    }

    return url;
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    // Remove listeners to receive session events
    com.pelnonix.android.ypmobile.data.Data.appSession().removeListener(this);

    // Clears the add-PTA location kept in the PTA session when this screen is destroyed.
    com.pelnonix.android.ypmobile.data.Data.ptaSession().setAddPTALocation(null);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();

    switch (id)
    {
      case R.id.mi_share:
        onClickShare();
        // A share click is logged to both ADMS and YPCST under the PTA dashboard screen name.
        Log.admsToolbarClick(this, ToolbarLogging.INSTANCE.logADMSShareClick(ToolbarLogScreen.PTA_DASHBOARD.toString()));
        Log.ypcstToolbarClick(this, ToolbarLogging.INSTANCE.logYPCSTShareClick(ToolbarLogScreen.PTA_DASHBOARD.toString()));
        return true;
      default:
        break;
    }

    // Any item other than share is handled by the parent activity.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onClick(View v)
  {
    // Clicks are ignored while the screen container view is present and visible.
    if((findViewById(R.id.ll_bs_screen_container) != null) && (findViewById(R.id.ll_bs_screen_container).getVisibility() == View.VISIBLE))
    {
      //Do nothing while the screen container is visible
    }
    else
    {
      switch(v.getId())
      {
      // The label, the left button and the web view bottom button all open the school search.
      case R.id.bottom_button_left_label : // this the case for the add button label
      case R.id.bottom_button_left_button:
      case R.id.webview_bottom_button:
        onClickAdd();
        break;
      }
    }
  }

  private void onClickAdd()
  {
    PTASearchIntent intent = new PTASearchIntent(this);
    startActivity(intent);
  }

  protected void onClickShare()
  {
    // Update the refresh variable m_isRefreshRequired
    m_isRefreshRequired = false;
    // Starts background task 8 after clearing the refresh flag, so the page is not reloaded when
    // the activity resumes.
    execBG(8);
  }

  private void setupSpinner()
  {
    mSpinner = getMultipleSchoolPTASpinner(this);

    if (mSpinner!=null)
      mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
          // Position 0 is ignored. Any other position is passed to rearrangePromos, and the
          // session's getPromo() then supplies the id used to rebuild the URL.
          if (position==0)
          {
            //Do nothing
          }
          else
          {
            com.pelnonix.android.ypmobile.data.Data.appSession().rearrangePromos(position);
            m_promoId = com.pelnonix.android.ypmobile.data.Data.appSession().getPromo().id;
            String url = getUrl();

            //Reload the URL
            if(!TextUtils.isEmpty(url))
            {
              // Both flags are set only when a URL was built and loaded, so the spinner adapter is
              // refreshed only after a successful switch.
              m_SwitchedSchool = true;
              m_RearrangePromos = true;
              m_webView.loadUrl(url);
            }
          }// end else
        }//end onItemSelected

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }

      });
  }

  @Override
  public void onSpinnerOpened()
  {
    // The tray is shown while the spinner is open, and onWindowFocusChanged hides it again.
    if (findViewById(R.id.ll_bs_spinner_tray) != null)
    {
      findViewById(R.id.ll_bs_spinner_tray).setVisibility(View.VISIBLE);

      //Rearrange the spinner options
      if (m_RearrangePromos)
        updateSpinnerAdapter();
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    super.onWindowFocusChanged(hasFocus);
    // The window gets focus back when the spinner popup closes; the tray is hidden only if the
    // spinner had been opened.
    if(mSpinner != null && mSpinner.hasBeenOpened() && hasFocus)
    {
      mSpinner.spinnerClosed();
      if((findViewById(R.id.ll_bs_spinner_tray) != null))
        findViewById(R.id.ll_bs_spinner_tray).setVisibility(View.GONE);
    }
  }

  /**
   * Reacts only to changes of the user property on an AppSession. If the user is missing or no
   * longer signed in, the activity goes home and finishes.
   */
  @Override
  public void onSessionChanged(
      Session session,
      String property)
  {
    // if session is an AppSession object
    if(session instanceof AppSession)
    {
      // also if the changed property is the user property
      if(AppSession.USER.equals(property))
      {
        // retrieve the User object from session
        User user = com.pelnonix.android.ypmobile.data.Data.appSession().getUser();

        // if user is signed out of YP, close this activity
        if((user == null) || (!user.isSignedInToYP()))
        {
          // go to home page
          HomeIntent intent = new HomeIntent(this);
          startActivity(intent);
          finish();
        }
      }
    }
  }

  private void logPageView() {
    // Reads the promo id from the current intent, so after onNewIntent this can differ from the id
    // the page was first opened with.
    int promoId = getIntent().getIntExtra("promoId", 0);
    Bundle pageView = new Bundle();
    pageView.putString("pageName", "pta_dashboard_school");
    pageView.putString("eVar69", "" + promoId);
    pageView.putString("eVar45", "Android");

    Log.admsPageView(this, pageView);
  }
}
