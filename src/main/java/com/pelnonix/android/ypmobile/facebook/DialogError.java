package com.pelnonix.android.ypmobile.facebook;

/**
 * The Facebook sign-in could not be shown or did not complete (no Facebook app to answer it, or
 * it failed without a server error).
 */
public class DialogError extends Throwable {
    public DialogError(String message) {
        super(message);
    }
}
