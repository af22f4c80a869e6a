package com.pelnonix.android.ypmobile.srp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioButton;

import com.pelnonix.android.ypmobile.MenuSearchActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.TopRatedActivity;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.FilterInfo;
import com.pelnonix.android.ypmobile.data.TopRatedCategory;
import com.pelnonix.android.ypmobile.data.TopRatedSubCategory;
import com.pelnonix.android.ypmobile.filters.SRPFilterActivity;
import com.pelnonix.android.ypmobile.intent.MenuSearchIntent;
import com.pelnonix.android.ypmobile.intent.TopRatedIntent;
import com.pelnonix.android.ypmobile.mip.GasFilterActivity;
import com.pelnonix.android.ypmobile.search.SearchServerRule;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older results generation: menu search, top rated categories and the two older filter screens. */
@RunWith(RobolectricTestRunner.class)
public class OlderResultsScreensTest {
    @Rule
    public SearchServerRule server = new SearchServerRule();

    private static final KeyEvent ENTER = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);

    @Test
    public void menuSearchOpensMenuResultsAtTheSessionLocation() {
        MenuSearchActivity activity = Robolectric.buildActivity(MenuSearchActivity.class,
                new MenuSearchIntent(server.context)).setup().get();
        EditText box = activity.findViewById(R.id.toolbar_search_box);
        box.setText("pizza");
        activity.onEditorAction(box, 0, ENTER);

        Intent results = shadowOf(activity).getNextStartedActivity();
        assertEquals(SRPActivity.class.getName(), results.getComponent().getClassName());
        assertTrue(results.getBooleanExtra("isMenuSearch", false));
        assertEquals("pizza", results.getStringExtra("searchTerm"));
        assertEquals("Pasadena, CA", Data.appSession().getLocation().fullName);
    }

    @Test
    public void menuSearchWithoutALocationAsksForOne() {
        Data.appSession().setLocation(null);
        MenuSearchActivity activity = Robolectric.buildActivity(MenuSearchActivity.class,
                new MenuSearchIntent(server.context)).setup().get();
        EditText box = activity.findViewById(R.id.toolbar_search_box);
        box.setText("pizza");
        activity.onEditorAction(box, 0, ENTER);

        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    private static TopRatedCategory category(String name, String... children) {
        TopRatedCategory category = new TopRatedCategory();
        category.categoryName = name;
        category.categorySearchTerm = name;
        if (children.length > 0) {
            category.childCategories = new ArrayList<>();
            for (String child : children) {
                TopRatedSubCategory sub = new TopRatedSubCategory();
                sub.subCategoryName = child;
                sub.subCategorySearchTerm = child;
                category.childCategories.add(sub);
            }
        }
        return category;
    }

    @Test
    public void topRatedOpensOnTheCurrentCategoryAndReturnsThePickedOne() {
        Data.appSession().setTopRatedCategories(new ArrayList<>(Arrays.asList(
                category("Plumbers"), category("Restaurants", "All Restaurants", "Pizza", "Sushi"))));
        TopRatedIntent intent = new TopRatedIntent(server.context);
        intent.setCurrentCategory("Sushi");
        TopRatedActivity activity = Robolectric.buildActivity(TopRatedActivity.class, intent).setup().get();
        ExpandableListView list = activity.findViewById(R.id.categories_list_view);

        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertTrue(list.isGroupExpanded(1));
        assertFalse(list.isGroupExpanded(0));

        activity.onChildClick(list, null, 1, 1, 0);
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Pizza", result.getStringExtra("searchTerm"));
        assertEquals("Pizza", result.getStringExtra("topRatedCategory"));
    }

    private static FilterInfo filter(String label, String group) {
        FilterInfo info = new FilterInfo();
        info.label = label;
        info.key = "feature";
        info.value = label.toLowerCase();
        info.group = group;
        return info;
    }

    @Test
    public void srpFilterReturnsTheFiltersPickedAndTheSort() {
        FilterInfo[][] filters = {{filter("Coupons", null), filter("Open Now", null)}};
        Intent intent = new Intent(server.context, SRPFilterActivity.class);
        intent.putExtra("filters", filters);
        intent.putExtra("sort", "distance");
        SRPFilterActivity activity = Robolectric.buildActivity(SRPFilterActivity.class, intent).setup().get();
        assertTrue(((RadioButton) activity.findViewById(R.id.filter_sortby_distance)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.margin_view_for_non_restaurant_filter).getVisibility());
        assertEquals("Coupons | Open Now", SearchServerRule.texts(activity.findViewById(R.id.filter_line_1)));

        ((android.view.ViewGroup) activity.findViewById(R.id.filter_line_1)).getChildAt(1)
                .findViewById(R.id.filter_item_view).performClick();
        ((RadioButton) activity.findViewById(R.id.filter_sortby_name)).performClick();
        activity.findViewById(R.id.toolbar_item_three_id).performClick();

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("name", result.getStringExtra("sort"));
        assertTrue(result.getBooleanExtra("filtersChanged", false));
        FilterInfo[][] picked = (FilterInfo[][]) result.getSerializableExtra("filters");
        assertFalse(picked[0][0].selected);
        assertTrue(picked[0][1].selected);
    }

    @Test
    public void srpFilterLeftAsOpenedReportsNoChangeAndRelevance() {
        Intent intent = new Intent(server.context, SRPFilterActivity.class);
        intent.putExtra("filters", new FilterInfo[][] {{filter("Coupons", null)}});
        intent.putExtra("sort", "rating");
        SRPFilterActivity activity = Robolectric.buildActivity(SRPFilterActivity.class, intent).setup().get();
        assertTrue(((RadioButton) activity.findViewById(R.id.filter_sortby_best_match)).isChecked());
        activity.findViewById(R.id.toolbar_item_three_id).performClick();

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("relevance", result.getStringExtra("sort"));
        assertFalse(result.getBooleanExtra("filtersChanged", true));
    }

    @Test
    public void gasFilterReturnsGradeAndSort() {
        Intent intent = new Intent(server.context, GasFilterActivity.class);
        intent.putExtra("grade", "premium");
        intent.putExtra("sort", "price");
        GasFilterActivity activity = Robolectric.buildActivity(GasFilterActivity.class, intent).setup().get();
        assertTrue(((RadioButton) activity.findViewById(R.id.premium_radio_btn)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.price_radio_btn)).isChecked());

        ((RadioButton) activity.findViewById(R.id.diesel_radio_btn)).performClick();
        ((RadioButton) activity.findViewById(R.id.distance_radio_btn)).performClick();
        activity.findViewById(R.id.menu_dual_done_button).performClick();

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("diesel", result.getStringExtra("grade"));
        assertEquals("distance", result.getStringExtra("sort"));
    }

    @Test
    public void gasFilterFallsBackToRegularByDistance() {
        GasFilterActivity activity = Robolectric.buildActivity(GasFilterActivity.class,
                new Intent(server.context, GasFilterActivity.class)).setup().get();
        activity.findViewById(R.id.menu_dual_done_button).performClick();

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("regular", result.getStringExtra("grade"));
        assertEquals("distance", result.getStringExtra("sort"));
    }
}
