package com.dalmevik.pasnl.activities;

import static com.dalmevik.pasnl.Await.await;
import static com.dalmevik.pasnl.Await.cardService;
import static com.dalmevik.pasnl.Await.settled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.Touch;
import com.dalmevik.pasnl.api.AccountConnectRequest;
import com.dalmevik.pasnl.api.AdImage;
import com.dalmevik.pasnl.api.ApiClient_;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.Coupon;
import com.dalmevik.pasnl.api.Message;
import com.dalmevik.pasnl.fragments.AdListFragment;
import com.dalmevik.pasnl.services.CardService;
import com.dalmevik.pasnl.services.CardService_;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/**
 * Messages, coupons and offers, each screen started with the
 * extras its caller gives, on the demo account's cards, messages, coupons and ads as the startup fetches them from the
 * stand-in server: Bakkerij Bol (101: message 2, simple-redeem coupon 11, ad 21 with three images) and Koffie Kan
 * (102, card KK123456: coupon 12 for that card only, ad 22 of image tiles).
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35)
public class MessagesCouponsTest {

    private static final String DEVICE = "test-device";
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private ServiceController<CardService_> service;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        System.setProperty("pasnl.server", server.start(0));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        // The device registers when the service first starts; then it logs in and fetches what the startup fetches.
        runService();
        new Prefs_(app).accountid().put(new ApiClient_(app).connectAccount(
                new AccountConnectRequest(DEVICE, "demo@example.com", PasNL.md5("demo1234"))).accountId);
        runService(new Intent(CardService.FETCH_USER_CARDS), new Intent(CardService.FETCH_ALL_MESSAGES),
                new Intent(CardService.FETCH_ALL_COUPONS), new Intent(CardService.FETCH_ALL_ADS));
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("pasnl.server");
    }

    /** A card's messages (not another card's or the general ones); the search finds by text and leaves out ended messages. */
    @Test
    public void listsAndSearchesACardsMessages() {
        message(8, "102", "Brood bij de koffie", System.currentTimeMillis() + DAY);
        message(9, "101", "Taart", System.currentTimeMillis() + DAY);
        Card card = card(101);
        MessageListActivity activity = start(MessageListActivity_.class, new Intent().putExtra("_idCard", card.getId()));
        ListView list = activity.findViewById(R.id.lv_list_all);
        assertEquals(2, list.getAdapter().getCount());

        message(7, "101", "Oud brood", System.currentTimeMillis() - 2 * DAY);
        search(activity, "BROOD");
        assertEquals(1, list.getAdapter().getCount());
        list.getChildAt(0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageActivity_.class.getName(), open.getComponent().getClassName());
        assertEquals((long) card.getId(), open.getLongExtra("_idCard", 0));
        assertEquals((long) message(2).getId(), open.getLongExtra("_idMessage", 0));
    }

    /** A card's messages, opened for a card that is gone, close. */
    @Test
    public void aCardThatIsGoneClosesItsMessages() {
        assertTrue(start(MessageListActivity_.class, new Intent().putExtra("_idCard", 999999L)).isFinishing());
    }

    /** An opened message is marked read on the server, made favourite, shared and deleted on the server. */
    @Test
    public void readsFavouritesSharesAndDeletesAMessage() {
        Intent intent = new Intent().putExtra("from_card", true).putExtra("_idCard", card(101).getId())
                .putExtra("_idMessage", message(2).getId());
        MessageActivity activity = start(MessageActivity_.class, intent);
        await(() -> readSucceeded(Config.ALL_MESSAGES_URI, "messageId", 2));

        shadowOf(activity).clickMenuItem(R.id.action_fav);
        assertTrue(message(2).isFavorite());

        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Speltbrood bij Bakkerij Bol", share.getStringExtra(Intent.EXTRA_TEXT));
        await(() -> server.statistics.size() == 1);

        shadowOf(activity).clickMenuItem(R.id.action_remove);
        confirm();
        await(activity::isFinishing);
        assertFalse(message(2).isActive());
        assertEquals(1, new ApiClient_(app).fetchAllMessages(DEVICE, 300).length);
    }

    /** From the list, a long press deletes the message on the server through the screen's API client. */
    @Test
    public void deletesAMessageFromTheList() {
        MessageListActivity activity = start(MessageListActivity_.class, new Intent().putExtra("_idCard", card(101).getId()));
        ListView list = activity.findViewById(R.id.lv_list_all);
        list.getChildAt(0).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_remove));
        confirm();
        await(() -> list.getVisibility() == View.GONE);
        assertFalse(message(2).isActive());
        assertEquals(1, new ApiClient_(app).fetchAllMessages(DEVICE, 300).length);
    }

    /** Deleting while offline: the app says it has no connection and deletes nothing. */
    @Test
    public void deletingWhileOfflineShowsTheConnectionDialog() {
        MessageActivity activity = start(MessageActivity_.class, new Intent().putExtra("_idMessage", message(2).getId()));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.action_remove);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.dialog_not_connected), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(message(2).isActive());
        assertEquals(2, new ApiClient_(app).fetchAllMessages(DEVICE, 300).length);
    }

    /** Deleting while the server is down: the app says the message could not be deleted, and keeps it. */
    @Test
    public void deletingWhenTheServerIsDownShowsTheError() {
        MessageActivity activity = start(MessageActivity_.class, new Intent().putExtra("_idMessage", message(2).getId()));
        server.stop();
        shadowOf(activity).clickMenuItem(R.id.action_remove);
        confirm();
        await(() -> app.getString(R.string.error_delete_message).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertTrue(message(2).isActive());
    }

    /**
     * A card's coupons: those of its category for any card or for this card only, not another card's; the
     * search finds by text and leaves out ended coupons. A tap opens the coupon with the card.
     */
    @Test
    public void listsAndSearchesACardsCoupons() {
        coupon(13, "102", "Andere stempel", "KK999999", "simple redeem", System.currentTimeMillis() + DAY);
        coupon(19, "102", "Gratis koffie", null, "simple redeem", System.currentTimeMillis() + DAY);
        Card card = card(102);
        CouponListActivity activity = start(CouponListActivity_.class, new Intent().putExtra("_idCard", card.getId()));
        ListView list = activity.findViewById(R.id.lv_list_all);
        assertEquals(2, list.getAdapter().getCount());

        coupon(14, "102", "Oude stempel", null, "simple redeem", System.currentTimeMillis() - 2 * DAY);
        search(activity, "stempel");
        assertEquals(1, list.getAdapter().getCount());
        list.getChildAt(0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(CouponActivity_.class.getName(), open.getComponent().getClassName());
        assertEquals((long) card.getId(), open.getLongExtra("_idCard", 0));
        assertEquals((long) coupon(12).getId(), open.getLongExtra("_idCoupon", 0));
    }

    /**
     * Back from an opened coupon or message, with or without a typed search, shows the list again with the same rows
     * drawn: on a card's coupons and messages and on the drawer's.
     */
    @Test
    public void backFromAnOpenedCouponOrMessageKeepsTheList() {
        // A user's taps put the screen in touch mode: no row is selected, so the lists' cursors stay on the last row drawn.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        for (String query : new String[]{null, "e"}) {
            backToTheList(Robolectric.buildActivity(CouponListActivity_.class,
                    new Intent(app, CouponListActivity_.class).putExtra("_idCard", card(102).getId())).setup(), query);
            backToTheList(Robolectric.buildActivity(MessageListActivity_.class,
                    new Intent(app, MessageListActivity_.class).putExtra("_idCard", card(101).getId())).setup(), query);
        }
        new Prefs_(app).edit().firstStartup().put(false).showInstructions().put(false).skipNotification().put(true).apply();
        for (int drawerItem : new int[]{R.id.drawer_all_coupons, R.id.drawer_all_messages}) {
            ActivityController<MainActivity_> controller = Robolectric.buildActivity(MainActivity_.class).setup();
            MainActivityTest.clickDrawer(controller.get(), drawerItem);
            backToTheList(controller, "e");
        }
    }

    /** An opened coupon is marked read on the server, made favourite, shared and deleted on the server. */
    @Test
    public void readsFavouritesSharesAndDeletesACoupon() {
        Intent intent = new Intent().putExtra("_idCard", card(102).getId()).putExtra("category_id", 102L)
                .putExtra("_idCoupon", coupon(12).getId());
        CouponActivity activity = start(CouponActivity_.class, intent);
        await(() -> readSucceeded(Config.ALL_COUPONS_URI, "couponId", 12));

        shadowOf(activity).clickMenuItem(R.id.action_fav);
        assertTrue(coupon(12).isFavorite());

        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(app.getString(R.string.share_text, "Dubbele stempel"), share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.action_remove);
        confirm();
        await(activity::isFinishing);
        assertNull(coupon(12));
        assertEquals(1, new ApiClient_(app).fetchAllCoupons(DEVICE, 300).length);
    }

    /** A coupon's barcode opens full screen; an expired coupon's barcode only says it has expired. */
    @Test
    public void barcodeOpensFullScreenUnlessExpired() {
        coupon(15, "101", "Korting", null, "coupon", System.currentTimeMillis() + DAY);
        coupon(16, "101", "Verlopen", null, "coupon", System.currentTimeMillis() - DAY);

        CouponActivity activity = start(CouponActivity_.class, new Intent().putExtra("_idCoupon", coupon(15).getId()));
        activity.findViewById(R.id.bv_barcode).performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenActivity_.class.getName(), full.getComponent().getClassName());
        assertEquals((long) coupon(15).getId(), full.getLongExtra("full_coupon_id", 0));

        activity = start(CouponActivity_.class, new Intent().putExtra("_idCoupon", coupon(16).getId()));
        activity.findViewById(R.id.bv_barcode).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.toast_coupon_expired), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sliding the slider activates the coupon, starts its countdown and redeems it on the server (a coupon for
     * this card only, so the card's token is fetched on the way).
     */
    @Test
    public void slidingRedeemsTheCoupon() {
        ActivityController<CouponActivity_> controller = Robolectric.buildActivity(CouponActivity_.class,
                new Intent().putExtra("_idCard", card(102).getId()).putExtra("category_id", 102L).putExtra("_idCoupon", coupon(12).getId())).setup();
        CouponActivity activity = controller.get();
        await(() -> settled(activity));
        activity.findViewById(R.id.bt_coupon_activate).performClick();
        await(() -> settled(activity));
        Touch.slide(activity.findViewById(R.id.coupon_slider_view));

        await(() -> redeemedOnServer(12));
        assertTrue(coupon(12).isBeingRedeemed());
        await(() -> ((TextView) activity.findViewById(R.id.tv_coupon_timer)).getText().toString().startsWith("14:"));
        assertTrue(activity.findViewById(R.id.ll_activated).getTop() >= activity.findViewById(R.id.ll_inactive).getBottom());
        controller.pause().stop().destroy();
    }

    /** The activation window: within it the countdown resumes; past it the coupon shows as used. */
    @Test
    public void activationWindowDecidesBetweenCountdownAndUsed() {
        coupon(17, "101", "Bezig", null, "simple redeem", System.currentTimeMillis() + DAY, "activatedDateTime", minutesAgo(5));
        coupon(18, "101", "Gebruikt", null, "simple redeem", System.currentTimeMillis() + DAY, "activatedDateTime", minutesAgo(20));

        ActivityController<CouponActivity_> running = Robolectric.buildActivity(CouponActivity_.class,
                new Intent().putExtra("_idCoupon", coupon(17).getId())).setup();
        await(() -> ((TextView) running.get().findViewById(R.id.tv_coupon_timer)).getText().toString().matches("09:[0-5]\\d|10:00"));
        assertEquals(View.GONE, running.get().findViewById(R.id.coupon_slider_view).getVisibility());
        assertTrue(coupon(17).isBeingRedeemed());

        CouponActivity used = start(CouponActivity_.class, new Intent().putExtra("_idCoupon", coupon(18).getId()));
        assertEquals(View.VISIBLE, used.findViewById(R.id.ll_coupon_disabled).getVisibility());
        assertTrue(coupon(18).isRedeemed());
        running.pause().stop().destroy();
    }

    /**
     * The redeem result: an accepted redeem marks the coupon redeemed at the server; a refused one (already redeemed
     * there) leaves it to be tried again. Stamp-card coupons: a redeem the balance can't cover is dropped, one
     * never activated is dropped, an accepted one is kept as redeemed.
     */
    @Test
    public void redeemResultsMarkRetryOrDropCoupons() {
        Coupon coupon = coupon(11);
        coupon.setActivationDateTime(app);
        coupon.store(app);
        assertTrue(Coupon.redeemCoupons(app, new ApiClient_(app)));
        assertTrue(redeemedOnServer(11));
        coupon = coupon(11);
        assertTrue(coupon.isRedeemedInTrxServer());
        coupon.isRedeemedAtTRX = false;
        coupon.store(app);
        assertFalse(Coupon.redeemCoupons(app, new ApiClient_(app)));
        assertFalse(coupon(11).isRedeemedInTrxServer());

        long end = System.currentTimeMillis() + DAY;
        coupon(10000001, "102", "KK123456", "KK123456", "stampcard", end);
        coupon(10000002, "102", "KK123456", "KK123456", "stampcard", end, "actionCode", "2", "activatedDateTime", minutesAgo(20));
        coupon(10000003, "102", "KK123456", "KK123456", "stampcard", end, "actionCode", "10", "activatedDateTime", minutesAgo(20));
        assertTrue(Coupon.redeemFullSavingCards(app, new ApiClient_(app)));
        assertNull(coupon(10000001));
        assertTrue(coupon(10000002).isRedeemedInTrxServer());
        assertNull(coupon(10000003));
    }

    /**
     * The drawer's offers: the carousel ad (21) shows its title and, paged on by the timer, each image with its
     * text, and a tap opens the shown image's link; the tile ad (22) shows its images. A card's offers, toggled to all.
     */
    @Test
    public void offersShowTheirImagesAndTextsPageOnAndOpenTheirLinks() {
        new Prefs_(app).edit().firstStartup().put(false).showInstructions().put(false).skipNotification().put(true).apply();
        MainActivity_ main = start(MainActivity_.class, new Intent());
        MainActivityTest.clickDrawer(main, R.id.drawer_all_ads);
        ListView list = ((AdListFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).mList;
        View carousel = list.getChildAt(0);
        assertEquals("Vers brood", ((TextView) carousel.findViewById(R.id.tv_title3)).getText().toString());
        assertTrue(carousel.findViewById(R.id.titlebar3).isShown());
        ViewPager pager = carousel.findViewById(R.id.viewpager);
        assertTrue(carousel.findViewById(R.id.pagesIndicator).isShown());
        String[] texts = {"Elke ochtend vers", "Taart op bestelling", "Koekjes van de dag"};
        for (int page = 0; page < 3; page++) {
            if (page > 0) {
                shadowOf(app).clearStartedServices();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
                runService(shadowOf(app).getNextStartedService());
            }
            assertEquals(page, pager.getCurrentItem());
            View shown = shownPage(pager);
            awaitImage(shown.findViewById(R.id.iv_adimage));
            assertTrue(((AdImage) shown.getTag()).getUrl().endsWith("/ad/" + (31 + page)));
            assertEquals(texts[page], shadowOf((WebView) carousel.findViewById(R.id.tv_description)).getLastLoadDataWithBaseURL().data);
        }
        carousel.performClick();
        assertEquals(System.getProperty("pasnl.server") + "/api/v2/page/disclaimer", shadowOf(main).getNextStartedActivity().getDataString());
        // Reloaded, as after a sync, the carousel keeps one row of dots.
        main.sendBroadcast(new Intent(app.getString(R.string.broadcast_ads_updated)));
        await(() -> settled(main));
        assertEquals(1, ((ViewGroup) list.getChildAt(0).findViewById(R.id.pagesIndicator)).getChildCount());

        ViewGroup tiles = (ViewGroup) ((ViewGroup) list.getChildAt(1).findViewById(R.id.tblTiles)).getChildAt(0);
        assertEquals(2, tiles.getChildCount());
        ImageView tile = (ImageView) ((ViewGroup) tiles.getChildAt(1)).getChildAt(0);
        awaitImage(tile);
        assertTrue(tile.isShown());
        tile.performClick();
        assertEquals(System.getProperty("pasnl.server") + "/api/v2/page/terms", shadowOf(main).getNextStartedActivity().getDataString());

        CardActivity_ card = start(CardActivity_.class, new Intent().putExtra("_idCard", card(101).getId()).putExtra("category_id", 101L));
        assertTrue(card.findViewById(R.id.bt_ads).isShown());
        card.findViewById(R.id.bt_ads).performClick();
        Intent offers = shadowOf(card).getNextStartedActivity();
        assertEquals(AdListActivity_.class.getName(), offers.getComponent().getClassName());
        AdListActivity activity = start(AdListActivity_.class, offers);
        assertEquals(1, activity.mList.getAdapter().getCount());
        assertTrue(activity.btnOffers.isShown());
        assertEquals("Alle aanbiedingen", activity.btnOffers.getText().toString());
        shadowOf(app).clearStartedServices();
        activity.btnOffers.performClick();
        runService(shadowOf(app).getNextStartedService());
        await(() -> activity.mList.getAdapter().getCount() == 2);
        assertEquals("Aanbiedingen bij deze kaart", activity.btnOffers.getText().toString());
    }

    // --- helpers

    /** Runs the app's clock on until the image is shown (the image loader hands images on in batches 200 ms apart). */
    private static void awaitImage(ImageView image) {
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return image.getDrawable() != null;
        });
    }

    /** The carousel's page on screen: the one at the pager's current item (once its scroll has run). */
    private static View shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page on screen");
    }

    private <T extends Activity> T start(Class<T> screen, Intent extras) {
        T activity = Robolectric.buildActivity(screen, new Intent(app, screen).putExtras(extras)).setup().get();
        await(() -> settled((FragmentActivity) activity));
        return activity;
    }

    /** Types the search if one is given, opens the list's first row, comes back and sees the same rows. */
    private static void backToTheList(ActivityController<? extends FragmentActivity> controller, String query) {
        FragmentActivity activity = controller.get();
        await(() -> settled(activity));
        if (query != null) {
            search(activity, query);
        }
        ListView list = activity.findViewById(R.id.lv_list_all);
        List<String> shown = titles(list);
        list.getChildAt(0).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity() != null);
        controller.pause().stop().restart().resume();
        await(() -> settled(activity));
        assertTrue(list.isShown());
        assertEquals(shown, titles(list));
    }

    /** Lays the list out again and reads the title of each row as drawn. */
    private static List<String> titles(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tv_title);
            titles.add((title != null ? title : (TextView) list.getChildAt(i).findViewById(R.id.tv_message_title)).getText().toString());
        }
        return titles;
    }

    /** Opens the action bar's search and types the text. */
    private static void search(Activity activity, String text) {
        Toolbar bar = activity.findViewById(R.id.action_bar);
        bar.getMenu().findItem(R.id.menu_search).expandActionView();
        ((EditText) activity.findViewById(R.id.search_src_text)).setText(text);
        await(() -> settled((FragmentActivity) activity));
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Starts the card service (once) with the intents and waits until its thread has handled them. */
    private void runService(Intent... intents) {
        service = cardService(service, intents);
    }

    private boolean redeemedOnServer(int couponId) {
        for (Coupon coupon : new ApiClient_(app).fetchAllCoupons(DEVICE, 300)) {
            if (coupon.getCouponId() == couponId) {
                return coupon.getActivatedDateTime() != null;
            }
        }
        return false;
    }

    /** The server confirmed the read: the flag that waits for it is cleared. */
    private boolean readSucceeded(Uri uri, String idColumn, int id) {
        try (Cursor c = app.getContentResolver().query(uri, null, idColumn + "=? AND isRead=1 AND isReadDirty=0",
                new String[]{"" + id}, null)) {
            return c.getCount() == 1;
        }
    }

    private static String minutesAgo(int minutes) {
        return "" + (System.currentTimeMillis() - minutes * 60000L);
    }

    /** Stores a coupon of a 15-minute activation window, with barcode 4321 (then any other columns given). */
    private void coupon(int couponId, String categoryId, String title, String barcode, String redeemMethod, long end, String... more) {
        ContentValues values = values("couponId", "" + couponId, "categoryId", categoryId, "title", title, "barcode", barcode,
                "redeemMethod", redeemMethod, "actionCode", "4321", "barcodeType", "code128", "hasBarcode", "1",
                "activationTimePeriod", "15", "isActive", "1", "endDateTime", "" + end, "modifiedDateTime", "1");
        values.putAll(values(more));
        app.getContentResolver().insert(Config.ALL_COUPONS_URI, values);
    }

    private Card card(int categoryId) {
        return Card.getCardsByCategoryId(app, categoryId).get();
    }

    private void message(int messageId, String categoryId, String title, long end) {
        insert(Config.ALL_MESSAGES_URI, "messageId", "" + messageId, "categoryId", categoryId, "cardType", "Kaart", "title", title,
                "isActive", "1", "endDateTime", "" + end, "modifiedDateTime", "1");
    }

    private Message message(int messageId) {
        return Message.getByMessageId(app, messageId);
    }

    private Coupon coupon(int couponId) {
        return Coupon.getByCouponId(app, couponId);
    }

    private void insert(Uri uri, String... keysAndValues) {
        app.getContentResolver().insert(uri, values(keysAndValues));
    }

    private static ContentValues values(String... keysAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return values;
    }
}
