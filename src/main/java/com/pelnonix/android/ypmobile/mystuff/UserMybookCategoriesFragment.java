/*
 * Shows a bottom sheet that lists a user's book categories and passes the tapped one back to the
 * hosting activity. A caller builds it with newInstance, which stores the list in the arguments
 * bundle. onCreateView inflates the sheet and creates an empty adapter, and onViewCreated then
 * filters the stored list and gives it to that adapter. A row tap goes from the adapter to
 * onCategoryClickedListener, which forwards the category to the host's OnCategorySelectedListener
 * and closes the sheet.
 */
package com.pelnonix.android.ypmobile.mystuff;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.MyBookCategory;
import com.pelnonix.android.ypmobile.util.Typefaces;

import java.util.ArrayList;

public class UserMybookCategoriesFragment extends BottomSheetDialogFragment implements
        UserMybookCategoryAdapter.OnCategoryItemClickedListener {

    private OnCategorySelectedListener onCategorySelectedListener;
    private TextView mClose;
    private UserMybookCategoryAdapter mCategoryAdapter;
    private RecyclerView myBookCategoryRecyclerView;

    public interface OnCategorySelectedListener {
        void onCategorySelected(MyBookCategory selectedCategory);
    }

    /**
     * Casts the host to the listener so that selections can reach it. A host that does not
     * implement the interface fails here with a ClassCastException rather than later, when
     * onCategoryClickedListener calls the listener without a null check.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            onCategorySelectedListener = (OnCategorySelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("UserMybookActivity must implement OnCategorySelectedListener");
        }
    }

    public static UserMybookCategoriesFragment newInstance(ArrayList<MyBookCategory> categoryList) {
        UserMybookCategoriesFragment fragment = new UserMybookCategoriesFragment();
        Bundle args = new Bundle();
        // The list is stored as a parcelable list under "categories_data", the key onViewCreated
        // reads back, so both places must change together.
        args.putParcelableArrayList("categories_data", categoryList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View bottomSheetView = inflater.inflate(R.layout.mybook_category_bottom_sheet, null);
        mClose = (TextView) bottomSheetView.findViewById(R.id.close);

        // The adapter must exist before onViewCreated runs, because that method calls setData on
        // it. It starts empty, so the list shows nothing until then.
        mCategoryAdapter = new UserMybookCategoryAdapter(getActivity(), this);
        myBookCategoryRecyclerView = (RecyclerView) bottomSheetView.findViewById(R.id.my_book_categories);
        myBookCategoryRecyclerView.setAdapter(mCategoryAdapter);
        myBookCategoryRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        Typeface robotoMedium = Typefaces.get(getActivity(), "Roboto-Medium.ttf");
        Typeface robotoRegular = Typefaces.get(getActivity(), "Roboto-Regular.ttf");

        TextView myBookCategoryHeader = (TextView) bottomSheetView.findViewById(R.id.mybook_category_title);
        myBookCategoryHeader.setTypeface(robotoRegular);
        mClose.setTypeface(robotoMedium);

        return bottomSheetView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if(args != null && args.containsKey("categories_data")) {
            final ArrayList<MyBookCategory> categoryArrayList = args.getParcelableArrayList("categories_data");
            if(categoryArrayList != null && categoryArrayList.size() > 0) {

                // Only categories with a positive count and a name other than "Coupons" are kept.
                // For example, A with count 3, B with count 0 and Coupons with count 5 leave just
                // A. A missing, null or empty list skips this step, and the adapter stays empty.
                ArrayList<MyBookCategory> categoryArray = new ArrayList<>();
                for(MyBookCategory myBookCategory : categoryArrayList) {
                    if(myBookCategory.count > 0 && !myBookCategory.name.equals("Coupons")) {
                        categoryArray.add(myBookCategory);
                    }
                }

                mCategoryAdapter.setData(categoryArray);
            }
        }

        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * The host is told about the selection first, and then the sheet is dismissed.
     */
    public void onCategoryClickedListener(MyBookCategory category) {
        onCategorySelectedListener.onCategorySelected(category);
        dismiss();
    }
}
