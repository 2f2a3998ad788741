/*
 * Tracks network and GPS fixes, keeps a best fix, and for accurate fixes looks up nearby
 * Foursquare venues whose names it matches against card categories, broadcasting the result.
 * ACTION_LOCATE refreshes provider state and registers listeners once; ACTION_STOP_LOCATE removes
 * them after a two-second delay unless a locate request arrives first. Every fix passes through
 * onLocationChanged, which fills the per-provider slot and weighs accuracy and age before calling
 * setBestLocation. Fixes under 50 accuracy start a thread running getNearby, which throttles
 * queries, reuses cached venues from preferences, and ends in sendLocation. The location arrays
 * and time correction are static, so all instances share them under mLocationLock.
 */
package com.dalmevik.pasnl.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.places.NearbyPlaces;

import java.util.ArrayList;

import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.springframework.util.StringUtils;

/**
 * AndroidAnnotations generates a subclass that injects mPrefs; the service has to be started
 * through that subclass, otherwise mPrefs stays null.
 */
@EService
public class LocationService extends Service implements LocationListener {

    public static final String ACTION_LOCATE = "locate";
    public static final String ACTION_STOP_LOCATE = "stop_locate";

    /**
     * The key string is used as it stands and carries a Type ordinal.
     */
    public static final  String EXTRA_TYPE = "redeemMethod";
    public static final  String EXTRA_LAT = "latitude";
    public static final  String EXTRA_LONG = "longitude";
    public static final  String EXTRA_TIME = "time";
    public static final  String EXTRA_ACC = "accuracy";
    public static final  String EXTRA_ALT = "altitude";
    public static final  String EXTRA_PROVIDER = "provider";
    public static final  String EXTRA_VENUES = "venues";
    public static final  String EXTRA_VENUES_COUNT = "venues_count";
    public static final  String EXTRA_PRV_ENABLED = "providers_enabled";

    /**
     * Passed to requestLocationUpdates: updates at most every 4 s and after 10 m of movement.
     */
    public static final long MIN_INTERVAL_MS = 4000;
    public static final float MIN_DISTANCE = 10;

    private static final String TAG = "places";

    @Pref
    protected Prefs_ mPrefs;

    public enum Type {
        NETWORK,
        GPS,
        BEST;

        /**
         * Pairs with the ordinal sent under EXTRA_TYPE; an id outside 0..2 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static Type fromInt(int id) {
            return Type.values()[id];
        }
    }

    private final IBinder mBinder = new LocationBinder();

    private long mLastQuery;
    /**
     * Indexed by Type ordinal. mLocationsEnabled is one shorter, so it has slots only for NETWORK
     * and GPS, never BEST.
     */
    private static Location[] mLocations = new Location[Type.values().length];
    private static boolean[] mLocationsEnabled = new boolean[Type.values().length - 1];
    /**
     * Time correction of the current best fix: 616000 for a GPS fix, 0 otherwise or when there is
     * none.
     */
    private static long mLocationCorrection;

    private final static Object mLocationLock = new Object();
    private final static Object mListenerLock = new Object();
    /**
     * Cleared by startLocation and checked by the delayed stop thread, so a locate request within
     * two seconds of a stop cancels it.
     */
    private static boolean mStop;

    private BroadcastReceiver mLocationRequestReceiver;

    private LocationManager mLocationManager;

