package com.adapter.oishi.EventBusModel;

/**
 * Asks the rewards home to reload its lists; its type alone is the message.
 */
public class RefreshRedeemList {
}
