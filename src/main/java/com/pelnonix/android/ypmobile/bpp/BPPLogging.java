/*
 * Sends analytics for a business detail screen to two streams: ADMS bundles through
 * Log.admsPageView and Log.admsClick, and YPCST bundles through Log.ypcstImpression and
 * Log.ypcstClick, plus Facebook and Localytics events for a few actions. A single lazily created
 * instance reads the current Business from the BPPViewModel singleton at each call. It also holds
 * screen state set by its owner: the page name, whether the check-in button is shown, and whether
 * MyBook is being organized. The setters should run before logging, because most ADMS click
 * bundles carry the page name in prop8/eVar8, and the two flags steer logPageView and logClick.
 * Most methods build the ADMS bundle, add location and ypId through logGeoYPID, send it, then
 * build and send a YPCST bundle, often holding the business as a parcelable.
 */
package com.pelnonix.android.ypmobile.bpp;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnonix.android.libhelper.facebook.FacebookHelper;
import com.pelnonix.android.libhelper.localytics.LocalyticsLogging;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessSearchResult;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Promo;
import com.pelnonix.android.ypmobile.data.Review;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.util.LogUtil;
import com.pelnonix.android.ypmobile.util.UIUtil;

/**
 * Package-private, so only code in this package reaches these logging calls; the shared instance
 * comes from getInstance.
 */
class BPPLogging {

	/**
	 * Captured once in the constructor; every log method asks it for the business at call time, so
	 * logged data follows whatever business the view model holds at that moment.
	 */
	private BPPViewModel mBppViewModel;
	/**
	 * Null until setBppPageName runs; it is copied into pageName of the page-view bundle and into
	 * prop8/eVar8 of the click bundles.
	 */
	private String mAdmsBppPageName;
	/**
	 * Read only by logPageView, where it adds the check-in token to both feature lists.
	 */
	private boolean mCheckInButtonShown;
	/**
	 * Read only by logClick, in the save case, to decide whether a tap on a business already in
	 * MyBook is logged at all.
	 */
	private boolean mOrganizingMyBook;

	/**
	 * Creates the instance on the first call and returns that same one afterwards, so the view
	 * model reference taken by the first call is used by all later callers.
	 */
	public static BPPLogging getInstance() {
		if( loggingInstance == null ) {
			loggingInstance = new BPPLogging();
		}
		return loggingInstance;
	}
	private static BPPLogging loggingInstance = null;

	private BPPLogging() {
		mBppViewModel = BPPViewModel.getInstance();
	}

	void setBppPageName( final String aBppPageName ) {
		mAdmsBppPageName = aBppPageName;
	}

	String getBppPageName() {
		return mAdmsBppPageName;
	}

	void setCheckInButtonShown( final boolean aCheckInButtonShown ) {
		mCheckInButtonShown = aCheckInButtonShown;
	}

	void setOrganizingMyBook( final boolean aOrganizingMyBook ) {
		mOrganizingMyBook = aOrganizingMyBook;
	}

	/**
	 * Uses the business's own heading code when it is non-empty, otherwise the impression's; e.g.
	 * an empty own code and impression code "H1" logs "MIP_Views" with "H1". Nothing is sent when
	 * no business is loaded or both codes are empty.
	 */
	public void logFacebookEvent(final Context aContext ) {
		final Business business = mBppViewModel.getBusiness();
		if( business != null ) {
			String headingCode = null;
			if( !TextUtils.isEmpty( business.headingCode )) {
				headingCode = business.headingCode;
			} else if( business.impression != null ) {
				headingCode = business.impression.headingCode;
			}

			if( !TextUtils.isEmpty( headingCode )) {
				FacebookHelper.getInstance( aContext ).facebookEventLog( aContext, "MIP_Views", headingCode );
			}
		}
	}

