/*
 * Binds the view_opt_in layout, a ScrollView holding a header image, a title, a text entry box, a
 * checkbox, details text, a page number, a skip label and a submit button. inflate always inflates
 * without attaching, optionally adds the root to parent, and then calls bind. bind resolves the
 * eight children by ID in a fixed order. Nothing is bound partially: the first missing child ends
 * the lookup with an exception naming it, so a caller either gets every field non-null or no
 * binding at all.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;

public final class ViewOptInBinding {
    public final TextView boxTitle;
    public final EditText enterBox;
    public final ImageView headerImage;
    public final CheckBox optInCheckbox;
    public final TextView optInDetails;
    public final TextView optInPageNumber;
    public final TextView optInSkip;
    public final Button optInSubmitButton;
    private final ScrollView rootView;

    private ViewOptInBinding(ScrollView rootView, TextView boxTitle, EditText enterBox, ImageView headerImage, CheckBox optInCheckbox, TextView optInDetails, TextView optInPageNumber, TextView optInSkip, Button optInSubmitButton) {
        this.rootView = rootView;
        this.boxTitle = boxTitle;
        this.enterBox = enterBox;
        this.headerImage = headerImage;
        this.optInCheckbox = optInCheckbox;
        this.optInDetails = optInDetails;
        this.optInPageNumber = optInPageNumber;
        this.optInSkip = optInSkip;
        this.optInSubmitButton = optInSubmitButton;
    }

    public ScrollView getRoot() {
        return this.rootView;
    }

    /**
     * Convenience form for a root with no parent; because no container is passed, no parent layout
     * params are generated for the root.
     */
    public static ViewOptInBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ViewOptInBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing false stops the inflater from attaching, and attachment happens just below, so
        // bind always receives the layout's own root rather than parent; with attachToParent true,
        // a null parent throws NullPointerException.
        View root = inflater.inflate(R.layout.view_opt_in, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ViewOptInBinding bind(View rootView) {
        // Each step records the ID it is about to look up; because the checks are nested, id holds
        // the first missing child when control falls through to the throw.
        int id = R.id.box_title;
        TextView boxTitle = (TextView) ViewBindings.findChildViewById(rootView, R.id.box_title);
        if (boxTitle != null) {
            id = R.id.enter_box;
            EditText enterBox = (EditText) ViewBindings.findChildViewById(rootView, R.id.enter_box);
            if (enterBox != null) {
                id = R.id.header_image;
                ImageView headerImage = (ImageView) ViewBindings.findChildViewById(rootView, R.id.header_image);
                if (headerImage != null) {
                    id = R.id.opt_in_checkbox;
                    CheckBox optInCheckbox = (CheckBox) ViewBindings.findChildViewById(rootView, R.id.opt_in_checkbox);
                    if (optInCheckbox != null) {
                        id = R.id.opt_in_details;
                        TextView optInDetails = (TextView) ViewBindings.findChildViewById(rootView, R.id.opt_in_details);
                        if (optInDetails != null) {
                            id = R.id.opt_in_page_number;
                            TextView optInPageNumber = (TextView) ViewBindings.findChildViewById(rootView, R.id.opt_in_page_number);
                            if (optInPageNumber != null) {
                                id = R.id.opt_in_skip;
                                TextView optInSkip = (TextView) ViewBindings.findChildViewById(rootView, R.id.opt_in_skip);
                                if (optInSkip != null) {
                                    id = R.id.opt_in_submit_button;
                                    Button optInSubmitButton = (Button) ViewBindings.findChildViewById(rootView, R.id.opt_in_submit_button);
                                    if (optInSubmitButton != null) {
                                        // Reached only when all eight lookups succeed; the cast
                                        // requires the layout root to be a ScrollView.
                                        return new ViewOptInBinding((ScrollView) rootView, boxTitle, enterBox, headerImage, optInCheckbox, optInDetails, optInPageNumber, optInSkip, optInSubmitButton);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName turns the numeric ID into its resource name, so the message identifies
        // the missing view by name rather than by number.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
