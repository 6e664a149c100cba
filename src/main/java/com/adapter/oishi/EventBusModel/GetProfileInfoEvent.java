package com.adapter.oishi.EventBusModel;

/**
 * Asks the tab host to reload the profile from the server.
 */
public class GetProfileInfoEvent {

    /**
     * Posted when the server answers invalid_token: the user is logged out.
     */
    public static class InvalidTokenModel {
    }
}
