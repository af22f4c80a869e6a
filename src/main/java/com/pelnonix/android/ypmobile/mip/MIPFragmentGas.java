/*
 * Shows a gas station page: the JSON from the "data" argument fills the card, and each entry of
 * its "gradeList" array adds one row made by ListItemFactory to a vertical list. Everything is
 * built once per view creation from m_data, with no background loading.
 */
package com.pelnonix.android.ypmobile.mip;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.mip.ui.ListItemFactory;
import com.pelnonix.android.ypmobile.mip.ui.MIPCardGas;

import org.json.JSONArray;
import org.json.JSONObject;

public class MIPFragmentGas extends Fragment
{
	private JSONObject m_data;
	
	// PRAGMA: Life Cycle
	public void onCreate(Bundle state)
	{
        super.onCreate(state);
		
		try
		{
			// If the argument is missing or malformed, m_data stays null and the view is returned
			// with neither card nor list filled.
			String data = getArguments().getString("data");
			m_data = new JSONObject(data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.mip_gas, container, false);
		View card = view.findViewById(R.id.mip_gas_card);
		View list = view.findViewById(R.id.mip_gas_list);
		
		if (m_data != null)
		{
			setupCard(card, m_data);
			setupList(list, m_data);
		}
		
		return view;
    }
	
	private void setupCard(View v, JSONObject data)
	{
		MIPCardGas card = (MIPCardGas)v;
		card.update(data);
	}
	
	private void setupList(View v, JSONObject data)
	{
		LinearLayout list = (LinearLayout)v;
		
		JSONArray gradeList = data.optJSONArray("gradeList");
		// Without "gradeList" the list stays empty. Entries that are not JSON objects are skipped,
		// so the row count can be lower than the array length.
		if (gradeList != null)
		{
			int len = gradeList.length();
			for (int i = 0; i < len; i++)
			{
				JSONObject gas = gradeList.optJSONObject(i);
				if (gas == null)
					continue;
				
				View item = ListItemFactory.createGasItem(getActivity(), gas);
				list.addView(item);
			}
		}
	}
}
