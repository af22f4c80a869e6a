package com.pelnonix.android.ypmobile.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pelnonix.android.ypmobile.R;

/**
 * The menu search list shown before anything is typed: the given menu terms, or with null the
 * app's magic menu terms, one autosuggest row each without the remove button. Positions line up
 * with the terms, as the search screen's click handler reads them.
 */
public class InitialMenuAdapter extends ArrayAdapter<String>
{
    public InitialMenuAdapter(Context context, String[] menuTerms)
    {
        super(context, R.layout.autosuggest_item, R.id.autosuggest_textview,
                menuTerms != null ? menuTerms : context.getResources().getStringArray(R.array.magic_menus_strings));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = super.getView(position, convertView, parent);
        View close = view.findViewById(R.id.autosuggest_imageview_close);
        if (close != null) {
            close.setVisibility(View.GONE);
        }
        return view;
    }
}
