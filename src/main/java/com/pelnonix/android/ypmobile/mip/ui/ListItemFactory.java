/*
 * Builds and refills Android list rows for businesses, coupons, gas prices, menus, movies and
 * reviews from JSON objects. Each row kind has a create method that inflates a fresh layout and a
 * reset method that blanks a recycled view. Both end in a shared init method that fills the view
 * from the JSON. The init methods only write fields whose data is present, so a recycled view must
 * go through its reset method first, or text, badges and images from the previous row stay on
 * screen. Date strings are rewritten through UIUtil.formatDate using the paired input and output
 * pattern constants below.
 */
package com.pelnonix.android.ypmobile.mip.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.view.RatingView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state; every method is static and works only on the View and JSONObject it is given.
 */
public class ListItemFactory {
	
	/**
	 * Showtime stamps are parsed as local date-times without a zone and shown as 12-hour clock
	 * times with an AM/PM marker.
	 */
	private static final String MOVIE_INPUT_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	private static final String MOVIE_OUTPUT_FORMAT = "h:mm a";
	
	/**
	 * Coupon expirations arrive as plain year-month-day dates and are shown month-first before
	 * formatCouponExpiration wraps them.
	 */
	private static final String COUPON_INPUT_FORMAT = "yyyy-MM-dd";
	private static final String COUPON_OUTPUT_FORMAT = "MM/dd/yyyy";
	
	/**
	 * The review input pattern ends in a zone field, so created_at values carry an offset; only
	 * the month/day/year part is displayed.
	 */
	private static final String REVIEW_INPUT_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZ";
	private static final String REVIEW_OUTPUT_FORMAT = "MM/dd/yyyy";
	
	
	/**
	 * Inflates a new business row and fills it; use resetBusinessItem instead when reusing a view
	 * already filled for another business.
	 */
	public static View createBusinessItem(Context context, JSONObject json) {
		View view = ListItemFactory.inflate(context, R.layout.listitem_business);
		return initBusinessItem(view, json);
	}
	
	/**
	 * Each reset here undoes something initBusinessItem may have changed, because init only moves
	 * fields one way and never back.
	 */
	public static View resetBusinessItem(View view, JSONObject json) {
		// reset text
		TextView name = (TextView) view.findViewById(R.id.business_name);
		// Init switches the name to bold for non-free listings but never back, so a recycled bold
		// row needs the default typeface restored here.
		name.setTypeface(Typeface.DEFAULT);
		name.setText("");
		((TextView) view.findViewById(R.id.business_address)).setText("");
		// Init may hide the address when omit_address is true, so visibility is restored before it
		// runs again.
		view.findViewById(R.id.business_address).setVisibility(View.VISIBLE);
		RatingView rv = (RatingView) view.findViewById(R.id.business_rating);
		// Zeroes both the average and the user rating label, since init skips the rating widget
		// entirely when neither rating is present.
		rv.setRating(0.0, 0);
		rv.setUserRatingLabel(0.0);
		((TextView) view.findViewById(R.id.business_distance)).setText("");
		((TextView) view.findViewById(R.id.business_heading)).setText("");
		((TextView) view.findViewById(R.id.business_price)).setText("");
		// hide badges
		view.findViewById(R.id.business_icon_dotd).setVisibility(View.GONE);
		view.findViewById(R.id.business_icon_showtime).setVisibility(View.GONE);
		view.findViewById(R.id.business_icon_video).setVisibility(View.GONE);
		view.findViewById(R.id.business_icon_menu).setVisibility(View.GONE);
		view.findViewById(R.id.business_icon_coupon).setVisibility(View.GONE);
		// init view
		return initBusinessItem(view, json);
	}
	
