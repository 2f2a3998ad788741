/*
 * Holds app-wide state and helpers: a static instance set in onCreate, typed preferences, a REST
 * client and the last known location. updateLastLocation fills mLastLocation from cached fixes, or
 * registers this object as a listener until onLocationChanged delivers one fix. Static helpers
 * cover date parsing and formatting, byte-array serialization, connectivity checks, image file
 * paths, assertions and MD5 hex digests. The account, badge and statistic methods combine the
 * preferences, the API client and the local database. getPasNL and getContext depend on onCreate
 * having run first.
 */
package com.dalmevik.pasnl;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.dalmevik.pasnl.activities.PasNLActivity;
import com.dalmevik.pasnl.api.ApiClient;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.Coupon;
import com.dalmevik.pasnl.api.Message;
import com.dalmevik.pasnl.api.StatisticRequest;
import com.dalmevik.pasnl.db.CupboardSQLiteOpenHelper;
import com.pixplicity.kandinsky.Kandinsky;

import org.androidannotations.annotations.EApplication;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.androidannotations.rest.spring.annotations.RestService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

import nl.qbusict.cupboard.CupboardFactory;

@EApplication
public class PasNL extends MultiDexApplication implements LocationListener {
    private boolean mFakeDeviceIdGenerated = false;
    /**
     * Typed accessor for the values declared in Prefs, filled by the annotation.
     */
    @Pref protected Prefs_ mPrefs;
    /**
     * Most recent fix. It is null until updateLastLocation finds a cached one or onLocationChanged
     * delivers one.
     */
    public Location mLastLocation;
    protected LocationManager mLocationManager;
    /**
     * Static handle to the running application, set at the start of onCreate. Static helpers that
     * read it see null before that.
     */
    private static PasNL_ mPasNL;
    @Override
    public void onCreate() {
        super.onCreate();
        // Turns off HTTP keep-alive for HttpURLConnection, so each request opens a new connection
        // instead of reusing a pooled one.
        System.setProperty("http.keepAlive", "false");

        // The cast only succeeds when the running instance is the PasNL_ subclass; otherwise it
        // throws ClassCastException during startup.
        mPasNL = (PasNL_) this;
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Push messages (MyFcmListenerService) post to channel "default", which must exist on Android 8+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("default", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }
    /**
     * REST client used by the sendStatistic overloads.
     */
    @RestService protected ApiClient mApi;


    /**
     * Try to fill the lastLocation variable with the last known location.
     * If not available take a new location
     */
    @SuppressWarnings({"ResourceType"})
    public void updateLastLocation() {
        boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // On API 23+ both coarse and fine location must be granted at runtime. If either is
        // missing, the method returns without touching mLastLocation or registering a listener.
        if (Build.VERSION.SDK_INT >= 23 &&
                (PackageManager.PERMISSION_GRANTED != checkSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION) ||
                        PackageManager.PERMISSION_GRANTED != checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION))) {
            return;
        }
        // Cached fixes are tried network first, then GPS, then passive. Once mLastLocation is
        // non-null, none of these lookups or the request below run, so an earlier value is kept
        // across calls.
        if (mLastLocation == null) mLastLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (mLastLocation == null) mLastLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (mLastLocation == null) mLastLocation = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

