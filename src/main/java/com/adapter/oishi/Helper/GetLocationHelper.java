/*
 * Keeps the latest device location for one activity by subscribing to GPS and network updates. The
 * constructor registers a lifecycle observer that stops updates and frees the singleton on
 * destroy. It then checks permission: with neither location permission it stores a blank
 * placeholder Location and requests nothing, otherwise both providers feed one shared listener.
 * Each update replaces the stored location and logs its coordinates through the activity, and
 * getCurrentLatLng returns whatever is stored. The activity must also be a LifecycleOwner, since
 * the constructor casts it.
 */
package com.adapter.oishi.Helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.adapter.oishi.BaseObject.BaseOnActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * Singleton tied to the first Activity passed to getInstance (or to newInstance, which replaces it),
 * until that activity is destroyed. Later getInstance calls ignore their argument till then.
 * That activity must be a BaseOnActivity, since displayLocation casts it.
 */
public class GetLocationHelper 
        implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    private final String TAG = GetLocationHelper.class.getSimpleName();

    /**
     * Cleared by the lifecycle observer only while it still points at the helper that observer
     * belongs to.
     */
    private static GetLocationHelper instance = null;

    private LocationManager mLocationManager;

    private GoogleApiClient googleApiClient;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;

    private Location mLastLocation;

    /**
     * Left at Java's default of 0, so the update requests below set no minimum time between
     * updates.
     */
    private static int UPDATE_INTERVAL;
    private static int FATEST_INTERVAL = 5000;
    /**
     * Minimum distance in meters between updates, passed to both provider requests.
     */
    private static int DISPLACEMENT = 10;

    private Activity mAcvitiy;

    private GetLocationHelper(Activity acvitiy) {
        mAcvitiy = acvitiy;

        mLocationManager = (LocationManager) mAcvitiy.getSystemService(Context.LOCATION_SERVICE);

        // Let go with the activity: its updates stop, and the next getInstance builds a new helper.
        ((LifecycleOwner) mAcvitiy).getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            // Every lifecycle event other than ON_DESTROY is ignored.
            if (event != Lifecycle.Event.ON_DESTROY) return;
            mLocationManager.removeUpdates(mLocationListener);
            // The identity check keeps a newer helper from newInstance from being cleared when an
            // older helper's activity is destroyed.
            if (instance == this) instance = null;
        });

        // Either permission is enough. The placeholder path runs only when both are missing.
        if (ActivityCompat.checkSelfPermission( mAcvitiy, Manifest.permission.ACCESS_FINE_LOCATION )
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission( mAcvitiy, Manifest.permission.ACCESS_COARSE_LOCATION )
                != PackageManager.PERMISSION_GRANTED )
        {
            // A Location with no fix from any provider, so getCurrentLatLng returns non-null here
            // even though no updates will ever arrive.
            mLastLocation = new Location("");
            return;
        }

        try {
            // The result is discarded, so mLastLocation stays null until the first update arrives.
            mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            // GPS and network share one listener, so whichever provider reported most recently
            // sets mLastLocation.
            mLocationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER,
                    UPDATE_INTERVAL, DISPLACEMENT, mLocationListener );
            mLocationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER,
                    UPDATE_INTERVAL, DISPLACEMENT, mLocationListener );
        } catch (Exception ex) {
            // A failure is only logged; the helper stays in place with mLastLocation still null.
            Log.e("", "ex = " + ex.toString());
        }
    }

    /**
     * When a helper already exists, the activity argument is ignored.
     */
    public static GetLocationHelper getInstance(Activity activity) {
        if (instance == null) {
            instance = new GetLocationHelper(activity);
        }
        return instance;
    }
    
    /** Builds the helper anew from activity: once location is granted, in place of the placeholder. */
    public static GetLocationHelper newInstance(Activity activity) {
        // The previous helper keeps its location updates until its own activity is destroyed.
        instance = new GetLocationHelper(activity);
        return instance;
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor registers it.
     */
    private final LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(final Location location) {
            mLastLocation = location;
            // The log goes through the helper's activity.
            displayLocation();
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private void displayLocation() {
        // The null branch covers the time before the first update when permission was granted.
        if (mLastLocation != null) {
            double latitude = mLastLocation.getLatitude();
            double longitude = mLastLocation.getLongitude();
            
            ((BaseOnActivity)mAcvitiy).Log("latitude = " + latitude + " , longitude = " + longitude);
        } else {
            Log.e("", "(Couldn't get the location. Make sure location is enabled on the device)");
        }
    }

    private void handleLocationChanged(Location location) {
        
    }
    
    /*****
     * Call Back Listener
     *****/
    @Override
    public void onConnected(Bundle bundle) {
        displayLocation();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Logs through BaseOnActivity.getInstance, not through this helper's activity.
        BaseOnActivity.getInstance().Log("Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

    }

    private boolean checkPlayServices() {

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable( mAcvitiy );

        if (resultCode != ConnectionResult.SUCCESS) {

            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {

                GooglePlayServicesUtil.getErrorDialog( resultCode, mAcvitiy,
                        PLAY_SERVICES_RESOLUTION_REQUEST ).show();
            } else {

                Toast.makeText( mAcvitiy, "This device is not supported.",
                        Toast.LENGTH_LONG ).show();
                mAcvitiy.finish();
            }
            return false;
        }
        return true;
    }

    public void onStop() {

        if (googleApiClient != null && googleApiClient.isConnected()) {
        }
    }

    public void onResume() {

        if (mLastLocation != null ) {
        }
    }

    public Location getCurrentLatLng() {
        // Returns null before the first update when permission was granted, and the placeholder
        // when it was not.
        return mLastLocation;
    }
}
