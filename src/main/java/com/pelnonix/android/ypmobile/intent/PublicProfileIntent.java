/*
 * Targets PublicProfileActivity. Callers identify the user by id under userId, by a full
 * UserProfile under profile, or both, since neither setter clears the other.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.PublicProfileActivity;
import com.pelnonix.android.ypmobile.data.UserProfile;

public class PublicProfileIntent extends Intent
{

    public PublicProfileIntent(Context context)
    {
        super(context, PublicProfileActivity.class);
    }

    public void setUserId(String userId)
    {
        putExtra("userId", userId);
    }

    public void setUserProfile(UserProfile profile)
    {
        putExtra("profile", profile);
    }
}
