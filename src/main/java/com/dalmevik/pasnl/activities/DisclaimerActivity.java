/*
 * Web screen whose first page is the disclaimer path from string resources appended to a fixed API
 * base. It shows an Up button when the action bar exists.
 */
package com.dalmevik.pasnl.activities;

import android.os.Build;
import android.os.Bundle;

import com.dalmevik.pasnl.R;

public class DisclaimerActivity extends WebActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the Up button in the action bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected String getFirstUrl() {
        return "https://api.cardwallet.example/api/v2/" + getString(R.string.url_disclaimer);
    }
}
