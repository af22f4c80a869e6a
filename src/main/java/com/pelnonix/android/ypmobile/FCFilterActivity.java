/*
 * Shows a selectable list of featured-collection category filters and returns the tapped position
 * to the caller. The filters come from the shared featured-collections session. When the session
 * has none, a request fetches them and stores them back into the session, and the list is redrawn
 * only when the session later reports a "filter" change. The activity is itself the list's data
 * source, so the adapter reads m_filters through the methods at the bottom and is told to redraw
 * through the single stored observer.
 */
package com.pelnonix.android.ypmobile;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import com.pelnonix.android.ypmobile.adapters.ActivityListAdapter;
import android.widget.ListView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.data.CollectionsFilter;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.session.FeaturedCollectionsSession;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.mybookfc.FeaturedCollectionsFeaturedpageTask;
import com.pelnonix.android.ypmobile.view.FCFilterListItem;

import org.json.JSONObject;

public class FCFilterActivity extends YPMenuActivity implements AdapterView.OnItemClickListener, ActivityListAdapter.Source, Session.Listener {

    private static String m_pageName = "mybook_featured_collections_filter";
    private CollectionsFilter[] m_filters;
    private DataSetObserver m_observer;
    /**
     * Position passed in as "selectedGeo", or -1 when the extra is absent; -1 matches no row, so
     * no row is drawn selected and every tap returns RESULT_OK.
     */
    private int m_selectedIdx;

    @Override
    protected  void onCreate(Bundle instance) {
        super.onCreate(instance);
        // Registered before any fetch starts so that a "filter" change reported while the request
        // runs reaches onSessionChanged; it is removed again in onDestroy.
        Data.featuredCollectionsSession().addListener(this);
        setContentView(R.layout.act_fc_filter);
        View root = getWindow().getDecorView();
        ViewUtil.addOnClickListeners(root, LogClickListener.get(this));

        m_selectedIdx = getIntent().getIntExtra("selectedGeo", -1);
        m_filters = Data.featuredCollectionsSession().getCategoryFilters();
        // Null means the session holds no filters yet, so request code 1, which runTask maps to
        // runTaskFilterRequest, and leave the waiting view shown until the update path hides it.
        if (m_filters == null) {
            execBG(1);
        } else {
            findViewById(R.id.waiting).setVisibility(View.GONE);
        }
        ListView list = (ListView) findViewById(R.id.listview);
        list.setOnItemClickListener(LogClickListener.get(this));
        list.setAdapter(new ActivityListAdapter(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Data.featuredCollectionsSession().removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Toolbar toolbar = getActionBarToolbar();
        toolbar.setTitle(getString(R.string.categories));
        enableToolbarBackButton();
    }

    @Override
    public void onBackPressed() {
        Bundle elems = new Bundle();
        elems.putString("prop6", "338");
        elems.putString("eVar6", "338");
        elems.putString("prop8", m_pageName);
        elems.putString("eVar8", m_pageName);
        Log.admsClick(this, elems);

        Bundle ypcstKeyValue = new Bundle();
        ypcstKeyValue.putString("linkType", "338");
        Log.ypcstClick(this, ypcstKeyValue);
        super.onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        logClick();
        // Tapping the already selected row counts as no change: opened with selectedGeo 2, tapping
        // row 2 returns RESULT_CANCELED, while tapping row 0 returns RESULT_OK with selectedGeo 0.
        if (position != m_selectedIdx) {
            Intent data = new Intent();
            data.putExtra("selectedGeo", position);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void runTask(int what, Object ... args) {
        switch (what) {
            case 1:
                runTaskFilterRequest(args);
                break;
            case 2:
                runTaskFilterUpdate(args);
                break;
        }
    }

    private void runTaskFilterRequest(Object ... args) {
        CollectionsFilter[] items = null;
        try {
            FeaturedCollectionsFeaturedpageTask task = new FeaturedCollectionsFeaturedpageTask(this);
            task.setPageId("759");
            task.setLimit(0);
            task.setOffset(0);
            task.enableFacet();
            JSONObject res = task.execute();
            items = CollectionsFilter.parseFitlers(res);

        } catch (Exception ex) {
            ex.printStackTrace();
            showMessageDialog("Uh oh. Minor network issue.");
        } finally {
            // Runs on success and failure alike, so after an error the session is given null; once
            // the update path reloads it, getCount and isEmpty treat that null as an empty list.
            Data.featuredCollectionsSession().setCategoryFilters(items);
        }
    }

    private void runTaskFilterUpdate(Object ... args) {
        // Hides the waiting view even when the reload produced null, then notifies the registered
        // observer so the ListView queries getCount and getView again.
        findViewById(R.id.waiting).setVisibility(View.GONE);
        m_filters = Data.featuredCollectionsSession().getCategoryFilters();
        if (m_observer != null)
            m_observer.onChanged();
    }

    @Override
    public void onSessionChanged(Session session, String value) {
        if (session instanceof FeaturedCollectionsSession) {
            // Only "filter" changes from the featured-collections session trigger a reload; other
            // values and other sessions are ignored.
            if ("filter".equals(value)) {
                execUI(2);
            }
        }
    }

    // ListAdapter methods implementation
    @Override
    public int getCount() {
        return m_filters != null ? m_filters.length : 0;
    }

    @Override
    public Object getItem(int position) {
        return m_filters != null ? m_filters[position] : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0 and hasStableIds is false, so callers must go by position, as
        // onItemClick does.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup group) {
        // A recycled row is reused as is; only a new row gets the category id, full width and a 42
        // dp height converted to pixels.
        FCFilterListItem item = (FCFilterListItem) view;
        if (item == null) {
            item = new FCFilterListItem(this);
            item.setId(R.id.category);
            AbsListView.LayoutParams layout = new AbsListView.LayoutParams(0,0);
            layout.width = AbsListView.LayoutParams.MATCH_PARENT;
            layout.height = ViewUtil.convertDp(42, this);
            item.setLayoutParams(layout);
        }
        // The highlight is recomputed on every bind, so a recycled view never keeps another row's
        // selected state.
        boolean selected = position == m_selectedIdx ? true : false;
        item.setData(m_filters[position], selected);
        return item;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return m_filters == null || m_filters.length == 0;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Holds one observer only: a later registration replaces an earlier one, and unregistering
        // clears it whichever observer is passed.
        m_observer = observer;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        m_observer = null;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Sends the row tap to both click loggers with the same link type and page name; it runs
     * before the result is set.
     */
    private void logClick() {
        Bundle elems = new Bundle();
        elems.putString("prop6", "602");
        elems.putString("eVar6", "602");
        elems.putString("prop8", m_pageName);
        elems.putString("eVar8", m_pageName);
        Log.admsClick(this, elems);

        Bundle ypcstKeyValue = new Bundle();
        ypcstKeyValue.putString("linkType", "602");
        Log.ypcstClick(this, ypcstKeyValue);
    }
}
