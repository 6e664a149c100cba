package com.adapter.oishi.Helper;

import com.adapter.oishi.API.ApiHelper;
import com.adapter.oishi.BaseObject.BaseOnActivity;
import com.adapter.oishi.EventBusModel.UpdateAuctionEvent;
import com.adapter.oishi.InterfaceListener.Listener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.greenrobot.eventbus.EventBus;

/**
 * Lazily created singleton. destroy clears it, so the next getInstance builds a fresh one.
 */
public class AuctionRealTimeHelper {

    private FirebaseDatabase mDatabase;
    private ChildEventListener auctionItemListListener;

    private static AuctionRealTimeHelper ourInstance;

    public static AuctionRealTimeHelper getInstance() {
        if(ourInstance == null) {
            ourInstance = new AuctionRealTimeHelper();
        }
        return ourInstance;
    }

    public void destroy(){
        if(mDatabase == null)
            return;

        // The child listener must be detached before the database reference is dropped, or updates
        // keep arriving.
        if(auctionItemListListener != null)
            mDatabase.getReference(ApiHelper.getRootDatabaseAuction()).child(ApiHelper.getNodeAuction()).removeEventListener(auctionItemListListener);

        mDatabase = null;
        // Callers still holding the old reference keep an object with no database.
        ourInstance = null;
    }

    public void initial(final Listener.GetURLFormFirebaseListener listener) {
        // destroy also clears ourInstance, so after this call the next getInstance returns a
        // different object than this one, until this one tracks again.
        destroy();
        mDatabase = FirebaseDatabase.getInstance();
        // This is a one-time read, so listener gets at most one call: onSuccess with the data, or
        // onCodeFail if the read is cancelled.
        mDatabase.getReference(ApiHelper.getRootDatabaseAuction()).child(ApiHelper.getNodeAuction()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                listener.onSuccess(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                BaseOnActivity.getInstance().Log("DatabaseError" + databaseError.toString());
                listener.onCodeFail(databaseError.toString());
            }
        });
    }

    public void trackAuctionItemsList() {
        // Does not call destroy. Each call replaces the listener of the call before, and makes this
        // the shared instance (again, after initial), so getInstance().destroy() removes it.
        mDatabase = FirebaseDatabase.getInstance();
        if(auctionItemListListener != null)
            mDatabase.getReference(ApiHelper.getRootDatabaseAuction()).child(ApiHelper.getNodeAuction()).removeEventListener(auctionItemListListener);
        ourInstance = this;
        auctionItemListListener = mDatabase.getReference(ApiHelper.getRootDatabaseAuction()).child(ApiHelper.getNodeAuction()).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
                // Only changes are forwarded, as an UpdateAuctionEvent on the default EventBus.
                // Added, removed and moved children are ignored.
                UpdateAuctionEvent event  = new UpdateAuctionEvent();
                event.dataSnapshot = dataSnapshot;
                EventBus.getDefault().post(event);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    public interface onTrickerListener {
        void onChildChanged(DataSnapshot dataSnapshot);
    }
}
