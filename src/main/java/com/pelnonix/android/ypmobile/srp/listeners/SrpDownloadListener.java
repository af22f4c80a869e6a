package com.pelnonix.android.ypmobile.srp.listeners;

import com.pelnonix.android.ypmobile.data.BusinessSearchResult;
import com.pelnonix.android.ypmobile.data.GasPricesResult;

/**
 * These are listener methods when listing data is retrieved.
 * It has listeners on success and failure cases.
 */
public interface SrpDownloadListener {

    /**
     * Success for business listings; gas listings have their own callback below.
     */
    void onBusinessListingsDownloadSuccessful(BusinessSearchResult object);

    void onGasListingsDownloadSuccessful(GasPricesResult object);

    /**
     * One failure callback shared by business and gas downloads.
     */
    void onListingsDownloadFailed(int status);
}
