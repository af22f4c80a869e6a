/*
 * Builds one small grid tile from the fc_grid_item_small layout, with a network image,
 * placeholders for when no image is set, and a caption of a name and a count. Unlike the big tile,
 * it sets no size in code. The image size used in the cropped-image URL comes from the inflated
 * layout's params, and the caption width is fixed. Each tile carries 12dp of right padding, and
 * setAsLeftMost adds 16dp on the left.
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

public class FCGridItemSmall extends FrameLayout
{
    /**
     * Kept from the constructor so setImageUrl can fetch the shared Volley image loader.
     */
    private Context mContext;

    public FCGridItemSmall(Context context)
    {
        super(context);
        init(context);
    }

    private void init(Context context)
    {
        mContext = context;
        inflate(context, R.layout.fc_grid_item_small, this);

    	// padding on the right only
        int twelve = ViewUtil.convertDp(12, context);
    	setPadding(0, 0, twelve, 0);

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
        // The width and height are read straight from the image's layout params as inflated, so
        // the requested crop matches the size the layout declares.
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
        // always make the text label the same size, 104dp
        int maxWidth = ViewUtil.convertDp(104, getContext());

        // Wraps the name plus a "(count)" suffix over at most two lines; a count of 12 gives the
        // suffix "(12)".
        ViewUtil.displayCombinedText(maxWidth, 2, getText(), text, String.format("(%s)", totalResults));

        getTextMissing().setText(UIUtil.formatMyBookCategoryMissingText(text));
    }

    /**
     * Only the left padding changes. The 12dp right padding from init and the current top and
     * bottom padding are kept.
     */
    public void setAsLeftMost()
    {
        int _16dp = ViewUtil.convertDp(16, getContext());
        setPadding(_16dp, getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }
}
