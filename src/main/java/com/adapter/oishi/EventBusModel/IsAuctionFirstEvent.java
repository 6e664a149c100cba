package com.adapter.oishi.EventBusModel;

/**
 * The order of the prizes tab (auctions first) changed.
 */
public class IsAuctionFirstEvent {
    public boolean isAuctionFirst;
}