	/**
	 * Sends one ADMS page view with event5 and one YPCST impression with moi "8". The two streams
	 * describe the same page features in their own vocabularies, built side by side in two
	 * comma-terminated lists.
	 */
	public void logPageView( final Context aContext ) {
		final Business business = mBppViewModel.getBusiness();
		final Bundle admsBundle = new Bundle();
		admsBundle.putString( "pageName", mAdmsBppPageName );
		admsBundle.putString( "events", "event5" );

		// Adds prop56 location and prop75 ypId before the feature tokens are gathered.
		logGeoYPID( admsBundle, business );

		if( business.impression.headingCode != null ) {
			admsBundle.putString( "prop62", business.impression.headingCode );
		}

		// Any listing type other than "free", compared without case, is reported as "advertiser";
		// a null type leaves prop61 unset.
		if( business.listingType != null ) {
			if( business.listingType.equalsIgnoreCase( "free" )) {
				admsBundle.putString( "prop61", "free" );
			} else {
				admsBundle.putString( "prop61", "advertiser" );
			}
		}

		// Each token ends in a comma, so a list reads like "menu,photo," with a trailing comma.
		// Tokens can differ per stream; photos give "photo," for ADMS but "photo-gallery," for
		// YPCST.
		final StringBuilder admsFeatureSB = new StringBuilder();
		final StringBuilder ypcstFeatureSB = new StringBuilder();
		// The three menu kinds exclude one another: the first match in the order restaurant,
		// services, products wins, so at most one menu token is added.
		if( UIUtil.hasRestaurantMenu( business )) {
			admsFeatureSB.append( "menu," );
			ypcstFeatureSB.append( "menu," );
		} else if( UIUtil.hasServices( business )) {
			admsFeatureSB.append( "service_menu," );
			ypcstFeatureSB.append( "service-menu," );
		} else if( UIUtil.hasProducts( business )) {
			admsFeatureSB.append( "product_menu," );
			ypcstFeatureSB.append( "product-menu," );
		}

		// Lets the BBB block below run only when no positive trip rating was found; a rating of 0
		// counts as none.
		boolean foundTripAdvisor = false;
		if( business.tripAdvisor != null && business.tripAdvisor.rating > 0 ) {
			foundTripAdvisor = true;
			admsFeatureSB.append( "tripadvisor," );
			ypcstFeatureSB.append( "tripadvisor," );
		}

		// Builds the ADMS token from the first accreditation and grade values; e.g. accreditation
		// "1" and grade "A" give "bbb-accredited-A,", while YPCST only gets "bbb,".
		if( !foundTripAdvisor && business.features != null && business.features.bbb_grade != null ) {
			final StringBuilder tempSB = new StringBuilder( "bbb-" );
			if( business.features.bbb_accreditation != null &&
					UIUtil.getFirstValue( business.features.bbb_accreditation ).equals( "1" )) {
				tempSB.append( "accredited-" );
			}
			tempSB.append( UIUtil.getFirstValue( business.features.bbb_grade )).append( "," );
			admsFeatureSB.append( tempSB.toString() );
			ypcstFeatureSB.append( "bbb," );
		}

		// Action tokens carry the action source code as a suffix; e.g. source "abc" with
		// reservations on gives "reservation-abc," and "booktable-abc,". Several actions can be on
		// at once, and all of them use the same source code.
		if( business.features != null && business.features.actions.reservations ) {
			admsFeatureSB.append( "reservation-" ).append( business.features.actions.sourceCode ).append( "," );
			ypcstFeatureSB.append( "booktable-" ).append( business.features.actions.sourceCode ).append( "," );
		}

		if( business.features != null && business.features.actions.orderOnline ) {
			admsFeatureSB.append( "grubhub-" ).append( business.features.actions.sourceCode ).append( "," );
			ypcstFeatureSB.append( "grub_hub-" ).append( business.features.actions.sourceCode ).append( "," );
		}

		if( business.features != null && business.features.actions.hasScheduling ) {
			admsFeatureSB.append( "scheduling-" ).append( business.features.actions.sourceCode ).append( "," );
			ypcstFeatureSB.append( "scheduling-" ).append( business.features.actions.sourceCode ).append( "," );
		}

		// Showtime tokens go to ADMS only; ticketing picks "showtimes-tickets-" over "showtimes-".
		if( business.features != null && business.features.actions.hasMovieTimes ) {
			if( business.features.actions.isMovieTicketing ) {
				admsFeatureSB.append( "showtimes-tickets-" ).append( business.features.actions.sourceCode ).append( "," );
			} else {
				admsFeatureSB.append( "showtimes-" ).append( business.features.actions.sourceCode ).append( "," );
			}
		}

		// Goes to ADMS only; the installed-app check picks which spelling of the token is added.
		if( BPPUtil.showUber( mBppViewModel.getBusiness(), aContext )) {
			if( AppUtil.isUberAppAvailable( aContext )) {
				admsFeatureSB.append( "uber-withapp," );
			} else {
				admsFeatureSB.append( "uber," );
			}
		}

		if( business.coupons != null && business.coupons.length > 0 ) {
			admsFeatureSB.append( "coupon," );
			ypcstFeatureSB.append( "coupon," );
		}

		if( business.photosDisplayAllowed ) {
			admsFeatureSB.append( "photo," );
			ypcstFeatureSB.append( "photo-gallery," );
		}

		if( business.videoId != null ) {
			admsFeatureSB.append( "video," );
			ypcstFeatureSB.append( "video," );
		}

		// From here on, several tokens reach only one stream: yp360, phone, profile photo, cover
		// photo, CTA link and promo go to ADMS alone, while email and website go to YPCST alone.
		if( business.yp360Id != null ) {
			admsFeatureSB.append( "yp360," );
		}

		// Ratings need both a rateable business and at least one rating.
		if( business.rateable && business.ratingCount > 0 ) {
			admsFeatureSB.append( "ratings," );
			ypcstFeatureSB.append( "reviews," );
		}

		if( business.description.email != null ) {
			ypcstFeatureSB.append( "email-business," );
		}

		if( business.description.website != null ) {
			ypcstFeatureSB.append( "visit-website," );
		}

		if( business.phone != null ) {
			admsFeatureSB.append( "phone," );
		}

		// Only the first media photo is checked, and its tags must equal "profile" exactly.
		if( business.mediaData != null && business.mediaData.mdPhotos != null && business.mediaData.mdPhotos.length > 0
				&& "profile".equals( business.mediaData.mdPhotos[0].tags )) {
			admsFeatureSB.append( "profile-photo," );
		}

		if( business.coverPhoto != null && business.coverPhoto.mdPhotos != null && business.coverPhoto.mdPhotos.length > 0 ) {
			admsFeatureSB.append( "cover-photo," );
		}

		if( mCheckInButtonShown ) {
			admsFeatureSB.append( "yp_event_check-in," );
			ypcstFeatureSB.append( "ypEventCheck-in," );
		}

		if( business.features != null && business.features.business_cta != null ) {
			admsFeatureSB.append( "mip_cta_link," );
		}

		// Needs both a label and a link; the label is also sent on its own in prop23.
		if( business.customLabel != null && business.customLink != null ) {
			admsFeatureSB.append( "custom-link," );
			admsBundle.putString( "prop23", business.customLabel );
			ypcstFeatureSB.append( "custom-link," );
		}

		// Only the first highlighted review is checked for null.
		final Review[] highlightedReviews = mBppViewModel.getBusiness().highlightedReviews;
		if( highlightedReviews != null && highlightedReviews.length > 0 && highlightedReviews[0] != null ) {
			admsFeatureSB.append( "featured-review," );
			ypcstFeatureSB.append( "featured-review," );
		}

		// An active session promo adds a token and sends its id in prop69, whatever business is
		// shown.
		final Promo promo = Data.appSession().getPromo();
		if( promo != null ) {
			admsFeatureSB.append( "pta_add_review," );
			admsBundle.putString( "prop69", String.valueOf( promo.id ) );
		}

		// The ADMS view is sent first; the YPCST bundle then carries the YPCST feature list under
		// "pf" together with the business parcelable.
		admsBundle.putString( "prop60", admsFeatureSB.toString() );
		Log.admsPageView( aContext, admsBundle );

		final Bundle ypcstBundle = new Bundle();
		ypcstBundle.putString( "moi", "8" );
		ypcstBundle.putString( "pf", ypcstFeatureSB.toString() );
		ypcstBundle.putParcelable( "business", business );

		Log.ypcstImpression( aContext, ypcstBundle );
	}

