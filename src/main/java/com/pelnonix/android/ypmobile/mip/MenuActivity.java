/*
 * Shows a business's menu as one flat list: top-level items under a header, then each non-empty
 * section as a header followed by its items, then one attribution row. onCreate reads the business
 * from the intent and finishes with RESULT_CANCELED when there is no menu. Otherwise it picks the
 * analytics page name, binds the adapter, shows bottom action buttons for the enabled features,
 * and logs an impression. The adapter's getCount, getItemViewType and getView each walk the same
 * position layout independently, so a change to one must be mirrored in the others. Taps on action
 * buttons or on the attribution logo or text open a web view.
 */
package com.pelnonix.android.ypmobile.mip;

import android.database.DataSetObserver;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelnonix.android.net.VolleyRequestQueue;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPMenuActivity;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.MenuItem;
import com.pelnonix.android.ypmobile.data.MenuItemPrice;
import com.pelnonix.android.ypmobile.data.MenuSection;
import com.pelnonix.android.ypmobile.data.YPUserAction;
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen;
import com.pelnonix.android.ypmobile.intent.WebViewIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.util.LogUtil;
import com.pelnonix.android.ypmobile.util.UIUtil;

public class MenuActivity extends YPMenuActivity implements View.OnClickListener
{
	/**
	 * Shared Volley image loader, used only to load the attribution logo.
	 */
	private ImageLoader mNetworkImageLoader;
	private Business m_business;
	private ListView m_listView;
	private MenuListAdapter m_listAdapter;
	/**
	 * The single observer the ListView registers through the adapter; notifyListChanged and
	 * notifyListInvalidated forward to it and do nothing while it is null.
	 */
	private DataSetObserver m_listObserver;
	/**
	 * Page name sent with every analytics call; the default is kept unless onCreate finds services
	 * or products.
	 */
	private String m_pageName = "MIP_menu";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Obtain a NetworkImageLoader from the Volley singleton.
		this.mNetworkImageLoader = VolleyRequestQueue.getInstance(this).getImageLoader();

