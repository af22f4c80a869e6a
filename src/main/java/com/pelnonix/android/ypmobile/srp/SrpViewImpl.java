/*
 * Runs search-results-page work as numbered tasks: each run method hands a task code and its
 * arguments to execBG or execUI, and runTask switches on that code, unpacks the arguments by
 * position and calls one private worker. Workers fetch business or gas-price listings,
 * reverse-geocode a map point, add or remove a mybook business, and show toasts, dialogs and the
 * rate-the-app popup. They report back through the listener passed in or through YPBroadcast, and
 * write the chosen location and results into the shared Data sessions that later downloads read.
 * Arguments travel as Object arrays, so the order a run method passes them in must match the
 * indexes its worker reads.
 */
package com.pelnonix.android.ypmobile.srp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.task.ActivityResultTask;
import com.pelnonix.android.task.DialogTask;
import com.pelnonix.android.ypmobile.YPBroadcast;
import com.pelnonix.android.ypmobile.data.AddBusiness;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessSearchResult;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.GasPricesResult;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.Promo;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.YPUserAction;
import com.pelnonix.android.ypmobile.dialog.EnterManualLocationDialog;
import com.pelnonix.android.ypmobile.dialog.MyBookDeleteBusinessDialog2;
import com.pelnonix.android.ypmobile.dialog.RateTheAppDialog;
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException;
import com.pelnonix.android.ypmobile.intent.LocationIntent;
import com.pelnonix.android.ypmobile.srp.listeners.ReverseGeoLocationListener;
import com.pelnonix.android.ypmobile.srp.listeners.SrpDownloadListener;
import com.pelnonix.android.ypmobile.srp.listeners.SrpUpdateListViewListener;
import com.pelnonix.android.ypmobile.srp.listeners.SrpUpdateMapViewListener;
import com.pelnonix.android.ypmobile.srp.listeners.SrpViewModelListener;
import com.pelnonix.android.ypmobile.task.BusinessSearchTask;
import com.pelnonix.android.ypmobile.task.GoogleReverseGeoTask;
import com.pelnonix.android.ypmobile.task.OpisPricesTask;
import com.pelnonix.android.ypmobile.task.PhoneCallTrackingTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookBusinessesAddTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookBusinessesDeleteTask;
import com.pelnonix.android.ypmobile.util.BuildUtil;
import com.pelnonix.android.ypmobile.util.RateMeDialogUtil;
import com.pelnonix.android.ypmobile.util.TasksUtils;
import com.pelnonix.android.ypmobile.util.UIUtil;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class SrpViewImpl extends TasksUtils {

	// for RunTask
	private final static int TASK_SRP_DOWNLOAD = 0;
	/**
	 * Task codes that runTask switches on; any code not listed here is passed to super.runTask.
	 */
	private final static int TASK_UPDATE_MAP_VIEW = 1;
	private final static int TASK_UPDATE_LIST_VIEW = 2;
	private final static int TASK_REMOVE_FROM_MY_BOOK = 3;
	private final static int TASK_ADD_TO_MY_BOOK = 4;
	private final static int TASK_SHOW_TOAST = 5;
	private final static int TASK_SHOW_RATE_ME = 6;
	private final static int TASK_REVERSE_GEO_LOCATION = 7;
	private final static int TASK_SHOW_DID_YOU_MEAN = 8;
	private final static int TASK_UPLOAD_CALL_TRACKING = 50;
	private final static int TASK_ENTER_MANUAL_LOCATION = 2000;

	/**
	 * Cast to Activity by the dialog, location-picker and finish steps, so those tasks need an
	 * Activity here, not a plain Context.
	 */
	private final Context mContext;

	public SrpViewImpl(Context context) {

		mContext = context;
	}

	private void showToast(Object... args) {

		// A null or empty message is dropped without showing anything.
		String message = (String) args[0];
		if (!TextUtils.isEmpty(message)) {
			Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
		}
	}

	void runTaskSrpDownload(SearchParameters searchParameters,
			boolean getAds, SrpDownloadListener downloadListener, int downloadOffset) {

		// Argument order (parameters, ads flag, listener, offset) is shared with
		// runTaskEnterManualLocation, so enterManualLocation can pass its own arguments straight
		// back here.
		execBG(TASK_SRP_DOWNLOAD, searchParameters, getAds, downloadListener, downloadOffset);

	}

	void runTaskUpdateMap(SrpUpdateMapViewListener srpUpdateMapViewListener,
			int startPos, int endPos, int visiblePos) {

		// The listener must stay first: updateMapView reads it from args[0] and the three
		// positions from args[1] to args[3].
		execUI(TASK_UPDATE_MAP_VIEW, srpUpdateMapViewListener, startPos, endPos, visiblePos);

	}

	void runTaskUpdateList(SrpUpdateListViewListener srpUpdateListViewListener,
			List<DataBlob> itemsList) {

		execUI(TASK_UPDATE_LIST_VIEW, srpUpdateListViewListener, itemsList);

	}

	/**
	 * Show a toast message
	 * 
	 * @param message
	 **/
	public void runTaskShowToast(String message) {

		execUI(TASK_SHOW_TOAST, message);
	}

	/**
	 * Delete a business from mybook
	 * 
	 * @param business
	 *            the business to be removed from mybook
	 * @param itemIndex
	 *            position of the business in the list
	 * **/
	public void runTaskRemoveFromMyBook(Business business, int itemIndex) {

		// The business is not removed here; deleteBusinessFromMybook first asks for confirmation
		// and only deletes on the positive button.
		execBG(TASK_REMOVE_FROM_MY_BOOK, business, itemIndex);
	}

	void runTaskReverseGeoLocation(LatLng latlng,
			ReverseGeoLocationListener reverseGeoLocationListener) {

		execBG(TASK_REVERSE_GEO_LOCATION, latlng, reverseGeoLocationListener);
	}

	/**
	 * Adds a business to mybook
	 * 
	 * @param business
	 *            the business to be added to mybook
	 * @param itemIndex
	 *            position of the business in the list
	 * **/
	public void runTaskAddToMyBook(Business business, int itemIndex) {

		execBG(TASK_ADD_TO_MY_BOOK, business, itemIndex);
	}

	public void runTaskShowRateMePopup() {

		// Nothing is queued when RateMeDialogUtil.showRateMeDialog() returns false.
		if (RateMeDialogUtil.showRateMeDialog()) {
			execBG(TASK_SHOW_RATE_ME);
		}
	}

	void runTaskEnterManualLocation(SearchParameters searchParameters,
			boolean getAds, SrpDownloadListener downloadListener, int downloadOffset) {

		execBG(TASK_ENTER_MANUAL_LOCATION, searchParameters, getAds, downloadListener, downloadOffset);

	}

	void runTaskShowDidYouMean(String correctTerm,
			SrpViewModelListener srpViewModelListener) {
		execUI(TASK_SHOW_DID_YOU_MEAN, correctTerm, srpViewModelListener);
	}

	public void runTaskUploadCallTracking(Business biz) {

		// Phone and ypId are read from the business now, when the task is queued, not when it
		// runs.
		execBG(TASK_UPLOAD_CALL_TRACKING, biz.phone, biz.impression.ypId);
	}

	@Override
	public void runTask(int what, Object... args) {

		try {
			switch (what) {
			case TASK_SRP_DOWNLOAD: {

				SearchParameters searchParameters = (SearchParameters) args[0];
				if (searchParameters.isGasSrp()) {
					downloadGasSrp(args);
				} else {
					downloadBusinessSRP(args);
				}
				break;
			}

			case TASK_UPDATE_MAP_VIEW:
				updateMapView(args);
				break;

			case TASK_UPDATE_LIST_VIEW:
				updateListView(args);
				break;

			case TASK_REMOVE_FROM_MY_BOOK:
				deleteBusinessFromMybook(args);
				break;

			case TASK_ADD_TO_MY_BOOK:
				addBusinessToMybook(args);
				break;

			case TASK_SHOW_DID_YOU_MEAN:
				showDidYouMeanView(args);
				break;

			case TASK_SHOW_TOAST:
				showToast(args);
				break;

			case TASK_ENTER_MANUAL_LOCATION:
				enterManualLocation(args);
				break;

			case TASK_SHOW_RATE_ME:
				showRateMePopUp();
				break;

			case TASK_REVERSE_GEO_LOCATION:
				getReverseGeoLocation(args);
				break;

			case TASK_UPLOAD_CALL_TRACKING:
				uploadCallTracking(args);
				break;

			default:
				super.runTask(what, args);
				break;
			}
		} catch (Exception e) {
			// Any exception from a worker is only printed, so a failed task gives the caller no
			// signal unless the worker reported it first.
			e.printStackTrace();
		}

	}

	private void enterManualLocation(Object... args) {
		try {

			SearchParameters searchParameters = (SearchParameters) args[0];
			boolean getAds = (Boolean) args[1];
			SrpDownloadListener downloadListener = (SrpDownloadListener) args[2];
			int downloadOffset = (Integer) args[3];

			/* Show dialog */
			DialogTask dt = new DialogTask((Activity) mContext);
			// When another dialog is already in the foreground the whole step is skipped: no
			// location prompt, no new download and no finish.
			if (!dt.isDialogInForeground()) {
				dt.setDialog(EnterManualLocationDialog.class);
				dt.execute();

				/* Open location UI */
				ActivityResultTask art = new ActivityResultTask(mContext);
				art.setIntent(new LocationIntent(mContext));
				// Runs after the dialog task returns, so the location screen opens only once the
				// dialog is closed.
				ActivityResultTask.ActivityResult result = art.execute();

				/* Manual entered a location, proceed with new location */
				if (result.code == Activity.RESULT_OK && result.data != null) {
					Location location = (Location) result.data
							.getParcelableExtra("location");
					Data.appSession().setLocation(location);
					// The stored location is what downloadBusinessSRP and downloadGasSrp read, so
					// it must be set before the download is queued again.
					runTaskSrpDownload(searchParameters, getAds, downloadListener, downloadOffset);
				} else {
					((Activity) mContext).finish();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void downloadGasSrp(Object... args) {
		Location location = Data.appSession().getLocation();
		// Only the listener is read from the arguments; the gas search uses the session location,
		// not the search parameters.
		SrpDownloadListener downloadListener = (SrpDownloadListener) args[2];

		if (location != null) {
			OpisPricesTask st = new OpisPricesTask(mContext);
			st.setLatitude(location.latitude);
			st.setLongitude(location.longitude);

			try {
				GasPricesResult gasResult = st.execute();
				// The result is saved in the srp session before the listener is told, so the
				// listener can already read it there.
				Data.srpSession().setGasResult(gasResult);
				downloadListener.onGasPricesDownloadSuccessful(gasResult);

			} catch (UnknownHostException e) {
				// Failure codes passed to the listener: 1 for an unknown host, 2 for any other
				// error, 3 when no location is set.
				downloadListener.onListingsDownloadFailed(1);

			} catch (Exception e) {
				downloadListener.onListingsDownloadFailed(2);
				e.printStackTrace();
			}
		} else {
			downloadListener.onListingsDownloadFailed(3);
		}
	}

	private void downloadBusinessSRP(Object... args) {

		Location location = Data.appSession().getLocation();
		SearchParameters searchParameters = (SearchParameters) args[0];
		boolean getAds = (Boolean) args[1];
		SrpDownloadListener downloadListener = (SrpDownloadListener) args[2];
		int downloadOffset = (Integer) args[3];

		if (location != null) {

			BusinessSearchTask st = new BusinessSearchTask(mContext,
					searchParameters.isVoiceSearch(),
					searchParameters.recordHistory(), getAds, !searchParameters.isTopRatedSrp);

			// A new id for each request, including each further page of the same search.
			String requestId = UUID.randomUUID().toString();

			// Only one search mode is set, checked in this order: category, then chain (not for
			// top-rated pages), then menu, then a plain search term.
			if (searchParameters.isCategorySearch()) {
				st.setSearchCategory(convertCategoryToSearchTerm(searchParameters.searchTerm));
			} else if (searchParameters.isChainSearch()
					&& !searchParameters.isTopRatedSrp) {
				st.setChainSearch(searchParameters.getChainId(),
						searchParameters.getChainSearchRadius());
			} else if (searchParameters.isMenuSearch) {
				st.setMenuSearch(true);
				st.setSearchTerm(searchParameters.searchTerm);
			} else {
				st.setSearchTerm(searchParameters.searchTerm);
			}

			// A chain's mybook location takes the place of the session location except on
			// top-rated pages.
			if (searchParameters.getChainMyBookLocation() != null
					&& !searchParameters.isTopRatedSrp) {
				st.setLocation(searchParameters.getChainMyBookLocation());
			} else {
				st.setLocation(location);
			}

			st.setRequestId(requestId);
			st.setSort(searchParameters.sortType);
			// Pages are 10 listings long; downloadOffset picks which page, so the caller must
			// advance it by the items already loaded.
			st.setLimit(10);
			st.setOffset(downloadOffset);

			if (searchParameters.isRestaurantSearch()) {
				st.setRestaurantFilter(searchParameters.getRestaurantFilter(),
						searchParameters.restaurantType,
						searchParameters.getDealsOnly());
			} else {
				st.setDealsOnly(searchParameters.getDealsOnly());
				// The restaurant branch sets neither this nor the filter action.
				st.setAllowClosedBusiness(true);
				if (searchParameters.getSelectedFilterAction() != null) {
					st.setFilterAction(searchParameters
							.getSelectedFilterAction());
				}
			}

			if (searchParameters.getSearchFilter() != null) {
				st.setSearchFilter(searchParameters.getSearchFilter());
			}

			User user = Data.appSession().getUser();
			// The access token is sent only when a user exists and is signed in.
			if (user != null && user.isSignedInToYP()) {
				st.setAccessToken(user.accessToken);
			}
			if (searchParameters.getSearchTypeId() != null) {
				st.setSearchTypeId(searchParameters.getSearchTypeId());
			}

			Promo promo = Data.appSession().getPromo();
			if (promo != null) {
				st.setPromoId(promo.id);
				st.setPTARecommendation(searchParameters.isTopRatedSrp);

				// On top-rated pages the promo id is sent again as a filter.
				if (searchParameters.isTopRatedSrp) {
					st.setPromoFilter(promo.id);
				}
			}

			if (searchParameters.getSearchTypeId() != null) {
				st.setSearchTypeId(searchParameters.getSearchTypeId());
			}

			try {
				BusinessSearchResult moreListings = st.execute();

				downloadListener.onListingsDownloadSuccessful(moreListings);

			} catch (UnknownHostException e) {
				downloadListener.onListingsDownloadFailed(1);

			} catch (HttpTaskResponseException e){
				// report a null result instead of a failure
			    downloadListener.onListingsDownloadSuccessful(null);

			} catch (Exception e) {
				downloadListener.onListingsDownloadFailed(2);
				e.printStackTrace();
			}
		} else {
			downloadListener.onListingsDownloadFailed(3);
		}
	}

	void appendAddBusiness(BusinessSearchResult newResult,
			List<DataBlob> mSrpListItems, boolean isPtaTopRated) {

		// Adds one AddBusiness item after a non-empty page, never on a PTA top-rated page; a null
		// result, null array or zero businesses adds nothing.
		if (newResult != null && newResult.businesses != null
				&& newResult.businesses.length > 0 && !isPtaTopRated) {
			Business addBusiness = new AddBusiness();
			mSrpListItems.add(addBusiness);
		}
	}

	private void getReverseGeoLocation(Object... args) {
		LatLng pos = (LatLng) args[0];
		ReverseGeoLocationListener reverseGeoLocationListener = (ReverseGeoLocationListener) args[1];

		GoogleReverseGeoTask brgt = new GoogleReverseGeoTask(mContext);
		brgt.setLatitude(pos.latitude);
		brgt.setLongitude(pos.longitude);

		Location location = null;

		try {
			location = brgt.execute();
			// If execute returns null, this line throws, the catch prints it and location stays
			// null, so the fallback below is used.
			location.fullName = UIUtil.formatAddress(null, location.city,
					location.state, null);

		} catch (Exception e) {
			e.printStackTrace();

		}

		if (location == null) {
			location = new Location();
			location.fullName = "Current Map Location";

		}
		// The map point's own coordinates always replace the geocoded ones, whichever path
		// produced the location.
		location.latitude = pos.latitude;
		location.longitude = pos.longitude;
		location.accurate = true;
		location.source = 2;

		// The location is stored in the session before the listener hears of it, so searches it
		// starts use the new point.
		Data.appSession().setLocation(location);

		reverseGeoLocationListener.onReverseGeoLocationFound(location);
	}

	private String convertCategoryToSearchTerm(String category) {
		String temp = category;

		// True only when the category's first four characters are exactly "All " (case-sensitive);
		// for example "All Bars & Pubs" becomes "bars_and_pubs" and then "browse_bars_and_pubs",
		// while "Bars" is returned unchanged.
		if ("All ".regionMatches(0, temp, 0, 4)) {
			temp = temp.substring(4).replace("&", "and").replace(" ", "_")
					.toLowerCase();
			temp = "browse_" + temp;
		}
		return temp;
	}

	private void updateMapView(Object... args) {

		int startPos = (Integer) args[1];
		int endPos = (Integer) args[2];
		int visiblePos = (Integer) args[3];

		SrpUpdateMapViewListener srpUpdateMapViewListener = (SrpUpdateMapViewListener) args[0];

		srpUpdateMapViewListener.onUpdateMapView(startPos, endPos, visiblePos);
	}

	private void updateListView(Object... args) {

		// Unchecked cast; the caller must pass a List of DataBlob as the second argument.
		List<DataBlob> moreItems = (List<DataBlob>) args[1];

		SrpUpdateListViewListener srpUpdateListViewListener = (SrpUpdateListViewListener) args[0];

		srpUpdateListViewListener.onUpdateListView(moreItems);
	}

	private void showDidYouMeanView(Object... args) {
		String correctTerm = (String) args[0];
		SrpViewModelListener srpViewModelListener = (SrpViewModelListener) args[1];
		srpViewModelListener.showDidYouMeanMessage(correctTerm);
	}

	private void showRateMePopUp() {

		DialogTask dt = new DialogTask((Activity) mContext);
		// Skipped when another dialog is already showing, so no user action is recorded then.
		if (!dt.isDialogInForeground()) {
			try {
				dt.setDialog(RateTheAppDialog.class);
				int clickId = dt.execute();

				/* Fire intent for rate */
				if (clickId == DialogInterface.BUTTON_POSITIVE) {
					mContext.startActivity(BuildUtil.getStoreIntent(mContext,
							mContext.getPackageName()));
					Data.ypUserAction().addUserAction(
							YPUserAction.ACTION_ID.YPUserActionRatedTheApp, false, false);

					/* User refused to rate the app */
				} else if (clickId == DialogInterface.BUTTON_NEGATIVE) {
					Data.ypUserAction().addUserAction(
							YPUserAction.ACTION_ID.YPUserActionRefusedToRate, false, false);

					/* Ignored rating for later */
				} else {
					Data.ypUserAction().addUserAction(
							YPUserAction.ACTION_ID.YPUserActionMayRateLater, false, false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void uploadCallTracking(Object... args) {
		String phone = (String) args[0];
		String ypId = (String) args[1];

		// Without a ypId nothing is sent; a failed upload is only printed.
		if (ypId != null) {
			PhoneCallTrackingTask ctt = new PhoneCallTrackingTask(mContext);
			ctt.setPhoneNumber(phone);
			ctt.setYpId(ypId);

			try {
				ctt.execute();

			} catch (Exception e) {
				e.printStackTrace();

			}
		}
	}

	private void deleteBusinessFromMybook(Object... args) {

		try {
			Business business = (Business) args[0];
			int itemIndex = (Integer) args[1];

			Activity activity = (Activity) mContext;

			DialogTask dt = new DialogTask(activity);

			dt.setDialog(MyBookDeleteBusinessDialog2.class);
			// Blocks until the confirmation dialog returns the clicked button; any other button
			// leaves the business untouched.
			int clickID = dt.execute();

			if (clickID == DialogInterface.BUTTON_POSITIVE) {
				// delete

				MyBookBusinessesDeleteTask mbbdt = new MyBookBusinessesDeleteTask(mContext);
				mbbdt.setYpid(business.impression.ypId);
				mbbdt.execute();

				// Local state is changed only after the delete call returns without throwing, so a
				// failed delete leaves the business marked as in mybook.
				business.inMyBook = false;
				business.collections = null;

				// The removed broadcast carries the list index so receivers can update that row;
				// the general changed broadcast follows it.
				YPBroadcast.myBookBusinessRemoved(mContext, business, itemIndex);

				YPBroadcast.myBookChanged(mContext);

				CharSequence message = UIUtil.formatMybookRemoved(business);

				runTaskShowToast(message.toString());

			}

		} catch (IOException e) {
			// Network errors (IOException) get their own message; every other failure shows the
			// generic one.
			showMessageDialog("Uh oh. Minor network issue.");
			e.printStackTrace();
		} catch (Exception e) {
			showMessageDialog("Error. Please try again.");
			e.printStackTrace();
		}
	}

	private void addBusinessToMybook(Object... args) {

		Business business = (Business) args[0];
		int itemIndex = (Integer) args[1];

		try {
			// The business is added to a single collection, its primary one.
			String[] codes = new String[1];
			codes[0] = business.primaryCollection;

			MyBookBusinessesAddTask mbbat = new MyBookBusinessesAddTask(mContext);
			mbbat.setBusiness(business);
			mbbat.setCollections(codes);

			JSONObject jsonAdded = mbbat.execute();

			// Collections are taken from the server's response rather than from the request codes,
			// so the toast names what was actually stored.
			Business newBiz = Business.parse(jsonAdded);

			business.collections = newBiz.collections;
			business.inMyBook = true;

			// Records the added ypId in the mip session before the broadcasts go out.
			Data.mipSession().setMyBookBusinessAdded(business.impression.ypId);

			YPBroadcast.myBookBusinessAdded(mContext, business, itemIndex);

			YPBroadcast.myBookChanged(mContext);

			CharSequence message = UIUtil.formatMybookAdded(business.collections);

			runTaskShowToast(message.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