	/**
	 * Maps a tapped link id to a link type and sends an ADMS click and a YPCST click for it, then
	 * fires Localytics events for two groups of ids. An id not in the switch leaves both bundles
	 * null, so nothing is logged.
	 */
	public void logClick( final Context context, final int aLinkId ) {
		Bundle bundle = null;

		// YPCST event business object
		Bundle bundleYpcst = null;

		final Business business = mBppViewModel.getBusiness();

		// true = don't replace the ADMS events with the click events
		boolean ignoreEvents = false;
		
		// Each case picks the link type for both bundles; ignoreEvents marks cases whose events
		// are set by the case itself or are left out. Several ids share one link type, e.g. "82",
		// "14" and "123".
		switch( aLinkId ) {

			case 2131689489:
				bundle = getADMSBundle( "1499" );
				bundleYpcst = getYPCSTBundle( "1499" );
				break;

			case 2131689490:
				bundle = getADMSBundle( "1335" );
				bundleYpcst = getYPCSTBundle( "1335" );
				break;

			case 2131689491:
				bundle = getADMSBundle( "2223" );
				bundleYpcst = getYPCSTBundle( "2223" );
				break;

			case 2131689492:
				bundle = getADMSBundle( "2224" );
				bundleYpcst = getYPCSTBundle( "2224" );
				break;

			case 2131689493:
				bundle = getADMSBundle( "40" );
				bundleYpcst = getYPCSTBundle( "40" );
				break;

			case 2131689519:
				bundle = getADMSBundle( "2397" );
				bundleYpcst = getYPCSTBundle( "2397" );
				ignoreEvents = true;
				break;

			case 2131689520:
				bundle = getADMSBundle( "69" );
				bundleYpcst = getYPCSTBundle( "69" );
				ignoreEvents = true;
				break;

			case 2131689766:
				bundle = getADMSBundle( "97" );
				bundleYpcst = getYPCSTBundle( "97" );
				break;

			// Three ids for the save action. For a business already in MyBook, the tap is logged
			// only while organizing, as "516" with event56; otherwise both bundles stay null and
			// nothing is sent. A business not yet saved logs "471".
			case 2131689768:
			case 2131689769:
			case 2131689772:
				if( business.inMyBook ) {
					if( mOrganizingMyBook ) {
						// log visits to MIP that happen in MyBook
						bundle = getADMSBundle( "516" );
						bundle.putString( "events", "event56" );
						bundleYpcst = getYPCSTBundle( "516" );
						ignoreEvents = true;
					}
				} else {
					bundle = getADMSBundle( "471" );
					bundleYpcst = getYPCSTBundle( "471" );
					bundleYpcst.putParcelable( "business", business );
				}
				break;

			// Link type "1194" is shared by three ids, which prop26 tells apart: "top",
			// "mip_gallery_header" and "photos_section".
			case 2131689774:
				bundle = getADMSBundle( "1194" );
				bundle.putString( "prop26", "top" );
				bundleYpcst = getYPCSTBundle( "1194" );
				ignoreEvents = true;
				break;

			case 2131689782:
			case 2131689811:
				bundle = getADMSBundle( "82" );
				bundleYpcst = getYPCSTBundle( "82" );
				break;

			case 2131689784:
			case 2131689810:
				bundle = getADMSBundle( "14" );
				bundleYpcst = getYPCSTBundle( "14" );
				break;

			case 2131689786:
				bundle = getADMSBundle( "6" );
				bundleYpcst = getYPCSTBundle( "6" );
				ignoreEvents = true;
				break;

			case 2131689804:
				bundle = getADMSBundle( "181" );
				bundleYpcst = getYPCSTBundle( "181" );
				ignoreEvents = true;
				break;

			case 2131689805:
				bundle = getADMSBundle( "2468" );
				bundleYpcst = getYPCSTBundle( "2468" );
				ignoreEvents = true;
				break;

			// Only an ADMS bundle is built here, so this id sends no YPCST click.
			case 2131689812:
				bundle = getADMSBundle( "2308" );
				ignoreEvents = true;
				break;

			case 2131690338:
			case 2131690345:
				bundle = getADMSBundle( "123" );
				bundleYpcst = getYPCSTBundle( "123" );
				ignoreEvents = true;
				break;

			case 2131690346:
				bundle = getADMSBundle( "2439" );
				bundleYpcst = getYPCSTBundle( "2439" );
				ignoreEvents = true;
				break;

			// The link type follows the menu kind in the same order as logPageView: restaurant
			// "1614", services "2099", products "2010". With none of them, the default "1614"
			// stays. A note on the business sets prop60 to "note".
			case 2131690347:
			case 2131690348:
			case 2131690349:
				String productValue = "1614";
				// decide what type of menu it is
				if( UIUtil.hasRestaurantMenu( business )) {
					productValue = "1614";
				} else if( UIUtil.hasServices( business )) {
					productValue = "2099";
				} else if( UIUtil.hasProducts( business )) {
					productValue = "2010";
				}
				bundle = getADMSBundle( productValue );
				if (business.hasNote) {
					bundle.putString( "prop60", "note" );
				}
				bundleYpcst = getYPCSTBundle( productValue );
				bundleYpcst.putParcelable( "business", business );
				break;

			// This id and the next log the same "523" type, with the action source code in prop11
			// when one is present.
			case 2131690350:
				bundle = getADMSBundle( "523" );
				if(business.features != null && business.features.actions.sourceCode != null) {
					bundle.putString( "prop11", business.features.actions.sourceCode );
				}
				bundleYpcst = getYPCSTBundle( "523" );
				break;

			case 2131690351:
				bundle = getADMSBundle( "523" );
				if(business.features != null && business.features.actions.sourceCode != null) {
					bundle.putString( "prop11", business.features.actions.sourceCode );
				}
				bundleYpcst = getYPCSTBundle( "523" );
				break;

			// movie times
			case 2131690352:
				// "1268" replaces "1267" when the movie action allows ticketing.
				String advaction = "1267";
				if(business.features != null && business.features.actions.isMovieTicketing) {
					advaction = "1268";
				} 
				bundle = getADMSBundle( advaction );
				bundleYpcst = getYPCSTBundle( advaction );
				break;

			// Also "523", set apart from the two ids above by prop66 "scheduling".
			case 2131690353:
				bundle = getADMSBundle( "523" ); 
				bundle.putString( "prop66", "scheduling" );
				if(business.features != null && business.features.actions.sourceCode != null) {
					bundle.putString( "prop11", business.features.actions.sourceCode );
				}
				bundleYpcst = getYPCSTBundle( "523" );
				break;

			// Events are set here, and ignoreEvents keeps the later block from overwriting them.
			case 2131690356:
				bundle = getADMSBundle( "607" );
				if( business != null ) {
					bundle.putString( "events", LogUtil.getClickEvents( business ) );
				}
				bundleYpcst = getYPCSTBundle( "607" );
				ignoreEvents = true;
				break;

			case 2131690359:
				bundle = getADMSBundle( "18" );
				bundle.putString( "prop23", business.customLabel );
				bundleYpcst = getYPCSTBundle( "18" );
				ignoreEvents = true;
				break;

			// The same note-dependent choice as logAddNoteClick: "512" when the business has a
			// note, else "511".
			case 2131690360:
				String val = business.hasNote ? "512" : "511";
				bundle = getADMSBundle( val );
				bundleYpcst = getYPCSTBundle( val );
				ignoreEvents = true;
				break;

			case 2131690361:
				bundle = getADMSBundle( "1952" );
				bundleYpcst = getYPCSTBundle( "1952" );
				break;

			case 2131690362:
				bundle = getADMSBundle( "2055" );
				bundleYpcst = getYPCSTBundle( "2055" );
				ignoreEvents = true;
				break;

			case 2131690368:
				bundle = getADMSBundle( "54" );
				bundleYpcst = getYPCSTBundle( "54" );
				ignoreEvents = true;
				break;

			// Also sets pageName, which the plain click bundles from getADMSBundle lack.
			case 2131690369:
				bundle = getADMSBundle( "2217" );
				bundle.putString( "pageName", mAdmsBppPageName );
				bundleYpcst = getYPCSTBundle( "2217" );
				break;

			case 2131690374:
				bundle = getADMSBundle( "1194" );
				bundle.putString( "prop26", "mip_gallery_header" );
				bundleYpcst = getYPCSTBundle( "1194" );
				ignoreEvents = true;
				break;

			case 2131690393:
				bundle = getADMSBundle( "1194" );
				bundle.putString( "prop26", "photos_section" );
				bundleYpcst = getYPCSTBundle( "1194" );
				ignoreEvents = true;
				break;

			case 2131690394:
				bundle = getADMSBundle( "1783" );
				bundleYpcst = getYPCSTBundle( "1783" );
				ignoreEvents = true;
				break;

			case 2131690444:
				bundle = getADMSBundle( "393" );
				bundleYpcst = getYPCSTBundle( "393" );
				ignoreEvents = true;
				break;

			// "22" is shared with id 2131690463; prop26 tells "reviews_header" apart from
			// "bottom".
			case 2131690449:
				bundle = getADMSBundle( "22" );
				bundle.putString( "prop26", "reviews_header" );
				bundleYpcst = getYPCSTBundle( "22" );
				break;

			// Five ids log the same "23" type; all five are also left out of the YPCST business
			// attachment below.
			case 2131690455:
			case 2131690456:
			case 2131690457:
			case 2131690458:
			case 2131690459:
				bundle = getADMSBundle( "23" );
				bundleYpcst = getYPCSTBundle( "23" );
				ignoreEvents = true;
				break;

			case 2131690463:
				bundle = getADMSBundle( "22" );
				bundle.putString( "prop26", "bottom" );
				bundleYpcst = getYPCSTBundle( "22" );
				break;

			case 2131690465:
				bundle = getADMSBundle( "2398" );
				bundleYpcst = getYPCSTBundle( "2398" );
				ignoreEvents = true;
				break;

			case 2131691007:
				bundle = getADMSBundle( "101" );
				bundleYpcst = getYPCSTBundle( "101" );
				ignoreEvents = true;
				break;

			default:
				break;
		}

		// Adds click events and the heading code to every built bundle except for id 2131690394,
		// which gets neither. Example: id 2131689772 for an unsaved business gives link type "471"
		// with the business's click events plus ",event52" under "events".
		if( business != null && bundle != null
				&& aLinkId != 2131690394 ) {

			StringBuilder sb = new StringBuilder();
			sb.append( LogUtil.getClickEvents( business ));
			
			if( aLinkId == 2131689772 ) {
				sb.append( ",event52" );
			}
			
			if( aLinkId == 2131689782 ||
					aLinkId == 2131689811 ) {
				sb.append( ",event20" );
			}
			
			if( aLinkId == 2131689784 ||
					aLinkId == 2131689810 ) {
				sb.append( ",event13" );
			}

			// With ignoreEvents set, events put in by the case stay as they are, and cases that
			// set none send no events; the ",event" suffixes added above are then dropped too.
			if(!ignoreEvents) {
				bundle.putString( "events", sb.toString() );
			}

			// prop65 carries the impression heading code, whereas logFacebookEvent prefers the
			// business's own code.
			if( business.impression.headingCode != null ) {
				bundle.putString( "prop65", business.impression.headingCode );
			}
		}

		// Location and ypId are added to every ADMS click right before it is sent.
		if( bundle != null ) {
			logGeoYPID( bundle, business );
			Log.admsClick( context, bundle );
		}

		// The business parcelable is attached unless the id is in this exclusion list; for cases
		// that already attached it, the same key is simply set again.
		if( business != null && bundleYpcst != null && aLinkId != 2131690455
				&& aLinkId != 2131690456 && aLinkId != 2131690457
				&& aLinkId != 2131690458 && aLinkId != 2131690459
				&& aLinkId != 2131690394 && aLinkId != 2131690345
				&& aLinkId != 2131690338 && aLinkId != 2131690361
				&& aLinkId != 2131689804 && aLinkId != 2131690444 ) {
			// need to add business impression event for ypcst for ones not already covered
			bundleYpcst.putParcelable( "business", business );
		}
		
		if( bundleYpcst != null ) {
			Log.ypcstClick( context, bundleYpcst );
		}

		// Pixel for LocaLytics
		if( business != null ) {
			// Call ids and directions ids each send a Localytics event, with distance taken from
			// the directions data when it is loaded and otherwise from the business.
			if( aLinkId == 2131689782 || aLinkId == 2131689811 ) {
				Double distance = mBppViewModel.getDirectionsData() != null ?
						mBppViewModel.getDirectionsData().distance: business.distance;
				LocalyticsLogging.getInstance().eventCallBusiness( business, distance, "Click" );
			}
		}

		// Pixel for LocaLytics
		if( business != null ) {
			// The same distance choice is used for the directions event.
			if( aLinkId == 2131689784 || aLinkId == 2131689810 ) {
				Double distance = mBppViewModel.getDirectionsData() != null ?
						mBppViewModel.getDirectionsData().distance: business.distance;
				LocalyticsLogging.getInstance().eventGetDirections( business, distance );
			}
		}
	}

