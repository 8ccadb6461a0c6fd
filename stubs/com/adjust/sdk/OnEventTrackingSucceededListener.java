/*
 * Stand-in for the Adjust SDK's OnEventTrackingSucceededListener callback.
 */
package com.adjust.sdk;

public interface OnEventTrackingSucceededListener {
    void onEventTrackingSucceeded(AdjustEventSuccess success);
}
