/*
 * Tests SlidingTabLayout against a real ViewPager in a vertical LinearLayout. setUp gives the
 * pager a three-page adapter titled "Tab 0" to "Tab 2". tab(i) reads the i-th child of the
 * layout's first child, where the tab views sit. The tests check that tab taps and pager changes
 * keep each other in step, that a later setViewPager takes over from the earlier one, and that a
 * custom tab layout receives titles and a per-tab callback.
 */
package com.pelnonix.android.ypmobile.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelnonix.android.ypmobile.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SlidingTabLayoutTest {
    private ViewPager m_pager;
    private SlidingTabLayout m_tabs;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        m_pager = new ViewPager(activity);
        // A generated id keeps the pager's id distinct from any other view id in the activity.
        m_pager.setId(View.generateViewId());
        m_pager.setAdapter(pages(3));
        m_tabs = new SlidingTabLayout(activity, null);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(m_tabs);
        root.addView(m_pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400));
        activity.setContentView(root);
    }

    /**
     * Each page is a blank View added on instantiate and removed on destroy; isViewFromObject
     * compares by identity, since the page view is also its key object.
     */
    private static PagerAdapter pages(final int count) {
        return new PagerAdapter() {
            @Override public int getCount() { return count; }
            @Override public CharSequence getPageTitle(int position) { return "Tab " + position; }
            @Override public boolean isViewFromObject(View view, Object object) { return view == object; }
            @Override public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }
            @Override public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        };
    }

    /** The pages that the tabs report as selected, in order. */
    private List<Integer> selections() {
        final List<Integer> selected = new ArrayList<>();
        // The listener is set on the tabs, not on the pager, so a selection counts only if the
        // tabs pass the pager's change on.
        m_tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int position) { selected.add(position); }
        });
        return selected;
    }

    private View tab(int position) {
        // getChildAt(0) is the strip that holds the tab views, indexed by page position.
        return ((ViewGroup) m_tabs.getChildAt(0)).getChildAt(position);
    }

    @Test
    public void aTappedTabShowsItsPageAndThePagerSelectsItsTab() {
        List<Integer> selected = selections();
        m_tabs.setViewPager(m_pager);
        assertEquals("Tab 1", ((TextView) tab(1)).getText().toString());
        // The first page's tab is selected before any change.
        assertTrue(tab(0).isSelected());

        tab(2).performClick();
        // Idling the main looper lets work posted by the click run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, m_pager.getCurrentItem());
        assertTrue(tab(2).isSelected());
        assertFalse(tab(0).isSelected());

        // A direct pager change with no animation must move the tab selection too.
        m_pager.setCurrentItem(1, false);
        assertTrue(tab(1).isSelected());
        // The initial selection at setViewPager is not reported, only the two later changes, 2 and
        // then 1.
        assertEquals(List.of(2, 1), selected);
    }

    @Test
    public void settingAPagerAgainReplacesTheEarlierOne() {
        List<Integer> selected = selections();
        m_tabs.setViewPager(m_pager);
        m_pager.setCurrentItem(2, false);
        m_tabs.setViewPager(m_pager);
        m_pager.setCurrentItem(1, false);
        // If the first setViewPager left its listener attached, page 1 would be reported twice;
        // the expected list has each change once.
        assertEquals(List.of(2, 1), selected);

        // a pager with fewer pages than the selected index: the indicator goes under its tab
        ViewPager onePage = new ViewPager(m_pager.getContext());
        onePage.setAdapter(pages(1));
        m_tabs.setViewPager(onePage);
        // Drawing the strip into a 100 by 50 bitmap runs its draw code for the one-page pager
        // after page 2 was selected on the old one.
        m_tabs.getChildAt(0).draw(new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        assertTrue(tab(0).isSelected());
    }

    @Test
    public void customTabsGetTheTitleAndAreConfiguredInOrder() {
        final List<Integer> configured = new ArrayList<>();
        // The callback gets each custom tab view and its position as the tabs are built.
        m_tabs.setCustomTabView(R.layout.review_tab_view, R.id.tab_title, (tabView, position) -> configured.add(position));
        m_tabs.setViewPager(m_pager);

        // One callback per page, in page order 0, 1, 2.
        assertEquals(List.of(0, 1, 2), configured);
        // The title goes into the tab_title view inside the custom layout, not into the tab's root
        // view.
        assertEquals("Tab 2", ((TextView) tab(2).findViewById(R.id.tab_title)).getText().toString());
    }
}
