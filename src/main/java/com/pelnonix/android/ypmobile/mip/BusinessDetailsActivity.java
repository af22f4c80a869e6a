/*
 * Shows the extended details page for one business, read from the launching intent's "business"
 * parcelable extra, and sends analytics for it. onCreate reads the business, then setupContent
 * shows or hides layout sections, inflates name/value rows from its fields and registers this
 * activity as the click listener. After that, the ADMS and YPCST page views are sent; the Facebook
 * and Twitter links stored during setup feed the page-view feature string. onResume titles the
 * toolbar, and onClick sends taps to dialogs, an email app or an in-app web view, logging some of
 * them first.
 */
package com.pelnonix.android.ypmobile.mip;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelnonix.android.net.VolleyRequestQueue;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPMenuActivity;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.YPUserAction;
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen;
import com.pelnonix.android.ypmobile.intent.WebViewIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.YPCST;
import com.pelnonix.android.ypmobile.util.LogUtil;
import com.pelnonix.android.ypmobile.util.UIUtil;

import java.util.UUID;

public class BusinessDetailsActivity extends YPMenuActivity implements View.OnClickListener {
	/**
	 * Set once in onCreate from the intent extra and read by every other method; it may be null
	 * when the extra is absent.
	 */
	private Business m_business;
	private Toolbar mToolbar;
	/**
	 * Built at field initialisation with this activity; logYPCSTPageView gives it a request id
	 * before each request.
	 */
	private YPCST m_ypcst = new YPCST(this);
	/**
	 * Holds the UUID of the latest YPCST page view; it is replaced on every onCreate.
	 */
	private String m_ypcstRequestId;
	private String facebookLink, twitterLink;//links accessible from anywhere in the class
	private ImageLoader mNetworkImageLoader;
	
