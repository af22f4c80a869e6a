/*
 * Feeds the top-rated category tree to an ExpandableListView, reading the groups from the app
 * session list once at construction and the children from each group's childCategories. Groups
 * with null or empty children report zero children and draw without an indicator. Groups with
 * children show an expand or collapse icon that follows the list's expanded state. A row whose
 * search term equals the current category given at construction is painted in the selected color,
 * and other rows get the green ripple background. The activity calls collapseDefaultGroup when the
 * user closes the group that holds the current category.
 */
package com.pelnonix.android.ypmobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.TopRatedCategory;
import com.pelnonix.android.ypmobile.data.TopRatedSubCategory;

import java.util.List;

public class TopRatedAdapter extends BaseExpandableListAdapter {

    private final LayoutInflater mInflator;
    /**
     * This is the session list reference taken at construction, and the positions the list passes
     * in index straight into it.
     */
    private List<TopRatedCategory> mCategoriesList;
    /**
     * Starts false. Once it is set true, the match branch in getGroupView stops applying the
     * collapse icon to the group that contains the current category.
     */
    private boolean mCollapseDefaultGroup;
    private Context mContext;
    private String mCurrentCategory;

    public TopRatedAdapter(Context aContext, String aCurrentCategory) {
        this.mContext = aContext;
        this.mCurrentCategory = aCurrentCategory;
        this.mInflator = LayoutInflater.from(aContext);
        mCategoriesList = Data.appSession().getTopRatedCategories();
    }

    public void collapseDefaultGroup(boolean aCollapseDefaultGroup) {
        this.mCollapseDefaultGroup = aCollapseDefaultGroup;
    }

    @Override
    public int getGroupCount() {
        return mCategoriesList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<TopRatedSubCategory> subCategories = mCategoriesList.get(groupPosition).childCategories;
        // Guards against null childCategories so that leaf groups report 0 children.
        return subCategories != null && subCategories.size() > 0 ? mCategoriesList.get(groupPosition).childCategories.size() : 0;
    }

    @Override
    public TopRatedCategory getGroup(int groupPosition) {
        return mCategoriesList.get(groupPosition);
    }

    @Override
    public TopRatedSubCategory getChild(int groupPosition, int childPosition) {
        // The list asks only for positions below getChildrenCount, so this is reached only for
        // groups that have children.
        return mCategoriesList.get(groupPosition).childCategories.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder groupViewHolder;

        // A new row is inflated and its holder stored in the tag, while a reused row hands back
        // its holder, so findViewById runs once per inflated row.
        if (convertView == null) {
            convertView = mInflator.inflate(R.layout.top_rated_cell, parent, false);
            groupViewHolder = new GroupViewHolder(convertView);
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }
        TopRatedCategory topRatedCategory = getGroup(groupPosition);
        groupViewHolder.groupName.setText(topRatedCategory.categoryName);
        // Hidden first because a recycled row may still carry another group's indicator state.
        groupViewHolder.groupChildIndicator.setVisibility(View.GONE);
        if (topRatedCategory.childCategories != null && topRatedCategory.childCategories.size() > 0) {
            groupViewHolder.groupChildIndicator.setVisibility(View.VISIBLE);
            List<TopRatedSubCategory> subCategories = topRatedCategory.childCategories;
            // The background is written for each child until one matches. If any child's term
            // equals the current category, the loop stops on the selected color; otherwise the
            // last write leaves the green ripple. For example, a match at child 1 of 3 writes
            // ripple, then selected, then breaks.
            for (TopRatedSubCategory subCategory : subCategories) {
                if (!mCurrentCategory.equals(subCategory.subCategorySearchTerm)) {
                    groupViewHolder.groupBackgroundLayout.setBackground(mContext.getResources().getDrawable(R.drawable.bg_ripple_green));
                } else {
                    if (!mCollapseDefaultGroup) {
                        groupViewHolder.groupChildIndicator.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_collapse));
                    }
                    groupViewHolder.groupBackgroundLayout.setBackgroundColor(mContext.getResources().getColor(R.color.ypmobile_selected_category));
                    break;
                }
            }

            // This runs after the loop, so the icon ends up following isExpanded.
            if (isExpanded) {
                groupViewHolder.groupChildIndicator.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_collapse));
            } else {
                groupViewHolder.groupChildIndicator.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_expand));
            }
        } else {
            // Clears any rotation left by the activity's indicator animation, since this recycled
            // view may have shown it.
            groupViewHolder.groupChildIndicator.clearAnimation();
            groupViewHolder.groupChildIndicator.setVisibility(View.GONE);
            if (mCurrentCategory.equals(topRatedCategory.categorySearchTerm)) {
                groupViewHolder.groupBackgroundLayout.setBackgroundColor(mContext.getResources().getColor(R.color.ypmobile_selected_category));
            } else {
                groupViewHolder.groupBackgroundLayout.setBackground(mContext.getResources().getDrawable(R.drawable.bg_ripple_green));
            }
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder childViewHolder;

        if (convertView == null) {
            convertView = mInflator.inflate(R.layout.top_rated_cell, parent, false);
            childViewHolder = new ChildViewHolder(convertView);
            convertView.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) convertView.getTag();
        }
        TopRatedSubCategory child = getChild(groupPosition, childPosition);
        childViewHolder.childName.setText(child.subCategoryName);
        childViewHolder.childName.setTextColor(mContext.getResources().getColor(R.color.ypmobile_text_bg));
        // Child rows reuse the group layout. The text color is set every time, and the background
        // is reset in both branches, so a recycled row never keeps an earlier highlight.
        if (child.subCategorySearchTerm.equals(mCurrentCategory)) {
            childViewHolder.childBackgroundLayout.setBackgroundColor(mContext.getResources().getColor(R.color.ypmobile_selected_category));
        } else {
            childViewHolder.childBackgroundLayout.setBackground(mContext.getResources().getDrawable(R.drawable.bg_ripple_green));
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Being static, the holder keeps no reference to the adapter.
     */
    static
    class GroupViewHolder {
        TextView groupName;
        ImageView groupChildIndicator;
        RelativeLayout groupBackgroundLayout;

        public GroupViewHolder(View view) {
            groupName = (TextView) view.findViewById(R.id.tvName);
            groupChildIndicator = (ImageView) view.findViewById(R.id.child_indicator);
            groupBackgroundLayout = (RelativeLayout) view.findViewById(R.id.background);
        }
    }

    static
    class ChildViewHolder {
        TextView childName;
        RelativeLayout childBackgroundLayout;

        public ChildViewHolder(View view) {
            childName = (TextView) view.findViewById(R.id.tvName);
            childBackgroundLayout = (RelativeLayout) view.findViewById(R.id.background);
        }
    }
}
