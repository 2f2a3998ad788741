package com.dalmevik.pasnl.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.appcompat.app.ActionBar;

import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.PasNL_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35)
public class PasNLActivityTest {

    @Test
    public void applicationStartsAndAScreenOpensBusyWhileItsPageLoads() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof PasNL_);
        assertSame(app, PasNL.getPasNL());

        AboutActivity_ about = Robolectric.buildActivity(AboutActivity_.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(about.getWebView());
        assertNotNull(about.getApi());
        // WebActivity is busy until the page has loaded: the action bar shows the spinner.
        ActionBar actionBar = about.getSupportActionBar();
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0);
        assertTrue(actionBar.getCustomView().isShown());
    }
}
