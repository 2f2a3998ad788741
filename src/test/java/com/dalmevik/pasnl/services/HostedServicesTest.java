/*
 * Drives the app's hosted services by calling them as their hosts would: MyFcmListenerService_
 * gets Firebase messages and tokens, WearableService gets a watch's message, and PasNL updates the
 * launcher badge. Each test first seeds the content provider with ContentValues rows. Then it
 * calls the service's callback and reads the outcome from Robolectric shadows, from Prefs_ or from
 * the static Wearable.watchReceived list. Tests that need the back-end start a StubServer on a
 * free port, put its address in the "pasnl.server" system property and stop it in a finally block.
 * Work the services do off the calling thread is waited for with Await.await.
 */
package com.dalmevik.pasnl.services;

import static com.dalmevik.pasnl.Await.await;
import static com.dalmevik.pasnl.Await.cardService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.activities.MainActivity_;
import com.dalmevik.pasnl.activities.MessageActivity_;
import com.dalmevik.pasnl.api.AccountConnectRequest;
import com.dalmevik.pasnl.api.ApiClient_;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.firebase.messaging.RemoteMessage;
import com.pixplicity.kandinsky.Kandinsky;

import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.server.StubServer;

/**
 * The jobs a host starts or shows: the test hands the services what Firebase or a watch (through Google Play
 * services) would, plays the launcher that shows the badge, and checks what the app's code made of it.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35)
public class HostedServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clear() {
        // The property is static JVM state, so without this a later test would point the app at a
        // server that has already stopped.
        System.clearProperty("pasnl.server");
        // The list is static and outlives a test, so the exact size checks in the watch tests
        // would otherwise also count messages from earlier tests.
        Wearable.watchReceived.clear();
    }

    /** A data message becomes a notification on channel "default" that opens the message in MainActivity_. */
    @Test
    public void pushMessageOpensTheMessage() {
        MyFcmListenerService_ service = Robolectric.buildService(MyFcmListenerService_.class).create().get();
        // push takes key/value pairs. "message" becomes the title, "body" the text, and
        // "contentId" "7" arrives as the long extra 7 checked below.
        service.onMessageReceived(push("message", "Nieuwe actie", "body", "Twee halen, een betalen", "contentId", "7"));

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        ShadowNotificationManager notifications = shadowOf(manager);
        Notification notification = notifications.getNotification(MyFcmListenerService.NOTIFICATION_ID);
        // On sdk 35 a notification is only shown on a registered channel, so this checks that the
        // channel the notification names was created.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertEquals("Nieuwe actie", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Twee halen, een betalen", notification.extras.getString(Notification.EXTRA_TEXT));
        // A PendingIntent can carry several intents; the last one is the activity that ends up on
        // top, so that is the one checked.
        Intent[] opens = shadowOf(notification.contentIntent).getSavedIntents();
        Intent open = opens[opens.length - 1];
        assertEquals(MainActivity_.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("open_message_fragment", false));
        assertEquals(7L, open.getLongExtra("_messageidMessage", 0));

        // A message without text shows nothing.
        manager.cancelAll();
        // With no "message" key there is no title, and the count staying 0 after cancelAll shows
        // that nothing was posted.
        service.onMessageReceived(push("body", "alleen tekst"));
        assertEquals(0, notifications.size());
    }

    /** Of two pushes for two stored messages, tapping the second's notification opens the second message. */
    @Test
    public void theSecondPushOpensTheSecondMessage() throws Exception {
        StubServer server = new StubServer();
        System.setProperty("pasnl.server", server.start(0));
        try {
            MyFcmListenerService_ service = Robolectric.buildService(MyFcmListenerService_.class).create().get();
            // Runs for ids 7 and 8. Each row is stored before its push, and both pushes use
            // NOTIFICATION_ID, so the second notification replaces the first.
            for (int id = 7; id <= 8; id++) {
                ContentValues message = new ContentValues();
                message.put("messageId", id);
                message.put("title", "Bericht " + id);
                message.put("cardType", "All");
                // The end is one day ahead, so each message is still current when it is opened.
                message.put("endDateTime", System.currentTimeMillis() + 86400000L);
                app.getContentResolver().insert(Config.ALL_MESSAGES_URI, message);
                service.onMessageReceived(push("message", "Bericht " + id, "contentId", String.valueOf(id)));
            }
            // Sending the content intent records its activity intent on the shadow application
            // instead of starting it.
            shadowOf(app.getSystemService(NotificationManager.class)).getNotification(MyFcmListenerService.NOTIFICATION_ID).contentIntent.send();
            // setup() runs the activity through create, start and resume; during that
            // MainActivity_ starts MessageActivity_, whose intent the shadow of main records.
            MainActivity_ main = Robolectric.buildActivity(MainActivity_.class, shadowOf(app).getNextStartedActivity()).setup().get();
            MessageActivity_ opened = Robolectric.buildActivity(MessageActivity_.class, shadowOf(main).getNextStartedActivity()).setup().get();
            // "Bericht 8" shows that the id of the second push, not the first, reached the message
            // screen.
            assertEquals("Bericht 8", ((TextView) opened.findViewById(R.id.tv_message_title)).getText().toString());
        } finally {
            server.stop();
        }
    }

    /** A new token is sent to the server and kept once the server took it. */
    @Test
    public void newTokenIsSentToTheServer() throws Exception {
        StubServer server = new StubServer();
        System.setProperty("pasnl.server", server.start(0));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        try {
            MyFcmListenerService_ service = Robolectric.buildService(MyFcmListenerService_.class).create().get();
            // The NEW_TOKEN action with a "token" extra is how Firebase hands over a fresh token.
            service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1"));
            // Polled, because the token is only stored once the server has taken it, and that
            // happens off the calling thread.
            await(() -> "token-1".equals(new Prefs_(app).registrationId().get()));
        } finally {
            server.stop();
        }
    }

    /** A watch's message is answered with the cards, as JSON in chunks of ten with logo and barcode images. */
    @Test
    public void answersAWatchWithTheCards() throws Exception {
        // Eleven cards give one chunk of ten and one chunk of one, with no chunk in between.
        for (int i = 1; i <= 11; i++) {
            ContentValues card = new ContentValues();
            card.put("categoryId", i);
            card.put("categoryName", String.format("Kaart %02d", i));
            card.put("membership", "m" + i);
            card.put("barcode", "12345678" + i);
            card.put("barcodeType", "CODE_128");
            // Only card 1 shows its barcode side, so only it carries a barcode image; card 2's is
            // null below.
            card.put("isBarcodeSideVisible", i == 1 ? 1 : 0);
            card.put("isActive", 1);
            card.put("isDirty", 0);
            app.getContentResolver().insert(Config.USER_CARDS_URI, card);
        }

        askForTheCards();
        await(() -> Wearable.watchReceived.size() == 2);

        Wearable.WatchMessage first = Wearable.watchReceived.get(0), last = Wearable.watchReceived.get(1);
        assertEquals("watch-1", first.nodeId);
        // The two flags after "+" read true-false on the first chunk and false-true on the last.
        assertEquals("card_list+true-false", first.path);
        assertEquals("card_list+false-true", last.path);
        JsonNode cards = new ObjectMapper().readTree(first.data);
        assertEquals(10, cards.size());
        assertEquals(1, new ObjectMapper().readTree(last.data).size());
        JsonNode card = cards.get(0);
        assertEquals("Kaart 01", card.get("title").asText());
        assertEquals("123456781", card.get("barcode").asText());
        // Jackson's getBinaryValue decodes the base64 text of the field, so a non-empty result
        // means an image was encoded.
        assertTrue(card.get("barcodeImg").getBinaryValue().length > 0);
        assertTrue(card.get("logo").getBinaryValue().length > 0);
        assertTrue(cards.get(1).get("barcodeImg").isNull());
    }

    /** After the catalogue sync cached the logos of the account's cards, the watch receives the cards with them. */
    @Test
    public void answersAWatchWithTheCachedLogos() throws Exception {
        StubServer server = new StubServer();
        System.setProperty("pasnl.server", server.start(0));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        // The image loader is an app-wide singleton; a fresh app gets a fresh one.
        java.lang.reflect.Field loader = Kandinsky.class.getDeclaredField("sInstance");
        loader.setAccessible(true);
        loader.set(null, null);
        try {
            // Starting the card service with no actions registers the device, and the server only
            // lets a registered device connect the account.
            ServiceController<CardService_> cards = cardService(null);
            // The account id is stored because the card fetch that follows runs for that account.
            new Prefs_(app).accountid().put(new ApiClient_(app).connectAccount(new AccountConnectRequest("test-device", "demo@example.com", PasNL.md5("demo1234"))).accountId);
            // FETCH_ALL_CARDS is the catalogue sync that caches the logos the watch answer reads.
            cardService(cards, new Intent(CardService.FETCH_USER_CARDS), new Intent(CardService.FETCH_ALL_CARDS));
            askForTheCards();
            await(() -> Wearable.watchReceived.size() == 1);
            JsonNode received = new ObjectMapper().readTree(Wearable.watchReceived.get(0).data);
            // The demo account holds four cards, one of them unclassified.
            assertEquals(4, received.size());
            for (JsonNode card : received) {
                // An unclassified card has no catalogue entry and so no logo, so it is excepted.
                assertTrue(card.get("isUnclassified").asBoolean() || card.get("logo").getBinaryValue().length > 0);
            }
        } finally {
            server.stop();
        }
    }

    /** The launcher's badge counts the unread messages that are current and for all or for a held card. */
    @Test
    public void badgeCountsUnreadCurrentMessages() {
        // The launcher: a home screen that takes badge counts.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName home = new ComponentName("com.example.home", "com.example.home.Home");
        // A home activity with MAIN/HOME/DEFAULT plus a receiver for BADGE_COUNT_UPDATE give the
        // badge code a launcher to resolve and a receiver to broadcast to.
        packages.addActivityIfNotPresent(home);
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(home, homeFilter);
        ComponentName badges = new ComponentName("com.example.home", "com.example.home.Badges");
        packages.addReceiverIfNotPresent(badges);
        packages.addIntentFilterForReceiver(badges, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));

        ContentValues card = new ContentValues();
        // Category 3 is the held card, which makes message 2 count and leaves message 5 (category
        // 9) out.
        card.put("categoryId", 3);
        card.put("membership", "m3");
        app.getContentResolver().insert(Config.USER_CARDS_URI, card);
        long now = System.currentTimeMillis(), day = 86400000L;
        message(1, 0, 0, now + day);       // counts
        message(2, 3, 0, now - day / 2);   // counts: ended less than a day ago, for a held card
        message(3, 0, 1, now + day);       // read
        message(4, 0, 0, now - 2 * day);   // ended
        message(5, 9, 0, now + day);       // for a card not held

        ((PasNL) app).updateApplicationBadge();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only messages 1 and 2 count. The last broadcast is the badge update, and -1 would mean
        // the extra was missing.
        assertEquals(2, sent.get(sent.size() - 1).getIntExtra("badge_count", -1));
    }

    /**
     * isActive is always 1, and a categoryId of 0 stands for a message for all cards, as in
     * message 1.
     */
    private void message(int id, int categoryId, int isRead, long end) {
        ContentValues message = new ContentValues();
        message.put("messageId", id);
        message.put("categoryId", categoryId);
        message.put("isRead", isRead);
        message.put("isActive", 1);
        message.put("endDateTime", end);
        app.getContentResolver().insert(Config.ALL_MESSAGES_URI, message);
    }

    /** A watch's message, as Google Play services hands it to the service. */
    private static void askForTheCards() {
        // The callback is called directly with an empty payload; the answers go back to the source
        // node "watch-1".
        Robolectric.buildService(WearableService.class).create().get().onMessageReceived(new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return "/cards"; }
            public byte[] getData() { return new byte[0]; }
            public String getSourceNodeId() { return "watch-1"; }
        });
    }

    /** A data message as Firebase hands it to the service. */
    private static RemoteMessage push(String... data) {
        Bundle bundle = new Bundle();
        // "from" carries the sender id, as in a real Firebase message.
        bundle.putString("from", "1234");
        // Keys and values alternate, so an odd number of arguments throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(bundle);
    }
}
