/*
 * Lays out a business's photos in a RecyclerView as rows of up to three images, each row being one
 * adapter item. The flat image list is cut into a two-level array of rows: full rows of three
 * alternate between two mirrored layouts, and a final row of one or two images is added only once
 * every image has been loaded. Binding a row resolves an image URL per cell, loads it with Glide,
 * wires clicks back to the listener with the image's flat index, and places a 360 or video overlay
 * icon where needed. Binding near the end requests the next page through the listener once, and
 * updateArrayOfImages swaps in the longer list, rebuilds the rows and re-arms that request.
 */
package com.pelnonix.android.ypmobile.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Image;
import com.pelnonix.android.ypmobile.listeners.GalleryAdapterListener;
import com.pelnonix.android.ypmobile.util.PhotoUtil;
import com.pelnonix.android.ypmobile.view.CaptionedImageView;

import java.util.ArrayList;
import java.util.Arrays;

public class BusinessPhotoGalleryAdapter extends RecyclerView.Adapter
{
    /**
     * Flat list of Image objects, indexed as row * 3 + column by every binding step.
     */
    private ArrayList m_images;
    /**
     * Rows built from m_images; each inner array holds three images, or one or two for a final
     * short row.
     */
    private Image[][] arrayOfRows;
    private final Context m_context;
    private final GalleryAdapterListener m_listener;
    /**
     * Set when getMoreImages has been fired and cleared only by updateArrayOfImages, so each page
     * is requested once.
     */
    private boolean isDownolading;
    private final int m_screenWidth;
    /**
     * Number of images the server reports in total, compared with m_currentImgCount to decide
     * whether more pages remain.
     */
    private int m_totalImages;
    private int m_currentImgCount;
    /**
     * Once true it stays true for this adapter; it gates both the 360 and video URL choice and the
     * overlay placement in setImage.
     */
    private boolean m_hasVideoOr360 = false;

    public BusinessPhotoGalleryAdapter(Context context, ArrayList arrayOfImages, int total, GalleryAdapterListener listener)
    {
        super();
        m_context = context;
        m_images = arrayOfImages;
        m_totalImages = total;
        m_currentImgCount = m_images.size();
        m_listener = listener;
        m_screenWidth = ViewUtil.getScreenWidth();
        // m_images and m_currentImgCount must be set before this call, because createImageBuckets
        // reads both.
        arrayOfRows = createImageBuckets(arrayOfImages);
        for (Image img : (ArrayList<Image>)arrayOfImages)
        {
            if ("yp360".equals(img.blobMediaType) || "video_ad".equals(img.blobMediaType))
            {
                m_hasVideoOr360 = true;
                break;
            }
        }
    }

    /**
     * Returns a new outer array holding the rows of the first argument followed by those of the
     * second; the inner row arrays are shared, not copied.
     */
    private Image[][] appendImageArrays(Image[][] aOfRow1, Image[][] aOfRow2)
    {
        Image[][] tempArray = Arrays.copyOf(aOfRow1, aOfRow1.length + aOfRow2.length);
        System.arraycopy(aOfRow2, 0, tempArray, aOfRow1.length, aOfRow2.length);
        return tempArray;
    }

    /**
     * Returns null for an empty or null list, which getItemCount turns into zero rows. For
     * example, with 7 images loaded out of 20 only two full rows are built and image 6 waits for
     * the next page; with 7 out of 7 the else branch adds image 6 alone as a third row.
     */
    private Image[][] createImageBuckets(ArrayList arrayOfImages)
    {
        if (arrayOfImages == null || arrayOfImages.size() <= 0)
        {
            return null;                                                 // there are no images
        }
        //  all rows are full  or  more images are still to be loaded
        if (m_currentImgCount % 3 == 0 || m_currentImgCount < m_totalImages)          //  create all rows from current list
        {
            return getFullRowArray(arrayOfImages);
        }
        else                                                                   //  all images are loaded, so add the remaining ones as a shorter last row
        {
            // Images past the last multiple of three, e.g. 8 images gives 2, starting at index 6.
            int nToSkip = m_images.size() % 3;
            int startIndex = m_images.size() - nToSkip;
            Image[] aOfImages = new Image[nToSkip];

            for (int i = 0; i < nToSkip; i++)
            {
                aOfImages[i] = (Image)m_images.get(startIndex);
                startIndex++;
            }
            Image[][] fullRowArray = getFullRowArray(arrayOfImages);

            if (fullRowArray != null)
            {
                return appendImageArrays(fullRowArray, new Image[][] { aOfImages });
            }
            else
            {
                return new Image[][] {aOfImages};
            }
        }
    }


