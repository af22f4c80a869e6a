/*
 * Hosts five bottom-navigation tabs in a TabHost; each tab is backed by a fragment that is created
 * on first use and swapped in by detaching the previous one. Tab switches come from tab-button
 * clicks, new intents carrying a tab index and an argument Bundle, the header logo and the back
 * key. All of these go through onTabChanged or showTab and then updateTab. updateTab attaches the
 * fragment, hands it any pending arguments once, and records the visit in YPBackStack, which
 * onBackPressed unwinds one tab at a time or by starting the activity a tab was opened from.
 * m_tabs, m_lastTab and m_bBackPressed are the state these paths share.
 */
package com.pelnonix.android.ypmobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.pelnonix.android.ypmobile.restaurant.RestaurantMenuSearchActivity;
import com.pelnonix.android.ypmobile.restaurant.RestaurantWizardActivity;
import com.pelnonix.android.ypmobile.ui.YPKeyDownListener;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.util.HashMap;

public class YPListingActivity extends YPActivity implements TabHost.OnTabChangeListener, View.OnClickListener
{
	TabHost m_tabHost;

	/**
	 * Indexed by tab index, so the entry at NAV_TAB_COUPON (2) is "search_results_coupon";
	 * onTabChanged stores the entry for the new tab in m_pageName for the tab-click logging.
	 */
	private static final String[] PAGE_NAMES =
		{"home_main", "search_results", "search_results_coupon",
		"event_search_results", "my_stuff"};

	public static final int NAV_TAB_HOME     = 0;
	public static final int NAV_TAB_BUSINESS = 1;
	public static final int NAV_TAB_COUPON   = 2;
	public static final int NAV_TAB_EVENT    = 3;
	public static final int NAV_TAB_MYSTUFF  = 4;
	public static final int NAV_TAB_GAS      = -1;

	/**
	 * Values read from the args key BUNDLE_ARG_FROM_CLASS in updateTab to decide which activity a
	 * back press from that tab should start.
	 */
	public static final int FROM_CLASS_WIZARD     = 1;
	public static final int FROM_CLASS_MENUSEARCH = 2;

	/**
	 * navTabLabels and navTabImgs are parallel arrays indexed by the NAV_TAB_* values, read
	 * together in addTab.
	 */
	public static final String[] navTabLabels = {"Home", "Search", "Deals", "Events", "My Stuff"};
	public static final int[] navTabImgs =
			{ R.drawable.ic_nav_selector_home,
			  R.drawable.ic_nav_selector_search,
			  R.drawable.ic_nav_selector_coupon,
			  R.drawable.ic_nav_selector_event,
			  R.drawable.ic_nav_selector_mystuff };

	private String m_pageName;

	public static final String BUNDLE_ARG_FROM_CLASS = "from_class";
	public static final String BUNDLE_ARGS = "args";
	public static final String ACTIVE_TAB_NAME = "nav_tab";

	/**
	 * Request code for the category browser that onTabChanged may start; onActivityResult matches
	 * on it.
	 */
	private final int RESULT_ID_SEARCH_CATEGORY = 1;
	private Handler m_handler;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        m_backStack = new YPBackStack();
        
        m_handler = new Handler();

        Intent i = getIntent();
        Bundle args = i.getBundleExtra(BUNDLE_ARGS);
        int nActiveTab;

        // On a fresh start the tab comes from the intent; on re-creation it comes from
        // onSaveInstanceState.
        if (savedInstanceState == null) {
        	nActiveTab = i.getIntExtra(ACTIVE_TAB_NAME, NAV_TAB_HOME);
        } else {
        	nActiveTab = savedInstanceState.getInt(ACTIVE_TAB_NAME);
        	// The intent's args belong to the intent's tab, so they are dropped when the restored
        	// tab is a different one.
        	if (nActiveTab != i.getIntExtra(ACTIVE_TAB_NAME, NAV_TAB_HOME)) {
        		args = null;
        	}
        }

        createTabs(nActiveTab, args);
        setContentView(m_tabHost);
        
        // The change listener is not registered yet, so onTabChanged is called directly to attach
        // the first fragment and set m_pageName.
        m_tabHost.setCurrentTab(nActiveTab);
        onTabChanged(Integer.toString(nActiveTab));

        m_tabHost.setOnTabChangedListener(this);
        TabWidget tw = m_tabHost.getTabWidget();
        // Each tab button gets its own click listener, which replaces the TabWidget's own
        // handling. So every listener must call setCurrentTab itself after logging the click with
        // m_pageName, which is still the page being left.
        tw.getChildAt(NAV_TAB_HOME).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
        		YPCST c = YPCST.get("main");
				if(c != null)
					c.sendLinkClick("291");
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("prop6", "291");
				data.put("prop8", m_pageName);
				data.put("eVar6", "291");
				data.put("eVar8", m_pageName);
				YPApplication.getApplication().getOmniLogger().track(data);

