// Stand-in for the old Optimizely Android SDK's download callback (not served here).
package com.optimizely.Network;

public interface OptimizelyNetworkResult<T> {
    void onDownloadFinished(T result);

    void onDownloadError(int errorCode);
}