	/**
	 * Reads every field first, then configures the view; each field is written only when its value
	 * is present or valid, leaving the reset values otherwise.
	 */
	private static View initBusinessItem(View view, JSONObject json) {
		// extract text fields
		String name = UIUtil.jsonOptString(json, "name");
		String address = UIUtil.jsonOptString(json, "address");
		String city = UIUtil.jsonOptString(json, "city");
		String state = UIUtil.jsonOptString(json, "state");
		String assumedGeo = UIUtil.jsonOptString(json, "assumed_geo");
		// The heading text comes from the cuisine helper rather than a plain key lookup, and a
		// null result leaves the heading blank.
		String heading = UIUtil.getRestaurantCuisine(json);
		// listing type
		String listingType = UIUtil.jsonOptString(json, "listing_type");
		// extract non-text fields
		double distance = json.optDouble("distance");
		// optDouble returns NaN for a missing or non-numeric key, which is what the isNaN checks
		// below rely on; optInt gives 0 for a missing count.
		double avgRating = json.optDouble("average_rating");
		double userRating = json.optDouble("user_rating");
		int ratingCount = json.optInt("rating_count");
		int price = UIUtil.getRestaurantPrice(json);
		// optBoolean defaults to false, so the address stays visible unless the JSON explicitly
		// asks to omit it.
		boolean omitAddress = json.optBoolean("omit_address");
		// mip icons
		boolean hasDotd = UIUtil.businessHasDOTD(json);
		boolean hasShowtime = UIUtil.businessHasShowtime(json);
		boolean hasVideo = UIUtil.businessHasVideo(json);
		boolean hasMenu = UIUtil.businessHasMenu(json);
		boolean hasCoupon = UIUtil.businessHasCoupon(json);
		// configure view
		if (name != null) {
			TextView tv = (TextView) view.findViewById(R.id.business_name);
			tv.setText(name);
			// Any listing type other than "free", including a missing one, turns the name bold; a
			// "free" listing keeps the reset typeface.
			if (!"free".equals(listingType)) {
				tv.setTypeface(Typeface.DEFAULT_BOLD);
			}
		}
		if (address != null || city != null || state != null) {
			String addr;
			// With assumed_geo equal to "y" in any case, only city and state are formatted and the
			// street address is ignored.
			if ("y".equalsIgnoreCase(assumedGeo)) {
				addr = UIUtil.formatAddressAssumed(city, state);
			} else {
				addr = UIUtil.formatAddress(address, city, state, null);
			}
			TextView tv = (TextView) view.findViewById(R.id.business_address);
			tv.setText(addr);
		}
		// The address text is still written above; this only hides the view, and resetBusinessItem
		// makes it visible again.
		if (omitAddress) {
			View v = view.findViewById(R.id.business_address);
			v.setVisibility(View.GONE);
		}
		// The widget is filled when at least one rating exists, so one of the two values passed to
		// RatingView may still be NaN.
		if (!Double.isNaN(avgRating) || !Double.isNaN(userRating)) {
			RatingView rv = (RatingView) view.findViewById(R.id.business_rating);
			rv.setRating(avgRating, ratingCount);
			// ARGB value: fully opaque alpha with a dark gray color.
			rv.setRatingCountColor(0xFF222222);
			rv.setUserRatingLabel(userRating);
		}
		// A zero, negative or missing distance leaves the distance text empty instead of showing a
		// meaningless value.
		if (!Double.isNaN(distance) && (distance > 0)) {
			String distanceText = UIUtil.formatDistance(distance);
			TextView tv = (TextView) view.findViewById(R.id.business_distance);
			tv.setText(distanceText);
		}
		if (heading != null) {
			TextView tv = (TextView) view.findViewById(R.id.business_heading);
			tv.setText(heading);
		}
		// getRestaurantPrice results of 0 or less are treated as no price, so the price field
		// stays blank.
		if (price > 0) {
			String priceText = UIUtil.formatRestaurantPrice(price);
			TextView tv = (TextView) view.findViewById(R.id.business_price);
			tv.setText(priceText);
		}
		// Badges are only ever switched on here; they start hidden because resetBusinessItem sets
		// all five back to GONE.
		if (hasDotd) {
			View v = view.findViewById(R.id.business_icon_dotd);
			v.setVisibility(View.VISIBLE);
		}
		if (hasShowtime) {
			View v = view.findViewById(R.id.business_icon_showtime);
			v.setVisibility(View.VISIBLE);
		}
		if (hasVideo) {
			View v = view.findViewById(R.id.business_icon_video);
			v.setVisibility(View.VISIBLE);
		}
		if (hasMenu) {
			View v = view.findViewById(R.id.business_icon_menu);
			v.setVisibility(View.VISIBLE);
		}
		if (hasCoupon) {
			View v = view.findViewById(R.id.business_icon_coupon);
			v.setVisibility(View.VISIBLE);
		}
		return view;
	}
		
