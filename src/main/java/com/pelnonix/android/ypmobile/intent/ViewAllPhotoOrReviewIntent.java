/*
 * Intent for FragmentHolderActivity whose single extra, "fragmentType", selects the content.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.FragmentHolderActivity;

public final class ViewAllPhotoOrReviewIntent extends Intent {

	public ViewAllPhotoOrReviewIntent(Context context)
	{
		super(context, FragmentHolderActivity.class);
	}

	/**
	 * A boxed Boolean matches the Serializable overload of putExtra without unboxing, and null may
	 * be passed.
	 */
	public final void setData(Boolean booleanExtra) {
		putExtra("fragmentType", booleanExtra);
	}
}
