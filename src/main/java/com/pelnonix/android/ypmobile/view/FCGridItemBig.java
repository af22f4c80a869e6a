/*
 * Builds one large grid tile from the fc_grid_item_big layout. The tile holds a network image, a
 * placeholder image and placeholder text for when no image is set, a caption and a loading
 * spinner. setImageWidth sizes the tile and its image area at a fixed width-to-height ratio.
 * setImageUrl puts that size into the request URL and setText wraps the caption to the tile width,
 * and both read those layout params, so setImageWidth must run first. setImageResource and
 * setImageUrl decide whether the placeholders show, and showSpinner later hides and restores the
 * contents without undoing that choice.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelnonix.android.net.VolleyRequestQueue;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.util.BitmapCache;
import com.pelnonix.android.ypmobile.util.UIUtil;

public class FCGridItemBig extends FrameLayout
{
    /**
     * Width divided by height of the image area; a 320px width gives a height of (int)(320 / 1.6)
     * = 200px.
     */
    private final double IMAGE_RATIO = 1.6;

    /**
     * Kept from the constructor so setImageUrl can fetch the shared Volley image loader.
     */
    private Context mContext;

    public FCGridItemBig(Context context)
    {
        super(context);
        init(context);
    }

    private void init(Context context)
    {
        mContext = context;
        // Inflates with this view as the root, so each findViewById lookup below searches the
        // inflated children.
        inflate(context, R.layout.fc_grid_item_big, this);
        ViewUtil.adjustTextViewMargins(this);
    }

    private NetworkImageView getImage()
    {
        return (NetworkImageView)findViewById(R.id.fcGridItemImage);
    }

    private ImageView getImageMissing()
    {
        return (ImageView)findViewById(R.id.fcGridItemImageMissing);
    }

    private TextView getText()
    {
        return (TextView)findViewById(R.id.fcGridItemText);
    }

    private TextView getTextMissing()
    {
        return (TextView)findViewById(R.id.fcGridItemTextMissing);
    }

    /**
     * Gives the tile the requested width and lets its height follow its content. The image, the
     * placeholder image and the placeholder text all get height width / IMAGE_RATIO, so the
     * placeholder covers exactly the image area. The children's existing layout params are edited
     * in place, not replaced.
     */
    public void setImageWidth(int width)
    {
        setLayoutParams(new FrameLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT));

        ImageView image = getImage();
        image.getLayoutParams().width = width;
        image.getLayoutParams().height = (int)(width / IMAGE_RATIO);

        ImageView imageMissing = getImageMissing();
        imageMissing.getLayoutParams().width = width;
        imageMissing.getLayoutParams().height = (int)(width / IMAGE_RATIO);

        TextView textMissing = getTextMissing();
        textMissing.getLayoutParams().height = (int)(width / IMAGE_RATIO);
    }

    /**
     * An id of 0 clears the image and shows both placeholders; any other id hides them.
     */
    public void setImageResource(int imageId)
    {
        getImage().setImageResource(imageId);
        getImageMissing().setVisibility(imageId == 0 ? VISIBLE : GONE);
        getTextMissing().setVisibility(imageId == 0 ? VISIBLE : GONE);
    }

    public void setImageUrl(String url, BitmapCache bitmapCache)
    {
        NetworkImageView image = getImage();

        ImageLoader imageLoader = VolleyRequestQueue.getInstance(mContext).getImageLoader();

        // ask the server for a cropped image of the view's size: <url>_<w>x<h>_crop.jpg
        StringBuilder urlBuilder = new StringBuilder(url);
        urlBuilder.append("_");
        // With setImageWidth(320) called first, this builds "<url>_320x200_crop.jpg", so the size
        // asked for matches what setImageWidth gave the view.
        urlBuilder.append(image.getLayoutParams().width);
        urlBuilder.append("x");
        urlBuilder.append(image.getLayoutParams().height);
        urlBuilder.append("_crop.jpg");
        image.setImageUrl(urlBuilder.toString(), imageLoader);

        getImageMissing().setVisibility(View.GONE);
        getTextMissing().setVisibility(View.GONE);
    }

    public void setText(String text, int totalResults)
    {
        // The caption width is the tile width that setImageWidth stored in the layout params, less
        // 12dp, so it depends on that call having been made.
        int maxWidth = getLayoutParams().width - ViewUtil.convertDp(12, getContext());

        // name and count, wrapped over at most two lines
        ViewUtil.displayCombinedText(maxWidth, 2, getText(), text, String.format("(%s)", totalResults));

        // The placeholder text is built from the category name only, without the count.
        getTextMissing().setText(UIUtil.formatMyBookCategoryMissingText(text));
    }

    /**
     * Uses INVISIBLE rather than GONE for the other children, so the tile keeps its size while the
     * spinner shows.
     */
    public void showSpinner(boolean show)
    {
        findViewById(R.id.fcGridItemSpinner).setVisibility(show ? VISIBLE : GONE);

        if (show)
        {
            // make everything else invisible
            findViewById(R.id.fcGridItemImage).setVisibility(INVISIBLE);
            findViewById(R.id.fcGridItemImageTint).setVisibility(INVISIBLE);
            setVisibilityUnlessGone(R.id.fcGridItemImageMissing, INVISIBLE);
            setVisibilityUnlessGone(R.id.fcGridItemTextMissing, INVISIBLE);
            findViewById(R.id.fcGridItemText).setVisibility(INVISIBLE);
        }
        else
        {
            // restore everything else
            findViewById(R.id.fcGridItemImage).setVisibility(VISIBLE);
            findViewById(R.id.fcGridItemImageTint).setVisibility(VISIBLE);
            setVisibilityUnlessGone(R.id.fcGridItemImageMissing, VISIBLE);
            setVisibilityUnlessGone(R.id.fcGridItemTextMissing, VISIBLE);
            findViewById(R.id.fcGridItemText).setVisibility(VISIBLE);
        }
    }

    /**
     * Placeholders set to GONE because an image was set stay GONE through both spinner show and
     * hide. Only views that are not GONE switch between VISIBLE and INVISIBLE.
     */
    private void setVisibilityUnlessGone(int id, int visibility)
    {
        View view = findViewById(id);
        if (view.getVisibility() != GONE)
        {
            view.setVisibility(visibility);
        }
    }
}
