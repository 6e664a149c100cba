package com.adapter.oishi.EventBusModel;

/**
 * Asks every screen showing the profile to bind it again from Hawk.
 */
public class bindAllProfileEvent {
}
