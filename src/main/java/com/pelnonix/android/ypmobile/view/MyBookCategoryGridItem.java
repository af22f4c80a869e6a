/*
 * Draws one tile of a book category grid, sized from a given width with the image at a 1.6
 * width-to-height ratio. setImageWidth sets the frame and image sizes, and setImageUrl and setText
 * then read those sizes, so it has to run before them. The image comes from a drawable or from a
 * URL whose crop suffix matches the image's size, and a drawable id of 0 shows a placeholder image
 * and text. Child views are looked up by id on each call instead of being held.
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

public class MyBookCategoryGridItem extends FrameLayout {

	private final double IMAGE_RATIO = 1.6; // width / height

	private Context mContext;

	public MyBookCategoryGridItem(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		inflate(context, R.layout.my_book_category_grid_item, this);
		ViewUtil.adjustTextViewMargins(this);
	}

	public void setType(String type) {
		// 'add' in any letter case gets the dotted outline, and any other type gets the dark gray
		// one. Both are set on the frame itself.
		if (type.equalsIgnoreCase("add")) {
			setBackgroundResource(R.drawable.dotted_line_background);
		} else {
			setBackgroundResource(R.drawable.dark_gray_line_background);
		}
	}

	private YPNetworkImageView getImage() {
		return (YPNetworkImageView) findViewById(R.id.my_book_category_image);
	}

	private TextView getText() {
		return (TextView) findViewById(R.id.my_book_category_text);
	}

	private ImageView getImageMissing() {
		return (ImageView) findViewById(R.id.my_book_category_image_missing);
	}

	private TextView getTextMissing() {
		return (TextView) findViewById(R.id.my_book_category_text_missing);
	}

	private ImageView getSharedIcon() {
		return (ImageView) findViewById(R.id.my_book_category_shared_icon);
	}

	private ProfilePictureView getProfilePicture() {
		return (ProfilePictureView) findViewById(R.id.my_book_category_profile_picture);
	}

	public void setImageWidth(int width) {
		LayoutParams layoutParams = new FrameLayout.LayoutParams(width,
		        LayoutParams.WRAP_CONTENT);
		setLayoutParams(layoutParams);

		YPNetworkImageView image = getImage();
		image.getLayoutParams().width = width;
		// The height is the width divided by 1.6 and truncated, so a width of 300 gives 187.
		image.getLayoutParams().height = (int) (width / IMAGE_RATIO);

		ImageView imageMissing = getImageMissing();
		imageMissing.getLayoutParams().width = width;
		imageMissing.getLayoutParams().height = (int) (width / IMAGE_RATIO);

		TextView textMissing = getTextMissing();
		// Only the height of the missing text is set, so its width stays as the layout gives it.
		textMissing.getLayoutParams().height = (int) (width / IMAGE_RATIO);
	}

	public void setImageResource(int resid) {
		getImage().setLocalDrawableResource(resid);
		getImageMissing().setVisibility(resid == 0 ? View.VISIBLE : View.GONE);
		getTextMissing().setVisibility(resid == 0 ? View.VISIBLE : View.GONE);
	}

	public void setImageUrl(String url, BitmapCache cache) {
		YPNetworkImageView urlImageView = getImage();
		ImageLoader mNetworkImageLoader = VolleyRequestQueue.getInstance(mContext).getImageLoader();
		StringBuilder sb = new StringBuilder(url);
		sb.append("_");
		// The crop size comes from the layout params set by setImageWidth. A width of 320 gives
		// '_320x200_crop.jpg'.
		sb.append(urlImageView.getLayoutParams().width);
		sb.append("x");
		sb.append(urlImageView.getLayoutParams().height);
		sb.append("_crop.jpg");
		urlImageView.setImageUrl(sb.toString(), mNetworkImageLoader);
		getImageMissing().setVisibility(View.GONE);
		getTextMissing().setVisibility(View.GONE);
	}

	public void setText(String text, int count) {
		// The space for the text is the tile width less 12dp, read from the layout params that
		// setImageWidth set.
		int totalWidth = getLayoutParams().width - ViewUtil.convertDp(12, getContext());
		ViewUtil.displayCombinedText(totalWidth, 1, getText(), text,
		        String.format("(%s)", count));
		getTextMissing().setText(UIUtil.formatMyBookCategoryMissingText(text));
	}

	public void setShared(boolean shared) {
		getSharedIcon().setVisibility(shared ? View.VISIBLE : View.GONE);
	}

	public void setFacebookProfile(boolean isVisible, String profileId) {
		ProfilePictureView ppv = getProfilePicture();
		ppv.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		if (isVisible) {
			ppv.setProfileId(profileId);
		}
	}
}
