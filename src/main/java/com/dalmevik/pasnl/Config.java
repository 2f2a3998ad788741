package com.dalmevik.pasnl;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.dalmevik.pasnl.api.ApiClient;
import com.dalmevik.pasnl.api.DebugHttpRequestInterceptor;
import com.dalmevik.pasnl.api.PasNLHttpMessageConverter;
import com.dalmevik.pasnl.api.UploadClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.BarcodeFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.web.client.ResponseErrorHandler;

/**
 * Compile-time switches, endpoints, and helpers that size cards and barcodes and configure the
 * REST clients. Its static final primitives and strings are inlined into callers, so those must be
 * recompiled after a change.
 */
public class Config {
    public static final String                  TAG                             = "pasnl";

    /**
     * ACCEPT selects the accept hosts for ROOT_URL and MYPASNL_URL; when false both use
     * production. As a compile-time constant it is inlined where used, so changing the build flag
     * needs a rebuild.
     */
    public static final boolean ACCEPT = BuildConfig.ACCEPT_BUILD;

    private static final boolean DEBUG_REQUESTS = true;

    /** Log every request to logcat */
    public static final boolean DEBUG_LOG_REQUESTS = true;

    /** Log every API response to logcat */
    public static final boolean DEBUG_API_RESPONSES = true;

    public static final boolean DEBUG_PICASSO = false;

    /** Enables specific features to demo the app */
    public static final boolean DEMO = BuildConfig.DEMO_BUILD;

    @Deprecated
    public static final boolean INSERT_TEST_DATA = false;

    public static final boolean ENABLE_STATISTICS = true;

    /** Enables sharing of cards, messages and coupons */
    public static final boolean ENABLE_SHARING = true;

    /** Enables the automatic uploading of crash reports */
    public static final boolean ENABLE_CRASHLYTICS =
            !BuildConfig.DEBUG;

    /** Set to false to disable caching on database level */
    public static final boolean DEBUG_DATABASE = true;

    public static final boolean DEBUG_ALWAYS_REFRESH = false;
    
    /** Refreshes UUID for new installation. */
    public static final boolean DEBUG_FORCE_REFRESH_UUID =
            false;

    /**
     * Shows registration buttons and enables navigation to the registration
     * activity.
     */
    public static final boolean ENABLE_REGISTRATION = true;

    /**
     * Always show card backside, even when backside is empty
     */
    public static final boolean ENABLE_CARD_BACKSIDE = false;

    /**
     * Enables the set of locations in CardBrowseActivity
     */
    public static final boolean ENABLE_LOCATIONS = false;

    /**
     * Enables standard editing of cards.
     */
    public static final boolean ENABLE_EDIT_CARDS = true;

    public static final boolean ENABLE_EDIT_BARCODE = false;
    
    /**
     * Enables refresh button for absolute refresh on CardsListFragment.
     */
    public static final boolean SHOW_REFRESH_FOR_CARDS_LIST = false;

    /** A comma separated String of venue names e.g. "House of Commons" */
    public static final String                  PROD_PLACES                     = "";

    /** The default place in debug mode */
    public static final String                  DEBUG_PLACES                    = "";

    public static final String                  PLACES                          = PROD_PLACES;

    /** The maximum number of venues to display in a list */
    public static final int                     MAX_NEARBY_RESULT               = 3;

    /** Interval to refresh the list of nearby venues */
    public static final long MAX_VENUES_REFRESH_MS = 1 * 60 * 60 * 1000;

    /**
     * ROOT_URL takes the accept URL when ACCEPT is set and the production URL otherwise. Every API
     * URL below is built on it.
     */
    private static final String                 PROD_ROOT_URL                   = "https://api.walletapp.example/api/v2/";
    private static final String                 DEBUG_ROOT_URL                  = "https://api.test.walletapp.example/api/v2/";
    private static final String                 ACCEPT_ROOT_URL                  = "https://api.accept.walletapp.example/api/v2/";