		// There is no null check on the extra, so the caller must always supply the business
		// parcelable.
		m_business = getIntent().getParcelableExtra("business");
		// finish() does not return from onCreate, so the else branch is what keeps the layout and
		// adapter from being set up for a business without a menu.
		if ((m_business.hasMenu == false) || (m_business.menu == null))
		{
			setResult(RESULT_CANCELED);
			finish();
		}
		else
		{
			// Set ADMS page name
			if (UIUtil.hasServices(m_business))
			{
				// Services are checked before products, so a business with both gets the service
				// page name.
				m_pageName = "MIP_service_menu";
			}
			else if (UIUtil.hasProducts(m_business))
			{
				m_pageName = "MIP_product_menu";
			}

			// Set content view and configure the view
			setContentView(R.layout.mip_menu_view);
			m_listAdapter = new MenuListAdapter();
			m_listView = (ListView) findViewById(R.id.list_view_menu);
			m_listView.setAdapter(m_listAdapter);

			// setup bottom toolbar
			if ((m_business.features != null) && (m_business.features.actions.reservations || m_business.features.actions.orderOnline ||
					m_business.features
					.actions.hasScheduling))
			{
				// The bar is shown when at least one of the three actions is enabled. Each
				// action's layout is made visible and wired to onClick only when its own flag is
				// true.
				findViewById(R.id.menu_bottom_action_bar_layout).setVisibility(View.VISIBLE);
				if (m_business.features.actions.reservations)
				{
					View reservationLayout = findViewById(R.id.menu_reservation_layout);
					reservationLayout.setVisibility(View.VISIBLE);
					reservationLayout.setOnClickListener(this);
				}

				if (m_business.features.actions.orderOnline)
				{
					View orderOnlineLayout = findViewById(R.id.menu_order_online_layout);
					orderOnlineLayout.setVisibility(View.VISIBLE);
					orderOnlineLayout.setOnClickListener(this);
				}

				if (m_business.features.actions.hasScheduling)
				{
					View schedulingLayout = findViewById(R.id.menu_scheduling_layout);
					schedulingLayout.setVisibility(View.VISIBLE);
					schedulingLayout.setOnClickListener(this);
				}
			}

			// setAdapter has already registered the ListView's observer, so these calls reach it,
			// first reporting a change and then an invalidation.
			notifyListChanged();
			notifyListInvalidated();

			// Log ADMS/YPCST data
			if (savedInstanceState == null)
			{
				logMenuImpression();
			}

		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		Toolbar actionBarToolbar = getActionBarToolbar();

		// The title is reapplied on every resume; a non-null menuCategory then replaces the
		// default screen title.
		actionBarToolbar.setTitle(getString(R.string.menu_screen_title));
		actionBarToolbar.setTag(R.id.log_toolbar_screen_view_key, ToolbarLogScreen.MIP_BUSINESS_MENU);
		enableToolbarBackButton();

		if (m_business.menuCategory != null)
		{
			actionBarToolbar.setTitle(m_business.menuCategory);
		}
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		// Only the reservation branch records a user action. Scheduling does no click logging at
		// all.
		case R.id.menu_reservation_layout:
		{
			logBookTableClick();

			WebViewIntent intent = new WebViewIntent(this);
			intent.setTitle("Book a Table");
			intent.setUrl(m_business.features.actions.reservationURL);
			startActivity(intent);

			// mark the "reservation" activity updated
			Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionBookedTable, true, false);
			break;
		}
		case R.id.menu_order_online_layout:
		{
			logOrderOnlineClick();

			WebViewIntent intent = new WebViewIntent(this);
			intent.setTitle("Order Online");
			intent.setUrl(m_business.features.actions.orderOnlineURL);
			startActivity(intent);
			break;
		}
		case R.id.menu_scheduling_layout:
		{

			WebViewIntent intent = new WebViewIntent(this);
			intent.setTitle(getString(R.string.schedule_action_title));
			intent.setUrl(m_business.features.actions.schedulingURL);
			startActivity(intent);
			break;
		}
		// The attribution row's logo and its text both route here; populateAttribution attaches
		// the listener only when landingUrl is non-empty.
		case R.id.menu_provider:
		case R.id.menu_provider_text:
		{
			onClickProvider();
			break;
		}
		}
	}

	private void onClickProvider()
	{
		WebViewIntent intent = new WebViewIntent(this);
		intent.setTitle("Menu Attribution");
		intent.setUrl(m_business.menuAttribution.landingUrl);
		startActivity(intent);
	}

	private void notifyListChanged()
	{
		if (m_listObserver != null)
		{
			m_listObserver.onChanged();
		}
	}

	private void notifyListInvalidated()
	{
		if (m_listObserver != null)
		{
			m_listObserver.onInvalidated();
		}
	}

	/**
	 * The same link code goes to ADMS as prop6/eVar6 and to YPCST as linkType. The current page
	 * name goes to prop8/eVar8, and the events string comes from the business.
	 */
	private void logBookTableClick()
	{
		// log ADMS with COMPLETE list of properties (this is for complete structure)
		Bundle params = new Bundle();

		params.putString("prop6", "84");
		params.putString("eVar6", "84");
		params.putString("prop8", m_pageName);
		params.putString("eVar8", m_pageName);

		// Set Events
		String events = LogUtil.getClickEvents(m_business);
		params.putString("events", events);

		Log.admsClick(this, params);

		// log YPCST for MIP events
		Bundle ypcstParams = new Bundle();
		ypcstParams.putString("linkType", "84");
		ypcstParams.putParcelable("business", m_business);

		Log.ypcstClick(this, ypcstParams);
	}

	/**
	 * Same structure as logBookTableClick, with the order-online link code instead.
	 */
	private void logOrderOnlineClick()
	{
		// log ADMS with COMPLETE list of properties (this is for complete structure)
		Bundle params = new Bundle();

		params.putString("prop6", "523");
		params.putString("eVar6", "523");
		params.putString("prop8", m_pageName);
		params.putString("eVar8", m_pageName);

		// Set Events
		String events = LogUtil.getClickEvents(m_business);
		params.putString("events", events);

		Log.admsClick(this, params);

		// log YPCST for MIP events
		Bundle ypcstParams = new Bundle();
		ypcstParams.putString("linkType", "523");
		ypcstParams.putParcelable("business", m_business);

		Log.ypcstClick(this, ypcstParams);

	}

	/**
	 * Builds two parallel comma-joined feature lists, one for ADMS and one for YPCST. With both
	 * reservations and online ordering enabled, adms becomes "reservation,<order tag>" and ypcst
	 * becomes "booktable,<order tag>".
	 */
	private void logMenuImpression()
	{
		//Log ADMS page view
		StringBuilder adms = new StringBuilder();
		StringBuilder ypcst = new StringBuilder();

		if ((m_business.features != null) && m_business.features.actions.reservations)
		{
			adms.append("reservation");
			ypcst.append("booktable");
		}
		if ((m_business.features != null) && m_business.features.actions.orderOnline)
		{
			// The comma check uses only adms, which is safe because both builders are appended in
			// lockstep and are always empty or non-empty together.
			if (adms.length() > 0)
			{
				adms.append(",");
				ypcst.append(",");
			}
			adms.append("grubhub");
			ypcst.append("grub_hub");
		}

		Bundle ymb = new Bundle();
		ymb.putString("pageName", m_pageName);
		// prop60 is left out entirely when neither feature is enabled, rather than sent empty.
		if (adms.length() > 0)
		{
			ymb.putString("prop60", adms.toString());
		}
		Log.admsPageView(this, ymb);

		Bundle ymb2 = new Bundle();
		if (ypcst.length() > 0)
		{
			ymb2.putString("pf", ypcst.toString());
		}

		// menu attribution data
		ymb2.putParcelable("menu", m_business.menuAttribution);

		// impression ID
		ymb2.putString("iid", m_business.impression.impressionId);

		ymb2.putString("t", "menu");

		// The menu parcelable is added even when attribution is null; only itid and cp depend on
		// it being present.
		if (m_business.menuAttribution != null)
		{
			ymb2.putString("itid", m_business.menuAttribution.referenceId);
			ymb2.putString("cp",m_business.menuAttribution.sourceCode);
		}


		//Log the impression in YPCST
		Log.ypcstImpression(this, ymb2);
	}

	/**
	 * Row layout, for example: items of length 2 and sections with 3, 0 and 1 items give 3 + 4 + 0
	 * + 2 + 1 = 10 rows. Position 0 is the header, 1–2 are items, 3 is a section header, 4–6 are
	 * its items, 7–8 are the third section, and 9 is attribution.
	 */
	private class MenuListAdapter implements ListAdapter
	{
		@Override
		public boolean areAllItemsEnabled()
		{
			// Returning false tells the ListView to ask isEnabled per row, since the attribution
			// row is disabled.
			return false;
		}

		@Override
		public int getCount()
		{
			int count = 0;

			// The top-level header row exists only when there is at least one top-level item.
			if ((m_business.menu.items != null) && (m_business.menu.items.length > 0))
			{
				// Add an item for the top level header and each
				// sub item on the first level
				count += 1 + m_business.menu.items.length;
			}

			if ((m_business.menu.sections != null) && (m_business.menu.sections.length > 0))
			{
				// Add an item for each header in the sections
				// and an item for each sub item in each section
				for (int i = 0; i < m_business.menu.sections.length; i++)
				{
					MenuSection section = m_business.menu.sections[i];
					// A section with no items adds no rows, not even a header. section.items is
					// read without a null check.
					if (section.items.length > 0)
					{
						count += 1 + section.items.length;
					}
				}
			}

			// Add an item for the attribution
			count++;

			return count;
		}

		@Override
		public Object getItem(int index)
		{
			// No item objects are exposed; getView reads m_business directly for each position.
			return null;

		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public int getItemViewType(int position)
		{
			// These three values must agree with getViewTypeCount returning 3 and with isEnabled
			// comparing against the literal 2.
			final int MENU_HEADER_ITEM_VIEW = 0;
			final int MENU_ITEM_VIEW = 1;
			final int MENU_ATTR_ITEM_VIEW = 2;

			int relativePos = position;
			if ((m_business.menu.items != null) && (m_business.menu.items.length > 0))
			{
				// The top level header and each sub item on the first level
				if (relativePos < 1 + m_business.menu.items.length)
				{
					if (position == 0)
					{
						return MENU_HEADER_ITEM_VIEW;
					}
					return MENU_ITEM_VIEW;
				}
				// Converts position into an offset within the sections; getView applies the same
				// subtraction.
				relativePos -= 1 + m_business.menu.items.length;
			}

			if ((m_business.menu.sections != null) && (m_business.menu.sections.length > 0))
			{
				// A header for each section followed by its sub items
				for (int i = 0; i < m_business.menu.sections.length; i++)
				{
					MenuSection section = m_business.menu.sections[i];
					if (section.items.length > 0)
					{
						if (relativePos < 1 + section.items.length)
						{
							if (relativePos == 0)
							{
								return MENU_HEADER_ITEM_VIEW;
							}
							return MENU_ITEM_VIEW;
						}
						relativePos -= 1 + section.items.length;
					}
				}
			}

			// Any position past the last section row falls through to the attribution row.
			return MENU_ATTR_ITEM_VIEW;
		}

		@Override
		public int getViewTypeCount()
		{
			return 3;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public boolean isEmpty()
		{
			return (getCount() == 0);
		}

		@Override
		public boolean isEnabled(int position)
		{
			// Header and item rows report enabled; only the attribution row does not.
			return (getItemViewType(position) != 2);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer)
		{
			// Only one observer is kept: registering replaces it, and unregistering clears it
			// whatever argument is passed.
			m_listObserver = observer;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer)
		{
			m_listObserver = null;
		}

		private View populateMenuHeaderItem(View convertView, String title)
		{
			View view = convertView;

			// A recycled view is reused only if it is a LinearLayout that contains this layout's
			// title id; anything else is replaced by a fresh inflate with no parent.
			if ((view == null) || !(view instanceof LinearLayout) || (view.findViewById(R.id.menu_item_header_title) == null))
			{
				view = LayoutInflater.from(MenuActivity.this).inflate(R.layout.mip_menu_header_item, null);
			}

			TextView textService = (TextView) view.findViewById(R.id.menu_item_header_title);
			textService.setText(title);

			return view;
		}

		private View populateMenuListItem(View convertView, MenuItem item)
		{
			boolean hasTitle = false;
			View view = convertView;

			if ((view == null) || !(view instanceof LinearLayout) || (view.findViewById(R.id.menu_item_title) == null))
			{
				view = LayoutInflater.from(MenuActivity.this).inflate(R.layout.mip_menu_list_item, null);
			}

			// set visibility based on if there's content to display
			view.findViewById(R.id.menu_item_title_line).setVisibility(View.GONE);

			TextView titleText = (TextView) view.findViewById(R.id.menu_item_title);
			if ((item.title != null) && (item.title.length() > 0))
			{
				titleText.setText(item.title);
				titleText.setVisibility(View.VISIBLE);
				hasTitle = true;
			}
			else
			{
				titleText.setVisibility(View.GONE);
			}

			TextView priceText = (TextView) view.findViewById(R.id.menu_item_price);
			// Hidden first, then set from the first price with a non-empty amount. With amounts
			// ["", "5.00"], "5.00" is shown; if none qualify, the price stays hidden.
			priceText.setVisibility(View.GONE);
			if ((item.prices != null) && (item.prices.length > 0))
			{
				for (MenuItemPrice price: item.prices)
				{
					if ((price.amount != null) && (price.amount.length() > 0))
					{
						priceText.setText(price.amount);
						priceText.setVisibility(View.VISIBLE);
						break;
					}
				}
			}

			// The priceText variable is reused here for the description view.
			priceText = (TextView) view.findViewById(R.id.menu_item_disc);
			if ((item.desc != null) && (item.desc.length() > 0))
			{
				if (hasTitle)
				{
					view.findViewById(R.id.menu_item_title_line).setVisibility(View.VISIBLE);
				}

				priceText.setText(item.desc);
				priceText.setVisibility(View.VISIBLE);
			}
			else
			{
				priceText.setVisibility(View.GONE);
			}

			return view;
		}

		private View populateAttribution(View convertView)
		{
			View view = convertView;

			if ((view == null) || !(view instanceof LinearLayout) || (view.findViewById(R.id.menu_provider) == null))
			{
				view = LayoutInflater.from(MenuActivity.this).inflate(R.layout.mip_menu_attribution_item, null);
			}

			if (m_business.menuAttribution != null)
			{
				NetworkImageView logo = (NetworkImageView) view.findViewById(R.id.menu_provider);
				TextView logoText = (TextView) view.findViewById(R.id.menu_provider_text);
				// A logo takes precedence over attribution text. When there is a logo, the heading
				// reads the category, or the default menu title, followed by " Provided By".
				if ((m_business.menuAttribution.logo != null) && (m_business.menuAttribution.logo.length() > 0))
				{
					TextView titleText = (TextView) view.findViewById(R.id.menu_provider_title);
					titleText.setText((m_business.menuCategory != null ? m_business.menuCategory : getString(R.string.menu_screen_title)) + " Provided By");

					logo.setImageUrl(m_business.menuAttribution.logo, mNetworkImageLoader);
					logo.setVisibility(View.VISIBLE);
					// The logo is made clickable only when there is a landing URL, because
					// onClickProvider opens that URL.
					if (m_business.menuAttribution.landingUrl != null && m_business.menuAttribution.landingUrl.length() > 0)
					{
						logo.setOnClickListener(MenuActivity.this);
					}
					logoText.setVisibility(View.GONE);
				}
				else if (((m_business.menuAttribution.text != null) && (m_business.menuAttribution.text.length() > 0)))
				{
					logoText.setText(m_business.menuAttribution.text);

					logoText.setVisibility(View.VISIBLE);
					if (m_business.menuAttribution.landingUrl != null && m_business.menuAttribution.landingUrl.length() > 0)
					{
						logoText.setOnClickListener(MenuActivity.this);
					}
					logo.setVisibility(View.GONE);
				}
				else
				{
					logo.setVisibility(View.GONE);
					logoText.setVisibility(View.GONE);
				}

				TextView disc = (TextView) view.findViewById(R.id.menu_disclaimer);
				if ((m_business.menuAttribution.disclaimer != null) && (m_business.menuAttribution.disclaimer.length() > 0))
				{
					// The whole string is parsed by Html.fromHtml, so the disclaimer's own text is
					// rendered as HTML as well as the bold prefix.
					String html = "<b>Disclaimer:</b> " + m_business.menuAttribution.disclaimer;
					disc.setText(Html.fromHtml(html));
					disc.setVisibility(View.VISIBLE);
				}
				else
				{
					disc.setVisibility(View.GONE);
				}
			}
			else
			{
				// Without attribution data the row is hidden, but it still takes up the final list
				// position that getCount reserves for it.
				view.setVisibility(View.GONE);
			}

			return view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// This traversal mirrors getItemViewType. position is rewritten in place to an offset
			// within each later block.
			if ((m_business.menu.items != null) && (m_business.menu.items.length > 0))
			{
				// The top level header and each sub item on the first level
				if (position < 1 + m_business.menu.items.length)
				{
					if (position == 0)
					{
						// When the menu has no title, the header falls back to "Menu".
						if (m_business.menu.title != null)
						{
							return populateMenuHeaderItem(convertView, m_business.menu.title);
						}
						else
						{
							return populateMenuHeaderItem(convertView, "Menu");
						}
					}
					else
					{
						return populateMenuListItem(convertView, m_business.menu.items[position - 1]);
					}
				}
				position -= (1 + m_business.menu.items.length);
			}

			if ((m_business.menu.sections != null) && (m_business.menu.sections.length > 0))
			{
				// A header for each section followed by its sub items
				for (int i = 0; i < m_business.menu.sections.length; i++)
				{
					MenuSection section = m_business.menu.sections[i];
					if (section.items.length > 0)
					{
						// Within a section, offset 0 is its header and offset k maps to
						// section.items[k - 1].
						if (position < (1 + section.items.length))
						{
							if (position == 0)
							{
								return populateMenuHeaderItem(convertView, section.title);
							}
							else
							{
								return populateMenuListItem(convertView, section.items[position - 1]);
							}
						}
						position -= (1 + section.items.length);
					}
				}
			}

			// The last row holds the attribution
			return populateAttribution(convertView);
		}
	}
}
