/*
 * Shows a user's photos in a paged grid and keeps it in step with photo broadcasts; the column
 * count and cell size are computed from the screen width. Profile data comes from the arguments
 * bundle, either in onViewCreated or through updateBundleData. runTask case 0 fetches one page of
 * m_columns * 10 images through execBG. Case 1 appends that page and either re-arms or ends
 * infinite scrolling, and case 2 swaps in an empty-state message. m_imagesOffset and m_imagesTotal
 * are shared by the fetch, the end test and the broadcast receiver, which reloads from offset 0 or
 * removes photos and reports the new count to the host activity.
 */
package com.pelnonix.android.ypmobile.mystuff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessPhoto;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.UserImage;
import com.pelnonix.android.ypmobile.data.UserImagesResult;
import com.pelnonix.android.ypmobile.data.UserProfile;
import com.pelnonix.android.ypmobile.fragments.YPFragment;
import com.pelnonix.android.ypmobile.intent.PhotoDetailIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.UserImagesTask;
import com.pelnonix.android.ypmobile.util.PhotoList;
import com.pelnonix.android.ypmobile.view.InfiniteGridView;
import com.pelnonix.android.ypmobile.view.PhotoGridItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserImageGalleryFragment extends YPFragment implements AdapterView.OnItemClickListener, InfiniteGridView.OnInfiniteScrollListener {
    private UserPhotoGridAdapter m_photoGridAdapter;
    private UserProfile mUserProfile;
    /**
     * Offset of the next page to request. It moves on by one full page after each successful fetch
     * and is set back to 0 before any full reload.
     */
    private int m_imagesOffset = 0;
    /**
     * Known photo count, or 0 or less when unknown; it is -1 until the arguments are read. While
     * it is 0 or less, paging stops only when a page comes back short.
     */
    private int m_imagesTotal = -1;
    private boolean mIsMyprofile;
    private Context mContext;
    private String mUserId;
    private int m_columns;
    private int m_itemSize;
    /**
     * mReady is set when a page has loaded and more may follow, and loadNewItems clears it so only
     * one page is requested at a time. mEnd stays true once the last page has been seen.
     */
    private boolean mReady;
    private boolean mEnd;
    private InfiniteGridView mPhotoGridView;
    /**
     * Both values are in dp: the smallest cell width and the padding on each side of the grid.
     * calculateLayout converts them to pixels.
     */
    private final int MIN_SIZE = 84;
    private final int EDGE_PADDING = 10;
    private OnProfileGalleryFragmentListener mCallback;
    private ImageFragmentBroadCastReceiver mBroadcastReceiver;
    private TextView mEmptyTextView;

    public interface OnProfileGalleryFragmentListener {
        void onGalleryCountChanged(int count);
    }

    /**
     * Starts with an empty arguments bundle, so getArguments is non-null in onViewCreated even
     * when no profile data was supplied.
     */
    public UserImageGalleryFragment() {
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // calculateLayout reads display metrics through mContext, so the context must be set
        // before it runs. onCreateView later uses the grid sizes it computes.
        mContext = getActivity();
        calculateLayout();

        // Listens through the local broadcast manager for the four photo actions handled in
        // ImageFragmentBroadCastReceiver. The matching unregister is in onDestroy.
        mBroadcastReceiver = new ImageFragmentBroadCastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnonix.android.MULTIPLE_PHOTOS_UPLOADED");
        intentFilter.addAction("com.pelnonix.android.PHOTO_CAPTION_UPDATED");
        intentFilter.addAction("com.pelnonix.android.PHOTO_DELETED");
        intentFilter.addAction("com.pelnonix.android.PHOTO_REVIEW_UNLINK");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, intentFilter);
    }

    // ---Fragment life cycle methods----------------------------------------------------------- --

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnProfileGalleryFragmentListener, or attaching
            // fails with a ClassCastException naming the activity.
            mCallback = (OnProfileGalleryFragmentListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnProfileGalleryFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_userimage, container, false);

        ViewUtil.addOnClickListeners(v, LogClickListener.get(this));

        mEmptyTextView = (TextView) v.findViewById(R.id.user_profile_empty_textview);
        mPhotoGridView = (InfiniteGridView) v.findViewById(R.id.photo_grid);
        // The column count and width come from calculateLayout, which ran in onCreate.
        mPhotoGridView.setNumColumns(m_columns);
        mPhotoGridView.setColumnWidth(m_itemSize);
        m_photoGridAdapter = new UserPhotoGridAdapter(mContext, m_columns, m_itemSize);
        mPhotoGridView.setAdapter(m_photoGridAdapter);
        mPhotoGridView.setOnItemClickListener(this);
        // The grid starts in the ended state, so no scroll-triggered load happens until
        // updatePhotos calls ready() after the first page.
        mPhotoGridView.end();

        // Takes the column count back from the adapter, so page sizes computed later use the
        // adapter's value.
        m_columns = m_photoGridAdapter.getNumColumns();
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setTag("USERIMAGE");
        Bundle args = getArguments();
        if (args != null) {
            mIsMyprofile = args.getBoolean("is_private_profile");
            mUserProfile = args.getParcelable("user_profile");
            mUserId = args.getString("user_profile_id");
            // With the default empty bundle, the flag is false, the profile and id are null and
            // the total is 0.
            m_imagesTotal = args.getInt("total_photos");
        }

        // Without a profile nothing is fetched, and only the empty-state message is shown.
        if (mUserProfile != null) {
            execBG(0);
        } else {
            execUI(2);
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Replaces the arguments, re-reads the same four keys as onViewCreated, then fetches or shows
     * the empty state. The offset and adapter contents are kept, so the fetch continues from
     * m_imagesOffset unless resetData ran first.
     */
    public void updateBundleData(Bundle bundle) {
        setArguments(bundle);
        mIsMyprofile = bundle.getBoolean("is_private_profile");
        mUserProfile = bundle.getParcelable("user_profile");
        mUserId = bundle.getString("user_profile_id");
        m_imagesTotal = bundle.getInt("total_photos");

        if (mUserProfile != null) {
            execBG(0);
        } else {
            execUI(2);
        }
    }

    /**
     * Returns paging to the first page and empties the adapter. The total and the ready and end
     * flags are left unchanged.
     */
    public void resetData() {
        m_imagesOffset = 0;
        if (m_photoGridAdapter != null) {
            m_photoGridAdapter.clearAll();
        }
    }

    // ---- Private methods -----------------------------------------------------------------------

    private void setImagesCount(int photoCount) {
        if (mCallback != null) {
            mCallback.onGalleryCountChanged(photoCount);
        }
    }

    @Override
    public void runTask(int taskId, Object... taskArgs) {
        // The ids used with execBG and execUI here are: 0 fetches a page, 1 appends the
        // List<UserImage> passed as the first argument, and 2 shows the empty state. Any
        // exception, including a failed cast of that argument, is printed and swallowed.
        try {
            switch (taskId) {
                case 0:
                    runTaskUserImages();
                    break;
                case 1:
                    runTaskUpdateProfileUIWithImages((List<UserImage>) taskArgs[0]);
                    break;
                case 2:
                    runTaskUpdateEmptyView();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void calculateLayout() {
        final int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        final int padding = ViewUtil.convertDp(EDGE_PADDING * 2, mContext);
        final int size = ViewUtil.convertDp(MIN_SIZE, mContext);

        // Worked example: at a 1080 px width, with conversions giving 60 px of padding and 252 px
        // per cell, columns = 1020 / 252 = 4. The remainder is 1020 - 1008 = 12, so each cell
        // becomes 252 + 12 / 4 = 255 px and the leftover width is spread across the columns.
        m_columns = ((screenWidth - padding) / size);
        final int r = (screenWidth - padding) % size;
        m_itemSize = (r / m_columns) + size;
    }

    private void runTaskUserImages() {
        // Fetches when the total is unknown (0 or less) or the offset is still below it. For
        // example, with 4 columns and a total of 50, requests go out at offsets 0 and 40; the
        // offset then reaches 80 and further requests stop.
        if (m_imagesTotal <= 0 || m_imagesOffset < m_imagesTotal) {
            UserImagesTask imagesTask = new UserImagesTask(mContext);
            imagesTask.setUserId(mUserId);
            imagesTask.setOffset(m_imagesOffset);
            imagesTask.setLimit(m_columns * 10);

            if (mIsMyprofile) {
                // For the user's own profile, the session user's access token is sent with the
                // request.
                imagesTask.setAccessToken(Data.appSession().getUser().accessToken);
            }

            try {
                UserImagesResult result = imagesTask.execute();
                // The offset moves on by the requested page size, not by the number of images
                // returned.
                m_imagesOffset += m_columns * 10;
                if ((result != null) && (result.images != null)) {
                    // add the new photos to the photo model
                    List<UserImage> imageList = Arrays.asList(result.images);
                    // A non-null image array, even an empty one, goes to the append step. A null
                    // result or array goes to the empty state.
                    execUI(1, imageList);
                } else {
                    execUI(2);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                // On failure, an empty page is appended first so the grid's end test still runs.
                // The empty state is then applied if the adapter holds nothing.
                execUI(1, new ArrayList<UserImage>());
                execUI(2);
            }
        }
    }

    private void runTaskUpdateProfileUIWithImages(List<UserImage> photoList) {
        updatePhotos(photoList);
    }

    public View getGridView() { return mPhotoGridView; }

    private void runTaskUpdateEmptyView() {
        // Only switches to the empty state; updatePhotos is what shows the grid again. The message
        // differs between the user's own profile and someone else's.
        if (m_photoGridAdapter.getCount() < 1 || mUserProfile == null) {
            mPhotoGridView.setVisibility(View.GONE);
            mEmptyTextView.setVisibility(View.VISIBLE);
            if (mIsMyprofile) {
                mEmptyTextView.setText(getResources().getString(R.string.no_photos));
            } else {
                mEmptyTextView.setText(getResources().getString(R.string.no_photos_user));
            }
        }
    }

    private void updatePhotos(List<UserImage> photoList) {
        mPhotoGridView.setVisibility(View.VISIBLE);
        mEmptyTextView.setVisibility(View.GONE);
        // The page is copied into a new list before it is handed to the adapter.
        m_photoGridAdapter.addImageList(new ArrayList<>(photoList));
        m_photoGridAdapter.notifyDataSetChanged();
        mPhotoGridView.invalidate();

        // The end is marked when the known total is reached, or when the total is unknown and fewer
        // than a full page came back. Otherwise the grid is re-armed for the next page.
        if ((m_imagesTotal > 0 && m_imagesOffset >= m_imagesTotal)
                || (m_imagesTotal <= 0 && photoList.size() < m_columns * 10)) {
            // Example with a total of 50 and 4 columns: after the first page the offset is 40, so
            // the grid is re-armed. After the second page it is 80, so paging ends.
            mEnd = true;
            mPhotoGridView.end();
        } else {
            mReady = true;
            mPhotoGridView.ready();
        }
    }

    private void onClickPhoto(View v) {
        final PhotoDetailIntent intent = new PhotoDetailIntent(getActivity(), true);
        intent.setFromProfile(true);
        intent.setIsPrivate(mIsMyprofile);
        intent.setUserProfile(mUserProfile);
        // The detail screen reads the images through the PhotoList singleton rather than the
        // intent. The intent carries the total and the tapped index.
        PhotoList.getInstance().images = m_photoGridAdapter.getImageList();
        intent.setImagesTotal(m_imagesTotal);
        // The item view's tag must hold its Integer position, otherwise this cast throws.
        intent.setImagePosition((Integer) v.getTag());
        startActivityForResult(intent, 1);

        Bundle clickData = new Bundle();
        // Analytics click data, sent after the detail screen has been started.
        clickData.putString("prop6", "1518");
        clickData.putString("eVar6", "1518");
        clickData.putString("prop8", "account_profile_photo");
        clickData.putString("eVar8", "account_profile_photo");

        Log.admsClick(getActivity(), clickData);
    }

    // ---- OnItemClickListener -------------------------------------------------------------------

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only taps on PhotoGridItem cells of this grid open the detail screen.
        if (parent == mPhotoGridView) {
            if (view instanceof PhotoGridItem) {
                onClickPhoto(view);
            }
        }
    }

    public void loadNewItems() {
        // Requests a page only when the last page re-armed the grid and the end has not been
        // reached. Clearing mReady blocks further requests until updatePhotos sets it again.
        if (!mEnd && mReady) {
            execBG(0);
            mReady = false;
        }
    }

    // ---- InfiniteGridView.OnInfiniteScrollListener ---------------------------------------------

    @Override
    public void onInfiniteScrolled(InfiniteGridView listView) {
        // Requests the next page without checking mReady or mEnd. runTaskUserImages still skips
        // the request once a known total has been reached.
        execBG(0);
    }

    /**********************************************************************************************
     *BroadCastReceiver
     **********************************************************************************************/

    private class ImageFragmentBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelnonix.android.MULTIPLE_PHOTOS_UPLOADED".equals(action)) {
                //reset count
                ArrayList<BusinessPhoto> photos = (ArrayList<BusinessPhoto>) intent.getSerializableExtra("multiple_photos_array");
                // Uploads add to the total; for example, 12 plus 3 uploaded gives 15. The new
                // total is copied into the profile and reported to the host.
                if (photos != null && photos.size() > 0) {
                    Business business = intent.getParcelableExtra("business");
                    m_imagesTotal += photos.size();
                    if (mUserProfile != null ) {
                        mUserProfile.imagesCount = m_imagesTotal;
                    }
                    setImagesCount(m_imagesTotal);
                }

                // Whatever the payload, the grid is rebuilt from the first page so the new photos
                // appear.
                m_imagesOffset = 0;
                m_photoGridAdapter.clearAll();
                execBG(0);

            } else if ("com.pelnonix.android.PHOTO_DELETED".equals(action) || "com.pelnonix.android.PHOTO_REVIEW_UNLINK".equals(action)) {
                String photoId = intent.getStringExtra("photoId");
                m_photoGridAdapter.removePhoto(photoId);
                // The total is only lowered while it is positive, so it never drops below 0 here.
                if (m_imagesTotal > 0) {
                    --m_imagesTotal;
                    if (mUserProfile != null) {
                        mUserProfile.imagesCount = m_imagesTotal;
                    }
                    setImagesCount(m_imagesTotal);
                }
                m_photoGridAdapter.removePhoto(photoId);
                m_photoGridAdapter.notifyDataSetChanged();
                // Shows the empty state when no photos remain, either by count or in the adapter.
                if(m_imagesTotal == 0 || m_photoGridAdapter.getCount() < 1){
                    execUI(2);
                }
            } else if ("com.pelnonix.android.PHOTO_CAPTION_UPDATED".equals(action)) {
                // A caption change reloads the whole gallery from the first page rather than
                // editing one cell.
                m_imagesOffset = 0;
                m_photoGridAdapter.clearAll();
                execBG(0);
            }
        }
    }
}
