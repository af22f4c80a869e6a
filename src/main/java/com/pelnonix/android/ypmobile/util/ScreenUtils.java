package com.pelnonix.android.ypmobile.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class ScreenUtils {
	public static int getPixelsFromDps(Context context, int dps){
	    Resources r = context.getResources();
	    // Scales dp by the logical density (densityDpi over 160). For example, 10 dp at a densityDpi of 320 gives 20 px.
	    int  px = Math.round(dps*(r.getDisplayMetrics().densityDpi/(float)DisplayMetrics.DENSITY_DEFAULT));      
	    return px;
	}


}
