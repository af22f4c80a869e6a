/*
 * Lets the user file one business into MyBook collections by toggling items in a two-row grid,
 * with the business's current collections preselected and moved to the front. onCreate seeds
 * m_categories from the business's collections. runTaskCategoriesRequest then fetches all
 * collections, drops "coupons", and stores them in the session via setOrganize. An "organize"
 * change from the session queues runTaskCategoriesUpdate, which rebuilds the grid. Clicking a grid
 * item toggles its code in m_categories. Done either deletes the business from MyBook or adds it
 * with the chosen collections, then returns the business and the codes as the activity result.
 * Both m_categories and m_requestFinished survive recreation through the saved state.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.session.MyBookSession;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.mybook.MyBookBusinessesAddTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookBusinessesDeleteTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookOrganizeGetTask;
import com.pelnonix.android.ypmobile.util.LogUtil;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.view.MyBookOrganizeGridItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyBookOrganizeActivity extends YPActivity implements View.OnClickListener,
        Session.Listener {

    /**
     * Task codes passed to execBG or execUI and dispatched by runTask.
     */
    private final static int RUNTASK_ID_CATEGORIES_REQUEST = 0;
    private final static int RUNTASK_ID_CATEGORIES_UPDATE = 1;
    private final static int RUNTASK_ID_SEND_CATEGORIES = 2;
    private final static int RUNTASK_ID_SHOW_SPINNER = 3;
    private final static int RUNTASK_ID_FINISH = 4;

    /**
     * Codes of the currently selected collections. Their order decides which items are moved to
     * the front of the grid, and the whole list is sent on Done.
     */
    private ArrayList<String> m_categories;

    private boolean m_requestFinished;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Data.myBookSession().addListener(this);

        if (savedInstanceState != null) {
            m_requestFinished = savedInstanceState.getBoolean("requestFinished");
            // A restored list keeps the user's toggles. Seeding from the business again is skipped
            // on recreation, because that would add the same codes a second time.
            m_categories = savedInstanceState.getStringArrayList("categories");
        }

        if (m_categories == null) {
            m_categories = new ArrayList<String>();
        }

        // A "business" extra is required: its name is shown at once, and its impression.ypId is
        // used later when sending.
        Business business = getIntent().getParcelableExtra("business");

        setContentView(R.layout.activity_mybook_organize);

        View rootView = getWindow().getDecorView();
        ViewUtil.addOnClickListeners(rootView, LogClickListener.get(this));
        ViewUtil.adjustTextViewMargins(rootView);

        TextView tv = (TextView)findViewById(R.id.mybook_organize_business);
        tv.setText(business.name);

        if (savedInstanceState != null && m_requestFinished) {
            // re-update the UI with data from previous request
            execUI(RUNTASK_ID_CATEGORIES_UPDATE);
        }
        if (savedInstanceState == null) {
            // The slide-in animation and seeding run only on first creation, not after a rotation.
            setupAnimation();
            if (business.collections != null) {
                for (FavoriteCategory c : business.collections) m_categories.add(c.code);
            }
            // request organize data from bg
            execBG(RUNTASK_ID_CATEGORIES_REQUEST);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("requestFinished", m_requestFinished);
        outState.putStringArrayList("categories", m_categories);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Data.myBookSession().removeListener(this);
    }

    private void setupAnimation() {
        TranslateAnimation anim;

        // Moves the panel from one full height of itself below its place up to its final position,
        // over 600 ms.
        anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 0);
        anim.setStartTime(Animation.START_ON_FIRST_FRAME);
        anim.setDuration(600);

        View view = findViewById(R.id.mybook_organize);
        view.startAnimation(anim);
    }

    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.mybook_organize_griditem:
            onClickItem(view);
            break;
        case R.id.mybook_organize_cancel:
            onClickCancel(view);
            break;
        case R.id.mybook_organize_done:
            onClickDone(view);
            break;
        }

        // Every click is passed to logClick after it is handled, but only the cancel and done ids
        // produce log events there; item toggles are logged in logMyBookCollectionSelect.
        logClick(view.getId(), view.getTag());
    }

    private void onClickCancel(View view) {
        finish();
    }

    private void onClickDone(View view) {
        // The screen does not finish here. runTaskFinish closes it only after the add or delete
        // request returns without throwing, so a failed send leaves the screen open.
        String[] categories = new String[m_categories.size()];
        m_categories.toArray(categories);

        execBG(RUNTASK_ID_SEND_CATEGORIES, new Object[] { categories });
    }

    private void onClickItem(View view) {
        FavoriteCategory category = (FavoriteCategory)view.getTag();
        MyBookOrganizeGridItem item = (MyBookOrganizeGridItem)view;
        // The state is flipped first and then read back, so the branch follows the new state.
        // remove drops only the first matching code.
        item.setChecked(!item.isChecked());

        if (item.isChecked()) {
            m_categories.add(category.code);
            logMyBookCollectionSelect(true);
        } else {
            m_categories.remove(category.code);
            logMyBookCollectionSelect(false);
        }
    }

    @Override
    public void runTask(int id, Object... params) {
        switch (id) {
        case RUNTASK_ID_CATEGORIES_REQUEST:
            runTaskCategoriesRequest(params);
            break;
        case RUNTASK_ID_CATEGORIES_UPDATE:
            runTaskCategoriesUpdate(params);
            break;
        case RUNTASK_ID_SEND_CATEGORIES:
            runTaskSendCategories(params);
            break;
        case RUNTASK_ID_SHOW_SPINNER:
            runTaskShowSpinner(params);
            break;
        case RUNTASK_ID_FINISH:
            runTaskFinish(params);
            break;
        }
    }

    /**
     * Any failure, for example a response without "collections" (getJSONArray throws), leaves
     * categories null. The finally block then stores null, and the update step shows the error
     * view. The spinner is hidden in every case.
     */
    private void runTaskCategoriesRequest(Object... args) {
        FavoriteCategory[] categories = null;
        try {
            // getting new list of categories
            execUI(RUNTASK_ID_SHOW_SPINNER, true);

            MyBookOrganizeGetTask task = new MyBookOrganizeGetTask(this);
            JSONObject collections = task.execute();
            JSONArray collectionsArray = collections.getJSONArray("collections");

            // parse category array into class objects
            categories = FavoriteCategory.parseArray(collectionsArray);

            // filter out coupons, we don't want that as a category
            List<FavoriteCategory> list = new ArrayList<FavoriteCategory>();
            for (FavoriteCategory category : categories) {
                // The literal's equals is used, so an entry with a null code is kept rather than
                // dropped.
                if (!"coupons".equals(category.code)) {
                    list.add(category);
                }
            }
            categories = new FavoriteCategory[list.size()];
            list.toArray(categories);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Data.myBookSession().setOrganize(categories);
            execUI(RUNTASK_ID_SHOW_SPINNER, false);
        }
    }

    private void runTaskCategoriesUpdate(Object... args) {
        FavoriteCategory[] categories;
        categories = Data.myBookSession().getOrganize();

        // show error if categories couldn't be downloaded
        View errorView = findViewById(R.id.mybook_organize_error);
        // Null means the download failed and shows the error view. An empty array hides the error
        // but leaves the grid empty.
        errorView.setVisibility((categories == null ? View.VISIBLE : View.GONE));

        // setup the LinearLayout's for the grid rows (2 rows)
        ViewGroup[] groups = new ViewGroup[2];
        groups[0] = (ViewGroup)findViewById(R.id.mybook_organize_grid_row1);
        groups[1] = (ViewGroup)findViewById(R.id.mybook_organize_grid_row2);
        // Both rows are cleared first, so running the update again does not duplicate the items.
        groups[0].removeAllViews();
        groups[1].removeAllViews();

        if (categories == null || categories.length == 0) {
            return;
        }

        // build array with selected categories on top
        int placed = 0;
        for (int i = 0, size = m_categories.size(); i < size; i++) {
            String current = m_categories.get(i);

            for (int j = placed; j < categories.length; j++) {
                if (!current.equals(categories[j].code)) {
                    continue;
                }

                FavoriteCategory temp = categories[j];
                for (int k = j; k > placed; k--) {
                    categories[k] = categories[k - 1];
                }
                categories[placed++] = temp;
                break;
            }
        }

        // display the categories in the grid
        for (int i = 0; i < categories.length; i++) {
            FavoriteCategory category = categories[i];

            int imageResource = UIUtil.getMyBookCategoryImage(this, category.code);

            MyBookOrganizeGridItem view;
            view = new MyBookOrganizeGridItem(this);
            view.setOnClickListener(LogClickListener.get(this));
            view.setId(R.id.mybook_organize_griditem);
            view.setImageResource(imageResource);
            view.setText(category.name, category.count);
            view.setTag(category);
            view.setChecked(m_categories.contains(category.code));

            // Items alternate rows by index parity, filling the grid column by column. With 5
            // items, row 1 holds 0, 2 and 4, and row 2 holds 1 and 3. Layout params exist only
            // after addView, so the weight is set afterwards; a weight of 1 gives every cell the
            // same width.
            groups[(i % groups.length)].addView(view);
            ViewGroup.LayoutParams params;
            params = view.getLayoutParams();
            ((LinearLayout.LayoutParams)params).weight = 1.0f;
        }

        // add empty/invisible views so that grid items expand to fill the row
        View view;

        // Row 1 never holds fewer items than row 2, so its count is the target. With an odd total,
        // row 2 gets one INVISIBLE item, which still takes space unlike GONE and keeps the last
        // column's width equal to the others.
        int max = groups[0].getChildCount();
        for (int i = 1; i < groups.length; i++) {
            for (int c = groups[i].getChildCount(); c < max; c++) {
                view = new MyBookOrganizeGridItem(this);
                view.setVisibility(View.INVISIBLE);
                groups[i].addView(view);
                ViewGroup.LayoutParams params;
                params = view.getLayoutParams();
                ((LinearLayout.LayoutParams)params).weight = 1.0f;
            }
        }
    }

    private void runTaskSendCategories(Object... args) {
        try {
            execUI(RUNTASK_ID_SHOW_SPINNER, true);

            String[] categories = (String[])args[0];
            Business business = getIntent().getParcelableExtra("business");

            // An empty selection removes the business from MyBook altogether. Otherwise it is
            // added with exactly the chosen collection codes.
            if (categories == null || categories.length <= 0) {
                // no categories selected - remove from mybook
                MyBookBusinessesDeleteTask task = new MyBookBusinessesDeleteTask(this);
                task.setYpid(business.impression.ypId);
                task.execute();
            } else {
                // categories selected - add to mybook
                MyBookBusinessesAddTask task = new MyBookBusinessesAddTask(this);
                task.setYpid(business.impression.ypId);
                task.setCollections(categories);
                task.execute();
            }
            // Reached only if the request did not throw. The result carries RESULT_OK and the same
            // code array that was sent.
            execUI(RUNTASK_ID_FINISH, Activity.RESULT_OK, categories);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Hiding the spinner runs after success and failure alike, even when finishing has
            // already been queued.
            execUI(RUNTASK_ID_SHOW_SPINNER, false);
        }
    }

    private void runTaskShowSpinner(Object... args) {
        // args[0] is the boxed Boolean given to execUI.
        boolean show = (Boolean)args[0];

        View view = findViewById(R.id.mybook_organize_spinner);
        view.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void runTaskFinish(Object... args) {
        // Arguments arrive in the order (Integer result code, String[] codes). The business is
        // returned unchanged from the intent, and the codes go alongside it.
        int result = (Integer)args[0];
        String[] categories = (String[])args[1];
        Business business = getIntent().getParcelableExtra("business");
        Intent data = new Intent();
        data.putExtra("business", business);
        data.putExtra("categories", categories);
        setResult(result, data);
        finish();
    }

    public void onSessionChanged(Session sender, String key) {
        if (sender instanceof MyBookSession) {
            if ("organize".equals(key)) {
                // The flag is set when the session reports "organize" data, so a rotation after
                // this point redraws from the session without refetching.
                m_requestFinished = true;
                execUI(RUNTASK_ID_CATEGORIES_UPDATE);
            }
        }
    }

    /**
     * Only cancel and done build log bundles; any other id logs nothing here. For each action,
     * both loggers get the same link-type code. Done also adds click events from LogUtil plus
     * "event56", and the business.
     */
    private void logClick(int clickId, Object... data) {
        Business business = getIntent().getParcelableExtra("business");
        String admsPageName = getIntent().getStringExtra("admsPageName");
        Bundle admsBundle = null;
        Bundle ypcstBundle = null;

        switch (clickId) {
        case R.id.mybook_organize_cancel:
            admsBundle = new Bundle();
            admsBundle.putString("prop6", "265");
            admsBundle.putString("eVar6", "265");
            admsBundle.putString("prop8", admsPageName);
            admsBundle.putString("eVar8", admsPageName);

            ypcstBundle = new Bundle();
            ypcstBundle.putString("linkType", "265");
            break;
        case R.id.mybook_organize_done:
            admsBundle = new Bundle();
            admsBundle.putString("prop6", "11");
            admsBundle.putString("eVar6", "11");
            admsBundle.putString("prop8", admsPageName);
            admsBundle.putString("eVar8", admsPageName);
            String events = LogUtil.getClickEvents(business) + ",event56";
            admsBundle.putString("events", events);

            ypcstBundle = new Bundle();
            ypcstBundle.putString("linkType", "11");
            ypcstBundle.putParcelable("business", business);
            break;
        }

        if (admsBundle != null) {
            Log.admsClick(this, admsBundle);
        }
        if (ypcstBundle != null) {
            Log.ypcstClick(this, ypcstBundle);
        }
    }

    /**
     * Each toggle sends one adms click and one ypcst click, and the link type depends on whether
     * the item became checked or unchecked.
     */
    private void logMyBookCollectionSelect(boolean selected) {
        Business business = getIntent().getParcelableExtra("business");
        String admsPageName = getIntent().getStringExtra("admsPageName");
        String linkType = selected ? "477" : "515";
        Bundle bundle;

        bundle = new Bundle();
        bundle.putString("prop6", linkType);
        bundle.putString("eVar6", linkType);
        bundle.putString("prop8", admsPageName);
        bundle.putString("eVar8", admsPageName);
        Log.admsClick(this, bundle);

        bundle = new Bundle();
        bundle.putString("linkType", linkType);
        bundle.putParcelable("business", business);
        Log.ypcstClick(this, bundle);
    }
}
