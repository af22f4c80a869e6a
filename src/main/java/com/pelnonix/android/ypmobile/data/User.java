/*
 * Holds the signed-in account: an access token and profile for the app's own service plus a Google
 * user name, with helpers to persist them in app settings and to test sign-in state.
 * loadFromAppSettings restores the saved token and queues a SelfTask with id 0. That task makes
 * runTask fetch a fresh profile with UserProfileTask, fall back to the saved profile if needed,
 * and then publish this User into the app session. runTask dispatches on the task id and logs any
 * exception, and marshall/unmarshall keep the three fields in a DataBlobStream.
 */
package com.pelnonix.android.ypmobile.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.libhelper.facebook.FacebookHelper;
import com.pelnonix.android.task.SelfTask;
import com.pelnonix.android.task.Tasks;
import com.pelnonix.android.ypmobile.task.UserProfileTask;

public class User extends DataBlob implements SelfTask.Callback {
    public AccessToken accessToken = null;
    public UserProfile profile = null;
    public String googleUserName;

    /**
     * Returns null unless both token and profile are given, so any non-null result satisfies
     * isSignedInToYP.
     */
    public static User create(AccessToken accessToken, UserProfile profile) {
        if (accessToken == null || profile == null) {
            return null;
        }
        User user = new User();
        user.accessToken = accessToken;
        user.profile = profile;
        return user;
    }

    /**
     * Clears all three saved values together, so a later loadFromAppSettings finds no token.
     */
    public static void clearFromAppSettings() {
        AccessToken.clearFromAppSettings();
        UserProfile.clearFromAppSettings();
        Data.appSettings().googleUserName().set(null);
    }

    /**
     * With no saved token nothing is queued and no user is set in the session. The params order
     * (context, token) matches the casts in runTask case 0.
     */
    public static void loadFromAppSettings(Context context) {
        AccessToken accessToken = AccessToken.loadFromAppSettings();
        if (accessToken != null) {
            Tasks.execBG(new SelfTask(new User(), 0, context, accessToken));
        }
    }

    /**
     * Depends only on the Facebook SDK token, not on this object's fields; an expired token counts
     * as signed out.
     */
    public boolean isSignedInToFB(Context context) {
        com.facebook.AccessToken facebookAccessToken = FacebookHelper.getInstance(context).getFacebookAccessToken();
        return facebookAccessToken != null && !facebookAccessToken.isExpired();
    }

    public boolean isSignedInToYP() {
        return accessToken != null && profile != null;
    }

    /**
     * True for any non-empty googleUserName; the context argument is not read.
     */
    public boolean isSignedInToGoogle(Context context) {
        return !TextUtils.isEmpty(this.googleUserName);
    }

    /**
     * Precondition: accessToken and profile must be non-null, as after create or a successful
     * profile fetch, or the first call throws NullPointerException.
     */
    public void saveToAppSettings() {
        this.accessToken.saveToAppSettings();
        this.profile.saveToAppSettings();
        Data.appSettings().googleUserName().set(this.googleUserName);
    }

    @Override
    public byte[] marshall() {
        DataBlobStream stream = new DataBlobStream();
        stream.write("accessToken", this.accessToken);
        stream.write("profile", this.profile);
        // Stored under "googleUser" rather than the field name, so unmarshall must read that same
        // key.
        stream.write("googleUser", this.googleUserName);
        return stream.marshall();
    }

    @Override
    public void unmarshall(byte[] bytes) {
        DataBlobStream stream = new DataBlobStream(bytes);
        this.accessToken = (AccessToken) stream.readDataBlob("accessToken", AccessToken.class);
        this.profile = (UserProfile) stream.readDataBlob("profile", UserProfile.class);
        this.googleUserName = stream.readString("googleUser");

        // After the fields are restored, a background task is queued: id 4 when a Google user name
        // was stored, otherwise id 2.
        if (this.googleUserName != null) {
            Tasks.execBG(new SelfTask(this, 4));
        } else {
            Tasks.execBG(new SelfTask(this, 2));
        }
    }

    public void update() {
        Data.appSession().setUser(this);
    }

    @Override
    public void runTask(int taskId, Object... params) {
        try {
            switch (taskId) {
                case 0:
                    runTaskUserProfile((Context) params[0], (AccessToken) params[1]);
                    break;

                case 2:
                    runTaskFacebookGraphUserFromActiveSession();
                    break;

                case 1:
                    runTaskFacebookGraphUserFromCache((Context) params[0]);
                    break;

                case 3:
                    runTaskGoogleUserFromCache((Context) params[0]);
                    break;

                case 4:
                    runTaskGoogleUserFromSession();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches a profile for the given token. On success all three fields are set, with
     * googleUserName taken from app settings.
     */
    private void runTaskUserProfile(Context context, AccessToken accessToken) {
        UserProfileTask task = new UserProfileTask(context);
        task.setAccessToken(accessToken);
        try {
            UserProfile profile = task.execute();
            if (profile != null) {
                this.accessToken = accessToken;
                this.profile = profile;
                this.googleUserName = Data.appSettings().googleUserName().get();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs when the fetch returned null or threw. The saved profile is used instead, which
            // can itself be null, and googleUserName is not restored on this path.
            if (this.profile == null) {
                this.accessToken = accessToken;
                this.profile = UserProfile.loadFromAppSettings();
            }

            // Runs in every case, so the session gets a User even if both profile sources failed.
            Data.appSession().setUser(this);
        }
    }

    private void runTaskGoogleUserFromCache(Context context) {
    }

    private void runTaskGoogleUserFromSession() {
    }

    private void runTaskFacebookGraphUserFromCache(Context context) {
    }

    private void runTaskFacebookGraphUserFromActiveSession() {
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public User createFromParcel(Parcel in) {
            User instance = new User();
            instance.readFromParcel(in);
            return instance;
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