	/**
	 * Logs link type "13" with the click events and heading code, then a YPCST click that holds
	 * the business when one is loaded.
	 */
	void logMapClick( final Context context ) {
		final Business business = mBppViewModel.getBusiness();
		Bundle bundle = getADMSBundle( "13" );
		if( business != null && bundle != null ) {
			String eventList = LogUtil.getClickEvents( business );
			bundle.putString( "events", eventList );
			if( business.impression.headingCode != null ) {
				bundle.putString( "prop65", business.impression.headingCode );
			}
		}

		logGeoYPID( bundle, business );
		Log.admsClick( context, bundle );

		Bundle bundleYpcst = new Bundle();
		bundleYpcst.putString( "linkType", "13" );
		if (business != null) {
			bundleYpcst.putParcelable( "business", business );
		}

		Log.ypcstClick( context, bundleYpcst );
	}

	/**
	 * Sends only prop27 "289", without page name or link props, then a YPCST click with no
	 * business attached.
	 */
	void logFeaturedReviewMoreClick( final Context context ) {
		Bundle bundle = new Bundle();
		bundle.putString( "prop27", "289" );

		logGeoYPID( bundle, mBppViewModel.getBusiness() );
		Log.admsClick( context, bundle );

		Bundle bundleYpcst = new Bundle();
		bundleYpcst.putString( "linkType", "289" );

		Log.ypcstClick( context, bundleYpcst );
	}

