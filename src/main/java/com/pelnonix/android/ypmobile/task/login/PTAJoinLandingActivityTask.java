/*
 * Shows a join-landing screen as an activity-result step, then sends the user on to the dashboard
 * or an additional-info screen and returns the session's current user. The constructor builds the
 * intent, tags it with the promo id and wraps it in an ActivityResultTask. execute then runs that
 * task, the routing helper and the session lookup, in that order.
 */
package com.pelnonix.android.ypmobile.task.login;

import android.content.Context;

import com.pelnonix.android.task.ActivityResultTask;
import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Promo;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.intent.JoinLandingIntent;
import com.pelnonix.android.ypmobile.util.PTAUtils;

public class PTAJoinLandingActivityTask extends Task<User> {

    private final Context mContext;
    private ActivityResultTask m_art;
    private final Promo mPromo;
    private String mReferralCode;


    /**
     * promo must be non-null, because its id is read at once to tag the launch intent.
     */
    public PTAJoinLandingActivityTask(Context context, boolean isPTA, Promo promo,
            String referralCode) {
        mContext = context;
        mPromo = promo;
        mReferralCode = referralCode;
        JoinLandingIntent intent = new JoinLandingIntent(context);
        intent.addLaunchFrom(mPromo.id);
        setResultTasks(intent, context);
    }

    private void setResultTasks(JoinLandingIntent intent, Context context) {
        m_art = new ActivityResultTask(context);
        m_art.setIntent(intent);
    }


    @Override
    public User execute() throws Exception {
        User user = null;
        try {
            m_art.execute();
            PTAUtils.openDashBoardOrAdditionalInfo(mContext, mPromo, mReferralCode);
            user = Data.appSession().getUser();
        } catch (Exception e) {

        }
        return user;
    }

}
