/*
 * Supplies event-name suggestions as single TextView rows, each showing a cursor's "name" column.
 * When no FilterQueryProvider is set, runQueryOnBackgroundThread first fetches up to 20 matching
 * history events, newest first. It then queries AutocompleteProvider for the same prefix, leaving
 * out names already found in history, and merges the two cursors with history first.
 * m_lastConstraint holds the previous text, so a repeat of it, ignoring case, returns null instead
 * of querying again.
 */
package com.pelnonix.android.ypmobile.autocomplete;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;

import java.util.ArrayList;

public class EventCursorAdapter extends CursorAdapter {

	/**
	 * Kept for the content resolver queries in runQueryOnBackgroundThread.
	 */
	private Context m_context;

	/**
	 * Takes one argument, the typed text plus "%", so "gy" becomes "gy%" and matches names
	 * starting with it.
	 */
	private static final String s_autocompleteWhere = "name LIKE ? ";

	private static final String s_historyWhere = "name LIKE ? ";

	private static final String[] s_autocompleteProjections = new String[] {
			"_id", "name" };

	private static final String[] s_historyProjections = new String[] {
			HistoryProvider.Businesses._ID, HistoryProvider.Businesses.NAME, };

	public EventCursorAdapter(Context context, Cursor c) {
		super(context, c);
		m_context = context;
	}

	public EventCursorAdapter(Context context, Cursor c, boolean autoRequery) {

		super(context, c, autoRequery);
		m_context = context;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView textView = (TextView) view;

		int locationNameColumn = cursor.getColumnIndex("name");
		String locationName = cursor.getString(locationNameColumn);
		textView.setText(locationName);
	}

	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// The layout's root must be a TextView, or this cast fails.
		TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.history_item, null);

		int locationNameColumn = cursor.getColumnIndex("name");
		String locationName = cursor.getString(locationNameColumn);
		textView.setText(locationName);

		return textView;
	}

	/**
	 * Set after every run without a FilterQueryProvider, even when the constraint is null.
	 */
	private CharSequence m_lastConstraint;

	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

		Cursor returnCursor = null;

		if (getFilterQueryProvider() != null) {
			returnCursor = getFilterQueryProvider().runQuery(constraint);
		} else {
			String lastConstraint = null;
			if (m_lastConstraint != null) {
				lastConstraint = m_lastConstraint.toString();
			}

			// A null constraint or one equal to the last leaves returnCursor null.
			if (constraint != null && constraint.toString().equalsIgnoreCase(lastConstraint) == false) {
				// ---run a query using the constraints---
				Cursor historyCursor = m_context.getContentResolver().query(HistoryProvider.Events.CONTENT_URI,
						s_historyProjections, s_historyWhere,
						new String[] { constraint.toString() + "%" }, HistoryProvider.Events.MODIFIED_DATE + " DESC LIMIT 20");
				String whereString = s_autocompleteWhere;
				ArrayList<String> autocompleteWhereArgs = new ArrayList<String>();
				autocompleteWhereArgs.add(constraint.toString() + "%"); // the
																		// first
																		// item
																		// in
																		// the
																		// arg
																		// list
																		// corresponds
																		// to
																		// the
																		// autocomplete
																		// value
				StringBuilder autocompleteWhereExtra = new StringBuilder();
				// Builds one "?" placeholder per history name, each joined by a comma, and adds
				// each name as an argument after the prefix; a null name stops the loop. For
				// example, history names "Gym" and "Golf" with text "g" give "?,?" and arguments
				// "g%", "Gym", "Golf".
				int fieldNameColumn = historyCursor.getColumnIndex("name");
				if (historyCursor.getCount() > 0) {
					historyCursor.moveToFirst();
					String fieldName = null;
					do {
						fieldName = historyCursor.getString(fieldNameColumn);
						if (fieldName != null) {
							autocompleteWhereExtra.append("?");
							autocompleteWhereArgs.add(fieldName);
							if (historyCursor.moveToNext())
								autocompleteWhereExtra.append(",");
							else
								break;
						} else {
							break;
						}
					} while (fieldName != null);
				}
				// A size above 1 means at least one history name was added, giving "name LIKE ?
				// AND name NOT IN (?,?)" in the example.
				if (autocompleteWhereArgs.size() > 1) { // if we have extra
														// items to append to
														// the where clause
					String whereExtraClause = autocompleteWhereExtra.toString();
					whereString = s_autocompleteWhere + " AND " + "name" + " NOT IN ("
							+ whereExtraClause + ")";
				}
				Cursor autocompleteCursor = null;
				// Empty text skips the autocomplete query, so only history rows are returned; the
				// history query then uses "%" and matches every name.
				if (constraint.toString().length() > 0) {
					String[] whereArgs = autocompleteWhereArgs.toArray(new String[autocompleteWhereArgs.size()]);
					autocompleteCursor = m_context.getContentResolver().query(AutocompleteProvider.Events.CONTENT_URI,
							s_autocompleteProjections, whereString, whereArgs, null);
				}

				// Cursor order sets row order, so history rows appear above autocomplete rows.
				if (autocompleteCursor != null && historyCursor != null) {
					returnCursor = new MergeCursor(new Cursor[] { historyCursor, autocompleteCursor });
				} else if (autocompleteCursor != null) {
					returnCursor = autocompleteCursor;
				} else if (historyCursor != null) {
					returnCursor = historyCursor;
				}
			}
			m_lastConstraint = constraint;
		}
		return returnCursor;
	}

	/**
	 * Supplies the name as the text for the row the user picks.
	 */
	public CharSequence convertToString(Cursor cursor) {

		int locationNameColumn = cursor.getColumnIndex("name");
		String locationName = cursor.getString(locationNameColumn);
		return locationName;
	}

}