	/**
	 * Link type "1601" when the clicked business has an external URL, else "1600". Events, heading
	 * code and the YPCST business come from the clicked business, while location and ypId come
	 * from the business on screen.
	 */
	void logMoreLikeThis( final Context context, final Business moreLikeThisBiz ) {
		String linkType = "1600";
		if( moreLikeThisBiz.externalUrl != null ) {
			linkType = "1601";
		}

		Bundle bundle = getADMSBundle( linkType );
		if( bundle != null ) {
			String eventList = LogUtil.getClickEvents( moreLikeThisBiz );
			bundle.putString( "events", eventList );

			if( moreLikeThisBiz.impression.headingCode != null ) {
				bundle.putString( "prop65", moreLikeThisBiz.impression.headingCode );
			}

			// Any non-zero closed value on the business on screen labels the section
			// "more_like_this"; zero labels it "also_viewed".
			if( mBppViewModel.getBusiness().closed != 0 ) {
				bundle.putString( "prop26", "more_like_this" );
			} else {
				bundle.putString( "prop26", "also_viewed" );
			}
		}

		logGeoYPID( bundle, mBppViewModel.getBusiness() );
		Log.admsClick( context, bundle );

		Bundle bundleYpcst = new Bundle();
		bundleYpcst.putString( "linkType", linkType );
		bundleYpcst.putParcelable( "business", moreLikeThisBiz );

		Log.ypcstClick( context, bundleYpcst );
	}

