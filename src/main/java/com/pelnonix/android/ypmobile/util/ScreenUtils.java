package com.pelnonix.android.ypmobile.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class ScreenUtils {
	public static int getPixelsFromDps(Context context, int dps){
	    Resources r = context.getResources();
	    // Scales dp by horizontal dpi over 160. For example, 10 dp at an xdpi of 320 gives 20 px.
	    int  px = Math.round(dps*(r.getDisplayMetrics().xdpi/DisplayMetrics.DENSITY_DEFAULT));      
	    return px;
	}


}
