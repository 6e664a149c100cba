package com.adapter.oishi.EventBusModel;

import com.adapter.oishi.Model.NotificationModel;

/**
 * A push message that arrived while the app is in the foreground.
 */
public class NotificationCommingEvent {
    public String box = "";
    public String txt = "";
    public String itemId = "";
    public String pagename = "";
    public NotificationModel data;
}
