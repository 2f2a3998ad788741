package com.dalmevik.pasnl.activities;

import static com.dalmevik.pasnl.Await.awaitInAppTime;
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageActivity;
import com.dalmevik.pasnl.Await;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.AccountConnectRequest;
import com.dalmevik.pasnl.api.AccountConnectResponse;
import com.dalmevik.pasnl.api.ApiClient_;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.CardIdea;
import com.dalmevik.pasnl.scanner.Barcode;
import com.dalmevik.pasnl.services.CardService;
import com.dalmevik.pasnl.services.CardService_;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.androidannotations.api.BackgroundExecutor;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/**
 * Adding a card: the catalogue and each wizard path, screen by screen as the app chains them, against
 * the stand-in server. Catalogue: Bakkerij Bol (101, barcode), Koffie Kan (102, barcode and validation), Sportclub
 * Sprint (103, activation code; apply on the web), Bibliotheek (104) with sub-card Bibliotheek Noord (105),
 * Tuincentrum Groen (106, partial cards; apply by form), Museum Mooi (107, apply on the web only).
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35)
public class AddCardJobsTest {

    private static final String PERMISSION_DIALOG = "android.content.pm.action.REQUEST_PERMISSIONS";

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private ServiceController<CardService_> service;
    private ScheduledExecutorService tasks;

    @Before
    public void startServer() throws Exception {
        // The pages' background tasks run one at a time, in the order the pages start them.
        BackgroundExecutor.setExecutor(tasks = Executors.newSingleThreadScheduledExecutor());
        server = new StubServer();
        System.setProperty("pasnl.server", server.start(0));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // FileProvider keeps its roots for the process, and each test has its own files directory.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void stopServer() throws Exception {
        // A task left running would store its card in the next test's database.
        tasks.shutdown();
        assertTrue(tasks.awaitTermination(60, TimeUnit.SECONDS));
        BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
        ProcessCameraProvider.scene = null;
        server.stop();
        System.clearProperty("pasnl.server");
    }

    /** The empty catalogue is fetched from the server, and a card type opens its wizard. */
    @Test
    public void catalogueFillsAndOpensACardsWizard() {
        ActivityController<CardIdeasActivity_> controller = Robolectric.buildActivity(CardIdeasActivity_.class).setup();
        CardIdeasActivity_ ideas = controller.get();
        Await.await(() -> settled(ideas));
        Intent fetch = shadowOf(ideas).getNextStartedService();
        assertEquals(CardService.FETCH_ALL_CARDS, fetch.getAction());
        // (While the screen is away: Robolectric can't deliver two ordered broadcasts in a row to one receiver.)
        controller.pause();
        runService(fetch);
        controller.resume();
        Await.await(() -> settled(ideas));
        ListView list = ideas.findViewById(R.id.lv_cardideas);
        assertEquals(6, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Intent next = next(ideas, WizardCardChooseActivity_.class);
        assertEquals(101, next.getLongExtra("id", 0));
        assertEquals("Bakkerij Bol", next.getStringExtra("name"));
    }


    /** A typed name is searched; a close match is offered as that card type. Typed letters offer the matching card types. */
    @Test
    public void searchedNameOffersTheKnownCard() {
        catalogue();
        CardIdeasActivity_ ideas = start(new Intent(app, CardIdeasActivity_.class));
        SearchView search = (SearchView) shadowOf(ideas).getOptionsMenu().findItem(R.id.menu_search).getActionView();
        search.setQuery("bakkerij", true);
        WizardNameActivity_ name = start(next(ideas, WizardNameActivity_.class));
        name.findViewById(R.id.bt_next).performClick();
        Await.await(() -> settled(name));
        AlertDialog offer = (AlertDialog) ((DialogFragment) name.getSupportFragmentManager().findFragmentByTag("KnownCardDialogFragment")).getDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.await(() -> settled(name));
        assertEquals(101, next(name, WizardCardChooseActivity_.class).getLongExtra("id", 0));

        // The catalogue on screen as a device shows it: its window visible and focused.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        CardIdeasActivity_ shown = Robolectric.buildActivity(CardIdeasActivity_.class).setup().windowFocusChanged(true).get();
        System.clearProperty("robolectric.areWindowsMarkedVisible");
        assertTrue(shown.findViewById(R.id.menu_search).isShown());
        shown.findViewById(R.id.menu_search).performClick();
        search = (SearchView) shadowOf(shown).getOptionsMenu().findItem(R.id.menu_search).getActionView();
        SearchView.SearchAutoComplete field = search.findViewById(androidx.appcompat.R.id.search_src_text);
        field.setText("bak");
        assertTrue(field.isPopupShowing()); // the field's own filter, run on each key, shows the matches at once
        Cursor offered = search.getSuggestionsAdapter().getCursor();
        assertEquals(2, offered.getCount());
        assertTrue(offered.moveToPosition(1));
        assertEquals("Bakkerij Bol", offered.getString(offered.getColumnIndex("name")));
    }

    /** A card type with sub-cards lists them, and a sub-card opens its own wizard. */
    @Test
    public void subCardOpensItsWizard() {
        catalogue();
        WizardSubCardsActivity_ subCards = start(route(104, WizardSubCardsActivity_.class));
        ListView list = subCards.findViewById(R.id.lv_cardideas);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Intent next = next(subCards, WizardPreScanActivity_.class);
        assertEquals(105, next.getLongExtra("id", 0));
        assertEquals("code39", next.getStringExtra("barcode_type"));
    }

    /** The camera sees the card's barcode; the scanned card is registered and opened. No camera, no scan. */
    @Test
    public void registersAScannedCard() {
        catalogue();
        WizardPreScanActivity_ preScan = start(register(101, WizardPreScanActivity_.class));
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        preScan.findViewById(R.id.bt_scan).performClick();
        assertEquals(PERMISSION_DIALOG, shadowOf(preScan).getNextStartedActivity().getAction());
        PermissionsRequest ask = shadowOf(preScan).getLastRequestedPermission();
        preScan.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Helaas, de camera kan niet worden gebruikt.", ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ProcessCameraProvider.scene = new Barcode("8712345678906", "ean13", null).generateBitmap(600, 300);
        Intent result = scan(preScan);
        assertEquals("ean13", result.getStringExtra("barcode_type"));
        WizardPostScanActivity_ postScan = start(next(preScan, WizardPostScanActivity_.class));
        postScan.findViewById(R.id.bt_save).performClick();
        awaitStarted(postScan, CardActivity_.class);
        assertTrue(stored(101, "8712345678906").getAccountVerifiedId() > 0);
    }

    /** After a failed scan the barcode is typed; empty and invalid barcodes are refused. */
    @Test
    public void registersATypedBarcode() {
        catalogue();
        WizardPreScanActivity_ preScan = start(register(101, WizardPreScanActivity_.class));
        scan(preScan);
        WizardManualScanActivity_ manual = start(next(preScan, WizardManualScanActivity_.class));
        EditText barcode = manual.findViewById(R.id.et_barcode);
        manual.findViewById(R.id.bt_save).performClick();
        assertEquals(app.getString(R.string.error_empty_barcode), ShadowToast.getTextOfLatestToast());
        barcode.setText("8712345678905");
        manual.findViewById(R.id.bt_save).performClick();
        assertEquals(app.getString(R.string.error_invalid_barcode), ShadowToast.getTextOfLatestToast());
        barcode.setText("8712345678906");
        manual.findViewById(R.id.bt_save).performClick();
        awaitInAppTime(() -> stored(101, "8712345678906") != null);

        // A typed number that the server checks opens the validation page; the typed page registers nothing itself.
        WizardPreScanActivity_ checkedScan = start(register(102, WizardPreScanActivity_.class));
        scan(checkedScan);
        WizardManualScanActivity_ checked = start(next(checkedScan, WizardManualScanActivity_.class));
        ((EditText) checked.findViewById(R.id.et_barcode)).setText("KK654321");
        checked.findViewById(R.id.bt_save).performClick();
        awaitStarted(checked, WizardFormValidationActivity_.class);
        awaitInAppTime(() -> settled(checked));
        assertNull(stored(102, "KK654321"));
    }

    /** With an account the scan is followed by the card's form; the card is registered to the account. */
    @Test
    public void registersByFormWithAnAccount() {
        catalogue();
        login();
        WizardPostScanActivity_ postScan = start(scanned(101, "8712345678906"));
        postScan.findViewById(R.id.bt_save).performClick();
        WizardFormActivity_ form = start(next(postScan, WizardFormActivity_.class));
        ((EditText) form.findViewById(R.id.vg_form).findViewWithTag("firstname")).setText("Anna");
        form.findViewById(R.id.bt_save).performClick();
        awaitStarted(form, CardActivity_.class);
        Card card = stored(101, "8712345678906");
        assertEquals("Bakker", card.getLabel());
        assertEquals("Anna", card.getFieldValue("firstname"));
        assertTrue(Arrays.stream(new ApiClient_(app).fetchUserCards("test-device").rowset)
                .anyMatch(c -> c.getAccountVerifiedId() == card.getAccountVerifiedId() && "Bakker".equals(c.getLabel())));
    }

    /** A checked card number asks for the validation fields, which must be filled. */
    @Test
    public void registersWithValidationFields() {
        catalogue();
        WizardPostScanActivity_ postScan = start(scanned(102, "KK654321"));
        postScan.findViewById(R.id.bt_save).performClick();
        WizardFormValidationActivity_ validation = start(awaitStarted(postScan, WizardFormValidationActivity_.class));
        ViewGroup form = validation.findViewById(R.id.vg_form);
        validation.findViewById(R.id.bt_save).performClick();
        assertEquals(Color.RED, ((TextView) form.getChildAt(0)).getCurrentTextColor());
        ((EditText) form.findViewWithTag("lastname")).setText("Jansen");
        validation.findViewById(R.id.bt_save).performClick();
        awaitInAppTime(() -> stored(102, "KK654321") != null && "Jansen".equals(stored(102, "KK654321").getFieldValue("lastname")));
        // The scan's page leaves the card to the validation page: it registered nothing itself and stays under it.
        assertFalse(postScan.isFinishing());
    }

    /** A protected card is added with its activation code (an empty code is refused). */
    @Test
    public void registersWithAnActivationCode() {
        catalogue();
        WizardLoginActivity_ login = start(register(103, WizardLoginActivity_.class));
        login.findViewById(R.id.bt_next).performClick();
        assertEquals(app.getString(R.string.error_empty_code), ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.et_code)).setText("SPRINT-42");
        login.findViewById(R.id.bt_next).performClick();
        awaitInAppTime(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertNotNull(stored(103, "SP1042"));
    }

    /** A protected card added with its activation code while the server is down: the page shows the error and stays open. */
    @Test
    public void activationCodeWithTheServerDownShowsTheError() {
        catalogue();
        WizardLoginActivity_ login = start(register(103, WizardLoginActivity_.class));
        server.stop();
        ((EditText) login.findViewById(R.id.et_code)).setText("SPRINT-42");
        login.findViewById(R.id.bt_next).performClick();
        assertEquals(app.getString(R.string.error_registering_card), dialogMessage(login));
        assertFalse(login.isFinishing());
    }

    /** A partial card number goes to the temporary card page, which adds it. */
    @Test
    public void addsATemporaryCard() {
        catalogue();
        WizardPostScanActivity_ postScan = start(scanned(106, "TG123456"));
        postScan.findViewById(R.id.bt_save).performClick();
        WizardTemporaryActivity_ temporary = start(awaitStarted(postScan, WizardTemporaryActivity_.class));
        temporary.findViewById(R.id.bt_add).performClick();
        awaitInAppTime(temporary::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(temporary).getResultCode());
        assertTrue(stored(106, "TG123456").isPartial());
    }

    /** Applying for a new card with the server's form; required fields and the terms are checked. */
    @Test
    public void appliesWithAForm() {
        catalogue();
        WizardCardChooseActivity_ choose = start(route(106, WizardCardChooseActivity_.class));
        choose.findViewById(R.id.bt_apply).performClick();
        WizardPreRegisterActivity_ apply = start(next(choose, WizardPreRegisterActivity_.class));
        ViewGroup form = apply.findViewById(R.id.vg_form);
        assertTrue(apply.findViewById(R.id.bt_save).isShown());
        apply.findViewById(R.id.bt_save).performClick();
        assertEquals(app.getString(R.string.wizard_each_field), dialogMessage(apply));
        ((EditText) form.findViewWithTag("firstname")).setText("Anna");
        ((EditText) form.findViewWithTag("email")).setText("anna@example.com");
        apply.findViewById(R.id.bt_save).performClick();
        assertEquals(app.getString(R.string.account_terms_and_conditions_not_agreed), dialogMessage(apply));
        ((CheckBox) apply.findViewById(R.id.cb_terms)).setChecked(true);
        apply.findViewById(R.id.bt_save).performClick();
        awaitStarted(apply, CardActivity_.class);
        assertNotNull(stored(106, "TG100000"));
    }

    /** With the server down the application form's fields can't be fetched: the page is not left busy. */
    @Test
    public void applyFormWithTheServerDownIsNotLeftBusy() {
        catalogue();
        WizardCardChooseActivity_ choose = start(route(106, WizardCardChooseActivity_.class));
        server.stop();
        choose.findViewById(R.id.bt_apply).performClick();
        WizardPreRegisterActivity_ apply = start(next(choose, WizardPreRegisterActivity_.class));
        awaitInAppTime(() -> (apply.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) == 0);
    }

    /** A card applied for on the web opens the server's form in the browser, from its choose page or from the catalogue. */
    @Test
    public void appliesOnTheWeb() {
        catalogue();
        WizardCardChooseActivity_ choose = start(route(103, WizardCardChooseActivity_.class));
        choose.findViewById(R.id.bt_apply).performClick();
        awaitInAppTime(() -> shadowOf(choose).peekNextStartedActivity() != null);
        assertTrue(shadowOf(choose).getNextStartedActivity().getDataString().endsWith("/api/v2/page/apply?categoryId=103"));
        assertTrue(next(choose, WizardLoginActivity_.class).getBooleanExtra("apply_form", false));
        CardIdeasActivity_ ideas = start(new Intent(app, CardIdeasActivity_.class));
        ((ListView) ideas.findViewById(R.id.lv_cardideas)).performItemClick(null, 3, 0); // Museum Mooi: only on the web
        awaitInAppTime(() -> shadowOf(ideas).peekNextStartedActivity() != null && Intent.ACTION_VIEW.equals(shadowOf(ideas).peekNextStartedActivity().getAction()));
        assertTrue(shadowOf(ideas).getNextStartedActivity().getDataString().endsWith("/api/v2/page/apply?categoryId=107"));
    }

    /** An own card: name, photo (cropped, shrunk), form; with an account it is registered and its photo uploaded. */
    @Test
    public void addsAnOwnCardWithAPhoto() throws Exception {
        catalogue();
        login();
        CardIdeasActivity_ ideas = start(new Intent(app, CardIdeasActivity_.class));
        ideas.findViewById(R.id.bt_other).performClick();
        WizardNameActivity_ name = start(next(ideas, WizardNameActivity_.class));
        name.findViewById(R.id.bt_next).performClick();
        assertEquals(app.getString(R.string.error_empty_name), ShadowToast.getTextOfLatestToast());
        ((EditText) name.findViewById(R.id.et_name)).setText("Zwembad Zuid");
        name.findViewById(R.id.bt_next).performClick();
        WizardPrePhotoActivity_ photo = start(next(name, WizardPrePhotoActivity_.class));
        photo.findViewById(R.id.bt_next).performClick();
        Intent chooser = shadowOf(photo).getNextStartedActivity();
        // The camera app writes the photo to the page's new file.
        Uri output = ((Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0].getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(photo).receiveResult(chooser, Activity.RESULT_OK, null);
        Intent crop = shadowOf(photo).getNextStartedActivity();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(photo).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        Intent preScanIntent = next(photo, WizardPreScanActivity_.class);
        File image = new File(preScanIntent.getStringExtra("image_path"));
        WizardPreScanActivity_ preScan = start(preScanIntent);
        preScan.findViewById(R.id.bt_no).performClick();
        WizardFormActivity_ form = start(next(preScan, WizardFormActivity_.class));
        ((EditText) form.findViewById(R.id.vg_form).findViewWithTag("ownerName")).setText("Demo");
        form.findViewById(R.id.bt_save).performClick();
        awaitStarted(form, CardActivity_.class);
        Card card = Card.getCardsByCategoryId(app, 0).get();
        assertEquals("Zwembad Zuid", card.getCategoryName());
        byte[] uploaded = get("/api/v2/card/unclassifiedimage/" + card.getAccountVerifiedId());
        assertArrayEquals(Files.readAllBytes(image.toPath()), uploaded);
        assertEquals(600, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getWidth()); // cropped to 1200 wide, then halved
    }

    /** The photo page also offers the app's own camera; its picture is cropped to the card's shape. */
    @Test
    public void takesTheCardPhotoWithTheAppsCamera() throws Exception {
        WizardPrePhotoActivity_ photo = start(new Intent(app, WizardPrePhotoActivity_.class).putExtra("name", "Zwembad Zuid"));
        photo.findViewById(R.id.bt_next).performClick();
        Intent chooser = shadowOf(photo).getNextStartedActivity();
        Intent own = ((Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[1];
        CameraActivity_ camera = start(own);
        camera.findViewById(R.id.btn_capture).performClick();
        Await.awaitInAppTime(camera::isFinishing); // the picture is saved in the background, then the screen closes
        Bitmap taken = BitmapFactory.decodeFile(shadowOf(camera).getResultIntent().getStringExtra(CameraActivity.EXTRA_FILENAME));
        assertEquals("480x320", taken.getWidth() + "x" + taken.getHeight());
        shadowOf(photo).receiveResult(chooser, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        Intent crop = shadowOf(photo).getNextStartedActivity();
        assertEquals(shadowOf(camera).getResultIntent().getStringExtra(CameraActivity.EXTRA_FILENAME),
                ((Uri) crop.getBundleExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE).getParcelable(CropImage.CROP_IMAGE_EXTRA_SOURCE)).getPath());
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(photo).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        Bitmap image = BitmapFactory.decodeFile(next(photo, WizardPreScanActivity_.class).getStringExtra("image_path"));
        assertEquals(1051 / 660.0, image.getWidth() / (double) image.getHeight(), 0.02);
    }

    /** The wizard's routing rule: a card type's register and apply process types pick the first page. */
    @Test
    public void cardTypesRouteToTheirFirstPage() throws Exception {
        CardIdeasActivity_ ideas = start(new Intent(app, CardIdeasActivity_.class));
        Object[][] routes = {
                {"1", "1", "0", "0", WizardCardChooseActivity_.class},
                {"1", "0", "0", "0", WizardPreScanActivity_.class},
                {"1", "0", "1", "0", WizardPreScanActivity_.class},
                {"1", "0", "5", "0", WizardFormActivity_.class},
                {"1", "0", "6", "0", WizardPreScanActivity_.class},
                {"1", "0", "4", "0", WizardLoginActivity_.class},
                {"0", "0", "2", "0", WizardSubCardsActivity_.class},
                {"0", "1", "0", "0", WizardConfirmActivity_.class},
                {"0", "1", "0", "2", WizardPreRegisterActivity_.class},
                {"1", "0", "2", "0", null},
        };
        for (Object[] route : routes) {
            ideas.startCardRegistrationOrApplication(new ObjectMapper().readValue(String.format("{\"id\": 7, \"name\": \"Kaart\", "
                    + "\"canAddExisting\": \"%s\", \"canAddNew\": \"%s\", \"registerProcessType\": \"%s\", \"applyProcessType\": \"%s\"}",
                    route), CardIdea.class));
            Await.await(() -> settled(ideas));
            Intent next = shadowOf(ideas).getNextStartedActivity();
            assertEquals(route[4] == null ? null : ((Class<?>) route[4]).getName(), next == null ? null : next.getComponent().getClassName());
        }
        assertEquals(app.getString(R.string.wizard_error), dialogMessage(ideas));
    }

    // helpers

    /** The catalogue, fetched as the card screens have the card service fetch it. */
    private void catalogue() {
        runService(new Intent(CardService.FETCH_ALL_CARDS));
    }

    /** Connects the server's demo account, as the account screens do. */
    private void login() {
        AccountConnectResponse response = new ApiClient_(app).connectAccount(new AccountConnectRequest("test-device", "demo@example.com",
                PasNL.md5("demo1234")));
        new Prefs_(app).accountid().put(response.accountId);
    }

    /** The first wizard page of a card type, as the catalogue starts it. */
    private Intent route(long categoryId, Class<?> page) {
        CardIdeasActivity_ ideas = start(new Intent(app, CardIdeasActivity_.class));
        ideas.startCardRegistrationOrApplication(CardIdea.getCardIdea(app, categoryId));
        return next(ideas, page);
    }

    /** The page the card type's "register" button opens. */
    private Intent register(long categoryId, Class<?> page) {
        WizardCardChooseActivity_ choose = start(route(categoryId, WizardCardChooseActivity_.class));
        choose.findViewById(R.id.bt_register).performClick();
        return next(choose, page);
    }

    /** The page after a scan, with the extras the earlier pages hand on. */
    private Intent scanned(long categoryId, String barcode) {
        Intent route = route(categoryId, WizardCardChooseActivity_.class);
        CardIdea idea = CardIdea.getCardIdea(app, categoryId);
        return new Intent(app, WizardPostScanActivity_.class).putExtras(route).putExtra("barcode", barcode)
                .putExtra("barcode_type", idea.getBarcodeType());
    }

    /** Scans from the page with the stand-in camera and hands the scanner's result back to the page. */
    private Intent scan(WizardPreScanActivity_ page) {
        page.findViewById(R.id.bt_scan).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        ScanActivity_ scanner = start(intent);
        if (ProcessCameraProvider.scene == null) {
            scanner.findViewById(R.id.bt_cancel).performClick();
        }
        awaitInAppTime(scanner::isFinishing);
        shadowOf(page).receiveResult(intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        return shadowOf(scanner).getResultIntent();
    }

    /** Waits until the activity starts the given screen, and returns its intent (other started screens are dropped). */
    private static Intent awaitStarted(Activity activity, Class<?> type) {
        Intent[] found = new Intent[1];
        awaitInAppTime(() -> {
            for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The app's last stored card of that type with that barcode, or null. */
    private Card stored(int categoryId, String barcode) {
        Card found = null;
        for (Card card : Card.getCardsByCategoryId(app, categoryId)) {
            if (barcode.equals(card.getBarcode().getCode())) {
                found = card;
            }
        }
        return found;
    }

    private byte[] get(String path) throws Exception {
        try (InputStream in = new URL(System.getProperty("pasnl.server") + path).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The message of the last dialog, once the page's work is done. */
    private String dialogMessage(FragmentActivity page) {
        Await.await(() -> settled(page));
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            Await.await(() -> settled((FragmentActivity) activity));
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen the activity started next, which must be of the given type. */
    private static Intent next(Activity activity, Class<?> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started after " + activity, intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs a card service command to its end, as the service does it on its own thread. */
    private void runService(Intent command) {
        service = Await.cardService(service, command);
    }

    /** The page's work is done: the pages' background tasks started so far have run, and the page has settled. */
    private boolean settled(FragmentActivity page) {
        try {
            tasks.submit(() -> { }).get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return Await.settled(page);
    }


    private Card card(int categoryId) {
        return Card.getCardsByCategoryId(app, categoryId).get();
    }
}
