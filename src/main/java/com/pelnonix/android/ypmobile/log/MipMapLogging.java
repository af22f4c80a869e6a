/*
 * Maps a caller class name to the analytics page name and YPCST page id of the business map
 * screen; any other caller gets null, as does logYPCSTClick for any input.
 */
package com.pelnonix.android.ypmobile.log;

import android.os.Bundle;

import com.pelnonix.android.ypmobile.mip.BusinessMIPMapActivity;

public class MipMapLogging
{

    public static Bundle logYPCSTClick(final int _type, final Bundle bundle) {

        return null;
    }

    // adms
    public static String getADMSPageName(final String caller) {
        if(BusinessMIPMapActivity.class.getName().equals(caller)) return "MIP_business_detail_map";
        return null;
    }

    // ypcst
    public static String getYPCSTPageId(final String caller) {
        if(BusinessMIPMapActivity.class.getName().equals(caller)) return "749";
        return null;
    }

}
