package com.adapter.oishi.EventBusModel;

import com.google.firebase.database.DataSnapshot;

/**
 * An auction item under LoyaltyAuction/AuctionItems changed.
 */
public class UpdateAuctionEvent {
    public DataSnapshot dataSnapshot;
}
