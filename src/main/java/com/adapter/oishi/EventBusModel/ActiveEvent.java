package com.adapter.oishi.EventBusModel;

/**
 * The active state of the remote config changed.
 */
public class ActiveEvent {
    public int modeActive;
}
