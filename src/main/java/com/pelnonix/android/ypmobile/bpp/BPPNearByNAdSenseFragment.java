/*
 * Fills the related-businesses section of a business detail screen. onCreate hands the current
 * business to a loader that, in the background, downloads either "also clicked" or nearby
 * businesses through BPPNetworkCalls. The loader returns nothing. Once it finishes, onLoadFinished
 * reads the results from the tab's BPPViewModel and fills up to three rows plus a "View similar
 * businesses" link. After a restore, onViewCreated rebuilds the rows from the view model directly.
 * onClick opens the chosen business, a chain search or a search by heading.
 */
package com.pelnonix.android.ypmobile.bpp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessSearchResult;
import com.pelnonix.android.ypmobile.intent.BPPIntent;
import com.pelnonix.android.ypmobile.intent.SRPIntent;
import com.pelnonix.android.ypmobile.log.BPPLogging;
import com.pelnonix.android.ypmobile.view.BPPSecondaryActionItem;
import com.pelnonix.android.ypmobile.view.BusinessListItem;

public class BPPNearByNAdSenseFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {
	private View						mView;
	private Business					mBusiness;
	private BPPViewModel				mBppViewModel;
	/**
	 * Read from this instance's fragment arguments, as set by newInstance.
	 */
	private String						mSearchTerm;
	
	/**
	 * The search term is kept in the fragment arguments so it survives recreation; it is passed on
	 * when a related business is opened.
	 */
	public static BPPNearByNAdSenseFragment newInstance(String searchTerm) {
		BPPNearByNAdSenseFragment bppNearByFcFragment = new BPPNearByNAdSenseFragment();
		Bundle fragmentArgs = new Bundle();
		fragmentArgs.putString("searchTerm", searchTerm);
		bppNearByFcFragment.setArguments(fragmentArgs);
		return bppNearByFcFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The host is cast to BPPActivity to find this tab's view model, which supplies the
		// business and later the loaded results.
		mBppViewModel = BPPViewModel.getInstance(((BPPActivity)getContext()).getTabId());
		mBusiness = mBppViewModel.getBusiness();
		if (getArguments() != null) {
			mSearchTerm = getArguments().getString("searchTerm");
		}

		// The loader is forced only on first creation. After a restore, initLoader reattaches these
		// callbacks to a retained load, and onViewCreated rebuilds the rows from results already in
		// the view model.
		Bundle args = new Bundle();

		args.putParcelable("business", mBusiness);

		// Loader id 1 carries the business in args; onCreateLoader passes that bundle on to the
		// loader.
		final Loader loader = getLoaderManager().initLoader(1, args, this);

		if (savedInstanceState == null) {
			loader.forceLoad();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.bpp_view_relevant_links_ll, container, false);
		return mView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (savedInstanceState != null) {
			setupMoreLikeThisContent(mBppViewModel.getBusinessSearchResult());
		}
	}

	@Override
	public Loader onCreateLoader(int i, Bundle bundle) {
		return new BusinessNearByFcLoader(getContext(), bundle);
	}

