/*
 * Runs the account screens under Robolectric against a StubServer started for each test, whose
 * address the app reads from the pasnl.server property, on a device with a fixed Android id. Each
 * test starts screens from intents, types and clicks, then idles the main looper or polls with
 * Await.await until background work has started the next screen, shown a dialog or finished the
 * screen. Results are read from prefs, from SecurePrefs "credits" keyed by e-mail, from the
 * user-cards content provider, from the server through ApiClient_ and from the mails the server
 * records. connectDemo prepares a connected account without going through the UI.
 */
package com.dalmevik.pasnl.activities;

import static com.dalmevik.pasnl.Await.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.SecurePrefs;
import com.dalmevik.pasnl.Validator;
import com.dalmevik.pasnl.api.AccountConnectRequest;
import com.dalmevik.pasnl.api.AccountUnregisterRequest;
import com.dalmevik.pasnl.api.ApiClient_;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.Field;
import com.dalmevik.pasnl.api.RegisterRequest;
import com.dalmevik.pasnl.services.CardService_;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StubServer;

/**
 * The account jobs, each on its own screen as the app starts it, typed into and clicked, against the stand-in
 * server. Its demo account (demo@example.com / demo1234) holds three cards and one own card.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35)
public class AccountJobsTest {

    /**
     * DEMO is known to the server with account id 1001, as later asserts show; NEW is unknown to
     * it, so creating it succeeds.
     */
    private static final String DEVICE = "test-device", DEMO = "demo@example.com", NEW = "nieuw@example.com";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Prefs_ prefs = new Prefs_(app);
    /**
     * Talks to the same server as the screens, to set up or inspect server state directly.
     */
    private final ApiClient_ api = new ApiClient_(app);
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        // start returns the address the app's clients then use through this property.
        System.setProperty("pasnl.server", server.start(0));
        // The device id under which the screens register and connect; API calls made for this
        // device use DEVICE too.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        // The count itself is discarded; only the provider's creation matters.
        count("1"); // the system creates the app's content provider before the app runs
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so no later test reaches a stopped server.
        System.clearProperty("pasnl.server");
    }

    /** After the first-run screens the launcher prompts for an account; create, connect or skip for good. */
    @Test
    public void accountPromptLeadsToCreateOrConnectOrIsSkipped() {
        // With both first-run flags off, the launcher's next step is the account prompt.
        prefs.edit().firstStartup().put(false).showInstructions().put(false).apply();
        assertEquals(AccountNotificationActivity_.class.getName(), started(launch()));

        AccountNotificationActivity_ prompt = start(new Intent(app, AccountNotificationActivity_.class));
        click(prompt, R.id.bt_create_account);
        // getNextStartedActivity consumes the intent, so it is kept here to be returned as the
        // create screen's result below.
        Intent create = shadowOf(prompt).getNextStartedActivity();
        assertEquals(AccountCreateActivity_.class.getName(), create.getComponent().getClassName());
        click(prompt, R.id.bt_connect_account);
        assertEquals(AccountConnectActivity_.class.getName(), started(prompt));
        // An OK result from the create screen is what finishes the prompt.
        shadowOf(prompt).receiveResult(create, Activity.RESULT_OK, null);
        assertTrue(prompt.isFinishing());

        AccountNotificationActivity_ again = start(new Intent(app, AccountNotificationActivity_.class));
        ((CheckBox) again.findViewById(R.id.cb_dont_show)).setChecked(true);
        click(again, R.id.bt_skip);
        assertTrue(again.isFinishing());
        // Set only because the don't-show box was ticked; with it set, the launcher starts no
        // screen at all.
        assertTrue(prefs.skippedAccount().get());
        assertNull(started(launch()));
    }

    /** E-mail, password twice and terms create the account; the credentials are kept, the e-mail is to be confirmed. */
    @Test
    public void createsAnAccount() {
        AccountCreateActivity_ create = start(new Intent(app, AccountCreateActivity_.class));
        click(create, R.id.tv_terms);
        assertEquals(TermsAndConditionsActivity_.class.getName(), started(create));

        // The create screen hands over to the activation screen only after the server accepts the
        // account.
        assertEquals(AccountActivateActivity_.class.getName(), createAccount(create, NEW, "geheim1").getComponent().getClassName());
        assertEquals(NEW, prefs.email().get());
        // The kept credential is the MD5 of the password, stored under the new e-mail.
        assertEquals(PasNL.md5("geheim1"), credits(NEW));
        // The server has sent one confirmation mail.
        assertEquals(1, server.mails.size());
    }

    /**
     * Proceeding before the e-mail is confirmed tells so; the confirmation is sent again; once confirmed, the
     * unknown device is registered and the account activated, and the device's cards go to the sync.
     */
    @Test
    public void confirmsTheEmailAndActivatesTheAccount() throws Exception {
        // A card that is on the device before any account exists; the activation hands it to the
        // sync.
        insertCard(101, "2101000000019", 0, null);
        Intent intent = createAccount(start(new Intent(app, AccountCreateActivity_.class)), NEW, "geheim1");
        AccountActivateActivity_ activate = start(intent);

        // The confirmation link has not been opened yet, so the server still reports the e-mail as
        // unconfirmed.
        assertEquals(app.getString(R.string.account_msg_emailnotconfirmed), dialogAfterClick(activate, R.id.bt_proceed));
        assertEquals(app.getString(R.string.account_msg_emailconfirmationsent), dialogAfterClick(activate, R.id.bt_send_activation));
        assertEquals(2, server.mails.size());
        // The recorded mail is a URL; opening the link in the resent mail confirms the address on
        // the server.
        read(server.mails.get(1));

        click(activate, R.id.bt_proceed);
        // Registering and activating run in the background; the sync screen starts only when both
        // are done.
        await(() -> shadowOf(activate).peekNextStartedActivity() != null);
        Intent sync = shadowOf(activate).getNextStartedActivity();
        assertEquals(AccountSynchronizeActivity_.class.getName(), sync.getComponent().getClassName());
        // is_update true makes the sync send the device's cards up.
        assertTrue(sync.getBooleanExtra("is_update", false));
        assertTrue(prefs.isRegistered().get());
        assertTrue(PasNL.getPasNL().accountIsConnected());
    }

    /** An account held by another device is moved to this one on the user's yes, then synchronized. */
    @Test
    public void connectsAnAccountHeldByAnotherDevice() {
        api.registerDevice(new RegisterRequest("other-device", 1));
        assertTrue(api.connectAccount(new AccountConnectRequest("other-device", DEMO, PasNL.md5("demo1234"))).valid);
        // This device is registered but not connected, while other-device holds the demo account.
        api.registerDevice(new RegisterRequest(DEVICE, 1));

        AccountConnectActivity_ connect = start(new Intent(app, AccountConnectActivity_.class));
        type(connect, R.id.et_email, DEMO);
        type(connect, R.id.et_password, "demo1234");
        // The server reports the account as held elsewhere, so the screen asks whether to move it
        // before connecting.
        assertEquals(app.getString(R.string.dialog_bt_update_device_account), dialogAfterClick(connect, R.id.bt_connect_account));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        await(() -> shadowOf(connect).peekNextStartedActivity() != null);
        assertEquals(AccountSynchronizeActivity_.class.getName(), started(connect));
        assertEquals("1001", prefs.accountid().get());
        assertEquals(PasNL.md5("demo1234"), credits(DEMO));
        // The former device now gets the same status as a device disconnected on the website.
        assertEquals("DeviceDisconnectedViaWeb", api.validateAccount("other-device", "1001").validationStatus);
        assertTrue(api.validateAccount(DEVICE, "1001").valid);
    }

    /** The device's catalogue card, own card and its photo go onto the account, then the account's cards are fetched. */
    @Test
    public void synchronizesTheDeviceCardsOntoTheAccount() throws Exception {
        connectDemo();
        File photo = File.createTempFile("own", ".png");
        byte[] bytes = {1, 2, 3, 4};
        Files.write(photo.toPath(), bytes);
        // Category 0 with a logo file is an own card, whose photo bytes must reach the server.
        insertCard(0, "S-1", 0, photo.getPath());
        insertCard(101, "2101000000026", 0, null);
        prefs.backupCompleted().put(false); // as the activation and connect screens leave it

        AccountSynchronizeActivity_ sync = start(new Intent(app, AccountSynchronizeActivity_.class).putExtra("is_update", true));
        // Robolectric only records started services, so the backup command is run by hand in the
        // next step.
        Intent backup = shadowOf(sync).getNextStartedService();
        assertEquals("backup_cards", backup.getAction());
        Robolectric.buildService(CardService_.class, backup).create().startCommand(0, 1);

        // The screen finishes only after the backup and the fetch of the account's cards have
        // completed.
        await(sync::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(sync).getResultCode());
        assertEquals("startup_tasks", shadowOf(sync).getNextStartedService().getAction());
        // The two device cards plus the demo account's four give 6, so cards just uploaded are not
        // fetched back as duplicates.
        assertEquals(6, count("1"));
        assertNotNull(Card.getCardByCategoryIdAndBarcode(app, "101", "2101000000026"));
        assertTrue(Arrays.stream(api.fetchUserCards(DEVICE).rowset).anyMatch(c -> c.getCategoryId() == 101 && "2101000000026".equals(c.getBarcode().getCode())));
        long id;
        // The own card is found by the categoryName insertCard gives it; its accountVerifiedId is
        // the server id the image is stored under.
        try (Cursor card = app.getContentResolver().query(Config.USER_CARDS_URI, null, "categoryName = 'Kaart S-1'", null, null)) {
            assertTrue(card.moveToFirst());
            id = card.getLong(card.getColumnIndex("accountVerifiedId"));
        }
        // The server serves back exactly the bytes written to the photo file.
        assertArrayEquals(bytes, read(System.getProperty("pasnl.server") + "/api/v2/card/unclassifiedimage/" + id));
    }

    /** The manage screen names the account and leads to the e-mail, password and My-account pages. */
    @Test
    public void managesTheAccount() {
        connectDemo();
        AccountManageActivity_ manage = start(new Intent(app, AccountManageActivity_.class));
        assertTrue(((TextView) manage.findViewById(R.id.tv_info_large)).getText().toString().contains(DEMO));
        click(manage, R.id.bt_change_email);
        assertEquals(AccountChangeEmailActivity_.class.getName(), started(manage));
        click(manage, R.id.bt_change_password);
        assertEquals(AccountChangePasswordActivity_.class.getName(), started(manage));
        click(manage, R.id.bt_my_pasnl);
        // The My-account page is opened as a URI carrying the account e-mail as a query parameter.
        Uri page = shadowOf(manage).getNextStartedActivity().getData();
        assertEquals(DEMO, page.getQueryParameter("email"));
    }

    /** A new e-mail address is confirmed like a new account, after which the app logs in with it. */
    @Test
    public void changesTheEmailAndConfirmsIt() throws Exception {
        connectDemo();
        AccountChangeEmailActivity_ change = start(new Intent(app, AccountChangeEmailActivity_.class));
        type(change, R.id.et_new_email, NEW);
        click(change, R.id.bt_change_email);
        await(() -> shadowOf(change).peekNextStartedActivity() != null);
        Intent intent = shadowOf(change).getNextStartedActivity();
        // The newEmail extra makes the activation screen confirm a changed address, not a new
        // account.
        assertTrue(intent.getBooleanExtra("newEmail", false));

        AccountActivateActivity_ activate = start(intent);
        dialogAfterClick(activate, R.id.bt_send_activation);
        // No mail was sent when the change was requested, so the resent confirmation is the first
        // one.
        read(server.mails.get(0));
        click(activate, R.id.bt_proceed);
        await(activate::isFinishing);
        assertEquals(NEW, prefs.email().get());
        // The pending address is cleared to an empty string once it is confirmed.
        assertEquals("", prefs.newEmail().get());
        // The credentials move to the new e-mail with the password unchanged.
        assertEquals(PasNL.md5("demo1234"), credits(NEW));
    }

    /** The password is changed on the server and in the kept credentials. */
    @Test
    public void changesThePassword() {
        connectDemo();
        AccountChangePasswordActivity_ change = start(new Intent(app, AccountChangePasswordActivity_.class));
        type(change, R.id.et_current_password, "demo1234");
        type(change, R.id.et_new_password, "geheim1");
        type(change, R.id.et_new_password_confirm, "geheim1");
        assertEquals(app.getString(R.string.dialog_account_password_changed), dialogAfterClick(change, R.id.bt_change_password));
        assertEquals(PasNL.md5("geheim1"), credits(DEMO));
        // The new password is valid on the server too, not only in the local store.
        assertTrue(api.connectAccount(new AccountConnectRequest(DEVICE, DEMO, PasNL.md5("geheim1"))).valid);
    }

    /** Disconnecting unbinds the device and wipes the account and its cards from the device. */
    @Test
    public void disconnectsTheDevice() {
        connectDemo();
        insertCard(101, "2101000000019", 3, null);
        AccountManageActivity_ manage = start(new Intent(app, AccountManageActivity_.class));
        dialogAfterClick(manage, R.id.bt_disconnect_account);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The screen finishes only after the server call and the local wipe are done.
        await(manage::isFinishing);
        assertFalse(PasNL.getPasNL().accountIsConnected());
        // No credential is left under the old e-mail.
        assertNull(credits(DEMO));
        assertEquals(0, count("1"));
        assertEquals("DeviceDisconnectedViaWeb", api.validateAccount(DEVICE, "1001").validationStatus);
    }

    /** Deleting the account while keeping a copy leaves the cards on the device, to be backed up anew. */
    @Test
    public void deletesTheAccountKeepingACopy() {
        connectDemo();
        insertCard(101, "2101000000019", 3, null);
        AccountManageActivity_ manage = start(new Intent(app, AccountManageActivity_.class));
        assertEquals(app.getString(R.string.dialog_account_delete), dialogAfterClick(manage, R.id.bt_delete_account));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        await(manage::isFinishing);
        assertFalse(PasNL.getPasNL().accountIsConnected());
        // The card stays on the device with backup_status reset to 0.
        assertEquals(1, count("backup_status = 0"));
        // The account no longer exists on the server, so logging in with it fails.
        assertEquals("EmailOrPasswordInvalid", api.connectAccount(new AccountConnectRequest(DEVICE, DEMO, PasNL.md5("demo1234"))).validationStatus);
    }

    /** Once the device was disconnected on the website, the next account check wipes the account locally. */
    @Test
    public void aDeviceDisconnectedViaTheWebLosesItsAccount() {
        connectDemo();
        long id = insertCard(101, "2101000000019", 3, null);
        // The server drops the device while the app still believes it is connected.
        api.unregisterAccount(new AccountUnregisterRequest(DEVICE, "1001"));

        CardActivity_ card = start(new Intent(app, CardActivity_.class).putExtra("_idCard", id));
        // Removing the card makes the app contact the server, where the dropped device is noticed.
        shadowOf(card).clickMenuItem(R.id.action_remove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The wipe runs off the main thread, so the card count is polled until it reaches 0.
        await(() -> count("1") == 0);
        assertFalse(PasNL.getPasNL().accountIsConnected());
        assertNull(credits(DEMO));
    }

    /** The create form's checks, in the order the code makes them, and the server's refusal of a known e-mail. */
    @Test
    public void createFormRejectsMistakes() {
        AccountCreateActivity_ create = start(new Intent(app, AccountCreateActivity_.class));
        click(create, R.id.bt_create_account);
        // An empty form only marks the missing field in red; no dialog appears.
        assertEquals(Color.RED, ((TextView) create.findViewById(R.id.tv_password_confirm)).getCurrentTextColor());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Each attempt changes one field from a valid form, so each message shows which check
        // comes first.
        assertEquals(app.getString(R.string.account_email_invalid), tryCreate(create, "demo@", "geheim1", "geheim1", true));
        assertEquals(app.getString(R.string.account_password_not_equal), tryCreate(create, NEW, "geheim1", "geheim2", true));
        assertEquals(app.getString(R.string.account_password_invalid_length), tryCreate(create, NEW, "kort", "kort", true));
        assertEquals(app.getString(R.string.account_terms_and_conditions_not_agreed), tryCreate(create, NEW, "geheim1", "geheim1", false));
        // Only this attempt passes every local check; the refusal comes from the server.
        assertEquals(app.getString(R.string.account_msg_emailallreadyregistered), tryCreate(create, DEMO, "geheim1", "geheim1", true));
        // No mail was sent by any refused attempt, the server's refusal included.
        assertTrue(server.mails.isEmpty());
    }

    /** Connecting needs both fields, and a wrong password is told as such. */
    @Test
    public void connectRejectsAnEmptyFieldAndAWrongPassword() {
        api.registerDevice(new RegisterRequest(DEVICE, 1));
        AccountConnectActivity_ connect = start(new Intent(app, AccountConnectActivity_.class));
        type(connect, R.id.et_email, DEMO);
        click(connect, R.id.bt_connect_account);
        // The missing password is marked red without a dialog, like the empty create form.
        assertEquals(Color.RED, ((TextView) connect.findViewById(R.id.tv_password)).getCurrentTextColor());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        type(connect, R.id.et_password, "fout123");
        // The wrong password leaves the device unconnected.
        assertEquals(app.getString(R.string.account_msg_emailorpasswordinvalid), dialogAfterClick(connect, R.id.bt_connect_account));
        assertFalse(PasNL.getPasNL().accountIsConnected());
    }

    /** The server's messages and statuses the screens translate; others are shown as they come. */
    @Test
    public void validatorTranslatesTheServerMessages() {
        assertEquals(app.getString(R.string.account_msg_emailallreadyregistered), Validator.parseErrorMessage("E-mail has already been registered", app));
        assertEquals(app.getString(R.string.account_msg_password_incorrect), Validator.parseErrorMessage("Password incorrect", app));
        // A message without a translation comes back unchanged.
        assertEquals("Device not found.", Validator.parseErrorMessage("Device not found.", app));
        String[][] statuses = {{"EmailNotConfirmed", app.getString(R.string.account_msg_emailnotconfirmed)},
                {"EmailConfirmationSent", app.getString(R.string.account_msg_emailconfirmationsent)},
                {"EmailOrPasswordInvalid", app.getString(R.string.account_msg_emailorpasswordinvalid)},
                {"EmailAllreadyRegistered", app.getString(R.string.account_msg_emailallreadyregistered)},
                {"DeviceNotConnected", app.getString(R.string.account_msg_devicenotconnected)},
                {"DeviceDisconnectedViaWeb", "DeviceDisconnectedViaWeb"}};
        for (String[] status : statuses) {
            assertEquals(status[1], Validator.parseValidationStatus(status[0], app));
        }
    }

    /** Passwords go out as uppercase MD5 hex, zero-padded per byte, as the server stores the demo password. */
    @Test
    public void md5IsUppercaseZeroPaddedHex() {
        assertEquals("6E9BECE1914809FB8493146417E722F6", PasNL.md5("demo1234"));
    }

    /** A connected account whose sync was interrupted resumes the sync before any other account step. */
    @Test
    public void anInterruptedSyncIsResumedFirst() {
        prefs.edit().backupCompleted().put(false).apply();
        AccountNotificationActivity_ prompt = start(new Intent(app, AccountNotificationActivity_.class));
        click(prompt, R.id.bt_create_account);
        // Without an account id, the create button starts the create screen as usual.
        assertEquals(AccountCreateActivity_.class.getName(), started(prompt));

        // An account id together with an unfinished backup is the interrupted sync.
        prefs.accountid().put("1001");
        click(prompt, R.id.bt_create_account);
        Intent sync = shadowOf(prompt).getNextStartedActivity();
        assertEquals(AccountSynchronizeActivity_.class.getName(), sync.getComponent().getClassName());
        // is_update defaults to true in this read, so only an explicit false passes.
        assertFalse(sync.getBooleanExtra("is_update", true));
        // The sync screen is the only screen started.
        assertNull(shadowOf(prompt).getNextStartedActivity());
    }

    // helpers

    /** Types a new account into the create screen and returns the screen it then starts. */
    private Intent createAccount(AccountCreateActivity_ create, String email, String password) {
        fill(create, email, password, password, true);
        click(create, R.id.bt_create_account);
        // Waits for the server's answer, since the create screen starts the next screen only
        // afterwards.
        await(() -> shadowOf(create).peekNextStartedActivity() != null);
        return shadowOf(create).getNextStartedActivity();
    }

    private String tryCreate(AccountCreateActivity_ create, String email, String password, String confirm, boolean terms) {
        fill(create, email, password, confirm, terms);
        // Returns the dialog's message, so each refused attempt can be compared with its expected
        // text.
        return dialogAfterClick(create, R.id.bt_create_account);
    }

    private static void fill(AccountCreateActivity_ create, String email, String password, String confirm, boolean terms) {
        type(create, R.id.et_email, email);
        type(create, R.id.et_password, password);
        type(create, R.id.et_password_confirm, confirm);
        ((CheckBox) create.findViewById(R.id.cb_terms)).setChecked(terms);
    }

    /** Leaves the device connected to the demo account, as the connect screen does. */
    private void connectDemo() {
        // Registers the device and connects it through the API, then stores the e-mail, account id
        // and credentials where the connect screen keeps them.
        api.registerDevice(new RegisterRequest(DEVICE, 1));
        prefs.edit().email().put(DEMO).accountid().put(api.connectAccount(new AccountConnectRequest(DEVICE, DEMO, PasNL.md5("demo1234"))).accountId).apply();
        new SecurePrefs(app, "credits", DEMO, true).put("credits", PasNL.md5("demo1234"));
    }

    private String credits(String email) {
        // Returns null when no credentials are kept for that e-mail, as after a disconnect.
        return new SecurePrefs(app, "credits", email, true).getString("credits");
    }

    private long insertCard(int categoryId, String membership, int backupStatus, String logo) {
        ContentValues values = new ContentValues();
        values.put("categoryId", categoryId);
        // The category name is built from the membership so a test can find the card again by it.
        values.put("categoryName", "Kaart " + membership);
        values.put("membership", membership);
        values.put("barcode", membership);
        values.put("isBarcodeSideVisible", 1);
        values.put("logoUri", logo);
        values.put("isActive", 1);
        values.put("isDirty", 0);
        values.put("backup_status", backupStatus);
        values.put("fieldsBA", PasNL.serialize(new Field[0]));
        // The new row id is the last path segment of the returned URI.
        return Long.parseLong(app.getContentResolver().insert(Config.USER_CARDS_URI, values).getLastPathSegment());
    }

    private int count(String selection) {
        // The selection "1" matches every row.
        try (Cursor cursor = app.getContentResolver().query(Config.USER_CARDS_URI, null, selection, null, null)) {
            return cursor.getCount();
        }
    }

    private static byte[] read(String url) throws Exception {
        // Reads a whole HTTP body, for mail links and for the image endpoint.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private MainActivity_ launch() {
        // Granted before, so the launcher asks for none.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        // The launcher is started from the same launch intent the system would use.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the screen the intent names, as the system would, and lets its first work run. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup runs the screen through create, start and resume; the idle then runs what
            // those steps posted.
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Consumes the next started intent; returns null when the screen started none.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs the work the click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks and returns the message of the dialog that follows. */
    private static String dialogAfterClick(Activity activity, int id) {
        // Clearing the dialog record makes the later check see only a dialog shown after this
        // click.
        ShadowAlertDialog.reset();
        click(activity, id);
        // The dialog can follow a server reply from another thread, so it is polled for, not
        // expected at once.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
