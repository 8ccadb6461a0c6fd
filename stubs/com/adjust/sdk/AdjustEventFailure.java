/*
 * Stand-in for the Adjust SDK's AdjustEventFailure: the fields the app reads.
 */
package com.adjust.sdk;

public class AdjustEventFailure {
    public String message;
    public String callbackId;
    public boolean willRetry;
}