    /**
     * Counts rows from the argument's size but fills them from m_images, so both must be the same
     * list, as the constructor and updateArrayOfImages ensure; a list of fewer than three images
     * yields an empty array, not null.
     */
    private Image[][] getFullRowArray(ArrayList arrayOfImages)
    {
        int nrows = arrayOfImages.size() / 3;
        Image[][] fullRows = new Image[nrows][];

        for (int i = 0; i < nrows; i++)
        {
            Image[] aOfImages = new Image[3];
            for (int j = 0; j < 3; j++)
            {
                aOfImages[j] = (Image)m_images.get(i*3 + j);
            }
            fullRows[i] = aOfImages;
        }
        return fullRows;
    }

    /**
     * Converts a row and column back to the image's index in the flat list, e.g. row 2, column 1
     * is index 7.
     */
    private int getPositionInDateList(int rowNum, int indexInRow)
    {
        return rowNum * 3 + indexInRow;
    }

    /**
     * Any type other than these two leaves the view's current background untouched.
     */
    private void setOverlayBackground(String type, ImageView imageView) {
        if ("yp360".equals(type)) {
            imageView.setBackground(ContextCompat.getDrawable(m_context, R.drawable.ic_360_overlay_50x50));
        }

        else if ("video_ad".equals(type)) {
            imageView.setBackground(ContextCompat.getDrawable(m_context, R.drawable.ic_video_play_overlay_54x54));
        }

    }

