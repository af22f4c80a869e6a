/*
 * Backs a RecyclerView of saved businesses with two row types: a business row with swipe options
 * and a delete button, and a loading row shown while more data is fetched. When the layout manager
 * is linear, a scroll listener asks the MyBookDownloadListener for more once the last row is in
 * view and the session's next-page flag allows it. setDataList then drops the loading row,
 * replaces the list and clears the loading flag. The empty-state TextView is shown or hidden as
 * the list changes, and deleting a row also resets paging state in the shared myBook session.
 */
package com.pelnonix.android.ypmobile.mystuff;

import android.content.Context;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.libhelper.localytics.LocalyticsLogging;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.ListProgressBar;
import com.pelnonix.android.ypmobile.util.MyBookTasksUtils;
import com.pelnonix.android.ypmobile.view.MyStuffMyBookMiniBusinessView;
import com.pelnonix.android.ypmobile.view.SwipeOptionsView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * class for adapter backing the myBook RecyclerView
 */
public class UserMyStuffRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SwipeOptionsView.OnSwipeListener {
    private MyBookDownloadListener downloadMybookDataCallbacks;
    private Context mContext;
    /**
     * Holds Business items plus, while loading, one ListProgressBar at the end.
     */
    private List<DataBlob> mDataList;
    private ListProgressBar mListProgressBar;
    private RecyclerView mRecyclerView;
    private int lastVisibleItem;
    private int totalItemCount;
    /**
     * Set when a further page is requested and cleared only by setDataList, so scrolling in the
     * meantime requests nothing more.
     */
    private boolean loading;
    /**
     * How close to the end the last visible row must be before more is loaded. With 1, that is the
     * last row itself.
     */
    private int visibleThreshold = 1;
    private boolean mIsCategorySearch = false;
    private TextView mEmptyTextView;

