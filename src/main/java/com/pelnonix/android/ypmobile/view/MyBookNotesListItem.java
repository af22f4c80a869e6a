/*
 * Builds one swipeable list row for a business note. init inflates a front swipe layout and a
 * behind-the-row options layout into the SwipeOptionsView base. setData then fills the name,
 * address, note and timestamp text views, which it finds by id in those inflated layouts, so it
 * relies on init having run in the constructor.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessNote;
import com.pelnonix.android.ypmobile.util.UIUtil;

public class MyBookNotesListItem extends SwipeOptionsView
{
    public MyBookNotesListItem(Context context)
    {
        super(context);
        init(context);
    }

    private void init(Context context)
    {
        // Set up the swipe and options views
        View swipeView = inflate(context, R.layout.my_book_notes_list_swipe, null);
        View optionsView = inflate(context, R.layout.my_book_notes_list_options, null);
        // The opaque dark gray background fills the area behind the swipe view.
        setBackgroundColor(0xFF373737);
        setSwipeView(swipeView);
        setOptionsView(optionsView);
        // Adjust the text view margins
        ViewUtil.adjustTextViewMargins(this);
    }

    public void setData(Business business, BusinessNote note)
    {
        // Set business name
        View view;
        view = findViewById(R.id.nameTextView);
        ((TextView)view).setText(business.name);
        // Clearing the drawable when the business is not in My Book keeps an icon from an earlier
        // setData call on this same item from staying visible.
        if (!business.inMyBook) {
            ((TextView)view).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            ((TextView)view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.mybook_icon, 0, 0, 0);
        }
        // Set address
        String address = UIUtil.formatBusinessAddress(business);
        view = findViewById(R.id.addressTextView);
        ((TextView)view).setText(address);
        // Set the note
        view = findViewById(R.id.noteTextView);
        ((TextView)view).setText(note.notes);
        // Set the timestamp
        String timestamp = UIUtil.formatNotesTimestamp(note.timestamp);
        view = findViewById(R.id.timestampTextView);
        ((TextView)view).setText(timestamp);
    }
}
