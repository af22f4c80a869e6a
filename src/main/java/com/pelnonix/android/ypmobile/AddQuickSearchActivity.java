/*
 * Screen for editing the user's quick search shortcuts: it loads saved shortcuts from the search
 * session or the favorites service, built-in categories from an asset, and autosuggestions for the
 * typed text, and merges them into one filtered list. The activity serves as its own list source;
 * changes rebuild m_list in runTaskRefreshListView and notify the one registered observer. Work is
 * split into numbered tasks dispatched by runTask, requested with execBG or execUI, while
 * autosuggest goes to a single-thread executor. Tapping rows toggles entries in m_saved, and Save
 * sends m_saved through FavoritePreferencesSetTask and finishes with RESULT_OK.
 */
package com.pelnonix.android.ypmobile;

import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import com.pelnonix.android.ypmobile.adapters.ActivityListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pelnonix.android.task.OpenAssetTask;
import com.pelnonix.android.task.SelfTask;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.util.JSONUtil;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.data.AutosuggestCategories;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.session.SearchSession;
import com.pelnonix.android.ypmobile.dialog.QuickSearchDuplicateDialog;
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen;
import com.pelnonix.android.ypmobile.intent.DialogIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.AutosuggestCategoriesTask;
import com.pelnonix.android.ypmobile.task.favorite.FavoritePreferencesGetTask;
import com.pelnonix.android.ypmobile.task.favorite.FavoritePreferencesSetTask;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.view.AddQuickSearchListItem;
import com.pelnonix.android.ypmobile.util.Utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class AddQuickSearchActivity extends YPContainerActivity implements ActivityListAdapter.Source, Session.Listener,
        AdapterView.OnItemClickListener, View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {
    /**
     * Built-in category names, the top-level keys of the asset JSON, kept sorted
     * case-insensitively for the merge in runTaskRefreshListView.
     */
    private final List        m_predefined        = new ArrayList();
    /**
     * Shortcuts as they will be sent on Save; runTaskUpdateSaved puts the stored shortcuts first,
     * in their stored order.
     */
    private final List        m_saved             = new ArrayList();
    /**
     * Autosuggestions for m_currentText, sorted case-insensitively and cleared on every text
     * change.
     */
    private final List        m_autosuggest       = new ArrayList();
    /**
     * Rows shown by the adapter, rebuilt from the other lists on each refresh.
     */
    private final List        m_list              = new ArrayList();
    /**
     * Shortcuts that came from the session or from saved state; they get the delete icon and are
     * not logged as new on Save.
     */
    private final Set         m_previouslySaved   = new HashSet();
    /**
     * Items tapped to add since the last text change; kept out of the saved section at the top so
     * a tapped row stays where it was.
     */
    private final Set         m_freshlySaved      = new HashSet();
    private       Toolbar     mToolbar;
    /**
     * Pending autosuggest job, cancelled with interruption when newer text arrives.
     */
    private       Future      m_currentAutosuggestTask;
    /**
     * Single thread, so autosuggest requests run one at a time in submit order.
     */
    private       ExecutorService m_executor;
    /**
     * Only one observer is held; registering another replaces it.
     */
    private       DataSetObserver m_observer;
    /**
     * Trimmed search text, or null when the field is blank or whitespace only.
     */
    private       String     m_currentText;
    /**
     * True after any text change and false once a row is tapped to add; while true, Save also adds
     * the typed text.
     */
    private       boolean    m_saveCurrentText;
    /**
     * True when loading the saved shortcuts failed, so Save does not send an incomplete list.
     */
    private volatile boolean m_loadSavedFailed;

    /**
     * Case-insensitive membership test; every element must be a String or the cast fails.
     */
    private boolean contains(Collection c, String item) {
        for (Object i : c) {
            if (((String) i).equalsIgnoreCase(item)) return true;
        }
        return false;
    }

    /**
     * Sends the same click code to both analytics loggers, tagged with the edit-home-category
     * screen.
     */
    private void logSaveClick() {
        Bundle msg = new Bundle();
        msg.putString("prop6", "410");
        msg.putString("eVar6", "410");
        msg.putString("prop8", ToolbarLogScreen.EDIT_HOME_CATEGORY.toString());
        msg.putString("eVar8", ToolbarLogScreen.EDIT_HOME_CATEGORY.toString());
        Log.admsClick(this, msg);

        Bundle msg2 = new Bundle();
        msg2.putString("linkType", "410");
        Log.ypcstClick(this, msg2);
    }


    /**
     * Clearing the field fires afterTextChanged, which sets m_currentText to null and rebuilds the
     * list.
     */
    private void onClickClearField(View view) {
        ((EditText) findViewById(R.id.addqs_search_field)).setText("");
    }

    private void onClickSave(View view) {
        // A failed load means m_saved lacks the stored shortcuts, so instead of sending it clears
        // the flag, shows an error and retries the load as task 0, letting the next Save proceed.
        if (m_loadSavedFailed) {
            m_loadSavedFailed = false;
            showMessageDialog("Error. Please try again.");
            execBG(0);
            return;
        }

        // Typed text is added only if no row was tapped to add since the last text change; at 50
        // saved items Save stops here with the limit message.
        if (m_saveCurrentText && m_currentText != null) {
            if (m_saved.size() >= 50) {
                showTooManySavedItemsMessage();
                return;
            }

            // A case-insensitive match with a saved item or with any of the three string resources
            // is reported as a duplicate and not added; the send below still runs.
            if (contains(m_saved, m_currentText) || m_currentText.equalsIgnoreCase(getString(R.string.atm)) ||
                    m_currentText.equalsIgnoreCase(getString(R.string.pizza)) ||
                    m_currentText.equalsIgnoreCase(getString(R.string.auto_repair))) {
                showDuplicateItemMessage(m_currentText);
            } else {
                m_saved.add(m_currentText);
            }
        }

        logSaveClick();

        // Task 7 sends m_saved and, on success, finishes through task 8.
        execBG(7);
    }

    private void runTaskFinish(Object... params) {
        // params[0] must be a boxed Integer result code; the cast unboxes it.
        setResult((int) params[0]);
        finish();
    }

    /**
     * Task 4: fetches suggestions for params[0] near the session location; with no location it
     * returns without passing on any result.
     */
    private void runTaskLoadAutosuggest(Object... params) {
        try {
            String text = (String) params[0];
            Location location = Data.appSession().getLocation();
            if (location == null) return;

            AutosuggestCategoriesTask request = new AutosuggestCategoriesTask(this);
            request.setConstraint(text);
            // The cache file is named after the encoded typed text.
            request.setCacheFile(Utilities.cacheFile(getExternalCacheDir(), text));
            request.loadFromCachedDataFirst(true);
            request.setLatitude(location.latitude);
            request.setLongitude(location.longitude);

            AutosuggestCategories[] array = request.execute();
            final String[] categories = new String[array.length];
            for (int i = 0; i < categories.length; i++) {
                categories[i] = array[i].suggestion;
            }

            // cancel(true) from a newer keystroke, or shutdownNow, interrupts this thread;
            // interrupted() then drops the stale result and clears the flag.
            if (Thread.interrupted()) return;

            // Task 5 receives the text together with its results so replies for older text can be
            // discarded.
            execUI(5, text, categories);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Task 2: reads the named asset and hands its bytes, decoded with the platform default
     * charset, to task 3 as JSON text.
     */
    private void runTaskLoadCategories(Object... params) {
        try {
            String file = (String) params[0];
            OpenAssetTask task = new OpenAssetTask(this, file);
            byte[] categories = task.execute();
            String json = new String(categories);
            execUI(3, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Task 0: reads shortcut names from the favorites preferences into the search session; a
     * missing or empty array leaves the session untouched, and entries that are not objects or
     * lack a name are skipped.
     */
    private void runTaskLoadSaved(Object... params) {
        try {
            FavoritePreferencesGetTask task = new FavoritePreferencesGetTask(this);
            task.setTypeShortcuts();

            JSONObject prefs = task.execute();
            final JSONArray data = prefs.optJSONArray("shortcuts");
            if (data == null || data.length() == 0) return;

            List saved = new ArrayList();
            for (int i = 0, sz = data.length(); i < sz; ++i) {
                JSONObject datum = data.optJSONObject(i);
                if (datum == null) continue;

                String item = JSONUtil.optString(datum, "name");
                if (item == null) continue;
                saved.add(item);
            }
            String[] shortcuts = new String[saved.size()];
            saved.toArray(shortcuts);

            // If the session reports this as a SHORTCUTS change, onSessionChanged requests task 1
            // to merge the names into m_saved.
            Data.searchSession().setShortcuts(shortcuts);
        } catch (Exception e) {
            m_loadSavedFailed = true;
            e.printStackTrace();
        }
    }

    /**
     * Task 6, also called directly after each change: rebuilds m_list from the saved items, the
     * typed text and the merged categories, then applies a prefix filter and removes duplicates.
     */
    private void runTaskRefreshListView(Object... params) {
        try {
            m_list.clear();
            m_list.addAll(m_saved);
            // removeAll uses case-sensitive equals, so only exact matches of freshly tapped items
            // leave the saved section.
            m_list.removeAll(m_freshlySaved);

            // Place current text at front of list if not in saved list
            if (m_currentText != null && !contains(m_list, m_currentText)) {
                m_list.add(0, m_currentText);
            }

            // Interleave pre-defined and autosuggest categories
            // while there are elements to put
            int i = 0;
            int j = 0;
            int predeflen = m_predefined.size();
            int suggestlen = m_autosuggest.size();
            // Both lists are sorted case-insensitively, so this is a merge: for predefined [Bank,
            // Deli] and suggestions [bank, Cafe], Bank and bank tie and only Bank is added, then
            // Cafe, then the remaining Deli.
            while (i < predeflen && j < suggestlen) {
                String predef = (String) m_predefined.get(i);
                String suggest = (String) m_autosuggest.get(j);

                int comparison = predef.compareToIgnoreCase(suggest);
                if (comparison < 0) {
                    m_list.add(predef);
                    ++i;
                } else if (comparison > 0) {
                    m_list.add(suggest);
                    ++j;
                } else // equal
                {
                    m_list.add(predef);
                    ++i;
                    ++j;
                }
            }
            // Put remaining pre-defined elements
            while (i < predeflen) {
                String predef = (String) m_predefined.get(i++);
                m_list.add(predef);
            }
            // Put remaining suggestions
            while (j < suggestlen) {
                String suggest = (String) m_autosuggest.get(j++);
                m_list.add(suggest);
            }

            // If there is current text test prefix match
            if (m_currentText != null) {
                // Walking backward keeps removals from shifting unvisited indices; regionMatches
                // fails when an item is shorter than the text, so for text "ca" Cafe stays while
                // Deli and C are removed.
                for (i = m_list.size() - 1; i >= 0; --i) {
                    String item = (String) m_list.get(i);
                    if (item.regionMatches(true, 0, m_currentText, 0, m_currentText.length())) continue;
                    m_list.remove(i);
                }
            }

            // Remove duplicates
            for (i = 0; i < m_list.size(); ++i) {
                String item = (String) m_list.get(i);
                // Keeps the first occurrence, so the typed text and saved items win over later
                // category copies; scanning j from the end keeps removals from skipping entries.
                for (j = m_list.size() - 1; j > i; --j) {
                    String other = (String) m_list.get(j);
                    if (item.equalsIgnoreCase(other)) m_list.remove(j);
                }
            }

            // No-op until an observer is registered.
            if (m_observer != null) m_observer.onChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Task 7: shows a loading dialog, sends m_saved as the full shortcut list, logs one impression
     * per shortcut not in m_previouslySaved, then requests task 8 with RESULT_OK; on failure it
     * shows an error and stays open, and the loading dialog is hidden either way.
     */
    private void runTaskSendSavedToServer(Object... params) {
        try {
            showLoadingDialog();

            int size = m_saved.size();
            String[] shortcuts = new String[size];
            m_saved.toArray(shortcuts);

            FavoritePreferencesSetTask task = new FavoritePreferencesSetTask(this);
            task.setShortcuts(shortcuts);
            task.execute();

            //if they add a keyword to their saved keyword list, we should log it
            boolean didSaveKeywords = false;
            StringBuilder keywords = new StringBuilder();
            // m_previouslySaved is a HashSet, so a copy of an old shortcut in different letter
            // case counts as new here.
            for (String shortcut : shortcuts) {
                if (!m_previouslySaved.contains(shortcut)) { //skip the keywords that were already saved
                    keywords.append(shortcut).append(",");
                    didSaveKeywords = true;

                    //and log an impression for each newly saved keyword
                    Bundle msg = new Bundle();
                    msg.putString("pageName", "edit_home_category");
                    msg.putString("events", "event49");
                    Log.admsImpression(this, msg);
                }
            }

            //remove the trailing comma
            if (didSaveKeywords) {
                String values = keywords.toString().substring(0, keywords.length() - 1);
            }

            execUI(8, RESULT_OK);
        } catch (Exception e) {
            showMessageDialog("Error. Please try again.");
            e.printStackTrace();
        } finally {
            hideLoadingDialog();
        }
    }

    /**
     * Task 5: drops the result unless params[0] still equals m_currentText, which also covers text
     * cleared to null, where no cancel is made.
     */
    private void runTaskUpdateAutosuggest(Object... params) {
        try {
            String text = (String) params[0];
            if (!text.equals(m_currentText)) return;

            String[] categories = (String[]) params[1];
            m_autosuggest.clear();
            Collections.addAll(m_autosuggest, categories);
            // Sorted case-insensitively because the merge in runTaskRefreshListView relies on that
            // order.
            Collections.sort(m_autosuggest, String.CASE_INSENSITIVE_ORDER);

            runTaskRefreshListView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Task 3: only the top-level keys of the JSON object become categories; their values are
     * ignored.
     */
    private void runTaskUpdateCategories(Object... params) {
        try {
            String json = (String) params[0];

            // An object with no keys makes names() return null; the resulting exception is printed
            // and the list is left as it was.
            JSONArray names = new JSONObject(json).names();
            for (int i = 0, sz = names.length(); i < sz; ++i) {
                String name = names.getString(i);
                m_predefined.add(name);
            }
            // Case-insensitive order, as the merge expects.
            Collections.sort(m_predefined, String.CASE_INSENSITIVE_ORDER);

            runTaskRefreshListView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Task 1: moves the session's shortcuts to the front of m_saved in their stored order and
     * marks them previously saved; with m_saved [Tacos, Bank] and shortcuts [Bank, Deli], removal
     * gives [Tacos] and inserting Deli then Bank at 0 gives [Bank, Deli, Tacos].
     */
    private void runTaskUpdateSaved(Object... params) {
        try {
            String[] shortcuts = Data.searchSession().getShortcuts();
            if (shortcuts == null || shortcuts.length == 0) return;

            // Removing first keeps exact copies from piling up when this task runs more than once.
            for (int i = 0; i < shortcuts.length; ++i) m_saved.remove(shortcuts[i]);
            // Inserting from last to first at index 0 preserves the stored order.
            for (int i = shortcuts.length - 1; i >= 0; --i) m_saved.add(0, shortcuts[i]);
            Collections.addAll(m_previouslySaved, shortcuts);

            runTaskRefreshListView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * true shows Cancel, the title and Save with this activity as their click handler and hides
     * the default toolbar items; false does the reverse.
     */
    private void setDualToolBarItemsVisibility(boolean dualToolbarVisible) {
        if (dualToolbarVisible) {
            Resources resources = getResources();
            showDualActionToolBarItem(R.id.toolbar_left_menu_item, resources.getString(android.R.string.cancel), this);
            showDualActionToolBarItem(R.id.toolbar_center_title_item, resources.getString(R.string.quick_search), this);
            showDualActionToolBarItem(R.id.toolbar_right_menu_item, resources.getString(R.string.save), this);
        } else {
            hideDualActionToolBarItem(R.id.toolbar_left_menu_item);
            hideDualActionToolBarItem(R.id.toolbar_center_title_item);
            hideDualActionToolBarItem(R.id.toolbar_right_menu_item);
        }
        setToolbarDefaultItemsVisibility(!dualToolbarVisible);
    }

    /**
     * Uses mToolbar, so onResume must have set it first.
     */
    private void setToolbarDefaultItemsVisibility(boolean defaultItemVisible) {
        if (defaultItemVisible) {
            showToolbarDefaultItems(true);
            mToolbar.setTitle(getResources().getString(R.string.quick_search));
            enableToolbarBackButton();
            mToolbar.setTag(R.id.toolbar_log_screen_enum, ToolbarLogScreen.EDIT_HOME_CATEGORY);
        } else {
            showToolbarDefaultItems(false);
        }
    }

    private void showDuplicateItemMessage(String term) {
        Bundle args = new Bundle();
        args.putString("term", term);

        // Opens the duplicate dialog as an activity, passing the term under "term".
        DialogIntent intent = new DialogIntent(this);
        intent.setDialogClass(QuickSearchDuplicateDialog.class);
        intent.setArgs(args);
        startActivity(intent);
    }

    private void showTooManySavedItemsMessage() {
        // Same limit of 50 that onClickSave and onItemClick check.
        showMessageDialog("Sorry!", "You've reached your Quick Search limit. "
                + 50 + " is the max.");
    }


    //region implements TextWatcher
    @Override
    public void afterTextChanged(final Editable s) {
        final View clearButton = findViewById(R.id.addqs_search_field_clear);
        // Follows the raw length, so whitespace-only text still shows the clear button while
        // m_currentText is null.
        clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);

        // Use the trimmed text, or null when it is empty.
        final String s0 = s.toString().trim();
        m_currentText = s0.length() > 0 ? s0 : null;
        // Any edit re-arms adding the typed text on Save.
        m_saveCurrentText = true;

        // The hint label shows only while there is no usable text.
        findViewById(R.id.addqs_label).setVisibility(m_currentText != null ? View.GONE : View.VISIBLE);

        // Any edit switches to the Cancel/Save toolbar.
        setDualToolBarItemsVisibility(true);

        // If there is current text and there is a currently running task to autosuggest - stop it
        if (m_currentText != null && m_currentAutosuggestTask != null) {
            // cancel(true) interrupts the worker so runTaskLoadAutosuggest can drop its result.
            m_currentAutosuggestTask.cancel(true);
            m_currentAutosuggestTask = null;
        }

        // If there is current text fire task to autosuggest
        if (m_currentText != null) {
            // Number 4 is runTaskLoadAutosuggest in runTask's switch; keeping the Future lets the
            // next keystroke cancel it.
            m_currentAutosuggestTask = m_executor.submit((Callable) new SelfTask(this, 4, m_currentText));
        }

        // Old suggestions are dropped at once, and tapped items return to the saved section before
        // the list is rebuilt for the new text.
        m_autosuggest.clear();
        m_freshlySaved.clear();
        runTaskRefreshListView();
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }
    //endregion

    //region implements ListAdapter
    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(final int position) {
        return true;
    }

    @Override
    public void registerDataSetObserver(final DataSetObserver observer) {
        // runTaskRefreshListView notifies this observer after each rebuild.
        m_observer = observer;
    }

    @Override
    public void unregisterDataSetObserver(final DataSetObserver observer) {
        // Clears the held observer whichever one is passed.
        m_observer = null;
    }

    @Override
    public int getCount() {
        return m_list.size();
    }

    @Override
    public Object getItem(final int position) {
        return m_list.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        // Reuses the recycled row when given; every row has the same type, as getViewTypeCount
        // reports 1.
        AddQuickSearchListItem item = (AddQuickSearchListItem) view;
        if (item == null) {
            item = new AddQuickSearchListItem(this);
            item.setId(R.id.addqs_listitem);
        }

        String text = (String) getItem(position);
        // Bolds the typed text within each row while a search is active.
        if (m_currentText != null) {
            item.setText(UIUtil.bold(text, m_currentText));
        } else {
            item.setText(text);
        }

        // Delete icon for shortcuts loaded at start, check for those added here, add icon
        // otherwise; the previously-saved test must come first because those items are also in
        // m_saved.
        int iconResource = R.drawable.ic_qs_add;
        if (m_previouslySaved.contains(text)) {
            iconResource = R.drawable.ic_qs_delete;
        } else if (m_saved.contains(text)) {
            iconResource = R.drawable.ic_qs_check;
        }
        item.setIconResource(iconResource);

        // onItemClick reads the row's text back from this tag.
        item.setTag(text);

        return item;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(final int position) {
        return 0;
    }

    @Override
    public boolean isEmpty() {
        return m_list.isEmpty();
    }
    //endregion

    //region callbacks and overrides
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.addqs_search_field_clear:
                onClickClearField(view);
                break;
            // The left toolbar item leaves without sending anything.
            case R.id.toolbar_left_menu_item:
                super.onBackPressed();
                break;
            case R.id.toolbar_right_menu_item:
                onClickSave(view);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered so session changes request task 1; removed again in onDestroy.
        Data.searchSession().addListener(this);

        setContentView(R.layout.activity_addquicksearch);

        // Restores the edit in progress: "new" is m_saved and "old" is m_previouslySaved, as
        // written by onSaveInstanceState.
        if (savedInstanceState != null) {
            String[] strings = savedInstanceState.getStringArray("new");
            Collections.addAll(m_saved, strings);

            strings = savedInstanceState.getStringArray("old");
            Collections.addAll(m_previouslySaved, strings);
        }

        ViewUtil.addOnClickListeners(getWindow().getDecorView(), LogClickListener.get(this));

        // One worker thread for autosuggest, shut down in onDestroy.
        m_executor = Executors.newSingleThreadExecutor();

        EditText search = (EditText) findViewById(R.id.addqs_search_field);
        search.setOnEditorActionListener(this);
        search.addTextChangedListener(this);
        search.setPadding(ViewUtil.convertDp(16, this), 0, 0, 0);

        ListView listView = (ListView) findViewById(R.id.addqs_list);
        listView.setOnItemClickListener(LogClickListener.get(this));
        listView.setAdapter(new ActivityListAdapter(this));

        // Categories are not kept in saved state, so they load on every create.
        execBG(2, "quicksearch.txt");

        // After a restore m_saved already holds the edit, so the stored list is not loaded over
        // it.
        if (savedInstanceState != null) return;

        // With no shortcuts in the session yet, fetch them (task 0); otherwise merge the session's
        // copy directly (task 1).
        if (Data.searchSession().getShortcuts() == null) {
            execBG(0);
        } else {
            execUI(1);
        }
    }

    /**
     * Dispatch table for the numbered tasks: 0 load saved, 1 merge saved, 2 read asset, 3 parse
     * categories, 4 fetch suggestions, 5 apply suggestions, 6 refresh, 7 send, 8 finish; any other
     * number does nothing.
     */
    @Override
    public void runTask(int number, Object... params) {
        switch (number) {
            case 4:
                runTaskLoadAutosuggest(params);
                break;
            case 2:
                runTaskLoadCategories(params);
                break;
            case 0:
                runTaskLoadSaved(params);
                break;
            case 6:
                runTaskRefreshListView(params);
                break;
            case 7:
                runTaskSendSavedToServer(params);
                break;
            case 8:
                runTaskFinish(params);
                break;
            case 5:
                runTaskUpdateAutosuggest(params);
                break;
            case 3:
                runTaskUpdateCategories(params);
                break;
            case 1:
                runTaskUpdateSaved(params);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops session callbacks from reaching this destroyed activity.
        Data.searchSession().removeListener(this);

        if (m_executor != null) {
            // shutdownNow interrupts any running autosuggest, whose result is then dropped.
            m_executor.shutdownNow();
            m_executor = null;
        }
    }
    //endregion

    //region callbacks and overrides
    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        // The keyboard action only dismisses the keyboard; returning true consumes it.
        v.clearFocus();
        AppUtil.hideVirtualKeyboard(this, v);
        return true;
    }

    @Override
    public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
        // Toggles the tapped row by its tag; removing drops it from all three collections so a
        // later add counts as new, while adding is capped at 50 and stops Save from also adding
        // the typed text.
        final String item = (String) view.getTag();
        if (m_saved.contains(item)) {
            m_saved.remove(item);
            m_previouslySaved.remove(item); // Remove even if not present.
            m_freshlySaved.remove(item); // Remove even if not present.
        } else {
            if (m_saved.size() >= 50) {
                showTooManySavedItemsMessage();
                return;
            }
            m_saved.add(item);
            m_saveCurrentText = false;
            m_freshlySaved.add(item);
        }

        setDualToolBarItemsVisibility(true);

        runTaskRefreshListView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mToolbar must be set before the next call, which reaches
        // setToolbarDefaultItemsVisibility.
        mToolbar = getActionBarToolbar();
        mToolbar.setTitle(getString(R.string.quick_search));
        // Starts with the default toolbar until the user edits something.
        setDualToolBarItemsVisibility(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only m_saved and m_previouslySaved are kept; onCreate reads them back under the same
        // keys.
        String[] strings = new String[m_saved.size()];
        m_saved.toArray(strings);
        outState.putStringArray("new", strings);

        strings = new String[m_previouslySaved.size()];
        m_previouslySaved.toArray(strings);
        outState.putStringArray("old", strings);
    }
    //endregion

    //region implements Session.Listener
    @Override
    public void onSessionChanged(final Session session, final String property) {
        // Only the search session's SHORTCUTS property triggers a merge into m_saved (task 1).
        if (!(session instanceof SearchSession)) return;
        if (SearchSession.SHORTCUTS.equals(property)) execUI(1);
    }
    //endregion
}
