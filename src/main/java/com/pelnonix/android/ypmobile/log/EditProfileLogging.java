/*
 * Maps a clicked id to a new analytics Bundle in two tracking formats. logYPCSTClick stores one
 * linkType code. logADMSClick stores the same code under prop6 and eVar6, plus the fixed page name
 * account_profile_edit under prop8 and eVar8. Only the two toolbar menu ids match; any other id
 * yields null, so callers must null-check the result.
 */
package com.pelnonix.android.ypmobile.log;

import android.os.Bundle;

import com.pelnonix.android.ypmobile.R;

public final class EditProfileLogging {

    /**
     * Shared singleton; both methods are static, so it carries no state.
     */
    public static final EditProfileLogging INSTANCE;

    private EditProfileLogging() {
    }

    static {
        INSTANCE = new EditProfileLogging();
    }

    public static final Bundle logYPCSTClick(int id, Bundle eventBundle) {
        Bundle bundle = null;
        switch (id) {
            case R.id.toolbar_left_menu_item:
                bundle = new Bundle();
                bundle.putString("linkType", "371");
                break;
            case R.id.toolbar_right_menu_item:
                bundle = new Bundle();
                bundle.putString("linkType", "410");
                break;
            default:
                break;
        }
        return bundle;
    }

    public static final Bundle logADMSClick(int id, Bundle eventBundle) {
        Bundle bundle = null;
        // There is no default branch: an unmatched id leaves bundle null, and that null is
        // returned.
        switch (id) {
            case R.id.toolbar_left_menu_item:
                bundle = new Bundle();
                bundle.putString("prop6", "371");
                bundle.putString("eVar6", "371");
                bundle.putString("prop8", "account_profile_edit");
                bundle.putString("eVar8", "account_profile_edit");
                break;
            case R.id.toolbar_right_menu_item:
                bundle = new Bundle();
                bundle.putString("prop6", "410");
                bundle.putString("eVar6", "410");
                bundle.putString("prop8", "account_profile_edit");
                bundle.putString("eVar8", "account_profile_edit");
                break;
        }
        return bundle;
    }
}
