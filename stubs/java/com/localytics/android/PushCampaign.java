package com.localytics.android;

/**
 * Stand-in for the Localytics SDK's push campaign. The app only passes it along.
 */
public class PushCampaign {
}
