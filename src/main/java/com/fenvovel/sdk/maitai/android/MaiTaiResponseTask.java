/*
 * Passes the response URL given to execute() to the callback from AsyncTask's background thread,
 * not the UI thread; with no callback the response is dropped.
 */
package com.fenvovel.sdk.maitai.android;

import android.os.AsyncTask;

import com.fenvovel.sdk.maitai.IMaiTaiAdapterCallback;

class MaiTaiResponseTask extends AsyncTask {
  private IMaiTaiAdapterCallback callback;

  public MaiTaiResponseTask(
    IMaiTaiAdapterCallback p_callback
  )
  {
    callback=p_callback;
  }

  @Override
  protected Object doInBackground(
    Object[] params
  )
  {
    if (callback!=null) {
      callback.maitaiResponse((String)params[0]);
    }

    return null;
  }
}
