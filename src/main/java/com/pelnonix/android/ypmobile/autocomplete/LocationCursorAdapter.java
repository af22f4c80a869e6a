/*
 * Feeds an autocomplete list of location names from two content providers: recent history entries
 * and autocomplete suggestions. When the list is filtered, runQueryOnBackgroundThread first
 * queries history for names that start with the typed text, where the "Current Location" row
 * always matches. It then queries suggestions with the same prefix, leaving out names that history
 * already returned, and merges the two cursors so history rows come first. newView and bindView
 * show each row's name column in a TextView and give the "Current Location" row its own colour,
 * and convertToString puts the chosen name back into the text field. The previous constraint is
 * kept between calls, and repeating the same text, ignoring case, returns null instead of querying
 * again.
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

public class LocationCursorAdapter extends CursorAdapter
{
	/**
	 * Kept only to reach the content resolver for both queries.
	 */
	private Context				m_context;
	private final static String	s_autocompleteWhere		= "name LIKE ? ";
	/**
	 * The OR clause makes the "Current Location" history row match whatever was typed, so it is
	 * offered on every query.
	 */
	private final static String	s_historyWhere			= "name LIKE ? OR name = \"Current Location\"";
	private final static String	s_autocompleteProjections[]	=
	{
			"_id", "name", "lat", "lon", "zip"
	};
	private final static String			s_historyProjections[] =
	{
			"_id", "name", "lat", "lon", "zip"
	};

	/**
	 * Text of the previous default filter run, compared ignoring case to skip a repeated query; it
	 * is not updated when a FilterQueryProvider handles the query.
	 */
	private CharSequence		m_lastConstraint;

	public LocationCursorAdapter(Context context, Cursor c)
	{
		super(context, c);
		m_context = context;
	}

	public LocationCursorAdapter(Context context, Cursor c, boolean autoRequery)
	{
		super(context, c, autoRequery);
		m_context = context;
	}

	public void bindView(View view, Context context, Cursor cursor)
	{
		TextView textView = (TextView) view;

		int locationNameColumn = cursor.getColumnIndex("name");
		String locationName = cursor.getString(locationNameColumn);

		textView.setText(locationName);
		// "Current Location" is 16 characters, so the length test is only a quick pre-check before
		// equals. Both branches set a colour so neither keeps the colour from an earlier fill of
		// the same view.
		if (locationName.length() == 16 && locationName.equals("Current Location"))
			textView.setTextColor(0xff66a1ff);
		else
			textView.setTextColor(0xff000000);
	}

	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		// The history_item layout's root must be a TextView or this cast throws; the row is filled
		// here as in bindView.
		TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.history_item, null);

		int locationNameColumn = cursor.getColumnIndex("name");
		String locationName = cursor.getString(locationNameColumn);

		textView.setText(locationName);
		if (locationName.length() == 16 && locationName.equals("Current Location"))
			textView.setTextColor(0xff66a1ff);
		else
			textView.setTextColor(0xff000000);

		return textView;
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint)
	{
		Cursor returnCursor = null;

		// A FilterQueryProvider, when set, replaces the history and suggestion lookup entirely.
		if (getFilterQueryProvider() != null)
		{
			returnCursor = getFilterQueryProvider().runQuery(constraint);
		}
		else
		{
			Cursor autocompleteCursor = null;

			String lastConstraint = null;
			if (m_lastConstraint != null)
				lastConstraint = m_lastConstraint.toString();

			// equalsIgnoreCase(null) is false, so the first call always queries; a null constraint
			// or a repeat such as "bo" after "Bo" leaves returnCursor null.
			if (constraint != null && !constraint.toString().equalsIgnoreCase(lastConstraint))
			{
				// Prefix match: typing "Bo" sends "Bo%". The newest 20 history rows by modified
				// time are returned.
				Cursor historyCursor = m_context.getContentResolver().query(
						HistoryProvider.Locations.CONTENT_URI,
						s_historyProjections,
						s_historyWhere,
						new String[]
						{ constraint.toString() + "%" },
						"modified DESC LIMIT 20");
				String whereString = s_autocompleteWhere;
				ArrayList<String> autocompleteWhereArgs = new ArrayList<String>();
				autocompleteWhereArgs.add(constraint.toString() + "%");
				StringBuilder autocompleteWhereExtra = new StringBuilder();

				// Exclude names already shown from history from the autocomplete results
				int fieldNameColumn = historyCursor.getColumnIndex("name");
				// Builds one "?" per history name, comma-separated, and adds each name as an
				// argument after the prefix argument; a null name ends the list early.
				if (historyCursor.getCount() > 0)
				{
					historyCursor.moveToFirst();
					do
					{
						String fieldName = historyCursor.getString(fieldNameColumn);
						if (fieldName == null)
							break;
						autocompleteWhereExtra.append("?");
						autocompleteWhereArgs.add(fieldName);
						if (historyCursor.moveToNext() == false)
							break;
						else
							autocompleteWhereExtra.append(",");
					}
					while (true);
				}
				// More than the prefix argument means at least one history name was collected.
				// With Boston and Boise in history the clause becomes "name LIKE ?  AND name NOT
				// IN (?,?)" with arguments "Bo%", "Boston", "Boise".
				if (autocompleteWhereArgs.size() > 1)
				{
					String whereExtraClause = autocompleteWhereExtra.toString();
					whereString = whereString + " AND name NOT IN (" + whereExtraClause + ")";
				}

				// Empty text skips the suggestion query, so only history rows are returned.
				if (constraint.toString().length() > 0)
				{
					String whereArgs[] = autocompleteWhereArgs.toArray(new String[autocompleteWhereArgs.size()]);

					autocompleteCursor = m_context.getContentResolver().query(
							AutocompleteProvider.Locations.CONTENT_URI,
							s_autocompleteProjections,
							whereString,
							whereArgs,
							null);
				}

				// MergeCursor lists history rows before suggestion rows.
				if (autocompleteCursor != null && historyCursor != null)
				{
					returnCursor = new MergeCursor(new Cursor[]
					{ historyCursor, autocompleteCursor });
				}
				else if (autocompleteCursor != null)
				{
					returnCursor = autocompleteCursor;
				}
				else if (historyCursor != null)
				{
					returnCursor = historyCursor;
				}
			}

			// Stored even when both queries were skipped.
			m_lastConstraint = constraint;
		}

		return returnCursor;
	}

	@Override
	public CharSequence convertToString(Cursor cursor)
	{
		// The name of the chosen row is what the text field receives.
		int locationNameColumn = cursor.getColumnIndex("name");
		String locationName = cursor.getString(locationNameColumn);

		return locationName;
	}
}
