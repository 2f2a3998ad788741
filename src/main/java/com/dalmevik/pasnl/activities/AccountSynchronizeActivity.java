/*
 * Runs a card backup-and-update pass by starting CardService_ with the "backup_cards" action and
 * following its progress through broadcasts. onAfterViews registers mServiceReceiver for seven
 * actions. The receiver sends each one to a per-card error dialog, the failure dialog,
 * updateBackupProgress (stages 1 and 2), updateSyncProgress (stage 3) or straight to
 * onCardsRefreshed, which ends the run. The receiver stays registered until onDestroy.
 * mSynchronizeDialogIsVisible counts open per-card dialogs so that finishing waits for the last of
 * them, and mIsBackingUp and mIsUpdating choose the text of the cancel prompt.
 */
package com.dalmevik.pasnl.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.services.CardService_;

public class AccountSynchronizeActivity extends AbstractAccountActivity {
    protected ProgressBar mProgress;
    protected LinearLayout mProgressSpinner;
    protected TextView mText;
    protected TextView mProgressText;

    public static final String EXTRA_INTERRUPTED = "interrupted";

    /**
     * A count, not a flag: showSynchronizeDialog adds one per dialog and each OK press removes
     * one. onCardsRefreshed and the OK handler call finish only when it is 0.
     */
    private int mSynchronizeDialogIsVisible = 0;

    private boolean mInterrupted = false;
    /**
     * Set only at the end of onCardsRefreshed. It tells a later OK press in a per-card dialog that
     * the run is over and may finish the activity.
     */
    private boolean mFinishedCalled = false;
    /**
     * True while backup progress broadcasts arrive. Stage 2, a sync broadcast or a failure clears
     * it. showDialog gives it priority over mIsUpdating.
     */
    private boolean mIsBackingUp = false;
    private boolean mIsUpdating = false;

    /**
     * Built once and then reused by every later onAfterViews call.
     */
    protected IntentFilter mServiceIntentFilter;

