package com.dalmevik.pasnl.activities;

import android.os.Bundle;

import com.dalmevik.pasnl.R;

// ===========================================================
// AboutActivity
// ===========================================================

/**
 * The {@link AboutActivity} class extends {@link WebActivity} to show
 * the content of the About webpage.
 */
public class AboutActivity extends WebActivity {

  // ===========================================================
  // "Activity" events
  // ===========================================================

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    /* ActionBar */
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB
        && getSupportActionBar() != null) {

      // Only on API 11 or higher, and only with a support action bar present; otherwise no up
      // arrow is shown.
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // dump the current snapshot
    kandinsky().picasso().getSnapshot().dump();
  }

  @Override
  protected String getFirstUrl() {
    // The page path comes from a string resource, appended to the fixed API base.
    return "https://api.example/api/v2/" + getString(R.string.url_about);
  }
}
// class AboutActivity
