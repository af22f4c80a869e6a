/*
 * Fetches menu-item suggestions for an autocomplete field and shows them as plain strings. Typing
 * sends the current text through Tasks.execute with request id 24 under the key "menuitem",
 * passing this adapter as listener. The filter itself returns nothing, so the list changes only in
 * onTaskFinished or onTaskError. Those callbacks skip the update when the owning activity is
 * finishing.
 */
package com.pelnonix.android.ypmobile.autocomplete;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.pelnonix.android.ypmobile.syndication.Tasks;
import com.pelnonix.android.ypmobile.util.TaskListener;
import com.pelnonix.android.ypmobile.util.YPLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoSuggestAdapter extends ArrayAdapter<String> implements Filterable, TaskListener
{
    public AutoSuggestAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }

    @Override
    public Filter getFilter() {
        final AutoSuggestAdapter adapter = this;

        Filter myFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // An empty constraint sends no request and leaves the current suggestions as they
                // are.
                if(constraint.length() > 0) {
                    Bundle extras = new Bundle();
                    extras.putString("menuitem", constraint.toString());
                    YPLog.i("autoSuggest", "in AutoSuggestAdapter.getFilter(), Filter.performFiltering() for menuitem : " + constraint);
                    // results arrive asynchronously through onTaskFinished()
                    Tasks.execute(24, extras, adapter);
                }
                // Returning null while publishResults does nothing leaves the filter no part in
                // updating the list; only the task callbacks change it.
                return null;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
            }
        };
        return myFilter;
    }

    @Override
    public void onTaskFinished(int id, Bundle extras) {
        // Only request id 24 is handled; callbacks for any other id leave the adapter untouched.
        switch (id) {
            case 24:
                Context ct = this.getContext();
                // Updating the list of an activity that is finishing is skipped, so a late
                // response has no effect once the screen is closing.
                if(ct instanceof Activity && ((Activity) ct).isFinishing()) {
                    YPLog.i("autoSuggest", "onTaskFinished() but activity is finishing. bailout");
                    return;
                }
                // Clearing first means a response that cannot be parsed leaves an empty list
                // instead of stale suggestions.
                clear();
                String response = extras.getString("response");
                ArrayList<String> stringList = new ArrayList<String>();
                try
                {
                    final JSONObject obj = new JSONObject(response);
                    // For a response such as {"suggestions":["pizza","pasta"]}, the loop adds
                    // "pizza" then "pasta" in that order.
                    JSONArray suggestions = obj.getJSONArray("suggestions");
                    if(suggestions != null) {
                        for (int i = 0; i < suggestions.length(); i++) {
                            String currentRes = suggestions.getString(i);
                            add(currentRes);
                        }
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }

                notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onTaskError(int id, Bundle extras) {
        switch (id) {
            case 24:
                Context ct = this.getContext();
                if(ct instanceof Activity && ((Activity) ct).isFinishing()) {
                    YPLog.i("autoSuggest", "onTaskFinished() but activity is finishing. bailout");
                    return;
                }
                // On a failed request, the suggestions are emptied and the list is invalidated
                // instead of merely refreshed.
                clear();
                notifyDataSetInvalidated();
                break;
        }
    }
}
