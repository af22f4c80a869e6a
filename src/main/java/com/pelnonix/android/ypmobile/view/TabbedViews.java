/*
 * Tab host that swaps plain views into the realtabcontent container by tab name. It keeps the tab
 * order in a list so a tab can be inserted at a position. It registers itself as the TabHost
 * listener and passes each change on to one outside listener after the view swap.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabbedViews extends TabHost implements TabHost.TabContentFactory, TabHost.OnTabChangeListener {

    private TabHost.OnTabChangeListener m_listener;
    private Map<String, View>           m_views;
    private List<String>                m_viewOrder;
    
    public TabbedViews( Context context ) {
        super( context );
        init();
    }

    public TabbedViews( Context context, AttributeSet attrs ) {
        super( context, attrs );
        init();
    }

    private void init() {
        m_views = new HashMap<String, View>();
        m_viewOrder = new ArrayList<String>();
        
        inflate( getContext(), R.layout.tabbed_view, this );
        
        // Calls super directly, because the override below would store this as the outside
        // listener instead.
        super.setOnTabChangedListener( this );
    }

    private View createIndicator(String text) {
        LayoutInflater inflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View indicator = inflater.inflate(R.layout.tab,
                getTabWidget(), false);
        
        TextView tv = (TextView) indicator;
        tv.setText( text );
                
        return indicator;
    }
    
    private TabHost.TabSpec createTabSpec( String name ) {
        TabHost.TabSpec spec = newTabSpec( name );
        
        spec.setIndicator( createIndicator( name ) );
        spec.setContent( this );
        
        return spec;
    }
    
    @Override
    public void setOnTabChangedListener( OnTabChangeListener listener ) {
        // Outside listeners are only stored here; the TabHost keeps calling this class, which
        // forwards after swapping views.
        m_listener = listener;
    }
    
    public void addTab( String name, View view ) {
        // Stored before the tab is added, since adding the first tab selects it and onTabChanged
        // needs the view.
        m_views.put( name, view );
        m_viewOrder.add( name );
        addTab( createTabSpec( name ) );
    }
    
    public void addTab( String name, View view, int index ) {
        m_views.put( name, view );
        // TabHost only appends, so all tabs are cleared and re-added in list order; for example
        // [A, B] with C at index 1 rebuilds as [A, C, B]. index must be within 0 to the current
        // size.
        m_viewOrder.add( index, name );
        clearAllTabs();
        int len = m_viewOrder.size();
        for ( int i = 0; i < len; ++i ) {
            String n = m_viewOrder.get( i );
            addTab( createTabSpec( n ) );
         }
    }
    
    public View getTab( String name ) {
        return m_views.get( name );
    }
    
    @Override
    public View createTabContent( String tag ) {
        return new View( getContext() );
    }
    
    @Override
    public void onTabChanged( String tabId ) {
        View view = m_views.get( tabId );
        ViewGroup tabContent = ( ViewGroup )findViewById( R.id.realtabcontent );
        // Only the chosen tab's view stays in the container.
        tabContent.removeAllViews();
        tabContent.addView( view );
        
        if ( m_listener != null ) {
            m_listener.onTabChanged( tabId );
        }
    }

    @Override
    protected boolean onRequestFocusInDescendants( int direction, Rect previouslyFocusedRect ) {
        return true;
    }
}
