/*
 * Shows one stored message: its image, card logo, title, start date, HTML body in a WebView, an
 * expiry label and an optional read-more link. onAfterViews loads the message from the local store
 * by one of two intent extras and fills the views. On first view it marks the message read
 * locally, reports that to the server in the background and refreshes badges. The options menu
 * toggles favourite, shares, and deletes after a confirmation; delete runs in the background and
 * on success deactivates the message locally, closes the screen and broadcasts updates.
 */
package com.dalmevik.pasnl.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.CardIdea;
import com.dalmevik.pasnl.api.DeleteMessageRequest;
import com.dalmevik.pasnl.api.Message;
import com.dalmevik.pasnl.api.MessageMarkAsRead;
import com.dalmevik.pasnl.services.CardService_;
import com.pixplicity.kandinsky.Kandinsky;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@SuppressWarnings("deprecation")
@EActivity(R.layout.activity_message)
public class MessageActivity extends PasNLActivity {

    /**
     * Intent extra key; when it is present, the home button just finishes this screen.
     */
    public final static String EXTRA_FLAG_FROM_CARD = "from_card";

    /**
     * Loaded in onAfterViews; the menu handlers check or assert it before use, since the menu can
     * be built before it is set.
     */
    private Message mMessage;

    @ViewById(R.id.image)
    protected ImageView ivImage;

    @ViewById(R.id.cardLogo)
    protected ImageView ivCardLogo;

    @ViewById(R.id.messageTitle)
    protected TextView tvMessageTitle;

    @ViewById(R.id.date)
    protected TextView tvDate;

    @ViewById(R.id.bt_more_info)
    protected TextView tvMoreInfo;

    @ViewById(R.id.tv_expires)
    protected TextView tvExpired;

    @ViewById(R.id.wv_message_description)
    protected WebView wvMessageDescription;