    public UserMyStuffRecyclerAdapter(final Context context, MyBookDownloadListener mybookDownloadListener, RecyclerView recyclerView, boolean isCategorySearch, TextView emptyTextView) {
        mContext = context;
        mDataList = new ArrayList<DataBlob>();
        mListProgressBar = new ListProgressBar();
        mRecyclerView = recyclerView;
        mEmptyTextView = emptyTextView;
        downloadMybookDataCallbacks = mybookDownloadListener;
        mIsCategorySearch = isCategorySearch;

        // Paging on scroll applies only to a LinearLayoutManager; with any other manager, no
        // further pages are requested here.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            //ListView is being shown
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    boolean hasNextPage;
                    // Category searches and plain lists keep separate next-page flags in the
                    // session.
                    if(mIsCategorySearch){
                        hasNextPage = Data.myBookSession().getHasCategoryNextPage();
                    }else {
                        hasNextPage = Data.myBookSession().getHasNextPage();
                    }

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // Example: with 20 items and the last visible row at position 19, 20 <= 19 +
                    // 1, so a load starts; at position 17 it does not.
                    if (!loading && hasNextPage && (totalItemCount <= (lastVisibleItem + visibleThreshold))) {
                        //End has been reached. Loading more data
                        if (downloadMybookDataCallbacks != null) {
                            downloadMybookDataCallbacks.downloadMoreData();
                            // The loading row is added in a posted runnable because RecyclerView
                            // does not allow adapter change notifications from inside a scroll
                            // callback.
                            final Runnable r = new Runnable() {
                                public void run() {
                                    mDataList.add(mListProgressBar);
                                    notifyItemInserted(mDataList.size() - 1);
                                }
                            };
                            recyclerView.post(r);
                        }
                        loading = true;
                    }
                }
            });
        }
    }

    public void setDataList(Business[] dataList) {
        // While loading, the last entry is the loading row. After it is removed, the new size
        // equals its old index, which is the position reported as removed.
        if (loading) {
            //Remove 'loading item' from UI
            if (mDataList.size() > 0) {
                mDataList.remove(mDataList.size() - 1);
            }
            notifyItemRemoved(mDataList.size());
            loading = false;
        }

        // A non-null array replaces the whole list rather than being appended; null keeps the
        // current items.
        if (dataList != null) {
            mDataList.clear();
            Collections.addAll(mDataList, dataList);
        }
        notifyDataSetChanged();
        // The empty text follows the list size after the update.
        if (mDataList.size() < 1) {
            mEmptyTextView.setVisibility(View.VISIBLE);
        } else {
            mEmptyTextView.setVisibility(View.GONE);
        }
    }

    public void setIsCategorySearch(boolean search) {
        mIsCategorySearch = search;
    }

    /**
     * Empties the list and always shows the empty text, without changing its wording.
     */
    public void clearList() {
        mDataList.clear();
        notifyDataSetChanged();
        mEmptyTextView.setVisibility(View.VISIBLE);
    }

    private View inflateView(ViewGroup viewGroup, int layoutResId) {
        return LayoutInflater.from(viewGroup.getContext()).inflate(layoutResId, viewGroup, false);
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 for the loading row, 0 for a business, and -1 for a position outside the list.
        // onCreateViewHolder treats any value other than 1 as a business row.
        if (mDataList != null && mDataList.size() > position && position >= 0) {
            DataBlob item = mDataList.get(position);
            return (item instanceof ListProgressBar) ? 1 : 0;
        }
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == 1) {
            View progressBarView = inflateView(parent, R.layout.layout_progress_bar);
            viewHolder = new ProgressViewHolder(progressBarView);
            ((ProgressViewHolder) viewHolder).progressBar.setIndeterminate(true);
        } else {
            View myBookBusinessView = inflateView(parent, R.layout.user_myleads_business_layout);
            viewHolder = new MyBookBusinessViewHolder(myBookBusinessView);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int viewType = getItemViewType(position);

        if (viewType == 1) {
            ProgressViewHolder progressViewHolder = (ProgressViewHolder) holder;
            progressViewHolder.progressBar.setVisibility(View.VISIBLE);
        } else {
            // Rows of type 0 or -1 are cast to Business here.
            final Business business = (Business) mDataList.get(position);
            MyBookBusinessViewHolder myHolder = (MyBookBusinessViewHolder) holder;
            myHolder.miniBusinessView.setData(business);
            myHolder.miniBusinessView.showBottomDivider();
            // The position tag lets onSwipeCall find this row's business.
            myHolder.miniBusinessView.setTag(position);
            myHolder.miniBusinessView.setOptionsEnabled(true);
            // Calling is offered only when the business has a phone number and the device has
            // telephony.
            myHolder.miniBusinessView.setCallEnabled(business.phone != null && AppUtil.isTelephonyServiceEnabled(mContext));
            myHolder.miniBusinessView.setOnSwipeListener(this);
            // A recycled row may still be swiped open from an earlier binding, so its swipe state
            // is reset.
            myHolder.miniBusinessView.resetSwipedOpen();
            myHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyBookTasksUtils myBookTasksUtils = new MyBookTasksUtils(mContext);
                    myBookTasksUtils.deleteMyBookBusiness(business);
                    // Removes by object rather than by position, so the captured business is
                    // removed even if its row has moved.
                    mDataList.remove(business);
                    notifyDataSetChanged();
                    if (mDataList.size() < 1) {
                        mEmptyTextView.setVisibility(View.VISIBLE);
                        if (mIsCategorySearch) {
                            mEmptyTextView.setText(mContext.getResources().getString(R.string.no_category_business_saved));
                        } else {
                            mEmptyTextView.setText(mContext.getResources().getString(R.string.no_businesses_saved));
                        }
                    } else {
                        mEmptyTextView.setVisibility(View.GONE);
                    }
                    // Clears the cached businesses, restarts paging at page 0 and lowers the
                    // stored total by one, then has the listener refresh the count.
                    Data.myBookSession().setBusinesses(null);
                    Data.myBookSession().setCurrentPage(0);
                    Data.myBookSession().setTotalBusinessesCount(Data.myBookSession().getTotalBusinessesCount()-1);
                    downloadMybookDataCallbacks.updateBusinessCount();
                    downloadMybookDataCallbacks.businessDeleted(business);
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    @Override
    public void onSwipeCall(View v) {
        // Uses the position tag set in onBindViewHolder to find the business, starts a call to its
        // phone number and logs it as a swipe call.
        final Business biz = (Business) mDataList.get((int) v.getTag());
        mContext.startActivity(AppUtil.getPhoneCallIntent(biz.phone));
        LocalyticsLogging.getInstance().eventCallBusiness(biz, biz.distance, "Swipe");

    }

    @Override
    public void onSwipeOptions(View v, boolean isOpen) {
        // Opening one row's options closes those of the other rows.
        if (isOpen) {
            closeOtherSwipeViews(v);
        }
    }

    @Override
    public void onSwipeDismiss(View v) {

    }

    /**
     * Walks only the rows currently attached to the RecyclerView and skips loading rows. On every
     * business row except the one just opened, it closes the options and any call demo.
     */
    private void closeOtherSwipeViews(View currentOpenView) {
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            if (mRecyclerView.findContainingViewHolder(mRecyclerView.getChildAt(i)) != null) {
                if (mRecyclerView.findContainingViewHolder(mRecyclerView.getChildAt(i)) instanceof MyBookBusinessViewHolder) {
                    MyBookBusinessViewHolder viewHolder = (MyBookBusinessViewHolder) mRecyclerView.findContainingViewHolder(mRecyclerView.getChildAt(i));
                    SwipeOptionsView recSwipeView = viewHolder.miniBusinessView;
                    if (recSwipeView != currentOpenView) {
                        if (recSwipeView.isOptionsOpen()) {
                            recSwipeView.setOptionsOpen(false, true);
                        }
                        if (recSwipeView.isCallOpenForDemo()) {
                            recSwipeView.setCallDemoOpen(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Row holder for the loading placeholder; its bar is made indeterminate when the holder is
     * created.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        }
    }

    /**
     * Row holder for a business, holding the swipeable mini business view and its delete button.
     */
    public class MyBookBusinessViewHolder extends RecyclerView.ViewHolder {
        MyStuffMyBookMiniBusinessView miniBusinessView;
        Button deleteButton;

        public MyBookBusinessViewHolder(View view) {
            super(view);
            miniBusinessView = (MyStuffMyBookMiniBusinessView) view.findViewById(R.id.myBookBusiness);
            deleteButton = (Button) view.findViewById(R.id.delete_button);
        }

    }
}