    /** Base URL of the API */
    public static final String ROOT_URL = ACCEPT ? ACCEPT_ROOT_URL : PROD_ROOT_URL;
    /**
     * The %s placeholders are filled by position: coupon id, then device id.
     */
    public static final String                  COUPON_IMAGE_URL                = ROOT_URL + "coupon/actioncode/?couponId=%s&deviceId=%s";
    public static final String                  MESSAGE_IMAGE_URL               = ROOT_URL + "message/actioncode/?messageId=%s&deviceId=%s";
    public static final int                     MESSAGE_IMAGE_WIDTH             = 640;
    public static final int                     MESSAGE_IMAGE_HEIGHT            = 300;
    public static final String                  ROOT_HELP_URL                   = ROOT_URL + "page/helpdetail/?id=%s";
    public static final String                  TEMPLATE_URL                    = ROOT_URL + "card/template?categoryid=%s";
    public static final String                  TEMPLATE_URL_COMPLETE           = ROOT_URL + "card/template?categoryId=%s&fileStockId=%s&imei=%s&membership=%s&side=%s";
    /**
     * Thirteen placeholders are filled by position, from categoryId through value4. With
     * String.format, a missing argument throws.
     */
    public static final String                  TEMPLATE_URL_BUILD              = ROOT_URL + "card/buildtemplate?categoryId=%s&side=%s&luid=%s&barcodetype=%s&barcode=%s&caption1=%s&value1=%s&caption2=%s&value2=%s&caption3=%s&value3=%s&caption4=%s&value4=%s";
    public static final String                  TEMPLATE_URL_ACTIVATION_CODE    = ROOT_URL + "card/templatefromactivationcode?deviceId=%s&side=%s&activationcode=%s&categoryid=%s";

    private static final String                 PROD_MYPASNL_URL                = "https://my.walletapp.example";
    private static final String                 DEBUG_MYPASNL_URL               = "https://my.test.walletapp.example";
    private static final String                 ACCEPT_MYPASNL_URL               = "https://my.accept.walletapp.example";

    public static final String MYPASNL_URL = ACCEPT ? ACCEPT_MYPASNL_URL : PROD_MYPASNL_URL;

    public static final int                     COMPRESSED_PHOTO_QUALITY        = 90;

    /**
     * Used as both the connect and the read timeout by prepareApiClient.
     */
    private static final int                    REQUEST_TIMEOUT_MILLIS          = 15 * 1000;

    /**
     * Prefix for every content URI below. Its authority is what the content resolver uses to find
     * the provider.
     */
    private static final String                 URI_LINK                        = "content://com.dalmevik.pasnl.provider/";
    public static final Uri                     CARD_IDEA_URI                   = Uri.parse(URI_LINK + "cardideas/#");
    public static final Uri                     ALL_CARD_IDEAS_URI              = Uri.parse(URI_LINK + "cardideas");
    public static final Uri                     CARD_URI                        = Uri.parse(URI_LINK + "cards/#");
    public static final Uri                     USER_CARDS_URI                  = Uri.parse(URI_LINK + "cards");
    public static final Uri                     MESSAGE_URI                     = Uri.parse(URI_LINK + "messages/#");
    public static final Uri                     ALL_MESSAGES_URI                = Uri.parse(URI_LINK + "messages");
    public static final Uri                     COUPON_URI                      = Uri.parse(URI_LINK + "coupons/#");
    public static final Uri                     ALL_COUPONS_URI                 = Uri.parse(URI_LINK + "coupons");
    public static final Uri                     CARD_TRANSACTION_URI            = Uri.parse(URI_LINK + "cardtransactions/#");
    public static final Uri                     ALL_CARD_TRANSACTIONS_URI       = Uri.parse(URI_LINK + "cardtransactions");
    public static final Uri                     HELP_URI                        = Uri.parse(URI_LINK + "helppages");
    public static final Uri                     ADS_URI                         = Uri.parse(URI_LINK + "ads/#");
    public static final Uri                     ALL_ADS_URI                     = Uri.parse(URI_LINK + "ads");
    public static final Uri                     ADIMAGES_URI                    = Uri.parse(URI_LINK + "adimages/#");
    public static final Uri                     ALL_ADIMAGES_URI                = Uri.parse(URI_LINK + "adimages");

    /** If no default is returned by the API, use this one */
    public static final int                     DEFAULT_FORM_FIELD_COUNT        = 4;

    /** The default interval after which cached data needs to be refreshed */
    private static final long DEFAULT_REFRESH_INTERVAL = 30 * 1000;

