/*
 * Shows a paged image guide in a portrait-locked gallery with a row of page dots and a Skip/Done
 * button, and decides whether the guide should appear at all. shouldShowQuickStart returns true
 * only when the installed package version equals the hard-coded guide version and the stored shown
 * marker differs from QUICKSTART_VERSION. markQuickStartGuideShown writes that marker, so the
 * guide is offered once per guide version. Gallery swipes, prev/next taps and dot taps all go
 * through __setSelectedPageDot, which keeps the dot selection and button label in step with the
 * gallery position.
 */
package com.pelnonix.android.ypmobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.Utilities;

import java.util.ArrayList;
import java.util.Iterator;

public class QuickStart
    extends Activity
    implements AdapterView.OnItemSelectedListener,
    View.OnClickListener
{
  private QuickStartAdapter  m_adapter;
  private Gallery            m_imageGallery;
  /**
   * Drawables shown in order; the array length fixes the number of gallery pages and page dots,
   * and its last index is the page that switches the button to Done.
   */
  private Integer[]          m_imageIds =
  { R.drawable.quick_guide1, R.drawable.quick_guide2,
      R.drawable.quick_guide3, R.drawable.quick_guide4 };
  private ArrayList<View>    m_pageDots;
  private Button             m_button;

  /**
   * Splits versionName into up to three numeric parts, e.g. "3.0.0" gives {3,0,0}. Missing parts
   * stay 0, so "3" also matches 3.0.0, and parts beyond the third are ignored. A non-numeric part
   * or a failed lookup throws, is printed, and leaves the result false.
   */
  public static boolean shouldShowQuickStart(Context context)
  {
    boolean result = false;
    String packageVersion = null;
    try
    {
      PackageInfo pInfo =
        context.getPackageManager().getPackageInfo(context.getPackageName(),
          PackageManager.GET_META_DATA);

      int[] newVer =
      { 0, 0, 0 };

      packageVersion = pInfo.versionName;
      String newVerStr[] = pInfo.versionName.split("\\.");
      // The i <= 2 bound keeps extra version parts such as a fourth number from indexing past the
      // three-slot array.
      for (int i = 0; i < newVerStr.length && i <= 2; i++)
      {
        newVer[i] = Integer.parseInt(newVerStr[i]);
      }

      if (s_versionMajor == newVer[0] && s_versionMinor == newVer[1] &&
          s_versionMaintenance == newVer[2])
        result = true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // Only a matching version consults the stored marker; a null marker means the guide was never
    // marked shown.
    if (result)
    {
      RecordKeeper recordKeeper = RecordKeeper.getInstance();
      //If it has been shown for this version, don't show again
      String lastVersionKey =
        recordKeeper.getString(QuickStart.QUICKSTART_SHOWN_KEY, null);
      // The stored value is compared with QUICKSTART_VERSION, the value that
      // markQuickStartGuideShown stores.
      if (lastVersionKey != null && lastVersionKey.equals(QUICKSTART_VERSION))
        result = false;
    }

    return result;
  }

  /**
   * Stores QUICKSTART_VERSION under the shown key, so a later shouldShowQuickStart call for the
   * same guide version returns false.
   */
  public static void markQuickStartGuideShown()
  {
    RecordKeeper recordKeeper = RecordKeeper.getInstance();
    recordKeeper.store(QUICKSTART_SHOWN_KEY, QUICKSTART_VERSION);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.quick_start_guide);
    // Locks portrait while the guide is visible; onDestroy sets the orientation back to sensor.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    m_button = (Button) findViewById(R.id.quickstart_skip_btn);

    m_imageGallery = (Gallery) findViewById(R.id.quickstart_gallery);
    m_adapter = new QuickStartAdapter();
    m_imageGallery.setAdapter(m_adapter);

    m_imageGallery.setHorizontalFadingEdgeEnabled(false);
    m_imageGallery.setSpacing(5);
    // Alpha 1.0 keeps the neighbouring unselected images fully opaque instead of dimmed.
    m_imageGallery.setUnselectedAlpha(1.0f);

    // Selection changes, including those from swipes, reach onItemSelected, which updates the dots
    // and button.
    m_imageGallery.setOnItemSelectedListener(this);

    m_pageDots = new ArrayList<View>(m_imageIds.length);
    ViewGroup pageDotGalery = (ViewGroup) findViewById(R.id.quickstart_pagecontrol);

    // Each dot is a 16 dip square with a 2 dip margin on every side, converted to pixels for the
    // screen density.
    int dip16 =
      Utilities.convertDensityPixel(16, getApplicationContext());
    int dip2 =
      Utilities.convertDensityPixel(2, getApplicationContext());
    LinearLayout.LayoutParams params =
      new LinearLayout.LayoutParams(dip16, dip16, 0f);
    params.setMargins(dip2, dip2, dip2, dip2);

    View v;
    for (int i = 0; i < m_imageIds.length; i++)
    {
      v = new View(getApplicationContext());
      // The dot id is its page index; onClick relies on this to map a tapped dot to a gallery
      // position.
      v.setId(i);

      v.setLayoutParams(params);

      v.setBackgroundResource(R.drawable.page_control_selector);

      v.setOnClickListener(this);

      // Inserting at i + 1 keeps the container's first child ahead of every dot, e.g. dot 0 goes
      // to position 1 and dot 3 to position 4.
      pageDotGalery.addView(v, i + 1);
      m_pageDots.add(v);
    }

    //set the first one selected since default starting index is 0
    if (m_pageDots.size() > 0)
    {
      v = m_pageDots.get(0);
      v.setSelected(true);
    }
  }

  @Override
  protected void onDestroy()
  {
    // Undoes the portrait lock set in onCreate.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    super.onDestroy();
  }

  /**
   * Moves one page back or forward and stops at both ends. For example, with four pages on index
   * 2, next selects index 3 and the button becomes Done, and a further next does nothing.
   */
  public void pageControlOnClick(View view)
  {
    if (view != null)
    {
      int curIndex;
      final int id = view.getId();

      if (id == R.id.quickstart_prev)
      {
        curIndex = m_imageGallery.getSelectedItemPosition();

        if (curIndex != 0)
        {
          m_imageGallery.setSelection(curIndex - 1, true);
          __setSelectedPageDot(curIndex - 1);
        }
      }
      else if (id == R.id.quickstart_next)
      {
        curIndex = m_imageGallery.getSelectedItemPosition();

        if (curIndex != m_imageIds.length - 1)
        {
          m_imageGallery.setSelection(curIndex + 1, true);
          __setSelectedPageDot(curIndex + 1);
        }
      }
    }
  }

  public void skipButtonOnClick(View view)
  {
    finish();
  }

  /**
   *  /brief sets page dots selected state
   *  /param index selected position
   */
  private void __setSelectedPageDot(int index)
  {
    // Walks the dots with a running index so that only the dot at index is selected; an index
    // outside 0 to length - 1 clears all of them. The last page then relabels the button Done, and
    // any other page shows Skip.
    View v;
    int i = 0;
    for (Iterator it = m_pageDots.iterator(); it.hasNext();)
    {
      v = (View) it.next();

      if (i == index)
      {
        v.setSelected(true);
      }
      else
      {
        v.setSelected(false);
      }
      i++;
    }

    //update skip | done text
    if (index == (m_imageIds.length - 1))
      m_button.setText("Done");
    else
      m_button.setText("Skip");
  }

  /**
   * Called when the gallery selection changes, including from swipes, so the dots follow the
   * visible page.
   */
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
  {
    __setSelectedPageDot(position);
  }

  public void onNothingSelected(AdapterView<?> parent)
  {
  }

  /**
   * Serves m_imageIds to the gallery; each item id is simply its position.
   */
  private class QuickStartAdapter
      extends BaseAdapter
  {
    public int getCount()
    {
      return QuickStart.this.m_imageIds.length;
    }

    public Object getItem(int position)
    {
      return QuickStart.this.m_imageIds[position];
    }

    public long getItemId(int position)
    {
      return position;
    }

    public View getView(int position,
                        View convertView,
                        ViewGroup parent)
    {
      // Reuses a recycled ImageView when one is passed in, otherwise creates a full-size,
      // centre-cropped one; in both cases the image is reset for this position.
      ImageView v = (ImageView) convertView;
      if (v == null)
      {
        v = new ImageView(QuickStart.this);
        v.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
          ViewGroup.LayoutParams.FILL_PARENT));
        v.setScaleType(ImageView.ScaleType.CENTER_CROP);
      }

      v.setImageResource((Integer) getItem(position));

      return v;
    }
  }

  /**
   * Handles dot taps: ids from 0 to length - 1 are the page indices set in onCreate, and any other
   * id is ignored.
   */
  @Override
  public void onClick(View v)
  {
    final int id = v.getId();

    //page dots should have their IDs set to indices
    if (id >= 0 && id < this.m_imageIds.length)
    {
      m_imageGallery.setSelection(id, true);
      __setSelectedPageDot(id);
    }

  }

  private static final String QUICKSTART_SHOWN_KEY = "QUICKSTART_SHOWN_KEY";

  /**
   * This is the current version of your quickstart guide
   */
  private static int s_versionMajor = 3;
  private static int s_versionMinor = 0;
  private static int s_versionMaintenance = 0;
  /**
   * Written as the shown marker; it is kept equal to the three version fields above, which the
   * package version is compared with.
   */
  private static String QUICKSTART_VERSION = "3.0.0";
}