    /**
     * size is the pixel edge of the cell, used both to request a sized image URL and to test the
     * URL for centerInside.
     */
    private void setImage(final RecyclerView.ViewHolder viewHolder, ImageView imageView, final int itemType, final int currentRow, final int columnIndex, final int size)
    {
        int positionInDateList = getPositionInDateList(currentRow, columnIndex);
        String imageURL = null;
        // This flag is set in the constructor and also by updateArrayOfImages when a later page
        // brings a 360 or video item.
        if (m_hasVideoOr360) {
            if ("yp360".equals(((Image)m_images.get(positionInDateList)).blobMediaType)) {
                imageURL = PhotoUtil.get360SizedImgPath(m_context, ((Image)m_images.get(positionInDateList)).imagePath, size, size);
            }

            else if ("video_ad".equals(((Image)m_images.get(positionInDateList)).blobMediaType)) {
                imageURL = ((Image)m_images.get(positionInDateList)).imagePath;
            }
        }

        // Ordinary photos, and 360 or video items when the flag is off, land here: TripAdvisor
        // photos use their full path and all others get a CDN URL built from the smaller of width
        // and height.
        if (imageURL == null) {
            if ((((Image)m_images.get(positionInDateList)).userType != null) && (((Image)m_images.get(positionInDateList)).userType.equals("TripAdvisor")))

            {
                imageURL = ((Image)m_images.get(positionInDateList)).fullImagePath;
            }

            else
            {
                imageURL = PhotoUtil.createCDNImageUrl(size, size, ((Image)m_images.get(positionInDateList)).imagePath, ((Image)m_images.get(positionInDateList)).width < ((Image)m_images.get(positionInDateList)).height ? ((Image)m_images.get(positionInDateList)).width : ((Image)m_images.get(positionInDateList)).height);
            }
        }

        // Only the first cell of a row gets centerInside, and only when the URL carries the
        // requested "SIZExSIZE" text; other cells use Glide's default scaling.
        RequestBuilder<Drawable> requestBuilder = (imageURL.contains(size + "x" + size)) && (columnIndex == 0) ? Glide.with(m_context).load(imageURL).apply(new RequestOptions().centerInside()) : Glide.with(m_context).load(imageURL);
        requestBuilder.into(imageView);

        boolean isCaptioned = false;

        if (!TextUtils.isEmpty(((Image)m_images.get(positionInDateList)).caption)) {
            isCaptioned = true;
        }

        ((CaptionedImageView)imageView).setCaptioned(isCaptioned);

        // The flat index is stored on the view under its own id so the click handler reads the
        // position of the image currently bound, even after the view is recycled.
        imageView.setTag(imageView.getId(), positionInDateList);
        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                m_listener.onItemClick((int)v.getTag(v.getId()));
            }
        });

        if (m_hasVideoOr360) {
            // Type 1 rows have no overlay views, so there is nothing to place.
            if (itemType == 1) {
                return;
            }
            int rowLayoutMargin;
            String mediaType = ((Image) m_images.get(positionInDateList)).blobMediaType;
            // The overlay is hidden with INVISIBLE rather than removed, so a recycled row that
            // showed an overlay before does not keep it for a plain photo.
            int overlayVisibility = ("yp360".equals(mediaType) || "video_ad".equals(mediaType)) ? View.VISIBLE : View.INVISIBLE;
            switch (itemType) {
                case 3:
                    ((RowSingleViewHolder) viewHolder).overlay.setVisibility(overlayVisibility);
                    setOverlayBackground(((Image) m_images.get(positionInDateList)).blobMediaType, ((RowSingleViewHolder) viewHolder).overlay);
                    break;
                case 2:
                    if (columnIndex == 0) {
                        ((RowDoubleViewHolder) viewHolder).overlay1.setVisibility(overlayVisibility);
                        // Centres the icon horizontally in the left half: the half's centre is a
                        // quarter of the screen width, less 26 dp converted by ViewUtil.convertDp;
                        // on a 1080 px screen that is 270 px minus that value.
                        rowLayoutMargin = m_screenWidth / 4 - ViewUtil.convertDp(26, m_context);
                        ViewGroup.MarginLayoutParams overlay1Params = (RelativeLayout.LayoutParams) ((RowDoubleViewHolder) viewHolder).overlay1.getLayoutParams();
                        overlay1Params.setMarginStart(rowLayoutMargin);
                        setOverlayBackground(((Image) m_images.get(positionInDateList)).blobMediaType, ((RowDoubleViewHolder) viewHolder).overlay1);
                    } else if (columnIndex == 1) {
                        ((RowDoubleViewHolder) viewHolder).overlay2.setVisibility(overlayVisibility);
                        // Same as the left cell but centred on three quarters of the width, the
                        // middle of the right half.
                        rowLayoutMargin = 3 * m_screenWidth / 4 - ViewUtil.convertDp(26, m_context);
                        ViewGroup.MarginLayoutParams overlay2Params = (RelativeLayout.LayoutParams) ((RowDoubleViewHolder) viewHolder).overlay2.getLayoutParams();
                        overlay2Params.setMarginStart(rowLayoutMargin);
                        setOverlayBackground(((Image) m_images.get(positionInDateList)).blobMediaType, ((RowDoubleViewHolder) viewHolder).overlay2);
                    }
                    break;
                case 0:
                    if (columnIndex == 0) {
                        ((Row1ViewHolder) viewHolder).overlay1.setVisibility(overlayVisibility);
                        // The large left image is two thirds of the width wide, so its centre sits
                        // at one third of the width.
                        rowLayoutMargin = m_screenWidth / 3 - ViewUtil.convertDp(26, m_context);
                        ViewGroup.MarginLayoutParams overlay1Params = (RelativeLayout.LayoutParams) ((Row1ViewHolder) viewHolder).overlay1.getLayoutParams();
                        overlay1Params.setMarginStart(rowLayoutMargin);
                        setOverlayBackground(((Image) m_images.get(positionInDateList)).blobMediaType, ((Row1ViewHolder) viewHolder).overlay1);
                    } else if (columnIndex == 1) {
                        ((Row1ViewHolder) viewHolder).overlay2.setVisibility(overlayVisibility);
                        // The upper small image spans the right third and is one third of the
                        // width tall, so its centre is at 5/6 of the width across and 1/6 down;
                        // the third cell of this row gets no overlay.
                        int rowTopMargin = m_screenWidth / 6 - ViewUtil.convertDp(26, m_context);
                        rowLayoutMargin = 5 * m_screenWidth / 6 - ViewUtil.convertDp(26, m_context);
                        ViewGroup.MarginLayoutParams overlay2Params = (RelativeLayout.LayoutParams) ((Row1ViewHolder) viewHolder).overlay2.getLayoutParams();
                        overlay2Params.setMargins(rowLayoutMargin, rowTopMargin, 0, 0);
                        setOverlayBackground(((Image) m_images.get(positionInDateList)).blobMediaType, ((Row1ViewHolder) viewHolder).overlay2);
                    }
                    break;

            }            //  ----------create overlay view--------------//
        }
    }

    @Override
    public int getItemCount()
    {
        // One adapter item per row, not per image.
        return arrayOfRows == null ? 0 : arrayOfRows.length;
    }

    @Override
    public int getItemViewType(int position)
    {
        // With no rows getItemCount is zero, so this fallback is not reached during normal
        // binding.
        if (arrayOfRows == null || arrayOfRows.length <= 0)
        {
            return 3;
        }
        switch (arrayOfRows[position].length)
        {
            case 3:
            {
                // Full rows alternate the big image between left (type 0, even rows) and right
                // (type 1, odd rows).
                return position % 2 == 0 ? 0 : 1;
            }
            case 2:
                return 2;
            default:
            {
                return 3;                                         //  row with a single image
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int currentRow)
    {
        int itemType = getItemViewType(currentRow);
        if (m_currentImgCount < m_totalImages)
        {
            // Once a row within four of the last one is bound while images remain unloaded, the
            // next page is requested; with 5 rows that starts at row 1.
            if (currentRow >= (arrayOfRows.length - 4))
            {
                if (!isDownolading)
                {
                    m_listener.getMoreImages();        // fire this event only once
                    isDownolading = true;
                }
            }
        }
        switch (itemType)
        {
            case 0:
            {
                Row1ViewHolder holder = (Row1ViewHolder)viewHolder;
                // Cell sizes match the row layout: the large cell is two thirds of the screen
                // width and each small cell one third.
                setImage(holder, holder.image1, itemType, currentRow, 0, 2 * m_screenWidth / 3);
                setImage(holder, holder.image2, itemType, currentRow, 1, m_screenWidth / 3);
                setImage(holder, holder.image3, itemType, currentRow, 2, m_screenWidth / 3);
                break;
            }
            case 1:
            {
                Row2ViewHolder holder2 = (Row2ViewHolder)viewHolder;
                setImage(holder2, holder2.image1, itemType, currentRow, 0, m_screenWidth / 3);
                setImage(holder2, holder2.image2, itemType, currentRow, 1, m_screenWidth / 3);
                setImage(holder2, holder2.image3, itemType, currentRow, 2, 2 * m_screenWidth / 3);
                break;
            }
            case 2:
            {
                RowDoubleViewHolder dHolder = (RowDoubleViewHolder)viewHolder;
                setImage(dHolder, dHolder.image1, itemType, currentRow, 0, m_screenWidth / 2);
                setImage(dHolder, dHolder.image2, itemType, currentRow, 1, m_screenWidth / 2);
                break;
            }
            case 3:
            {

                RowSingleViewHolder sHolder = (RowSingleViewHolder)viewHolder;

                setImage(sHolder, sHolder.image1, itemType, currentRow, 0, 2 * m_screenWidth / 3);
                break;
            }
        }
    }

    /**
     * Each row type inflates its own layout; the three-image rows are forced to full width and two
     * thirds of the screen width tall, and the two-image row to half the width tall.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int rowType)
    {
        switch (rowType)
        {
            case 0:
            {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_view_1st_row, parent, false);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(-1, 2 * m_screenWidth / 3);
                v.setLayoutParams(lp);
                return new Row1ViewHolder(v);
            }
            case 1:
            {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_view_2nd_row, parent, false);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(-1, 2 * m_screenWidth / 3);
                v.setLayoutParams(lp);
                return new Row2ViewHolder(v);
            }
            case 2:
            {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_view_2_items, parent, false);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(-1, m_screenWidth / 2);
                v.setLayoutParams(lp);
                return new RowDoubleViewHolder(v);
            }
            case 3:
            {
                // The single-image row keeps its inflated height; its image height is set to two
                // thirds of the width in RowSingleViewHolder.
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_view_single_item, parent, false);
                return new RowSingleViewHolder(v);
            }
        }
        return null;

    }

    /**
     * Expects the full list so far, not just the new page, since rows are rebuilt from scratch
     * from it; the new list replaces m_images before the rows are built.
     */
    public void updateArrayOfImages(ArrayList nextImages, int total)
    {
        m_images = nextImages;
        // Only sets the flag, never clears it, so a gallery that has shown a 360 or video item
        // keeps the overlay logic on.
        for (Image img : (ArrayList<Image>)nextImages)
        {
            if ("yp360".equals(img.blobMediaType) || "video_ad".equals(img.blobMediaType))
            {
                m_hasVideoOr360 = true;
                break;
            }
        }
        m_currentImgCount = m_images.size();
        m_totalImages = total;
        arrayOfRows = createImageBuckets(nextImages);
        // Re-arms the page request for the next time binding nears the end.
        isDownolading = false;
    }

    /**
     * Large image on the left with two small images stacked on the right; the image sizes are set
     * in code on the inflated layout params before the first layout pass.
     */
    private class Row1ViewHolder extends RecyclerView.ViewHolder
    {
        final ImageView image1;
        final ImageView image2;
        final ImageView image3;
        final ImageView overlay1;
        final ImageView overlay2;

        Row1ViewHolder(View itemView)
        {
            super(itemView);
            image1 = (ImageView)itemView.findViewById(R.id.r1_img_1);
            RelativeLayout.LayoutParams lp_1 = (RelativeLayout.LayoutParams)image1.getLayoutParams();
            lp_1.width = 2 * m_screenWidth / 3;
            image2 = (ImageView)itemView.findViewById(R.id.r1_img_2);
            RelativeLayout.LayoutParams lp_2 = (RelativeLayout.LayoutParams)image2.getLayoutParams();
            lp_2.height = m_screenWidth / 3;
            image3 = (ImageView)itemView.findViewById(R.id.r1_img_3);
            overlay1 = (ImageView)itemView.findViewById(R.id.r1_overlay_1);
            overlay2 = (ImageView)itemView.findViewById(R.id.r1_overlay_2);

        }
    }

    /**
     * Mirror of Row1ViewHolder with the large image on the right; this layout has no overlay
     * views.
     */
    private class Row2ViewHolder extends RecyclerView.ViewHolder
    {
        final ImageView image1;
        final ImageView image2;
        final ImageView image3;

        Row2ViewHolder(View itemView)
        {
            super(itemView);
            image1 = (ImageView)itemView.findViewById(R.id.r2_img_1);
            RelativeLayout.LayoutParams lp_1 = (RelativeLayout.LayoutParams)image1.getLayoutParams();
            lp_1.height = m_screenWidth / 3;
            image2 = (ImageView)itemView.findViewById(R.id.r2_img_2);
            image3 = (ImageView)itemView.findViewById(R.id.r2_img_3);
            RelativeLayout.LayoutParams lp_3 = (RelativeLayout.LayoutParams)image3.getLayoutParams();
            lp_3.width = 2 * m_screenWidth / 3;
        }
    }

    /**
     * Holds two side-by-side cells with an overlay for each, used only for a final row of two
     * images.
     */
    private class RowDoubleViewHolder extends RecyclerView.ViewHolder
    {
        final ImageView image1;
        final ImageView image2;
        final ImageView overlay1;
        final ImageView overlay2;

        RowDoubleViewHolder(View itemView)
        {
            super(itemView);
            image1 = (ImageView)itemView.findViewById(R.id.rd_img_1);
            image2 = (ImageView)itemView.findViewById(R.id.rd_img_2);
            overlay1 = (ImageView)itemView.findViewById(R.id.rd_overlay_1);
            overlay2 = (ImageView)itemView.findViewById(R.id.rd_overlay_2);
        }
    }

    /**
     * Holds a final row of one image, whose height is set to two thirds of the screen width.
     */
    private class RowSingleViewHolder extends RecyclerView.ViewHolder
    {
        final ImageView image1;
        final ImageView overlay;

        RowSingleViewHolder(View itemView)
        {
            super(itemView);
            image1 = (ImageView)itemView.findViewById(R.id.rs_img_1);
            overlay = (ImageView)itemView.findViewById(R.id.rs_overlay);
            ((RelativeLayout.LayoutParams)image1.getLayoutParams()).height = (2*m_screenWidth)/3;
        }
    }
}
