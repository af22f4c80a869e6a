/*
 * Fills an event card from an event JSON object. It shows the name, a time range built from the
 * start and end timestamps, the venue, address and price, and makes the call, directions, website
 * and map buttons visible when their data is present. The two pattern constants go to
 * UIUtil.formatDate to turn each timestamp into display text before formatEventTime joins them.
 * updatePhoto is separate from update and sets the event image from raw bytes.
 */
package com.pelnonix.android.ypmobile.mip.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.util.UIUtil;

import org.json.JSONObject;

@SuppressWarnings("javadoc")
public class MIPCardEvent extends RelativeLayout {

    /**
     * Read as a SimpleDateFormat-style pattern, this matches a date and a 24-hour time separated
     * by a literal T, followed by a numeric time-zone offset.
     */
    private static final String EVENT_INPUT_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZ";
    /**
     * Output shape: abbreviated weekday, month/day without leading zeros, then 12-hour time with
     * an AM/PM marker.
     */
    private static final String EVENT_OUTPUT_FORMAT = "EEE M/d h:mm a";

    public MIPCardEvent(Context context) {
        super(context);
        init();
    }

    public MIPCardEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.mip_card_event, this);
        setBackgroundResource(R.drawable.mip_card_bg);
    }

    public void update(JSONObject event) {
        String name = UIUtil.jsonOptString(event, "name");
        String address = UIUtil.jsonOptString(event, "address");
        String city = UIUtil.jsonOptString(event, "city");
        String state = UIUtil.jsonOptString(event, "state");
        String zip = UIUtil.jsonOptString(event, "zip");
        String assumedGeo = UIUtil.jsonOptString(event, "assumed_geo");
        String phone = UIUtil.jsonOptString(event, "phone");
        String startTime = UIUtil.jsonOptString(event, "start_time");
        String endTime = UIUtil.jsonOptString(event, "end_time");
        String venue = UIUtil.jsonOptString(event, "venue_name");
        String price = UIUtil.jsonOptString(event, "price");
        String website = null;
        boolean omitAddress = event.optBoolean("omit_address");
        boolean omitPhone = event.optBoolean("omit_phone");

        // The website comes from the url field of the nested external_url object. With no such
        // object it stays null, and the website button is left untouched.
        JSONObject externalUrl = event.optJSONObject("external_url");
        if (externalUrl != null) {
            website = UIUtil.jsonOptString(externalUrl, "url");
        }

        if (name != null) {
            View nameView = findViewById(R.id.mip_event_card_name);
            TextView textView = (TextView) nameView;
            textView.setText(name);
        }

        // The time line needs a start. The end is optional and is passed to formatEventTime as
        // null when absent.
        if (startTime != null) {
            String fmtStart =
                UIUtil.formatDate(startTime, EVENT_INPUT_FORMAT, EVENT_OUTPUT_FORMAT);
            String fmtEnd = null;
            if (endTime != null) {
                fmtEnd =
                    UIUtil.formatDate(endTime, EVENT_INPUT_FORMAT, EVENT_OUTPUT_FORMAT);
            }

            String fmtTime = UIUtil.formatEventTime(fmtStart, fmtEnd);
            View timeView = findViewById(R.id.mip_event_card_time);
            TextView textView = (TextView) timeView;
            textView.setText(fmtTime);
        }

        if (venue != null) {
            String fmtVenue = UIUtil.formatEventVenue(venue);
            View venueView = findViewById(R.id.mip_event_card_venue);
            TextView textView = (TextView) venueView;
            textView.setText(fmtVenue);
        }

        if ((address != null) || (city != null) || (state != null) ||
            (zip != null)) {
            String fmtAddress;
            // When assumed_geo is y in either case, the shown address is reduced to city and
            // state.
            if ("y".equalsIgnoreCase(assumedGeo)) {
                fmtAddress = UIUtil.formatAddressAssumed(city, state);
            } else {
                fmtAddress = UIUtil.formatAddress(address, city, state, zip);
            }

            View addrView = findViewById(R.id.mip_event_card_address);
            TextView textView = (TextView) addrView;
            textView.setText(fmtAddress);
        }

        // Only the text is hidden; the directions button below still receives the full address.
        if (omitAddress) {
            findViewById(R.id.mip_event_card_address).setVisibility(
                View.GONE);
        }

        // The price string is shown as given, with no formatting, unlike the numeric price on the
        // business card.
        if (price != null) {
            View priceView = findViewById(R.id.mip_event_card_price);
            TextView textView = (TextView) priceView;
            textView.setText(price);
        }

        // The tag keeps the raw number while the button text shows the shortened form.
        if ((phone != null) && !omitPhone) {
            View phoneButton = findViewById(R.id.mip_event_card_button_call);
            phoneButton.setVisibility(View.VISIBLE);
            phoneButton.setTag(phone);

            CharSequence fmtPhone = UIUtil.shrinkAreaCode(phone, 12);
            TextView phoneView = (TextView) phoneButton;
            phoneView.setText(fmtPhone);
        }

        if ((address != null) || (city != null) || (state != null) ||
            (zip != null)) {
            // Directions use the full four-part address even when the text above used the assumed
            // form.
            String fmtAddress = UIUtil.formatAddress(address, city, state, zip);

            View dirsButton =
                findViewById(R.id.mip_event_card_button_directions);
            dirsButton.setVisibility(View.VISIBLE);
            dirsButton.setTag(fmtAddress);
        }

        if (website != null) {
            View websiteButton =
                findViewById(R.id.mip_event_card_button_website);
            websiteButton.setVisibility(View.VISIBLE);
            websiteButton.setTag(website);
        }

        // Unlike the business card, search_result here is the event object's own JSON text with
        // type=event. Nothing is put into a JSONObject here, so no exception handling is needed.
        if (name != null) {
            Intent parameters = new Intent();
            parameters.putExtra("what", name);
            parameters.putExtra("type", "event");
            parameters.putExtra("search_result", event.toString());

            View mapButton = findViewById(R.id.mip_event_card_button_map);
            mapButton.setVisibility(View.VISIBLE);
            mapButton.setTag(parameters);
        }
    }

    /**
     * Sizes the bitmap to the image view's layout width minus horizontal padding, then makes the
     * view visible. For example, a width of 100 with 5 padding on each side gives 90.
     */
    public void updatePhoto(byte[] photo) {
        ImageView photoImage = (ImageView) findViewById(R.id.mip_event_card_photo);

        int photoWidth = photoImage.getLayoutParams().width;
        int p =
            photoImage.getPaddingLeft() + photoImage.getPaddingRight();
        photoWidth -= p;

        Drawable photoDrawable = UIUtil.convertBitmap(getContext(), photo,
            photoWidth);
        photoImage.setImageDrawable(photoDrawable);
        photoImage.setVisibility(View.VISIBLE);
    }
}
