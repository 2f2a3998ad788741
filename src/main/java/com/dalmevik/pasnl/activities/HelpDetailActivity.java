package com.dalmevik.pasnl.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Shows one help page, the "url" extra, titled by the "title" extra when given. Opened with
 * "just_finish_already" (from the scan screen), Up just closes it; otherwise Up goes back to the
 * main screen that holds the help list.
 */
public class HelpDetailActivity extends WebActivity {

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_JUST_FINISH = "just_finish_already";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (getIntent().hasExtra(EXTRA_TITLE)) {
            setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        }
    }

    @Override
    protected String getFirstUrl() {
        return getIntent().getStringExtra(EXTRA_URL);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!getIntent().getBooleanExtra(EXTRA_JUST_FINISH, false)) {
                Intent main = new Intent(this, MainActivity_.class);
                main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(main);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
