/*
 * Shows the terms and conditions page inside WebActivity. The first URL is taken from the
 * FIRST_URL intent extra when it is present; otherwise a default is built from a fixed base
 * address plus a string resource. The action bar's Up button closes the screen.
 */
package com.dalmevik.pasnl.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import com.dalmevik.pasnl.R;

/**
 * Shows Terms And Conditions Html-page
 */
public class TermsAndConditionsActivity extends WebActivity {
    /**
     * Key of the intent extra that overrides the default URL.
     */
    public static String FIRST_URL = "firstUrl";

    //Client can rewrite the first URL with property
    public String mFirstUrl = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Shows the Up arrow, which onOptionsItemSelected handles by finishing.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onAfterViews() {
        super.onAfterViews();
        // mFirstUrl stays null unless the extra exists and holds a non-null string; in that case
        // getFirstUrl falls back to the default.
        if(getIntent().getExtras() != null && getIntent().getExtras().getString(FIRST_URL, null) != null) {
            mFirstUrl = getIntent().getExtras().getString(FIRST_URL, null);
        }
    }

    @Override
    protected String getFirstUrl() {
        // Without the extra, the result is the base address followed by the url_termsandconditions
        // string.
        return mFirstUrl == null ? "https://api.cardapp.example/api/v2/" + getString(R.string.url_termsandconditions) : mFirstUrl;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