	/**
	 * Sends one YPCST impression for the whole result list: moi "115" when aAlsoClicked is true,
	 * "58" otherwise. A null result, or a missing or empty list, sends nothing.
	 */
	void logAlsoClickedMoreLikeThis( final Context context, final BusinessSearchResult aSearchResult, final boolean aAlsoClicked ) {
		if( aSearchResult != null ) {
			if( aSearchResult.businesses != null && aSearchResult.businesses.length != 0 ) {
				Bundle bundleYpcst = new Bundle();
				bundleYpcst.putString( "moi", ( aAlsoClicked ? "115" : "58" ) );

				// LogUtil fills the bundle from the businesses before it is sent.
				LogUtil.logBusinessSRPYpcstImpression( bundleYpcst, aSearchResult.businesses );
				Log.ypcstImpression( context, bundleYpcst );
			}
		}
	}

	/**
	 * Swipe open is "514", with the category code from LogUtil in prop65; the YPCST click holds
	 * the business only when one is loaded.
	 */
	void logMyBookCollectionSwipeOpen( final Context context ) {
		final Business business = mBppViewModel.getBusiness();
		Bundle bundle = getADMSBundle( "514" );
		bundle.putString( "prop65", LogUtil.getCategoryCode( business ));

		logGeoYPID( bundle, business );
		Log.admsClick( context, bundle );

		Bundle bundleYpcst = new Bundle();
		bundleYpcst.putString( "linkType", "514" );
		if( business != null ) {
			bundleYpcst.putParcelable( "business", business );
		}

		Log.ypcstClick( context, bundleYpcst );
	}

	/**
	 * Only a YPCST impression, moi "131" with t "popup"; no ADMS call is made.
	 */
	void logMyBookCollectionOpen( final Context context ) {
		final Business business = mBppViewModel.getBusiness();
		Bundle bundleYpcst = new Bundle();
		bundleYpcst.putString( "moi", "131" );
		bundleYpcst.putString( "t", "popup" );
		if( business != null ) {
			bundleYpcst.putParcelable( "business", business );
		}

		Log.ypcstImpression( context, bundleYpcst );
	}

	/**
	 * Always logs "517"; with a category count of 0 it also logs "1774" with event57. Both ADMS
	 * clicks go out before the YPCST clicks, and only the "1774" YPCST click holds the business.
	 */
	void logMyBookCollectionClose( final Context context, final int aCategoryCount ) {
		final Business business = mBppViewModel.getBusiness();
		Bundle bundle = getADMSBundle( "517" );
		bundle.putString( "prop65", LogUtil.getCategoryCode( business ));

		logGeoYPID( bundle, business );
		Log.admsClick( context, bundle );

		if( aCategoryCount == 0 ) {
			bundle = getADMSBundle( "1774" );
			bundle.putString( "prop65", LogUtil.getCategoryCode( business ));
			bundle.putString( "events", "event57" );

			logGeoYPID( bundle, business );
			Log.admsClick( context, bundle );
		}

		Bundle bundleYpcst = new Bundle();
		bundleYpcst.putString( "linkType", "517" );
		Log.ypcstClick( context, bundleYpcst );

		if( aCategoryCount == 0 ) {
			bundleYpcst = new Bundle();
			bundleYpcst.putString( "linkType", "1774" );
			bundleYpcst.putParcelable( "business", business );

			Log.ypcstClick( context, bundleYpcst );
		}
	}

	/**
	 * This and the four share methods below follow one pattern and differ only in link type: an
	 * ADMS click with click events when a business is loaded, then a YPCST click holding the
	 * business.
	 */
	void logFacebookShare( final Context context ) {
		final Business business = mBppViewModel.getBusiness();
		Bundle bundleAdms = new Bundle();
		bundleAdms.putString( "prop6", "1244" );
		bundleAdms.putString( "eVar6", "1244" );
		bundleAdms.putString( "prop8", mAdmsBppPageName );
		bundleAdms.putString( "eVar8", mAdmsBppPageName );

		if( business != null ) {
			String eventList = LogUtil.getClickEvents( business );
			bundleAdms.putString( "events", eventList );
		}

		logGeoYPID( bundleAdms, business );
		Log.admsClick( context, bundleAdms );

		Bundle bundleYpcst = new Bundle();
		bundleYpcst.putString( "linkType", "1244" );
		if( business != null ) {
			bundleYpcst.putParcelable( "business", business );
		}

		Log.ypcstClick( context, bundleYpcst );
	}

	void logTwitterShare( final Context context ) {
		final Business business = mBppViewModel.getBusiness();
		Bundle bundleAdms = new Bundle();
		bundleAdms.putString( "prop6", "1245" );
		bundleAdms.putString( "eVar6", "1245" );
		bundleAdms.putString( "prop8", mAdmsBppPageName );
		bundleAdms.putString( "eVar8", mAdmsBppPageName );

		if( business != null ) {
			String eventList = LogUtil.getClickEvents( business );
			bundleAdms.putString( "events", eventList );
		}

		logGeoYPID( bundleAdms, business );
		Log.admsClick( context, bundleAdms );

		Bundle bundleYpcst = new Bundle();
		bundleYpcst.putString( "linkType", "1245" );
		if( business != null ) {
			bundleYpcst.putParcelable( "business", business );
		}

		Log.ypcstClick( context, bundleYpcst );
	}

