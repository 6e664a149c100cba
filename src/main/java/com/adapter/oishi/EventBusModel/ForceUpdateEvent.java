package com.adapter.oishi.EventBusModel;

/**
 * The force-update state of the remote config changed.
 */
public class ForceUpdateEvent {
    public int stateUpdate;
}
