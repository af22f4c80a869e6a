/*
 * Tab host paired with a ViewPager of views, where each addTab appends a tab and a page at the
 * same index. Selecting a tab scrolls the pager there, and swiping to a page selects the matching
 * tab. The adapter is made in init, so only TabHost's own setup is needed before adding tabs.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;

public class TabbedViewsPager extends TabHost implements TabHost.TabContentFactory, TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

    private MyViewPagerAdapter m_pagerAdapter;
    private ViewPager          m_viewPager;

    public TabbedViewsPager(Context context) {
        super(context);
        init();
    }

    public TabbedViewsPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.tabbed_pager, this);

        m_viewPager = (ViewPager) findViewById(R.id.tabpager);

        m_pagerAdapter = new MyViewPagerAdapter();
        // The adapter exists from construction, so pages can be added right after setup.
        m_viewPager.setAdapter( m_pagerAdapter );

        m_viewPager.setOnPageChangeListener( this );

        setOnTabChangedListener( this );
    }

    private View createIndicator( String text ) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        View indicator = inflater.inflate( R.layout.tab, getTabWidget(), false );

        TextView tv = (TextView) indicator;
        tv.setText(text);

        return indicator;
    }

    public void addTab( String name, View view ) {
        TabHost.TabSpec spec = newTabSpec( name );

        spec.setIndicator( createIndicator( name ) );
        spec.setContent( this );

        addTab( spec );

        // Appended after the tab so tab index and page position stay equal.
        m_pagerAdapter.addPage( view );
    }

    @Override
    public View createTabContent( String tag ) {
        return new View( getContext() );
    }

    @Override
    public void onTabChanged( String tabId ) {
        // Smooth scroll to the page matching the newly selected tab.
        m_viewPager.setCurrentItem( getCurrentTab(), true );
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected( int position ) {
        // Selects the tab whose index matches the page the user swiped to.
        setCurrentTab( position );
    }
}
