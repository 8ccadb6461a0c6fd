/*
 * Stand-in for the Adjust SDK's AdjustEventSuccess: the fields the app reads.
 */
package com.adjust.sdk;

public class AdjustEventSuccess {
    public String message;
    public String callbackId;
}
