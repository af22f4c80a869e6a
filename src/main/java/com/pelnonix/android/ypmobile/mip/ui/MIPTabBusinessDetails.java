/*
 * Shows a business's descriptive text, photo and features inside an inflated layout, filling it
 * from the JSON object given to update. update hides the throbber, then buildDescription fills
 * section 1 (hours, photo) and section 2 (description paragraphs), and buildFeatures appends
 * striped feature rows into that same section 2. Because of that, the order of the two calls
 * decides both row order and section 2's final visibility. Each description section is hidden when
 * nothing was added, but buildFeatures can only turn section 2 on. update also toggles the
 * update-listing link and the attribution notice from fields of the same JSON.
 */
package com.pelnonix.android.ypmobile.mip.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.util.UIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class MIPTabBusinessDetails extends RelativeLayout {

    public MIPTabBusinessDetails(Context context) {
        super(context);
        init();
    }

    public MIPTabBusinessDetails(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Minimum height and bottom padding go through UIUtil.convertDensityPixel rather than
        // being set as raw pixel counts.
        setMinimumHeight(UIUtil.convertDensityPixel(100, getContext()));
        setPadding(0, 0, 0, UIUtil.convertDensityPixel(16, getContext()));
        // Attaches the layout's views as children of this view; every findViewById in this class
        // depends on this having run in the constructor.
        inflate(getContext(), R.layout.mip_tab_details_business, this);
    }

    /**
     * Every call in this class passes false, so the throbber shows only as the layout declares it,
     * until update or cancel hides it.
     */
    private void setLoading(boolean isLoading) {
        View throbber = findViewById(R.id.throbber);
        throbber.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * business must be non-null; businessPhotoBytes may be null, which skips the photo. Rows are
     * appended and never removed, so each call adds to what earlier calls built.
     */
    public void update(JSONObject business, byte[] businessPhotoBytes) {
        setLoading(false);

        // Business Details
        JSONObject details = business.optJSONObject("description");
        JSONObject features = business.optJSONObject("features");
        // Descriptions must be built before features: buildDescription hides an empty section 2,
        // and buildFeatures may then turn it back on; reversed, an empty description set would
        // hide the feature rows.
        if (details != null) {
            buildDescription(details, businessPhotoBytes);
        }
        if (features != null) {
            buildFeatures(features);
        }

        // Allow people to update listing?
        boolean improvable = business.optBoolean("improvable");
        View updateListing = findViewById(R.id.mip_tab_details_updatelisting);
        updateListing.setVisibility(improvable ? View.VISIBLE : View.GONE);

        // Content Provider / Attribution
        String contentProvider = UIUtil.getContentProvider(business); // Content provider
        // A null provider compares false here; the notice is only ever shown, never hidden, so
        // otherwise the layout's own visibility stands.
        if ("CS".equalsIgnoreCase(contentProvider)) {
            View notice = findViewById(R.id.mip_tab_details_attribution);
            notice.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null string from UIUtil.jsonOptString means the field is absent and its row is skipped;
     * rows keep this fixed order. itemCount decides each section's visibility, e.g. no hours but
     * photo bytes present gives a count of 1 and section 1 stays visible.
     */
    private void buildDescription(JSONObject details, byte[] businessPhotoBytes) {
        // "details" JSON - fields
        String opHours          = UIUtil.jsonOptString(details, "op_hours");
        String generalInfo      = UIUtil.jsonOptString(details, "general_info");
        String languagesSpoken  = UIUtil.jsonOptString(details, "languages_spoken");
        String locationDesc     = UIUtil.jsonOptString(details, "location_description");
        String paymentText      = UIUtil.jsonOptString(details, "payment_text");
        String services         = UIUtil.jsonOptString(details, "services");
        String slogan           = UIUtil.jsonOptString(details, "slogan");
        // The amenities array is joined into one comma-separated row, added last in section 2.
        JSONArray amenities     = details.optJSONArray("amenities");
        int itemCount;

        // Section 1 - Hours, Picture
        itemCount = 0;
        ViewGroup section1 = (ViewGroup) findViewById(R.id.mip_tab_details_section1);
        if (opHours != null) {
            appendDescription(section1, "Hours of Operation", opHours);
            itemCount++;
        }
        if (businessPhotoBytes != null) {
            appendImage(section1, businessPhotoBytes);  // Ignore when bytes == null
            itemCount++;
        }
        section1.setVisibility(itemCount > 0 ? View.VISIBLE : View.GONE);

        // Section 2 - Description Paragraphs
        itemCount = 0;
        ViewGroup section2 = (ViewGroup) findViewById(R.id.mip_tab_details_section2);
        if (generalInfo != null) {
            appendDescription(section2, "General Information", generalInfo);
            itemCount++;
        }
        if (languagesSpoken != null) {
            appendDescription(section2, "Languages Spoken", languagesSpoken);
            itemCount++;
        }
        if (locationDesc != null) {
            appendDescription(section2, "Location Description", locationDesc);
            itemCount++;
        }
        if (paymentText != null) {
            appendDescription(section2, "Payments", paymentText);
            itemCount++;
        }
        if (services != null) {
            appendDescription(section2, "Services", services);
            itemCount++;
        }
        if (slogan != null) {
            appendDescription(section2, "Slogan", slogan);
            itemCount++;
        }
        if (amenities != null) {
            String amenityList = UIUtil.commaSeparate(amenities);
            appendDescription(section2, "Amenities", amenityList);
            itemCount++;
        }
        section2.setVisibility(itemCount > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * itemCount++ passes the value before incrementing, so rows get 0, 1, 2 in the order added,
     * e.g. with only attire and parking present, attire gets 0 and parking gets 1; appendFeature
     * uses this for stripes and top margin.
     */
    private void buildFeatures(JSONObject features) {
        // "features" JSON - fields (similar set of sections as "details")
        JSONArray alcohol               = features.optJSONArray("alcohol");
        JSONArray ambiance              = features.optJSONArray("ambiance");
        JSONArray attire                = features.optJSONArray("attire");
        JSONArray cuisine               = features.optJSONArray("cuisine");
        JSONArray genFeatures           = features.optJSONArray("features");
        JSONArray foodService           = features.optJSONArray("food_service");
        JSONArray parking               = features.optJSONArray("parking");
        JSONArray seating               = features.optJSONArray("seating");
        JSONArray wheelchairAccessible  = features.optJSONArray("wheelchair_accessible");
        int itemCount = 0;

        // Section 2 - Features
        ViewGroup section2 = (ViewGroup) findViewById(R.id.mip_tab_details_section2);
        if (alcohol != null) {
            appendFeature(section2, "Alcohol", alcohol, itemCount++);
        }
        if (ambiance != null) {
            appendFeature(section2, "Ambiance", ambiance, itemCount++);
        }
        if (attire != null) {
            appendFeature(section2, "Attire", attire, itemCount++);
        }
        if (cuisine != null) {
            appendFeature(section2, "Cuisine", cuisine, itemCount++);
        }
        if (genFeatures != null) {
            appendFeature(section2, "Features", genFeatures, itemCount++);
        }
        if (foodService != null) {
            appendFeature(section2, "Food Service", foodService, itemCount++);
        }
        if (parking != null) {
            appendFeature(section2, "Parking", parking, itemCount++);
        }
        if (seating != null) {
            appendFeature(section2, "Seating", seating, itemCount++);
        }
        if (wheelchairAccessible != null) {
            appendFeature(section2, "Wheelchair Accessibility", wheelchairAccessible, itemCount++);
        }
        // Only switches section 2 on; with no features, the visibility set by buildDescription, or
        // by the layout, is kept.
        if (itemCount > 0 && section2.getVisibility() != View.VISIBLE) {
            section2.setVisibility(View.VISIBLE);
        }
     }

    private void appendDescription(ViewGroup container, String title, String description) {
        View listItem = inflate(getContext(), R.layout.listitem_detail, container);
        // inflate with a non-null root attaches the item and returns the container itself, so
        // these lookups search the whole container for the first view still holding each id; the
        // setId(-1) calls below stop earlier rows from being found again.
        View detailTitle = listItem.findViewById(R.id.detail_title);
        View detailBody = listItem.findViewById(R.id.detail_body);
        {
            if (title != null) {
                ((TextView) detailTitle).setText(title);
            }
            if (description != null) {
                // UIUtil.handleHtml prepares the text before Html.fromHtml turns its markup into
                // styled text.
                description = UIUtil.handleHtml(description);
                ((TextView) detailBody).setText(Html.fromHtml(description));
            }

            // Turn all ID's to -1 so they can be re-used as a list.
            detailTitle.setId(-1);
            detailBody.setId(-1);
        }
    }

    /**
     * Inflating with attachToRoot false returns the item itself, with layout params made by the
     * container, so its margins can be read before it is added. The decode width is screen width
     * minus margins and padding, e.g. 720 px minus 16 + 16 margins minus 8 + 8 padding gives 672.
     */
    private void appendImage(ViewGroup container, byte[] imageBytes) {
        Context context = getContext();
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View imageItem = li.inflate(R.layout.listitem_detail_image, container, false);
        {
            if (imageBytes != null) {
                Resources r = context.getResources();
                DisplayMetrics displayMetrics = r.getDisplayMetrics();
                int imageWidth = displayMetrics.widthPixels;

                ViewGroup.LayoutParams lp = imageItem.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    imageWidth -= mlp.leftMargin + mlp.rightMargin;
                }
                imageWidth -= imageItem.getPaddingLeft() + imageItem.getPaddingRight();

                // The layout's root must be an ImageView, since the inflated item itself is cast
                // to one.
                Drawable image = UIUtil.convertBitmap(context, imageBytes, imageWidth);
                ((ImageView) imageItem).setImageDrawable(image);
            }
        }
        // Added only after sizing, and added even when no bytes were given.
        container.addView(imageItem);
    }

    /**
     * itemCount is the row's zero-based position: even rows get the 0xffe9e9e9 background and odd
     * rows 0xffFBFAF8; row 0 gets a 16 dp top margin, later rows 1 dp.
     */
    private void appendFeature(ViewGroup container, String label, JSONArray values, int itemCount) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View featureItem = layoutInflater.inflate(R.layout.listitem_detail_feature, container, false);
            View featureLabel = featureItem.findViewById(R.id.detail_feature_label);
            View featureList = featureItem.findViewById(R.id.detail_feature_list);
            {
                if (label != null) {
                    ((TextView) featureLabel).setText(label);
                }
                if (values != null) {
                    String featuresString = UIUtil.commaSeparate(values);
                    ((TextView) featureList).setText(featuresString);
                }

                // Add to container
                container.addView(featureItem);

                // Background Stripes
                featureItem.setBackgroundColor((itemCount & 1) == 0 ? 0xffe9e9e9 : 0xffFBFAF8);

                // Top Padding
                int topMargin = itemCount == 0
                        ? UIUtil.convertDensityPixel(16, getContext())
                        : UIUtil.convertDensityPixel(1, getContext());

                // These params were attached during inflation and kept by addView, so setting
                // topMargin changes the added row in place.
                ViewGroup.LayoutParams lp = featureItem.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    mlp.topMargin = topMargin;
                }
            }
    }

    /**
     * Hides only the throbber; any content already built stays.
     */
    public void cancel() {
        setLoading(false); // Business Details
    }
}
