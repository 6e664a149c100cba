/*
 * Empty type whose instances carry no data, only their type.
 */
package com.adapter.oishi.EventBusModel;

public class DisconnectEvent {
}
