/*
 * A session with no stored data whose only job is to broadcast a menu toggle to session listeners.
 */
package com.pelnonix.android.ypmobile.data.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.ypmobile.data.Session;

public class MenuSession extends Session
{
	public static String TOGGLE_MENU_STATE = "toggle_menu_state";
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() 
	{
		public MenuSession createFromParcel(Parcel source)
		{
			MenuSession session = new MenuSession();
			session.readFromParcel(source);
			return session;
		}
		public MenuSession[] newArray(int size)
		{
			return new MenuSession[size];
		}
	};
	
	public void changeMenuState()
	{
		// Listeners recognise the toggle by comparing the event key with TOGGLE_MENU_STATE.
		fireSessionChange(TOGGLE_MENU_STATE);
	}
	
	/**
	 * Nothing is persisted, so marshall returns an empty stream and unmarshall ignores its input.
	 */
	public byte[] marshall()
	{
		DataBlobStream out = new DataBlobStream();
		return out.marshall();
	}
	
	public void unmarshall(byte[] data)
	{
	}
}