	public static View createCouponHeader(Context context, JSONObject json) {
		View view = ListItemFactory.inflate(context, R.layout.listitem_couponheader);
		return initCouponHeader(view, json);
	}
	
	/**
	 * Only the title needs clearing, since it is the one field initCouponHeader writes.
	 */
	public static View resetCouponHeader(View view, JSONObject json) {
		((TextView) view.findViewById(R.id.couponheader_title)).setText("");
		return initCouponHeader(view, json);
	}
	
	private static View initCouponHeader(View view, JSONObject json) {
		String title = UIUtil.jsonOptString(json, "coupon_title");
		if (title != null) {
			TextView tv = (TextView) view.findViewById(R.id.couponheader_title);
			tv.setText(title);
		}
		return view;
	}
	
	public static View createCouponItem(Context context, JSONObject json) {
		View view = ListItemFactory.inflate(context, R.layout.listitem_couponitem);
		return initCouponItem(view, json);
	}
	
	public static View resetCouponItem(View view, JSONObject json) {
		((TextView) view.findViewById(R.id.couponitem_title)).setText("");
		((TextView) view.findViewById(R.id.couponitem_desc)).setText("");
		((TextView) view.findViewById(R.id.couponitem_expire)).setText("");
		((TextView) view.findViewById(R.id.couponitem_source)).setText("");
		((ImageView) view.findViewById(R.id.couponitem_sourcelogo)).setImageResource(0);
		return initCouponItem(view, json);
	}
	
	/**
	 * Gathers coupon fields, then fills title, a combined description, the expiration line and the
	 * source label and logo.
	 */
	private static View initCouponItem(View view, JSONObject json) {
		// extract params
		String title = UIUtil.jsonOptString(json, "coupon_title");
		String desc = UIUtil.jsonOptString(json, "coupon_description");
		String disclaimer = UIUtil.jsonOptString(json, "coupon_disclaimer");
		String expDate = UIUtil.jsonOptString(json, "coupon_expiration_date");
		String sourceCode = UIUtil.jsonOptString(json, "coupon_source_code");
		String couponCode = null;
		JSONObject couponAttrs = json.optJSONObject("coupon_attrs");
		if (couponAttrs != null) {
			couponCode = UIUtil.jsonOptString(couponAttrs, "coupon_code");
		}
		// configure view
		if (title != null) {
			TextView tv = (TextView) view.findViewById(R.id.couponitem_title);
			tv.setText(title);
		}
		// Description and disclaimer share one TextView and are rendered as HTML: with both
		// present the result is description, then "<br/>", then disclaimer; with only one there is
		// no break.
		if ((desc != null) || (disclaimer != null)) {
			StringBuilder descText = new StringBuilder();
			if (desc != null) {
				desc = UIUtil.handleHtml(desc);
				descText.append(desc);
			}
			if (disclaimer != null) {
				// The break is added only when description text precedes it, so a disclaimer alone
				// starts at the top.
				if (descText.length() > 0) {
					descText.append("<br/>");
				}
				disclaimer = UIUtil.handleHtml(disclaimer);
				descText.append(disclaimer);
			}
			TextView tv = (TextView) view.findViewById(R.id.couponitem_desc);
			tv.setText(Html.fromHtml(descText.toString()));
		}
		if (expDate != null) {
			// Two steps: the date is first converted from the year-first to the month-first form,
			// then passed to formatCouponExpiration for the displayed wording.
			String displayText = UIUtil.formatDate(expDate, COUPON_INPUT_FORMAT, COUPON_OUTPUT_FORMAT);
			displayText = UIUtil.formatCouponExpiration(displayText);
			TextView tv = (TextView) view.findViewById(R.id.couponitem_expire);
			tv.setText(displayText);
		}
		if (sourceCode != null) {
			TextView tv = (TextView) view.findViewById(R.id.couponitem_source);
			// These three codes each get a logo drawable below, so their label stops at "provided
			// by"; any other code is appended as text, e.g. code "ABC" gives "provided by ABC".
			if ("VAL".equalsIgnoreCase(sourceCode) || 
				"YPC".equalsIgnoreCase(sourceCode) ||
				"CS".equalsIgnoreCase(sourceCode)) {
				tv.setText("provided by");
			} else {
				tv.setText("provided by " + sourceCode);
			}
		}
		ImageView iv = (ImageView) view.findViewById(R.id.couponitem_sourcelogo);
		if (sourceCode != null) {
			// An unrecognized code keeps resId at 0, which clears the image; with a null code the
			// image is left as is, so a recycled row relies on resetCouponItem having cleared it.
			int resId = 0;
			if ("VAL".equalsIgnoreCase(sourceCode)) {
				resId = R.drawable.couponlogo_valpak;
			} else if ("YPC".equalsIgnoreCase(sourceCode)) {
				resId = R.drawable.couponlogo_yp;
			} else if ("CS".equalsIgnoreCase(sourceCode)) {
				resId = R.drawable.couponlogo_city_search;
			}
			iv.setImageResource(resId);
		}
		return view;
	}
	
