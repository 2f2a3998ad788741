/*
 * Checks that tapping the barcode of a card stored in the app's provider opens
 * FullScreenActivity_, which hides the front view, shows the barcode number once drawing ends, and
 * raises the system brightness to 255 until it is paused. The @Before step sets the brightness to
 * 100 first. The test then inserts one card through the content resolver, opens CardActivity_ on
 * its row id, taps the barcode, and builds a new controller from the intent that the tap captured.
 */
package com.dalmevik.pasnl.activities;

import static com.dalmevik.pasnl.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A tap on a card's barcode opens it full screen, at full brightness, as CardActivity starts
 * it.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35)
public class FullScreenActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void brightness() {
        // The permission is granted so that the activity under test may write the system
        // brightness setting, which the checks below read back.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_SETTINGS);
        // A known start value of 100 lets the test see it raised to 255 and later put back when
        // the screen pauses.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
    }

    @Test
    public void barcodeFullScreenFromTheCard() throws Exception {
        Intent fullScreen = tapBarcode(ownCard());
        assertEquals(FullScreenActivity_.class.getName(), fullScreen.getComponent().getClassName());

        ActivityController<FullScreenActivity_> controller = Robolectric.buildActivity(FullScreenActivity_.class, fullScreen).setup();
        FullScreenActivity_ activity = controller.get();
        assertEquals(View.GONE, activity.findViewById(R.id.vg_front).getVisibility());
        // The barcode is drawn in the background; its text shows with the picture.
        TextView text = activity.findViewById(R.id.tv_barcode);
        // The text is filled only after the barcode has been drawn off the main path, so the test
        // polls until it is non-empty instead of reading it at once.
        await(() -> text.length() > 0);
        // Spaces between digit groups are removed before comparing, so the 13 digits must match
        // the barcode that ownCard stored.
        assertTrue(text.getText().toString().replace(" ", "").contains("8712345678906"));
        assertEquals(255, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

        // The back area finishes the activity, but the brightness is restored only on pause, so
        // the test drives pause itself before the last check.
        activity.findViewById(R.id.vg_back).performClick();
        assertTrue(activity.isFinishing());
        controller.pause();
        assertEquals(100, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    /**
     * Inserts one active EAN_13 card in category 0, with a single serialized name field, and
     * returns the id parsed from the URI the insert returns.
     */
    private long ownCard() {
        ContentValues values = new ContentValues();
        values.put("categoryId", 0);
        values.put("membership", "own");
        values.put("barcode", "8712345678906");
        values.put("barcodeType", "EAN_13");
        values.put("fieldsBA", PasNL.serialize(new Field[] {new Field("Naam", 0, "name", "Eigen kaart", "text", false)}));
        values.put("status", "");
        values.put("isActive", 1);
        return ContentUris.parseId(app.getContentResolver().insert(Config.USER_CARDS_URI, values));
    }

    private Intent tapBarcode(long cardId) {
        Intent open = new Intent(app, CardActivity_.class).putExtra("_idCard", cardId);
        CardActivity_ card = Robolectric.buildActivity(CardActivity_.class, open).setup().get();
        // Drains any activity that CardActivity_ started while it was being set up, so the next
        // read returns only the one the tap starts.
        shadowOf(card).getNextStartedActivity();
        // A single ACTION_UP event at 0,0 is the tap that the barcode view reacts to here.
        card.findViewById(R.id.bv_barcode).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        return shadowOf(card).getNextStartedActivity();
    }
}
