/*
 * Robolectric tests that drive the card screens against a StubServer that each test starts fresh,
 * checking what the screens show, what the local database holds and what the server lists for the
 * device. The setup signs the device into an account and has the card service fetch its cards.
 * Each test then builds the next screen from the intent captured from the screen before it,
 * handing back results by hand where a screen was started for a result. Background work is awaited
 * before each assertion. The run and serve helpers share one card service controller, which the
 * empty run in setup creates, so serve can only be used after setup.
 */
package com.dalmevik.pasnl.activities;

import static com.dalmevik.pasnl.Await.awaitInAppTime;
import static com.dalmevik.pasnl.Await.settled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.dalmevik.pasnl.Await;
import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.Touch;
import com.dalmevik.pasnl.api.AccountConnectRequest;
import com.dalmevik.pasnl.api.AddPunchcodeRequest;
import com.dalmevik.pasnl.api.ApiClient_;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.CreateCardRequest;
import com.dalmevik.pasnl.db.CupboardSQLiteOpenHelper;
import com.dalmevik.pasnl.scanner.Barcode;
import com.dalmevik.pasnl.services.CardService;
import com.dalmevik.pasnl.services.CardService_;
import com.pixplicity.kandinsky.Kandinsky;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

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
 * A card's screens, on the cards of the stand-in server's demo account as the app fetched them (Bakkerij
 * Bol 101, a loyalty card with 120 points; Koffie Kan 102, a stamp card with 3 of 10 stamps).
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35)
public class CardScreensTest {

    /**
     * The ANDROID_ID the setup writes and the device id every direct API request sends, so the
     * cards the server binds to it are the ones the app fetches.
     */
    private static final String DEVICE = "test-device";

    /**
     * JUnit builds a new test instance for each test method, so these fields start over for every
     * test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Talks to the server directly, without going through any screen, both to prepare server state
     * and to read back what the server holds after a screen acted.
     */
    private final ApiClient_ api = new ApiClient_(app);
    /**
     * Started again in every setup and stopped in stopServer; one test also stops it early to
     * simulate a server that can't be reached.
     */
    private StubServer server;
    /**
     * Null until the first run call, which replaces it with the controller Await.cardService
     * returns; serve starts commands on it, so it must already exist.
     */
    private ServiceController<CardService_> service;

    /**
     * The order matters: the server address and ANDROID_ID are set before the service starts, and
     * the account id is in the preferences before FETCH_USER_CARDS runs.
     */
    @Before
    public void signedInWithTheDemoCards() throws Exception {
        // The image loader is an app-wide singleton; a fresh app gets a fresh one.
        java.lang.reflect.Field loader = Kandinsky.class.getDeclaredField("sInstance");
        // The field is private and static, so access must be opened first, and the null target in
        // set stands for no instance.
        loader.setAccessible(true);
        loader.set(null, null);
        // A new server per test, so cards created, stamped or deleted in one test don't leak into
        // the next.
        server = new StubServer();
        // The address start returns goes into the pasnl.server property, which stopServer clears
        // again.
        System.setProperty("pasnl.server", server.start(0));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        // Only creates the card service controller, with no actions yet.
        run();
        // Connects the device to the demo account with the MD5 of the password from PasNL.md5 and
        // keeps the returned account id in the preferences.
        new Prefs_(app).accountid().put(api.connectAccount(new AccountConnectRequest(DEVICE, "demo@example.com", PasNL.md5("demo1234"))).accountId);
        // Leaves the account's cards, 101 and 102, in the local database before every test.
        run(CardService.BOOTSTRAP_CACHE, CardService.FETCH_USER_CARDS);
    }

    @After
    public void stopServer() {
        // scanPunchCode sets this static camera picture; clearing it stops a QR code from one test
        // from reaching the next.
        ProcessCameraProvider.scene = null;
        server.stop();
        System.clearProperty("pasnl.server");
    }