	public static View createGasItem(Context context, JSONObject json) {
		View view = ListItemFactory.inflate(context, R.layout.listitem_gas);
		return initGasItem(view, json);
	}
	
	public static View resetGasItem(View view, JSONObject json) {
		((TextView) view.findViewById(R.id.gas_label)).setText("");
		((TextView) view.findViewById(R.id.gas_updatetime)).setText("");
		((TextView) view.findViewById(R.id.gas_price)).setText("");
		((TextView) view.findViewById(R.id.gas_rank)).setText("");
		return initGasItem(view, json);
	}
	
	/**
	 * Fills the label, update time, price and rank; each field is skipped when its value is
	 * missing or out of range.
	 */
	private static View initGasItem(View view, JSONObject json) {
		String label = UIUtil.jsonOptString(json, "label");
		// optLong returns 0 for a missing date, so the update-time line is skipped unless the JSON
		// holds a positive value.
		long updateTime = json.optLong("date");
		double price = json.optDouble("price");
		int rank = json.optInt("rank");
		if (label != null) {
			TextView tv = (TextView) view.findViewById(R.id.gas_label);
			tv.setText(label);
		}
		if (updateTime > 0) {
			String timeText = UIUtil.formatGasUpdateTime(updateTime);
			TextView tv = (TextView) view.findViewById(R.id.gas_updatetime);
			tv.setText(timeText);
		}
		// A missing price is NaN and fails the first test; a zero or negative price also leaves
		// the field blank.
		if (!Double.isNaN(price) && price > 0) {
			String priceText = UIUtil.formatGasPrice(price);
			TextView tv = (TextView) view.findViewById(R.id.gas_price);
			tv.setText(priceText);
		}
		// optInt returns 0 when rank is absent, so a missing rank still passes this test and is
		// formatted as rank 0; only negative ranks are skipped.
		if (rank >= 0) {
			String rankText = UIUtil.formatGasRank(rank);
			TextView tv = (TextView) view.findViewById(R.id.gas_rank);
			tv.setText(rankText);
		}
		return view;
	}
	
	public static View createMenuHeader(Context context, JSONObject json) {
		View view = ListItemFactory.inflate(context, R.layout.listitem_menuheader);
		return initMenuHeader(view, json);
	}
	
	public static View resetMenuHeader(View view, JSONObject json) {
		((TextView) view.findViewById(R.id.menuheader_name)).setText("");
		return initMenuHeader(view, json);
	}
	
	/**
	 * Shows title when present and otherwise falls back to name; with neither, the header keeps
	 * whatever reset left.
	 */
	private static View initMenuHeader(View view, JSONObject json) {
		String title = UIUtil.jsonOptString(json, "title");
		String name = UIUtil.jsonOptString(json, "name");
		if (title != null || name != null) {
			TextView tv = (TextView) view.findViewById(R.id.menuheader_name);
			if (title != null) {
				tv.setText(title);
			} else {
				// fall back to name
				if (name != null) {
					tv.setText(name);
				}
			}
		}
		return view;
	}
	