				m_tabHost.setCurrentTab(NAV_TAB_HOME);
			};
        });
        tw.getChildAt(NAV_TAB_BUSINESS).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
        		YPCST c = YPCST.get("main");
				if(c != null)
					c.sendLinkClick("1852");
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("prop6", "1852");
				data.put("prop8", m_pageName);
				data.put("eVar6", "1852");
				data.put("eVar8", m_pageName);
				YPApplication.getApplication().getOmniLogger().track(data);

				m_tabHost.setCurrentTab(NAV_TAB_BUSINESS);
			};
        });
        tw.getChildAt(NAV_TAB_COUPON).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
        		YPCST c = YPCST.get("main");
				if(c != null)
					c.sendLinkClick("1584");
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("prop6", "1584");
				data.put("prop8", m_pageName);
				data.put("eVar6", "1584");
				data.put("eVar8", m_pageName);
				YPApplication.getApplication().getOmniLogger().track(data);

				m_tabHost.setCurrentTab(NAV_TAB_COUPON);
			};
        });
        tw.getChildAt(NAV_TAB_EVENT).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
        		YPCST c = YPCST.get("main");
				if(c != null)
					c.sendLinkClick("1605");
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("prop6", "1605");
				data.put("prop8", m_pageName);
				data.put("eVar6", "1605");
				data.put("eVar8", m_pageName);
				YPApplication.getApplication().getOmniLogger().track(data);

				m_tabHost.setCurrentTab(NAV_TAB_EVENT);
			};
        });
        tw.getChildAt(NAV_TAB_MYSTUFF).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
        		YPCST c = YPCST.get("main");
				if(c != null)
					c.sendLinkClick("1585");
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("prop6", "1585");
				data.put("prop8", m_pageName);
				data.put("eVar6", "1585");
				data.put("eVar8", m_pageName);
				YPApplication.getApplication().getOmniLogger().track(data);

				m_tabHost.setCurrentTab(NAV_TAB_MYSTUFF);
			};
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        final int nActiveTab = intent.getIntExtra(ACTIVE_TAB_NAME, NAV_TAB_HOME);
        final Bundle args = intent.getBundleExtra(BUNDLE_ARGS);

       	// The current tab's fragment is told to suppress its page view only when the intent asks
       	// for a different tab; updateTab later clears that flag when it reattaches a fragment.
       	int currentTab = m_tabHost.getCurrentTab();
        if (m_lastTab != null && m_lastTab.fragment != null) {
        	m_lastTab.fragment.suppressPageView(currentTab != nActiveTab);
        }

        // Switch to the requested tab on the next pass of the message loop.
        m_handler.post(new Runnable() {
            public void run() {
                // If this activity is about to be destroyed, don't call showTab.
                if (!isFinishing()) {
                    showTab(nActiveTab, args);
                }
            }
        	
        });
    }

    /**
     * The tabs' header bars hand their logo here: it goes back to the home tab.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.id_headerbar_ypicon) {
            showTab(NAV_TAB_HOME, null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	outState.putInt(ACTIVE_TAB_NAME, m_tabHost.getCurrentTab());
    }

    /**
     * Inflates a new TabHost on each call and registers all five tabs; only the active tab
     * receives args, as addTabWithArgs makes sure.
     */
    private void createTabs(int nActiveTab, Bundle args)
    {
    	// inflate the central TabHost in the layout.
        final LayoutInflater inflater =
                (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_tabHost = (TabHost)inflater.inflate(R.layout.yplisting_activity, null);
        m_tabHost.setup();

        addTabWithArgs(NAV_TAB_HOME, nActiveTab, args);
        addTabWithArgs(NAV_TAB_BUSINESS, nActiveTab, args);
        addTabWithArgs(NAV_TAB_COUPON, nActiveTab, args);
        addTabWithArgs(NAV_TAB_EVENT, nActiveTab, args);
        addTabWithArgs(NAV_TAB_MYSTUFF, nActiveTab, args);
    }

    private void addTabWithArgs(int nTabIdx, int nActiveTab, Bundle args) {
        if (nTabIdx == nActiveTab) {
            addTab(nTabIdx, args);
        } else {
            addTab(nTabIdx, null);
        }
    }

    /**
     * Tab tags are the decimal tab index, for example "3" for the events tab. onTabChanged,
     * showTab and onActivityResult depend on this to turn tags back into indices and m_tabs keys.
     */
    private void addTab(int nTabIndex, Bundle args)
    {
    	String   tabLabel = navTabLabels[nTabIndex];
    	int      imgId    = navTabImgs[nTabIndex];
    	Class<?> clss;

    	// Any index that is not one of the five tabs adds nothing.
    	switch (nTabIndex) {
    	case NAV_TAB_HOME:
    		clss = FragmentHome.class;
    		break;
		case NAV_TAB_BUSINESS:
    		clss = FragmentBusiness.class;
    		break;
		case NAV_TAB_COUPON:
    		clss = FragmentCoupon.class;
    		break;
		case NAV_TAB_EVENT:
    		clss = FragmentEvent.class;
    		break;
		case NAV_TAB_MYSTUFF:
    		clss = FragmentMyStuff.class;
    		break;
		default:
			return;
    	}

    	Button tabButton = (Button)getLayoutInflater().inflate(R.layout.bottom_tab, null);
        tabButton.setText(tabLabel);
        tabButton.setCompoundDrawablesWithIntrinsicBounds(0, imgId, 0, 0);
        final TabHost.TabSpec tabSpec;
        tabSpec = m_tabHost.newTabSpec(Integer.toString(nTabIndex));
        tabSpec.setIndicator(tabButton);
        
        if (nTabIndex < 0) {
        	tabButton.setVisibility(View.GONE);
        }

        tabSpec.setContent(new DummyTabFactory(this));
        final String tag = tabSpec.getTag();
        TabInfo info = new TabInfo(tag, clss, args);
        // After re-creation the FragmentManager may already hold a fragment under this tag. It is
        // reused but detached, so that only updateTab decides which fragment is attached.
        info.fragment = (YPFragment)getSupportFragmentManager().findFragmentByTag(tag);
        if (info.fragment != null && !info.fragment.isDetached())
        {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.detach(info.fragment);
            ft.commit();
        }
        m_tabs.put(tag, info);
        m_tabHost.addTab(tabSpec);
    }

    /**
     * Stores args on the tab (or creates the tab), then either switches tabs, which fires
     * onTabChanged, or refreshes the current tab in place.
     */
    private void showTab(int nTabIndex, Bundle args)
    {
    	int nPreviousTab = m_tabHost.getCurrentTab();
        String tabId = Integer.toString(nTabIndex);
        TabInfo tabInfo = m_tabs.get(tabId);
        if (tabInfo == null) {
        	addTab(nTabIndex, args);
        } else {
        	tabInfo.updateTab(args);
        }
        if (nPreviousTab != nTabIndex) {
        	m_tabHost.setCurrentTab(nTabIndex);
        } else {
    		// The tab is already current, so no tab change event follows; update it directly.
            updateTab(tabInfo, nTabIndex);
        }
    }

    /**
     * Called by the TabHost with the new tab's tag, and directly from onCreate.
     */
    public void onTabChanged(String tabId)
    {
        int nTabId = Integer.parseInt(tabId);

    	try {
    		m_pageName = PAGE_NAMES[Integer.valueOf(tabId)];
    	} catch (NumberFormatException e) {
    		e.printStackTrace();
    	}

        TabInfo newTab = m_tabs.get(tabId);
        // The first visit to the business tab without search args opens the category browser for a
        // result instead of showing the tab; onActivityResult goes back to m_lastTab if that
        // browser is not completed with RESULT_OK.
        if (newTab.args == null && YPApplication.m_bFirstBusinessSearch &&
        	nTabId == NAV_TAB_BUSINESS) {
        	Intent intent = new Intent(this, BrowseCategories.class);
        	startActivityForResult(intent, RESULT_ID_SEARCH_CATEGORY);
        } else {
        	updateTab(newTab, nTabId);
        	// Cleared only after updateTab has read it, so a tab change caused by a back press is
        	// not pushed onto the history again.
        	m_bBackPressed = false;
        }
    }
    
    /**
     * If newTab is already attached, only pending args are applied, via reLoad with false.
     * Otherwise the old fragment is detached and the new one is created with its args or
     * reattached and reloaded, all in one transaction.
     */
    private void updateTab(TabInfo newTab, int nTabId) {
        if (newTab != null) {
        	
	    	if (m_lastTab == newTab) {
	    		if (newTab.args != null) {
	    			newTab.fragment.reLoad(newTab.args, false);
	    		}
	    	} else {
	    		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

	    		// Detach last tab.
	            if (m_lastTab != null && m_lastTab.fragment != null) {
	                ft.detach(m_lastTab.fragment);
	            }
	            if (newTab.fragment == null) {
	                newTab.fragment = (YPFragment) Fragment.instantiate(this,
	                        newTab.clss.getName(), newTab.args);
	                ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
	            } else {
	        		newTab.fragment.suppressPageView(false);
	                ft.attach(newTab.fragment);
	                if (newTab.args != null) {
	        			newTab.fragment.reLoad(newTab.args, true);
	                }
	            }

	            m_lastTab = newTab;
	            // State loss is allowed because this can run from posted runnables and tab
	            // callbacks after the instance state has been saved.
	            ft.commitAllowingStateLoss();
	    	}

			// Only if the tab is 0, it's okay to clear the history thing.
			// Otherwise, it has to be in sync with the hardware back key.
			if (nTabId == NAV_TAB_HOME) {
				m_backStack.removeAll();
			} else if (m_bBackPressed == false) {
				Class<?> cls = null;
				if (newTab.args != null) {
					// getInt gives 0 when the key is missing, which matches neither constant, so
					// cls stays null and a back press only switches tabs.
					switch (newTab.args.getInt(BUNDLE_ARG_FROM_CLASS)) {
						case FROM_CLASS_WIZARD:
							cls = RestaurantWizardActivity.class;
							break;
						case FROM_CLASS_MENUSEARCH:
							cls = RestaurantMenuSearchActivity.class;
							break;
						default:
							break;
					}
					
				}
				m_backStack.pushBack(nTabId, cls);
			}
			// Args are applied at most once; later visits to the tab find null and do not reload.
			newTab.args = null;
        }
    }

    // ***************************************************************************************
    // MODEL
    // ***************************************************************************************
    // Simple container for tab information.
    public static final class TabInfo {
    	// Tab Tag
        private final String tag;
        // Fragment instance for the same
        private YPFragment fragment;
        // Content class type
        private final Class<?> clss;
        // Arguments for the fragment
    	private Bundle args;
        /**
         * args stays pending until updateTab consumes it and sets it back to null.
         */
        TabInfo(String _tag, Class<?> _class, Bundle _args)
        {
            tag = _tag;
            clss = _class;
            args = _args;
        }

        public void updateTab(Bundle _args)
        {
        	args = _args;
        }
    }

    // ***************************************************************************************
    // VIEW
    // ***************************************************************************************
    /**
     * A placeholder content factory for the TabHost.
     *
     * NOTE: This is necessary only because the TabHost uses a FrameLayout
     * and the Android platform automatically adds items created by the
     * tab content factory to the FrameLayout. Thus, our dummy content will exist
     * as an invisible view layered on top of the real tab contents.
     */
    static class DummyTabFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        public DummyTabFactory(Context context) {
            mContext = context;
        }

        /**
         * Returns an empty view with zero minimum size, so the factory adds nothing visible to the
         * TabHost's frame.
         */
        public View createTabContent(String tag) {
            View v = new View(mContext);
			v.setMinimumWidth(0); 
			v.setMinimumHeight(0); 
            return v;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode,
    				Intent data)
    {
    	if (requestCode == RESULT_ID_SEARCH_CATEGORY) {
    		if (resultCode != RESULT_OK && m_lastTab != null) {
    			// Category browsing was not completed: return to the previous tab.
    			m_handler.post(new Runnable() {
                    public void run() {
                        // If this activity is about to be destroyed, don't call setCurrentTab().
                        if (!isFinishing()) {
                    	    m_tabHost.setCurrentTab(Integer.parseInt(m_lastTab.tag));
                        }
                    }
    			});
    		}
    	} else {
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }

    public void onBackPressed() {
		// With no recorded history the default back handling runs, which normally finishes the
		// activity.
		if (m_backStack.isEmpty()) {
			super.onBackPressed();
		} else {
			// The class has to be read before pop clears its slot.
			Class<?> cls = m_backStack.peekClass();
			m_backStack.pop();
			if (cls == null) {
				final int nNewTab;
				if(m_backStack.isEmpty()){
					// After the last entry is popped, the home tab is shown.
					nNewTab = 0;
				}else {
					nNewTab = m_backStack.peek();
				}
				// Stops the resulting onTabChanged from pushing this tab back onto the history.
				m_bBackPressed = true;
				m_tabHost.setCurrentTab(nNewTab);
			} else {
				// A tab entered from another activity goes back by starting that activity and
				// finishing this one.
				Intent intent = new Intent(this, cls);
				startActivity(intent);
				finish();
			}
		}
    }


    // Helper class records a chain of history of each new tab.
    public class YPBackStack {
    	private final int MAX_BACKSTACK = 4;
    	private int[] m_nStack = new int[MAX_BACKSTACK];
    	private Class<?> m_fromClass[] = new Class[MAX_BACKSTACK];
    	private int m_pointer;

    	public YPBackStack() {
    		for (int i = 0; i < MAX_BACKSTACK; ++i) {
    			m_nStack[i] = Integer.MAX_VALUE;
    			m_fromClass[i] = null;
    		}
    		m_pointer = -1;
    	}

    	/**
    	 * A tab id already on the stack is moved to the top instead of being added twice. For
    	 * example, with [1,3,2] and m_pointer 2, pushing 3 finds it at index 1, shifts 2 down to
    	 * get [1,2,2], then writes 3 on top to get [1,2,3]. A new id on a full stack throws
    	 * ArrayIndexOutOfBoundsException.
    	 */
    	public void pushBack(int nTabId, Class<?> fromClass) {
    		int nTabExist = -1;
    		if (m_pointer >= 0 && m_pointer < MAX_BACKSTACK) {
    			// If this tabId exists in between pointer, set it to the top
    			// of the stack.
	    		for (int i = m_pointer; i >= 0; --i) {
	    			if (m_nStack[i] == nTabId) {
	    				nTabExist = i;
	    				break;
	    			}
	    		}
	    		if (nTabExist >= 0) {
		    		for (int i = nTabExist; i < m_pointer; ++i) {
		    			m_nStack[i] = m_nStack[i+1];
		    			m_fromClass[i] = m_fromClass[i+1];
		    		}
		    		m_nStack[m_pointer] = nTabId;
		    		m_fromClass[m_pointer] = fromClass;
		    		return;
	    		}
    		}

    		if (++m_pointer >= MAX_BACKSTACK) {
    			throw new ArrayIndexOutOfBoundsException();
    		}
    		m_nStack[m_pointer] = nTabId;
    		m_fromClass[m_pointer] = fromClass;
    	}

    	/**
    	 * pop, peek and peekClass throw ArrayIndexOutOfBoundsException on an empty stack, so
    	 * callers check isEmpty first, as onBackPressed does.
    	 */
    	public int pop() {
    		if (m_pointer < 0 || m_pointer >= MAX_BACKSTACK) {
    			throw new ArrayIndexOutOfBoundsException();
    		}
    		int nTabId = m_nStack[m_pointer];
    		m_nStack[m_pointer] = Integer.MAX_VALUE;
    		m_fromClass[m_pointer] = null;
    		m_pointer--;
    		return nTabId;
    	}

    	public int peek() {
    		if (m_pointer < 0 || m_pointer >= MAX_BACKSTACK) {
    			throw new ArrayIndexOutOfBoundsException();
    		}
    		return m_nStack[m_pointer];
    	}

    	public Class<?> peekClass() {
    		if (m_pointer < 0 || m_pointer >= MAX_BACKSTACK) {
    			throw new ArrayIndexOutOfBoundsException();
    		}
    		return m_fromClass[m_pointer];
    	}

    	public boolean isEmpty() {
    		return m_pointer == -1;
    	}

    	/**
    	 * Called whenever the home tab is shown, so history only ever covers the visits made since
    	 * home was last shown.
    	 */
    	public void removeAll() {
    		for (int i = 0; i <= m_pointer; ++i) {
    			m_nStack[i] = Integer.MAX_VALUE;
    			m_fromClass[i] = null;
    		}
    		m_pointer = -1;
    	}
    }

    private YPBackStack m_backStack;
    /**
     * Set by onBackPressed just before it switches tabs, and cleared by onTabChanged once
     * updateTab has skipped the push.
     */
    private boolean m_bBackPressed;
    /**
     * Keyed by tab tag; filled by addTab and read on every tab change.
     */
    private final HashMap<String, TabInfo> m_tabs = new HashMap<String, TabInfo>();
    /**
     * The tab whose fragment updateTab attached last; onNewIntent, onActivityResult and onKeyDown
     * read it.
     */
    TabInfo m_lastTab;

	/**
	 * Key events go first to the active tab's fragment if it implements YPKeyDownListener; it
	 * consumes the event by returning true, and otherwise the activity's default handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (m_lastTab != null) {
			FragmentManager fm = getSupportFragmentManager();
			Fragment f = fm.findFragmentByTag(m_lastTab.tag);
			
			if (f != null && f instanceof YPKeyDownListener) {
				boolean fProcessed = ((YPKeyDownListener)f).onKeyDown(keyCode, event);
				
				if (fProcessed) {
					return true;
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}
}
