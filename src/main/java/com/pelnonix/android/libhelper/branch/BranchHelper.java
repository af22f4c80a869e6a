/*
 * Starts a Branch session for a launching activity and turns the referring parameters it returns
 * into a deep-link string, which is handed back to the activity through IBranchListener. The same
 * parameters may also set the external entry-tracking value in app settings. All of this work runs
 * inside the listener passed to initSession, using the intent's data URI.
 */
package com.pelnonix.android.libhelper.branch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.pelnonix.android.libhelper.deeplink.DeepLinkParser;
import com.pelnonix.android.ypmobile.data.BranchReferringParam;
import com.pelnonix.android.ypmobile.data.Data;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;

public class BranchHelper {
    public BranchHelper() {
    }

    public void init(Intent intent, Activity activity, String branchIOKey) {
        // Final copy so the anonymous listener can reach the activity.
        final Activity tkActivity = activity;
        // Branch object
        Branch branch = Branch.getInstance(tkActivity, branchIOKey);

        // Branch init
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                // On a Branch error nothing is reported and no tracking value is set.
                if (error == null) {
                    Log.i("BranchConfigTest", "deep link data: " + referringParams.toString());
                    BranchReferringParam branchParams = BranchReferringParam.parse(referringParams);
                    if (branchParams != null) {
                        // Pieces are appended in this order: parsed $open link, code, "-org",
                        // "/referral"; for example code "abc", org "x" and referral "r" give
                        // "abc-x/r".
                        StringBuilder sb = new StringBuilder();
                        // $open
                        if (branchParams.open != null) {
                            sb.append(DeepLinkParser.parseAndReturnYPMUrl(Uri.parse(branchParams.open)));
                        }

                        // $code
                        if (branchParams.code != null) {
                            sb.append(branchParams.code);
                        }

                        // $org
                        if (branchParams.org != null &&
                                branchParams.code != null) {
                            // The org is appended only together with a code, so an org without a
                            // code is dropped.
                            sb.append("-");
                            sb.append(branchParams.org);
                        }

                        // $referral
                        if (branchParams.referral != null) {
                            sb.append("/");
                            sb.append(branchParams.referral);
                        }
                        // An empty string means no deep link is reported; the cast requires the
                        // activity to implement IBranchListener.
                        if (sb.length() > 0) {
                            ((IBranchListener)tkActivity).receivedLaunchIntent(sb.toString());
                        }

                        // Entry tracking: "from" takes precedence over the campaign tag
                        if (branchParams.from != null) {
                            Data.appSettings().externalAppEntryTracking().set(branchParams.from);
                        } else if (branchParams.campaignTag != null) {
                            Data.appSettings().externalAppEntryTracking().set(branchParams.campaignTag);
                        }

                    }
                }
            }
        }, intent.getData(), activity);


    }


}
