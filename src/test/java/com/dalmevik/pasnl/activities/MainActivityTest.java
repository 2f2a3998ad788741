/*
 * Drives MainActivity_ through first start, card lists, drawer pages, update and disconnect flows,
 * and permission requests. Each runs against a local server that is started before and stopped
 * after every test and whose address the app reads from the pasnl.server property. Rows go
 * straight into the app's content provider through insert and insertCard. launch creates the
 * provider, skips the first-run screens when no intent is given, and waits for the screen to
 * settle. Started activities and services are read from Robolectric's shadow queues, and each read
 * consumes the entry it returns.
 */
package com.dalmevik.pasnl.activities;

import static com.dalmevik.pasnl.Await.await;
import static com.dalmevik.pasnl.Await.settled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.Touch;
import com.dalmevik.pasnl.api.AccountConnectRequest;
import com.dalmevik.pasnl.api.AccountUnregisterRequest;
import com.dalmevik.pasnl.api.ApiClient_;
import com.dalmevik.pasnl.api.RegisterRequest;
import com.dalmevik.pasnl.fragments.AllCardsListFragment;
import com.dalmevik.pasnl.fragments.RecentCardsListFragment;
import com.dalmevik.pasnl.services.LocationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StubServer;

/**
 * The launcher's jobs, each started from MainActivity_ as the manifest's launcher intent starts it,
 * on rows put in the app's own database.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35)
public class MainActivityTest {

    /**
     * One day past the class's load time, in epoch milliseconds, used as endDateTime so that the
     * inserted messages and coupons end after the test runs.
     */
    private static final long TOMORROW = System.currentTimeMillis() + 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    /** Starts the stand-in server and points the app, on a device with an id, at it (the start checks version and account). */
    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        // The address that start returns becomes the app's server setting, and stopServer clears
        // it so that a later test does not inherit it.
        System.setProperty("pasnl.server", server.start(0));
        // The id matches the "test-device" used in the register and connect requests, so the
        // server knows the device the app reports.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("pasnl.server");
    }

    @Test
    public void welcomeScreenOnFirstStartOnly() {
        // The manifest's launcher intent must resolve to MainActivity_, so the tests start the
        // screen as the system would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity_.class.getName(), launch.getComponent().getClassName());

        // A non-null intent leaves the preferences untouched, so this is a real first start: it
        // opens DemoActivity_ and sets firstStartup to false.
        MainActivity_ first = start(launch);
        assertEquals(DemoActivity_.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new Prefs_(app).firstStartup().get());

        // With firstStartup now false, the same launch takes the normal path instead of the demo.
        MainActivity_ second = start(launch);
        // The service's startup work is started.
        assertTrue(startedServiceActions(second).contains("startup_tasks"));
        // The next start shows the barcode screen instead.
        assertEquals(BarcodeBoostActivity_.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listsMyCardsFavouriteFirstAndRecentByLastUse() {
        // Zeeman is the only favourite, so it heads the all list ahead of the other names. Recent
        // should hold the two cards with a last_used above 0, newest first: Hema (300) before
        // Albert (200).
        insertCard(1, "Albert", 0, 200);
        insertCard(2, "Zeeman", 1, 0);
        insertCard(3, "Hema", 0, 300);
        MainActivity_ activity = start(null);

        ListView all = cardList(activity, AllCardsListFragment.class);
        assertEquals(3, all.getAdapter().getCount());
        assertEquals("Zeeman", column(all, 0, "categoryName"));

        ViewGroup tabs = activity.findViewById(R.id.tabs);
        // Tapping the second tab moves the pager to page 1, where the recent list lives.
        tabs.getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        ListView recent = cardList(activity, RecentCardsListFragment.class);
        assertEquals(2, recent.getAdapter().getCount());
        assertEquals("Hema", column(recent, 0, "categoryName"));
    }

    @Test
    public void favouriteFromTheListShowsInTheDrawer() {
        insertCard(1, "Albert", 0, 0);
        MainActivity_ activity = start(null);
        ListView all = cardList(activity, AllCardsListFragment.class);

        // The row is built straight from the adapter and its star is tapped. The drawer gains a
        // drawer_card row only once the change comes back, hence the await.
        all.getAdapter().getView(0, null, all).findViewById(R.id.iv_fav).performClick();
        await(() -> drawerPosition(activity, R.id.drawer_card) >= 0);

        // The only card in the table is read back to confirm that isFav was stored as 1.
        Cursor card = app.getContentResolver().query(Config.USER_CARDS_URI, null, null, null, null);
        card.moveToFirst();
        assertEquals(1, card.getInt(card.getColumnIndex("isFav")));
        card.close();
    }

    @Test
    public void listsAllMessagesAndOpensAPushedOne() {
        // insert takes keys and values as strings in pairs; this message is active, for every card
        // type, and ends tomorrow.
        insert(Config.ALL_MESSAGES_URI, "messageId", "5", "title", "Actie", "cardType", "All", "isActive", "1", "categoryId", "0",
                "endDateTime", "" + TOMORROW, "modifiedDateTime", "1");
        MainActivity_ activity = start(null);
        clickDrawer(activity, R.id.drawer_all_messages);
        assertEquals(1, fragmentList(activity).getAdapter().getCount());

        // A push-style intent with these extras should open the messages page and then start the
        // detail of message 5, which the last assert reads from the started intent.
        Intent push = new Intent(app, MainActivity_.class).putExtra("open_message_fragment", true)
                .putExtra("_messageidMessage", 5L);
        MainActivity_ pushed = start(push);
        assertEquals(1, fragmentList(pushed).getAdapter().getCount());
        assertEquals(5L, shadowOf(pushed).getNextStartedActivity().getLongExtra("_messageidMessage", 0));
    }

    @Test
    public void listsCouponsWithoutStampCards() {
        insert(Config.ALL_COUPONS_URI, "couponId", "1", "title", "Korting", "isActive", "1", "redeemMethod", "coupon",
                "endDateTime", "" + TOMORROW, "modifiedDateTime", "1");
        // The two coupons differ only in redeemMethod, so a count of 1 shows that the stampcard
        // row is left out.
        insert(Config.ALL_COUPONS_URI, "couponId", "2", "title", "Spaarkaart", "isActive", "1", "redeemMethod", "stampcard",
                "endDateTime", "" + TOMORROW, "modifiedDateTime", "1");
        MainActivity_ activity = start(null);
        clickDrawer(activity, R.id.drawer_all_coupons);
        assertEquals(1, fragmentList(activity).getAdapter().getCount());
    }

    @Test
    public void listsOffersNotBoundToACard() {
        insert(Config.ALL_ADS_URI, "id", "1", "title", "Aanbieding", "showAtCardOnly", "0", "adViewType", "1");
        // Only showAtCardOnly differs, so the card-bound offer must be the one missing from the
        // count of 1.
        insert(Config.ALL_ADS_URI, "id", "2", "title", "Alleen bij kaart", "showAtCardOnly", "1", "adViewType", "1");
        MainActivity_ activity = start(null);
        clickDrawer(activity, R.id.drawer_all_ads);
        assertEquals(1, fragmentList(activity).getAdapter().getCount());
    }

    /**
     * Issues 23, 27 and 30: offers rows dragged down and back up each show, and on a tap of the row or its picture open,
     * the ad of their own row, also where the first picture has no text and where the row showed the last ad before;
     * that ad, without pictures, shows its row and opens nothing. The offers list has no search.
     */
    @Test
    public void draggedOffersRowsShowAndOpenTheirOwnAd() {
        // Seven ads get priorities 1 to 7. Ads 1 to 6 each get one image with its own link, and
        // the even ones have an empty description. Ad 7 gets no image.
        for (int ad = 1; ad <= 7; ad++) {
            insert(Config.ALL_ADS_URI, "id", "" + ad, "title", "Aanbieding " + ad, "priority", "" + ad, "showAtCardOnly", "0");
            if (ad < 7) {
                insert(Config.ALL_ADIMAGES_URI, "adId", "" + ad, "link", "http://example.com/" + ad, "description", ad % 2 == 0 ? "" : "Tekst " + ad);
            }
        }
        MainActivity_ activity = start(null);
        clickDrawer(activity, R.id.drawer_all_ads);
        assertFalse(((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.menu_search).isVisible());
        ListView list = fragmentList(activity);
        // Each drag covers four fifths of the list's height: six drags one way and then six back,
        // so rows are reused in both directions.
        int d = list.getHeight() * 4 / 5;
        int last = 0;
        for (int drag = 0; drag < 12; drag++) {
            Touch.drag(list, drag < 6 ? -d : d);
            // Rows are read only after scrolling and layout have settled, or stale children would
            // be checked.
            await(() -> settled(activity));
            for (int i = 0; i < list.getChildCount(); i++) {
                // Rows are in priority order, so position plus 1 is the ad number. For example,
                // first visible 3 and child 1 give ad 5.
                int ad = list.getFirstVisiblePosition() + i + 1;
                last = Math.max(last, ad);
                assertEquals("Aanbieding " + ad, ((TextView) list.getChildAt(i).findViewById(R.id.tv_title3)).getText().toString());
                list.getChildAt(i).performClick();
                Intent opened = shadowOf(activity).getNextStartedActivity();
                // A row tap opens its image link for ads 1 to 6. For ad 7 nothing starts, so
                // opened is null and the expected value is null.
                assertEquals(ad < 7 ? "http://example.com/" + ad : null, opened == null ? null : opened.getDataString());
                ViewPager pager = list.getChildAt(i).findViewById(R.id.viewpager);
                // The pager holds one page per image: 1 for ads with an image and 0 for ad 7.
                assertEquals(ad < 7 ? 1 : 0, pager.getChildCount());
                if (ad < 7) {
                    pager.getChildAt(0).findViewById(R.id.iv_adimage).performClick();
                    assertEquals("http://example.com/" + ad, shadowOf(activity).getNextStartedActivity().getDataString());
                }
            }
        }
        // The highest ad seen must be 7, proving that the drags reached the image-less last row.
        assertEquals(7, last);
    }

    @Test
    public void helpListOpensAPage() {
        insert(Config.HELP_URI, "id", "4", "title", "Kaart toevoegen", "isActive", "1");
        MainActivity_ activity = start(null);
        clickDrawer(activity, R.id.drawer_help);
        // The help row both starts the service's "help" action and shows the page list in a
        // dialog.
        assertTrue(startedServiceActions(activity).contains("help"));

        ListView pages = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(1, pages.getAdapter().getCount());
        // Tapping the built row should start the detail page, whose url carries the row's id 4.
        pages.getAdapter().getView(0, null, pages).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpDetailActivity_.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("url").endsWith("?id=4"));
    }

    @Test
    public void instructionsPageOnward() {
        MainActivity_ activity = start(null);
        clickDrawer(activity, R.id.drawer_instructions);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(InstructionActivity_.class.getName(), intent.getComponent().getClassName());

        InstructionActivity instructions = Robolectric.buildActivity(InstructionActivity_.class, intent).setup().get();
        instructions.findViewById(R.id.bt_next).performClick();
        // The pager's move to page 1 is not seen at once after the click, so it is awaited.
        await(() -> ((ViewPager) instructions.findViewById(R.id.pager)).getCurrentItem() == 1);
    }

    /** An app older than the server's current version shows the update dialog on "Kaart toevoegen". */
    @Test
    public void outdatedAppShowsTheUpdateDialogOnAddCard() {
        // The server reports version 999 for android, above the app's own, so the start's version
        // check sets versionNotUpToDate.
        server.appVersion.put("android", "999");
        MainActivity_ activity = start(null);
        await(() -> new Prefs_(app).versionNotUpToDate().get());

        View add = activity.findViewById(R.id.add_button);
        assertTrue(add.isShown());
        add.performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.update_message_action), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** A device disconnected via the website loses its account and cards at start, and is told why. */
    @Test
    public void disconnectedViaTheWebsiteAtStart() {
        // The device registers and connects the demo account, stores it as connected with one
        // card, then has the server unregister it, so the next start finds it disconnected.
        ApiClient_ api = new ApiClient_(app);
        api.registerDevice(new RegisterRequest("test-device", 1));
        String account = api.connectAccount(new AccountConnectRequest("test-device", "demo@example.com", PasNL.md5("demo1234"))).accountId;
        new Prefs_(app).edit().email().put("demo@example.com").accountid().put(account).firstStartup().put(false).showInstructions().put(false).apply();
        insertCard(1, "Albert", 0, 0);
        api.unregisterAccount(new AccountUnregisterRequest("test-device", account));

        // Only created, as under a first-run screen: Robolectric can't hand the resumed lists' receivers the two
        // ordered broadcasts a card's removal sends at once.
        ActivityController<MainActivity_> main = Robolectric.buildActivity(MainActivity_.class).create();
        // The server check runs after create, so the dialog is awaited rather than read at once.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.account_msg_disconnectedviaweb), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(PasNL.getPasNL().accountIsConnected());
        // The screen is taken to visible only after the account and cards are dropped, so the list
        // shows the emptied table.
        main.start().resume().visible();
        await(() -> settled(main.get()));
        assertEquals(0, cardList(main.get(), AllCardsListFragment.class).getAdapter().getCount());
    }

    /** The launcher asks for location and notifications; once location is granted, locating starts. */
    @Test
    public void asksForLocationAndLocatesOnceGranted() {
        ActivityController<MainActivity_> main = launch(null);
        MainActivity_ activity = main.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(
                Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)));
        // Before the grant, no locate action may have been sent to the service.
        assertFalse(startedServiceActions(activity).contains(LocationService.ACTION_LOCATE));

        // Granted in the system's dialog, which pauses the screen and resumes it as it closes.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Pause and resume replay the system dialog closing; the resume sees the granted
        // permission and starts locating.
        main.pause().resume();
        assertTrue(startedServiceActions(activity).contains(LocationService.ACTION_LOCATE));
    }

    // --- helpers

    private MainActivity_ start(Intent intent) {
        return launch(intent).get();
    }

    private ActivityController<MainActivity_> launch(Intent intent) {
        // A device creates the content provider before the first screen; Robolectric on first use.
        app.getContentResolver().query(Config.USER_CARDS_URI, null, null, null, null).close();
        // Only a missing intent sets these preferences; a given intent keeps whatever first-run
        // state the test left.
        if (intent == null) {
            // Past the first-run screens, so only the launcher's own screen is started.
            new Prefs_(app).edit().firstStartup().put(false).showInstructions().put(false)
                    .skipNotification().put(true).apply();
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        ActivityController<MainActivity_> main = Robolectric.buildActivity(MainActivity_.class, intent).setup();
        // The returned controller's screen has finished its startup work, so callers can read
        // views and queues at once.
        await(() -> settled(main.get()));
        return main;
    }

    private static List<String> startedServiceActions(MainActivity_ activity) {
        List<String> actions = new ArrayList<>();
        // Drains the started-service queue, so a later call returns only services started since
        // this one.
        for (Intent i = shadowOf(activity).getNextStartedService(); i != null; i = shadowOf(activity).getNextStartedService()) {
            actions.add(i.getAction());
        }
        return actions;
    }

    /**
     * Arguments are key, value pairs, so the count must be even; an odd count fails at
     * keysAndValues[i + 1].
     */
    private void insert(Uri uri, String... keysAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        app.getContentResolver().insert(uri, values);
    }

    private void insertCard(int categoryId, String name, int fav, long lastUsed) {
        // The membership equals the name and the barcode is "12345" plus the category, so each
        // card is distinct by category; all are active and not dirty.
        insert(Config.USER_CARDS_URI, "categoryId", "" + categoryId, "categoryName", name, "membership", name,
                "barcode", "12345" + categoryId, "isFav", "" + fav, "isActive", "1", "isDirty", "0",
                "last_used", "" + lastUsed);
    }

    private static ListView cardList(MainActivity_ activity, Class<? extends Fragment> tab) {
        Fragment main = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        for (Fragment fragment : main.getChildFragmentManager().getFragments()) {
            // Matches the tab's class or a class directly extending it, and returns the first such
            // fragment's list.
            if (fragment.getClass().getSuperclass() == tab || fragment.getClass() == tab) {
                return fragment.getView().findViewById(R.id.lv_list_all);
            }
        }
        throw new AssertionError("no tab " + tab.getSimpleName());
    }

    private static ListView fragmentList(MainActivity_ activity) {
        // Drawer pages put their list fragment straight in the container, unlike the cards page
        // with its child tabs.
        View view = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        return view.findViewById(R.id.lv_list_all);
    }

    private static String column(ListView list, int position, String name) {
        // The adapter's items are cursors moved to the row, so the column is read by name.
        Cursor cursor = (Cursor) list.getAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex(name));
    }

    private static int drawerPosition(MainActivity_ activity, int id) {
        // Returns the first drawer position whose item id equals the given view id, or -1 when
        // none matches.
        for (int i = 0; i < activity.mDrawerAdapter.getCount(); i++) {
            if (activity.mDrawerAdapter.getItemId(i) == id) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the drawer's row with the id and waits until the screen has settled. */
    static void clickDrawer(MainActivity_ activity, int id) {
        int position = drawerPosition(activity, id);
        if (position < 0) {
            fail("no drawer row " + id);
        }
        // The click goes through the list's item handler with no row view, passing the id as the
        // row id.
        activity.mDrawerList.performItemClick(null, position, id);
        await(() -> settled(activity));
    }
}
