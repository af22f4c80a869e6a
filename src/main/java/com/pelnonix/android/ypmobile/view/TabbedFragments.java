/*
 * Tab host that shows one fragment at a time in the realtabcontent container, keyed by tab name.
 * setup with the activity must come before addTab, which records each tab's fragment class and
 * arguments and adds a tab whose own content is an empty placeholder. On a tab change the current
 * fragment is detached, and the chosen one is created on first selection or reattached. Each tab's
 * fragment therefore keeps its instance between switches.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;

import java.util.HashMap;
import java.util.Map;

public class TabbedFragments extends TabHost implements TabHost.TabContentFactory, TabHost.OnTabChangeListener {
    
    private static final class FragmentInfo {
        /**
         * Null until the tab is first selected, unless a fragment with the tab's name already
         * exists in the manager.
         */
        private Fragment     fragment;
        private Class<?> clazz;
        private Bundle  args;
    }
    
    private FragmentManager m_fragmentManager;
    private Map<String, FragmentInfo > m_fragmentInfo;
    private FragmentInfo    m_currentFragmentInfo;

    public TabbedFragments( Context context ) {
        super( context );
        init();
    }

    public TabbedFragments( Context context, AttributeSet attrs ) {
        super( context, attrs );
        init();
    }
    
    private void init() {
        m_fragmentInfo = new HashMap<String, FragmentInfo>();
        
        inflate( getContext(), R.layout.tabbed_view, this );
        
        setOnTabChangedListener( this );
    }
    
    private View createIndicator( String text ) {
        LayoutInflater inflater = ( LayoutInflater )getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View indicator = inflater.inflate( R.layout.tab, getTabWidget(), false );
        ( ( TextView )indicator ).setText( text );
        return indicator;
    }
    
    public void setup( FragmentActivity fact ) {
        m_fragmentManager = fact.getSupportFragmentManager();
        // TabHost's own setup must run before tabs are added.
        setup();
    }
    
    public void addTab( String name, Class<?> clazz, Bundle args ) {
        FragmentInfo fi = new FragmentInfo();
        fi.clazz = clazz;
        fi.args  = args;
        // A fragment already in the manager under this name is reused, and detached so that only
        // the selected tab's fragment stays attached.
        fi.fragment = m_fragmentManager.findFragmentByTag( name );
        if ( fi.fragment != null && !fi.fragment.isDetached() ) {
            m_fragmentManager.beginTransaction().detach( fi.fragment ).commit();
        }
        // Stored before the tab is added, since adding the first tab selects it and calls
        // onTabChanged, which looks the info up here.
        m_fragmentInfo.put( name, fi );
        
        TabHost.TabSpec spec = newTabSpec( name );
        spec.setIndicator( createIndicator( name ) );
        spec.setContent( this );
        addTab( spec );
    }
    
    @Override
    public View createTabContent( String tag ) {
        // Placeholder only; the real content is the fragment in realtabcontent.
        return new View( getContext() );
    }
    
    @Override
    public void onTabChanged( String tabId ) {
        FragmentInfo fi = m_fragmentInfo.get( tabId );
        if ( m_currentFragmentInfo != fi ) {
            FragmentTransaction ft = m_fragmentManager.beginTransaction();
            if ( m_currentFragmentInfo != null ) {
                ft.detach( m_currentFragmentInfo.fragment );
            }

            // Fragments are created lazily on first selection and reattached afterwards
            if ( fi.fragment == null ) {
                fi.fragment = Fragment.instantiate( getContext(), fi.clazz.getName(), fi.args );
                ft.add( R.id.realtabcontent, fi.fragment, tabId );
            }
            else {
                ft.attach( fi.fragment );
            }

            m_currentFragmentInfo = fi;

            ft.commit();
            // Runs the transaction now, so the fragment's view exists when this returns.
            m_fragmentManager.executePendingTransactions();
        }
    }
    
    @Override
    protected boolean onRequestFocusInDescendants( int direction, Rect previouslyFocusedRect ) {
        // Claims focus as handled without handing it to any child.
        return true;
    }
}