    public class LocationBinder extends Binder {
        LocationService getService() {
            return LocationService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        if (intent != null)
            action = intent.getAction();

        Log.v(TAG, "[" + startId + "] onHandleIntent action: " + action);

        if (ACTION_LOCATE.equals(action)) {
            startLocation();
        } else if (ACTION_STOP_LOCATE.equals(action)) {
            stopLocation();
        }
        // With START_STICKY the system may restart the service with a null intent; action then
        // stays null and neither branch runs.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mLocationManager != null)
            mLocationManager.removeUpdates(this);
        Log.v(TAG, "service stopped.");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void startLocation() {
        Log.v(TAG, "Location listener starting");
        synchronized (mListenerLock) {
            mStop = false;
        }

        // refresh provider states and last known locations
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Enabled flags are refreshed on every locate request, before the last known fixes are fed
        // in.
        mLocationsEnabled[Type.GPS.ordinal()] = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        mLocationsEnabled[Type.NETWORK.ordinal()] = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // A provider with no last known fix passes null, which only clears a best fix that has
        // expired.
        onLocationChanged(lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
        onLocationChanged(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));

        // register for updates only once
        if (mLocationManager != null)
            return;

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        startLocation(LocationManager.NETWORK_PROVIDER);
        startLocation(LocationManager.GPS_PROVIDER);
    }

    private void startLocation(String provider) {
        mLocationManager.requestLocationUpdates(provider, MIN_INTERVAL_MS, MIN_DISTANCE, this);
        // Relies on mLocationManager being set just before, in startLocation().
        onLocationChanged(mLocationManager.getLastKnownLocation(provider));
    }

    private void stopLocation() {
        Log.v(TAG, "Location listener stop requested");
        mStop = true;

        // set timed thread to remove location updates
        new Thread() {
            @Override
            public void run() {
                // Two-second grace period in which a new ACTION_LOCATE can cancel the stop.
                SystemClock.sleep(2000);

                synchronized (mListenerLock) {
                    if (mStop) {
                        Log.v(TAG, "Location listener stopped");

                        if (mLocationRequestReceiver != null) {
                            unregisterReceiver(mLocationRequestReceiver);
                            mLocationRequestReceiver = null;
                        }

                        if (mLocationManager != null) {
                            mLocationManager.removeUpdates(LocationService.this);
                            // stopSelf leads to onDestroy, which removes updates again on the same
                            // manager.
                            stopSelf();
                        }
                    } else
                        Log.v(TAG, "Location listener resuming despite stop request");
                }
            }
        }.start();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            synchronized (mLocationLock) {
                if (hasExpired(mLocations[Type.BEST.ordinal()]))
                    setBestLocation(null);
            }
            return;
        }

        boolean newLoc = false;
        synchronized (mLocationLock) {
            // get correction
            long corr = getTimeCorrection(location);
            // Brings the new fix onto the best fix's time base: its time plus its own correction,
            // minus the best fix's correction. E.g. a GPS fix at 1000000 against a network best
            // gives 1000000 + 616000 - 0 = 1616000.
            long offset = (location.getTime() + corr) - mLocationCorrection;

            // set location
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                // Copies are stored so later changes to the passed object cannot alter the slot.
                mLocations[Type.GPS.ordinal()] = new Location(location);
                mLocationsEnabled[Type.GPS.ordinal()] = true;
            }
            else {
                mLocations[Type.NETWORK.ordinal()] = new Location(location);
                mLocationsEnabled[Type.NETWORK.ordinal()] = true;
            }

            Location best = mLocations[Type.BEST.ordinal()];

            // age is how much newer the fix is than best on that time base, and a fix with age <=
            // 0 never replaces best. A fix with a larger accuracy value than best is taken
            // whenever it is newer. Otherwise a newer fix is taken if best is over 25 minutes
            // older, or if its accuracy is under 50 or under twice best's. E.g. best 20, new 15,
            // age 5000: not expired, 15 < 50, so it is taken.
            if (best != null) {
                long age = offset - best.getTime();
                if (location.getAccuracy() > best.getAccuracy()) {
                    if (age <= 0) {
                        Log.v(TAG, "New location? No; new " + location.getProvider() + " location is more accurate (" + location.getAccuracy() + " vs. " + best.getAccuracy() + ") but " + (best.getTime() - offset) + "ms older");
                    } else {
                        newLoc = true;
                        Log.v(TAG, "New location? Yes; new " + location.getProvider() + " location is more accurate (" + location.getAccuracy() + " vs. " + best.getAccuracy() + ") and " + age + "ms newer");
                    }
                } else {
                    if (age <= 0)
                        Log.v(TAG, "New location? No; new " + location.getProvider() + " location is  location is more accurate (" + location.getAccuracy() + " vs. " + best.getAccuracy() + ") and " + age + "ms newer");
                    else if (best.getTime() < offset - 1000 * 60 * 25 )  { // old location is more than 25 mins old
                        newLoc = true;
                        Log.v(TAG, "New location? Yes; new " + location.getProvider() + " location is more accurate (" + location.getAccuracy() + " vs. " + best.getAccuracy() + ") and " + age + "ms newer as previous location expired");
                    }
                    else if (location.getAccuracy() < 50 || location.getAccuracy() < best.getAccuracy() * 2) {
                        newLoc = true;
                        Log.v(TAG, "New location? Yes; new " + location.getProvider() + " location is more accurate (" + location.getAccuracy() + " vs. " + best.getAccuracy() + ") and " + age + "ms newer");
                    }
                    else
                        Log.v(TAG, "New location? No; new " + location.getProvider() + " location is  location is more accurate (" + location.getAccuracy() + " vs. " + best.getAccuracy() + ") and " + age + "ms newer");
                }
            }
            else {
                // With no best fix yet, any non-null fix becomes best.
                newLoc = true;
            }
        }

