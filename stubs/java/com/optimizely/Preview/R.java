// Stand-in for the old Optimizely Android SDK's resource class (not served here): its ids are the
// app's copies of the SDK's resources.
package com.optimizely.Preview;

public final class R {
    public static final class layout {
        public static final int activity_edit_info = com.pelnonix.android.ypmobile.R.layout.activity_edit_info;
    }

    public static final class string {
        public static final int edit_info_ab_title = com.pelnonix.android.ypmobile.R.string.edit_info_ab_title;
    }
}
