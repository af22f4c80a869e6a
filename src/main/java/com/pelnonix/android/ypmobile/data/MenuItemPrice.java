package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.util.JSONUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses one price row of a menu item from JSON and forces a leading dollar sign onto the amount.
 * parseArray turns a JSON array into these rows for MenuItem. Each row is stored as a keyed
 * DataBlobStream blob and can be rebuilt from a Parcel.
 */
public class MenuItemPrice extends DataBlob {

	public String title;
	public String unit;
	public String amount;
	public int orderNum;

	public static MenuItemPrice parse(JSONObject jsonObject) {

		MenuItemPrice menuItemPrice = new MenuItemPrice();

		menuItemPrice.title = JSONUtil.optString(jsonObject, "title");
		// unit takes the JSON desc key and amount takes the price key, so the field names differ
		// from the JSON keys.
		menuItemPrice.unit = JSONUtil.optString(jsonObject, "desc");
		menuItemPrice.amount = JSONUtil.optString(jsonObject, "price");
		// Check if the price is actually provided before we try adding a $
		// symbol to it.
		if (menuItemPrice.amount !=  null && menuItemPrice.amount.length() > 0) {
			// The menu price needs to have a $ in the beginning of it.
			if (menuItemPrice.amount.charAt(0) != '$') {
				// For example 4.50 becomes $4.50, while $4.50 is left alone. A null or empty
				// amount skips this step and stays as it was.
				menuItemPrice.amount = "$" + menuItemPrice.amount;
			}
		}
		menuItemPrice.orderNum = jsonObject.optInt("orderNum");

		return menuItemPrice;
	}

	public static MenuItemPrice[] parseArray(JSONArray jsonArray) {

		// Sized to the JSON length, which is the largest possible result.
		ArrayList<MenuItemPrice> menuItemPriceArrayList = new ArrayList<MenuItemPrice>(
				jsonArray.length());
		for (int i = 0; i < jsonArray.length(); i++) {

			JSONObject jsonObject = jsonArray.optJSONObject(i);
			// Entries that are not JSON objects are skipped, so an array holding one string and
			// one object yields one price.
			if (jsonObject != null) {
				MenuItemPrice toAdd  = parse(jsonObject);
				menuItemPriceArrayList.add(toAdd);
			}
		}

		MenuItemPrice[] menuItemPrices = null;

		// An input with no object entries, including an empty array, returns null instead of a
		// zero-length array, so callers must check for null.
		if (menuItemPriceArrayList.size() > 0) {
			menuItemPrices = menuItemPriceArrayList
					.toArray(new MenuItemPrice[menuItemPriceArrayList
							.size()]);
		}

		return menuItemPrices;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelnonix.android.data.DataBlob#marshall()
	 */
	@Override
	public byte[] marshall() {
		DataBlobStream stream = new DataBlobStream();

		stream.write("title", title);
		stream.write("unit", unit);
		stream.write("amount", amount);
		stream.write("orderNum", orderNum);

		return stream.marshall();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelnonix.android.data.DataBlob#unmarshall(byte[])
	 */
	@Override
	public void unmarshall(byte[] blob) {
		DataBlobStream stream = new DataBlobStream(blob);

		title = stream.readString("title");
		unit = stream.readString("unit");
		amount = stream.readString("amount");
		orderNum = stream.readInt("orderNum");

	}

	/**
	 * The {@link Parcelable.Creator} for retrieving instances from
	 * {@link Parcel} objects
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
		public MenuItemPrice createFromParcel(Parcel source) {
			// An empty instance is filled by the inherited readFromParcel.
			MenuItemPrice obj = new MenuItemPrice();
			obj.readFromParcel(source);
			return obj;
		}

		@Override
		public MenuItemPrice[] newArray(int size) {
			return new MenuItemPrice[size];
		}
	};
}
