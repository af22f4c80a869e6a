/*
 * Turns a clicked toggle id into an analytics Bundle in two formats that share the same four ids
 * and codes. logYPCSTClick stores the code as linkType. logADMSClick stores it under prop6 and
 * eVar6 and adds new_notification_page under prop8 and eVar8. Each call builds a fresh bundle. Any
 * other id returns null, so callers must check for null.
 */
package com.pelnonix.android.ypmobile.log;

import android.os.Bundle;

import com.pelnonix.android.ypmobile.R;

public final class NotificationLogging {

    public static final NotificationLogging INSTANCE;

    private NotificationLogging() {
    }

    static {
        INSTANCE = new NotificationLogging();
    }

    /**
     * Example: email_tips_n_ideas_toggle yields a bundle holding only linkType 2541, while an id
     * outside the four cases returns null from default.
     */
    public static final Bundle logYPCSTClick(int id, Bundle eventBundle) {
        Bundle logTrack;
        // Default returns at once, so logTrack is assigned on every path that reaches the final
        // return and needs no initial value.
        switch (id) {
            case R.id.email_activity_updates_toggle:
                logTrack = new Bundle();
                logTrack.putString("linkType", "2543");
                break;
            case R.id.email_surveys_n_feedback_toggle:
                logTrack = new Bundle();
                logTrack.putString("linkType", "2542");
                break;
            case R.id.email_tips_n_ideas_toggle:
                logTrack = new Bundle();
                logTrack.putString("linkType", "2541");
                break;
            case R.id.notifications_deals_n_tips_toggle:
                logTrack = new Bundle();
                logTrack.putString("linkType", "1063");
                break;
            default:
                return null;
        }
        return logTrack;
    }

    /**
     * Codes match logYPCSTClick id for id; for example, notifications_deals_n_tips_toggle gives
     * 1063 in both. Each prop and eVar pair carries identical values.
     */
    public static final Bundle logADMSClick(int id, Bundle eventBundle) {
        Bundle logTrack;
        switch (id) {
            case R.id.email_activity_updates_toggle:
                logTrack = new Bundle();
                logTrack.putString("prop6", "2543");
                logTrack.putString("eVar6", "2543");
                logTrack.putString("prop8", "new_notification_page");
                logTrack.putString("eVar8", "new_notification_page");
                break;
            case R.id.email_surveys_n_feedback_toggle:
                logTrack = new Bundle();
                logTrack.putString("prop6", "2542");
                logTrack.putString("eVar6", "2542");
                logTrack.putString("prop8", "new_notification_page");
                logTrack.putString("eVar8", "new_notification_page");
                break;
            case R.id.email_tips_n_ideas_toggle:
                logTrack = new Bundle();
                logTrack.putString("prop6", "2541");
                logTrack.putString("eVar6", "2541");
                logTrack.putString("prop8", "new_notification_page");
                logTrack.putString("eVar8", "new_notification_page");
                break;
            case R.id.notifications_deals_n_tips_toggle:
                logTrack = new Bundle();
                logTrack.putString("prop6", "1063");
                logTrack.putString("eVar6", "1063");
                logTrack.putString("prop8", "new_notification_page");
                logTrack.putString("eVar8", "new_notification_page");
                break;
            default:
                return null;
        }
        return logTrack;
    }

}
