package com.dalmevik.pasnl.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.AccountConnectRequest;
import com.dalmevik.pasnl.api.ApiClient_;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.services.CardService;
import com.dalmevik.pasnl.services.CardService_;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StubServer;

/**
 * Jobs 5-14: a card's screens, on the cards of the stand-in server's demo account as the app fetched them (Bakkerij
 * Bol 101, a loyalty card with 108 points; Koffie Kan 102, a stamp card with 3 of 10 stamps).
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35)
public class CardScreensTest {

    private static final String DEVICE = "test-device";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ApiClient_ api = new ApiClient_(app);
    private StubServer server;
    private ServiceController<CardService_> service;

    @Before
    public void signedInWithTheDemoCards() throws Exception {
        server = new StubServer();
        System.setProperty("pasnl.server", server.start(0));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        run();
        new Prefs_(app).accountid().put(api.connectAccount(new AccountConnectRequest(DEVICE, "demo@example.com", PasNL.md5("demo1234"))).accountId);
        run(CardService.BOOTSTRAP_CACHE, CardService.FETCH_USER_CARDS);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("pasnl.server");
    }

    /** Job 5: the card shows its template from the server, its barcode, its balance and no status. */
    @Test
    public void opensACard() {
        CardActivity_ activity = open(card(101));
        await(() -> ((ImageView) activity.findViewById(R.id.iv_card)).getDrawable() instanceof BitmapDrawable);
        assertEquals("Bakkerij Bol", activity.getTitle().toString());
        assertEquals("2101000000019", ((TextView) activity.findViewById(R.id.tv_barcode)).getText().toString().replace(" ", ""));
        assertNotNull(((ImageView) activity.findViewById(R.id.bv_barcode)).getDrawable());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_status).getVisibility());
        assertEquals("(108 punten)", text(activity, R.id.bt_loyalty, R.id.tv_button_count));
        assertEquals(View.GONE, activity.findViewById(R.id.bt_scan_stamp).getVisibility());

        activity.findViewById(R.id.bt_loyalty).performClick();
        assertEquals(CardBalanceActivity_.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // helpers

    private CardActivity_ open(Card card) {
        Intent intent = new Intent(app, CardActivity_.class).putExtra("_idCard", card.getId()).putExtra("category_id", card.getCategoryId());
        CardActivity_ activity = Robolectric.buildActivity(CardActivity_.class, intent).setup().get();
        idle();
        return activity;
    }

    private static String text(Activity activity, int button, int child) {
        return ((TextView) activity.findViewById(button).findViewById(child)).getText().toString();
    }

    /** Starts the card service (once) with the actions and waits until its thread has done them. */
    private void run(String... actions) {
        if (service == null) {
            service = Robolectric.buildService(CardService_.class).create();
        }
        for (String action : actions) {
            service.withIntent(new Intent(action)).startCommand(0, 1);
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(CardService.class.getCanonicalName())) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle() {
        await(() -> false, 10);
    }

    private static void await(BooleanSupplier done) {
        await(done, 200);
        assertTrue(done.getAsBoolean());
    }

    private static void await(BooleanSupplier done, int tries) {
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Card card(int categoryId) {
        return Card.getCardsByCategoryId(app, categoryId).get();
    }
}
