package com.pelnonix.android.libhelper.branch;

/**
 * This interface is used in notifying caller with Branch parameters.
 */
public interface IBranchListener {
    /**
     * BranchHelper calls this only with a non-empty string.
     */
    public void receivedLaunchIntent(String deepLink);
}