    @Click(R.id.bt_more_info)
    protected void tvMoreInfo() {
        String url = mMessage.getReadMoreLink();
        if (!url.contains("://")) {
            url = "http://" + url;
        }

        PasNL.getPasNL().sendStatistic("MessageDetail", "ReadMore", mMessage);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar can be absent depending on the theme, hence the null check before showing
        // the up arrow.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar!= null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @AfterViews
    @Override
    public void onAfterViews() {
        super.onAfterViews();
        // The lookup runs only while mMessage is unset, so a second onAfterViews call reuses the
        // message already loaded.
        if (mMessage == null) {
            if (getIntent().hasExtra("_idMessage")) {
                long id = getIntent().getLongExtra("_idMessage", 0);
                mMessage = Message.getById(this, id);
            } else if (getIntent().hasExtra("_messageidMessage")) {
                Intent fetchMessagesIntent = new Intent(this, CardService_.class);
                fetchMessagesIntent.setAction("all_messages");
                startService(fetchMessagesIntent);
                long id = getIntent().getLongExtra("_messageidMessage", 0);
                mMessage = Message.getByMessageId(this, id);
            }

            // With neither extra, or no stored match, the screen closes, and the return stops the
            // view code below from reading a null message.
            if (mMessage == null) {
                finish();
                return;
            }
        }

        if (mMessage.hasImage()) {
            kandinsky().loadImage(mMessage)
                    .error(R.drawable.placeholder)
                    .placeholder(R.drawable.placeholder)
                    .into(ivImage);
        } else {
            ivImage.setVisibility(View.GONE);
        }

        CardIdea cardIdea = CardIdea.getCardIdea(this, mMessage.getCategoryId());
        // A category id of 0 or a missing card idea falls back to the app icon as the logo.
        if (cardIdea != null && mMessage.getCategoryId() != 0) {

            Kandinsky.with(this).load(cardIdea).error(R.drawable.placeholder_logo).
                    placeholder(R.drawable.placeholder_logo).
                    noFade().
                    into(ivCardLogo);
        } else {
            ivCardLogo.setImageResource(R.drawable.ic_launcher6);
        }

        setTitle(mMessage.getCardTitle());

        tvMessageTitle.setText(mMessage.getTitle());
        tvDate.setText(mMessage.getStartDateTime() == null ? "" : PasNL.printDate(mMessage.getStartDateTime()));

        String displaynormal = "<body>" + mMessage.getContent() + "</body>";

        wvMessageDescription.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        wvMessageDescription.getSettings().setJavaScriptEnabled(false);
        wvMessageDescription.loadDataWithBaseURL(null, displaynormal.replace("http://", "https://"), "text/html", null, null);

        if (!mMessage.hasReadMore()) {
            tvMoreInfo.setVisibility(View.GONE);
        }

        // Only expiration level 1 shows the expired label; every other value hides it.
        if (mMessage.getExpirationLevel() == 1) {
            tvExpired.setVisibility(View.VISIBLE);
        } else {
            tvExpired.setVisibility(View.GONE);
        }

        // Only an unread message gets here: the local read flag is stored before the background
        // server call and the badge refresh.
        if (!mMessage.isRead()) {
            mMessage.markAsRead().store(this);
            markAsRead();
            getPasNL().updateBadges();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.coupon, menu);
        if (mMessage != null) {
            updateFavIcon(menu.findItem(R.id.action_fav));
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The favourite icon is refreshed each time the menu is prepared, and the share item is
        // hidden when the message has no share button.
        super.onPrepareOptionsMenu(menu);
        if (mMessage != null) {
            updateFavIcon(menu.findItem(R.id.action_fav));
            if (!mMessage.hasShareButton()) {
                menu.findItem(R.id.action_share).setVisible(false);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        PasNL.assertNotNull(mMessage);

        switch (item.getItemId()) {
            case R.id.action_fav:
                // Toggles and stores the favourite flag, then sends a sticky broadcast so that
                // receivers registering later still get the favourite change.
                mMessage.setFavorite(!mMessage.isFavorite()).store(this);
                updateFavIcon(item);
                sendStickyBroadcast(new Intent(getString(R.string.broadcast_fav_updated)));
                break;
            case R.id.action_share:

                PasNL.getPasNL().sendStatistic("MessageDetail", "Share", mMessage);

                String shareText = mMessage.getShareText();
                // Without share text from the message, the title is filled into the default
                // share_text string.
                if (shareText == null) {
                    shareText = getString(R.string.share_text, mMessage.getTitle());
                }
                Toast.makeText(this, R.string.toast_share_loading, Toast.LENGTH_SHORT).show();
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, mMessage.getShareSubject());
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
                break;
            case R.id.action_remove:
                // Delete is offered only with a connection; without one, nothing happens here.
                if (PasNL.hasConnection(this, false)) {
                    askForDelete();
                }
                break;
            // Without the from_card extra, this case falls through to default and the superclass
            // handles the home item.
            case android.R.id.home:
                if (getIntent().hasExtra(EXTRA_FLAG_FROM_CARD)) {
                    finish();
                    return true;
                }
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateFavIcon(MenuItem item) {
        item.setIcon(mMessage.isFavorite() ? R.drawable.ic_menu_star : R.drawable.ic_menu_star_off);
    }

    protected void askForDelete() {
        // The delete call runs only after the positive button is pressed; cancel just dismisses
        // the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.dialog_delete_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delete();
                    }
                })
                .show();
    }

    @Background
    protected void markAsRead() {
        try {
            if (PasNL.hasConnection(this, true)
                    && mApi.messageMarkAsRead(new MessageMarkAsRead(getPasNL().getDeviceUuid(), mMessage.getMessageId())).success) {
                mMessage.markAsReadSucceeded().store(this);
            }
        } catch (Exception e) {
            Log.e("pasnl", Log.getStackTraceString(e));
        }
    }

    @Background()
    protected void delete() {
        boolean success;
        try {
            // A thrown exception counts as failure, so it ends in the same error dialog as a
            // server refusal.
            success = mApi.deleteMessage(new DeleteMessageRequest(getPasNL().getDeviceUuid(), mMessage.getMessageId())).success;
        } catch (Exception e) {
            Log.e("pasnl", Log.getStackTraceString(e));
            success = false;
        }
        if (success) {
            // Read before setFavorite(false) overwrites it, to know whether the favourites
            // overview needs an update broadcast.
            boolean wasFav = mMessage.isFavorite();
            // The message is kept locally but marked inactive and no longer favourite, and the
            // activity finishes before the broadcasts go out.
            mMessage.setIsActive(false).setFavorite(false).store(this);
            finish();
            sendOrderedBroadcast(new Intent(getString(R.string.broadcast_messages_updated)), null);
            //broadcast to update fav overview
            if (wasFav) {
                sendOrderedBroadcast(new Intent(getString(R.string.broadcast_fav_updated)), null);
            }
        } else {
            // On failure the local message is left unchanged and the screen stays open.
            showNeutralDialog(R.string.app_name, R.string.error_delete_message);
        }
    }
}
