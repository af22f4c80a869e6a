/*
 * Shows one photo row in a review: a thumbnail loaded from a URL, an editable caption with a
 * 140-character counter, and a remove button. setData must be called after construction to fill
 * the row, attach the caption watcher and wire the remove button. After that, each caption edit
 * notifies the optional OnPhotoCaptionChanged listener and then refreshes the counter. Removing a
 * photo is only broadcast with its id, so whatever receives the broadcast does the actual
 * unlinking.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.pelnonix.android.net.VolleyRequestQueue;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPBroadcast;
import com.pelnonix.android.ypmobile.util.PhotoDeleteTaskUtil;

public class ReviewAddPhotoView extends RelativeLayout implements TextWatcher{

    private Context mContext;

    private PhotoDeleteTaskUtil mPhotoDeleteTaskUtil;
    private OnPhotoCaptionChanged mOnPhotoCaptionChanged;

    private ImageLoader mNetworkImageLoader;
    private YPNetworkImageView mImageView;
    private EditText mPhotoCaption;
    private Button mRemovePhotoButton;
    private TextView mPhotoCaptionCharacters;

    public interface OnPhotoCaptionChanged {
        public void onCaptionUpdated();
    }

    public ReviewAddPhotoView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;

        inflate(context, R.layout.review_add_photo_list_item, this);

        mImageView = (YPNetworkImageView) findViewById(R.id.imagePhotoThumbnail);
        mRemovePhotoButton = (Button) findViewById(R.id.addPhotoRemove);

        mPhotoDeleteTaskUtil = new PhotoDeleteTaskUtil(context);

        // Takes the ImageLoader from the shared Volley queue for this context, which setData
        // passes to the thumbnail view.
        mNetworkImageLoader = VolleyRequestQueue.getInstance(context).getImageLoader();

        mPhotoCaption = (EditText) findViewById(R.id.addPhotoImageCaption);
        mPhotoCaptionCharacters = (TextView) findViewById(R.id.addPhotoCaptionCharacters);
    }

    /**
     * The caption text is written before this view is added as a TextWatcher, so the initial fill
     * does not fire onCaptionUpdated. The counter is refreshed here only for a non-empty caption.
     * Otherwise it keeps whatever text the layout gives it until the first edit.
     */
    public void setData(String imagePath, String caption, String photoId, String ypid) {
        mImageView.setImageUrl(imagePath, mNetworkImageLoader);
        mImageView.setVisibility(View.VISIBLE);

        mPhotoCaption.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(caption)) {
            mPhotoCaption.setText(caption);
            updateCharacterCount();
        }

        mPhotoCaption.addTextChangedListener(this);

        setRemovePhotoButton(photoId);
    }

    /**
     * Returns the caption text the user currently sees. An empty field comes back as "".
     */
    public String getImageCaption() {
        String caption = mPhotoCaption.getText().toString();
        if (TextUtils.isEmpty(caption)) caption = "";
        return caption;
    }

    public void setPhotoCaptionChangeListener(final OnPhotoCaptionChanged onPhotoCaptionChanged) {
        mOnPhotoCaptionChanged = onPhotoCaptionChanged;
    }

    /**
     *
     * @param photoId id of the photo
     */
    private void setRemovePhotoButton(final String photoId) {
        // Looks up the same button already held in mRemovePhotoButton.
        Button btn = (Button)this.findViewById(R.id.addPhotoRemove);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only sends the photo id out. This view does not hide or detach itself when
                // clicked.
                YPBroadcast.photoReviewUnlink(mContext, photoId);
            }
        });

    }

    /**
     * remain is 140 minus the current length. For example, a 25-character caption gives 115 and
     * the text "115 characters remaining". Only an empty caption reaches 140 and shows "140
     * characters max".
     */
    private void updateCharacterCount() {
        // update character count
        int total = 140;
        int remain = total - mPhotoCaption.getText().length();

        if(remain >= 140) {
            mPhotoCaptionCharacters.setText("140 characters max");
        }
        else {
            mPhotoCaptionCharacters.setText(Integer.toString(remain) + " characters remaining");
        }
    }

    // text watcher listener methods
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // nothing to update
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // nothing to update
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The listener may be unset, hence the null check. It is told before the counter text is
        // refreshed.
        if (mOnPhotoCaptionChanged != null) mOnPhotoCaptionChanged.onCaptionUpdated();
        updateCharacterCount();

    }
}
