/*
 * A grid cell for a category, with an image, a name, a count, a placeholder shown when there is no
 * image, and a checked overlay. State lives in the views themselves: checked is the overlay's
 * visibility, and the current count is the tag on the count view. Callers fill the cell with
 * setImageResource or setImageUrl, setText and setChecked.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.pelnonix.android.net.VolleyRequestQueue;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.util.BitmapCache;
import com.pelnonix.android.ypmobile.util.UIUtil;

public class MyBookOrganizeGridItem extends FrameLayout {

    private Context mContext;

    public MyBookOrganizeGridItem(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        inflate(context, R.layout.mybook_organize_grid_item, this);
        // Gives the cell 4dp of padding on every side.
        int padding = ViewUtil.convertDp(4, context);
        setPadding(padding, padding, padding, padding);
        ViewUtil.adjustTextViewMargins(this);
    }

    private YPNetworkImageView getImage() {
        return (YPNetworkImageView)findViewById(R.id.mybook_organize_grid_image);
    }

    private TextView getText() {
        return (TextView)findViewById(R.id.mybook_organize_grid_text);
    }

    private TextView getCount() {
        return (TextView)findViewById(R.id.mybook_organize_grid_count);
    }

    private ImageView getImageMissing() {
        return (ImageView)findViewById(R.id.mybook_organize_grid_image_missing);
    }

    private TextView getTextMissing() {
        return (TextView)findViewById(R.id.mybook_organize_grid_text_missing);
    }

    private ImageView getCheckedOverlay() {
        return (ImageView)findViewById(R.id.mybook_organize_grid_checked_frame);
    }

    /**
     * A resource id of 0 shows the placeholder image and text; any other id hides them.
     */
    public void setImageResource(int resId) {
        getImage().setLocalDrawableResource(resId);
        getImageMissing().setVisibility(resId == 0 ? VISIBLE : GONE);
        getTextMissing().setVisibility(resId == 0 ? VISIBLE : GONE);
    }

    /**
     * The requested URL is the given one with a size suffix. For example, if convertDp returns 280
     * and 200, "u" becomes "u_280x200_crop.jpg". The placeholder is hidden as soon as the request
     * is set.
     */
    public void setImageUrl(String url, BitmapCache cache) {
        YPNetworkImageView urlImageView = getImage();
        ImageLoader networkImageLoader = VolleyRequestQueue.getInstance(mContext).getImageLoader();
        StringBuilder sb = new StringBuilder(url);
        sb.append("_");
        sb.append(ViewUtil.convertDp(140, getContext()));
        sb.append("x");
        sb.append(ViewUtil.convertDp(100, getContext()));
        sb.append("_crop.jpg");
        urlImageView.setImageUrl(sb.toString(), networkImageLoader);
        getImageMissing().setVisibility(View.GONE);
        getTextMissing().setVisibility(View.GONE);
    }

    /**
     * The placeholder text is built from the same name, so a cell without an image still shows it.
     */
    public void setText(String name, int count) {
        getText().setText(name);
        setCount(count);
        getTextMissing().setText(UIUtil.formatMyBookCategoryMissingText(name));
    }

    /**
     * A negative count clears the text, while the tag never goes below 0. For example, -1 gives
     * null text and tag 0, and 5 gives "(5)" and tag 5.
     */
    public void setCount(int count) {
        getCount().setText(count >= 0 ? "(" + count + ")" : null);
        getCount().setTag(Integer.valueOf(count <= 0 ? 0 : count));
    }

    public void setChecked(boolean checked) {
        getCheckedOverlay().setVisibility(checked ? VISIBLE : GONE);
    }

    /**
     * Reads the overlay's visibility, so only setChecked changes the answer.
     */
    public boolean isChecked() {
        return getCheckedOverlay().getVisibility() == VISIBLE;
    }

    /**
     * setCount must have run first, or the tag is null and unboxing it fails.
     */
    public int getCurrentCount() {
        return (Integer)getCount().getTag();
    }

    public void setCountVisibility(boolean visibility) {
        getCount().setVisibility(visibility ? View.VISIBLE : View.GONE);
    }
}
