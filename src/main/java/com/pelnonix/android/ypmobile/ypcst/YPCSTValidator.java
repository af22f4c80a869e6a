/*
 * Tracks, for one request id, which tracking calls have already gone out. A request may be sent
 * once; an impression is allowed once and only after the request; ad and link clicks are allowed
 * any number of times after the request. Each rejected call logs a warning through YPCST.logd, and
 * clear resets both flags for a new request id.
 */
package com.pelnonix.android.ypmobile.ypcst;

class YPCSTValidator {
    YPCST instance;
    boolean hasRequestSent;
    boolean hasImpressionSent;
    
    YPCSTValidator(YPCST instance) {
        this.instance = instance;
    }
    
    void clear() {
        this.hasRequestSent = false;
        this.hasImpressionSent = false;
    }
    
    boolean checkRequest() {
        boolean doTrackCall = false;
        if (!hasRequestSent) {
            doTrackCall = true;
        } else {
            YPCST.logd("WARNING -- " + "YP::Request is sent twice or more for this requestId: " + instance.getRequestId());
        }
        // Set even on a rejected repeat, so every later call also returns false until clear.
        hasRequestSent = true;
        return doTrackCall;
    }
    
    boolean checkImpression() {
        boolean doTrackCall = false;
        if (!hasImpressionSent && hasRequestSent) {
            doTrackCall = true;
        } else if (!hasRequestSent){
            YPCST.logd("WARNING -- " + "Attempting to send YP::Impression before sending YP::Request for this requestId: " + instance.getRequestId());
        }
        // Set even when rejected for a missing request, so an impression tried before the request
        // blocks any later impression too until clear.
        hasImpressionSent = true;
        return doTrackCall;
    }
    
    /**
     * Does not change either flag, so repeated clicks keep passing once the request has been sent.
     */
    boolean checkAdClick() {
        if (!hasRequestSent) {
            YPCST.logd("WARNING -- " + "Attempting to send YP::AdClick before sending YP::Request for this requestId: " + instance.getRequestId());
        }
        return hasRequestSent;
    }
    
    boolean checkLinkClick() {
        if (!hasRequestSent) {
            YPCST.logd("WARNING -- " + "Attempting to send YP::LinkClick before sending YP::Request for this requestId: " + instance.getRequestId());
        }
        return hasRequestSent;
    }
}
