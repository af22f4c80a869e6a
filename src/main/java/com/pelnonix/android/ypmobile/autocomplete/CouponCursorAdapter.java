/*
 * Offers earlier coupon searches as autocomplete suggestions by querying HistoryProvider.Coupons
 * for names that begin with the typed text. The query returns the 20 most recently modified
 * matches, newest first. A FilterQueryProvider, if set, replaces this query entirely. The last
 * constraint is remembered so that repeating the same text skips the query.
 */
package com.pelnonix.android.ypmobile.autocomplete;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;

/**
 * Cursor adapter for retrieving coupon history entries.
 * There is no autocomplete database for coupons, so this adapter
 * only shows the history elements.
 */
public class CouponCursorAdapter extends CursorAdapter {

    /**
     * The single placeholder is bound to the typed text plus "%", so "piz" matches names starting
     * with "piz".
     */
    private static final String s_historyWhere = "name LIKE ? ";
    private static final String [] s_historyProjections = {"_id", "name"};
    /**
     * Holds the constraint of the previous query, compared case-insensitively to skip a repeat
     * query.
     */
    private CharSequence mLastConstraint;
    private Context m_context ;

    public CouponCursorAdapter(Context context, Cursor c) {
        super(context, c);
        m_context = context;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView tv = (TextView) view;
        int iBusinessNameIndex = cursor.getColumnIndex("name");
        String s = cursor.getString(iBusinessNameIndex);
        tv.setText(s);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The inflated view is assumed to be a TextView; bindView sets the same name text again
        // when a view is reused.
        TextView tv = (TextView) inflater.inflate(R.layout.history_item, null);
        int iBusinessNameIndex = cursor.getColumnIndex("name");
        String s = cursor.getString(iBusinessNameIndex);
        tv.setText(s);
        return tv;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

        Cursor returnCursor = null;

        if (getFilterQueryProvider() != null) {
            returnCursor = getFilterQueryProvider().runQuery(constraint);
        } else {
            String lastConstraint = null;
            if (mLastConstraint != null) {
                lastConstraint = mLastConstraint.toString();
            }
            // With a previous constraint of "Piz", typing "piz" returns a null cursor without
            // querying. A null constraint also returns null and resets the remembered constraint
            // to null.
            if (constraint == null || constraint.toString().equalsIgnoreCase(lastConstraint)) {
                mLastConstraint = constraint;
                return returnCursor;
            }

            returnCursor = m_context.getContentResolver()
                    .query(HistoryProvider.Coupons.CONTENT_URI,
                            s_historyProjections, s_historyWhere, new String[]{constraint.toString() + "%"}, "modified DESC LIMIT 20");
            mLastConstraint = constraint;
        }

        return returnCursor;
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // The row's name becomes the text the filter reports for a chosen suggestion.
        int iBusinessNameIndex = cursor.getColumnIndex("name");
        String s = cursor.getString(iBusinessNameIndex);
        return s;
    }

}
