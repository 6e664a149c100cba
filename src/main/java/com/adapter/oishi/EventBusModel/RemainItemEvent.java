package com.adapter.oishi.EventBusModel;

/**
 * The remain_item threshold of the remote config changed.
 */
public class RemainItemEvent {
    public int remainItem;
}
