/*
 * Binds a list of book categories to RecyclerView rows that show each category's name and count,
 * and reports the category of a tapped row to the listener given to the constructor. The list
 * starts empty, so getItemCount is 0 until setData replaces it and triggers a full rebind.
 */
package com.pelnonix.android.ypmobile.mystuff;

import android.content.Context;
import android.graphics.Typeface;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.MyBookCategory;
import com.pelnonix.android.ypmobile.util.Typefaces;

import java.util.ArrayList;
import java.util.List;

public class UserMybookCategoryAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public OnCategoryItemClickedListener mOnCategoryItemClickedListener;
    private Context mContext;
    List<MyBookCategory> mCategoriesList;

    public interface OnCategoryItemClickedListener {
        void onCategoryClickedListener(MyBookCategory myBookCategory);
    }

    public UserMybookCategoryAdapter(Context context, OnCategoryItemClickedListener onCategoryItemClickedListener) {
        mContext = context;
        mCategoriesList = new ArrayList<>();
        mOnCategoryItemClickedListener = onCategoryItemClickedListener;
    }

    /**
     * Keeps the passed list itself, not a copy, so later changes the caller makes to it appear at
     * the next bind.
     */
    public void setData(List<MyBookCategory> categoriesList) {
        mCategoriesList = categoriesList;
        notifyDataSetChanged();
    }

    private View inflateView(ViewGroup parent, int resource) {
        return LayoutInflater.from(parent.getContext())
                .inflate(resource, parent, false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses one layout, so viewType is ignored and every holder is a
        // MyBookCategoryViewHolder, which the casts in onBindViewHolder rely on.
        View myBookCategory = inflateView(parent, R.layout.cardatahub_mybook_category_item);
        return new MyBookCategoryViewHolder(myBookCategory);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final MyBookCategory category = mCategoriesList.get(position);

        ((MyBookCategoryViewHolder) holder).myBookCategoryName.setText(category.name);
        // The int count is turned into a string so that setText shows the number instead of
        // treating the int as a resource id. For example, 7 becomes "7".
        String count = "" + category.count;
        ((MyBookCategoryViewHolder) holder).myBookCategoryCount.setText(count);

        // The listener is set again on each bind, so a recycled row reports the category it now
        // shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnCategoryItemClickedListener.onCategoryClickedListener(category);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mCategoriesList.size();
    }

    /**
     * The holder is non-static so it can read the adapter's mContext, and it loads the font once
     * per holder instead of once per bind.
     */
    public class MyBookCategoryViewHolder extends RecyclerView.ViewHolder {

        TextView myBookCategoryName;
        TextView myBookCategoryCount;

        public MyBookCategoryViewHolder(View view) {
            super(view);

            myBookCategoryName = (TextView) view.findViewById(R.id.my_book_category_item_name);
            myBookCategoryCount = (TextView) view.findViewById(R.id.my_book_category_item_count);

            Typeface robotoReg = Typefaces.get(mContext, "Roboto-Regular.ttf");

            myBookCategoryName.setTypeface(robotoReg);
            myBookCategoryCount.setTypeface(robotoReg);
        }
    }
}
