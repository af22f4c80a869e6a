/*
 * Turns click ids into analytics Bundles tagged with a section string ("settings" or
 * "off_canvas_menu"), and gives SettingsActivity its page labels. The two click methods are
 * parallel switches over nearly the same ids. logADMSClick fills a four-key Bundle. logYPCSTClick
 * fills a one-key Bundle whose linkType equals the prop6 value logADMSClick gives that id. Both
 * build a fresh Bundle on each matching call and return null for any id they do not list, so
 * callers must check for null before use. Keeping the numbers equal across the two switches keeps
 * both payloads for one click consistent.
 */
package com.pelnonix.android.ypmobile.log;

import android.os.Bundle;

import com.pelnonix.android.ypmobile.SettingsActivity;

public class MenuLogging {
    /**
     * Returns "settings" only when the argument equals SettingsActivity's fully qualified class
     * name. Because equals is called on the constant side, a null argument causes no exception and
     * simply gives null, as does any other name.
     */
    public static String getADMSPageName(String activity) {
        if (SettingsActivity.class.getName().equals(activity)) {
            return "settings";
        }
        return null;
    }

    /**
     * Each case puts the same number string in prop6 and eVar6 and the same section string in
     * prop8 and eVar8. For example, id 2131690161 yields prop6 = eVar6 = "373" and prop8 = eVar8 =
     * "settings". An id with no case leaves bundle null, and that null is returned as is.
     */
    public static Bundle logADMSClick(int id, Bundle data) {
        // Starts as null and the switch has no default, so unmatched ids return null rather than
        // an empty Bundle.
        Bundle bundle = null;
        switch (id) {
            // The break after each case matters: dropping one would fall through, and the next
            // case would overwrite bundle with its own values.
            case 2131690165:
                // A new Bundle on each call means the returned object is not shared between
                // clicks, so a caller can add keys without affecting later calls.
                bundle = new Bundle();
                bundle.putString("prop6", "1099");
                bundle.putString("eVar6", "1099");
                bundle.putString("prop8", "settings");
                bundle.putString("eVar8", "settings");
                break;
            // Cases are not in numeric order, but the switch matches by value, so their order has
            // no effect on which payload is chosen.
            case 2131690491:
                bundle = new Bundle();
                bundle.putString("prop6", "605");
                bundle.putString("eVar6", "605");
                bundle.putString("prop8", "off_canvas_menu");
                bundle.putString("eVar8", "off_canvas_menu");
                break;
            case 2131690489:
                bundle = new Bundle();
                bundle.putString("prop6", "1798");
                bundle.putString("eVar6", "1798");
                bundle.putString("prop8", "off_canvas_menu");
                bundle.putString("eVar8", "off_canvas_menu");
                break;
            case 2131690496:
                bundle = new Bundle();
                bundle.putString("prop6", "555");
                bundle.putString("eVar6", "555");
                bundle.putString("prop8", "off_canvas_menu");
                bundle.putString("eVar8", "off_canvas_menu");
                break;
            case 2131690498:
                bundle = new Bundle();
                bundle.putString("prop6", "1063");
                bundle.putString("eVar6", "1063");
                bundle.putString("prop8", "off_canvas_menu");
                bundle.putString("eVar8", "off_canvas_menu");
                break;
            case 2131690501:
                bundle = new Bundle();
                bundle.putString("prop6", "1079");
                bundle.putString("eVar6", "1079");
                bundle.putString("prop8", "off_canvas_menu");
                bundle.putString("eVar8", "off_canvas_menu");
                break;
            // The cases from 2131690161 to 2131690168 tag the section as "settings". 2131690162
            // has no case and so returns null.
            case 2131690161:
                bundle = new Bundle();
                bundle.putString("prop6", "373");
                bundle.putString("eVar6", "373");
                bundle.putString("prop8", "settings");
                bundle.putString("eVar8", "settings");
                break;
            case 2131690163:
                bundle = new Bundle();
                bundle.putString("prop6", "1674");
                bundle.putString("eVar6", "1674");
                bundle.putString("prop8", "settings");
                bundle.putString("eVar8", "settings");
                break;
            case 2131690164:
                bundle = new Bundle();
                bundle.putString("prop6", "489");
                bundle.putString("eVar6", "489");
                bundle.putString("prop8", "settings");
                bundle.putString("eVar8", "settings");
                break;
            case 2131690166:
                bundle = new Bundle();
                bundle.putString("prop6", "1100");
                bundle.putString("eVar6", "1100");
                bundle.putString("prop8", "settings");
                bundle.putString("eVar8", "settings");
                break;
            case 2131690167:
                bundle = new Bundle();
                bundle.putString("prop6", "1672");
                bundle.putString("eVar6", "1672");
                bundle.putString("prop8", "settings");
                bundle.putString("eVar8", "settings");
                break;
            case 2131690168:
                bundle = new Bundle();
                bundle.putString("prop6", "1673");
                bundle.putString("eVar6", "1673");
                bundle.putString("prop8", "settings");
                bundle.putString("eVar8", "settings");
                break;
            case 2131690476:
                bundle = new Bundle();
                bundle.putString("prop6", "164");
                bundle.putString("eVar6", "164");
                bundle.putString("prop8", "off_canvas_menu");
                bundle.putString("eVar8", "off_canvas_menu");
                break;
            case 2131690477:
                bundle = new Bundle();
                bundle.putString("prop6", "165");
                bundle.putString("eVar6", "165");
                bundle.putString("prop8", "off_canvas_menu");
                bundle.putString("eVar8", "off_canvas_menu");
                break;
            // These two ids share one case, so both log the same "291" / "off_canvas_menu"
            // payload.
            case 2131690474:
            case 2131690487:
                bundle = new Bundle();
                bundle.putString("prop6", "291");
                bundle.putString("eVar6", "291");
                bundle.putString("prop8", "off_canvas_menu");
                bundle.putString("eVar8", "off_canvas_menu");
                break;
            // This id appears only in this switch. logYPCSTClick has no case for it and returns
            // null, so a click on it yields a bundle here with "2333" but no linkType bundle.
            case 2131690483:
                bundle = new Bundle();
                bundle.putString("prop6", "2333");
                bundle.putString("eVar6", "2333");
                bundle.putString("prop8", "off_canvas_menu");
                bundle.putString("eVar8", "off_canvas_menu");
                break;
            case 2131690488:
                bundle = new Bundle();
                bundle.putString("prop6", "1668");
                bundle.putString("eVar6", "1668");
                bundle.putString("prop8", "off_canvas_menu");
                bundle.putString("eVar8", "off_canvas_menu");
                break;
            case 2131690490:
                bundle = new Bundle();
                bundle.putString("prop6", "1584");
                bundle.putString("eVar6", "1584");
                bundle.putString("prop8", "off_canvas_menu");
                bundle.putString("eVar8", "off_canvas_menu");
                break;
            case 2131690492:
                bundle = new Bundle();
                bundle.putString("prop6", "397");
                bundle.putString("eVar6", "397");
                bundle.putString("prop8", "off_canvas_menu");
                bundle.putString("eVar8", "off_canvas_menu");
                break;
            case 2131690493:
                bundle = new Bundle();
                bundle.putString("prop6", "1647");
                bundle.putString("eVar6", "1647");
                bundle.putString("prop8", "off_canvas_menu");
                bundle.putString("eVar8", "off_canvas_menu");
                break;
            case 2131690495:
                bundle = new Bundle();
                bundle.putString("prop6", "400");
                bundle.putString("eVar6", "400");
                bundle.putString("prop8", "off_canvas_menu");
                bundle.putString("eVar8", "off_canvas_menu");
                break;
            // Unlike the neighbouring ids, this case tags the section as "settings" rather than
            // "off_canvas_menu".
            case 2131690497:
                bundle = new Bundle();
                bundle.putString("prop6", "472");
                bundle.putString("eVar6", "472");
                bundle.putString("prop8", "settings");
                bundle.putString("eVar8", "settings");
                break;
            case 2131690500:
                bundle = new Bundle();
                bundle.putString("prop6", "1494");
                bundle.putString("eVar6", "1494");
                bundle.putString("prop8", "off_canvas_menu");
                bundle.putString("eVar8", "off_canvas_menu");
                break;
        }
        // Null for any id not listed, including 0 or negative ids, since no case covers them.
        return bundle;
    }

