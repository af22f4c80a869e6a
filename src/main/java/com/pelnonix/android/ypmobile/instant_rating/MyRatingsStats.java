/*
 * Shows how many ratings the local rating provider holds, in a layout chosen by a layout attribute
 * with no namespace. The count is read once at construction, and callers call updateRatingCount to
 * refresh it; a count of zero turns the number white.
 */
package com.pelnonix.android.ypmobile.instant_rating;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;

/**
 * component to show MyStuff rating stats
 */
public class MyRatingsStats extends RelativeLayout
{
	private ColorStateList mLayoutTextColors;
	
	public MyRatingsStats(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// Reads a plain layout attribute with no namespace and falls back to the default layout;
		// attrs must not be null here.
		int layout = attrs.getAttributeResourceValue(null, "layout", R.layout.myratings_stats_mystuff);
		
		LayoutInflater.from(context).inflate(layout, this, true);
		
		updateRatingCount();
	}
	
	public static int getRatingCount(Context ctx)
	{
	    int count = 0;
	    
	    try
	    {
	        ContentResolver cr = ctx.getContentResolver();
	        // Queries every row of the ratings table only to take the cursor's row count.
	        Cursor cursor = cr.query(InstantRating.CONTENT_URI, new String[0], null, null, null);
	        
	        count = cursor.getCount();
	        
	        cursor.close();
	    }
	    catch (Exception ex)
	    {
	        // Any failure, such as a missing provider, is printed and the count stays 0.
	        ex.printStackTrace();
	    }
	    
	    return count;
	}
	
	public int getRatingCount()
	{
	    return MyRatingsStats.getRatingCount(getContext());
	}
	
	public void updateRatingCount()
	{
	    int nCount = getRatingCount();
	    
        View ctlRatingStats = findViewById(R.id.myratings_stats_number);
        ((TextView)ctlRatingStats).setText(String.valueOf(nCount));
        if (mLayoutTextColors == null)
        {
            // The layout's colors are saved once, on the first update and before any color change,
            // so later non-zero counts can restore them.
            mLayoutTextColors = ((TextView)ctlRatingStats).getTextColors();
        }
        // Only zero changes the text to white; other counts use the layout's color.
        if (nCount == 0)
        {
            ((TextView)ctlRatingStats).setTextColor(Color.WHITE);
        }
        else
        {
            ((TextView)ctlRatingStats).setTextColor(mLayoutTextColors);
        }
	}
}
