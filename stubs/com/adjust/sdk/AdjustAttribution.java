/*
 * Stand-in for the Adjust SDK's AdjustAttribution: the fields the app reads.
 */
package com.adjust.sdk;

public class AdjustAttribution {
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
}