        // With no cached fix, live updates come from GPS when it is enabled, else from the network
        // provider. Time and distance 0 ask for every update, and onLocationChanged unregisters
        // after the first. With neither provider enabled, nothing is requested and mLastLocation
        // stays null.
        if (mLastLocation ==  null && isGPSEnabled) {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        } else if (mLastLocation == null && isNetworkEnabled)  {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        }
    }

    public void updateBadges() {
        // Only raises the refreshDrawer flag; whoever reads that preference does the refresh.
        mPrefs.refreshDrawer().put(true);
    }

    public void updateApplicationBadge() {
        Calendar calendar = Calendar.getInstance();
        // The cutoff is one day before now. A message whose endDateTime passed 12 hours ago still
        // counts, while one that ended 30 hours ago does not.
        calendar.add(Calendar.DAY_OF_YEAR,-1);
        long timeInMillis = calendar.getTimeInMillis();
        // Counts unread, active messages whose category matches a stored Card, or category 0.
        String selection = "endDateTime > ? AND isRead=0 AND isActive=1 AND (categoryId IN (SELECT categoryId FROM Card) OR " +
                "categoryId = 0)";

        Cursor msgs = CupboardFactory.cupboard().withContext(this).
                query(Config.ALL_MESSAGES_URI, Message.class)
                .withSelection(selection, String.valueOf(timeInMillis))
                .getCursor();

        int unReadMessages = msgs.getCount();
        // Only the row count is needed, so the cursor is closed right after reading it.
        msgs.close();
        try {
            ShortcutBadger.applyCount(getApplicationContext(), unReadMessages);
        }
        catch (Exception e) {
            //the application doesn't matter if badge support is not working
            Log.e("badge",e.getMessage());
        }
    }


    /**
     * Fallback layout with a space instead of T and no zone, e.g. 2012-05-01 10:00:00; it is
     * lenient by default.
     */
    private static SimpleDateFormat getBackupDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    /**
     * Tries the zoned layout through the ParsePosition overload, which returns null instead of
     * throwing. It then tries the plain layout, whose ParseException reaches the caller only when
     * both fail.
     */
    private static Date parseWithOffset(SimpleDateFormat zoned, SimpleDateFormat plain, String dateStr) throws ParseException {
        Date zonedResult = zoned.parse(dateStr, new ParsePosition(0));
        return zonedResult != null ? zonedResult : plain.parse(dateStr);
    }

    /**
     * Turns off lenient parsing on the given format in place and returns it, so out-of-range
     * fields such as day 32 raise ParseException instead of rolling over.
     */
    private static SimpleDateFormat strict(SimpleDateFormat format) {
        format.setLenient(false);
        return format;
    }

    // note that this does NOT validate the date -> 30-02-2012 is valid
    public static Date parseDate(String dateStr) {
        Date result;
        try {
            // Attempts run in this order: T with zone, T without zone, space with zone, space
            // without zone, strict date only, dd-MM-yyyy, then the two zoned layouts again, and
            // the first success wins. For example, 2012-05-01 10:00:00 fails both T layouts and
            // the zoned space layout, then matches the backup layout.
            result = parseWithOffset(getTimeZonedDateFormat(), getDateFormat(), dateStr);
        } catch (NullPointerException e) {
            // A null dateStr makes the parser throw NullPointerException and yields the current
            // time rather than null.
            result = Calendar.getInstance().getTime();
        }
        catch (ParseException e) {
            try {
                result = parseWithOffset(getBCryptDateFormat(), getBackupDateFormat(), dateStr);
            }
            catch (ParseException f) {
                try {
                    // parse(String) ignores trailing text, so 2012-05-01T10:00 (no seconds) fails
                    // every earlier layout and is read here as midnight of that day.
                    result = strict(new SimpleDateFormat("yyyy-MM-dd", Locale.US)).parse(dateStr);
                } catch (ParseException g) {
                 try {
                     result = getDisplayDateFormat().parse(dateStr);
                 } catch (ParseException h) {
                     try {
                         result = getTimeZonedDateFormat().parse(dateStr);
                     } catch (ParseException i) {
                        try {
                            result = getBCryptDateFormat().parse(dateStr);
                        } catch (ParseException j) {
                            // No layout matched, so callers must handle null as well as the
                            // current-time result for null input.
                            result = null;
                        }
                     }
                 }
                }
            }
        }
        return result;
    }

    public static Date parsePrettyDate(String dateStr) {
        Date result;
        try {
            // Strict dd-MM-yyyy is tried first, so 31-02-2012 is rejected here. Failing text falls
            // back to the lenient backup layout, and null input yields the current time.
            result = strict(getDisplayDateFormat()).parse(dateStr);
        }
        catch (NullPointerException e)
        {
            result = Calendar.getInstance().getTime();
        }
        catch (ParseException e) {
            try {
                result = getBackupDateFormat().parse(dateStr);
            }
            catch (ParseException f) {
                result = null;
            }
        }
        return result;
    }

    public static String prettyPrintDate(Date date) {
        return getDisplayDateFormat().format(date);
    }

    public static String prettyPrintDate(String date) {
        Date moment;
        try {
            // Normalizes dd-MM-yyyy or yyyy-MM-dd HH:mm:ss text to dd-MM-yyyy. For example,
            // 2012-05-01 10:00:00 fails the strict display layout, parses with the backup one and
            // prints as 01-05-2012. Null or unparseable input gives null.
            moment = strict(getDisplayDateFormat()).parse(date);
        }
        catch (NullPointerException e)
        {
            return null;
        }
        catch (ParseException e) {
            try {
                moment = getBackupDateFormat().parse(date);
            }
            catch (ParseException f) {
                return null;
            }
        }
        return getDisplayDateFormat().format(moment);
    }

    /**
     * Each getter builds a new SimpleDateFormat because instances are mutable and not thread-safe.
     * Callers may change them, as strict does, without affecting other callers.
     */
    public static SimpleDateFormat getDisplayDateFormat() {
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    }

    public static SimpleDateFormat getDisplayDateTimeFormat() {
        return new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
    }

    // PRE: date != null
    public static String printDate(Date date) {
        // Uses the device locale's long date style, so the text varies with the language setting.
        return SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, Locale.getDefault()).format(date);
    }

    public static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    }

    public static SimpleDateFormat getTimeZonedDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z", Locale.US);
    }

    public static SimpleDateFormat getBCryptDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
    }

    public static String formatForApi(Date date) {
        // Date only, computed in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    public static SimpleDateFormat getTrxDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Keeps the first delivered fix and unregisters at once, so a request from
        // updateLastLocation yields a single update.
        mLastLocation = location;
        mLocationManager.removeUpdates(this);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * @return the device id stored in the preferences, or creates and stores one if not yet
     *         present
     */
    public String getDeviceUuid() {
        String id;
        // ANDROID_ID is read once and stored, and later calls return the stored value.
        if (mPrefs.uuid().exists() == false) {
            id = createUuid(this);
            mPrefs.uuid().put(id);
        } else {
            id = mPrefs.uuid().get();
        }
        return id;
    }

    public static String createUuid(Context context) {
        // Reads the system ANDROID_ID setting through the given context's content resolver.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static Context getContext() {
        // Throws NullPointerException if called before onCreate has set mPasNL.
        return mPasNL.getApplicationContext();
    }

    public void sendStatistic(String readableAction, String id) {
        try {
            // Connectivity is checked silently, so no dialog appears. With no network the
            // statistic is dropped, and any exception from the request is logged rather than
            // thrown.
            if (hasConnection(getPasNL(), true)) {
                StatisticRequest req = new StatisticRequest(id, readableAction);
                mApi.sendStatistic(req);
            }
        }
        catch(Exception e) {
            Log.e("pasnl", Log.getStackTraceString(e));
        }
    }

    public void sendStatistic(String readableAction, String id, Card card) {
        try {
            // Same flow as the two-argument form, with the card passed into the request.
            if (hasConnection(getPasNL(), true)) {
                StatisticRequest req = new StatisticRequest(id, readableAction, card);
                mApi.sendStatistic(req);
            }
        }
        catch(Exception e) {
            Log.e("pasnl", Log.getStackTraceString(e));
        }
    }

    public void sendStatistic(String readableAction, String id, Coupon coupon) {
        try {
            // Same flow, with the coupon passed into the request.
            if (hasConnection(getPasNL(), true)) {
                StatisticRequest req = new StatisticRequest(id, readableAction, coupon);
                mApi.sendStatistic(req);
            }
        }
        catch(Exception e) {
            Log.e("pasnl", Log.getStackTraceString(e));
        }
    }

    public void sendStatistic(String readableAction, String id, Message msg) {
        try {
            // Same flow, with the message passed into the request.
            if (hasConnection(getPasNL(), true)) {
                StatisticRequest req = new StatisticRequest(id, readableAction, msg);
                mApi.sendStatistic(req);
            }
        }
        catch(Exception e) {
            Log.e("pasnl", Log.getStackTraceString(e));
        }
    }


    /**
     * Writes the whole list with Java serialization, so every element must be Serializable.
     * Otherwise the NotSerializableException surfaces wrapped in a RuntimeException. Null input
     * returns null.
     */
    public static byte[] serialize(List<?> obj) {
        ObjectOutput out = null;
        if (obj==null)
            return null;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            out = new ObjectOutputStream(bos);
            out.writeObject(obj);
            return bos.toByteArray();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                bos.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }



    /**
     * Array counterpart of serialize(List), with the same null and failure handling.
     */
    public static byte[] serialize(Object[] obj) {
        ObjectOutput out = null;
        if (obj==null)
            return null;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            out = new ObjectOutputStream(bos);
            out.writeObject(obj);
            return bos.toByteArray();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                bos.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reverses serialize, and the caller casts the returned Object back to its list or array type.
     * Null input returns null; corrupt bytes or unknown classes raise RuntimeException.
     */
    public static Object deserialize(byte[] bytes) {
        Object result;
        if (bytes==null)
            return null;

        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectInput in = null;
        try {
            in = new ObjectInputStream(bis);
            result =  in.readObject();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        finally {
            try {
                bis.close();
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    public boolean accountIsConnected() {
        String accountId = mPrefs.accountid().get();
        // True only when an account id is stored and non-empty. The empty string written by
        // accountDisconnected counts as disconnected.
        if (mPrefs.accountid().exists()) {
            return !TextUtils.isEmpty(mPrefs.accountid().get());
        }
        return false;
    }

    public void accountDisconnected(Context ctx, final boolean notify) {
        // delete current credit value
        SecurePrefs prefs = new SecurePrefs(this, "credits", mPrefs.email().get(), true);
        prefs.put("credits", null);
        prefs.clear();

        // delete current account info
        mPrefs.email().put("");
        // Fields are reset to empty strings rather than removed, which accountIsConnected treats
        // as disconnected.
        mPrefs.accountid().put("");
        mPrefs.newEmail().put("");
        mPrefs.showExtendedBarcode().put(false);
        mPrefs.refreshDrawer().put(true);
        CupboardSQLiteOpenHelper db = new CupboardSQLiteOpenHelper(this);
        // Removes all stored cards and coupons. The sticky broadcast then reaches both current and
        // later receivers of the favourites-updated action.
        db.deleteAllCardsAndCoupons();
        sendStickyBroadcast(new Intent(getString(R.string.broadcast_fav_updated)));
        if (notify) {
            // Showing an AlertDialog needs an Activity context; ctx is used only here.
            new AlertDialog.Builder(ctx)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.account_msg_disconnectedviaweb)
                    .setNeutralButton(android.R.string.ok, null)
                    .show();
        }
    }


    public static PasNL_ getPasNL() {
        return mPasNL;
    }

    public static File createImageFile(Context context, boolean shouldBePNG) throws IOException {
        // Create an image file name
        String timeStamp = "img-" + System.currentTimeMillis();
        String extension = (shouldBePNG) ? ".png" : ".jpg";
        File image = File.createTempFile(
                timeStamp,  /* prefix */
                extension,         /* suffix */
                getAlbumDir(context)      /* directory */
        );

        return image;
    }

    public static File getAlbumDir(Context context) {
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);


        // getExternalFilesDir returns null when shared storage is unavailable, and the internal
        // files directory is used then.
        if (storageDir == null) {
            storageDir = context.getFilesDir();
        }

        return storageDir;
    }

    public static Kandinsky kandinsky(Context ctx) {
        return Kandinsky.with(ctx);
    }

    public static void assertTrue(boolean b) {
        if (b == false) {
            // Both assertion helpers log, report through Config.reportCrash, then throw, so a
            // failed check always ends the current call.
            RuntimeException e = new RuntimeException("Assertion failed!");
            Log.e("pasnl", Log.getStackTraceString(e));
            Config.reportCrash(e);
            throw e;
        }
    }


    public static void assertNotNull(Object obj) {
        if (obj == null) {
            RuntimeException e = new RuntimeException("Assertion failed, object is null!");
            Log.e("pasnl", Log.getStackTraceString(e));
            Config.reportCrash(e);
            throw e;
        }
    }

    public static boolean hasConnection(Context ctx, boolean silent) {
        if (ctx == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Any active network counts as connected; isConnected() is not consulted.
        boolean connected = cm.getActiveNetworkInfo() != null;
        if (!connected && !silent) {
            // notify user
            ((PasNLActivity)ctx).showConnectionDialog(R.string.dialog_not_connected_title, R.string.dialog_not_connected);
        }
        return connected;
    }

    public static boolean usesMaterialDesign() {
        // True on Lollipop (API 21) or newer.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static String md5(String s)
    {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, and a null s throws
            // NullPointerException.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns negative bytes positive, and single digits are
                // left-padded. So byte 0x0A gives 0A, and the result is always 32 uppercase hex
                // characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString().toUpperCase();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only if MD5 is unavailable, in which case callers get an empty string.
        return "";
    }

}
