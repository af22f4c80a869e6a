/*
 * Draws one tile of the home screen's book grid: an image from a drawable or a URL, a title with
 * an optional count in brackets, a shared icon and a Facebook profile picture. The frame inflates
 * its layout into itself, and each private getter looks its child up by id on every call, so no
 * view references are held. A drawable id of 0 shows a placeholder image and a text built from the
 * title.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.facebook.login.widget.ProfilePictureView;
import com.pelnonix.android.net.VolleyRequestQueue;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.util.BitmapCache;
import com.pelnonix.android.ypmobile.util.UIUtil;

public class HomeMyBookGridItem extends FrameLayout {

	private Context mContext;

	public HomeMyBookGridItem(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		inflate(context, R.layout.my_book_home_grid_item, this);
		int padding = ViewUtil.convertDp(6, context);
		// Adds 6dp of side padding only; top and bottom stay 0.
		setPadding(padding, 0, padding, 0);
		ViewUtil.adjustTextViewMargins(this);
	}

	private View getItemView() {
		return findViewById(R.id.my_book_home_image_holder);
	}

	private YPNetworkImageView getImage() {
		return (YPNetworkImageView) findViewById(R.id.my_book_home_image);
	}

	private TextView getText() {
		return (TextView) findViewById(R.id.my_book_home_text);
	}

	private TextView getCount() {
		return (TextView) findViewById(R.id.my_book_home_count);
	}

	private ImageView getImageMissing() {
		return (ImageView) findViewById(R.id.my_book_home_image_missing);
	}

	private TextView getTextMissing() {
		return (TextView) findViewById(R.id.my_book_home_text_missing);
	}

	private ImageView getSharedIcon() {
		return (ImageView) findViewById(R.id.my_book_home_shared_icon);
	}

	private ProfilePictureView getProfilePicture() {
		return (ProfilePictureView) findViewById(R.id.my_book_home_profile_picture);
	}

	@Override
	public void setBackgroundResource(int resid) {
		// Applies the background to the image holder, the shared icon and the profile picture
		// instead of to the frame itself.
		getItemView().setBackgroundResource(resid);
		getSharedIcon().setBackgroundResource(resid);
		getProfilePicture().setBackgroundResource(resid);
	}

	public void setTextColor(int resid) {
		getText().setTextColor(resid);
	}

	public void setCountColor(int resid) {
		getCount().setTextColor(resid);
	}

	public void setImageResource(int resid) {
		getImage().setLocalDrawableResource(resid);
		// A 0 resource shows the missing-image placeholder and text; any other id hides them.
		getImageMissing().setVisibility(resid == 0 ? View.VISIBLE : View.GONE);
		getTextMissing().setVisibility(resid == 0 ? View.VISIBLE : View.GONE);
	}

	public void setImageUrl(String url, BitmapCache cache) {
		YPNetworkImageView urlImageView = getImage();
		ImageLoader mNetworkImageLoader = VolleyRequestQueue.getInstance(mContext).getImageLoader();
        // Appends a fixed 140 by 100 dp crop size converted to pixels. If those convert to 280 and
        // 200, the request ends in '_280x200_crop.jpg'.
        StringBuilder sb = new StringBuilder(url);
		sb.append("_");
		sb.append(ViewUtil.convertDp(140, getContext()));
		sb.append("x");
		sb.append(ViewUtil.convertDp(100, getContext()));
		sb.append("_crop.jpg");
        urlImageView.setImageUrl(sb.toString(), mNetworkImageLoader);
		getImageMissing().setVisibility(View.GONE);
		getTextMissing().setVisibility(View.GONE);
	}

	public void setText(String text, int count) {
		getText().setText(text);
		// A negative count clears the count text; a count of 3 shows as '(3)'.
		getCount().setText(count >= 0 ? "(" + count + ")" : null);
		getTextMissing().setText(UIUtil.formatMyBookCategoryMissingText(text));
	}

	public void setShared(boolean shared) {
		getSharedIcon().setVisibility(shared ? View.VISIBLE : View.GONE);
	}

	public void setFacebookProfile(boolean isVisible, String profileId) {
		ProfilePictureView ppv = getProfilePicture();
		ppv.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		// The profile id is set only when the picture is shown, so hiding the picture keeps the
		// old id.
		if (isVisible) {
			ppv.setProfileId(profileId);
		}
	}
}