    /**
     * Uses the same exact-name test as getADMSPageName, returning "744" for SettingsActivity and
     * null otherwise.
     */
    public static String getYPCSTPageId(String activity) {
        if (SettingsActivity.class.getName().equals(activity)) {
            return "744";
        }
        return null;
    }

    /**
     * Mirrors logADMSClick: each listed id gets a new Bundle with a single linkType key set to the
     * value logADMSClick puts in prop6. For example, 2131690165 gives linkType "1099" here and
     * prop6 "1099" there. Unlisted ids return null.
     */
    public static Bundle logYPCSTClick(int id, Bundle data) {
        Bundle bundle = null;
        switch (id) {
            // The cases follow logADMSClick's order exactly, minus the 2131690483 case, so the two
            // switches can be compared side by side.
            case 2131690165:
                bundle = new Bundle();
                // linkType carries only the number. The section string that logADMSClick adds has
                // no field here, so settings and off_canvas_menu clicks differ in this bundle only
                // by value.
                bundle.putString("linkType", "1099");
                break;
            case 2131690491:
                bundle = new Bundle();
                bundle.putString("linkType", "605");
                break;
            case 2131690489:
                bundle = new Bundle();
                bundle.putString("linkType", "1798");
                break;
            case 2131690496:
                bundle = new Bundle();
                bundle.putString("linkType", "555");
                break;
            case 2131690498:
                bundle = new Bundle();
                bundle.putString("linkType", "1063");
                break;
            case 2131690501:
                bundle = new Bundle();
                bundle.putString("linkType", "1079");
                break;
            case 2131690161:
                bundle = new Bundle();
                bundle.putString("linkType", "373");
                break;
            case 2131690163:
                bundle = new Bundle();
                bundle.putString("linkType", "1674");
                break;
            case 2131690164:
                bundle = new Bundle();
                bundle.putString("linkType", "489");
                break;
            case 2131690166:
                bundle = new Bundle();
                bundle.putString("linkType", "1100");
                break;
            case 2131690167:
                bundle = new Bundle();
                bundle.putString("linkType", "1672");
                break;
            case 2131690168:
                bundle = new Bundle();
                bundle.putString("linkType", "1673");
                break;
            case 2131690476:
                bundle = new Bundle();
                bundle.putString("linkType", "164");
                break;
            case 2131690477:
                bundle = new Bundle();
                bundle.putString("linkType", "165");
                break;
            // As in logADMSClick, these two ids share the value "291".
            case 2131690474:
            case 2131690487:
                bundle = new Bundle();
                bundle.putString("linkType", "291");
                break;
            case 2131690488:
                bundle = new Bundle();
                bundle.putString("linkType", "1668");
                break;
            case 2131690490:
                bundle = new Bundle();
                bundle.putString("linkType", "1584");
                break;
            case 2131690492:
                bundle = new Bundle();
                bundle.putString("linkType", "397");
                break;
            case 2131690493:
                bundle = new Bundle();
                bundle.putString("linkType", "1647");
                break;
            case 2131690495:
                bundle = new Bundle();
                bundle.putString("linkType", "400");
                break;
            case 2131690497:
                bundle = new Bundle();
                bundle.putString("linkType", "472");
                break;
            case 2131690500:
                bundle = new Bundle();
                bundle.putString("linkType", "1494");
                break;
        }
        // As with logADMSClick, the caller receives either a new Bundle it owns or null.
        return bundle;
    }
}
