/*
 * Turns an id plus a state Bundle into a Bundle of logging parameters for two channels.
 * logADMSClick fills prop/eVar pairs and, for some ids, events and extra props, while
 * logYPCSTClick fills a linkType and sometimes passes the Business along. Both are stateless
 * static switches that read state only for ids needing a category, business or question, and they
 * return null for any id they do not list. Every id handled by logADMSClick is also handled by
 * logYPCSTClick, with its prop6 value equal to the linkType, so keeping the two in step means
 * editing both.
 */
package com.pelnonix.android.ypmobile.log;

import android.os.Bundle;

import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.util.LogUtil;

public class MyBookLogging {
    /**
     * The page id the My Book category screens send with their featured-collections requests: the
     * featured collections page, 759, as FCActivity and FCFilterActivity send.
     */
    public static String getYPCSTPageId(String screen) {
        // The screen argument is not used; every caller gets the same id whatever it passes.
        return "759";
    }

    /**
     * Each listed case builds a fresh Bundle whose prop6 and eVar6 carry the same code and whose
     * prop8 and eVar8 carry the same section name. Cases that read state need the matching key
     * present, and state may be null only for ids whose cases never touch it.
     */
    public static Bundle logADMSClick(int id, Bundle state) {
        // Stays null when the id falls through to default, so callers have to handle a null
        // result.
        Bundle params = null;
        switch (id) {
            case 2131689508:
                params = new Bundle();
                params.putString("prop6", "537");
                params.putString("eVar6", "537");
                params.putString("prop8", "mybook_collection");
                params.putString("eVar8", "mybook_collection");
                break;
            case 2131689510: {
                // Requires a FavoriteCategory under "category"; if it is missing, the field reads
                // below throw a NullPointerException.
                FavoriteCategory category = (FavoriteCategory) state.getParcelable("category");
                boolean isCustom = "USER_DEFINED".equals(category.type);
                // Only a role of "F" (any case) counts as not owning, and a null role counts as
                // owner. Example: role "f" gives 584 whatever the type; role "O" with type
                // "USER_DEFINED" gives 540; a null role with any other type gives 488.
                boolean isOwner = !"F".equalsIgnoreCase(category.role);

                // link id depends on whether the collection is owned and user defined
                String linkId;
                if (isOwner) {
                    linkId = isCustom ? "540" : "488";
                } else {
                    linkId = "584";
                }
                params = new Bundle();
                params.putString("prop6", linkId);
                params.putString("eVar6", linkId);
                params.putString("prop8", "mybook_collection");
                params.putString("eVar8", "mybook_collection");
                break;
            }
            case 2131689511: {
                Business biz = (Business) state.getParcelable("business");
                String events = LogUtil.getClickEvents(biz);
                params = new Bundle();
                params.putString("prop6", "4");
                params.putString("eVar6", "4");
                params.putString("prop8", "mybook_coupons_collection");
                params.putString("eVar8", "mybook_coupons_collection");
                params.putString("prop69", "coupons");
                // prop69 is fixed to "coupons", while events is whatever LogUtil.getClickEvents
                // returned for the business read from state.
                params.putString("events", events);
                break;
            }
            case 2131689512: {
                // Like 2131690625 and 2131690629, this case logs under mybook_all_notes with
                // events taken from the business, and differs from them only in its code.
                Business biz = (Business) state.getParcelable("business");
                String events = LogUtil.getClickEvents(biz);
                params = new Bundle();
                params.putString("prop6", "1600");
                params.putString("eVar6", "1600");
                params.putString("prop8", "mybook_all_notes");
                params.putString("eVar8", "mybook_all_notes");
                params.putString("events", events);
                break;
            }
            // This id and 2131690036 share code 1746 but differ in prop8 (intro versus tour).
            case 2131690031:
                params = new Bundle();
                params.putString("prop6", "1746");
                params.putString("eVar6", "1746");
                params.putString("prop8", "mybook_intro");
                params.putString("eVar8", "mybook_intro");
                break;
            case 2131690034:
                params = new Bundle();
                params.putString("prop6", "489");
                params.putString("eVar6", "489");
                params.putString("prop8", "mybook_intro");
                params.putString("eVar8", "mybook_intro");
                break;
            case 2131690036:
                params = new Bundle();
                params.putString("prop6", "1746");
                params.putString("eVar6", "1746");
                params.putString("prop8", "mybook_tour");
                params.putString("eVar8", "mybook_tour");
                break;
            case 2131690039: {
                // Both values are plain strings in state; question has to be non-null because
                // replaceAll is called on it, while category may be absent.
                String question = state.getString("question");
                String category = state.getString("category");
                // Each run of whitespace collapses into a single underscore, so "best  pizza near"
                // becomes "best_pizza_near".
                question = question.replaceAll("\\s+", "_");

                // prop72 is "<category>_<question>" with whitespace in the question replaced
                StringBuilder prop72 = new StringBuilder();
                // Without a category, both the prefix and its separator are left out. Example:
                // category "food" with question "best pizza" gives "food_best_pizza", and no
                // category gives "best_pizza".
                if (category != null) {
                    prop72.append(category);
                    prop72.append("_");
                }
                prop72.append(question);
                params = new Bundle();
                params.putString("prop6", "478");
                params.putString("eVar6", "478");
                params.putString("prop8", "mybook_tour");
                params.putString("eVar8", "mybook_tour");
                params.putString("prop72", prop72.toString());
                break;
            }
            case 2131690040:
                params = new Bundle();
                params.putString("prop6", "363");
                params.putString("eVar6", "363");
                params.putString("prop8", "mybook_tour");
                params.putString("eVar8", "mybook_tour");
                break;
            case 2131690041:
                params = new Bundle();
                params.putString("prop6", "464");
                params.putString("eVar6", "464");
                params.putString("prop8", "mybook_tour");
                params.putString("eVar8", "mybook_tour");
                break;
            case 2131690395:
                params = new Bundle();
                params.putString("prop6", "475");
                params.putString("eVar6", "475");
                params.putString("prop8", "mybook_collection");
                params.putString("eVar8", "mybook_collection");
                break;
            // Unlike 2131689511, which shares its prop8 and prop69, this case reads no business
            // and sets no events.
            case 2131690621:
                params = new Bundle();
                params.putString("prop6", "1774");
                params.putString("eVar6", "1774");
                params.putString("prop8", "mybook_coupons_collection");
                params.putString("eVar8", "mybook_coupons_collection");
                params.putString("prop69", "coupons");
                break;
            case 2131690625: {
                Business biz = (Business) state.getParcelable("business");
                String events = LogUtil.getClickEvents(biz);
                params = new Bundle();
                params.putString("prop6", "411");
                params.putString("eVar6", "411");
                params.putString("prop8", "mybook_all_notes");
                params.putString("eVar8", "mybook_all_notes");
                params.putString("events", events);
                break;
            }
            case 2131690629: {
                Business biz = (Business) state.getParcelable("business");
                String events = LogUtil.getClickEvents(biz);
                params = new Bundle();
                params.putString("prop6", "511");
                params.putString("eVar6", "511");
                params.putString("prop8", "mybook_all_notes");
                params.putString("eVar8", "mybook_all_notes");
                params.putString("events", events);
                break;
            }
            case 2131690630:
                params = new Bundle();
                params.putString("prop6", "371");
                params.putString("eVar6", "371");
                params.putString("prop8", "mybook_all_notes");
                params.putString("eVar8", "mybook_all_notes");
                break;
            // Unlisted ids, including ones only logYPCSTClick knows such as 2131689509, leave
            // params null.
            default:
                break;
        }
        return params;
    }

