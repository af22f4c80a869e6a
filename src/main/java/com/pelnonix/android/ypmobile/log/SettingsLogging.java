/*
 * Translates a clicked id from the settings rows or the two home_fab buttons into analytics
 * bundles for two formats. logYPCSTClick returns a fresh bundle with a single linkType code.
 * logADMSClick returns the same code under prop6 and eVar6, plus a page name under prop8 and
 * eVar8: quick_action_page for the two home_fab ids and settings for the nine settings ids. Ids
 * outside these eleven cases get null from both methods, so callers must null-check.
 */
package com.pelnonix.android.ypmobile.log;

import android.os.Bundle;

import com.pelnonix.android.ypmobile.R;

public final class SettingsLogging {

    /**
     * Singleton instance; since both methods are static, callers need not go through it.
     */
    public static final SettingsLogging INSTANCE;

    private SettingsLogging() {
    }

    static {
        INSTANCE = new SettingsLogging();
    }

    /**
     * Each case allocates its own bundle, so the caller owns the result. Example:
     * settings_rate_app yields a bundle with linkType 472, and an id with no case returns null.
     */
    public static final Bundle logYPCSTClick(int id, Bundle eventBundle) {
        Bundle logTrack;
        // Default returns directly, which is why logTrack needs no initial value: every path to
        // the final return has assigned it.
        switch (id) {
            case R.id.home_fab_add_photo_btn:
                logTrack = new Bundle();
                logTrack.putString("linkType", "1783");
                break;
            case R.id.home_fab_add_review_btn:
                logTrack = new Bundle();
                logTrack.putString("linkType", "23");
                break;
            // Code 1063 also appears for a toggle in NotificationLogging, so the code alone does
            // not identify the screen; in the ADMS bundle the prop8 page name differs.
            case R.id.settings_advertise_with_us:
                logTrack = new Bundle();
                logTrack.putString("linkType", "1063");
                break;
            case R.id.settings_attribution:
                logTrack = new Bundle();
                logTrack.putString("linkType", "1673");
                break;
            case R.id.settings_email_feedback:
                logTrack = new Bundle();
                logTrack.putString("linkType", "1674");
                break;
            case R.id.settings_legal:
                logTrack = new Bundle();
                logTrack.putString("linkType", "1672");
                break;
            case R.id.settings_privacy:
                logTrack = new Bundle();
                logTrack.putString("linkType", "1100");
                break;
            case R.id.settings_rate_app:
                logTrack = new Bundle();
                logTrack.putString("linkType", "472");
                break;
            case R.id.settings_share_app:
                logTrack = new Bundle();
                logTrack.putString("linkType", "555");
                break;
            case R.id.settings_signout:
                logTrack = new Bundle();
                logTrack.putString("linkType", "1079");
                break;
            case R.id.settings_terms:
                logTrack = new Bundle();
                logTrack.putString("linkType", "1099");
                break;
            default:
                return null;
        }
        return logTrack;
    }

    /**
     * Mirrors logYPCSTClick case for case with identical codes. Each prop and eVar pair always
     * holds the same value; for example, home_fab_add_review_btn gives prop6 and eVar6 of 23, and
     * prop8 and eVar8 of quick_action_page.
     */
    public static final Bundle logADMSClick(int id, Bundle eventBundle) {
        Bundle logTrack;
        // A new id needs a case here and in logYPCSTClick with the same code; otherwise the two
        // formats disagree for that click.
        switch (id) {
            case R.id.home_fab_add_photo_btn:
                logTrack = new Bundle();
                logTrack.putString("prop6", "1783");
                logTrack.putString("eVar6", "1783");
                logTrack.putString("prop8", "quick_action_page");
                logTrack.putString("eVar8", "quick_action_page");
                break;
            case R.id.home_fab_add_review_btn:
                logTrack = new Bundle();
                logTrack.putString("prop6", "23");
                logTrack.putString("eVar6", "23");
                logTrack.putString("prop8", "quick_action_page");
                logTrack.putString("eVar8", "quick_action_page");
                break;
            // From here on every case uses the page name settings; only the two home_fab cases
            // above use quick_action_page.
            case R.id.settings_advertise_with_us:
                logTrack = new Bundle();
                logTrack.putString("prop6", "1063");
                logTrack.putString("eVar6", "1063");
                logTrack.putString("prop8", "settings");
                logTrack.putString("eVar8", "settings");
                break;
            case R.id.settings_attribution:
                logTrack = new Bundle();
                logTrack.putString("prop6", "1673");
                logTrack.putString("eVar6", "1673");
                logTrack.putString("prop8", "settings");
                logTrack.putString("eVar8", "settings");
                break;
            case R.id.settings_email_feedback:
                logTrack = new Bundle();
                logTrack.putString("prop6", "1674");
                logTrack.putString("eVar6", "1674");
                logTrack.putString("prop8", "settings");
                logTrack.putString("eVar8", "settings");
                break;
            case R.id.settings_legal:
                logTrack = new Bundle();
                logTrack.putString("prop6", "1672");
                logTrack.putString("eVar6", "1672");
                logTrack.putString("prop8", "settings");
                logTrack.putString("eVar8", "settings");
                break;
            case R.id.settings_privacy:
                logTrack = new Bundle();
                logTrack.putString("prop6", "1100");
                logTrack.putString("eVar6", "1100");
                logTrack.putString("prop8", "settings");
                logTrack.putString("eVar8", "settings");
                break;
            case R.id.settings_rate_app:
                logTrack = new Bundle();
                logTrack.putString("prop6", "472");
                logTrack.putString("eVar6", "472");
                logTrack.putString("prop8", "settings");
                logTrack.putString("eVar8", "settings");
                break;
            case R.id.settings_share_app:
                logTrack = new Bundle();
                logTrack.putString("prop6", "555");
                logTrack.putString("eVar6", "555");
                logTrack.putString("prop8", "settings");
                logTrack.putString("eVar8", "settings");
                break;
            case R.id.settings_signout:
                logTrack = new Bundle();
                logTrack.putString("prop6", "1079");
                logTrack.putString("eVar6", "1079");
                logTrack.putString("prop8", "settings");
                logTrack.putString("eVar8", "settings");
                break;
            case R.id.settings_terms:
                logTrack = new Bundle();
                logTrack.putString("prop6", "1099");
                logTrack.putString("eVar6", "1099");
                logTrack.putString("prop8", "settings");
                logTrack.putString("eVar8", "settings");
                break;
            default:
                // Unmatched ids return null without allocating a bundle.
                return null;
        }
        return logTrack;
    }

}
