/*
 * Intent for NotesActivity that carries the Business, an optional BusinessNote being edited, its
 * list position, and three mode flags.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.NotesActivity;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessNote;

public final class NotesIntent extends Intent
{
	public NotesIntent(Context context)
	{
		super(context, NotesActivity.class);
	}
	
	public final void setBusiness(Business business)
	{
		putExtra("business", business);
	}
	
	public final void setEditNote(boolean editNote)
	{
		putExtra("editNote", editNote);
	}
	
	public final void setEditing(BusinessNote editing)
	{
		putExtra("editing", editing);
	}
	
	/**
	 * Stored under "existing" and not "hasExisting", so readers must use that key.
	 */
	public final void setHasExisting(boolean hasExisting)
	{
		putExtra("existing", hasExisting);
	}
	
	/**
	 * Position of the edited note in the caller's list; an int extra is read back with a default
	 * when it is absent.
	 */
	public final void setItemPosition(int itemPosition)
	{
		putExtra("itemPosition", itemPosition);
	}

	public final void setAddNew(boolean addNew)
	{
		putExtra("addNew", addNew);
	}
}
