/*
 * Holds typed references to the views of the view_mybook_categories layout: a title, a cancel
 * label and a RecyclerView under a LinearLayout root. Both inflate overloads build the layout and
 * hand its root to bind, which looks up each required child by ID and constructs the instance;
 * bind can also be called on a view inflated elsewhere. The root LinearLayout doubles as
 * mybookCategoryBottomSheet, so that field and getRoot return the same view.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;

public final class ViewMybookCategoriesBinding {
    public final TextView categoryTitle;
    public final TextView categoryTitleCancel;
    public final RecyclerView mybookCategoriesList;
    public final LinearLayout mybookCategoryBottomSheet;
    private final LinearLayout rootView;

    private ViewMybookCategoriesBinding(LinearLayout rootView, TextView categoryTitle, TextView categoryTitleCancel, RecyclerView mybookCategoriesList, LinearLayout mybookCategoryBottomSheet) {
        this.rootView = rootView;
        this.categoryTitle = categoryTitle;
        this.categoryTitleCancel = categoryTitleCancel;
        this.mybookCategoriesList = mybookCategoriesList;
        this.mybookCategoryBottomSheet = mybookCategoryBottomSheet;
    }

    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ViewMybookCategoriesBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ViewMybookCategoriesBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The layout is always inflated detached and then added by hand, so parent must be
        // non-null whenever attachToParent is true.
        View root = inflater.inflate(R.layout.view_mybook_categories, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ViewMybookCategoriesBinding bind(View rootView) {
        // id is set to each child's ID before its lookup, so the exception below names the first
        // missing view; if category_title_cancel is absent, for example, the message reports that
        // ID.
        int id = R.id.category_title;
        TextView categoryTitle = (TextView) ViewBindings.findChildViewById(rootView, R.id.category_title);
        if (categoryTitle != null) {
            id = R.id.category_title_cancel;
            TextView categoryTitleCancel = (TextView) ViewBindings.findChildViewById(rootView, R.id.category_title_cancel);
            if (categoryTitleCancel != null) {
                id = R.id.mybook_categories_list;
                RecyclerView mybookCategoriesList = (RecyclerView) ViewBindings.findChildViewById(rootView, R.id.mybook_categories_list);
                if (mybookCategoriesList != null) {
                    // The root itself becomes mybookCategoryBottomSheet; a root that is not a
                    // LinearLayout fails here with a ClassCastException.
                    LinearLayout linearLayout = (LinearLayout) rootView;
                    return new ViewMybookCategoriesBinding(linearLayout, categoryTitle, categoryTitleCancel, mybookCategoriesList, linearLayout);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
