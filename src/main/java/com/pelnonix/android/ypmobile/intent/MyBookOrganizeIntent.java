/*
 * Explicit intent that starts MyBookOrganizeActivity; its three setters store a Business under
 * "business", a page name under "admsPageName" and a boolean under "selectPrimary".
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.mystuff.mybook.MyBookOrganizeActivity;

public class MyBookOrganizeIntent extends Intent {
	public MyBookOrganizeIntent(Context context) {
		super(context, MyBookOrganizeActivity.class);
	}
	
	public void setBusiness(Business business) {
		putExtra("business", business);
	}
	
	public void setADMSPageName(String pageName) {
		putExtra("admsPageName", pageName);
	}

	/**
	 * Despite its verb name, this only records the flag as an extra.
	 */
	public void selectPrimary(boolean selectPrimary) {
		putExtra("selectPrimary", selectPrimary);
	}
}
