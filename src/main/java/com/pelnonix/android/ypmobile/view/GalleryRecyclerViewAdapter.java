/*
 * Feeds a RecyclerView grid that lists device photos first and a business's remote gallery photos
 * after them, all in square cells of one size. A Builder gathers the lists, cell size, cover photo
 * and total count, and the private constructor copies them. getItemViewType splits positions by
 * the local list's size, and onBindViewHolder uses the same split to turn a position into a remote
 * list index. Local cells keep their selection on each LocalImage and redraw it through
 * toggleLocalImageState. Remote cells load through Volley's ImageLoader and ask the host, through
 * ActivityAdapterInterface, for more images when a position runs past the loaded list.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.bumptech.glide.Glide;
import com.pelnonix.android.ypmobile.data.Image;
import com.pelnonix.android.net.VolleyRequestQueue;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessPhoto;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.LocalImage;
import com.pelnonix.android.ypmobile.util.ScreenUtils;

import java.util.ArrayList;

public class GalleryRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Loaded remote gallery entries. Each one is cast to BusinessPhoto when bound, and the list
     * can be shorter than the item count, which is what triggers paging.
     */
    private ArrayList<Image> m_images;
    private ArrayList<LocalImage> mLocalImages;
    private Business m_business;
    private Context m_context;
    private int m_imgSize;
    private BusinessPhoto m_coverPhoto;
    private int m_totalImages;
    private boolean mSingleImageSelction;
    /**
     * Last image selected in single-selection mode, with its holder and adapter position, so that
     * a later click on another image can clear it and redraw it.
     */
    private LocalImageViewHolder mPreviousImageViewHolder;
    private LocalImage mPreviousImage;
    private int mPreviousImagePosition;
    /**
     * Set when getMoreImages is called and cleared only by setUpdatedImages or
     * setUpdatedLocalImages, so scrolling over unloaded rows asks for one page at a time.
     */
    private boolean m_downloadInProgress;
    /**
     * Count of selected local images, supplied by the host. The adapter reads it to cap
     * multi-selection at 10 but never changes it itself.
     */
    private int m_selectedLocalImages;
    private ActivityAdapterInterface m_activityAdapterInterface;
    private ImageLoader mNetworkImageLoader;

    private GalleryRecyclerViewAdapter(Builder galleryRecycleViewAdapter) {
        m_images = galleryRecycleViewAdapter.images;
        mLocalImages = galleryRecycleViewAdapter.localImages;
        m_business = galleryRecycleViewAdapter.business;
        m_context = galleryRecycleViewAdapter.context;
        m_imgSize = galleryRecycleViewAdapter.imgSize;
        m_coverPhoto = galleryRecycleViewAdapter.coverPhoto;
        m_totalImages = galleryRecycleViewAdapter.totalImages;
        // One loader from the Volley queue singleton serves every remote cell.
        mNetworkImageLoader = VolleyRequestQueue.getInstance(m_context).getImageLoader();
    }

    // 1: local image, 0: remote gallery image
    @Override
    public int getItemViewType(int position) {
        // Positions below the local list's size are local cells. With 3 local images, positions 0
        // to 2 give 1 and position 3 onward gives 0. A null local list makes every cell remote.
        if (mLocalImages != null && mLocalImages.size() > position && position >= 0) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == 1) {
            // The view is inflated without a parent, so the card's size is set here in code as an
            // m_imgSize square instead of being taken from the layout.
            View localLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_recycler_view_upload_image, null);
            CardView cardView = (CardView) localLayoutView.findViewById(R.id.upload_cardview_image_holder);
            ViewGroup.LayoutParams cardLayoutParams = new ViewGroup.LayoutParams(m_imgSize, m_imgSize);
            cardView.setLayoutParams(cardLayoutParams);
            holder = new LocalImageViewHolder(localLayoutView);
        } else {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallary_recycler_view, null);
            CardView cardView = (CardView) layoutView.findViewById(R.id.cardview_image_holder);
            ViewGroup.LayoutParams cardLayoutParams = new ViewGroup.LayoutParams(m_imgSize, m_imgSize);
            cardView.setLayoutParams(cardLayoutParams);
            holder = new GalleryRecyclerViewHolder(layoutView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        String url = null;
        GalleryRecyclerViewHolder galaryRecyclerViewHolder;
        final LocalImageViewHolder localImageViewHolder;
        int viewType = getItemViewType(position);
        if (viewType == 1) {
            localImageViewHolder = (LocalImageViewHolder) holder;
            final LocalImage localImage = mLocalImages.get(position);
            // The camera listener is set on every local cell, but toggleLocalImageState shows the
            // camera view only for the first cell of the 'All Albums' list.
            localImageViewHolder.cameraTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_activityAdapterInterface != null) {
                        m_activityAdapterInterface.onCameraButtonClicked();
                    }
                }
            });
            Glide.with(m_context).load(localImage.localImagePath).centerCrop().into(localImageViewHolder.localImageView);
            // Rebinding a selected image in single-selection mode restores the previous-selection
            // fields, so they point at the holder now showing that image after recycling.
            if (mSingleImageSelction && localImage.selected) {
                mPreviousImage = localImage;
                mPreviousImageViewHolder = localImageViewHolder;
                mPreviousImagePosition = holder.getAdapterPosition();
            }
            // Redraws from the model's selected flag on every bind, since a recycled holder may
            // still show another image's state.
            toggleLocalImageState(localImage, localImageViewHolder, position);
            localImageViewHolder.localImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSingleImageSelction) {
                        // Clears and redraws the earlier selection only when it is a different
                        // image. Clicking the same image falls through to the toggle below.
                        if (mPreviousImage != null && mPreviousImage != localImage && mPreviousImagePosition != -1 && mPreviousImageViewHolder != null) {
                            mPreviousImage.selected = false;
                            toggleLocalImageState(mPreviousImage, mPreviousImageViewHolder, mPreviousImagePosition);
                        }

                        // A second click on the selected image deselects it but leaves the
                        // previous-selection fields pointing at it.
                        if (localImage.selected) {
                            localImage.selected = false;
                        } else {
                            localImage.selected = true;
                            mPreviousImage = localImage;
                            mPreviousImageViewHolder = localImageViewHolder;
                            mPreviousImagePosition = holder.getAdapterPosition();
                        }
                        toggleLocalImageState(localImage, localImageViewHolder, holder.getAdapterPosition());
                    } else {
                        if (localImage.selected) {
                            localImage.selected = false;
                        } else {
                            // New selections stop once the count reported by
                            // setSelectedLocalImagesCount reaches 10, while deselecting is always
                            // allowed. The listener call below runs in every case, including when
                            // the cap blocks the selection.
                            if (m_selectedLocalImages < 10) {
                                localImage.selected = true;
                            }
                        }
                        toggleLocalImageState(localImage, localImageViewHolder, holder.getAdapterPosition());
                    }
                    if (m_activityAdapterInterface != null) {
                        m_activityAdapterInterface.onLocalImageClicked(localImage);
                    }
                }
            });
        } else if (viewType == 0) {
            galaryRecyclerViewHolder = (GalleryRecyclerViewHolder) holder;
            // The remote index is the position minus the local count. With 3 local images,
            // position 5 reads m_images index 2.
            int remotePosition = position - (mLocalImages != null ? mLocalImages.size() : 0);
            // A position past the loaded remote list requests the next page once, guarded by
            // m_downloadInProgress. The cell itself is not bound on this pass.
            if (m_images != null && remotePosition >= m_images.size()) {
                if (m_activityAdapterInterface != null && !m_downloadInProgress) {
                    m_downloadInProgress = true;
                    m_activityAdapterInterface.getMoreImages();
                }
            } else if (m_images != null && !m_images.isEmpty()) {
                BusinessPhoto image = (BusinessPhoto) m_images.get(remotePosition);
                // Profile-tagged images are checked before plain images so that they get the
                // profile tag id. 360 views and video ads use the raw path with an overlay icon.
                // Both image kinds use a square crop URL and show the caption marker when a
                // caption exists.
                if (image.blobMediaType.equals("image") && image.getTags() != null && image.getTags().contains("profile")) {
                    url = createCropUrl(m_imgSize, m_imgSize, image.imagePath);
                    setHolderImages(galaryRecyclerViewHolder, url, 0, image.caption != null, R.id.gallerytag_profile_image);
                } else if (image.blobMediaType.equals("yp360")) {
                    url = (image.imagePath);
                    setHolderImages(galaryRecyclerViewHolder, url, R.drawable.img_360, false, R.id.gallerytag_yp360_image);
                } else if (image.blobMediaType.equals("video_ad")) {
                    url = (image.imagePath);
                    setHolderImages(galaryRecyclerViewHolder, url, R.drawable.img_play, false, R.id.gallerytag_videoad_image);
                } else if (image.blobMediaType.equals("image")) {
                    url = (createCropUrl(m_imgSize, m_imgSize, image.imagePath));
                    setHolderImages(galaryRecyclerViewHolder, url, 0, image.caption != null, R.id.gallerytag_photo_image);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // When a cover photo is present, it is counted in m_totalImages but not shown here, so it
        // is subtracted. With 25 total and a cover photo, the grid has 24 cells.
        return m_totalImages - (m_coverPhoto != null ? 1 : 0);
    }

    private void setHolderImages(GalleryRecyclerViewHolder holder, String url, int overlayImageId, boolean showCaptionImage, int type) {
        holder.networkImageView.setImageUrl(url, mNetworkImageLoader);
        // The view id is replaced with the tag constant so that the holder's click handler can
        // report which kind of media was tapped.
        holder.networkImageView.setId(type);
        if (overlayImageId != 0) {
            holder.overlayImage.setImageResource(overlayImageId);
            holder.overlayImage.setVisibility(View.VISIBLE);
        } else {
            holder.overlayImage.setVisibility(View.GONE);
        }

        if (showCaptionImage) {
            holder.captionImage.setVisibility(View.VISIBLE);
        } else {
            holder.captionImage.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the CDN URL for a resized crop from the debug settings' base, then the path, then a
     * size suffix. Widths over 1200 are scaled down to 1200 with the height kept in proportion, so
     * 2400 by 1600 ends in '_1200x800_crop.jpg'. A width of 0 or less adds no suffix, and a height
     * of 0 or less drops the 'x' part.
     */
    public static String createCropUrl(int width, int height, String path) {
        StringBuilder url = new StringBuilder(Data.debugSettings().cdnUrl().get());
        url.append(path);
        if (width > 0) {
            if (width > 1200) {
                // The division is done in float before truncation to int, so the ratio is not lost
                // to integer division.
                height = (int) ((float) height / (float) width * 1200);
                width = 1200;
            }

            url.append("_");
            url.append(width);
            if (height > 0) {
                url.append("x");
                url.append(height);
            }

            // Crop (trim to fill)
            url.append("_crop.jpg");
        }
        return url.toString();
    }

    /**
     * Callbacks to the host. Every call site checks for a null listener, so the adapter runs
     * without one.
     */
    public interface ActivityAdapterInterface {
        void getMoreImages();

        void onItemClick(int captionTaglId, int index);

        void onCameraButtonClicked();

        void onLocalImageClicked(LocalImage localImage);
    }

    public void setInterfaceListener(ActivityAdapterInterface interfaceListener) {
        m_activityAdapterInterface = interfaceListener;
    }

    /**
     * Replacing either list reopens paging. These setters do not notify the adapter, so the caller
     * does that.
     */
    public void setUpdatedImages(ArrayList<Image> images) {
        m_images = images;
        m_downloadInProgress = false;
    }

    public void setUpdatedLocalImages(ArrayList<LocalImage> localImages) {
        mLocalImages = localImages;
        m_downloadInProgress = false;
    }

    /**
     * This count drives getItemCount. Rows past the loaded list trigger getMoreImages, so the
     * count can run ahead of m_images.
     */
    public void setUpdatedImagesCount(int totalImagesCount) {
        m_totalImages = totalImagesCount;
    }

    public void setSelectedLocalImagesCount(int selectedImagesCount) {
        m_selectedLocalImages = selectedImagesCount;
    }

    public void setSingleImageSelection(boolean singleImageSelection) {
        mSingleImageSelction = singleImageSelection;
    }

    public class GalleryRecyclerViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public YPNetworkImageView networkImageView;
        public ImageView overlayImage;
        public ImageView captionImage;

        public GalleryRecyclerViewHolder(View itemView) {
            super(itemView);
            // The whole cell is clickable. A click reports the media tag id set by setHolderImages
            // together with the holder's position, which also counts the local rows before it.
            itemView.setOnClickListener(this);
            networkImageView = (YPNetworkImageView) itemView.findViewById(R.id.gallary_image);
            overlayImage = (ImageView) itemView.findViewById(R.id.overlay_image);
            captionImage = (ImageView) itemView.findViewById(R.id.overlay_description_image_view);
        }

        @Override
        public void onClick(View view) {
            if (m_activityAdapterInterface != null) {
                m_activityAdapterInterface.onItemClick(networkImageView.getId(), getPosition());
            }
        }
    }

    /**
     * Collects the constructor arguments, and only the Context is required. Any field left unset
     * stays null or 0; for example, a 0 image size gives 0-pixel cells.
     */
    public static class Builder {
        private final Context context;
        private ArrayList<Image> images;
        private ArrayList<LocalImage> localImages;
        private Business business;
        private int imgSize;
        private BusinessPhoto coverPhoto;
        private int totalImages;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder withImages(ArrayList<Image> images) {
            this.images = images;
            return this;
        }

        public Builder withLocalImages(ArrayList<LocalImage> images) {
            this.localImages = images;
            return this;
        }

        public Builder withBusiness(Business business) {
            this.business = business;
            return this;
        }

        public Builder withEachImageSize(int imageSize) {
            this.imgSize = imageSize;
            return this;
        }

        public Builder withCoverPhoto(BusinessPhoto coverPhoto) {
            this.coverPhoto = coverPhoto;
            return this;
        }

        public Builder withTotalImages(int totalImages) {
            this.totalImages = totalImages;
            return this;
        }

        public GalleryRecyclerViewAdapter build() {
            GalleryRecyclerViewAdapter galleryRecyclerViewAdapter = new GalleryRecyclerViewAdapter(this);
            return galleryRecyclerViewAdapter;
        }
    }

    public class LocalImageViewHolder
            extends RecyclerView.ViewHolder {
        ImageView localImageView;
        ImageView imageCheckedIcon;
        TextView cameraTextView;
        FrameLayout imageLayout;

        LocalImageViewHolder(View itemView) {
            super(itemView);
            imageLayout = (FrameLayout) itemView.findViewById(R.id.image_layout);
            localImageView = (ImageView) itemView.findViewById(R.id.local_image_view);
            imageCheckedIcon = (ImageView) itemView.findViewById(R.id.image_checked_icon);
            cameraTextView = (TextView) itemView.findViewById(R.id.camera_text_view);
        }
    }

    public void toggleLocalImageState(LocalImage localImage, LocalImageViewHolder localImageViewHolder, int position) {
        // The first cell of the 'All Albums' list is drawn as a camera button instead of a photo.
        // Other cells show a checked icon, 2dp padding and a page background when selected, or an
        // unselected icon with no padding or background otherwise. Every branch sets all of these
        // views because holders are recycled between states.
        if (position == 0 && localImage.albumName.equals("All Albums")) {
            localImageViewHolder.cameraTextView.setVisibility(View.VISIBLE);
            localImageViewHolder.localImageView.setVisibility(View.GONE);
            localImageViewHolder.imageCheckedIcon.setVisibility(View.GONE);
            localImageViewHolder.imageLayout.setPadding(0, 0, 0, 0);
            localImageViewHolder.imageLayout.setBackground(m_context.getResources().getDrawable(R.drawable.darker_divider_line_color));
        } else {
            if (localImage.selected) {
                localImageViewHolder.cameraTextView.setVisibility(View.GONE);
                localImageViewHolder.localImageView.setVisibility(View.VISIBLE);
                localImageViewHolder.imageCheckedIcon.setVisibility(View.VISIBLE);
                int pixelPadding = ScreenUtils.getPixelsFromDps(m_context, 2);
                localImageViewHolder.imageLayout.setPadding(pixelPadding, pixelPadding, pixelPadding, pixelPadding);
                localImageViewHolder.imageLayout.setBackground(m_context.getResources().getDrawable(R.drawable.page_background));
                localImageViewHolder.imageCheckedIcon.setImageDrawable(m_context.getResources().getDrawable(R.drawable.select_icon));
            } else {
                localImageViewHolder.cameraTextView.setVisibility(View.GONE);
                localImageViewHolder.localImageView.setVisibility(View.VISIBLE);
                localImageViewHolder.imageCheckedIcon.setVisibility(View.VISIBLE);
                localImageViewHolder.imageLayout.setPadding(0, 0, 0, 0);
                localImageViewHolder.imageLayout.setBackground(null);
                localImageViewHolder.imageCheckedIcon.setImageDrawable(m_context.getResources().getDrawable(R.drawable.unselect_icon));
            }
        }
    }
}