        // Called outside the block above; setBestLocation takes mLocationLock again itself.
        if (newLoc)
            setBestLocation(new Location(location));
    }

    private boolean hasExpired(Location location) {
        if (Build.MODEL.equals("google_sdk"))
            // on the emulator only the default fix counts as expired
            return (location != null && location.getLatitude() == 10.0d && location.getLongitude() == 10.0d);

        // Expired means older than 25 minutes by wall-clock time; null never counts as expired.
        return (location != null && location.getTime() < System.currentTimeMillis() - 1000 * 60 * 25);
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Uses mLocationManager, which is set before any listener is registered, so callbacks find
        // it non-null.
        onLocationChanged(mLocationManager.getLastKnownLocation(provider));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        onLocationChanged(mLocationManager.getLastKnownLocation(provider));
    }

    @Override
    public void onProviderDisabled(String provider) {
        // keep listening on all providers
    }

    private long getTimeCorrection(Location l) {
        // GPS fixes get a fixed 616000 added; every other provider, and null, get 0.
        return (l != null && l.getProvider().equals(LocationManager.GPS_PROVIDER)) ? 616000L : 0;
    }

    /**
     * Passing null clears best and resets the correction to 0; notifyAll wakes any thread waiting
     * on mLocationLock for a fix.
     */
    private void setBestLocation(Location l) {
        synchronized (mLocationLock) {
            mLocations[Type.BEST.ordinal()] = l;
            mLocationCorrection = getTimeCorrection(l);
            mLocationLock.notifyAll();

            // Only fixes with accuracy below 50 trigger a venue lookup. The lookup runs on a
            // background thread.
            if (l != null && l.getAccuracy() < 50) {
                final double lat = l.getLatitude();
                final double lon = l.getLongitude();
                new Thread() {
                    @Override
                    public void run() {
                        getNearby(lat, lon);
                    }
                }.start();
            }
        }
    }

    /**
     * Static, so it reports the shared best fix whatever instance set it.
     */
    public static boolean isLocationKnown() {
        synchronized (mLocationLock) {
            return (mLocations[Type.BEST.ordinal()] != null);
        }
    }

    protected void getNearby(double lat, double lon) {
        // At most one Foursquare query per three minutes per instance; within that window the call
        // returns without a broadcast. E.g. a query 60 s ago logs a 120-second wait. Cache hits do
        // not update mLastQuery.
        if (mLastQuery > (System.currentTimeMillis() - (1000 * 60 * 3))) {
            Log.w(TAG, "Not refreshing, wait " + ((mLastQuery - (System.currentTimeMillis() - (1000 * 60 * 3))) / 1000) + " seconds...");
            return;
        }

        // Serialises getNearby threads started by successive setBestLocation calls, since they
        // read and write the same preferences.
        synchronized (this) {
            float distance[] = new float[1];
            // Compares with the position of the last query stored in preferences; distance[0] is
            // in metres.
            Location.distanceBetween(lat, lon, mPrefs.lastLocationLat().get(), mPrefs.lastLocationLon().get(), distance);

            String[] venues = null;

            // Cached names are reused only when they are stored, the fix is under 50 m from the
            // last query point, and that query is under an hour old.
            if (mPrefs.lastLocationVenues().exists() && distance[0] < 50 && mPrefs.lastLocationTime().get() > System.currentTimeMillis() - (1000 * 60 * 60)) {
                Log.i(TAG, "Stayed within 50 metres for an hour. Using cached venues...");
                venues = StringUtils.tokenizeToStringArray(mPrefs.lastLocationVenues().get(), "|");
                storeDebugInfo("Within 50m of previous location. Using venues from cache.");
            }
            else {
                // Set before the request so a failed query also starts the three-minute throttle.
                mLastQuery = System.currentTimeMillis();
                Log.i(TAG, "getting nearby venues...");
                try {
                    venues = NearbyPlaces.getFourSquare()
                            .setClientId("YOUR_FOURSQUARE_CLIENT_ID", "YOUR_FOURSQUARE_CLIENT_SECRET")
                            .setLocation(lat, lon)
                            .setRadius(NearbyPlaces.DEFAULT_RADIUS)
                            .fetch();

                    // Time and position are recorded even when fetch returns null. Removing the
                    // venues then makes the cache test fail, so the next call queries again once
                    // the throttle allows.
                    mPrefs.lastLocationTime().put(System.currentTimeMillis());
                    mPrefs.lastLocationLat().put((float) lat);
                    mPrefs.lastLocationLon().put((float) lon);

                    if (venues == null) {
                        mPrefs.lastLocationVenues().remove();
                        storeDebugInfo("No venues nearby");
                    }
                    else {
                        // Names are joined with "|" and later split by tokenizeToStringArray,
                        // which trims tokens and drops empty ones.
                        mPrefs.lastLocationVenues().put(StringUtils.arrayToDelimitedString(venues, "|"));
                        storeDebugInfo("Venues nearby (max. 15)");
                    }
                }
                catch(Exception e) {
                    // The failure path records the same time and position and clears the venues,
                    // so the cache is not used next time.
                    mPrefs.lastLocationTime().put(System.currentTimeMillis());
                    mPrefs.lastLocationLat().put((float) lat);
                    mPrefs.lastLocationLon().put((float) lon);

                    mPrefs.lastLocationVenues().remove();
                    storeDebugInfo("Unable to contact foursquare api: " + e.getMessage());
                    venues = null;
                }
            }

            Log.i(TAG, (venues == null) ? "no venues found at all" : venues.length + " venues in the neighborhood");
            if (venues != null) {
                Log.i(TAG, "finding matches...");
                ArrayList<Integer> matches = new ArrayList<>();
                // nameMatchesAny gives an index into venues, or -1 when no name matches; category
                // ids are collected in getAllCards order, at most three.
                for (Card c : Card.getAllCards(this)) {
                    int venueMatched = c.nameMatchesAny(this, venues);
                    if (venueMatched > -1) {
                        Log.i(TAG, "card name match: " + c.getCategoryName() + " == " + venues[venueMatched]);
                        matches.add(c.getCategoryId());
                        if (matches.size() == 3)
                            break;
                    }
                }
                // An empty match list still broadcasts the fix, just without venue extras.
                sendLocation(Type.BEST, matches);
            }
            else
                sendLocation(Type.BEST, null);
        }
    }

