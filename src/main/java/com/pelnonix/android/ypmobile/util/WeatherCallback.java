package com.pelnonix.android.ypmobile.util;

/**
* The WeatherCallback is a kind of simple observer pattern. Any class that wants
* to know about a completed async weather request can implement this.
*/

public interface WeatherCallback {

    /***
     * Called on completion of the async call.
     * @param success whether the request succeeded
     */

    void onDataReturned(boolean success);

}