    /** The card shows its template from the server, its barcode, its balance and no status. */
    @Test
    public void opensACard() {
        // open returns only once the screen has settled.
        CardActivity_ activity = open(card(101));
        // The template from the server replaces the placeholder at the card's size.
        ImageView template = activity.findViewById(R.id.iv_card);
        TextView barcode = activity.findViewById(R.id.tv_barcode);
        // The template's intrinsic width equals the card width from Config only after the server's
        // image has replaced the placeholder, and the barcode text fills in at about the same
        // time.
        awaitInAppTime(() -> template.getDrawable().getIntrinsicWidth() == Config.getCardDimension(activity).x && barcode.length() > 0);
        assertEquals("Bakkerij Bol", activity.getTitle().toString());
        // Spaces are stripped, so how the shown number is grouped doesn't affect the check.
        assertEquals("2101000000019", barcode.getText().toString().replace(" ", ""));
        assertNotNull(((ImageView) activity.findViewById(R.id.bv_barcode)).getDrawable());
        // A card without a status hides the status line entirely rather than leaving it empty.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_status).getVisibility());
        // The loyalty button shows the 120-point balance in its count child.
        assertEquals("(120 punten)", text(activity, R.id.bt_loyalty, R.id.tv_button_count));
        View loyalty = activity.findViewById(R.id.bt_loyalty);
        // Checks the layout: the count's top edge sits at or below the icon's bottom edge, so the
        // two don't overlap.
        assertTrue(loyalty.findViewById(R.id.tv_button_count).getTop() >= loyalty.findViewById(R.id.iv_button).getBottom());
        // A loyalty card has no stamp scanning.
        assertEquals(View.GONE, activity.findViewById(R.id.bt_scan_stamp).getVisibility());

        // getNextStartedActivity consumes the intent it returns, so the second check sees only the
        // coupon screen's intent.
        activity.findViewById(R.id.bt_loyalty).performClick();
        assertEquals(CardBalanceActivity_.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.bt_coupons).performClick();
        assertEquals(CouponListActivity_.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Of four ads below a card, dragging up the card screen brings the fourth onto it. */
    @Test
    public void draggingReachesTheLastAdBelowACard() {
        // Inserts ads 1 to 4 in category 101, all marked to show below the card, with priorities 1
        // to 4, each with an image row carrying its text.
        for (int ad = 1; ad <= 4; ad++) {
            ContentValues values = new ContentValues();
            values.put("id", ad);
            values.put("categoryId", 101);
            values.put("title", "Aanbieding " + ad);
            values.put("priority", ad);
            values.put("showBelowCard", 1);
            app.getContentResolver().insert(Config.ALL_ADS_URI, values);
            // The same ContentValues is reused for the image row, so the ad's columns must be
            // cleared first.
            values.clear();
            values.put("adId", ad);
            values.put("description", "Tekst " + ad);
            app.getContentResolver().insert(Config.ALL_ADIMAGES_URI, values);
        }
        CardActivity_ activity = open(card(101));
        View screen = activity.findViewById(R.id.rsv_card);
        ListView ads = activity.findViewById(R.id.lv_list_all);
        // All four ads reach the list's adapter, even though not all of them fit on screen.
        assertEquals(4, ads.getCount());
        // True only when the list's last laid-out child is ad 4 and getGlobalVisibleRect reports
        // that part of it is on screen.
        BooleanSupplier fourthShown = () -> {
            View last = ads.getChildAt(ads.getChildCount() - 1);
            return ((TextView) last.findViewById(R.id.tv_title3)).getText().toString().equals("Aanbieding 4")
                    && last.getGlobalVisibleRect(new Rect());
        };
        // At most ten upward drags of four fifths of the screen height, waiting for the screen to
        // settle after each. The loop stops as soon as ad 4 is visible.
        for (int i = 0; i < 10 && !fourthShown.getAsBoolean(); i++) {
            Touch.drag(screen, -screen.getHeight() * 4 / 5);
            Await.await(() -> settled(activity));
        }
        assertTrue(fourthShown.getAsBoolean());
    }

    /** A card whose template the catalogue sync cached, opened from the list, shows that template. */
    @Test
    public void opensACardWithItsCachedTemplate() {
        // The catalogue sync writes template files to disk; the next line checks that the file for
        // card 101 exists before the screen is opened.
        run(CardService.FETCH_ALL_CARDS);
        assertTrue(Kandinsky.with(app).getLargeCardTemplatePath(card(101)).exists());
        // Sets the first-start, instructions and notification preferences before the main screen
        // is built.
        new Prefs_(app).edit().firstStartup().put(false).showInstructions().put(false).skipNotification().put(true).apply();
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        Await.await(() -> settled(main));
        ((ListView) main.findViewById(R.id.lv_list_all)).getChildAt(0).performClick();
        // The card screen is built from the exact intent the list item's click started.
        CardActivity_ activity = Robolectric.buildActivity(CardActivity_.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ImageView template = activity.findViewById(R.id.iv_card);
        // Only the card's width is awaited here: the template has to come from the cached file
        // written above.
        awaitInAppTime(() -> template.getDrawable().getIntrinsicWidth() == Config.getCardDimension(activity).x);
        assertEquals("Bakkerij Bol", activity.getTitle().toString());
    }

    /** Card status decides the buttons: a blocked card shows why, hides its barcode and only lets its content open. */
    @Test
    public void aBlockedCardOnlyOpensItsContent() {
        // The status is changed only in the local database; the server still has the card as it
        // was.
        Card card = card(101);
        card.setStatus("blocked");
        card.store(app);
        CardActivity_ activity = open(card);
        assertEquals(app.getString(R.string.card_status_blocked), ((TextView) activity.findViewById(R.id.tv_status)).getText().toString());
        // INVISIBLE rather than GONE, so the barcode keeps its place in the layout while hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bv_barcode).getVisibility());
        assertFalse(activity.findViewById(R.id.bt_loyalty).isEnabled());
        assertFalse(activity.findViewById(R.id.bt_transactions).isEnabled());
        assertTrue(activity.findViewById(R.id.bt_coupons).isEnabled());
        assertTrue(activity.findViewById(R.id.bt_messages).isEnabled());
    }

    /**
     * The edit form sends the new values to the server; the form of a card the wizard added without an account,
     * with empty entries for the fields it wasn't given, saves too; a deleted card can't be edited.
     */
    @Test
    public void editsACard() {
        // Edits a server card first, then a card added with no account, then a deleted card.
        CardActivity_ activity = open(card(101));
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        // The edit screen starts asynchronously, so its intent is awaited before it is taken.
        Await.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(WizardEditActivity_.class.getName(), edit.getComponent().getClassName());

        WizardEditActivity_ form = Robolectric.buildActivity(WizardEditActivity_.class, edit).setup().get();
        // Form fields are found by their tag, which is the field's name.
        ViewGroup fields = form.findViewById(R.id.vg_form);
        ((TextView) fields.findViewWithTag("firstname")).setText("Anna");
        ((TextView) fields.findViewWithTag("label")).setText("Brood");
        save(form);
        // The saved label and first name are read back from the server, not from the screen.
        Card stored = serverCard(101);
        assertEquals("Brood", stored.getLabel());
        assertEquals("Anna", stored.getFieldValue("firstname"));

        // With no account id, the card created next exists only on the device.
        new Prefs_(app).accountid().remove();
        // Builds card 106 from wizard-style extras: its category id, name, barcode and barcode
        // type.
        Card added = Card.create(app, new Intent().putExtra("id", 106L).putExtra("name", "Tuincentrum Groen")
                .putExtra(Card.EXTRA_BARCODE, "TG123456").putExtra(Card.EXTRA_BARCODE_TYPE, "code128"), null, false);
        added.getMergedFields(app);
        added.store(app);
        // Opens the local card just stored under category 106.
        CardActivity_ local = open(card(106));
        shadowOf(local).clickMenuItem(R.id.action_edit);
        Await.await(() -> shadowOf(local).peekNextStartedActivity() != null);
        form = Robolectric.buildActivity(WizardEditActivity_.class, shadowOf(local).getNextStartedActivity()).setup().get();
        ((TextView) form.findViewById(R.id.vg_form).findViewWithTag("email")).setText("tuin@example.com");
        // For the card with no account, the only check is that the form saves and closes.
        save(form);

        // The deleted flag is set only in the local database, and edit is refused on that alone.
        Card deleted = card(101);
        deleted.setDeleted(true);
        deleted.store(app);
        CardActivity_ again = open(deleted);
        shadowOf(again).clickMenuItem(R.id.action_edit);
        // The refusal arrives as a toast. No edit screen is started, which the last assertion
        // checks.
        Await.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.error_cant_edit), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /** A card is deleted from its own menu (also on the server) and from the list's long-press. */
    @Test
    public void deletesACard() {
        // Deletes the stamp card from its own menu, then confirms the dialog.
        CardActivity_ activity = open(card(102));
        shadowOf(activity).clickMenuItem(R.id.action_remove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen closes once the deletion is done, and only then are both the database and the
        // server checked.
        awaitInAppTime(activity::isFinishing);
        assertNull(card(102));
        assertNull(serverCard(102));

        // The same preference flags as in opensACardWithItsCachedTemplate, set before the main
        // screen is built.
        new Prefs_(app).edit().firstStartup().put(false).showInstructions().put(false).skipNotification().put(true).apply();
        ActivityController<MainActivity_> main = Robolectric.buildActivity(MainActivity_.class).setup();
        Await.await(() -> settled(main.get()));
        ListView list = main.get().findViewById(R.id.lv_list_all);
        // A long press on the list's first row opens the popup menu, whose item listener is called
        // directly with the remove item.
        list.getChildAt(0).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_remove));
        // Robolectric can't hand one receiver several ordered broadcasts at once, as the deletion sends them.
        main.pause();
        // Confirms the deletion dialog that the popup's remove item opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the local row to disappear before asking the server.
        awaitInAppTime(() -> card(101) == null);
        assertNull(serverCard(101));
        // Card.getAllCards still returns two rows after both deletions.
        assertEquals(2, Card.getAllCards(app).getCursor().getCount());
    }

    /** Deleting a card while the server is down: the app says it can't reach the server, and keeps the card. */
    @Test
    public void deletingACardWithTheServerDownShowsTheConnectionDialog() {
        // The screen is fully loaded before the server is stopped, so only the delete request
        // fails.
        CardActivity_ activity = open(card(102));
        server.stop();
        shadowOf(activity).clickMenuItem(R.id.action_remove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the newest dialog shows the not-connected message rather than the
        // confirmation.
        awaitInAppTime(() -> app.getString(R.string.dialog_remove_not_connected)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // The failed delete leaves the local card in place.
        assertNotNull(card(102));
    }

    /** A scanned punch code adds a stamp and opens the stamp card; a code the server doesn't know is refused. */
    @Test
    public void scansAPunchCodeOntoTheStampCard() {
        // Grants CAMERA up front, so the scanner can start without asking for it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CardActivity_ activity = open(card(102));
        // The stamp card shows its 3 stamps on the balance button and has no loyalty button.
        assertEquals("(3 punten)", text(activity, R.id.bt_balance, R.id.tv_button_count));
        assertEquals(View.GONE, activity.findViewById(R.id.bt_loyalty).getVisibility());

        // The server doesn't know this code, and the app shows the server's refusal as a dialog.
        scanPunchCode(activity, "SOMECARD=9999");
        awaitInAppTime(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Ongeldige stempelcode", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // A card that has no created date yet takes the one the server answers with.
        try (CupboardSQLiteOpenHelper helper = new CupboardSQLiteOpenHelper(app)) {
            // Clears card 102's created date so the next scan has to fill it in from the server's
            // answer; try-with-resources closes the helper afterwards.
            helper.getWritableDatabase().execSQL("UPDATE Card SET createdDatetime = NULL WHERE categoryId = 102");
        }
        // A link-style QR code whose code parameter the server accepts.
        scanPunchCode(activity, "https://koffiekan.example/stempel?code=1234");
        awaitInAppTime(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The reply to the accepted stamp gave the card a created date.
        assertNotNull(card(102).getCreatedDateTime());
        Intent balance = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardBalanceActivity_.class.getName(), balance.getComponent().getClassName());
        // The balance screen opened by the scan shows a grid of 10 stamp places.
        GridView stamps = Robolectric.buildActivity(CardBalanceActivity_.class, balance).setup().get().findViewById(R.id.punch_table);
        assertEquals(10, stamps.getAdapter().getCount());
        // 3 stamps plus the scanned one make 4, so places 0 to 3 are filled (true) and place 4 is
        // still empty (false).
        assertEquals(true, stamps.getAdapter().getItem(3));
        assertEquals(false, stamps.getAdapter().getItem(4));
    }

    /** The transactions screen fetches the card's transactions. */
    @Test
    public void showsTheTransactions() {
        // With a token from an earlier visit, so each of the screen's fetches answers on its own.
        card(101).refreshApiToken(api);
        // Requesting the token above before opening means the transactions fetch doesn't have to
        // wait for a token fetch first.
        CardActivity_ activity = open(card(101));
        activity.findViewById(R.id.bt_transactions).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardTransactionsActivity_.class.getName(), intent.getComponent().getClassName());
        // Forgets services started so far, so serve hands over only what the transactions screen
        // starts.
        shadowOf(app).clearStartedServices();
        ListView transactions = Robolectric.buildActivity(CardTransactionsActivity_.class, intent).setup().get().findViewById(R.id.lv_transactions);
        serve();
        // The card has one transaction on the server.
        awaitInAppTime(() -> transactions.getAdapter().getCount() == 1);
    }

    /** A card whose provider wants a login opens its login page, and with the new token shows its balance. */
    @Test
    public void logsInAtTheProvidersPage() throws Exception {
        // Creates card 103 on the server for this device with the number SPRINT-42, then fetches
        // it, so the app sees the provider's login requirement.
        assertTrue(api.createCard(new CreateCardRequest(DEVICE, 103, true, "SPRINT-42", null, null)).success);
        run(CardService.FETCH_USER_CARDS);
        CardActivity_ card = open(card(103));
        card.findViewById(R.id.bt_loyalty).performClick();
        ActivityController<CardBalanceActivity_> balance = Robolectric.buildActivity(CardBalanceActivity_.class, shadowOf(card).getNextStartedActivity()).setup();
        // Clears the started services, so serve runs only the refresh the menu item starts.
        shadowOf(app).clearStartedServices();
        shadowOf(balance.get()).clickMenuItem(R.id.action_refresh);
        serve();
        // The refresh fails for lack of a token and starts the login page for a result.
        awaitInAppTime(() -> shadowOf(balance.get()).peekNextStartedActivityForResult() != null);
        Intent login = shadowOf(balance.get()).getNextStartedActivityForResult().intent;
        TokenLoginActivity_ page = Robolectric.buildActivity(TokenLoginActivity_.class, login).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.wv_login)).getLastLoadedUrl();
        // The web view loads exactly the token URL passed in the intent.
        assertEquals(login.getStringExtra(TokenLoginActivity.GET_TOKEN_URL), url);

        // Sends the login form to the page directly, as its web view would; the page closes only
        // after the server has had it.
        post(url, "username=sprinter&password=renner");
        // Runs up to ten seconds of the main looper's scheduled work, so the page's timed work can
        // see the login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        awaitInAppTime(page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // Hands the page's OK result back to the balance screen by hand; the following serve then
        // runs the fetch that uses the new token.
        shadowOf(balance.get()).receiveResult(login, Activity.RESULT_OK, null);
        serve();
        TextView amount = balance.get().findViewById(R.id.tv_balance);
        // The balance shows as €0.00 once the fetch with the new token is done.
        awaitInAppTime(() -> "\u20AC0.00".equals(amount.getText().toString()));
    }

    /** A partial card's profile is finished with the fields the server asks for; a bad e-mail address is refused. */
    @Test
    public void finishesAPartialCardsProfile() {
        // Card 106 comes back from the server as partial, which the next line checks.
        Card card = add106();
        assertTrue(card.isPartial());
        // Opens the balance screen directly by the card's local id.
        CardBalanceActivity_ balance = Robolectric.buildActivity(CardBalanceActivity_.class,
                new Intent(app, CardBalanceActivity_.class).putExtra("_idCard", card.getId())).setup().get();
        balance.findViewById(R.id.bt_finish_profile).performClick();
        awaitInAppTime(() -> shadowOf(balance).peekNextStartedActivityForResult() != null);
        ProfileFinishActivity_ form = Robolectric.buildActivity(ProfileFinishActivity_.class,
                shadowOf(balance).getNextStartedActivityForResult().intent).setup().get();
        ViewGroup fields = form.findViewById(R.id.vg_form);
        ((TextView) fields.findViewWithTag("firstname")).setText("Gerda");
        ((TextView) fields.findViewWithTag("email")).setText("gerda");
        ((CheckBox) form.findViewById(R.id.cb_terms)).setChecked(true);
        // Terms are ticked and a first name is given, so only the e-mail address is wrong.
        form.findViewById(R.id.bt_save).performClick();
        Await.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.account_email_invalid), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        ((TextView) fields.findViewWithTag("email")).setText("gerda@example.com");
        form.findViewById(R.id.bt_save).performClick();
        awaitInAppTime(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertFalse(card(106).isPartial());
    }

    /** A full stamp card is chosen and redeemed on the server; nothing chosen is refused. */
    @Test
    public void redeemsAFullStampCard() {
        Card card = add106();
        // Needs the card's token first, because each punch code request sends it.
        card.refreshApiToken(api);
        for (int i = 0; i < 6; i++) {
            // Six stamps go on the server through the API, bypassing the scanner.
            api.addPunchcode(new AddPunchcodeRequest(DEVICE, 106, card.getToken(app), "TG100001", "2468"));
        }
        // Fetches the cards again, so the app sees the six stamps.
        run(CardService.FETCH_USER_CARDS);
        CardActivity_ activity = open(card(106));
        // 6 stamps on cards of 5: one full card, and 1 stamp on the next.
        assertEquals("(1)", text(activity, R.id.bt_full_stamp_cards, R.id.tv_button_count));
        // The leftover stamp shows as the button's info text.
        assertEquals("1 " + app.getString(R.string.card_balance_point), text(activity, R.id.bt_full_stamp_cards, R.id.tv_button_info));
        activity.findViewById(R.id.bt_full_stamp_cards).performClick();
        CardBalanceActivity_ balance = Robolectric.buildActivity(CardBalanceActivity_.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // Opens the stamp card chooser for a result, and the chooser is built from that intent.
        balance.findViewById(R.id.bt_full_stamp_cards).performClick();
        CardSelectStampCardsActivity_ choose = Robolectric.buildActivity(CardSelectStampCardsActivity_.class,
                shadowOf(balance).getNextStartedActivityForResult().intent).setup().get();
        Await.await(() -> settled(choose));
        // Activating with no card chosen is refused with a dialog.
        choose.findViewById(R.id.bt_coupon_activate).performClick();
        Await.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.stamp_cards_none_selected), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        GridView grid = choose.findViewById(R.id.gv_all_items);
        // getView builds a new view for item 0, and its click selects that full card.
        grid.getAdapter().getView(0, null, grid).performClick();
        Await.await(() -> settled(choose));
        choose.findViewById(R.id.bt_coupon_activate).performClick();
        Intent redeem = shadowOf(choose).getNextStartedActivityForResult().intent;
        // One full card of 5 stamps is passed on as 5 stamps to redeem.
        assertEquals(5, redeem.getIntExtra(CardRedeemStampCardsActivity.AMOUNT_OF_STAMPS, 0));
        ActivityController<CardRedeemStampCardsActivity_> screen = Robolectric.buildActivity(CardRedeemStampCardsActivity_.class, redeem).setup();
        Await.await(() -> settled(screen.get()));
        View slider = screen.get().findViewById(R.id.coupon_slider_view);
        // The slider must be on screen before it is slid.
        assertTrue(slider.isShown());
        Touch.slide(slider);
        // 6 stamps minus the 5 redeemed leave a total balance of 1 on the server.
        awaitInAppTime(() -> serverCard(106).getTotalBalanceAsInteger() == 1);
        // The countdown shows below the slider's own text.
        assertTrue(screen.get().findViewById(R.id.tv_coupon_timer).isShown());
        // Checks the layout: the activated block's top edge sits at or below the inactive block's
        // bottom edge.
        assertTrue(screen.get().findViewById(R.id.ll_activated).getTop() >= screen.get().findViewById(R.id.ll_inactive).getBottom());
        // Turned after the slide, the screen keeps the countdown of its one coupon.
        screen.recreate();
        Await.await(() -> settled(screen.get()));
        assertTrue(screen.get().findViewById(R.id.tv_coupon_timer).isShown());
        // After recreating the screen, still exactly one stamp card coupon is stored, not a second
        // one.
        try (Cursor coupons = app.getContentResolver().query(Config.ALL_COUPONS_URI, null, "redeemMethod=?", new String[]{"stampcard"}, null)) {
            assertEquals(1, coupons.getCount());
        }
        // Ends the redeem screen's lifecycle explicitly.
        screen.pause().stop().destroy();
    }

    // helpers

    private CardActivity_ open(Card card) {
        // The screen needs both the card's local id and its category id.
        Intent intent = new Intent(app, CardActivity_.class).putExtra("_idCard", card.getId()).putExtra("category_id", card.getCategoryId());
        CardActivity_ activity = Robolectric.buildActivity(CardActivity_.class, intent).setup().get();
        // Waits until background work and layout have settled, so callers can read views at once.
        Await.await(() -> settled(activity));
        return activity;
    }

    /** Presses the form's save button, which must be shown, and waits until the form closes. */
    private static void save(Activity form) {
        // Asserts that the save button is shown before clicking it.
        View save = form.findViewById(R.id.bt_save);
        assertTrue(save.isShown());
        save.performClick();
        // The form closes only after saving is done, so callers can read the result right after.
        awaitInAppTime(form::isFinishing);
    }

    /** Points the stand-in camera at a QR code, scans it from the card screen and hands the scanner's result back. */
    private static void scanPunchCode(CardActivity_ activity, String code) {
        // The QR code is drawn as a 600 by 600 bitmap and set as ProcessCameraProvider.scene, the
        // picture the scanner reads.
        ProcessCameraProvider.scene = new Barcode(code, "qrcode", null).generateBitmap(600, 600);
        activity.findViewById(R.id.bt_scan_stamp).performClick();
        awaitInAppTime(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ScanActivity_ scanner = Robolectric.buildActivity(ScanActivity_.class, intent).setup().get();
        awaitInAppTime(scanner::isFinishing);
        // Passes the scanner's result code and intent back to the card screen as the result of the
        // scan it started.
        shadowOf(activity).receiveResult(intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /** Adds a Tuincentrum Groen card (106: a partial full-stamp card of 5 stamps) to the account and fetches it. */
    private Card add106() {
        // Creates card 106 on the server for this device with the number TG100001, then fetches it
        // into the app.
        assertTrue(api.createCard(new CreateCardRequest(null, DEVICE, 106, true, null, "TG100001")).success);
        run(CardService.FETCH_USER_CARDS);
        return card(106);
    }

    /** Sends a form to a page, as its web view would. */
    private static void post(String url, String form) throws Exception {
        // A plain HTTP POST with a URL-encoded body, outside the app.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // Anything other than HTTP 200 fails the test.
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    /** The card as the server now lists it for this device, or null. */
    private Card serverCard(int categoryId) {
        // Asks the server afresh on every call and returns the first card with the category id, or
        // null when the server lists none.
        for (Card card : api.fetchUserCards(DEVICE).rowset) {
            if (card.getCategoryId() == categoryId) {
                return card;
            }
        }
        return null;
    }

    /** Hands the services the app started to the card service and runs them. */
    private void serve() {
        // Repeats until no started service intent is left. Each intent is delivered as a command
        // with flags 0 and start id 1, and run then waits for the service to finish before the
        // next intent.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            service.withIntent(intent).startCommand(0, 1);
            run();
        }
    }

    /**
     * Looks up the child inside the given button, so buttons sharing the same child ids can't be
     * mixed up.
     */
    private static String text(Activity activity, int button, int child) {
        return ((TextView) activity.findViewById(button).findViewById(child)).getText().toString();
    }

    /** Starts the card service (once) with the actions and waits until its thread has done them. */
    private void run(String... actions) {
        // Each action string becomes an Intent with that action, and the returned controller
        // replaces the field.
        service = Await.cardService(service, Stream.of(actions).map(Intent::new).toArray(Intent[]::new));
    }


    /**
     * Returns the local card for the category, or null when none is stored, as the deletion tests
     * check.
     */
    private Card card(int categoryId) {
        return Card.getCardsByCategoryId(app, categoryId).get();
    }
}
