/*
 * Stand-in for the Adjust SDK's AdjustSessionSuccess: the field the app reads.
 */
package com.adjust.sdk;

public class AdjustSessionSuccess {
    public String adid;
}
