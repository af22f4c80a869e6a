// Stand-in for the old Optimizely Android SDK's CDN downloader (not served here; no CDN is reached).
package com.optimizely.Network;

import com.optimizely.Optimizely;

public class OptimizelyDownloader {
    public OptimizelyDownloader(Optimizely optimizely) {
    }
}
