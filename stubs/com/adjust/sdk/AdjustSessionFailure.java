/*
 * Stand-in for the Adjust SDK's AdjustSessionFailure: the field the app reads.
 */
package com.adjust.sdk;

public class AdjustSessionFailure {
    public boolean willRetry;
}
