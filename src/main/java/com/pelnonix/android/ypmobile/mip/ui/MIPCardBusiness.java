/*
 * Fills a RelativeLayout card from a business JSON object with the name, address, rating and
 * restaurant info. It makes the call, directions, website and map buttons visible when their data
 * exists, and each button carries its payload as its view tag. The photo area starts as a ViewStub
 * that getPhotoAndVideoView inflates on demand. A Bundle kept as that area's tag holds the video
 * URLs, the photo JSON and the upload flag, and it is copied over whenever the stub is inflated or
 * recreated. update should run before updatePhotoThumbnail, because the video URL that update
 * stores blocks the photo thumbnail.
 */
package com.pelnonix.android.ypmobile.mip.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.view.RatingView;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("javadoc")
public class MIPCardBusiness extends RelativeLayout {

    public MIPCardBusiness(Context context) {
        super(context);
        init();
    }

    public MIPCardBusiness(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.mip_card_business, this);
        setBackgroundResource(R.drawable.mip_card_bg);
    }

    /**
     * Each view is filled only when its field is present, so a missing field leaves the layout's
     * default in place rather than clearing it. A second call does not undo text set by the first.
     */
    public void update(JSONObject business) {
        String name = UIUtil.jsonOptString(business, "name");
        String address = UIUtil.jsonOptString(business, "address");
        String city = UIUtil.jsonOptString(business, "city");
        String state = UIUtil.jsonOptString(business, "state");
        String zip = UIUtil.jsonOptString(business, "zip");
        String assumedGeo = UIUtil.jsonOptString(business, "assumed_geo");
        String phone = UIUtil.jsonOptString(business, "phone");
        String website = UIUtil.getBusinessWebsite(business);
        String cuisine = UIUtil.getRestaurantCuisine(business);
        String videoMovie = UIUtil.getVideoMovieUrl(business);
        String videoImage = UIUtil.getVideoImageUrl(business);
        int price = UIUtil.getRestaurantPrice(business);
        boolean omitAddress = business.optBoolean("omit_address");
        boolean omitPhone = business.optBoolean("omit_phone");
        boolean photosUpload = UIUtil.businessAllowsPhotosUpload(business);
        boolean rateable = business.optBoolean("rateable");

        // A video inflates the photo area. The videoUrl key stored here later stops
        // updatePhotoThumbnail from replacing the video image.
        if (videoMovie != null) {
            View videoView = getPhotoAndVideoView(true);
            Bundle videoData = getPhotoAndVideoData(videoView);
            videoData.putString("videoUrl", videoMovie);
            videoData.putString("videoImageUrl", videoImage);
            View videoOverlay = videoView.findViewById(R.id.photo_overlay_video_icon);
            videoOverlay.setVisibility(View.VISIBLE);
        }

        // Passing false leaves the area uninflated, so the flag may land on the ViewStub's tag.
        // getPhotoAndVideoView copies that tag across when it later inflates the stub.
        if (!photosUpload) {
            View photoView = getPhotoAndVideoView(false);
            Bundle photoData = getPhotoAndVideoData(photoView);
            photoData.putBoolean("photoUpload", false);
        }

        if (name != null) {
            TextView nameView = (TextView) findViewById(R.id.mip_business_card_name);
            nameView.setText(name);
        }

        if ((address != null) || (city != null) || (state != null) ||
            (zip != null)) {
            String fmtAddress;
            // When assumed_geo is y in either case, the shown text is built from city and state
            // alone, and street and zip are dropped.
            if ("y".equalsIgnoreCase(assumedGeo)) {
                fmtAddress = UIUtil.formatAddressAssumed(city, state);
            } else {
                fmtAddress = UIUtil.formatAddress(address, city, state, zip);
            }

            TextView addressView =
                (TextView) findViewById(R.id.mip_business_card_address);
            addressView.setText(fmtAddress);
        }

        // Only the text is hidden; it is still filled above, and the directions button below still
        // gets the full address.
        if (omitAddress) {
            View addressView = findViewById(R.id.mip_business_card_address);
            addressView.setVisibility(View.GONE);
        }

        updateRating(business);

        // Visibility follows rateable alone, which optBoolean gives as false when the key is
        // absent. Ratings filled in by updateRating therefore stay hidden on a non-rateable
        // business.
        View ratingView = findViewById(R.id.mip_business_card_rating);
        ratingView.setVisibility(rateable ? View.VISIBLE : View.GONE);

        if ((price > 0) || (cuisine != null)) {
            String strPrice = UIUtil.formatRestaurantPrice(price);
            CharSequence info = UIUtil.createRestaurantInfo(strPrice, cuisine);

            TextView cuisineView =
                (TextView) findViewById(R.id.mip_business_card_restaurantinfo);
            cuisineView.setText(info);
        }

        // The tag keeps the raw phone string while the button text shows the shrinkAreaCode form.
        // omit_phone suppresses the button even when a number exists.
        if ((phone != null) && !omitPhone) {
            View phoneButton =
                findViewById(R.id.mip_business_card_button_call);
            phoneButton.setVisibility(View.VISIBLE);
            phoneButton.setTag(phone);

            CharSequence fmtPhone = UIUtil.shrinkAreaCode(phone, 12);
            TextView phoneView = (TextView) phoneButton;
            phoneView.setText(fmtPhone);
        }

        if ((address != null) || (city != null) || (state != null) ||
            (zip != null)) {
            String fmtAddress = UIUtil.formatAddress(address, city, state, zip);

            View dirsButton =
                findViewById(R.id.mip_business_card_button_directions);
            dirsButton.setVisibility(View.VISIBLE);
            dirsButton.setTag(fmtAddress);
        }

        if (website != null) {
            View websiteButton =
                findViewById(R.id.mip_business_card_button_website);
            websiteButton.setVisibility(View.VISIBLE);
            websiteButton.setTag(website);
        }

        // search_result holds an object whose businesses array has this business as its only
        // element, sent with type=serp and what=name.
        if (name != null) {
            Intent parameters = new Intent();
            parameters.putExtra("what", name);
            parameters.putExtra("type", "serp");

            // JSONObject.put declares a checked JSONException. On failure the stack trace is
            // printed and the map button keeps whatever state the layout gave it.
            try {
                JSONArray businesses = new JSONArray();
                businesses.put(business);

                JSONObject data = new JSONObject();
                data.put("businesses", businesses);
                parameters.putExtra("search_result", data.toString());

                View mapButton =
                    findViewById(R.id.mip_business_card_button_map);
                mapButton.setVisibility(View.VISIBLE);
                mapButton.setTag(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies ratings when either average_rating or user_rating is present. optDouble yields NaN
     * for an absent key and optInt yields 0, so with only a user rating, setRating receives a NaN
     * average and a count of 0.
     */
    public void updateRating(JSONObject business) {
        double averageRating = business.optDouble("average_rating");
        double userRating = business.optDouble("user_rating");
        int ratingCount = business.optInt("rating_count");

        RatingView ratingView =
            (RatingView) findViewById(R.id.mip_business_card_rating);

        if (!Double.isNaN(averageRating) || !Double.isNaN(userRating)) {
            ratingView.setRating(averageRating, ratingCount);
            ratingView.setUserRatingLabel(userRating);
        }
    }

    public void updatePhotos(JSONArray photos) {
        View photoView = getPhotoAndVideoView(true);
        Bundle photoData = getPhotoAndVideoData(photoView);
        photoData.putString("photosJSON", photos.toString());

        View photoOverlay = photoView.findViewById(
            R.id.photo_overlay_photo_icon);
        photoOverlay.setVisibility(View.VISIBLE);

        String photoCountStr = UIUtil.formatPhotoCount(photos.length());
        TextView countText = (TextView) photoView.findViewById(
            R.id.photo_overlay_photo_count);
        countText.setText(photoCountStr);
    }

    public void updateVideoThumbnail(byte[] photo) {
        View photoView = getPhotoAndVideoView(true);
        ImageView photoImage = (ImageView) photoView.findViewById(R.id.mip_business_card_photo);

        int photoWidth = calculateThumbnailWidth(photoView);
        Drawable photoDrawable = UIUtil.convertBitmap(getContext(), photo,
            photoWidth);
        photoImage.setImageDrawable(photoDrawable);
    }

    public void updatePhotoThumbnail(byte[] photo) {
        View photoView = getPhotoAndVideoView(true);
        Bundle photoData = getPhotoAndVideoData(photoView);
        // Skipped once update has stored a videoUrl, so this call does not overwrite the video's
        // image.
        if (!photoData.containsKey("videoUrl")) {
            ImageView photoImage = (ImageView) photoView.findViewById(R.id.mip_business_card_photo);

            int photoWidth = calculateThumbnailWidth(photoView);
            Drawable photoDrawable = UIUtil.convertBitmap(getContext(), photo,
                photoWidth);
            photoImage.setImageDrawable(photoDrawable);
        }
    }

    /**
     * Works only while the area is still a ViewStub. It inflates the no-photo layout instead of
     * the photo layout and moves the stub's tag onto the result; after that it does nothing.
     */
    public void showAddPhotoButton() {
        View v = findViewById(R.id.mip_business_card_photo_area);
        if (v instanceof ViewStub) {
            ViewStub stub = (ViewStub) v;
            stub.setLayoutResource(R.layout.mip_card_business_nophoto);
            Object tag = stub.getTag();
            stub.inflate().setTag(tag);
        }
    }

    /**
     * Swaps an inflated area back to a ViewStub with the same layout params, id and tag, so it can
     * be inflated again with either layout.
     */
    public void resetPhotoArea() {
        View photoView = findViewById(R.id.mip_business_card_photo_area);

        if (!(photoView instanceof ViewStub)) {
            ViewStub stub = new ViewStub(getContext());
            stub.setLayoutParams(photoView.getLayoutParams());
            int id = photoView.getId();
            // setInflatedId keeps this id on whatever the stub inflates next. Otherwise the new
            // view would take its layout's root id, and lookups by the photo area id could miss
            // it.
            stub.setInflatedId(id);
            stub.setId(id);
            stub.setTag(photoView.getTag());

            UIUtil.replaceInParent(photoView, stub);
        }
    }

    /**
     * With inflate false, the current view comes back as is and may be the stub itself. With true,
     * a stub is inflated with the photo layout, and an already inflated area is returned
     * unchanged.
     */
    private View getPhotoAndVideoView(boolean inflate) {
        View photoView = findViewById(R.id.mip_business_card_photo_area);
        if (inflate && (photoView instanceof ViewStub)) {
            ViewStub stub = (ViewStub) photoView;
            stub.setLayoutResource(R.layout.mip_card_business_photo);

            // ViewStub.inflate replaces the stub in its parent, so the tag is moved over to keep
            // the shared Bundle.
            Object tag = stub.getTag();

            photoView = stub.inflate();
            photoView.setTag(tag);
        }

        return photoView;
    }

    /**
     * The tag must be a Bundle or null. A null tag gets a new Bundle attached, so later calls on
     * the same view share that instance.
     */
    private Bundle getPhotoAndVideoData(View dataView) {
        Bundle photoData = (Bundle) dataView.getTag();
        if (photoData == null) {
            photoData = new Bundle();
            dataView.setTag(photoData);
        }

        return photoData;
    }

    /**
     * Uses the width from the layout params, so the area needs a fixed pixel width. For example, a
     * width of 120 with 8 padding on each side gives 104.
     */
    private int calculateThumbnailWidth(View v) {
        int thumbnailWidth = v.getLayoutParams().width;
        int p = v.getPaddingLeft() + v.getPaddingRight();

        thumbnailWidth -= p;

        return thumbnailWidth;
    }
}
