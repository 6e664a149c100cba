package com.adapter.oishi.EventBusModel;

/**
 * The Android version values of the remote config changed; subscribers read ApiHelper.
 */
public class AndroidVersionTrackEvent {
}
