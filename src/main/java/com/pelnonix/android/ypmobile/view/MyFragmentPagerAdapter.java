/*
 * Pager adapter that keeps an ordered list of fragment classes with their argument bundles.
 * Whenever the pager asks for a page, it builds a fresh fragment from that entry. addPage appends
 * an entry and tells the pager the count changed.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

    private static final class FragmentInfo {
        private Class<?> clazz;
        private Bundle   args;
    }
    
    private List<FragmentInfo> m_fragmentInfo;
    private Context            m_context;
    
    public MyFragmentPagerAdapter(FragmentActivity fa) {
        super( fa.getSupportFragmentManager() );
        m_context = fa;
        m_fragmentInfo = new ArrayList<FragmentInfo>();
    }
    
    public void addPage( Class<?> clazz, Bundle args ) {
        FragmentInfo fi = new FragmentInfo();
        fi.clazz = clazz;
        fi.args  = args;
        m_fragmentInfo.add( fi );
        // Without this notification the attached pager would keep its old page count.
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return m_fragmentInfo.size();
    }

    @Override
    public Fragment getItem( int position ) {
        FragmentInfo fi = m_fragmentInfo.get( position );
        String className = fi.clazz.getName();
        Bundle args = fi.args;
        // position must be within 0 to getCount() - 1; the class is created by name with the
        // stored bundle as its arguments.
        return Fragment.instantiate( m_context, className, args );
    }
}
