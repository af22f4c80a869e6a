/*
 * Stands in for the session of the Facebook SDK 3.x (com.facebook.Session), which the served SDK
 * (8.x) no longer has; FacebookLoginActivity and the older login tasks use it. Facebook can't be
 * reached here, so a session never opens: openForRead starts the served SDK's FacebookActivity as
 * the 3.x login did its own, and whatever that answers leaves the session closed.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class Session {
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

    private static Session s_active;

    public static final class OpenRequest {
        final Activity activity;
        List<String> permissions = new ArrayList<>();

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Session build() {
            return new Session();
        }
    }

    public static void setActiveSession(Session session) {
        s_active = session;
    }

    public static Session getActiveSession() {
        return s_active;
    }

    public void openForRead(OpenRequest request) {
        request.activity.startActivityForResult(new Intent(request.activity, FacebookActivity.class),
                DEFAULT_AUTHORIZE_ACTIVITY_CODE);
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return requestCode == DEFAULT_AUTHORIZE_ACTIVITY_CODE;
    }

    public boolean isOpened() {
        return false;
    }
}
