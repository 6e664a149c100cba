/*
 * Wraps a list of notification events in one model.
 */
package com.adapter.oishi.Model

import com.adapter.oishi.EventBusModel.NotificationCommingEvent

data class AuctionMessageModel(
    var arLstNotificationCommingEvent: ArrayList<NotificationCommingEvent>
) {
    /**
     * Prints the list through its own toString.
     */
    override fun toString(): String {
        return "arLstNotificationCommingEvent:$arLstNotificationCommingEvent"
    }
}
