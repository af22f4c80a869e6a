/*
 * Builds one row of the add-quicksearch dialog by inflating a layout into itself and offering
 * setters for its label and icon. The constructor runs init first, so the child views exist before
 * setText or setIconResource look them up by id, which they do again on every call.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;

/**
 * Custom view for list items on the "add quicksearch" dialog.
 */
public class AddQuickSearchListItem extends RelativeLayout {
    
    public AddQuickSearchListItem(Context context) {
        super(context);
        init(context);
    }
    
    private void init(Context context) {
        // Passing this as the root attaches the layout's children directly to this RelativeLayout,
        // which is where the private getters find them.
        inflate(context, R.layout.listitem_addquicksearch, this);
        setBackgroundResource(R.drawable.bg_qs_categorybar);
    }
    
    private TextView getText() {
        return (TextView) findViewById(R.id.addqs_text);
    }
    
    private ImageView getIcon() {
        return (ImageView) findViewById(R.id.addqs_icon);
    }
    
    // ==================================================
    // Public interface
    // ==================================================
    
    public void setText(CharSequence text) {
        getText().setText(text);
    }
    
    public void setIconResource(int resId) {
        getIcon().setImageResource(resId);
    }
    
}
