/*
 * Turns a list of grade models into checkable rows, one per model. Tapping a row flips its check
 * mark, writes the new state into that row's model and calls the registered
 * PTAGradeSelectedListener. The caller's list therefore holds the current selections, and
 * getUpdatedGradeList hands it back. Row views are recycled, and each bind reattaches the current
 * model as the view's tag.
 */
package com.pelnonix.android.ypmobile.pta;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.pelnonix.android.ypmobile.R;

import java.util.ArrayList;
import java.util.List;

public class PTAGradeAdapter extends BaseAdapter {
    /**
     * The constructor replaces this empty list with the caller's own list object, so selection
     * changes are also visible through the caller's reference.
     */
    private List<PTAGradeModel> mGradeList = new ArrayList<PTAGradeModel>();
    private LayoutInflater mInflator;
    private PTAGradeSelectedListener mPtaGradeSelectedListener;

    public PTAGradeAdapter(Context context, List<PTAGradeModel> gradeList) {
        mInflator = LayoutInflater.from(context);
        this.mGradeList = gradeList;
    }

    public List<PTAGradeModel> getUpdatedGradeList() {
        return mGradeList;
    }


    /**
     * This must be set before any row is tapped, since the click handler calls it without a null
     * check.
     */
    public void setGradeSelectedListener(PTAGradeSelectedListener ptaGradeSelectedListener) {
        this.mPtaGradeSelectedListener = ptaGradeSelectedListener;
    }

    @Override
    public int getCount() {
        return mGradeList.size();
    }

    @Override
    public PTAGradeModel getItem(int position) {
        return mGradeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and are not stable if the list
        // is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        if (view == null) {
            view = mInflator.inflate(R.layout.partner_org_custom_checkbox_list_layout, null);
        }
        final PTAGradeModel ptaGradeModel = mGradeList.get(position);
        final CheckedTextView type =
                (CheckedTextView) view.findViewById(R.id.org_custom_checked_text);
        type.setText(ptaGradeModel.getName());
        type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The model is read from the tag rather than the captured variable, so a recycled
                // view changes the model of the row it is bound to now.
                PTAGradeModel ptaGradeModel = (PTAGradeModel) type.getTag();
                if (type.isChecked()) {
                    type.setChecked(false);
                } else {
                    type.setChecked(true);
                }
                ptaGradeModel.setSelected(type.isChecked());
                mPtaGradeSelectedListener.onGradeStateChanged();
            }
        });
        type.setTag(ptaGradeModel);
        // The check mark is reset from the model because a recycled view may still show a previous
        // row's state.
        type.setChecked(ptaGradeModel.isSelected());
        return view;
    }
}
