/*
 * Declares the callbacks a search-results view model uses to drive its view: suggestion messages,
 * loading state, zero state and list refreshes.
 */
package com.pelnonix.android.ypmobile.srp.listeners;

import java.util.List;

public interface SrpViewModelListener  {

    void showDidYouMeanMessage(String message);

    void showNearByGasSuggestionBar();

    void onStartLoading();

    void onFinishLoading();

    void onZeroState(int purpose);

    void onUpdateListView(List listData);
}