	public static View createMenuItem(Context context, JSONObject json) {
		View view = ListItemFactory.inflate(context, R.layout.listitem_menuitem);
		return initMenuItem(view, json);
	}
	
	/**
	 * Same init as createMenuItem with a different layout, so that layout must contain the same
	 * menuitem view ids.
	 */
	public static View createMenuItemHighlight(Context context, JSONObject json) {
		View view = ListItemFactory.inflate(context, R.layout.listitem_menuitem_highlight);
		return initMenuItem(view, json);
	}
	
	public static View resetMenuItem(View view, JSONObject json) {
		((TextView) view.findViewById(R.id.menuitem_name)).setText("");
		((TextView) view.findViewById(R.id.menuitem_desc)).setText("");
		((TextView) view.findViewById(R.id.menuitem_price)).setText("");
		return initMenuItem(view, json);
	}
	
	/**
	 * Uses title over name for the item label, and only the first entry of the prices array
	 * supplies the displayed price.
	 */
	private static View initMenuItem(View view, JSONObject json) {
		String title = UIUtil.jsonOptString(json, "title");
		String name = UIUtil.jsonOptString(json, "name");
		String desc = UIUtil.jsonOptString(json, "desc");
		JSONArray prices = json.optJSONArray("prices");
		String price = null;
		// An empty array or a first entry that is not an object leaves price null, and the price
		// text stays as reset.
		if ((prices != null) && (prices.length() > 0)) {
			JSONObject onlyPrice = prices.optJSONObject(0);
			if (onlyPrice != null) {
				price = UIUtil.jsonOptString(onlyPrice, "price");
			}
		}
		if (title != null || name != null) {
			TextView tv = (TextView) view.findViewById(R.id.menuitem_name);
			if (title != null) {
				tv.setText(title);
			} else {
				// fall back to name
				if (name != null) {
					tv.setText(name);
				}
			}
			
		}
		if (desc != null) {
			TextView tv = (TextView) view.findViewById(R.id.menuitem_desc);
			tv.setText(desc);
		}
		if (price != null) {
			TextView tv = (TextView) view.findViewById(R.id.menuitem_price);
			tv.setText(price);
		}
		return view;
	}
	
	public static View createMovieItem(Context context, JSONObject json) {
		View view = ListItemFactory.inflate(context, R.layout.listitem_movie);
		return initMovieItem(view, json);
	}
	
	public static View resetMovieItem(View view, JSONObject json) {
		((TextView) view.findViewById(R.id.movie_title)).setText("");
		((TextView) view.findViewById(R.id.movie_details)).setText("");
		((TextView) view.findViewById(R.id.movie_times)).setText("");
		return initMovieItem(view, json);
	}
	
	/**
	 * Reads title text, the first usable rating code, run time and showtime list, then fills the
	 * movie row.
	 */
	public static View initMovieItem(View view, JSONObject movie) {
		JSONObject title = movie.optJSONObject("title");
		JSONArray showtimes = movie.optJSONArray("showtimes");
		JSONArray ratings = movie.optJSONArray("ratings");
		int runTime = movie.optInt("run_time");
		// extract details
		String titleText = null;
		if (title != null) {
			titleText = UIUtil.jsonOptString(title, "text");
		}
		String ratingCode = null;
		if (ratings != null) {
			// Stops at the first rating object that has a code; entries that are not objects or
			// lack a code are skipped.
			for (int i = 0, n = ratings.length(); i < n; i++) {
				JSONObject r = ratings.optJSONObject(i);
				if (r != null) {
					ratingCode = UIUtil.jsonOptString(r, "code");
					if (ratingCode != null) {
						break;
					}
				}
			}
		}
		// configure view
		if (titleText != null) {
			TextView tv = (TextView) view.findViewById(R.id.movie_title);
			tv.setText(titleText);
		}
		// Details are built when either part exists, so formatMovieDetails may get a null rating
		// code or a run time of 0.
		if (ratingCode != null || runTime > 0) {
			String detailText = UIUtil.formatMovieDetails(ratingCode, runTime);
			TextView tv = (TextView) view.findViewById(R.id.movie_details);
			tv.setText(detailText);
		}
		// Showtimes are joined with ", " in array order; if the array exists but no entry has a
		// datetime, the times field is set to an empty string.
		if (showtimes != null) {
			StringBuilder times = new StringBuilder();
			for (int i = 0, n = showtimes.length(); i < n; i++) {
				JSONObject showtime = showtimes.optJSONObject(i);
				if (showtime != null) {
					String datetime = UIUtil.jsonOptString(showtime, "datetime");
					if (datetime != null) {
						String time = UIUtil.formatDate(datetime, MOVIE_INPUT_FORMAT, MOVIE_OUTPUT_FORMAT);
						if (times.length() > 0) {
							times.append(", ");
						}
						times.append(time);
					}
				}
			}
			TextView tv = (TextView) view.findViewById(R.id.movie_times);
			tv.setText(times.toString());
		}
		return view;
	}
	
