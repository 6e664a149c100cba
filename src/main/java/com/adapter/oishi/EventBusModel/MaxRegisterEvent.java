package com.adapter.oishi.EventBusModel;

/**
 * The max_register limit of the remote config changed.
 */
public class MaxRegisterEvent {
    public int maxRegister;
}
