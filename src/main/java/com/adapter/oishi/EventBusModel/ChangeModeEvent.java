package com.adapter.oishi.EventBusModel;

/**
 * The day/night mode of the remote config changed.
 */
public class ChangeModeEvent {
    public String mode = "day";
}