	void logEmailShare( final Context context ) {
		final Business business = mBppViewModel.getBusiness();
		Bundle bundleAdms = new Bundle();
		bundleAdms.putString( "prop6", "15" );
		bundleAdms.putString( "eVar6", "15" );
		bundleAdms.putString( "prop8", mAdmsBppPageName );
		bundleAdms.putString( "eVar8", mAdmsBppPageName );

		if( business != null ) {
			String eventList = LogUtil.getClickEvents( business );
			bundleAdms.putString( "events", eventList );
		}

		logGeoYPID( bundleAdms, business );
		Log.admsClick( context, bundleAdms );

		Bundle bundleYpcst = new Bundle();
		bundleYpcst.putString( "linkType", "15" );
		if( business != null ) {
			bundleYpcst.putParcelable( "business", business );
		}
		Log.ypcstClick( context, bundleYpcst );
	}

	void logSMSShare( final Context context ) {
		final Business business = mBppViewModel.getBusiness();
		Bundle bundleAdms = new Bundle();
		bundleAdms.putString( "prop6", "510" );
		bundleAdms.putString( "eVar6", "510" );
		bundleAdms.putString( "prop8", mAdmsBppPageName );
		bundleAdms.putString( "eVar8", mAdmsBppPageName );

		if( business != null ) {
			String eventList = LogUtil.getClickEvents( business );
			bundleAdms.putString( "events", eventList );
		}

		logGeoYPID( bundleAdms, business );
		Log.admsClick( context, bundleAdms );

		Bundle bundleYpcst = new Bundle();
		bundleYpcst.putString( "linkType", "510" );
		if( business != null ) {
			bundleYpcst.putParcelable( "business", business );
		}
		Log.ypcstClick( context, bundleYpcst );
	}

	void logGoogleShare( final Context context ) {
		final Business business = mBppViewModel.getBusiness();
		Bundle bundleAdms = new Bundle();
		bundleAdms.putString( "prop6", "2059" );
		bundleAdms.putString( "eVar6", "2059" );
		bundleAdms.putString( "prop8", mAdmsBppPageName );
		bundleAdms.putString( "eVar8", mAdmsBppPageName );

		if( business != null ) {
			String eventList = LogUtil.getClickEvents( business );
			bundleAdms.putString( "events", eventList );
		}

		logGeoYPID( bundleAdms, business );
		Log.admsClick( context, bundleAdms );

		Bundle bundleYpcst = new Bundle();
		bundleYpcst.putString( "linkType", "2059" );
		if( business != null ) {
			bundleYpcst.putParcelable( "business", business );
		}
		Log.ypcstClick( context, bundleYpcst );
	}

	/**
	 * Unlike the share methods, no events go to ADMS and the YPCST click holds no business; "1783"
	 * is the same type logClick uses for id 2131690394.
	 */
	void logAddPhotoClick( final Context context ) {
		final Business business = mBppViewModel.getBusiness();
		Bundle bundleAdms = new Bundle();
		bundleAdms.putString( "prop6", "1783" );
		bundleAdms.putString( "eVar6", "1783" );
		bundleAdms.putString( "prop8", mAdmsBppPageName );
		bundleAdms.putString( "eVar8", mAdmsBppPageName );

		logGeoYPID( bundleAdms, business );
		Log.admsClick( context, bundleAdms );

		Bundle bundleYpcst = new Bundle();
		bundleYpcst.putString( "linkType", "1783" );
		Log.ypcstClick( context, bundleYpcst );
	}

	/**
	 * Checks both business and impression before putting the heading code in prop65; the YPCST
	 * click holds the business when one is loaded.
	 */
	void logUpdateBusinessInfoClick( final Context context ) {
		final Business business = mBppViewModel.getBusiness();
		Bundle admsBundle = new Bundle();
		admsBundle.putString( "prop6", "181" );
		admsBundle.putString( "eVar6", "181" );
		admsBundle.putString( "prop8", mAdmsBppPageName );
		admsBundle.putString( "eVar8", mAdmsBppPageName );

		if( business != null && business.impression != null
				&& business.impression.headingCode != null ) {
			admsBundle.putString( "prop65", business.impression.headingCode );
		}

		logGeoYPID( admsBundle, business );
		Log.admsClick( context, admsBundle );

		Bundle ypcstBundle = new Bundle();
		ypcstBundle.putString( "linkType", "181" );
		if( business != null ) {
			ypcstBundle.putParcelable( "business", business );
		}

		Log.ypcstClick( context, ypcstBundle );
	}

	/**
	 * Link type "512" when the business has a note, else "511"; both streams get the business's
	 * click events or parcelable here.
	 */
	void logAddNoteClick( final Context context ) {
		final Business business = mBppViewModel.getBusiness();
		String linkType = "511";
		if( business.hasNote ) {
			linkType = "512";
		}

		Bundle bundleAdms = new Bundle();
		bundleAdms.putString( "prop6", linkType );
		bundleAdms.putString( "eVar6", linkType );
		bundleAdms.putString( "prop8", mAdmsBppPageName );
		bundleAdms.putString( "eVar8", mAdmsBppPageName );

		String eventList = LogUtil.getClickEvents( business );
		bundleAdms.putString( "events", eventList );

		logGeoYPID( bundleAdms, business );
		Log.admsClick( context, bundleAdms );

		Bundle ypcstBundle = new Bundle();
		ypcstBundle.putString( "linkType", linkType );
		ypcstBundle.putParcelable( "business", business );

		Log.ypcstClick( context, ypcstBundle );
	}