	@Override
	public void onLoadFinished(Loader loader, Object o) {
		// The loader's data is ignored; the rows come from the shared view model.
		setupMoreLikeThisContent(mBppViewModel.getBusinessSearchResult());
		setupAdSenseContent();
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	@Override
	public void onClick(View v) {
		// Rows one to three map to result indices 0 to 2. Listeners are attached to row n only
		// when the result held at least n businesses.
		switch(v.getId()) {		

		case R.id.bizlistitem1:			
			startMoreLikeThisMIP(mBppViewModel.getBusinessSearchResult().businesses[0]);			
			break;			

		case R.id.bizlistitem2:
			startMoreLikeThisMIP(mBppViewModel.getBusinessSearchResult().businesses[1]);
			break;

		case R.id.bizlistitem3:
			startMoreLikeThisMIP(mBppViewModel.getBusinessSearchResult().businesses[2]);
			break;

		case R.id.similar_bizzes:
			// Searches the current business's heading, brings an existing search screen to the
			// front instead of stacking a new one, then closes this screen.
			SRPIntent srpIntent = new SRPIntent(getContext());
			srpIntent.setSearchTerm(mBusiness.headingText);
			srpIntent.setBackEnabled(true);

			BPPLogging.getInstance().logClick(getContext(), v.getId(), mBusiness);
			int flags = srpIntent.getFlags();
			flags |= Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
			srpIntent.setFlags(flags);
			startActivity(srpIntent);
			((Activity)getContext()).finish();
			break;

		case R.id.chain_value:
			// The business comes from the tag set on the chain view in setupMoreLikeThisContent.
			Business business = (Business)v.getTag();
			SRPIntent intent = new SRPIntent(getContext());
			intent.setChainSearch(business.chainedValue, null);
			intent.setSearchTerm(business.name);
			startActivity(intent);
			break;
		}	
	}
	
	/**
	 * Opens the chosen business in a new detail screen, with single-top removed, keeping the
	 * search term. It finishes this screen and logs the click with both businesses.
	 */
	private void startMoreLikeThisMIP(Business bizMoreLikeThis)
	{
		BPPIntent intent = new BPPIntent(getContext(), BPPUtil.getBPPActivity());
		intent.setBusiness(bizMoreLikeThis);
		intent.setSearchTerm(mSearchTerm, false);
		intent.removeSingleTop();
		startActivity(intent);
		getActivity().finish();
		BPPLogging.getInstance().logMoreLikeThis(getContext(), bizMoreLikeThis, mBusiness);
	}

	private void setupMoreLikeThisContent(BusinessSearchResult mMoreLikeThis) {
		// A null or empty result changes nothing, so the rows keep the visibility the layout gives
		// them.
		if (mMoreLikeThis == null || mMoreLikeThis.businesses == null || mMoreLikeThis.businesses.length == 0)
			return;

		// A nonzero closed flag switches the header wording.
		if(mBusiness.closed != 0) {
		((TextView)mView.findViewById(R.id.bpp_business_section_header_more_like_this)).setText("YOU MIGHT ALSO LIKE");
		} else {
			((TextView)mView.findViewById(R.id.bpp_business_section_header_more_like_this)).setText("PEOPLE ALSO VIEWED");
		}
		mView.findViewById(R.id.bpp_business_section_header_more_like_this).setVisibility(View.VISIBLE);

		BusinessListItem bli =(BusinessListItem)mView.findViewById(R.id.bizlistitem1);
		bli.setDataForMoreLikeThis(mMoreLikeThis.businesses[0]);
		bli.setOnClickListener(this);
		bli.setVisibility(View.VISIBLE);
		// Starts true when the current business is rateable and has TripAdvisor reviews. Otherwise
		// the first shown row with a positive TripAdvisor rating loads one tracking pixel. For
		// example, ratings 0, 4, 5 trigger the load at row two only.
		Boolean trackingPixelSent = false;
		if (mBusiness.rateable && mBusiness.tripAdvisor != null && mBusiness.tripAdvisor.reviewCount > 0) {
			trackingPixelSent = true;
		}
		if (mMoreLikeThis.businesses[0].chainedValue != null) {
			final View view = bli.findViewById(R.id.chain_value);
			view.setOnClickListener(this);
			// onClick reads the business from the tag
			view.setTag(mMoreLikeThis.businesses[0]);
		}
		if (!trackingPixelSent && mMoreLikeThis.businesses[0].tripAdvisor!=null && mMoreLikeThis.businesses[0].tripAdvisor.rating > 0) {
			BPPBgNetworkCalls bgNetworkCalls = new BPPBgNetworkCalls(getContext() , null);
			bgNetworkCalls.loadTripAdvisorTrackingPixel();
			trackingPixelSent = true;
		}
		// With a single result, bli still points at row one, so the full divider is drawn under
		// it.
		if(mMoreLikeThis.businesses.length > 1) {
			bli =(BusinessListItem)mView.findViewById(R.id.bizlistitem2);
			bli.setDataForMoreLikeThis(mMoreLikeThis.businesses[1]);
			bli.setOnClickListener(this);
			bli.setVisibility(View.VISIBLE);		
			if (mMoreLikeThis.businesses[1].chainedValue != null) {
				final View view = bli.findViewById(R.id.chain_value);
				view.setOnClickListener(this);
				view.setTag(mMoreLikeThis.businesses[1]);
			}
			if (!trackingPixelSent && mMoreLikeThis.businesses[1].tripAdvisor!=null && mMoreLikeThis.businesses[1].tripAdvisor.rating > 0) {
				BPPBgNetworkCalls bgNetworkCalls = new BPPBgNetworkCalls(getContext(), null);
				bgNetworkCalls.loadTripAdvisorTrackingPixel();
				trackingPixelSent = true;
			}
		}
		else {
			bli.showFullDivider();
		}
		// The third row is marked last, and the similar-businesses action appears only with three
		// or more results. Otherwise the full divider goes under whichever row bli last held.
		if(mMoreLikeThis.businesses.length > 2) {
			bli =(BusinessListItem)mView.findViewById(R.id.bizlistitem3);
			bli.isLastItem();
			bli.setDataForMoreLikeThis(mMoreLikeThis.businesses[2]);
			bli.setOnClickListener(this);
			bli.setVisibility(View.VISIBLE);		
			if (mMoreLikeThis.businesses[2].chainedValue != null) {
				final View view = bli.findViewById(R.id.chain_value);
				view.setOnClickListener(this);
				view.setTag(mMoreLikeThis.businesses[2]);
			}
			if (!trackingPixelSent && mMoreLikeThis.businesses[2].tripAdvisor!=null && mMoreLikeThis.businesses[2].tripAdvisor.rating > 0) {
				BPPBgNetworkCalls bgNetworkCalls = new BPPBgNetworkCalls(getContext(), null);
				bgNetworkCalls.loadTripAdvisorTrackingPixel();
			}

			BPPSecondaryActionItem sAction = (BPPSecondaryActionItem)mView.findViewById(R.id.similar_bizzes);
			sAction.showBottomBoarderLine();
			sAction.setOnClickListener(this);
			sAction.setTitle("View similar businesses", true);
			sAction.setVisibility(View.VISIBLE);
		}
		else {
			bli.showFullDivider();
		}
	}

	private void setupAdSenseContent() {
	}

	/**
	 * Returns Void; its only effects are the downloads and logging, whose results the fragment
	 * reads from the view model.
	 */
	private static class BusinessNearByFcLoader extends AsyncTaskLoader<Void> {

		private Business mBusiness;
		private Context mContext;

		public BusinessNearByFcLoader(Context context, Bundle bundle) {
			super(context);
			mContext = context;
			if (bundle != null) {
				mBusiness = (Business)bundle.getParcelable("business");
			}
		}

		@Override
		public Void loadInBackground() {
			// Also-clicked data is used for unpaid businesses that have it. Otherwise nearby
			// businesses are fetched only for mappable "free" listings, and in every other case
			// nothing is downloaded. The logging flag is true for also-clicked and false for
			// nearby, and the cast assumes mContext is the BPPActivity passed by onCreateLoader.
			if (mBusiness != null) {
				if (mBusiness.alsoClicked != null && !mBusiness.isPaid) {
					BPPNetworkCalls.getInstance().downloadAlsoClicked(mContext, mBusiness.alsoClicked);
					BPPLogging.getInstance().logAlsoClickedMoreLikeThis(getContext(), BPPViewModel.getInstance(((BPPActivity)mContext).getTabId()).getBusinessSearchResult(), true);
				}
				else if (mBusiness.listingType != null && mBusiness.listingType.compareToIgnoreCase("free") == 0
					        && mBusiness.mappable)
				{
					BPPNetworkCalls.getInstance().downloadNearBy(mContext, mBusiness);
					BPPLogging.getInstance().logAlsoClickedMoreLikeThis(getContext(), BPPViewModel.getInstance(((BPPActivity)mContext).getTabId()).getBusinessSearchResult(), false);
				}
			}
			return null;
		}
	}
}