    /**
     * The maximum age of cards until they need to be refreshed.
     * NB: see also MAX_AGE_CARDS_WHEN_DB_EMPTY_MS
     */
    public static final long MAX_AGE_CARDS_MS = DEFAULT_REFRESH_INTERVAL;

    /** The maximum age of cards when the database is empty */
    public static final long MAX_AGE_CARDS_WHEN_DB_EMPTY_MS = 2 * MAX_AGE_CARDS_MS;

    /** The maximum age of card ideas until they need to be refreshed */
    public static final long MAX_AGE_CARD_IDEAS_MS = DEFAULT_REFRESH_INTERVAL;

    /**
     * The maximum age of coupons until they need to be refreshed
     * NB: see also MAX_AGE_COUPONS_WHEN_DB_EMPTY_MS
     */
    public static final long MAX_AGE_COUPONS_MS = DEFAULT_REFRESH_INTERVAL;

    /** The maximum age of coupons when the database is empty */
    public static final long MAX_AGE_COUPONS_WHEN_DB_EMPTY_MS = 2 * MAX_AGE_COUPONS_MS;

    /** The maximum age of the help pages until they need to be refreshed */
    public static final long MAX_AGE_HELP_MS = DEFAULT_REFRESH_INTERVAL;

    /** The maximum size of a photo taken from the camera */
    public static final int                     MAX_PHOTO_SIZE                  = 400;

    public static final String                  SENDER_ID                       = "YOUR_SENDER_ID";                                                                                //Google Cloud Messaging sender id
    public static final String                  SERVER_CHARACTER_ENCODING       = "utf-8";

    /**
     * The dimension helpers use only the ratio of these two. Changing either changes every card
     * height computed from a width, and the reverse.
     */
    public static final int                     DEFAULT_CARD_WIDTH              = 480;                                                                                             // 3:2 ratio
    public static final int                     DEFAULT_CARD_HEIGHT             = 320;

    /** Size of the external image cache */
    public static final long                    EXTERNAL_CACHE_SIZE             = 1024 * 1024 * 100;                                                                               //100MB

    public static final boolean                 SCAN_PORTRAIT_MODE              = true;

    /** If getAccuracy() is more than this then the location is not accepted */
    public static final float                   MINIMUM_ACCURACY                = 50f;                                                                                             //Meters
    /**
     * Each product is computed in int before widening to long: 25 * 60 * 1000 = 1,500,000 ms. Int
     * arithmetic stays exact only below about 24.8 days.
     */
    public static final long MAXIMUM_LOCATION_AGE_MS_HIGH = 25 * 60 * 1000;
    public static final long MAXIMUM_LOCATION_AGE_MS_LOW = 3 * 60 * 1000;
    public static final long MAXIMUM_GPS_AGE_MS = 10 * 60 * 1000;

    public static final String                  HELP_SCANNING_URL               = "file:///android_asset/zbar-help.html";

    public static final long SCAN_TIMEOUT_MILLIS = 20 * 1000;

    /**
     * The cast only widens the int product; the value is 5000 ms.
     */
    public static final long SCAN_TIMEOUT_TAPTOFOCUS = 5 * 1000;

    /** The factor of the barcode size relative to the screen size */
    public static final float                   BARCODE_FACTOR                  = 0.8f;

    public static final BarcodeFormat           DEFAULT_UNCLASSIFIED_BARCODE_FORMAT = BarcodeFormat.CODE_128;
    
    /** Indicate whether the front end is allowed to pass barcode data to the back-end */
    public static final boolean                 ALLOW_BARCODE_FROM_FIELDS       = false;
    
    /**
     * Shows a Toast indicating the barcode type that is expected for the scan, before we scan.
     */
    public static final boolean DEBUG_SHOW_EXPECTED_BARCODE_FORMAT = false;
    
    /** FourSquare credentials for testing */
    public static final String DEBUG_FS_CID = "YOUR_FOURSQUARE_CLIENT_ID";
    public static final String DEBUG_FS_CS = "YOUR_FOURSQUARE_CLIENT_SECRET";

    public static int getBarcodeWidth(Activity context) {
        DisplayMetrics dm = getScreenDimension(context);
        // The cast truncates toward zero: 0.8 * 1080 = 864 px.
        return (int) (BARCODE_FACTOR * dm.widthPixels);
    }