    private void storeDebugInfo(String info) {
        // Reads the venue list from preferences rather than a parameter, so getNearby calls it
        // only after storing or removing them; the message is built as HTML with the names in a
        // list.
        if (mPrefs.lastLocationVenues().exists()) {
            String locationhtml = (mLocations[Type.BEST.ordinal()] != null) ? "Location: " + mLocations[Type.BEST.ordinal()].getProvider() + ", accuracy: " + mLocations[Type.BEST.ordinal()].getAccuracy() + "m" : "";
            String[] venues = StringUtils.tokenizeToStringArray(mPrefs.lastLocationVenues().get(), "|");
            mPrefs.debugInfo().put(info + "<br /><br />" + locationhtml + "<br /><br /><ul><li>" + StringUtils.arrayToDelimitedString(venues, "</li><li>") + "</li></ul>");

        } else
            mPrefs.debugInfo().put(info);
    }

    /**
     * Sends an ordered broadcast whose action is the broadcast_nearby_updated string resource. An
     * expired BEST fix is cleared first and then omitted. Fix extras appear only when a fix
     * exists, venue extras only for a non-empty list, e.g. ids [3, 7] become "3,7" with count 2.
     */
    protected void sendLocation(Type type, ArrayList<Integer> matches) {
        synchronized (mLocationLock) {
            Intent intent = new Intent(getString(R.string.broadcast_nearby_updated));
            intent.putExtra(EXTRA_TYPE, type.ordinal());
            Location l = mLocations[type.ordinal()];

            if (type == Type.BEST && hasExpired(l)) {
                mLocations[type.ordinal()] = null;
                l = null;
            }

            if (l != null) {
                intent.putExtra(EXTRA_LAT, l.getLatitude());
                intent.putExtra(EXTRA_LONG, l.getLongitude());
                intent.putExtra(EXTRA_ALT, l.getAltitude());
                intent.putExtra(EXTRA_ACC, l.getAccuracy());
                intent.putExtra(EXTRA_TIME, l.getTime());
                intent.putExtra(EXTRA_PROVIDER, l.getProvider());
            }
            if (matches != null && matches.size() > 0) {
                intent.putExtra(EXTRA_VENUES, StringUtils.collectionToCommaDelimitedString(matches));
                intent.putExtra(EXTRA_VENUES_COUNT, matches.size());
            }
            sendOrderedBroadcast(intent, null);
        }
    }
}
