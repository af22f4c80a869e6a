package com.pelnonix.android.ypmobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.util.ParseBusinessCategories;

import java.util.ArrayList;
import java.util.List;

/**
 * CategoryAdapter. Displays a category and a category icon.
 * Also allows for quick search through a list of categories.
 *
 */
public class CategoriesAdapter extends ArrayAdapter<ParseBusinessCategories.CategoryIcon>
{
    private int m_resourceId = 0;
    private LayoutInflater m_inflater;
    private Context m_context;

    private ArrayList<ParseBusinessCategories.CategoryIcon> m_items;  // the master list of category icons
    private ArrayList<ParseBusinessCategories.CategoryIcon> m_subItems;  // the sublist of the master list used when we search for a category

    public CategoriesAdapter(Context context, int textViewResourceId, List<ParseBusinessCategories.CategoryIcon> objects)
    {
        // The superclass gets resource 0 because getView inflates m_resourceId itself.
        super(context, 0, objects);
        m_resourceId = textViewResourceId;
        m_inflater = LayoutInflater.from(context);

        m_context = context;
        // Keeps the caller's list as the master list. The caller must pass an ArrayList, or this
        // cast throws.
        m_items = (ArrayList<ParseBusinessCategories.CategoryIcon>) objects;
        // Nothing is shown until a filter publishes results; getCount returns 0 while this is
        // null.
        m_subItems = null;
    }

    static class ViewHolder
    {
        TextView text;
        ImageView icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        ViewHolder holder;

        if (view == null)
        {   // inflate the layout
            view = m_inflater.inflate(m_resourceId, null);

            holder = new ViewHolder();
            holder.text = (TextView) view.findViewById(R.id.category_name);
            holder.icon = (ImageView) view.findViewById(R.id.category_icon);
            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }

        // Rows come from the filtered sublist, not the master list.
        ParseBusinessCategories.CategoryIcon item = m_subItems.get(position);
        holder.text.setText(item.category);

        String drawable = item.icon;
        // Icons are stored as file names ending in ".png". The drawable is looked up by the bare
        // name.
        int resId = m_context.getResources().getIdentifier(drawable.replace(".png", ""), "drawable", m_context.getPackageName()); // change the icon for this drawable
        holder.icon.setImageResource(resId);

        return view;
    }

    @Override
    public int getCount()
    {
        return (m_subItems != null ? m_subItems.size() : 0);
    }

    @Override
    public ParseBusinessCategories.CategoryIcon getItem(int position)
    {
        return m_subItems.get(position);
    }

    @Override
    public Filter getFilter()
    {
        // A new filter per call, so no state is kept between filter requests.
        Filter filter = new CategoryFilter();
        return filter;
    }

    /**
     * this class allows for a quick search of the category list 
     *
     */
    private class CategoryFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            // Case-insensitive prefix match: "piz" finds "Pizza" but not "Deep Dish Pizza".
            String constraintStr = constraint.toString().toLowerCase();
            FilterResults filterResults = new FilterResults();
            filterResults.count = 0;

            // An empty constraint leaves values null and count 0, so publishResults clears the
            // list.
            if (constraintStr != null && constraintStr.length() > 0) // we have a string to search
            {
                ArrayList<ParseBusinessCategories.CategoryIcon> ciFilt = new ArrayList<ParseBusinessCategories.CategoryIcon>();

                int count = m_items.size();
                for (int i = 0; i < count; i++)
                {   // search for the string in the category list
                    ParseBusinessCategories.CategoryIcon ci = m_items.get(i);
                    if (ci.category.toLowerCase().startsWith(constraintStr)) //Compare the lower case of both category names, add it to the list if it matches (doesn't have to be full match)
                    {
                        ciFilt.add(ci);
                    }
                }
                filterResults.count = ciFilt.size();
                filterResults.values = ciFilt;
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {   // display the results
            // Runs on the UI thread. It replaces the sublist and redraws.
            m_subItems = (ArrayList<ParseBusinessCategories.CategoryIcon>) results.values;
            notifyDataSetChanged();
        }
    }
}