    /**
     * Maps the same kind of id to a Bundle holding a single linkType string, reading state only
     * where a case needs a category or business; unknown ids return null.
     */
    public static Bundle logYPCSTClick(int id, Bundle state) {
        Bundle params = null;
        switch (id) {
            case 2131689508:
                params = new Bundle();
                params.putString("linkType", "537");
                break;
            case 2131689509: {
                Business biz = (Business) state.getParcelable("business");
                params = new Bundle();
                // Requires a business in state; a null externalUrl gives 1600, and any non-null
                // value gives 1601.
                params.putString("linkType", biz.externalUrl == null ? "1600" : "1601");
                // The Business read from state goes into the result under the same key, so
                // whatever consumes the Bundle gets it alongside linkType.
                params.putParcelable("business", biz);
                break;
            }
            case 2131689510: {
                // Same owner and type rules as the matching case in logADMSClick, so both channels
                // get the same code for a given category.
                FavoriteCategory category = (FavoriteCategory) state.getParcelable("category");
                boolean isCustom = "USER_DEFINED".equals(category.type);
                boolean isOwner = !"F".equalsIgnoreCase(category.role);

                String linkType;
                if (isOwner) {
                    linkType = isCustom ? "540" : "488";
                } else {
                    linkType = "584";
                }
                params = new Bundle();
                params.putString("linkType", linkType);
                break;
            }
            case 2131689511:
                params = new Bundle();
                params.putString("linkType", "4");
                break;
            case 2131689512: {
                Business biz = (Business) state.getParcelable("business");
                params = new Bundle();
                // Always 1600 here, unlike 2131689509, which switches to 1601 when the business
                // has an externalUrl.
                params.putString("linkType", "1600");
                params.putParcelable("business", biz);
                break;
            }
            case 2131690031:
                params = new Bundle();
                params.putString("linkType", "1746");
                break;
            case 2131690034:
                params = new Bundle();
                params.putString("linkType", "489");
                break;
            case 2131690036:
                params = new Bundle();
                params.putString("linkType", "1746");
                break;
            case 2131690039:
                params = new Bundle();
                params.putString("linkType", "478");
                break;
            case 2131690040:
                params = new Bundle();
                params.putString("linkType", "363");
                break;
            case 2131690041:
                params = new Bundle();
                params.putString("linkType", "464");
                break;
            // Ids 2131690377 and 2131690395 both log 475, and 2131690380 and 2131690382 repeat the
            // codes of 2131690039 and 2131690041; of these, only 2131690395, 2131690039 and
            // 2131690041 also appear in logADMSClick.
            case 2131690377:
                params = new Bundle();
                params.putString("linkType", "475");
                break;
            case 2131690380:
                params = new Bundle();
                params.putString("linkType", "478");
                break;
            case 2131690382:
                params = new Bundle();
                params.putString("linkType", "464");
                break;
            // Two ids fall through to one case and log the same code, 538.
            case 2131690393:
            case 2131690858:
                params = new Bundle();
                params.putString("linkType", "538");
                break;
            case 2131690395:
                params = new Bundle();
                params.putString("linkType", "475");
                break;
            case 2131690569: {
                Business biz = (Business) state.getParcelable("business");
                params = new Bundle();
                params.putString("linkType", "36");
                params.putParcelable("business", biz);
                break;
            }
            case 2131690614: {
                Business biz = (Business) state.getParcelable("business");
                // hasNote picks the code: true gives 512 and false gives 511. The business is read
                // but not added to the result, unlike the neighbouring cases.
                String linkType = biz.hasNote ? "512" : "511";
                params = new Bundle();
                params.putString("linkType", linkType);
                break;
            }
            case 2131690615: {
                Business biz = (Business) state.getParcelable("business");
                params = new Bundle();
                params.putString("linkType", "513");
                params.putParcelable("business", biz);
                break;
            }
            case 2131690621:
                params = new Bundle();
                params.putString("linkType", "1774");
                break;
            case 2131690625: {
                Business biz = (Business) state.getParcelable("business");
                params = new Bundle();
                params.putString("linkType", "411");
                params.putParcelable("business", biz);
                break;
            }
            case 2131690629: {
                Business biz = (Business) state.getParcelable("business");
                params = new Bundle();
                params.putString("linkType", "511");
                params.putParcelable("business", biz);
                break;
            }
            case 2131690630:
                params = new Bundle();
                params.putString("linkType", "371");
                break;
            // Leaves params null, which is what callers get back for any id not listed above.
            default:
                break;
        }
        return params;
    }
}
