/*
 * Shows a bottom sheet where the user picks which My Book collections a business belongs to, then
 * saves that choice. setupDialog reads the arguments and seeds the selection list from the passed
 * categories plus the business's own collections. It then registers with the my-book session and
 * asks MyBookOrganizeTasks to fetch all collections. When the task stores them under the session
 * key "organize", onSessionChanged rebuilds a two-row grid whose checked tiles mirror the
 * selection list. Done hands the list to the task helper, which saves it and calls back
 * toastAndFinish to close the sheet.
 */
package com.pelnonix.android.ypmobile.mystuff.mybook;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.session.MyBookSession;
import com.pelnonix.android.ypmobile.intent.AddMyBookCategoryIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.util.LogUtil;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.view.MyBookOrganizeGridItem;

import java.util.ArrayList;
import java.util.Collections;

public class MyBookOrganizeFragment extends BottomSheetDialogFragment implements View.OnClickListener, Session.Listener,
        MyBookOrganizeTasks.ActivityInterface, MyBookOrganizeTasks.OnShowProgressListener
{
    /**
     * Current selection, in the order entries were added; entries are matched by code, not by
     * object identity.
     */
    private ArrayList<FavoriteCategory> mMyBookCategories;
    private Business mBusiness;
    /**
     * List position of the business, passed through unchanged to the save task and its broadcasts;
     * -1 when built by the single-argument factory.
     */
    private int mBusinessPosition;
    private RelativeLayout mRelativeLayout;
    /**
     * When true, the title asks the user to choose collections, and updateCategories preselects
     * the business's primary collection if the business is not yet in My Book.
     */
    private boolean mSelectPrimary;
    private int PEEK_HEIGHT = 1500;
    private CoordinatorLayout.Behavior mBehavior;

    private View mContentView;
    private MyBookOrganizeTasks mMyBookOrganizeTasks;
    private String mPageName;
    /**
     * Two grid rows; the add button takes the first cell of row 0, so category i goes into row (i
     * + 1) % 2.
     */
    private ViewGroup[] categoryRows;
    private ProgressBar mProgressBar;
    private TextView mMybookOrganizeError;
    private TextView mMybookOrganizeRemove;

    /**
     * Create a new instance of MyBookOrganizeFragment.
     *
     * @param business the business
     *
     * @return A new instance of MyBookOrganizeFragment.
     */
    public static MyBookOrganizeFragment newInstance(Business business, int itemPosition,
                                                     ArrayList<FavoriteCategory> categories, boolean selectPrimary, String pageName) {
        // Each key stored here is read back in setupDialog, so key names must stay in step with
        // it.
        MyBookOrganizeFragment myBookOrganizeFragment = new MyBookOrganizeFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("business_categories", categories);
        args.putParcelable("business", business);
        args.putInt("business_position", itemPosition);
        args.putBoolean("selectPrimary", selectPrimary);
        args.putString("admsPagename", pageName);
        myBookOrganizeFragment.setArguments(args);
        return myBookOrganizeFragment;
    }

    /**
     * No preset categories, no list position, primary preselection on and an empty page name.
     */
    public static MyBookOrganizeFragment newInstance(Business business) {
        MyBookOrganizeFragment myBookOrganizeFragment = new MyBookOrganizeFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("business_categories", null);
        args.putParcelable("business", business);
        args.putInt("business_position", -1);
        args.putBoolean("selectPrimary", true);
        args.putString("admsPagename", "");
        myBookOrganizeFragment.setArguments(args);
        return myBookOrganizeFragment;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View view = View.inflate(getContext(), R.layout.layout_bookmark_edit, null);
        dialog.setContentView(view);
        mContentView = view;


        // Each key is read only if present; a missing key leaves the field at its default of null,
        // 0 or false.
        Bundle bundle = getArguments();
        if(bundle != null) {
            if(bundle.containsKey("business"))
                mBusiness = bundle.getParcelable("business");
            if(bundle.containsKey("business_position"))
                mBusinessPosition = bundle.getInt("business_position", -1);
            if(bundle.containsKey("business_categories"))
                mMyBookCategories = bundle.getParcelableArrayList("business_categories");
            if (bundle.containsKey("selectPrimary")) mSelectPrimary = bundle.getBoolean("selectPrimary");
            if (bundle.containsKey("admsPagename")) mPageName = bundle.getString("admsPagename");
            if(mSelectPrimary) {
                TextView textView = (TextView) view.findViewById(R.id.edit_bookmark_title);
                textView.setText("Select collection(s) to add the business to.");
            }
        }

        // Guarantees a list for the later add, contains and remove calls, which would otherwise
        // throw on a null list.
        if(mMyBookCategories == null)
            mMyBookCategories = new ArrayList<>();

        // The business's existing collections are appended after any passed categories, so they
        // start out checked.
        if(mBusiness.collections != null)
            Collections.addAll(mMyBookCategories, mBusiness.collections);


        // The content view was just attached to the sheet's container inside a CoordinatorLayout,
        // whose behaviour is the bottom sheet behaviour that receives the peek height.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) view.getParent()).getLayoutParams();
        mBehavior = params.getBehavior();
        if( mBehavior != null && mBehavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) mBehavior).setPeekHeight(PEEK_HEIGHT);
        }

        mRelativeLayout = (RelativeLayout) view.findViewById(R.id.main_content);

        // The fragment is passed as both callbacks, so the helper's UI work lands in
        // showProgressBar, startMyBookActivity and toastAndFinish.
        mMyBookOrganizeTasks = new MyBookOrganizeTasks(getActivity(), this, this);
        mMybookOrganizeError = (TextView) view.findViewById(R.id.mybook_organize_error);
        mMybookOrganizeRemove = (TextView) view.findViewById(R.id.mybook_organize_remove);

        mProgressBar = (ProgressBar) view.findViewById(R.id.mybook_organize_progress);
        view.findViewById(R.id.mybook_organize_cancel).setOnClickListener(this);
        view.findViewById(R.id.mybook_organize_done).setOnClickListener(this);

        categoryRows = new ViewGroup[2];
        categoryRows[0] = (ViewGroup) view.findViewById(R.id.mybook_organize_categories1);
        categoryRows[1] = (ViewGroup) view.findViewById(R.id.mybook_organize_categories2);

        // Registered before the request so that the "organize" update it produces reaches
        // onSessionChanged; onDismiss removes the listener again.
        Data.myBookSession().addListener(this);

        mMyBookOrganizeTasks.requestCategories();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Data.myBookSession().removeListener(this);
    }

    @Override
    public void showProgressBar(boolean value) {
        mProgressBar.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds the grid from the session's organize list. A null list shows the error text; a null
     * or empty list returns early and leaves the current grid as it is.
     */
    public void updateCategories() {
        FavoriteCategory[] categories = Data.myBookSession().getOrganize();

        mMybookOrganizeError.setVisibility(categories == null ? View.VISIBLE : View.GONE);
        if (categories == null || categories.length <= 0)
            return;

        categoryRows[0].removeAllViews();
        categoryRows[1].removeAllViews();

        mMybookOrganizeRemove.setVisibility(View.VISIBLE);
        mMybookOrganizeRemove.setOnClickListener(this);

        // The business's primary collection is preselected only in select-primary mode, for a
        // business not yet in My Book. The first category whose code matches is added unless the
        // selection already holds that code.
        if (mSelectPrimary && mBusiness != null && !mBusiness.inMyBook && mBusiness.primaryCollection != null) {
            final String primary = mBusiness.primaryCollection;
            for (int i=0; i < categories.length; i++) {
                if (categories[i].code.equals(primary)) {
                    FavoriteCategory category = categories[i];
                    if(!categoriesContain(category))
                        mMyBookCategories.add(category);
                    break;
                }
            }
        }
        // Move the selected categories to the front, in selection order
        if(mMyBookCategories != null && mMyBookCategories.size() > 0) {
            // pos is the next front slot. Each selected code is searched from pos onward; the
            // match is lifted out and the entries before it shift right by one. Example: list
            // [A,B,C,D] and selection [C,A]: C is found at index 2, B and A shift right, giving
            // [C,A,B,D] with pos 1. A is then found at index 1 with no shift, and pos becomes 2. A
            // selected code missing from the list leaves pos unchanged.
            for (int i=0, pos=0, size = mMyBookCategories.size(); i < size; i++) {
                FavoriteCategory category = mMyBookCategories.get(i);
                for (int j=pos; j < categories.length; j++) {
                    if (category.code.equals(categories[j].code)) {
                        FavoriteCategory temp = categories[j];
                        for (int k=j; k > pos; k--)
                            categories[k] = categories[k - 1];
                        categories[pos++] = temp;
                        break;
                    }
                }
            }
        }

        // Weight 1 makes the add button as wide as each tile.
        View itemAdd = createAddCategoryItem();
        categoryRows[0].addView(itemAdd);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)itemAdd.getLayoutParams();
        params.weight = 1;

        for (int i = 0;  i < categories.length; i++)
        {
            FavoriteCategory category = categories[i];
            MyBookOrganizeGridItem item = new MyBookOrganizeGridItem(getActivity());
            item.setOnClickListener(LogClickListener.get(this));
            item.setId(R.id.mybook_organize_item);
            item.setText(category.name, category.count);
            // The tag carries the category that onClickItem and onClickRemoveLink read back.
            item.setTag(category);
            item.setCountVisibility(false);

            // A bundled image for the code wins, then the remote icon URL; otherwise the image
            // resource is set to 0.
            int res = UIUtil.getMyBookCategoryImage(getActivity(), category.code);
            if (res > 0) {
                item.setImageResource(res);
            } else if (category.icon != null) {
                item.setImageUrl(category.icon, null);
            } else {
                item.setImageResource(0);
            }

            // Check state is derived from the selection list by code, so a rebuild keeps earlier
            // picks checked.
            item.setChecked(categoriesContain(category));

            categoryRows[(i + 1) % categoryRows.length].addView(item);

            params = (LinearLayout.LayoutParams) item.getLayoutParams();
            params.weight = 1;
        }

        // Pads the other rows with invisible tiles up to row 0's count so the weighted columns
        // line up. With n categories, row 0 holds 1 + n/2 views (integer division) and row 1 holds
        // (n + 1)/2, so row 0 is never shorter. Example: 4 categories give 3 and 2 views, so one
        // filler is added.
        int maxColumns = categoryRows[0].getChildCount();
        for (int i = 1; i < categoryRows.length; i++)
        {
            for (int j = categoryRows[i].getChildCount(); j < maxColumns; j++)
            {
                View view = new MyBookOrganizeGridItem(getActivity());
                view.setVisibility(View.INVISIBLE);
                categoryRows[i].addView(view);

                params = (LinearLayout.LayoutParams)view.getLayoutParams();
                params.weight = 1;
            }
        }
    }

    /**
     * Linear scan comparing codes.
     */
    private boolean categoriesContain(FavoriteCategory contain)
    {
        boolean contains = false;
        for(FavoriteCategory category : mMyBookCategories)
        {
            if(category.code.equals(contain.code)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Removes only the first entry whose code matches and reports whether one was found.
     */
    private boolean categoriesRemove(FavoriteCategory remove)
    {
        boolean removed = false;
        for (int i = 0, size = mMyBookCategories.size(); i < size; i++)
        {
            FavoriteCategory category = mMyBookCategories.get(i);
            if (category.code.equals(remove.code)) {
                mMyBookCategories.remove(i);
                removed = true;
                break;
            }
        }
        return removed;
    }

    /**
     * Wraps the add button in a FrameLayout padded 4dp on each side. The button's layout params
     * are FrameLayout params only after addView, which is why the cast comes after it.
     */
    private View createAddCategoryItem()
    {
        Button button = new Button(getActivity());
        button.setBackgroundResource(R.drawable.bkg_mybook_add_btn);
        button.setOnClickListener(this);
        button.setId(R.id.mybook_organize_add);

        int pad = ViewUtil.convertDp(4, getActivity());
        FrameLayout frame = new FrameLayout(getActivity());
        frame.setPadding(pad, pad, pad, pad);
        frame.addView(button);

        ViewGroup.LayoutParams params = button.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        ((FrameLayout.LayoutParams)params).gravity = Gravity.CENTER;

        return frame;
    }

    @Override
    public void onClick(View view) {
        // All category tiles share one id and are told apart by their tag. Every click is also
        // passed to logClick, which logs only cancel and done.
        int id = view.getId();
        switch (id) {
            case R.id.mybook_organize_add:
                onClickAddCategory(view);
                break;
            case R.id.mybook_organize_item:
                onClickItem(view);
                break;
            case R.id.mybook_organize_cancel:
                onClickCancel(view);
                break;
            case R.id.mybook_organize_remove:
                onClickRemoveLink();
            case R.id.mybook_organize_done:
                onClickDone();
                break;
        }
        logClick(view.getId(), new Object[]{view.getTag()});
    }

    private void onClickCancel(View view)
    {
        dismiss();
    }

    private void onClickDone()
    {
        // The selection is sent in its current order with the business and its position. An empty
        // selection makes the task delete the business from My Book instead of adding it.
        FavoriteCategory[] categories = new FavoriteCategory[mMyBookCategories.size()];
        mMyBookCategories.toArray(categories);
        mMyBookOrganizeTasks.sendCategories(categories, mBusiness, mBusinessPosition);
    }

    private void onClickItem(View view)
    {
        FavoriteCategory category = (FavoriteCategory) view.getTag();

        MyBookOrganizeGridItem item = (MyBookOrganizeGridItem) view;
        // The tag holds the FavoriteCategory set when the grid was built. The check state and the
        // selection list must change together.
        item.setChecked(!item.isChecked());
        // Checking appends to the end of the selection, so a later rebuild places this category
        // after earlier picks.
        if (item.isChecked()) {
            mMyBookCategories.add(category);
            logMyBookCollectionSelect(true);
        } else {
            categoriesRemove(category);
            logMyBookCollectionSelect(false);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode)
        {
            // Request code 1 is the one onClickAddCategory passes to signInBeforeLaunch.
            case 1:
                onActivityResultAddCategory(resultCode, data);
                break;
        }
    }

    private void onActivityResultAddCategory(int code, Intent data)
    {
        // Only a RESULT_OK result with data is used. The new category joins the selection, and the
        // collections are fetched again so the rebuilt grid shows it checked.
        if (data != null && getActivity().RESULT_OK == code) {
            FavoriteCategory category = (FavoriteCategory) data.getParcelableExtra("category");
            mMyBookCategories.add(category);
            mMyBookOrganizeTasks.requestCategories();
        }
    }

    private void onClickAddCategory(View view)
    {
        // The helper first makes sure the user is signed in, and only then launches this intent
        // for result with request code 1.
        AddMyBookCategoryIntent intent = new AddMyBookCategoryIntent(getActivity());
        mMyBookOrganizeTasks.signInBeforeLaunch(intent, 1);
        logMyBookCollectionAddCustom();
    }

    private void onClickRemoveLink() {

        // Unchecks every checked tile and drops its category from the selection; the instanceof
        // test skips the add button's frame.
        ViewGroup[] rows = new ViewGroup[] {categoryRows[0], categoryRows[1]};
        for (int i = 0; i < rows.length; i++)
        {
            int maxColumns = rows[0].getChildCount();

            for(int j =0; j < maxColumns; j++)
            {
                View view = rows[i].getChildAt(j);
                if(view instanceof MyBookOrganizeGridItem) {
                    MyBookOrganizeGridItem gridView = (MyBookOrganizeGridItem) view;
                    if (gridView.isChecked()) {
                        gridView.setChecked(false);
                        FavoriteCategory category = (FavoriteCategory) view.getTag();
                        categoriesRemove(category);
                    }
                }
            }
        }
    }

    @Override
    public void startMyBookActivity(Intent intent, int requestCode) {
        // A negative request code means no result is expected.
        if (requestCode >= 0)
            startActivityForResult(intent, requestCode);
        else
            startActivity(intent);
    }

    @Override
    public void toastAndFinish(CharSequence msg, Intent data, int resultCode) {
        if(msg != null) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
        }
        // The result goes to the hosting activity, not to this fragment, before the sheet is
        // dismissed.
        getActivity().setResult(resultCode, data);
        dismiss();
    }

    @Override
    public void onSessionChanged(Session session, String key) {
        // Only the my-book session's "organize" key triggers a rebuild.
        if (session instanceof MyBookSession && "organize".equals(key)) {
            updateCategories();
        }
    }

    private void logClick(int id, Object[] args) {
        Business business = mBusiness;
        String pageName = mPageName;
        Bundle adms = null;
        Bundle ypcst = null;

        // Only cancel and done build bundles; for any other id both stay null and nothing is
        // logged. Done also attaches the business to the ypcst bundle.
        switch (id) {
            case R.id.mybook_organize_cancel: {
                final String clickId = "265";
                adms = new Bundle();
                adms.putString("prop6", clickId);
                adms.putString("eVar6", clickId);
                adms.putString("prop8", pageName);
                adms.putString("eVar8", pageName);

                ypcst = new Bundle();
                ypcst.putString("linkType", clickId);
                break;
            }
            case R.id.mybook_organize_done: {
                final String clickId = "1898";
                adms = new Bundle();
                adms.putString("prop6", clickId);
                adms.putString("eVar6", clickId);
                adms.putString("prop8", pageName);
                adms.putString("eVar8", pageName);

                ypcst = new Bundle();
                ypcst.putString("linkType", clickId);
                ypcst.putParcelable("business", business);
                break;
            }
        }
        if (adms != null) Log.admsClick(getContext(), adms);
        if (ypcst != null) Log.ypcstClick(getContext(), ypcst);
    }

    private void logMyBookCollectionAddCustom() {
        Business business = mBusiness;
        String pageName = mPageName;
        final String clickId = "537";

        Bundle adms = new Bundle();
        adms.putString("prop6", clickId);
        adms.putString("eVar6", clickId);
        adms.putString("prop8", pageName);
        adms.putString("eVar8", pageName);
        adms.putString("prop65", LogUtil.getCategoryCode(business));
        Log.admsClick(getContext(), adms);

        Bundle ypcst = new Bundle();
        ypcst.putString("linkType", clickId);
        Log.ypcstClick(getContext(), ypcst);
    }

    private void logMyBookCollectionSelect(boolean isAdd) {
        Business business = mBusiness;
        String pageName = mPageName;
        // The click id depends on whether the tap checked or unchecked a tile.
        final String clickId = isAdd ? "477" : "515";

        Bundle adms = new Bundle();
        adms.putString("prop6", clickId);
        adms.putString("eVar6", clickId);
        adms.putString("prop8", pageName);
        adms.putString("eVar8", pageName);
        adms.putString("prop65", LogUtil.getCategoryCode(business));
        Log.admsClick(getContext(), adms);

        Bundle ypcst = new Bundle();
        ypcst.putString("linkType", clickId);
        Log.ypcstClick(getContext(), ypcst);
    }
}
