/*
 * Builds the share and item-action UI for business and coupon listings, and turns a chosen share
 * channel into an outgoing intent. The share dialog and the context menu both label each choice
 * with a channel constant. The caller's listener or menu handler passes that constant to
 * onSharedMenuSelected or shareCoupon, which format a message for the channel and hand it to the
 * private Twitter, Facebook, email or SMS helpers. Each helper starts an activity and then sends
 * analytics key/value pairs; business shares also report an ad click through the supplied YPCST.
 * The popup builders return non-focusable PopupWindows whose buttons carry the listing as their
 * tag, for the caller's listener.
 */
package com.pelnonix.android.ypmobile.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.pelnonix.android.ypmobile.FacebookPost;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.instant_rating.InstantRatingBar;
import com.pelnonix.android.ypmobile.tracking.SyndicationResponse;
import com.pelnonix.android.ypmobile.util.ContactAccessorSdk3_4;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.net.URLEncoder;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonShareSupport {
	/**
	 * Set through setYPCST; onSharedMenuSelected takes its own ypcst parameter, which hides this
	 * field inside that method.
	 */
	private static YPCST ypcst;
	/**
	 * Channel ids serve both as dialog button tags and as context-menu item ids, so either path
	 * reaches the same switch in onSharedMenuSelected.
	 */
	private static final int FACEBOOK = 2;
	private static final int EMAIL = 3;
	private static final int TEXT = 4;

	public static final int TWITTER = 1;

	public static final int SHARE_MENU = 1;
	public static final int ITEM_MENU = 2;

	private static long m_counter = 0;
	private static long m_timestamp = 0;

	/**
	 * Each button's tag holds its channel id as an Integer, so the caller's listener reads
	 * v.getTag() to learn which channel was picked. The DialogCloseListener wrapper dismisses the
	 * dialog before the caller's listener runs.
	 */
	public static void showCommonShareMenu(Context context, OnClickListener listener) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.commonsharedialog);
		OnClickListener dialogListener = new DialogCloseListener(dialog, listener);

		View view = dialog.findViewById(R.id.sharebutton_facebook);
		view.setTag(FACEBOOK);
		view.setOnClickListener(dialogListener);

		view = dialog.findViewById(R.id.sharebutton_twitter);
		view.setTag(TWITTER);
		view.setOnClickListener(dialogListener);

		view = dialog.findViewById(R.id.sharebutton_email);
		view.setTag(EMAIL);
		view.setOnClickListener(dialogListener);

		view = dialog.findViewById(R.id.sharebutton_text);
		view.setTag(TEXT);
		view.setOnClickListener(dialogListener);

		// Widens the dialog to the full screen width; the height follows the content.
		dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		dialog.show();
	}

	public static void setYPCST(YPCST y) {
		ypcst = y;
	}

	/**
	 * All four items share group 1 and order 0, and their item ids are the channel constants, so
	 * onSharedMenuSelected(MenuItem, ...) can switch on getItemId() directly.
	 */
	public static void createCommonShareMenu(ContextMenu menu) {

		int groupId = 1;
		int itemId = 0;

		menu.add(groupId, EMAIL, itemId, "Share via Email");
		menu.add(groupId, TEXT, itemId, "Share via Text");
		menu.add(groupId, FACEBOOK, itemId, "Post to Facebook Wall");
		menu.add(groupId, TWITTER, itemId, "Share via Twitter");

	}

	public static void onSharedMenuSelected(MenuItem item, SyncDataDetails data, Activity app, YPCST ypcst) {
		onSharedMenuSelected(item.getItemId(), data, app, ypcst);
	}

	public static void onSharedMenuSelected(int item, SyncDataDetails data, Activity app, YPCST ypcst) {

		// Sets this flag on every call, even when the item id matches no channel.
		RecordKeeper.getInstance().store("rate_me_positive_flag", true);

		// Pull whatever else we might need out of the current BusinessDetails

		String name = data.getName();
		String city = data.getCity();
		String state = data.getState();
		String zip = data.getZip();
		// The short website is preferred everywhere below; null becomes "" so the length checks
		// cannot throw.
		String web = data.getShortWebsite();
		if (web == null) {
			web = "";
		} else {
			web = web.trim();
		}
		String address = "";
		String street_address = data.getAddress();
		String phone = data.getPhone();
		BusinessDetails bData = null;
		if (data instanceof BusinessDetails) {
			bData = (BusinessDetails) data;
		}

		// block for YPCST
		String clickId = null;

		// Only the branches that finish their share set clickId; unknown ids and a Facebook call
		// that throws leave it null, which skips the ad-click report.
		switch (item) {
		case FACEBOOK:
			try {
				// Falls back to the full website when no short one exists.
				postToFacebook(app, "Post this business on your wall", name, !web.isEmpty() ? web : data.getWebsite(),
						"{*actor*} discovered " + name + " using the " + "YPmobile for Android app.");
				clickId = "1244";
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case TWITTER:
			String twitter_message = "";

			// Twitter text drops the whole address when name, address and tail together exceed 140
			// characters. For example, a 13-char "Joe's Pizza, ", a 40-char address and a 30-char
			// tail make 83, so the address is kept.
			name += ", ";
			if (street_address.length() > 0) {
				address += street_address + ", ";
			}
			if (city.length() > 0) {
				address += city + ", ";
			}
			if (state.length() > 0) {
				address += state + " ";
			}
			if (zip.length() > 0) {
				address += zip + ", ";
			}
			if (web.length() > 0) {
				twitter_message += web + ", ";
			}
			twitter_message += "from YPmobile app for Android";
			String message;
			if (name.length() + address.length() + twitter_message.length() > 140) {
				message = name + twitter_message;
			} else {
				message = name + address + twitter_message;
			}

			postToTwitter(app, message);
			clickId = "1245";
			break;
		case EMAIL:
		case TEXT:
			// The address is used only when both city and state are present, and the street is
			// added only then. For example, "1 Main St\nSpringfield, IL 62701\n".
			String message_body = data.getName() + "\n";
			if (city.length() > 0 && state.length() > 0) {
				address = city + ", " + state;
				if (zip.length() > 0) {
					address += " " + zip;
				}
				address += "\n";
				if (street_address.length() > 0) {
					address = street_address + "\n" + address;
				}
			}
			if (address.length() > 0) {
				message_body += address;
			}
			if (phone.length() > 0) {
				// Only a 10-digit phone is reformatted; for example, 2135551234 becomes (213)
				// 555-1234. Other lengths are sent unchanged.
				if (phone.length() == 10) {
					phone = "(" + phone.substring(0, 3) + ") " + phone.substring(3, 6) + "-" + phone.substring(6);
				}
				message_body += phone + "\n";
			}
			if (web.length() > 0) {
				message_body += web;
			}

			if (item == EMAIL) {
				sendEmail(app, data.getName() + " on the YPmobile app", message_body);
			} else {
				sendSMS(app, message_body);
			}
			
			// Email and SMS use different click ids even though they share the message builder
			// above.
			clickId = item == TEXT ? "1563" : "15";
			
			break;
		default:
			break;
		}
		

		// The ad-click report needs listing ids that only BusinessDetails provides, so coupon or
		// other data is never reported here.
		if(clickId != null && bData != null) {
			YPCST.Listing lis = new YPCST.Listing();
			lis.impressionId = bData.getImpressionID();
			lis.type = "listing";
			lis.contentProvider = bData.getLoggingContentProvider(null);
			lis.ypId = bData.getYpID();
			lis.listingId = bData.getListingID();
			// Uses the method parameter; a null parameter skips the report silently.
			if(ypcst != null) {
				ypcst.sendAdClick( clickId, lis );
			}
		}

	}

	public static PopupWindow createCommonItemPopupMenu(Activity activity, SyncDataDetails data,
			OnClickListener listener) {

		try {
		// Coupons are swapped for the business they belong to, so the buttons below act on and are
		// tagged with business data. On a JSONException the coupon itself is kept.
		if(data instanceof CouponDataDetails) {
				JSONObject jsonObject = data.getJSONObject().getJSONObject("business");
				if(jsonObject != null) {
					data = BusinessDetails.createBusinessObject(jsonObject);
				}
		}
		} catch(JSONException e ) {
			e.printStackTrace();
		}
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popup = inflater.inflate(R.layout.popup_item, null, false);
		popup.setBackgroundResource(R.drawable.popup_overlay_background);

		LinearLayout popup_content_view = new LinearLayout(activity);
		popup_content_view.setOrientation(LinearLayout.VERTICAL);
		popup_content_view.addView(popup);

		// Call
		if (data.getPhone().length() == 0) {
			popup.findViewById(R.id.swipe_item_call).setVisibility(View.GONE);
		} else {
			popup.findViewById(R.id.swipe_item_call).setOnClickListener(listener);
			popup.findViewById(R.id.swipe_item_call).setTag(data);
		}

		// Map

		String city = data.getCity();
		String state = data.getState();
		// The map button needs both city and state; BusinessDetails data can also hide it below on
		// assumed geo, an empty street address, or either coordinate equal to 361.0.
		if (city.length() == 0 || state.length() == 0) {
			popup.findViewById(R.id.swipe_item_map).setVisibility(View.GONE);
		} else {
			popup.findViewById(R.id.swipe_item_map).setOnClickListener(listener);
			popup.findViewById(R.id.swipe_item_map).setTag(data);
		}

		if (data instanceof BusinessDetails) {
			BusinessDetails bData = (BusinessDetails) data;
			if (bData.hasAssumedGeo() || bData.getAddress().length() == 0 || bData.getLatitude() == 361.0
					|| bData.getLongitude() == 361.0) {
				popup.findViewById(R.id.swipe_item_map).setVisibility(View.GONE);
			}
		}

		// Save
		popup.findViewById(R.id.swipe_item_save).setOnClickListener(listener);
		// Save is always shown; it may be disabled below if the listing is already a favorite.
		popup.findViewById(R.id.swipe_item_save).setTag(data);
		popup.findViewById(R.id.swipe_item_save).setVisibility(View.VISIBLE);

		// Share
		popup.findViewById(R.id.swipe_item_share).setOnClickListener(listener);
		popup.findViewById(R.id.swipe_item_share).setTag(data);

		// Info
		popup.findViewById(R.id.swipe_item_info).setOnClickListener(listener);
		popup.findViewById(R.id.swipe_item_info).setTag(data);

		// A favorite counts as saved, except that a BusinessDetails with a phone counts as saved
		// only if a matching contact exists. Without a phone the flag stays true.
		if (RecordKeeper.getInstance().isFavorite(data)) {
			boolean savedFlag = true;
			if (data instanceof BusinessDetails) {
				ContactAccessorSdk3_4 m_contact = new ContactAccessorSdk3_4(activity);

				if (data.getPhone().length() != 0)
					savedFlag = m_contact.doesContactExist(data);

				// The buttons already hold data in their tags, so clearing the local and detaching
				// the activity from the contact accessor does not affect them.
				data = null;
				m_contact.setActivity(null);
			}

			if (savedFlag) {
				((Button) popup.findViewById(R.id.swipe_item_save)).setEnabled(false);
				((Button) popup.findViewById(R.id.swipe_item_save)).setText("Saved");
			}
		}

		// Delete
		popup.findViewById(R.id.swipe_item_delete).setVisibility(View.GONE);

		// popup
		PopupWindow m_pPopupWindow;

		// Not focusable. Setting a background drawable together with setOutsideTouchable lets a
		// touch outside the popup dismiss it.
		m_pPopupWindow = new PopupWindow(popup_content_view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				false);
		m_pPopupWindow.setOutsideTouchable(true);
		m_pPopupWindow.setBackgroundDrawable(new BitmapDrawable());



		return m_pPopupWindow;

	}

	/**
	 * Configures the rating bar with the page name, business, the user's current rating, the
	 * change listener and the tracker, then wraps it in a popup with the same outside-touch
	 * behavior as the item popup.
	 */
	public static PopupWindow createInstantRatingPopup(BusinessDetails biz, Context context,
			InstantRatingBar.onInstantRatingChangeListener parent, String strPageName, YPCST ypcst) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popup = inflater.inflate(R.layout.popup_instant_rating, null, false);

		InstantRatingBar instantRatingBar = ((InstantRatingBar) popup.findViewById(R.id.serp_instant_rating_bar));
		instantRatingBar.setPageName(strPageName);
		instantRatingBar.setBusiness(biz);
		instantRatingBar.setRating(biz.getMyRating());
		instantRatingBar.setListener(parent);
		instantRatingBar.setYPCST(ypcst);

		// popup
		PopupWindow pPopupWindow = new PopupWindow(popup, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);

		pPopupWindow.setOutsideTouchable(true);
		pPopupWindow.setBackgroundDrawable(new BitmapDrawable());

		return pPopupWindow;
	}

	private static void postToTwitter(Activity app, String m) {

		// Opens the mobile Twitter status page in a browser via ACTION_VIEW, with the message
		// URL-encoded into the status parameter.
		String twitterLink = "http://mobile.twitter.com/home?status=" + URLEncoder.encode(m);

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(twitterLink));

		app.startActivity(i);

		// Tracking runs only after startActivity returns, so if the launch throws, no event is
		// logged.
		String[][] logs = new String[][] { { "prop6", "1245" }, { "prop8", "share" },
				{ "eVar6", "1245" }, { "eVar8", "share" },
				{ "events", "event2,event18" } };

		YPApplication.getApplication().getOmniLogger().track(logs);

	}

	/**
	 * Packs the post as a JSON string under "FB Message" with the prompt beside it; FacebookPost
	 * is started for a result with request code 0. A failed put leaves the field out instead of
	 * aborting.
	 */
	private static void postToFacebook(Activity app, String prompt, String title, String titleUrl, String body) {
		JSONObject facebookMessageJSON = new JSONObject();
		try {
			facebookMessageJSON.put("name", title);
			facebookMessageJSON.put("href", titleUrl);
			facebookMessageJSON.put("caption", body);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Bundle bundle = new Bundle();
		bundle.putString("FB Message", facebookMessageJSON.toString());
		bundle.putString("Prompt", prompt);

		Intent facebook = new Intent(app, FacebookPost.class);
		facebook.putExtras(bundle);

		app.startActivityForResult(facebook, 0);

		String[][] logs = new String[][] { { "prop6", "1244" }, { "prop8", "share" },
				{ "eVar6", "1244" }, { "eVar8", "share" },
				{ "events", "event2" } };

		YPApplication.getApplication().getOmniLogger().track(logs);

	}

	/**
	 * Plain-text ACTION_SEND, so the user picks any app that accepts text.
	 */
	private static void sendEmail(Activity app, String subject, String message) {
		final Intent email = new Intent(android.content.Intent.ACTION_SEND);

		email.putExtra(Intent.EXTRA_SUBJECT, subject);
		email.putExtra(Intent.EXTRA_TEXT, message);
		email.setType("text/plain");

		app.startActivity(email);

		String[][] logs = new String[][] { { "prop6", "15" }, { "prop8", "share" },
				{ "eVar6", "15" }, { "eVar8", "share" },
				{ "events", "event6" } };

		YPApplication.getApplication().getOmniLogger().track(logs);

	}

	/**
	 * ACTION_VIEW with the SMS MIME type, with the body passed in the "sms_body" extra.
	 */
	private static void sendSMS(Activity app, String message) {
		final Intent sms = new Intent(android.content.Intent.ACTION_VIEW);

		sms.putExtra("sms_body", message);
		sms.setType("vnd.android-dir/mms-sms");

		app.startActivity(sms);

		String[][] logs = new String[][] { { "prop6", "1563" }, { "prop8", "share" },
				{ "eVar6", "1563" }, { "eVar8", "share" },
				{ "events", "event18" } };

		YPApplication.getApplication().getOmniLogger().track(logs);
	}

	/**
	 * Reads only the first header. It returns null if there are no headers or if its value is 45
	 * chars or shorter. Otherwise it takes the text between the last "shorturls/" (10 chars, hence
	 * +10) and the last '.', for example "abc123" from ".../shorturls/abc123.json", and appends it
	 * to the fixed base.
	 */
	public static String processShortUrl(SyndicationResponse response) {
		Header[] headers = response.getHeaders();
		String shortUrl = null;
		if (headers.length == 0) {
			return null;
		}
		String longUrl = headers[0].getValue();
		if (longUrl != null && longUrl.length() > 45) {
			shortUrl = "http://t.shortlinks.example/" + longUrl.substring(longUrl.lastIndexOf("shorturls/") + 10, longUrl.lastIndexOf('.'));
		}
		return shortUrl;
	}

	/**
	 * Same extraction as the header variant, applied to a string already in hand.
	 */
	public static String processShortUrl(String longUrl) {
		String shortUrl = null;
		if (longUrl != null && longUrl.length() > 45) {
			shortUrl = "http://t.shortlinks.example/" + longUrl.substring(longUrl.lastIndexOf("shorturls/") + 10, longUrl.lastIndexOf('.'));
		}
		return shortUrl;
	}

	public static void shareCoupon(Activity app, int action, String business_name, String coupon_name,
			String coupon_url, String address, String city, String state, String phone) {

		RecordKeeper.getInstance().store("rate_me_positive_flag", true);

		StringBuilder message_builder;
		String message;
		String title;

		// Only an empty name is replaced with "Deal".
		if ("".equals(coupon_name)) {
			coupon_name = "Deal";
		}
		message_builder = new StringBuilder();
		message_builder.append(coupon_name).append(" at ").append(business_name).append("\n");
		if (address != null && address.length() > 0) {
			message_builder.append(address);
			// City and state are added only after a street address, and only when both are
			// non-empty.
			if (!"".equals(city) && !"".equals(state)) {
				message_builder.append(" " + city + ", " + state);
			}
			message_builder.append("\n");
		}
		if (phone != null && phone.length() > 0) {
			message_builder.append(phone).append("\n");
		}
		message_builder.append(coupon_url);
		message = message_builder.toString();

		switch (action) {
		case TWITTER:
			// Twitter ignores the message built above and builds its own length-limited version.
			message = buildTwitterMessageForCoupon(business_name, coupon_name, coupon_url, address, city, state, phone);
			postToTwitter(app, message);
			break;
		case FACEBOOK:
			title = "Coupon for " + business_name;
			String caption = "I just got this great deal for " + business_name
					+ " from the YPmobile app and thought you would like it too";

			postToFacebook(app, "Post this coupon to your wall", title, coupon_url, caption);

			break;
		case EMAIL:
			title = new StringBuilder().append(coupon_name)
					.append(business_name != null ? (" at " + business_name) : "")
					.append(" from YPmobile app for Android").toString();
			// The email body starts with the brand line; the subject omits " at ..." when
			// business_name is null.
			String brand = "from YPmobile app for Android\n";
			sendEmail(app, title, brand + message);

			break;
		case TEXT:
			sendSMS(app, message);
			break;
		default:
			break;
		}
	}

	/**
	 * The message is coupon and business, then optional address, city/state and phone, then the
	 * URL and brand. If it is longer than 140, the method recurses once with a shorter input.
	 * Otherwise it returns the text as built.
	 */
	private static String buildTwitterMessageForCoupon(String business_name, String coupon_name, String coupon_url,
			String address, String city, String state, String phone) {
		StringBuilder message_builder = new StringBuilder();
		int expected_message_length_chars = 0;

		String brand = " from YPmobile app for Android";
		expected_message_length_chars += brand.length();

		if (address == null)
			address = "";
		if (phone == null)
			phone = "";

		if (coupon_name.length() == 0) {
			coupon_name = "Deal";
		}
		message_builder.append(coupon_name).append(" at ").append(business_name).append('\n');

		if (address.length() > 0)
			message_builder.append(address).append(" ");

		if (city.length() > 0)
			message_builder.append(city + ", " + state + "\n");

		if (phone.length() > 0)
			message_builder.append(phone + "\n");

		message_builder.append(coupon_url).append(brand);

		if (message_builder.length() > 140) {

			// Dropping the address removes its length plus the trailing space, so this case
			// guarantees a result of 140 or less.
			if (address.length() > 0 && message_builder.length() <= 141 + address.length()) {
				return buildTwitterMessageForCoupon(business_name, coupon_name, coupon_url, "", city, state, phone);
			}
			
			else if( message_builder.length() - 140 - address.length() < coupon_name.length() - 3 ) {
				int deleting = message_builder.length() - 140 - address.length();
				int cropAmount = coupon_name.length() - deleting - 3;
				
				String couponSubstr = coupon_name.substring(0, cropAmount); 
				
				return buildTwitterMessageForCoupon(business_name, couponSubstr + "...", coupon_url, "", city, state, phone);
			}
			
		}

		return message_builder.toString();
	}

	/**
	 * Dismisses the dialog before forwarding the click, so the dialog is closed even if the
	 * forwarded listener starts another activity.
	 */
	private static class DialogCloseListener implements OnClickListener {

		private Dialog m_dialog;
		private View.OnClickListener m_listener;

		public DialogCloseListener(Dialog dialog, View.OnClickListener listener) {
			m_dialog = dialog;
			m_listener = listener;
		}

		@Override
		public void onClick(View v) {
			m_dialog.dismiss();
			m_listener.onClick(v);
		}
	}

}