	/**
	 * The user details section is hidden once at creation; resetReviewItem does not touch it, so a
	 * recycled review view keeps it hidden.
	 */
	public static View createReviewItem(Context context, JSONObject json) {
		View view = ListItemFactory.inflate(context, R.layout.listitem_review);
		view.findViewById(R.id.review_user_details_layout).setVisibility(View.GONE);
		return initReviewItem(view, json);
	}
	
	public static View resetReviewItem(View view, JSONObject json) {
		((TextView) view.findViewById(R.id.review_subject)).setText("");
		((TextView) view.findViewById(R.id.review_body)).setText("");
		((TextView) view.findViewById(R.id.review_source)).setText("");
		// The rating widget is reset as a RatingView here, clearing both the rating and the user
		// rating label before init runs.
		RatingView rv = (RatingView) view.findViewById(R.id.review_rating);
		rv.setRating(0.0, 0);
		rv.setUserRatingLabel(0.0);
		((TextView) view.findViewById(R.id.review_author)).setText("");
		return initReviewItem(view, json);
	}
	
	/**
	 * Fills subject, body, source, star rating and an author line combining name and date.
	 */
	private static View initReviewItem(View view, JSONObject json) {
		String authorName = UIUtil.jsonOptString(json, "author_name");
		String subject = UIUtil.jsonOptString(json, "subject");
		String body = UIUtil.jsonOptString(json, "body");
		String createdAt = UIUtil.jsonOptString(json, "created_at");
		String source = UIUtil.jsonOptString(json, "review_source");
		double rating = json.optDouble("rating");
		if (subject != null) {
			TextView tv = (TextView) view.findViewById(R.id.review_subject);
			tv.setText(subject);
		}
		if (body != null) {
			TextView tv = (TextView) view.findViewById(R.id.review_body);
			tv.setText(body);
		}
		if (source != null) {
			String displaySource = UIUtil.formatReviewSource(source);
			TextView tv = (TextView) view.findViewById(R.id.review_source);
			tv.setText(displaySource);
		}
		// A missing rating is NaN and leaves the rating view as it was; a present one is narrowed
		// to float for the bar and the bar is made visible.
		if (!Double.isNaN(rating)) {
			RatingBar rb = (RatingBar) view.findViewById(R.id.review_rating);
			rb.setRating((float) rating);
			rb.setVisibility(View.VISIBLE);
		}
		// The author line is built when either part exists, so formatReviewAuthor may receive a
		// null name or a null date; the date is reformatted first when present.
		if (authorName != null || createdAt != null) {
			String displayDate = null;
			if (createdAt != null) {
				displayDate = UIUtil.formatDate(createdAt, REVIEW_INPUT_FORMAT, REVIEW_OUTPUT_FORMAT);
			}
			String displayText = UIUtil.formatReviewAuthor(authorName, displayDate);
			TextView tv = (TextView) view.findViewById(R.id.review_author);
			tv.setText(displayText);
		}
		return view;
	}
	
	
	// inflates a layout without a parent, using the given context
	private static View inflate(Context context, int resId) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null root the inflated layout is not attached to any parent, and its root view is
		// returned for the caller to fill and place.
		return inflater.inflate(resId, null);
	}
	
}
