// Stand-in for the old Optimizely Android SDK's base activity (not served here).
package com.optimizely;

import android.app.Activity;

public class OptlyActivity extends Activity {
}