	/**
	 * Sent as the ADMS page name and as prop8/eVar8 in every click bundle, so page views and
	 * clicks share one page label.
	 */
	private static String admsPageName = "MIP_business_detail_more";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_details);

		// Shared Volley image loader used for both the logo and the banner NetworkImageViews.
		mNetworkImageLoader = VolleyRequestQueue.getInstance(this).getImageLoader();

		//fetching the business from the intent extra "business"
		
		m_business = getIntent().getParcelableExtra("business");
		// Page-view logging runs after setupContent(), which is where facebookLink and
		// twitterLink get assigned.
		setupContent();
		logPageView();
		//log the analytics
		logYPCSTPageView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The toolbar is fetched and titled in onResume, so the title is set again each time the
		// activity returns to the foreground.
		mToolbar = getActionBarToolbar();
		//this activity might not have a business to get a name from so we will start with a generic title
		mToolbar.setTitle(getString(R.string.app_name_nospace));
		mToolbar.setTag(R.id.name_key, ToolbarLogScreen.MIP_BUSINESS_DETAIL_MORE);
		enableToolbarBackButton();
		// A business name replaces the generic title; without a business, the app name stays.
		if (m_business != null)
			mToolbar.setTitle(m_business.name);
	}
	private void setupContent() {
		
		// With no business, nothing below runs and every section keeps its layout default
		// visibility.
		if (m_business != null) {
			//Check if improvable
			if (m_business.improvable) {
				// The improve section is also a click target; onClick opens the suggest-an-edit
				// page for it.
				findViewById(R.id.bottom1_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.bottom1_layout).setOnClickListener(this);

			} else
				findViewById(R.id.bottom1_layout).setVisibility(View.GONE);

			// Payment, location, general info, languages, services and amenities rows are appended
			// here in that order, each only when its value is non-null.
			LinearLayout moreInfoContainer = (LinearLayout) findViewById(R.id.more_info_container);

			// slogan
			if (m_business.description != null && m_business.description.slogan != null) {
				View descriptionView;
				descriptionView = findViewById(R.id.description_textview);
				((TextView) descriptionView).setText(m_business.description.slogan);
				descriptionView.setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.description_textview).setVisibility(View.GONE);
			}

			// md logo
			if (m_business.logos != null && m_business.logos.mdPhotos != null && m_business.logos.mdPhotos.length > 0 &&
					m_business.logos.mdPhotos[0].fullImagePath != null) {
				((NetworkImageView)findViewById(R.id.more_businesslogo_image)).setImageUrl(m_business.logos.mdPhotos[0].fullImagePath, mNetworkImageLoader);
				// Only the first md photo is used; when it is missing the logo keeps the layout's
				// default visibility rather than being set to GONE.
				findViewById(R.id.more_businesslogo_image).setVisibility(View.VISIBLE);
			}

			//add premium features here
			//banner image
			NetworkImageView bannerImage = (NetworkImageView)findViewById(R.id.premium_image_view);
			if (m_business.bannerImage != null) {
				bannerImage.setImageUrl(m_business.bannerImage, mNetworkImageLoader);//set image url
				bannerImage.setVisibility(View.VISIBLE);//show it
			} else {
				bannerImage.setVisibility(View.GONE);//otherwise hide it
			}
						
			// The print ad section is shown and made clickable only when printAd is set; onClick
			// joins it to the CDN base URL.
			if(m_business.printAd != null){
				findViewById(R.id.view_ad_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.view_ad_layout).setOnClickListener(this);
			}
			//advertisements
			if (m_business.tripAdvisor != null) {
				// Each award string is checked against all three labels. The first pass sets all
				// three views to shown or hidden, and later passes only show the labels they
				// match.
				for (int i = 0; i < m_business.tripAdvisor.tripAdvAwardCount; i++) {
					if (m_business.tripAdvisor.tripAdvAwards[i].contains(getResources().getString(R.string.trip_advisor_excellence))) {
						((TextView) findViewById(R.id.trip_excellence_text)).setText(m_business.tripAdvisor.tripAdvAwards[i]);
						findViewById(R.id.trip_excellence_text).setVisibility(View.VISIBLE);
					} else if (i == 0)
						findViewById(R.id.trip_excellence_text).setVisibility(View.GONE);

					if (m_business.tripAdvisor.tripAdvAwards[i].contains(getResources().getString(R.string.trip_advisor_certificate))) {
						((TextView) findViewById(R.id.trip_certificate_text)).setText(m_business.tripAdvisor.tripAdvAwards[i]);
						findViewById(R.id.trip_certificate_text).setVisibility(View.VISIBLE);
					} else if (i == 0)
						findViewById(R.id.trip_certificate_text).setVisibility(View.GONE);

					if (m_business.tripAdvisor.tripAdvAwards[i].contains(getResources().getString(R.string.trip_advisor_certificate_excellence))) {
						((TextView) findViewById(R.id.trip_certificate_of_excellence_text)).setText(m_business.tripAdvisor.tripAdvAwards[i]);
						findViewById(R.id.trip_certificate_of_excellence_text).setVisibility(View.VISIBLE);
					} else if (i == 0)
						findViewById(R.id.trip_certificate_of_excellence_text).setVisibility(View.GONE);

					// Set inside the loop, so the section appears only when tripAdvAwardCount is
					// at least one.
					findViewById(R.id.advertisements_layout).setVisibility(View.VISIBLE);
				}
			}

			// bbb_grade and accreditation
			if (m_business.features != null && m_business.features.bbb_grade != null) {
				// Only the first value of bbb_grade is shown in the grade text view.
				findViewById(R.id.grade_textview).setVisibility(View.VISIBLE);

				View gradeTextView = findViewById(R.id.grade_textview_new);
				((TextView) gradeTextView).setText(UIUtil.getFirstValue(m_business.features.bbb_grade));
				gradeTextView.setVisibility(View.VISIBLE);

				// Accreditation counts only when its first value is exactly "1"; onClick uses the
				// same test to pick the dialog text.
				if (m_business.features.bbb_accreditation != null && UIUtil.getFirstValue(m_business.features.bbb_accreditation).equals("1")) {
					findViewById(R.id.accreditation_imageview).setVisibility(View.VISIBLE);
				}

				// link to bbb page for the business
				View linkTxt = findViewById(R.id.bbb_link_layout);
				linkTxt.setVisibility(View.VISIBLE);
				linkTxt.setOnClickListener(this);
			}

			// show the website and facebook and twitter clickable links
			// Social Links: facebook, twitter and up to 3 additional links
			int socialLinkCount = 0;
			int additionalSocialLink = 0;
			// A non-empty social_networks array is required, and listingType must be non-null here
			// because equalsIgnoreCase is called on it.
			if (m_business.features != null && m_business.features.social_networks != null && m_business.features.social_networks.length > 0) {
				// Social links are shown for advertisers only
				if (m_business.listingType.equalsIgnoreCase("advertiser")) {
					LinearLayout socialLinksLayout = (LinearLayout) findViewById(R.id.social_link_container);
					// One row of social links is inflated without attaching it; it is added to the
					// container only after the loop finds at least one link.
					View socialLayout = getLayoutInflater().inflate(R.layout.view_social_link, socialLinksLayout, false);
					for (int i = 0; i < m_business.features.social_networks.length; i++) {
						// Links are sorted by substring. For example, ["facebook.com/a", "x.com",
						// "y.com", "z.com", "w.com"] shows Facebook, fills social_link_1 to 3 with
						// x, y and z, and drops w; socialLinkCount ends at 4.
						if (m_business.features.social_networks[i].contains("facebook.")) {
							// If several entries contain "facebook.", the last one wins, and that
							// value is both opened on click and reported in the page-view
							// features.
							facebookLink = m_business.features.social_networks[i];
							socialLayout.findViewById(R.id.facebook_link).setVisibility(View.VISIBLE);
							socialLayout.findViewById(R.id.facebook_link).setOnClickListener(this);
							socialLinkCount++;
						} else if (m_business.features.social_networks[i].contains("twitter.")) {
							twitterLink = m_business.features.social_networks[i];
							socialLayout.findViewById(R.id.twitter_link).setVisibility(View.VISIBLE);
							socialLayout.findViewById(R.id.twitter_link).setOnClickListener(this);
							socialLinkCount++;
						} else if (additionalSocialLink < 3) {
							additionalSocialLink++;
							// Passes the 1-based slot number, so the views are named social_link_1
							// to social_link_3.
							setUpClickableTextView(i, additionalSocialLink, socialLayout);
							socialLinkCount++;
						}
					}
					if (socialLinkCount > 0) {
						findViewById(R.id.social_layout_container).setVisibility(View.VISIBLE);
						socialLinksLayout.addView(socialLayout);
						socialLinksLayout.setVisibility(View.VISIBLE);
					}
				}
			}

			if (m_business.description != null) {
				if (m_business.description.email != null) {
					findViewById(R.id.send_email_container).setVisibility(View.VISIBLE);

					View emailTextView;
					emailTextView = findViewById(R.id.email_textview_new);
					((TextView) emailTextView).setText(Html.fromHtml(String.format(
							"<font color='blue'>Email %s</font>", m_business.name)));
					emailTextView.setVisibility(View.VISIBLE);
					emailTextView.setOnClickListener(this);
				}

				if (m_business.description.payment != null) {
					View paymentView = createFeatureDetail(moreInfoContainer, "Payment method", m_business.description.payment);
					moreInfoContainer.addView(paymentView);
				}

				if (m_business.description.locationDescription != null) {
					View locDescView = createFeatureDetail(moreInfoContainer, "Location Description",
							m_business.description.locationDescription);
					moreInfoContainer.addView(locDescView);
				}

				if (m_business.description.generalInfo != null) {
					View generalInfoView = createFeatureDetail(moreInfoContainer,
							"General Info", Html
							.fromHtml(UIUtil.handleHtml(m_business.description.generalInfo)).toString());
					moreInfoContainer.addView(generalInfoView);
				}
				if (m_business.description.languagesSpoken != null) {
					View generalInfoView = createFeatureDetail(moreInfoContainer,
							"Languages Spoken", Html
							.fromHtml(UIUtil.handleHtml(m_business.description.languagesSpoken)).toString());
					moreInfoContainer.addView(generalInfoView);
				}

				if (m_business.description != null && m_business.description.services != null) {
					View generalInfoView = createFeatureDetail(moreInfoContainer,
							"Services", Html
							.fromHtml(UIUtil.handleHtml(m_business.description.services)).toString());
					moreInfoContainer.addView(generalInfoView);
				}

				if (m_business.description.amenities != null) {
					// Each amenity is followed by ", ", and the final separator is trimmed below.
					StringBuilder amenities = new StringBuilder();
					for (int i = 0; i < m_business.description.amenities.length; i++) {
						amenities.append(m_business.description.amenities[i]).append(", ");
					}

					// Example: ["Wifi", "Patio"] builds "Wifi, Patio, " and trims it to "Wifi,
					// Patio". An empty array builds nothing, so no Amenities row is added.
					if (amenities.length() > 2) {
						amenities.delete(amenities.length() - 2, amenities.length());

						View amenitiesView = createFeatureDetail(moreInfoContainer,
								"Amenities", amenities.toString());

						moreInfoContainer.addView(amenitiesView);
					}
				}
			}

			if (m_business.features != null) {
				// Tracks whether any feature row was added, so that an empty features section
				// stays hidden.
				boolean haveSomeFeatureVal = false;
				LinearLayout featureDetailsContainer = ((LinearLayout) findViewById(R.id.feature_details_container));
				// Business history is shown only for advertisers, and only its first entry.
				if (m_business.features.business_history != null && m_business.features.business_history.length > 0
						&& m_business.listingType.equalsIgnoreCase("advertiser")) {
					haveSomeFeatureVal = true;
					View featureDetail = createFeatureDetail(featureDetailsContainer,
							"Business History", m_business.features.business_history[0]);
					featureDetailsContainer.addView(featureDetail);
				}

				if (m_business.features.alcohol != null) {
					haveSomeFeatureVal = true;
					// The feature rows below all turn their values into one string with
					// UIUtil.commaSeparate.
					View featureDetail = createFeatureDetail(featureDetailsContainer,
							"Alcohol", UIUtil.commaSeparate(m_business.features.alcohol));
					featureDetailsContainer.addView(featureDetail);
				}

				if (m_business.features.ambiance != null) {
					haveSomeFeatureVal = true;
					View featureDetail = createFeatureDetail(featureDetailsContainer,
							"Ambiance", UIUtil.commaSeparate(m_business.features.ambiance));
					featureDetailsContainer.addView(featureDetail);
				}

				if (m_business.features.cuisine != null) {
					haveSomeFeatureVal = true;
					View featureDetail = createFeatureDetail(featureDetailsContainer,
							"Cuisine", UIUtil.commaSeparate(m_business.features.cuisine));
					featureDetailsContainer.addView(featureDetail);
				}

				if (m_business.features.attire_type != null) {
					haveSomeFeatureVal = true;
					View featureDetail = createFeatureDetail(featureDetailsContainer,
							"Dress Code", UIUtil.commaSeparate(m_business.features.attire_type));
					featureDetailsContainer.addView(featureDetail);
				}

				if (m_business.features.features != null) {
					haveSomeFeatureVal = true;
					View featureDetail = createFeatureDetail(featureDetailsContainer,
							"Features", UIUtil.commaSeparate(m_business.features.features));
					featureDetailsContainer.addView(featureDetail);
				}

				if (m_business.features.food_service != null) {
					haveSomeFeatureVal = true;
					View featureDetail = createFeatureDetail(featureDetailsContainer,
							"Food Service", UIUtil.commaSeparate(m_business.features.food_service));
					featureDetailsContainer.addView(featureDetail);
				}

				if (m_business.features.parking != null) {
					haveSomeFeatureVal = true;
					View featureDetail = createFeatureDetail(featureDetailsContainer,
							"Parking", UIUtil.commaSeparate(m_business.features.parking));
					featureDetailsContainer.addView(featureDetail);
				}

				if (m_business.features.seating != null) {
					haveSomeFeatureVal = true;
					View featureDetail = createFeatureDetail(featureDetailsContainer,
							"Seating", UIUtil.commaSeparate(m_business.features.seating));
					featureDetailsContainer.addView(featureDetail);
				}

				if (m_business.features.wheelchair_accessible != null) {
					haveSomeFeatureVal = true;
					View featureDetail = createFeatureDetail(featureDetailsContainer,
							"Wheelchair Accessible", UIUtil.commaSeparate(m_business.features.wheelchair_accessible));
					featureDetailsContainer.addView(featureDetail);
				}

				// The container is never set to GONE here, so with no rows it keeps its layout
				// default visibility.
				if (haveSomeFeatureVal)
					featureDetailsContainer.setVisibility(View.VISIBLE);
			}
		}
	}


	// shows the additional social link in the text view "social_link_<additionalSocialLink>"
	private void setUpClickableTextView(int i, int additionalSocialLink, View socialLayout) {
		// Looks up the view id by resource name at runtime, so the layout must define
		// social_link_1, social_link_2 and social_link_3 for the slots to work.
		String linkId = "social_link_" + additionalSocialLink;
		int res = getResources().getIdentifier(linkId, "id", getPackageName());
		TextView linkTextView = (TextView) socialLayout.findViewById(res);
		// When no view is found for that name, the link is skipped and stays hidden.
		if (linkTextView != null) {
			linkTextView.setVisibility(View.VISIBLE);
			// The link text is the raw URL; onClick reads it back from the view to open it.
			linkTextView.setText(m_business.features.social_networks[i]);
			linkTextView.setOnClickListener(this);
		}
	}

	private View createFeatureDetail(ViewGroup root, String featuresName, String featureValue) {
		// The root is passed for layout params only, with attachToRoot false, so callers must
		// addView the returned row themselves.
		View featureDetail = getLayoutInflater().inflate(R.layout.view_feature_detail, root, false);
		((TextView) featureDetail.findViewById(R.id.feature_name)).setText(featuresName);
		((TextView) featureDetail.findViewById(R.id.feature_value)).setText(featureValue);
		return featureDetail;
	}

	@Override
	public void onClick(View v) {
		// Only views that setupContent registered reach these cases; any other id falls through to
		// default and does nothing.
		switch (v.getId()) {
		case R.id.bbb_link_layout:
			// Accredited businesses get a titled dialog with both messages joined by a newline;
			// others get an untitled dialog with the second message only.
			if (m_business.features.bbb_accreditation != null && UIUtil.getFirstValue(m_business.features.bbb_accreditation).equals("1"))
				showMessageDialog(getString(R.string.log_bbb_alert_title), getString(R.string.log_bbb_alert_message1)
						+ "\n" + getString(R.string.log_bbb_alert_message2), "GOT IT!");
			else showMessageDialog("", getString(R.string.log_bbb_alert_message2),"GOT IT!");
			break;

		case R.id.email_textview_new:
			// When no app can handle the email intent, a problem dialog is shown instead of
			// letting the exception end the activity.
			try {
				Intent intent = AppUtil.getEmailIntent(m_business.description.email, null, null);
				startActivity(intent);
			} catch (ActivityNotFoundException ex){
				showMessageDialog(getString(R.string.send_report_problem_title), getString(R.string.send_report_problem_message));
			}
			break;

		case R.id.facebook_link:
			// The click is logged before the web view starts, using the link stored during
			// setupContent.
			logFacebookLinkClick();
			launchExtenalWebsite(facebookLink);
			break;

		case R.id.twitter_link:
			logTwitterLinkClick();
			launchExtenalWebsite(twitterLink);
			break;

		case R.id.social_link_1:
		case R.id.social_link_2:
		case R.id.social_link_3:
			// The URL is the view's own text, set by setUpClickableTextView, so one case covers
			// all three slots.
			launchExtenalWebsite(((TextView)v).getText().toString());
			break;

		case R.id.bottom1_layout:
			if (m_business != null) {
				WebViewIntent itl_intent = new WebViewIntent(BusinessDetailsActivity.this);
				itl_intent.setTitle("Suggest an Edit");

				// The update URL is built by filling the string resource's format arguments with
				// the configured host and the business's ypId.
				String urlString = String.format(getString(R.string.UPDATE_BUSINESS_URL),
						Data.debugSettings().updateBusinessHost().get(),
						m_business.impression.ypId);

				// Marks the edit URL as internal; the finish URL below, built from the same host,
				// is given to the web view as the thank-you page.
				itl_intent.setUrlInternal(true);
				itl_intent.setUrl(urlString);
				//Thank you URL
				String finishUrl = String.format(getString(R.string.UPDATE_SUCCESS_URL), Data.debugSettings().updateBusinessHost().get());
				itl_intent.setFinishUrl(finishUrl);

				startActivity(itl_intent);
				//added logging
				loggingUpdateBusinessInfoClick();
				// Records the completed-edit user action right after the web view is launched, not
				// after the edit is submitted.
				Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionCompletedITL, true, false);
			}
			break;
		case R.id.view_ad_layout:
			// printAd is added directly to the end of the CDN base URL, so it must carry any path
			// separator the base URL lacks.
			launchExtenalWebsite(Data.debugSettings().cdnUrl().get() + m_business.printAd);
			break;
		default:
			break;
		}

	}

	/**
	 * This method will launch a separate browser within the application
	 * @param url link to open, required
	 */
	private void launchExtenalWebsite(String url) {
		// The web view is titled with the business name whatever the URL, so m_business must be
		// non-null when this runs.
		WebViewIntent intentWebLink = new WebViewIntent(BusinessDetailsActivity.this);
		intentWebLink.setTitle(m_business.name);
		intentWebLink.setUrl(url);
		startActivity(intentWebLink);
	}


	//logging click for facebook clicked
	private void logFacebookLinkClick() {
		//all the adms stuff togather
		Bundle admsBundle = new Bundle();
		// The same link code goes into prop6, eVar6 and the YPCST linkType, so both click logs
		// identify the same link.
		admsBundle.putString("prop6", "613");
		admsBundle.putString("eVar6", "613");
		admsBundle.putString("prop8", admsPageName);
		admsBundle.putString("eVar8", admsPageName);

		// The heading code is added only when the impression and its headingCode both exist.
		if (m_business != null && m_business.impression != null && m_business.impression.headingCode != null)
			admsBundle.putString("prop65", m_business.impression.headingCode);

		if (m_business != null) {
			// Event names come from LogUtil based on the business.
			admsBundle.putString("events", LogUtil.getClickEvents(m_business));
		}

		Log.admsClick(BusinessDetailsActivity.this, admsBundle);

		//all the ypcst stuff togather
		Bundle ypcstBundle = new Bundle();
		ypcstBundle.putString("linkType", "613");

		if (m_business != null) {
			// The whole business parcelable goes with the YPCST click, and Log.ypcstClick is
			// passed all the details.
			ypcstBundle.putParcelable("business", m_business);
		}

		Log.ypcstClick(BusinessDetailsActivity.this, ypcstBundle);
	}

	//logging click for twitter clicked
	private void logTwitterLinkClick() {
		//all the adms stuff togather
		Bundle admsBundle = new Bundle();
		// Same layout as the Facebook click log, but with the Twitter link code in prop6, eVar6
		// and linkType.
		admsBundle.putString("prop6", "612");
		admsBundle.putString("eVar6", "612");
		admsBundle.putString("prop8", admsPageName);
		admsBundle.putString("eVar8", admsPageName);

		if (m_business != null && m_business.impression != null && m_business.impression.headingCode != null)
			admsBundle.putString("prop65", m_business.impression.headingCode);

		if (m_business != null) {
			admsBundle.putString("events", LogUtil.getClickEvents(m_business));
		}

		Log.admsClick(BusinessDetailsActivity.this, admsBundle);

		//all the ypcst stuff togather
		Bundle ypcstBundle = new Bundle();
		ypcstBundle.putString("linkType", "612");

		if (m_business != null) {
			ypcstBundle.putParcelable("business", m_business);
		}

		Log.ypcstClick(BusinessDetailsActivity.this, ypcstBundle);
	}
	
	/**
	 * logging the ADMS and YPCST clicks for update business info
	 */
	private void loggingUpdateBusinessInfoClick() {
		//all the adms stuff togather
		Bundle admsBundle = new Bundle();
		// Unlike the social link logs, this bundle carries no "events" entry.
		admsBundle.putString("prop6", "181");
		admsBundle.putString("eVar6", "181");
		admsBundle.putString("prop8", admsPageName);
		admsBundle.putString("eVar8", admsPageName);

		if (m_business != null && m_business.impression != null && m_business.impression.headingCode != null)
			admsBundle.putString("prop65", m_business.impression.headingCode);

		Log.admsClick(BusinessDetailsActivity.this, admsBundle);

		//all the ypcst stuff togather
		Bundle ypcstBundle = new Bundle();
		ypcstBundle.putString("linkType", "181");

		if (m_business != null) {
			ypcstBundle.putParcelable("business", m_business);
		}

		Log.ypcstClick(BusinessDetailsActivity.this, ypcstBundle);
	}

	//required analytics for business details activity
	private void logPageView() {
		Bundle admsBundle = new Bundle();
		// The page name matches the one used in every click bundle.
		admsBundle.putString("pageName", admsPageName);
		//followed by others
		if (m_business.impression.headingCode != null)
			admsBundle.putString("prop62", m_business.impression.headingCode);

		// Any listing type other than "free", ignoring case, is reported as "advertiser".
		if (m_business.listingType != null) {
			if (m_business.listingType.equalsIgnoreCase("free"))
				admsBundle.putString("prop61", "free");
			else admsBundle.putString("prop61", "advertiser");
		}

		//page features
		StringBuilder featuresAdms = new StringBuilder();
		StringBuilder featuresYPCST = new StringBuilder();
		// The feature list depends on setupContent having run. Both links give
		// "facebook_page_link,twitter_page_link", Facebook only gives "facebook_page_link,", and
		// neither gives an empty string.
		if (facebookLink != null) {
			featuresAdms.append("facebook_page_link,");
			featuresYPCST.append("facebook_page_link,");
		}
		if (twitterLink != null) {
			featuresAdms.append("twitter_page_link");
			featuresYPCST.append("twitter_page_link");
		}

		// The same feature string goes to ADMS as prop60 and to YPCST as pf.
		admsBundle.putString("prop60", featuresAdms.toString());
		Log.admsPageView(BusinessDetailsActivity.this, admsBundle);

		//ypcst part
		Bundle ypcstBundle = new Bundle();
		// The YPCST impression carries the fixed moi value, the feature string and, when present,
		// the business.
		ypcstBundle.putString("moi", "8");
		ypcstBundle.putString("pf", featuresYPCST.toString());

		if (m_business != null) {
			ypcstBundle.putParcelable("business", m_business);
		}


		Log.ypcstImpression(BusinessDetailsActivity.this, ypcstBundle);
	}

	/**
	 * Sends the YPCST page view request with a new request id
	 */
	private void logYPCSTPageView() {
		//generate uuid for pageview request id
		m_ypcstRequestId = UUID.randomUUID().toString();
		// The request id is set on m_ypcst before request is called, so the page view goes out
		// under the new UUID.
		m_ypcst.setRequestId(m_ypcstRequestId);
		m_ypcst.request(getYPCSTPageId());
	}

	/**
	 * method to return the page id for MIP activity
	 * @return page id for the mip activity
	 */
	private String getYPCSTPageId() {
		// A fixed page id, used only for the YPCST page-view request.
		return "737";
	}
}
