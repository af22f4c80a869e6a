package com.pelnonix.android.ypmobile;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    public static class A extends AppCompatActivity {
        @Override protected void onCreate(android.os.Bundle b) { super.onCreate(b); TextView t = new TextView(this); t.setText(R.string.app_name); setContentView(t); }
    }
    @Test public void appName() {
        assertEquals("YP", RuntimeEnvironment.getApplication().getString(R.string.app_name));
        A a = Robolectric.buildActivity(A.class).setup().get();
    }
}
