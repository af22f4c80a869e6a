/*
 * Fragment base that records the bundle handed to reLoad in m_newArgument, where subclasses can
 * read it through the protected field.
 */
package com.pelnonix.android.ypmobile;

import android.os.Bundle;
import androidx.fragment.app.Fragment;

public class YPFragment extends Fragment {
    public YPFragment() {
    	;
    }
    protected Bundle m_newArgument;
    
    public void reLoad(Bundle l, boolean bDelayReload) {
    	m_newArgument = l;
    }
    
    public void suppressPageView(boolean b) {
    	
    }

}
