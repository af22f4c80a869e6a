/*
 * Tab host whose tabs drive a ViewPager of fragments, with each tab matched to the page at the
 * same index. Selecting a tab scrolls the pager there, and swiping to a page selects the matching
 * tab. setup with the activity creates the fragment adapter and must run before addTab.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;

public class TabbedFragmentsPager extends TabHost implements TabHost.TabContentFactory, TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
    
    private MyFragmentPagerAdapter m_pagerAdapter;
    private ViewPager              m_viewPager;

    public TabbedFragmentsPager( Context context ) {
        super( context );
        init();
    }

    public TabbedFragmentsPager( Context context, AttributeSet attrs ) {
        super( context, attrs );
        init();
    }
    
    private void init() {
        inflate( getContext(), R.layout.tabbed_pager, this );
        
        m_viewPager = ( ViewPager )findViewById( R.id.tabpager );
        m_viewPager.setOnPageChangeListener( this );
        
        setOnTabChangedListener( this );
    }
    
    private View createIndicator( String text ) {
        LayoutInflater inflater = ( LayoutInflater )getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View indicator = inflater.inflate( R.layout.tab, getTabWidget(), false );
        ( ( TextView )indicator ).setText( text );
        return indicator;
    }
    
    public void setup( FragmentActivity fact ) {
        m_pagerAdapter = new MyFragmentPagerAdapter( fact );
        m_viewPager.setAdapter( m_pagerAdapter );
        // TabHost's own setup, needed before tabs are added.
        setup();
    }
    
    public void addTab( String name, Class<?> clazz, Bundle args ) {
        TabHost.TabSpec spec = newTabSpec( name );
        spec.setIndicator( createIndicator( name ) );
        spec.setContent( this );
        addTab( spec );
        
        // Tabs and pages are appended together so tab index and page position stay equal.
        m_pagerAdapter.addPage( clazz, args );
    }
    
    @Override
    public View createTabContent( String tag ) {
        // Empty placeholder; the pager shows the content.
        return new View( getContext() );
    }
    
    @Override
    public void onTabChanged( String tabId ) {
        // Mirrors a tab change into the pager with a smooth scroll; the pager's resulting
        // onPageSelected asks for the tab that is already current.
        m_viewPager.setCurrentItem( getCurrentTab(), true );
    }
    
    @Override
    public void onPageScrollStateChanged( int state ) {
    }

    @Override
    public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {
    }

    @Override
    public void onPageSelected( int position ) {
        // Keeps the tab strip in step with swipes.
        setCurrentTab( position );
    }
}
