/*
 * Sends the user between PTA screens (dashboard, extra info, grade selection, search, home)
 * according to the promos in the session or the profile. It also builds the legal-terms text with
 * a tappable privacy-policy link and saves profile changes. updateUser passes the UPDATE_USER_TASK
 * id to the inherited execBG, and runTask handles that id through runTaskUpdateUser. That method
 * posts the profile, merges the joined promo into the cached user and finishes the calling
 * activity on the UI thread. The static navigation methods finish the given context, so it must be
 * an Activity; the constructor also casts its context to Activity.
 */
package com.pelnonix.android.ypmobile.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.util.ClickableTextSpan;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Promo;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.UserPTAAttribute;
import com.pelnonix.android.ypmobile.data.UserProfile;
import com.pelnonix.android.ypmobile.intent.EditProfileResultIntent;
import com.pelnonix.android.ypmobile.intent.HomeIntent;
import com.pelnonix.android.ypmobile.intent.PTAAdditionalInfoIntent;
import com.pelnonix.android.ypmobile.intent.PTADashBoardIntent;
import com.pelnonix.android.ypmobile.intent.PTASearchIntent;
import com.pelnonix.android.ypmobile.intent.PTASelectGradeIntent;
import com.pelnonix.android.ypmobile.intent.WebViewIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.pta.PTASelectGradeActivity;
import com.pelnonix.android.ypmobile.task.ProfileUpdateShieldTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PTAUtils extends TasksUtils {

	private Context mContext;
	/**
	 * Task id passed to execBG and matched in runTask.
	 */
	private static final int UPDATE_USER_TASK = 0;

	/**
	 * Same object as mContext, cast once; the constructor throws ClassCastException if the context
	 * is not an Activity.
	 */
	private final Activity parentActivity;

	public PTAUtils(Context context) {
		mContext = context;
		parentActivity = (Activity) context;
	}

	/**
	 * Dashboard intent keyed by the promo id, titled with its organization name and using an
	 * internal URL; callers add menu or invite options.
	 */
	public static PTADashBoardIntent	getPTADashBoardIntent(Context context, Promo promo) {
		PTADashBoardIntent intent = new PTADashBoardIntent(context);
		intent.setTitle(promo.orgName);
		intent.setFormattedSubtitle(context.getResources().getString(R.string.YPSessionOptionDashBoardText));
		intent.setUrlInternal(true);
		intent.setPromoId(promo.id);
		return intent;
	}

	/**
	 * Chooses the next screen for a chosen promo and then finishes the current activity in all
	 * three branches.
	 */
	public static void openDashBoardOrAdditionalInfo(Context context, Promo promo,
			String referralCode) {
		Promo[] promos = Data.appSession().getPromos();
		boolean isNewPromo = false;
		int rearrangePromoIndex = 0;
		if (promos != null) {
			for (int i = 0; i < promos.length; ++i) {
				Promo aPromo = promos[i];
				// Codes are compared ignoring case, so "ABC" matches "abc"; the index of the first
				// match is kept and the loop stops.
				if (aPromo.code.equalsIgnoreCase(promo.code)) {
					isNewPromo = true;
					rearrangePromoIndex = i;
					break;
				}
			}
		}
		// A null session promo list sends the user to the extra-info screen with the promo and the
		// referral code.
		if (promos == null) {
			PTAAdditionalInfoIntent addInfoIntent = new PTAAdditionalInfoIntent(
					context);
			addInfoIntent.setPromoId(promo.id);
			addInfoIntent.setPromo(promo);
			addInfoIntent.setReferralCode(referralCode);
			context.startActivity(addInfoIntent);
		} else if (isNewPromo) {
			// A promo already in the session is rearranged using its index before its dashboard
			// opens.
			Data.appSession().rearrangePromos(rearrangePromoIndex);
			PTADashBoardIntent dashBoardIntent = getPTADashBoardIntent(context, promo);
			dashBoardIntent.setMenuEnabled(true);
			context.startActivity(dashBoardIntent);
		} else {
			// Otherwise the user picks grades, starting from the signed-in user's profile and PTA
			// attributes; the attributes must be an ArrayList for the cast to pass.
			PTASelectGradeIntent selectGradeIntent = new PTASelectGradeIntent(
					context);
			selectGradeIntent.setPtaPromo(promo);
			selectGradeIntent
					.setPtaUserProfile(Data.appSession().getUser().profile);
			selectGradeIntent.setReferralCode(referralCode);
			selectGradeIntent.setPtaUserAttributes((ArrayList<UserPTAAttribute>) Data
					.appSession().getUser().profile.ptaAttributes);

			context.startActivity(selectGradeIntent);
		}
		((Activity) context).finish();
	}
  
	public static void openInvitePromo(Context context) {
		User user = Data.appSession().getUser();
		// With no user in the session nothing is started and the activity stays open.
		if (user != null) {
			Promo[] promos = user.profile.promos;
			// Only the first profile promo counts; a null or empty array, or a null first element,
			// falls back to the home screen.
			if (promos != null && promos.length > 0 && promos[0] != null) {
				PTADashBoardIntent intent = getPTADashBoardIntent(context, promos[0]);
				intent.setMenuEnabled(true);
				intent.showInvitePromo(true);
				context
						.startActivity(intent);
				((Activity) context).finish();
			} else {
				HomeIntent intent = new HomeIntent(context);
				context
						.startActivity(intent);
				((Activity) context).finish();
			}
		}
	}

	public static void openAddReview(Context context) {
		User user = Data.appSession().getUser();
		if (user != null) {
			Promo[] promos = user.profile.promos;
			// Having a promo leads to the search screen rather than to the dashboard.
			if (promos != null && promos.length > 0 && promos[0] != null) {
				PTASearchIntent intent = new PTASearchIntent(context);
				context.startActivity(intent);
				((Activity) context).finish();
			} else {
				HomeIntent intent = new HomeIntent(context);
				context
						.startActivity(intent);
				((Activity) context).finish();
			}
		}
	}

	public static void openDashboardOrHome(Context context) {
		User user = Data.appSession().getUser();
		if (user != null) {
			Promo[] promos = user.profile.promos;
			if (promos != null && promos.length > 0 && promos[0] != null) {
				PTADashBoardIntent intent = getPTADashBoardIntent(context, promos[0]);
				intent.setMenuEnabled(true);
				context.startActivity(intent);
			} else {
				HomeIntent intent = new HomeIntent(context);
				context.startActivity(intent);
			}
			((Activity) context).finish();
		}
	}



    /**
     * Queues the server update in the background and, without waiting for it, either opens the
     * dashboard when joining or sets the edit result.
     */
    public void updateUser(Promo promo,UserProfile userProfile,List<UserPTAAttribute> userPTAAttributes,
                           List<String> gradeModelList,boolean isEditProfile,String updatedImagePath,String referralCode){

        // Arguments go in the order runTaskUpdateUser reads them: promo, profile, attributes,
        // grades, edit flag, referral code; updatedImagePath is not passed.
        execBG(UPDATE_USER_TASK,promo,userProfile,userPTAAttributes,gradeModelList,isEditProfile,referralCode);

        if(!isEditProfile){
            if(gradeModelList != null && gradeModelList.size()>0){
                String schoolName = gradeModelList.get(0);
            }
            logOpenDashBoardClick();
            PTADashBoardIntent dashBoardIntent = getPTADashBoardIntent(mContext, promo);
            dashBoardIntent.setMenuEnabled(true);
            mContext.startActivity(dashBoardIntent);
        }else {
            EditProfileResultIntent data = new EditProfileResultIntent();
            data.setUserProfile(userProfile);
            data.setUpdatedImagePath(updatedImagePath);
            // An OK result is set only when a new image path is present.
            if(!TextUtils.isEmpty(updatedImagePath)){
                parentActivity.setResult(Activity.RESULT_OK,data);
            }
        }

    }

    public static  SpannableStringBuilder getLegalInfo(final Context context){
        String legalTermsTitle = context.getResources().getString(R.string.PTAAdditionalInfoLegalTermsFormatText);
        String privacyPolicyTitle = context.getResources().getString(R.string.PTAAdditionalInfoPrivacyPolicy);
        // The privacy-policy title fills the placeholder in the terms format string, and only that
        // title becomes clickable; the title must appear in the formatted text for the span bounds
        // to be valid.
        String finalLegalText = String.format(legalTermsTitle,privacyPolicyTitle);
        int legalTextColor = context.getResources().getColor(R.color.PTALegalTextColor);
        SpannableStringBuilder sb = new SpannableStringBuilder(finalLegalText);
        sb.setSpan(new ClickableTextSpan(legalTextColor) {
            @Override
            public void onClick(View view) {

                // The URL is built at tap time from the current base URL setting plus the relative
                // privacy-policy path.
                String getPTAWebBaseUrl = Data.debugSettings().PTAnInsiderWebUrl().get();
                String relativeUrl = context.getResources().getString(R.string.PTABusinessPrivacyPolicyUrl);
                String completeUrl = getPTAWebBaseUrl + relativeUrl;

                WebViewIntent webViewIntent = new WebViewIntent(context);
                webViewIntent.setTitle(context.getString(R.string.PTAWebviewTitle));
                webViewIntent.setUrl(completeUrl);
                webViewIntent.setUrlInternal(true);
                webViewIntent.enableZoomControls(false);
                context.startActivity(webViewIntent);
            }
        }, finalLegalText.indexOf(privacyPolicyTitle),
                finalLegalText.indexOf(privacyPolicyTitle) + privacyPolicyTitle.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return  sb;
    }




    @Override
	public void runTask(int taskId, Object... params) {
		// Exceptions from the update are printed and not rethrown; unknown ids do nothing.
		switch (taskId) {
		case UPDATE_USER_TASK:
			try {
				runTaskUpdateUser(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	private void runTaskUpdateUser(Object... params) {
		Promo lPromo = (Promo) params[0];
		UserProfile lUserProfile = (UserProfile) params[1];
		boolean lIsEditProfile = (boolean) params[4];
		String referralCode = (String) params[5];
		List<UserPTAAttribute> updatedAttributes = null;
		if (params[2] != null)
			updatedAttributes = (List<UserPTAAttribute>) params[2];

		List<String> ptaGradeModelList = null;
		if (params[3] != null)
			ptaGradeModelList = (List<String>) params[3];

		User user = Data.appSession().getUser();

		// A user who is not signed in gets no request, and control goes straight to finishing the
		// activity.
		if (user != null && user.isSignedInToYP()) {
			ProfileUpdateShieldTask task = new ProfileUpdateShieldTask(mContext);
			task.setAccessToken(user.accessToken);
			// The promo id is sent only when joining, not when editing.
			if (lPromo != null && !lIsEditProfile) {
				task.setPromoId(lPromo.id);
			}

			String lFirstName = lUserProfile.firstName;
			String lLastName = lUserProfile.lastName;
			String lZipCode = lUserProfile.zip;
			String lStreetAddress = lUserProfile.streetAddress;
			String lCity = lUserProfile.city;
			String lState = lUserProfile.state;
			String lEmail = lUserProfile.email;
			String displayName = lUserProfile.displayName;

			// The cached profile is overwritten before the request runs, so it keeps the new
			// values even if the request fails.
			user.profile.firstName = lFirstName;
			user.profile.lastName = lLastName;
			user.profile.zip = lZipCode;
			user.profile.city = lCity;
			user.profile.state = lState;
			user.profile.streetAddress = lStreetAddress;
			user.profile.email = lEmail;
			user.profile.displayName = displayName;

			if (!TextUtils.isEmpty(referralCode)) {
				task.setReferralCode(referralCode);
			}

			// Null fields are posted as empty strings; email and display name are cached but not
			// posted.
			HashMap<String, Object> profileParams = new HashMap<String, Object>();
			profileParams.put("user[first_name]",
					lFirstName != null ? lFirstName : "");
			profileParams.put("user[last_name]",
					lLastName != null ? lLastName : "");
			profileParams.put("address[zip_code]",
					lZipCode != null ? lZipCode : "");
			profileParams.put("address[street_address]",
					lStreetAddress != null ? lStreetAddress : "");
			profileParams.put("address[city]", lCity != null ? lCity : "");
			profileParams.put("address[state]", lState != null ? lState : "");
			// Grades are posted under "promo_teams" as a String array, only when joining and only
			// when the list is non-empty.
			if (!lIsEditProfile) {
				if (ptaGradeModelList != null && ptaGradeModelList.size() > 0) {
					String[] ptaGradeArray = new String[ptaGradeModelList.size()];
					ptaGradeArray = ptaGradeModelList.toArray(ptaGradeArray);
					profileParams.put("promo_teams", ptaGradeArray);
				}
			}
			if (updatedAttributes != null && updatedAttributes.size() > 0) {
				for (int i = 0; i < updatedAttributes.size(); i++) {
					// Each attribute becomes a key like user[user_attributes][name], with "true"
					// or "false" as its value.
					String name = String.format("user[user_attributes][%s]",
							updatedAttributes.get(i).name);
					profileParams.put(name,
							String.valueOf(updatedAttributes.get(i).isChecked));
				}
				user.profile.ptaAttributes = updatedAttributes;
			}
			task.setPostParams(profileParams);
			try {
				task.execute();

				// After a successful request the promo is merged into the cached profile: appended
				// if no promo has its code, or made the only promo when the session has none.
				if (lPromo != null) {

					if (Data.appSession().getPromo() != null) {
						// already joined: keep the promos as they are
						boolean alreadyJoined = false;
						for (Promo p : user.profile.promos) {
							if (p.code.equalsIgnoreCase(lPromo.code)) {
								alreadyJoined = true;
								break;
							}
						}
						if (!alreadyJoined) {
							// Copying to length + 1 leaves one null slot at the end, which the
							// next line fills; for example, two promos become three.
							Promo[] temp = Arrays.copyOf(user.profile.promos,
									user.profile.promos.length + 1);
							temp[user.profile.promos.length] = lPromo;
							user.profile.promos = temp;
						}
					} else {
						user.profile.promos = new Promo[] { lPromo };

					}

				}
				// The cached user is saved only after the request succeeded.
				user.update();

			} catch (Exception e) {
				e.printStackTrace();
				// The screen stays open, so the member learns nothing was saved and can try again.
				parentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(parentActivity, "Your profile could not be updated.", Toast.LENGTH_LONG).show();
					}
				});
				return;
			}

		}
		// This runs on a background task, so finishing is posted to the UI thread; grade selection
		// finishes itself and the activities below it with the same affinity, while any other
		// screen finishes only itself.
		parentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (parentActivity instanceof PTASelectGradeActivity) {
					parentActivity.finishAffinity();
				} else {
					parentActivity.finish();
				}
			}
		});
	}

	private void logOpenDashBoardClick() {
		// Analytics keys and values sent with the dashboard-open click event.
		Bundle adms = new Bundle();
		adms.putString("eVar6", "402");
		adms.putString("prop6", "402");
		adms.putString("eVar8", "pta_personal_info");
		adms.putString("prop8", "pta_personal_info");
		adms.putString("eVar45", "Android");
		Log.admsClick(mContext, adms);
	}

}