    @Override
    protected void onAfterViews() {
        super.onAfterViews();

        // The "is_update" extra sets the starting value. A sync broadcast also sets it to true
        // later.
        mIsUpdating = getIntent().getBooleanExtra("is_update", false);

        // Lists every action that onReceive tells apart, so none of them reaches the receiver's
        // final else branch except broadcast_backup.
        if (mServiceIntentFilter == null) {
            mServiceIntentFilter = new IntentFilter(getString(R.string.broadcast_backup));
            mServiceIntentFilter.addAction(getString(R.string.broadcast_sync));
            mServiceIntentFilter.addAction(getString(R.string.broadcast_backup_failed));
            mServiceIntentFilter.addAction(getString(R.string.broadcast_interrupt_backup));
            mServiceIntentFilter.addAction(getString(R.string.broadcast_backup_invalid_card));
            mServiceIntentFilter.addAction(getString(R.string.broadcast_backup_error_card));
            mServiceIntentFilter.addAction(getString(R.string.broadcast_backup_expired));
        }

        registerReceiver(mServiceReceiver, mServiceIntentFilter);

        // The Handler is bound to the UI thread's looper, so the service starts only after the
        // current main-thread message has finished and the views and receiver are in place.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Intent serviceIntent = new Intent(AccountSynchronizeActivity.this, CardService_.class);
                serviceIntent.setAction("backup_cards");
                startService(serviceIntent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mServiceReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button always asks before it cancels, and never leaves directly.
        switch (item.getItemId()){
            case android.R.id.home:
                showDialog();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Asks first while the counter holds text and is not GONE (INVISIBLE still counts). Once
        // the counter was emptied at backup completion, or set to GONE by cancelProgress, back
        // interrupts without a prompt.
        if (!TextUtils.isEmpty(mProgressText.getText()) && mProgressText.getVisibility() != View.GONE)
            showDialog();
        else {
            // The interrupt is sent as a service action named by the broadcast_interrupt_backup
            // string. The run then ends locally without waiting for the service to reply.
            Intent serviceIntent = new Intent(AccountSynchronizeActivity.this, CardService_.class);
            serviceIntent.setAction(getString(R.string.broadcast_interrupt_backup));
            startService(serviceIntent);
            onCardsRefreshed(true);
        }
    }

    /**
     * Shows one message for a card-level problem. The dialog can't be cancelled, so OK is the only
     * way out, and the count stays in step with the dialogs that are open.
     */
    protected void showSynchronizeDialog(String message) {
        mSynchronizeDialogIsVisible++;

        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSynchronizeDialogIsVisible--;
                        // The run already ended while this dialog was open. Finish once no other
                        // dialog is left.
                        if (mFinishedCalled && mSynchronizeDialogIsVisible == 0)
                            finish();
                    }
                })
                .show();
    }

    /**
     * Can't be cancelled. OK ends the run as interrupted, which sets the result and finishes
     * unless per-card dialogs are still open.
     */
    protected void showBackupFailureDialog() {
        mText.setText(getString(R.string.account_msg_interrupted));
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.dialog_backup_failed)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCardsRefreshed(true);
                    }
                })
                .show();
    }

    /**
     * Asks whether to stop the current phase. The message is the backup one, else the update one,
     * else the download one. "No" or a cancel leaves the run going. "Yes" shows the cancel state,
     * sends the interrupt action and ends the run as interrupted.
     */
    private void showDialog() {
        int text;

        if (mIsBackingUp)
            text = R.string.dialog_backup_cancel;
        else if (mIsUpdating)
            text = R.string.dialog_update_cancel;
        else
            text = R.string.dialog_download_cancel;

        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(text)
                .setCancelable(true)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelProgress();
                        Intent serviceIntent = new Intent(AccountSynchronizeActivity.this, CardService_.class);
                        serviceIntent.setAction(getString(R.string.broadcast_interrupt_backup));
                        startService(serviceIntent);
                        onCardsRefreshed(true);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * progress is a zero-based index and the bar and counter show progress + 1. For example
     * progress 2 of max 5 sets the bar to 3 and the counter to 3 of 5. A value of -1 is special.
     */
    protected void updateBackupProgress(int progress, int max) {
        // update progress bars
        mProgress.setMax(max);
        mProgress.setProgress(progress + 1);
        mProgressText.setText(getString(R.string.backup_progress_counter, progress + 1, max));

        // -1 with max 0 means there is nothing to back up, so the run ends as a success. -1 with a
        // non-zero max skips straight to the stage 2 spinner, and the counter goes INVISIBLE but
        // keeps its "0 of max" text.
        if (progress == -1) {
            if (max == 0) {
                // nothing to process, stop
                onCardsRefreshed(false);
            } else {
                // move to stage 2
                mIsBackingUp = false;
                mText.setText(R.string.backup_stage_2);
                mProgressText.setVisibility(View.INVISIBLE);
                mProgress.setVisibility(View.GONE);
                mProgressSpinner.setVisibility(View.VISIBLE);
            }
        } else if (progress == 0 && max != 0) {
            // backup started; show stage 1
            mText.setText(R.string.backup_stage_1_backup);
            // A progress of 0 with max 0 skips this branch and matches the progress == max branch
            // below, so it shows stage 2.
            mProgress.setVisibility(View.VISIBLE);
            mProgressSpinner.setVisibility(View.GONE);
            mProgressText.setVisibility(View.VISIBLE);
        } else if (progress == max) {
            // backup complete; move to stage 2
            mIsBackingUp = false;
            mText.setText(R.string.backup_stage_2);
            // The counter is emptied here, so onBackPressed no longer asks for confirmation once
            // the backup is complete.
            mProgressText.setText("");
            mProgress.setVisibility(View.GONE);
            mProgressSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the same +1 display scheme as updateBackupProgress. max is checked first, so 0 of 0
     * ends the run instead of showing stage 3.
     */
    protected void updateSyncProgress(int progress, int max) {
        // update progress bars
        mProgress.setMax(max);
        mProgress.setProgress(progress + 1);
        mProgressText.setText(getString(R.string.backup_progress_counter, progress + 1, max));

        if (max == 0) {
            // nothing to update, stop
            onCardsRefreshed(false);
        } else if (progress == 0) {
            // update started; show stage 3
            mText.setText(R.string.backup_stage_3_update);
            mProgress.setVisibility(View.VISIBLE);
            mProgressSpinner.setVisibility(View.GONE);
            mProgressText.setVisibility(View.VISIBLE);
        } else if (progress == max) {
            // update complete
            onCardsRefreshed(false);
        }
    }

    /**
     * Swaps the bar and counter for the spinner with the cancel text.
     */
    protected void cancelProgress() {
        mText.setText(R.string.backup_cancel);
        mProgress.setVisibility(View.GONE);
        mProgressSpinner.setVisibility(View.VISIBLE);
        // GONE, not INVISIBLE, makes onBackPressed skip its confirmation from here on.
        mProgressText.setVisibility(View.GONE);
    }

    private final BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A card error carries the extras "card_name" and "error_message". Each error opens
            // its own dialog and raises the open-dialog count.
            if (intent.getAction().equals(getString(R.string.broadcast_backup_error_card))) {
                String cardName = intent.getExtras().getString("card_name");
                String errorMessage = intent.getExtras().getString("error_message");
                showSynchronizeDialog(getString(R.string.error_card_error, cardName, errorMessage));
            } else if (intent.getAction().equals(getString(R.string.broadcast_backup_invalid_card))) {
                String cardName = intent.getExtras().getString("card_name");
                showSynchronizeDialog(getString(R.string.error_card_invalid, cardName));
            } else if (intent.getAction().equals(getString(R.string.broadcast_backup_expired))) {
                String cardName = intent.getExtras().getString("card_name");
                showSynchronizeDialog(getString(R.string.error_card_was_deleted, cardName));
            } else if (intent.getAction().equals(getString(R.string.broadcast_interrupt_backup))) {
                // The service reported an interrupt, so the run ends as interrupted without a
                // prompt.
                onCardsRefreshed(true);
            } else if (intent.getAction().equals(getString(R.string.broadcast_backup_failed))) {
                // The run stops counting as a backup before the failure dialog is shown.
                mIsBackingUp = false;
                showBackupFailureDialog();
            } else if (intent.getAction().equals(getString(R.string.broadcast_sync))) {
                // From now on the cancel prompt uses the update text.
                mIsBackingUp = false;
                mIsUpdating = true;
                updateSyncProgress(intent.getExtras().getInt("progress"), intent.getExtras().getInt("progress_total"));
            } else {
                // Reached only by broadcast_backup. It keeps the cancel prompt on the backup text
                // until stage 2 clears the flag.
                mIsBackingUp = true;
                updateBackupProgress(intent.getExtras().getInt("progress"), intent.getExtras().getInt("progress_total"));
            }
        }
    };

    /**
     * Ends the run. It shows the outcome and sets RESULT_OK in both cases, adding
     * EXTRA_INTERRUPTED=true when interrupted. On success it also asks the service for startup
     * tasks. It can run more than once and repeats these steps each time.
     */
    public void onCardsRefreshed(boolean interrupt) {
        mInterrupted = interrupt;

        // hide progress views
        mProgressSpinner.setVisibility(View.GONE);
        mProgress.setVisibility(View.GONE);
        mProgressText.setVisibility(View.INVISIBLE);

        // show the result message and finish, unless a dialog is still open
        if (interrupt) {
            mText.setText(getString(R.string.account_msg_interrupted));

            Intent result = new Intent();
            result.putExtra(EXTRA_INTERRUPTED, true);
            setResult(RESULT_OK, result);
        } else {
            mText.setText(getString(R.string.account_msg_syncfinished));
            setResult(RESULT_OK);

            Intent serviceIntent = new Intent(AccountSynchronizeActivity.this, CardService_.class);
            serviceIntent.setAction("startup_tasks");
            startService(serviceIntent);
        }

        // Closes only when no per-card dialog is open; the last OK finishes then.
        if (mSynchronizeDialogIsVisible == 0)
            finish();

        // Set after the check. For example, with two dialogs open nothing finishes here. The first
        // OK leaves 1, and the second leaves 0 and calls finish.
        mFinishedCalled = true;
    }

}
