/*
 * Callback interface that receives a tab id once a download succeeds.
 */
package com.pelnonix.android.ypmobile.bpp;

public interface BPPDownloadListener {
  void onDownloadSuccessful(int tab_id);
}
