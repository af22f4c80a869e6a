/*
 * Callbacks a history page makes on its host: show an error, or finish.
 */
package com.pelnonix.android.ypmobile.history;

public interface OnHistoryActionsListener {
    void showErrorAlert(String pErrorMessage);
    void finishActivity();
}
