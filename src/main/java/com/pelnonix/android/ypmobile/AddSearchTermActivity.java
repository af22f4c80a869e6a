package com.pelnonix.android.ypmobile;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.pelnonix.android.ypmobile.autocomplete.BusinessCursorAdapter;
import com.pelnonix.android.ypmobile.ui.InterceptBackKeyRelativeLayout;
import com.pelnonix.android.ypmobile.util.MergeAdapter;
import com.pelnonix.android.ypmobile.util.ParseBusinessCategories;
import com.pelnonix.android.ypmobile.util.ParseBusinessCategories.CategoryIcon;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Modal view that allows user to add a search term to their favorite search terms. The view appears as a modal so the
 * user must interact with it, or cancel to return to the previous screen.
 * <p/>
 * This Activity uses 3 different list adapters
 * 1. Searchterm Cursor Adapter - returns matching YP business search terms. They are used as the stored value and are used
 * in the search. These are filtered on user input.
 * 2. Custom Adapter - allows the user to enter a custom value instead of searching for YP business search terms. These are used
 * as the value, just like YP business search terms. This adapter only contains a single item, which is filtered on user input
 * and is slightly augmented to be user friendly.
 * 3. Category Adapter - simple adapter that provides home page icons to browse categories.  These are used as the stored value.
 */
