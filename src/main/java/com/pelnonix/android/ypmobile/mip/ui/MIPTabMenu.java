package com.pelnonix.android.ypmobile.mip.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.util.UIUtil;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Menu tab: a hidden search header above a vertical list built from the menu JSON. Items matching
 * a menu search are highlighted and cycled through by getNextHighlightView.
 */
public class MIPTabMenu extends LinearLayout {

    private LinearLayout m_menuLayout;
    private MIPMenuSearchHeader m_searchHeader = null;
    private ArrayList<View> m_highlightedViews = null;
    private int m_highlightedIndex = -1;

    public MIPTabMenu(Context context) {
        super(context);
        init();
    }

    public MIPTabMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0x808080);

        // create search header view and hide it by default
        m_searchHeader = new MIPMenuSearchHeader(getContext());
        m_searchHeader.setVisibility(View.GONE);
        // The search header is always child 0 of this layout, and the menu layout is child 1.
        addView(m_searchHeader);

        // create menu linear layout, center aligned, gray background
        m_menuLayout = new LinearLayout(getContext());
        m_menuLayout.setOrientation(VERTICAL);
        m_menuLayout.setGravity(Gravity.CENTER);
        m_menuLayout.setBackgroundColor(0xFF808080);

        // inflate mip_tab_menu.xml
        inflate(getContext(), R.layout.mip_tab_menu, m_menuLayout);
        addView(m_menuLayout);

        // prepare to store highlighted item views
        m_highlightedViews = new ArrayList<View>();
        // Starts at -1 so the first getNextHighlightView call returns the first highlighted view.
        m_highlightedIndex = -1;
    }

    public MIPMenuSearchHeader getSearchHeader() {
        return m_searchHeader;
    }

    public LinearLayout getMenuLayout() {
        return m_menuLayout;
    }

    private void setLoading(boolean isLoading) {
        View throbber = findViewById(R.id.throbber);
        throbber.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    public void update(JSONObject business, JSONObject menuSearchResult, String menuSearchTerm) {
        setLoading(false);

        // Get actual menu out of the "menu_text" field
        JSONObject menu = getMenuData(business);
        if (menu != null) {
            // create a hash set for lookup of menu items returned from search result
            HashSet<String> menuItemHash = new HashSet<String>();

            // get menu_text field from search result (if it exists)
            if (menuSearchResult != null) {
                JSONArray menuTextList = menuSearchResult.optJSONArray("MENU_TEXT");
                if (menuTextList != null && menuTextList.length() > 0) {
                    for (int i = 0; i < menuTextList.length(); i++) {
                        String menuItemText = menuTextList.optString(i);
                        if (menuItemText != null) {
                            // strip the bold <b> tags and split on pipe (so key->1 col->2 value->3
                            String[] splitMenuItem = menuItemText.replaceAll("(<b>)|(<\\/b>)", "").split("\\|");

                            // construct hash string based on search result.  Only comparing up to second column.
                            if (splitMenuItem.length >= 2) {
                                // A result such as "<b>Pasta</b>|Spaghetti|12.95" becomes
                                // "Pasta|Spaghetti". A two-part result keeps only its first part,
                                // and results without a pipe are ignored.
                                StringBuilder sbHashItem = new StringBuilder(splitMenuItem[0].trim());
                                if (splitMenuItem.length >= 3) {
                                    sbHashItem.append("|");
                                    sbHashItem.append(splitMenuItem[1].trim());
                                }
                                String hashItem = sbHashItem.toString();
                                menuItemHash.add(hashItem);
                            }
                        }
                    }
                }
            }


            // Check if "entries" field exists
            JSONArray entries = menu.optJSONArray("entries");
            if (entries != null) {

                JSONArray sectionItems = null;
                String sectionHeader = null;

                // For each entry field... (i.e. section or item)
                for (int i = 0, size = entries.length(); i < size; i++) {
                    JSONObject entry = entries.optJSONObject(i);
                    if (entry != null) {
                        String type = UIUtil.jsonOptString(entry, "type"); // "section" or "item"
                        if ("section".equals(type)) {
                            View menuEntryItem = ListItemFactory.createMenuHeader(getContext(), entry);
                            m_menuLayout.addView(menuEntryItem);
                            
                            // Cache the section header
                            sectionHeader = entry.optString("title");
                            
                            // Get menuEntryItem and set it
                            menuEntryItem.setTag(entry);

                            // Create empty set of "items", fill them up below
                            try {
                                sectionItems = new JSONArray();
                                // The section's JSON gets a fresh items array that the following
                                // items are added to, so the header's tag carries its own items.
                                entry.put("items", sectionItems);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if ("item".equals(type)) {
                            boolean highlight = false;

                            // construct search result item from title and section header
                            String title = entry.optString("title");
                            if (title != null) {
                                // The item key is "section title|item title", or just the item
                                // title before any section, matching the keys built from the
                                // search result above.
                                StringBuilder sbHashItem = new StringBuilder(sectionHeader != null ? sectionHeader : "");
                                if (sbHashItem.length() > 0) {
                                    sbHashItem.append("|");
                                }
                                sbHashItem.append(title);
                                String hashItem = sbHashItem.toString();
                                if (menuItemHash.contains(hashItem)) {
                                    highlight = true;
                                }
                            }

                            // create menu item view here
                            View menuEntryItem;
                            if (highlight) {
                                menuEntryItem = ListItemFactory.createMenuItemHighlight(getContext(), entry);
                            } else {
                                menuEntryItem = ListItemFactory.createMenuItem(getContext(), entry);
                            }

                            // add the view to the list and its cached data
                            m_menuLayout.addView(menuEntryItem);
                            menuEntryItem.setTag(entry);

                            // cache this view if it needs to be highlighted
                            if (highlight) {
                                // Kept in menu order, which is the order getNextHighlightView
                                // walks.
                                m_highlightedViews.add(menuEntryItem);
                            }

                            // Add item to the "items" array of the current "section"
                            if (sectionItems != null) {
                                // Items before the first section belong to no section and are not
                                // grouped.
                                sectionItems.put(entry);
                            }
                        }
                    }
                }

                // Footer item
                inflate(getContext(), R.layout.mip_menu_footer, m_menuLayout);

                // if we have highlighted items and a search term, show the search header view
                if (m_highlightedViews.size() > 0) {
                    // The header shows only when something matched and a search term was given.
                    if (menuSearchTerm != null) {
                        m_searchHeader.update(menuSearchTerm, menuSearchResult);
                        m_searchHeader.setVisibility(View.VISIBLE);
                    } else {
                        m_searchHeader.setVisibility(View.GONE);
                    }
                } else {
                    m_searchHeader.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The menu JSON is stored as a string in features.menu_text[0]. A missing level or unparseable
     * text is logged and yields null, and update then adds no menu entries.
     */
    private JSONObject getMenuData(JSONObject business) {
        JSONObject menuData = null;
        try {
            JSONObject features     = business.getJSONObject("features");
            JSONArray menuElements  = features.getJSONArray("menu_text");
            String menuText         = menuElements.getString(0);
            menuData                = new JSONObject(menuText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return menuData;
    }

    public void cancel() {
        setLoading(false); // Menu
    }

    /**
     * Cycles through highlighted views, wrapping: with three, successive calls return the first,
     * second, third, then the first again. Returns null when there are none.
     */
    public View getNextHighlightView() {
        View view = null;

        if (m_highlightedViews.size() == 0) {
            // do nothing
        } else {
            m_highlightedIndex += 1;
            if (m_highlightedIndex >= m_highlightedViews.size()) {
                m_highlightedIndex = 0;
            }
            view = m_highlightedViews.get(m_highlightedIndex);
        }
        
        return view;
    }

    public int getHighlightCount() {
        return m_highlightedViews.size();
    }

}
