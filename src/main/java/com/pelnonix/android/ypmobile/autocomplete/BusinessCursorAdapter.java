/*
 * Feeds business-name suggestions to an autocomplete view. As the user types,
 * runQueryOnBackgroundThread queries the history provider for up to 20 recent names starting with
 * the text. It then queries the autocomplete provider for further names starting with it that are
 * not already in that history list, and joins the two with history first. Names set through
 * setFilterData that start with the text go in front of both, with negative ids. Each row is shown
 * as a TextView holding its name column, and convertToString returns that same column as the text
 * placed in the field.
 */
package com.pelnonix.android.ypmobile.autocomplete;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;

import java.util.ArrayList;
import java.util.List;

public class BusinessCursorAdapter extends CursorAdapter {

    /**
     * Both projections keep _id because CursorAdapter needs that column. The filter-name
     * MatrixCursor reuses the autocomplete pair so its rows line up with the merged cursors.
     */
    private static final String[] s_autocompleteProjections = {
        AutocompleteProvider.Businesses._ID, AutocompleteProvider.Businesses.NAME };
    private static final String s_autocompleteWhere = AutocompleteProvider.Businesses.NAME + " LIKE ? ";

    private static final String[] s_historyProjections = {
        HistoryProvider.Businesses._ID, HistoryProvider.Businesses.NAME };
    private static final String s_historyWhere = HistoryProvider.Businesses.NAME + " LIKE ? ";

    /**
     * Text of the previous run. A new run whose text equals it, ignoring case, queries nothing.
     */
    private CharSequence m_lastConstraint;
    private Context m_context;
    private List<String> m_filterData;

    public BusinessCursorAdapter(Context context, Cursor c,
            boolean autoRequery) {
        super(context, c, autoRequery);
        m_context = context;
    }

    public BusinessCursorAdapter(Context context, Cursor c) {
        super(context, c);
        m_context = context;
    }

    /**
     * Names (categories) offered before the business names when they start with the typed text.
     */
    public void setFilterData(List<String> filterData) {
        m_filterData = filterData;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView textView = (TextView) view;

        int nameColumn = cursor.getColumnIndex(AutocompleteProvider.Businesses.NAME);
        String name = cursor.getString(nameColumn);

        textView.setText(name);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The inflated layout root must itself be a TextView, since both this method and bindView
        // cast the row view to it.
        TextView textView = (TextView) inflater.inflate(R.layout.history_item, null);

        int nameColumn = cursor.getColumnIndex(AutocompleteProvider.Businesses.NAME);
        String name = cursor.getString(nameColumn);

        textView.setText(name);

        return textView;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        Cursor cursor = null;

        // A FilterQueryProvider set on the adapter replaces all of the logic below.
        if (getFilterQueryProvider() != null) {
            return getFilterQueryProvider().runQuery(constraint);
        }

        String lastConstraint = null;
        if (m_lastConstraint != null) {
            lastConstraint = m_lastConstraint.toString();
        }
        String constraintString = null;
        if (constraint != null) {
            constraintString = constraint.toString();
        }
        // This is also true when the text is empty but the previous text was not. When the text
        // matches the last one ignoring case, cursor stays null, nothing below adds rows, and null
        // is returned.
        if (constraintString != null && !constraintString.equalsIgnoreCase(lastConstraint)) {
            // The trailing % makes LIKE a prefix match, so typing "pi" selects names beginning
            // with pi, newest 20 first, because the limit rides on the sort-order string.
            Cursor historyCursor = m_context.getContentResolver().query(HistoryProvider.Businesses.CONTENT_URI,
                    s_historyProjections, s_historyWhere, new String[] { constraint.toString() + "%" },
                    HistoryProvider.Businesses.MODIFIED_DATE + " DESC LIMIT 20");

            String autocompleteWhere = s_autocompleteWhere;
            ArrayList<String> whereArgs = new ArrayList<String>();
            // whereArgs[0] binds the LIKE placeholder, and each history name appended after it
            // binds one NOT IN placeholder, so the count of ? in args always equals
            // whereArgs.size() - 1.
            whereArgs.add(constraint.toString() + "%");

            // Exclude names already shown from history
            StringBuilder args = new StringBuilder();
            String historyItem = null;
            int nameColumn = historyCursor.getColumnIndex(HistoryProvider.Businesses.NAME);
            if (historyCursor.getCount() > 0) {
                historyCursor.moveToFirst();
                // Stops at the first null name or after the last row. A comma is added before
                // each name after the first.
                while ((historyItem = historyCursor.getString(nameColumn)) != null) {
                    if (args.length() > 0) {
                        args.append(",");
                    }
                    args.append("?");
                    whereArgs.add(historyItem);

                    if (!historyCursor.moveToNext()) {
                        break;
                    }
                }
            }

            // Example: text "pi" with history names Pizza Place and Pita Corner gives args "?,?"
            // and whereArgs ["pi%", "Pizza Place", "Pita Corner"], so the clause becomes name LIKE
            // ? AND name NOT IN (?,?). With no history names the NOT IN part is left off.
            if (whereArgs.size() > 1) {
                String whereExtra = args.toString();
                autocompleteWhere += " AND " + AutocompleteProvider.Businesses.NAME
                        + " NOT IN (" + whereExtra + ")";
            }

            Cursor autocompleteCursor = null;
            // An empty text queries only history, so an empty field shows the 20 newest history
            // names and no autocomplete rows.
            if (constraint.toString().length() > 0) {
                String[] whereArgsArray = whereArgs.toArray(new String[whereArgs.size()]);
                autocompleteCursor = m_context.getContentResolver().query(AutocompleteProvider.Businesses.CONTENT_URI,
                    s_autocompleteProjections, autocompleteWhere, whereArgsArray, null);
            }
            if (autocompleteCursor != null && historyCursor != null) {
                // MergeCursor reads all history rows first, then the autocomplete rows.
                cursor = new MergeCursor(new Cursor[] { historyCursor, autocompleteCursor });
            }
            else if (autocompleteCursor != null) {
                cursor = autocompleteCursor;
            }
            else if (historyCursor != null) {
                cursor = historyCursor;
            }
        }
        // constraintString is non-null here, because cursor is only set inside the branch above
        // that requires it.
        if (cursor != null && m_filterData != null) {
            MatrixCursor names = new MatrixCursor(s_autocompleteProjections);
            for (String name : m_filterData) {
                // Case-insensitive prefix test: a name shorter than the text fails, and an empty
                // text matches every name.
                if (name.regionMatches(true, 0, constraintString, 0, constraintString.length())) {
                    // Ids count down from -1: the first match gets -1 - 0 = -1 and the second -1 -
                    // 1 = -2, keeping them distinct within this cursor.
                    names.addRow(new Object[] { -1 - names.getCount(), name });
                }
            }
            // Filter names come before the history and autocomplete rows.
            cursor = new MergeCursor(new Cursor[] { names, cursor });
        }
        // Stored even when no query ran, so the next call compares against this text.
        m_lastConstraint = constraint;

        return cursor;
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // Reads the name column through the history constant. History, autocomplete and
        // filter-name cursors all call that column "name", so it resolves for every row.
        int nameColumn = cursor.getColumnIndex(HistoryProvider.Businesses.NAME);
        String name = cursor.getString(nameColumn);
        return name;
    }
}
