/*
 * Loads the current business's featured collections in the background and shows them in a
 * carousel. onCreate starts loader 1 with the business from the BPPViewModel singleton. forceLoad
 * is needed because a plain AsyncTaskLoader does not begin loading on its own. The loader only
 * triggers the download and returns null. onLoadFinished ignores that result and reads the
 * collections from BPPViewModel, so the carousel shows whatever the view model holds when loading
 * ends.
 */
package com.pelnonix.android.ypmobile.bpp;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.FeaturedCollection;
import com.pelnonix.android.ypmobile.view.FCCarousel;

public class FeaturedCollectionFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {
    private View mView;

    public static FeaturedCollectionFragment newInstance() {
        return new FeaturedCollectionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Business business = BPPViewModel.getInstance().getBusiness();
        Bundle args = new Bundle();
        args.putParcelable("business", business);

        Loader fcLoader = getLoaderManager().initLoader(1, args, this);
        fcLoader.forceLoad();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // mView is kept for setupFeaturedCollectionsContent, which looks up the carousel inside
        // it.
        mView = inflater.inflate(R.layout.fc_loader_stub, container, false);

        return mView;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new BusinessFcLoader(getContext(), args);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        setupFeaturedCollectionsContent(BPPViewModel.getInstance().getFeaturedCollections());
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onClick(View v){

    }

    private void setupFeaturedCollectionsContent(FeaturedCollection[] fc) {
        // A null array leaves the carousel as it was inflated.
        if(fc != null) {
            FCCarousel fcCarousel = (FCCarousel) mView.findViewById(R.id.fc_carousel);
            // Margins, visibility and page name are set only the first time the hidden carousel is
            // shown, and later loads just replace the collections.
            if (fcCarousel.getVisibility() == View.GONE) {
                ViewUtil.adjustTextViewMargins(fcCarousel);
                fcCarousel.setVisibility(View.VISIBLE);
                fcCarousel.setPageName(BPPLogging.getInstance().getBppPageName());
            }
            fcCarousel.setCollections(fc);
        }
    }

    /**
     * Being static, the loader holds no reference to the fragment.
     */
    private static class BusinessFcLoader extends AsyncTaskLoader<Void> {
        private Context mContext;

        BusinessFcLoader(Context context, Bundle args) {
            super(context);
            mContext = context;
        }

        @Override
        public Void loadInBackground() {
            BPPNetworkCalls.getInstance().downloadFeatureCollection(mContext);
            return null;
        }
    }
}
