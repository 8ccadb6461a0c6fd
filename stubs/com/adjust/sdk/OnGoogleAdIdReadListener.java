/*
 * Stand-in for the Adjust SDK's OnGoogleAdIdReadListener callback.
 */
package com.adjust.sdk;

public interface OnGoogleAdIdReadListener {
    void onGoogleAdIdRead(String googleAdId);
}
