/*
 * Lets the user choose whether MyBook items are sorted by name or by date, and stores the choice
 * in the MyBook session. The radio group's checked id is tracked in a field that survives
 * recreation. Saving writes the new sort to the session only if it differs from the current one
 * and returns it as a result extra. Cancel closes without setting a result.
 */
package com.pelnonix.android.ypmobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Checkable;
import android.widget.RadioGroup;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.log.LogClickListener;

/**
 * Shows a set of options for sorting my book items.
 */
public class MyBookFilterActivity
	extends YPActivity
	implements
		View.OnClickListener, RadioGroup.OnCheckedChangeListener
{
	/**
	 * Id of the checked sort radio button. It is updated through onCheckedChangedSort, and
	 * onSaveInstanceState keeps it across recreation.
	 */
	private int m_sortCheckedId;
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		setContentView(R.layout.activity_mybook_filter);
		
		View view = getWindow().getDecorView();
		ViewUtil.addOnClickListeners(view, LogClickListener.get(this));
		ViewUtil.adjustTextViewMargins(view);
		
		// Setup UI.
		setupSortOptions(icicle);
	}
		
	private void setupSortOptions(Bundle icicle)
	{
		int checkedId;
		
		if (icicle != null)
		{
			// A restored bundle wins over the session, so an unsaved choice survives rotation.
			checkedId = icicle.getInt("sortCheckedId");
		}
		else
		{
			String sort = Data.myBookSession().getSort();
			// A missing sort counts as "name"; any value other than "name" selects the date
			// button.
			checkedId = (sort == null || "name".equals(sort))
				? R.id.mybook_filter_sortby_name
				: R.id.mybook_filter_sortby_date;
		}
		
		RadioGroup group = (RadioGroup)findViewById(R.id.mybook_filter_sortby_group);
		group.setOnCheckedChangeListener(LogClickListener.get(this));
		group.check(checkedId);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putInt("sortCheckedId", m_sortCheckedId);
	}
	
	private void saveChanges()
	{
		Intent data = new Intent();
		// A null stored sort is treated as "name", so picking name then is not counted as a
		// change.
		String oldSort = Data.myBookSession().getSort();
		if (oldSort == null)
			oldSort = "name";
		String newSort = (m_sortCheckedId == R.id.mybook_filter_sortby_date)
			? "date"
			: "name";
		
		if (!newSort.equals(oldSort))
		{
			Data.myBookSession().setSort(newSort);
			data.putExtra("sort", newSort);
		}
		
		// RESULT_OK is set even when nothing changed; the "sort" extra is present only on a real
		// change.
		setResult(RESULT_OK, data);
	}
	
	//
	// OnClickListener
	//
	
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.mybook_filter_cancel:
				onClickCancel(view);
				break;
			case R.id.mybook_filter_save:
				onClickSave(view);
				break;
		}
	}
	
	private void onClickCancel(View view)
	{
		finish();
	}
	
	private void onClickSave(View view)
	{
		saveChanges();
		finish();
	}
	
	//
	// OnCheckedChangeListener
	//
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		Checkable button = (Checkable)group.findViewById(checkedId);
		
		// Only a button that is now checked is acted on, and only for the sort group.
		if (button.isChecked()) switch (group.getId())
		{
			case R.id.mybook_filter_sortby_group:
				onCheckedChangedSort(group, checkedId);
				break;
		}
	}
	
	public void onCheckedChangedSort(RadioGroup group, int checkedId)
	{
		if (checkedId != m_sortCheckedId)
			m_sortCheckedId = checkedId;
	}
}
