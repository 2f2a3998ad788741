package com.dalmevik.pasnl.services;

import static com.dalmevik.pasnl.Await.await;
import static com.dalmevik.pasnl.Await.cardService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.AccountConnectRequest;
import com.dalmevik.pasnl.api.AccountConnectResponse;
import com.dalmevik.pasnl.api.ApiClient_;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.DeleteCardRequest;
import com.dalmevik.pasnl.api.StatisticRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.codehaus.jackson.JsonNode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.server.StubServer;

/**
 * The jobs that talk to the back-end, through the app's own services and clients, against the stand-in server on a
 * free local port (the "pasnl.server" setting points the app at it). The server's demo account holds cards of
 * Bakkerij Bol (101), Koffie Kan (102) and an expired library card (105), plus one unclassified card.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35)
public class BackendJobsTest {

    private static final String DEVICE = "test-device";

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private ServiceController<CardService_> service;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        System.setProperty("pasnl.server", server.start(0));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("pasnl.server");
    }

    /** The service's first start registers the device, after which the server lets it log in. */
    @Test
    public void registersTheDeviceOnFirstStart() {
        assertEquals("Device not found.", login().message);
        run();
        assertTrue(new Prefs_(app).isRegistered().get());
        assertTrue(login().valid);
    }

    /** The startup tasks fill the catalogue, help, ads, messages and coupons of the held cards. */
    @Test
    public void startupSyncFillsTheDatabase() {
        run();
        login();
        run(CardService.FETCH_USER_CARDS, CardService.STARTUP_TASKS);
        assertEquals(4, count(Config.USER_CARDS_URI));
        assertEquals(7, count(Config.ALL_CARD_IDEAS_URI));
        assertEquals(2, count(Config.HELP_URI));
        assertEquals(2, count(Config.ALL_ADS_URI));
        assertEquals(5, count(Config.ALL_ADIMAGES_URI));
        assertEquals(2, count(Config.ALL_MESSAGES_URI));
        assertEquals(2, count(Config.ALL_COUPONS_URI));
    }

    /** The first bootstrap fetches what its keys name; unchanged keys fetch nothing again. */
    @Test
    public void bootstrapFetchesOnlyWhatChanged() {
        run(CardService.BOOTSTRAP_CACHE);
        assertEquals("1", new Prefs_(app).bootstrapCacheList().get());
        assertEquals(7, count(Config.ALL_CARD_IDEAS_URI));
        assertEquals(2, count(Config.HELP_URI));
        app.getContentResolver().delete(Config.HELP_URI, null, null);
        run(CardService.BOOTSTRAP_CACHE);
        assertEquals(0, count(Config.HELP_URI));
    }

    /** The account's cards are fetched, and the server's expired card is flagged deleted. */
    @Test
    public void refreshesCardsAndExpiries() {
        run();
        login();
        run(CardService.FETCH_USER_CARDS, CardService.FETCH_CARD_STATUSSES, CardService.FETCH_EXPIRED_CARDS);
        assertEquals(4, count(Config.USER_CARDS_URI));
        assertTrue(card(105).isDeleted());
        assertFalse(card(101).isDeleted());
    }

    /** A card's messages are fetched and stored. */
    @Test
    public void fetchesACardsMessages() {
        run();
        login();
        run(CardService.FETCH_USER_CARDS);
        service = cardService(service, new Intent(CardService.FETCH_CARD_MESSAGES).putExtra(CardService.EXTRA_CATEGORY, 101));
        assertEquals(1, count(Config.ALL_MESSAGES_URI));
    }

    @Test
    public void aCardTheServerNoLongerListsIsRemoved() {
        run();
        login();
        run(CardService.FETCH_USER_CARDS);
        assertTrue(new ApiClient_(app).deleteCard(new DeleteCardRequest(DEVICE, card(102))).success);
        run(CardService.FETCH_USER_CARDS);
        assertEquals(3, count(Config.USER_CARDS_URI));
        assertNull(card(102));
    }

    @Test
    public void aTokenErrorLeadsToATokenRefresh() {
        run();
        login();
        run(CardService.FETCH_USER_CARDS);
        Card card = card(101);
        assertNull(card.getToken(app));
        service.withIntent(new Intent(CardService.FETCH_CARD_TRANSACTIONS).putExtra(CardService.EXTRA_CARD_ID, card.getId())
                .putExtra(CardService.EXTRA_BARCODE, card.getBarcode().getCode())).startCommand(0, 9);
        await(() -> count(Config.ALL_CARD_TRANSACTIONS_URI) == 1);
        assertNotNull(card.getToken(app));
    }

    /** A statistic reaches the server with the device and its last known location. */
    @Test
    public void sendsUsageStatistics() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here());
        PasNL pasNL = (PasNL) app;
        pasNL.updateLastLocation();
        pasNL.sendStatistic(StatisticRequest.Location.CARD_LIST, StatisticRequest.Type.CARD);
        assertEquals(1, server.statistics.size());
        JsonNode statistic = server.statistics.get(0);
        assertEquals("Card", statistic.get("type").asText());
        assertEquals("CardList", statistic.get("schermlocatie").asText());
        assertEquals(DEVICE, statistic.get("deviceId").asText());
        assertEquals(52.3731, statistic.get("latitude").asDouble(), 1e-6);
    }

    /** At a venue of a held card, the location service broadcasts that card's category. */
    @Test
    public void findsCardsNearMe() {
        run();
        login();
        run(CardService.FETCH_USER_CARDS);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here());
        List<Intent> broadcasts = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(app.getString(R.string.broadcast_nearby_updated)));

        Robolectric.buildService(LocationService_.class).create().withIntent(new Intent(LocationService.ACTION_LOCATE)).startCommand(0, 1);
        await(() -> !broadcasts.isEmpty());
        assertEquals("101", broadcasts.get(0).getStringExtra(LocationService.EXTRA_VENUES));
    }

    // helpers

    /** Logs the device in to the server's demo account, as AccountConnectActivity does. */
    private AccountConnectResponse login() {
        AccountConnectResponse response = new ApiClient_(app).connectAccount(new AccountConnectRequest(DEVICE, "demo@example.com", PasNL.md5("demo1234")));
        new Prefs_(app).accountid().put(response.accountId);
        return response;
    }

    /** Starts the card service (once) with the actions and waits until its thread has done them. */
    private void run(String... actions) {
        service = cardService(service, Stream.of(actions).map(Intent::new).toArray(Intent[]::new));
    }

    private Card card(int categoryId) {
        return Card.getCardsByCategoryId(app, categoryId).get();
    }

    private int count(Uri uri) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** At Bakkerij Bol, one of the server's venues. */
    private static Location here() {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(52.3731);
        location.setLongitude(4.8922);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
