/*
 * Lists stored messages, opens one on tap and deletes one after a long press and a confirmation.
 * The adapter starts without a cursor; rows come from runQueryOnBackgroundThread, which uses a
 * FilterQueryProvider when one is set. bindView maps each row to a Message with Cupboard and fills
 * in the card title, the title, the plain-text content, the start date and the read or expired
 * markers. Deletion goes from long press to popup menu to dialog to a background thread running
 * deleteMessage. Only when the API reports success does deleteMessage mark the message read and
 * inactive, store it, refresh badges and send broadcasts.
 */
package com.dalmevik.pasnl.db;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.activities.MessageActivity_;
import com.dalmevik.pasnl.activities.PasNLActivity;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.DeleteMessageRequest;
import com.dalmevik.pasnl.api.Message;

import nl.qbusict.cupboard.CupboardFactory;

public class MessageCursorAdapter extends CursorAdapter {

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    /**
     * When non-null, the list belongs to one card, and taps tell the message screen which card
     * they came from.
     */
    private Card mCard;

    public MessageCursorAdapter(Context context, Card card) {
        // A null cursor and flags 0 mean no rows and no automatic requery until a cursor is
        // supplied, for example through filtering.
        super(context, null, 0);
        mLayoutInflater = LayoutInflater.from(context);

        mContext = context;
        mCard = card;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // Filtering goes through the provider when one is set, such as a
        // MessageFilterQueryProvider; otherwise the base CursorAdapter behaviour applies.
        FilterQueryProvider filter = getFilterQueryProvider();
        if (filter != null) {
            return filter.runQuery(constraint);
        }
        return super.runQueryOnBackgroundThread(constraint);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.list_item_message, parent, false);
    }

    @Override
    public void bindView(View v, final Context context, Cursor cursor) {
        final Message message = CupboardFactory.cupboard().withCursor(cursor).get(Message.class);

        TextView titleTV = v.findViewById(R.id.tv_message_title);
        TextView dateTV = v.findViewById(R.id.tv_date);
        TextView cardtypeTV = v.findViewById(R.id.tv_cardtype);
        TextView descriptionTV = v.findViewById(R.id.tv_description);


        String cardTitle =  message.getCardTitle();

        cardtypeTV.setText(cardTitle);
        titleTV.setText(message.getTitle());

        if (message.getContent() != null) {
            // Content is treated as HTML; fromHtml followed by toString drops the markup so tags
            // never show as text.
            descriptionTV.setText(Html.fromHtml(message.getContent()).toString());
        }

        // A missing start date shows an empty string, so printDate is only called with a value.
        dateTV.setText(message.getStartDateTime() == null ? "" : PasNL.printDate(message.getStartDateTime()));
        // Expired takes precedence over read state: the expired label shows and the unread marker
        // is hidden whatever isRead returns.
        if (message.hasExpired()) {
            v.findViewById(R.id.tv_expired).setVisibility(View.VISIBLE);
            v.findViewById(R.id.tv_unread).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.tv_expired).setVisibility(View.GONE);
            if (message.isRead()) {
                // INVISIBLE rather than GONE keeps the marker's space, so read and unread rows
                // line up.
                v.findViewById(R.id.tv_unread).setVisibility(View.INVISIBLE);
            } else {
                v.findViewById(R.id.tv_unread).setVisibility(View.VISIBLE);
            }
        }
        // Enables the long press that opens the delete menu below.
        v.setLongClickable(true);
        v.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Intent intent = new Intent(context, MessageActivity_.class);
                // The card extras are added only when the adapter was built for a card; the
                // message id is always sent.
                if(mCard != null) {
                    intent.putExtra("from_card",true);
                    intent.putExtra("_idCard", mCard.getId());
                }
                intent.putExtra("_idMessage",  message.getId());
                context.startActivity(intent);
            }
        });

        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {

                // On older versions no menu appears, but the long press is still reported as
                // handled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    PopupMenu popup = new PopupMenu(mContext, v);
                    popup.inflate(R.menu.delete_action);

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.action_remove) {
                                // Without a connection nothing happens, yet the menu click still
                                // counts as handled; the connection is checked again when the user
                                // confirms.
                                if(PasNL.hasConnection(mContext,false)){
                                    askForDelete(message);
                                 }
                                return true;
                            }
                            return false;
                        }
                    });
                    popup.show();
                }

                return true;
            }
        });
    }

    /**
     * Cancel closes the dialog and does nothing else. Confirming checks the connection again and
     * runs deleteMessage on a new thread; any exception there is only logged under the tag
     * "pasnl".
     */
    private void askForDelete(final Message message){

        new AlertDialog.Builder(mContext)
                .setTitle(R.string.app_name)
                .setMessage(R.string.dialog_delete_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        if(PasNL.hasConnection(mContext,false)) {
                            Thread task = new Thread() {
                                @Override public void run() {
                                    try {
                                        deleteMessage(message);
                                    } catch (Exception e) {
                                        Log.e("pasnl", Log.getStackTraceString(e));
                                    }
                                }
                            };
                            task.start();
                        }
                    }
                })
                .show();
    }

    /**
     * Blocks on the API call, so it is run from the worker thread in askForDelete. mContext must
     * be a PasNLActivity because it is cast to reach the API.
     */
    public void deleteMessage(Message message) {
        String deviceId =PasNL.getPasNL().getDeviceUuid();

        DeleteMessageRequest request = new DeleteMessageRequest(deviceId, message.getMessageId());

        if (((PasNLActivity) mContext).getApi().deleteMessage(request).success) {
            // Read before setFavorite(false) clears it, so the favourites broadcast goes out only
            // when a favourite was deleted.
            boolean wasFavorite = message.isFavorite();
            // The message is marked read and inactive rather than removed, so it drops out of
            // queries that ask for isActive=1.
            message.markAsRead();
            message.markAsReadSucceeded();
            message.setIsActive(false).setFavorite(false).store(mContext);

            PasNL.getPasNL().updateBadges();

            // Ordered broadcasts, whose actions are string resources, tell listening screens to
            // reload messages and, if needed, favourites.
            Intent intent = new Intent(mContext.getString(R.string.broadcast_messages_updated));
            mContext.sendOrderedBroadcast(intent, null);

            if(wasFavorite) {
                Intent favIntent = new Intent(mContext.getString(R.string.broadcast_fav_updated));
                mContext.sendOrderedBroadcast(favIntent, null);
            }
        }
    }
}