public class AddSearchTermActivity extends YPActivity implements TextWatcher, OnFocusChangeListener, OnItemClickListener,
        OnEditorActionListener, OnScrollListener, OnClickListener
{

    public static final String CATEGORY_SEARCHTERM = "category_searchterm";
    public static final String SEARCHTERM = "searchterm";
    public static final String HOMEPAGEICON = "homepageicon";
    private static final String PAGE = "homepage_add_search";

    private YPApplication m_application;

    private BusinessCursorAdapter m_searchTermAdapter;
    private ArrayAdapter<CharSequence> m_customAdapter;

    protected ArrayList<CategoryIcon> m_categoriesIconMap; // Contains the category & homepage icons list 
    private CategoriesAdapter m_categoriesAdapter; // Contains category & homepage icons

    private MergeAdapter m_mergeAdapter; // contains search term, category, and custom 

    private AutoCompleteTextView m_searchTermField;

    private InterceptBackKeyRelativeLayout m_relLayout; // used to hide search suggestions when back key is pressed

    private ListView m_searchTermList;

    private JSONObject m_categoryIconJson; // used to distinct between static category and search term

    private YPCST ypcst; // CST object

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Adapter order sets list order: categories if any, then the single custom item, then
        // business search terms.
        m_mergeAdapter = new MergeAdapter();

        // YP Business Adapter that contains all autocomplete items, will be filtered on every key stroke
        m_searchTermAdapter = new BusinessCursorAdapter(this, null);

        // Custom adapter that contains a single custom stored item, will be filtered on every key stroke
        m_customAdapter = new ArrayAdapter<CharSequence>(this, R.layout.history_item);

        // Get the category & homepage icons from XML
        ParseBusinessCategories pbs = new ParseBusinessCategories();
        m_categoriesIconMap = pbs.createCategoriesImageMap();

        // Contains list of static categories
        if (m_categoriesIconMap != null && m_categoriesIconMap.size() > 0)
        {
            m_categoriesAdapter = new CategoriesAdapter(this, R.layout.category_item, m_categoriesIconMap);
            m_mergeAdapter.addAdapter(m_categoriesAdapter, true);
        }

        m_mergeAdapter.addAdapter(m_customAdapter, false);

        ArrayList<String> categories = new ArrayList<String>();
        // 0 when there are no category icons, so only business terms are filtered.
        int length = (m_categoriesIconMap != null && m_categoriesIconMap.size() > 0) ? m_categoriesIconMap.size() : 0;
        for (int i = 0; i < length; i++)
            categories.add(m_categoriesIconMap.get(i).category); // add the category label to the autocomplete data list

        // set it to the field so it will search over it
        m_searchTermAdapter.setFilterData(categories); // set the data for filterable
        m_mergeAdapter.addAdapter(m_searchTermAdapter, true);

        this.setContentView(R.layout.add_search_term);

        // Intercept HW back key 
        m_relLayout = (InterceptBackKeyRelativeLayout) this.findViewById(R.id.AddSearchTerm);
        m_relLayout.setActivity(this);

        m_searchTermField = (AutoCompleteTextView) this.findViewById(R.id.SearchTermField);
        m_searchTermField.addTextChangedListener(this);
        m_searchTermField.setOnFocusChangeListener(this);
        m_searchTermField.setOnEditorActionListener(this);

        // Set list dropdown values
        m_searchTermList = (ListView) findViewById(R.id.searchTermList);
        m_searchTermList.setAdapter(m_mergeAdapter);
        m_searchTermList.setOnItemClickListener(this);
        m_searchTermList.setOnScrollListener(this);

        // set Doneclick listener
        Button donebtn = (Button) this.findViewById(R.id.epl_edit_done);
        donebtn.setOnClickListener(this);

        //set cancelClick listener
        Button cancelBtn = (Button) this.findViewById(R.id.epl_edit_cancel);
        cancelBtn.setOnClickListener(this);
        // Assigned here because onResume and onClick use it, and onResume always follows onCreate.
        m_application = (YPApplication) getApplication();
    }

    // Tracks the page view
    @Override
    protected void onResume()
    {
        super.onResume();

        // Shown again on every resume, because pressing Done hides it.
        findViewById(R.id.add_searchterm_btn_fld).setVisibility(View.VISIBLE);

        // YPCST Initialzation
        ypcst = new YPCST();
        // Recreated on each resume. onClick uses this instance for click tracking.
        ypcst.sendRequest("633");

        // OmniTracking special parameters 
        String[][] logs = {{"pageName", PAGE}, {"eVar17", PAGE}};
        m_application.getOmniLogger().track(logs);

    }

    // cleanup on closing activity
    @Override
    protected void onDestroy()
    {
        if (m_searchTermAdapter != null)
        {
            // The business adapter's cursor is closed here, when the activity is destroyed.
            Cursor c = m_searchTermAdapter.getCursor();
            if (c != null)
                c.close();
        }
        super.onDestroy();
    }

    // hide keyboard on hardware back key
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            hideSoftKeyboard();

        return super.onKeyDown(keyCode, event);
    }

    // text field listener callback function
    @Override
    public void afterTextChanged(Editable s)
    {
        // The custom adapter holds at most one item, rebuilt on every edit.
        if (m_customAdapter.getCount() > 0)
            m_customAdapter.clear();

        // Custom item we are giving option to save out
        if (s.length() > 0)
        {
            Spannable.Factory factory = Spannable.Factory.getInstance();
            // Typing pizza gives "Add to home page:\n\"pizza\"". Indices 0-16 are the 17-char
            // label. Index 17 is the newline. Bold runs from the opening quote at 18 to the end.
            // onItemClick recovers the term by splitting on quotes, so the label and quotes must
            // stay in this shape.
            String str = "Add to home page:\n\"" + s.toString() + "\"";
            Spannable spannable = factory.newSpannable(str);
            spannable.setSpan(new ForegroundColorSpan(0xFF5E5E5E), 0, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new AbsoluteSizeSpan(12), 0, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 18, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            m_customAdapter.add(spannable);

        }

        // Filters only while the field has focus. onFocusChange refilters the current text when
        // focus returns.
        if (m_searchTermField.hasFocus())
        {
            filterText(s);
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }

    // text field listener callback function
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        if (hasFocus == true)
        {
            switch (v.getId())
            {
                case R.id.SearchTermField:
                {

                    CharSequence sequence = m_searchTermField.getText();
                    filterText(sequence);
                    break;
                }
            }
        }

    }

    //filters the list of autocomplete items
    public void filterText(CharSequence sequence)
    {
        // Filter all results on text field
        ArrayList<Filter> filters = null;
        if (m_mergeAdapter != null)
            filters = m_mergeAdapter.getFilter();
        if (filters != null)
        {
            for (Filter filter : filters)
            {
                filter.filter(sequence);
            }
        }
    }

    // list view callback function
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        String searchTerm;
        Adapter adapter = parent.getAdapter();
        Object obj = parent.getItemAtPosition(position);

        // Cleared on every click, so category JSON is only kept when the last pick was a category.
        m_categoryIconJson = null;

        if (adapter == m_mergeAdapter)
        {
            // Business rows arrive as Cursor objects and expose the term in the "name" column.
            if (obj instanceof Cursor)
            {
                Cursor cursor = (Cursor) obj;
                int nameIndex = cursor.getColumnIndex("name");
                searchTerm = cursor.getString(nameIndex);
            }
            else if (obj instanceof CategoryIcon)
            {
                CategoryIcon ci = (CategoryIcon) obj;
                searchTerm = ci.category;
                m_categoryIconJson = new JSONObject();
                try
                {
                    m_categoryIconJson.put(SEARCHTERM, ci.category);
                    m_categoryIconJson.put(HOMEPAGEICON, ci.homepageIcon);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }
            else
            {
                // Any other item is the custom entry. The term is the text between its first pair
                // of quotes.
                CharSequence cs = (CharSequence) obj;
                searchTerm = cs.toString().split("\"")[1];// custom term
            }

            // Clearing and then appending leaves the cursor after the term. The text change runs
            // afterTextChanged, which refilters the list.
            m_searchTermField.setText("");
            m_searchTermField.append(searchTerm);
        }
    }

    // when done is pressed on the software keyboard, return the entered search term
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if (v == m_searchTermField)
        {
            // The keyboard Done key always returns a plain SEARCHTERM, never CATEGORY_SEARCHTERM,
            // even after a category pick.
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                String searchTerm = m_searchTermField.getText().toString();
                searchTerm = searchTerm.trim();
                if (searchTerm.length() > 0)
                {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra(SEARCHTERM, searchTerm);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
                // Consumes the action even for blank input, so the activity stays open.
                return true;
            }
        }
        return false;
    }

    // list view callback function
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
    }

    // list view callback function
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // when list is scrolled, keyboard should disappear
        if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
            hideSoftKeyboard();
    }

    @Override
    public void onClick(View v)
    {
        Intent returnIntent = new Intent();

        switch (v.getId())
        {
            case R.id.epl_edit_done:

                final View favBtnFld = findViewById(R.id.add_searchterm_btn_fld);
                favBtnFld.setVisibility(View.GONE);

                String searchTerm = m_searchTermField.getText().toString();
                searchTerm = searchTerm.trim();
                if (searchTerm.length() > 0)
                {
                    hideSoftKeyboard();
                    try
                    {
                        // Category JSON is returned only if the trimmed text still matches the
                        // picked category, ignoring case. An edited term is returned as plain
                        // text.
                        if (m_categoryIconJson != null && searchTerm.equalsIgnoreCase(m_categoryIconJson.getString(SEARCHTERM)))
                        {
                            returnIntent.putExtra(CATEGORY_SEARCHTERM, m_categoryIconJson.toString());
                        }
                        else
                        {
                            returnIntent.putExtra(SEARCHTERM, searchTerm);
                        }
                        setResult(RESULT_OK, returnIntent);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        // If the category JSON cannot be read, the caller gets RESULT_CANCELED.
                        setResult(RESULT_CANCELED, returnIntent);
                    }

                    // OmniTracking
                    String strClickID = "1789";
                    String[][] logs = {{"prop6", strClickID}, {"eVar6", strClickID}, {"prop8", PAGE}, {"eVar8", PAGE}};
                    m_application.getOmniLogger().track(logs);

                    ypcst.sendLinkClick(strClickID); // Click tracking

                    finish();
                }
                break;

            case R.id.epl_edit_cancel:

                setResult(RESULT_CANCELED, returnIntent);
                finish();
            default:
                break;
        }

    }

    // force keyboard to show once the window has focus
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        if (hasFocus)
        {
            // Posted so the keyboard is requested after the window has focus. Calling
            // showSoftInput earlier may have no effect.
            if (m_searchTermField != null)
                m_searchTermField.post(m_showInputMethodTask);
        }
    }

    private final Runnable m_showInputMethodTask = new Runnable()
    {
        public void run()
        {
            showSoftKeyboard();
        }
    };

    /**
     * helper function to hide softkeyboard
     */
    public void hideSoftKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides only when the field holds focus, since its window token is used.
        if (m_searchTermField.hasFocus())
        {
            imm.hideSoftInputFromWindow(m_searchTermField.getWindowToken(), 0);
        }
    }

    /**
     * helper function to show softkeyboard
     */
    public void showSoftKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(m_searchTermField, 0);
    }
}