    public static int getBarcodeHeight(Activity context) {
        DisplayMetrics dm = getScreenDimension(context);
        // Same factor on the full screen height: 0.8 * 1920 = 1536 px.
        return (int) (BARCODE_FACTOR * dm.heightPixels);
    }

    public static int getListItemCardWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.card_list_item_width);
    }

    public static int getListItemCardHeight(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.card_list_item_height);
    }

    public static DisplayMetrics getScreenDimension(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static Point getCardDimension(Activity context) {
        // Width is the smallest screen side minus the card margins
        DisplayMetrics dm = new DisplayMetrics();
        int max;
        Display display = context.getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        // Using the smaller side lets the width fit in both orientations.
        max = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
        int h = max - 2 * context.getResources().getDimensionPixelSize(R.dimen.margin_card_view);
        // Height follows the 480:320 ratio plus 18 px. Multiplying before dividing keeps integer
        // precision. For example, a 1080 px side with 16 px margins gives width 1048 and height
        // 1048 * 320 / 480 + 18 = 698 + 18 = 716.
        return new Point(h, h * DEFAULT_CARD_HEIGHT / DEFAULT_CARD_WIDTH + 18);
    }

    /**
     * Returns the card dimension while leaving room for the activity margins
     * 
     * @param context
     *            the calling activity
     * @return {@link Point} containing landscape width (x) and height (y) of the card
     */
    public static Point getLargeCardDimension(Activity context) {
        DisplayMetrics dm = new DisplayMetrics();
        Display display = context.getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        int margin = context.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
        int largeMargin = context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        // max and min pick the longer and shorter side after margins, so the result is the same in
        // portrait and landscape.
        int max = Math.max(dm.widthPixels - (2 * margin), dm.heightPixels - (2 * largeMargin));
        int min = Math.min(dm.widthPixels - (2 * margin), dm.heightPixels - (2 * largeMargin));
        // A free area longer than 3:2 is limited by its short side. For example, 1048 by 1888 px
        // gives ratio 1.80, so the height is 1048 and the width is 1048 * 480 / 320 = 1572.
        // Otherwise the long side sets the width: 1200 by 1000 gives 1200 by 800. If min is 0 the
        // result is a zero-sized point.
        if ((double) max / (double) min > 1.5) {
            return new Point(min * DEFAULT_CARD_WIDTH / DEFAULT_CARD_HEIGHT, min);
        }
        else {
            return new Point(max, max * DEFAULT_CARD_HEIGHT / DEFAULT_CARD_WIDTH);
        }
    }

    /**
     * Returns the card dimension in landscape mode
     * 
     * @param context
     *            the calling activity
     * @return {@link Point} containing landscape width (x) and height (y) of the
     *         card
     */
    public static Point getLandscapeCardDimension(Activity context) {
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int max = Math.max(dm.widthPixels, dm.heightPixels);
        // The longer screen side always becomes the width, whatever the current orientation, and
        // no margin is subtracted: 1920 px gives 1920 by 1280.
        return new Point(max, max * DEFAULT_CARD_HEIGHT / DEFAULT_CARD_WIDTH);
    }

    /**
     * Sends a server URL to the base address (scheme://host[:port]) set in the system property
     * "pasnl.server", e.g. http://127.0.0.1:8080, keeping its path and query. Unset, the URL stays.
     */
    public static String localUrl(String url) {
        String base = System.getProperty("pasnl.server");
        return base == null || url == null ? url : url.replaceFirst("^https?://[^/?#]+", base);
    }

    /** A request factory that sends every request to {@link #localUrl} of its address. */
    public static ClientHttpRequestFactory localRequestFactory() {
        return new SimpleClientHttpRequestFactory() {
            @Override
            public ClientHttpRequest createRequest(URI uri, HttpMethod httpMethod) throws IOException {
                return super.createRequest(URI.create(localUrl(uri.toString())), httpMethod);
            }
        };
    }

    /**
     * Sets the request factory and the supported media types of different HTTP message converters
     */
    public static void setUploadMessageConverter(Context context, final UploadClient uploadClient) {
        HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory() {
            @Override
            public ClientHttpRequest createRequest(URI uri, HttpMethod httpMethod) throws IOException {
                // Logs the method and the full URI, query string included, for every upload
                // request, then creates the request for its localUrl address.
                Log.d(TAG, httpMethod.name() + " " + uri.toString());
                return super.createRequest(URI.create(localUrl(uri.toString())), httpMethod);
            }
        };

        // Replaces the upload client's request factory, so timeouts set on an earlier factory do
        // not carry over.
        uploadClient.getRestTemplate().setRequestFactory(factory);

        final List<MediaType> jsonMediaTypes = new LinkedList<MediaType>();
        jsonMediaTypes.add(MediaType.TEXT_PLAIN);
        jsonMediaTypes.add(MediaType.APPLICATION_JSON);
        jsonMediaTypes.add(new MediaType("application", "json", Charset.forName("UTF-8")));
        // With MediaType.ALL the Jackson converter can read upload responses of any content type,
        // including those labelled as images.
        jsonMediaTypes.add(MediaType.ALL);

        final List<MediaType> octetStreamMediaTypes = new LinkedList<MediaType>();
        octetStreamMediaTypes.add(MediaType.IMAGE_JPEG);
        octetStreamMediaTypes.add(MediaType.APPLICATION_OCTET_STREAM);

        // set the media types for the JSON message converters
        List<HttpMessageConverter<?>> messageConverters = uploadClient.getRestTemplate().getMessageConverters();
        // The instanceof checks are independent, so a converter matching several gets each change.
        for (HttpMessageConverter<?> messageConverter : messageConverters) {
            if (messageConverter instanceof MappingJacksonHttpMessageConverter) {
                ((MappingJacksonHttpMessageConverter) messageConverter).setSupportedMediaTypes(jsonMediaTypes);
            }

            // Replaces the form converter's own media types with JPEG and octet-stream.
            if (messageConverter instanceof FormHttpMessageConverter) {
                ((FormHttpMessageConverter) messageConverter).setSupportedMediaTypes(octetStreamMediaTypes);
            }
        }
        // set the message converters for the rest template
        uploadClient.getRestTemplate().setMessageConverters(messageConverters);
    }

    public static void setMessageConverters(Context context, ApiClient apiClient) {
        final List<MediaType> jsonMediaTypes = new LinkedList<MediaType>();
        // The JSON converter here also accepts octet-stream and plain text, so responses labelled
        // with either are parsed as JSON. Unlike the upload client, no wildcard type is listed.
        jsonMediaTypes.add(MediaType.APPLICATION_OCTET_STREAM);
        jsonMediaTypes.add(MediaType.TEXT_PLAIN);
        jsonMediaTypes.add(MediaType.APPLICATION_JSON);
        jsonMediaTypes.add(new MediaType("application", "json", Charset.forName("UTF-8")));

        final List<MediaType> octetStreamMediaTypes = new LinkedList<MediaType>();
        octetStreamMediaTypes.add(MediaType.APPLICATION_OCTET_STREAM);

        // set the media types for the JSON message converters
        List<HttpMessageConverter<?>> messageConverters = apiClient.getRestTemplate().getMessageConverters();
        for (HttpMessageConverter<?> messageConverter : messageConverters) {
            if (messageConverter instanceof MappingJacksonHttpMessageConverter) {
                ((MappingJacksonHttpMessageConverter) messageConverter).setSupportedMediaTypes(jsonMediaTypes);
            }

            // The user agent is built when this runs, from the installed package's version.
            if (messageConverter instanceof PasNLHttpMessageConverter) {
                ((PasNLHttpMessageConverter) messageConverter).setUserAgent(getUserAgent(context));
            }

            // Replaces the form converter's media types with octet-stream only.
            if (messageConverter instanceof FormHttpMessageConverter) {
                ((FormHttpMessageConverter) messageConverter).setSupportedMediaTypes(octetStreamMediaTypes);
            }
        }
        // set the message converters for the rest template
        apiClient.getRestTemplate().setMessageConverters(messageConverters);
    }

    /**
     * Prepares the ApiClient instance by setting interceptors and message
     * converters.
     * 
     * @param context
     *            the application context
     * @param apiClient
     *            the apiClient reference
     */
    public static void prepareApiClient(Context context, ApiClient apiClient) {

        // set interceptors (used for logging)
        List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();

        if (DEBUG_LOG_REQUESTS) {
            interceptors.add(new DebugHttpRequestInterceptor(context));
        }
        // setInterceptors replaces whatever interceptors the template had, so this list is the
        // complete set.
        apiClient.getRestTemplate().setInterceptors(interceptors);

        // set request factory and timeout
        ClientHttpRequestFactory requestFactory = apiClient.getRestTemplate().getRequestFactory();
        // Timeouts are set only for these two factory types; any other factory keeps its own. Both
        // values are in milliseconds.
        if (requestFactory instanceof SimpleClientHttpRequestFactory) {
            ((SimpleClientHttpRequestFactory) requestFactory).setConnectTimeout(REQUEST_TIMEOUT_MILLIS);
            ((SimpleClientHttpRequestFactory) requestFactory).setReadTimeout(REQUEST_TIMEOUT_MILLIS);
        }
        else if (requestFactory instanceof HttpComponentsClientHttpRequestFactory) {
            ((HttpComponentsClientHttpRequestFactory) requestFactory).setReadTimeout(REQUEST_TIMEOUT_MILLIS);
            ((HttpComponentsClientHttpRequestFactory) requestFactory).setConnectTimeout(REQUEST_TIMEOUT_MILLIS);
        }

        // Runs after the factory setup. It only adjusts converters already in the template's list
        // and adds none.
        Config.setMessageConverters(context, apiClient);

        // Override error handler so that HTTP error statuses are logged instead of thrown
        apiClient.getRestTemplate().setErrorHandler(new ResponseErrorHandler() {
            @Override
            public boolean hasError(ClientHttpResponse response) throws IOException {
                if (response == null) {
                    Log.e(TAG, "Response is null");
                    // A null response counts as an error, so handleError runs and only logs it.
                    return true;
                }

                try {
                    // Only 200 counts as success, so 201, 204 and redirects also go to
                    // handleError. Because handleError below only logs, RestTemplate then goes on
                    // to extract those responses as if they had succeeded.
                    if (response.getStatusCode() == HttpStatus.OK) {
                        return false;
                    }
                }
                catch (NullPointerException ex) {
                    // An unreadable status code is treated as an error
                    Log.e(TAG, Log.getStackTraceString(ex));
                }

                return true;
            }

            @Override
            public void handleError(ClientHttpResponse response) throws IOException {
                if (response == null) {
                    Log.e(Config.TAG, "Response is null");
                    return;
                }

                try {
                    Log.e(Config.TAG, "Error response: " + response.getStatusCode() + " " + response.getStatusText());

                    for (String header : response.getHeaders().keySet()) {
                        Log.e(Config.TAG, "Response header: \"" + header + ": " + response.getHeaders().get(header) + "\"");
                    }

                    // The body is logged only if the stream can be reset afterwards. Otherwise it
                    // is left unread so the response extractor still gets it.
                    // mark(Integer.MAX_VALUE) lets reset work after a body of any length.
                    InputStream is = response.getBody();
                    if (is.markSupported()) {
                        is.mark(Integer.MAX_VALUE);
                        // Closing this reader would also close the body stream, so it stays open
                        // for the reset below. readLine drops line breaks, so the body is logged
                        // as one joined line.
                        BufferedReader r = new BufferedReader(new InputStreamReader(is));
                        StringBuilder total = new StringBuilder();
                        for (String line; (line = r.readLine()) != null;) {
                            total.append(line);
                        }
                        Log.e(Config.TAG, "Response: \n" + total.toString());
                        is.reset();
                    }
                    else {
                        Log.e(Config.TAG, "Logging response without consuming inputstream not supported.");
                    }
                }
                catch (Exception ex2) {
                    Log.e(Config.TAG, Log.getStackTraceString(ex2));
                }
            }
        });
    }

    /**
     * Records the throwable as a non-fatal Crashlytics report; the app keeps running.
     */
    public static void reportCrash(Throwable e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    /**
     * Gets the user-agent string of the application
     * 
     * @param context
     *            the calling Context instance
     * @return a user-agent String
     */
    public static String getUserAgent(Context context) {
        // If the package lookup fails, these stay 0 and empty and the user agent is still built.
        int versionNumber = 0;
        String versionName = "";
        try {
            versionNumber = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(Config.TAG, Log.getStackTraceString(e));
        }
        // The arguments fill the user_agent string resource by position: version name, version
        // code, Android release, SDK level, manufacturer, model. Reordering them means changing
        // the resource's placeholders too.
        return context.getString(R.string.user_agent, versionName, versionNumber, Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.MODEL);
    }
}
