package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.ActivityResultTask;
import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.intent.CouponMipCustomActionsIntent;

/**
 * A task to get a result from the user entering information in the Coupons InApp custom actions form.
 */
public class CouponMipCustomActionsTask extends Task<Integer>
{
	private ActivityResultTask m_art;
	
	/**
	 * The Constructor.
	 * 
	 * @param context the context.
	 */
	public CouponMipCustomActionsTask(Context context)
	{
		CouponMipCustomActionsIntent intent = new CouponMipCustomActionsIntent(context);
		m_art = new ActivityResultTask(context);
		m_art.setIntent(intent);
	}
	
	@Override
	public Integer execute() throws Exception
	{
		// Stays null when the activity result task throws or returns no data intent, because every
		// exception is swallowed. A missing "result" extra gives 0.
		Integer result = null;
		try
		{
			ActivityResultTask.ActivityResult ar = m_art.execute();			
			result = ar.data.getIntExtra("result", 0);	
		}
		catch (Exception e)
		{
		}
		
		return result;	
	}	
}