	/**
	 * Logs "513" with page name and location only, and a YPCST click with no business.
	 */
	void logOrganizeButtonClick( final Context context ) {
		final Business business = mBppViewModel.getBusiness();
		Bundle admsBundle = new Bundle();
		admsBundle.putString( "prop6", "513" );
		admsBundle.putString( "eVar6", "513" );
		admsBundle.putString( "prop8", mAdmsBppPageName );
		admsBundle.putString( "eVar8", mAdmsBppPageName );

		logGeoYPID( admsBundle, business );
		Log.admsClick( context, admsBundle );

		Bundle ypcstBundle = new Bundle();
		ypcstBundle.putString(  "linkType", "513" );
		Log.ypcstClick( context, ypcstBundle );
	}

	/**
	 * Reaches the same "23" type as the five review ids in logClick, but without events or heading
	 * code.
	 */
	void logWriteReviewClick( final Context context ) {
		final Business business = mBppViewModel.getBusiness();
		Bundle admsBundle = new Bundle();
		admsBundle.putString( "prop6", "23" );
		admsBundle.putString( "eVar6", "23" );
		admsBundle.putString( "prop8", mAdmsBppPageName );
		admsBundle.putString( "eVar8", mAdmsBppPageName );

		logGeoYPID( admsBundle, business );
		Log.admsClick( context, admsBundle );

		Bundle ypcstBundle = new Bundle();
		ypcstBundle.putString( "linkType", "23" );
		Log.ypcstClick( context, ypcstBundle );
	}

	/**
	 * "87" sends click events when a business is loaded, but its YPCST click holds no business.
	 */
	void logAddToAddressBookClick( final Context context ) {
		final Business business = mBppViewModel.getBusiness();
		Bundle admsBundle = new Bundle();
		admsBundle.putString( "prop6", "87" );
		admsBundle.putString( "eVar6", "87" );
		admsBundle.putString( "prop8", mAdmsBppPageName );
		admsBundle.putString( "eVar8", mAdmsBppPageName );

		if( business != null ) {
			String eventList = LogUtil.getClickEvents( business );
			admsBundle.putString( "events", eventList );
		}

		logGeoYPID( admsBundle, business );
		Log.admsClick( context, admsBundle );

		Bundle ypcstBundle = new Bundle();
		ypcstBundle.putString( "linkType", "87" );
		Log.ypcstClick( context, ypcstBundle );
	}

	/**
	 * This and logCancelButtonClick send page name and location only, followed by a YPCST click
	 * with just the link type.
	 */
	void logOkButtonClick( final Context context ) {
		final Business business = mBppViewModel.getBusiness();
		Bundle admsBundle = new Bundle();
		admsBundle.putString( "prop6", "391" );
		admsBundle.putString( "eVar6", "391" );
		admsBundle.putString( "prop8", mAdmsBppPageName );
		admsBundle.putString( "eVar8", mAdmsBppPageName );

		logGeoYPID( admsBundle, business );
		Log.admsClick( context, admsBundle );

		Bundle ypcstBundle = new Bundle();
		ypcstBundle.putString( "linkType", "391" );
		Log.ypcstClick( context, ypcstBundle );
	}

	void logCancelButtonClick( final Context context ) {
		final Business business = mBppViewModel.getBusiness();
		Bundle admsBundle = new Bundle();
		admsBundle.putString( "prop6", "265" );
		admsBundle.putString( "eVar6", "265" );
		admsBundle.putString( "prop8", mAdmsBppPageName );
		admsBundle.putString( "eVar8", mAdmsBppPageName );

		logGeoYPID( admsBundle, business );
		Log.admsClick( context, admsBundle );

		Bundle ypcstBundle = new Bundle();
		ypcstBundle.putString( "linkType", "265" );
		Log.ypcstClick( context, ypcstBundle );
	}

	/**
	 * Builds the base ADMS click: link type under both prop6 and eVar6, page name under prop8 and
	 * eVar8. Callers then add events, prop26 and the rest. Each call returns a new bundle.
	 */
	private Bundle getADMSBundle( final String aLinkType ) {
		Bundle bundle = new Bundle();
		bundle.putString( "prop6", aLinkType );
		bundle.putString( "eVar6", aLinkType );
		bundle.putString( "prop8", mAdmsBppPageName );
		bundle.putString( "eVar8", mAdmsBppPageName );

		return bundle;
	}

	/**
	 * The YPCST base holds only linkType; the business and other keys are added by the caller.
	 */
	private Bundle getYPCSTBundle( final String aLinkType ) {
		Bundle bundleYpcst = new Bundle();
		bundleYpcst.putString( "linkType", aLinkType );

		return bundleYpcst;
	}

	/**
	 * Writes "city, state" into prop56 and the impression ypId into prop75; e.g. "Springfield" and
	 * "IL" give "Springfield, IL", and a missing state gives just "Springfield".
	 */
	private void logGeoYPID( final Bundle bundle, final Business business ) {
		StringBuilder geo = new StringBuilder();
		if( business.city != null ) {
			geo.append( business.city );
		}
		if( business.state != null ) {
			geo.append( ", " );
			geo.append( business.state );
		}
		bundle.putString( "prop56", geo.toString() );
		bundle.putString( "prop75", business.impression.ypId );
	}

}
