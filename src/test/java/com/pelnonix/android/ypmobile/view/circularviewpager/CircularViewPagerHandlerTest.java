/*
 * Checks that CircularViewPagerHandler wraps a three-item circular adapter round at both ends. The
 * adapter reports 5 pages, the three items plus a copy at each end, and the pager starts on page
 * 1. After the pager lands on a copy and scrolling goes idle, the handler moves it to the matching
 * real page. The listener set on the handler receives every page it passes, each reported as the
 * page index minus one.
 */
package com.pelnonix.android.ypmobile.view.circularviewpager;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CircularViewPagerHandlerTest {

    @Test
    public void swipingPastEitherEndWrapsRound() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        pager.setId(View.generateViewId());
        activity.setContentView(pager);
        // Every item gets a plain Fragment, since only page positions are checked.
        pager.setAdapter(new BaseCircularViewPagerAdapter(activity.getSupportFragmentManager(), List.of("a", "b", "c")) {
            @Override
            protected Fragment getFragmentForItem(Object item) {
                return new Fragment();
            }
        });
        CircularViewPagerHandler handler = new CircularViewPagerHandler(pager);
        final List<Integer> items = new ArrayList<>();
        handler.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int position) { items.add(position); }
        });
        // The handler must be added to the pager to hear its page changes and forward them to its
        // own listener.
        pager.addOnPageChangeListener(handler);
        assertEquals(5, pager.getAdapter().getCount());
        // Page 1 holds item a, the first real item.
        assertEquals(1, pager.getCurrentItem());

        // back from the first item lands on the copy of the last, then on the last itself
        pager.setCurrentItem(0, false);
        // The handler acts on the idle state, so the test calls it directly instead of waiting for
        // a real scroll to settle.
        handler.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        // Page 0 copies item c, so the handler jumps to page 3, the real c.
        assertEquals(3, pager.getCurrentItem());

        pager.setCurrentItem(4, false);
        handler.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        // Page 4 copies item a, so the jump goes to page 1.
        assertEquals(1, pager.getCurrentItem());
        // Pages 0, 3, 4 and 1 come out as -1, 2, 3 and 0, so landings on the copies are reported
        // as well, outside the 0..2 item range.
        assertEquals(List.of(-1, 2, 3, 0), items);
    }
}
