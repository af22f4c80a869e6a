package com.pelnonix.android.ypmobile.filters;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.fragments.YPFragment;
import com.pelnonix.android.ypmobile.intent.SRPIntent;

/**
 * The restaurant wizard's "menu items" tab: the popular dishes, each starting a menu search near
 * the session's location (the result goes back to the wizard under request code 0, as the
 * restaurants tab's searches do).
 */
public class MenuItemsFilterFragment extends YPFragment implements AdapterView.OnItemClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView menuList = new ListView(inflater.getContext());
		menuList.setId(R.id.restaurant_menu_list_view);
		menuList.setAdapter(new ArrayAdapter<String>(inflater.getContext(), R.layout.restaurant_menusearch_item,
				R.id.restaurant_heading_name, getResources().getStringArray(R.array.restaurant_menu_list)));
		menuList.setOnItemClickListener(this);
		return menuList;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String item = (String) parent.getItemAtPosition(position);
		SRPIntent intent = new SRPIntent(getActivity());
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.setMenuSearch(item);
		intent.setBackEnabled(true);
		Data.srpSession().setLastSearchTerm(item);
		getActivity().startActivityForResult(intent, 0);
	}
}
