package com.adapter.oishi.EventBusModel;

/**
 * The consent version of the remote config changed; its type alone is the message.
 */
public class ConsentVersionEvent {
}
