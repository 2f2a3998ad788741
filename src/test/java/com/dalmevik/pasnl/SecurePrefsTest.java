package com.dalmevik.pasnl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35)
public class SecurePrefsTest {

    @Test
    public void creditsReadBackEncryptedUnderTheSameEmailOnly() {
        Application app = RuntimeEnvironment.getApplication();
        new SecurePrefs(app, "credits", "jan@example.nl", true).put("credits", "5F4DCC3B");

        assertEquals("5F4DCC3B", new SecurePrefs(app, "credits", "jan@example.nl", true).getString("credits"));
        assertNull(new SecurePrefs(app, "credits", "piet@example.nl", true).getString("credits"));
        String stored = app.getSharedPreferences("credits", 0).getAll().toString();
        assertFalse(stored, stored.contains("credits") || stored.contains("5F4DCC3B"));

        new SecurePrefs(app, "credits", "jan@example.nl", true).put("credits", null);
        assertNull(new SecurePrefs(app, "credits", "jan@example.nl", true).getString("credits"));
    }
}
