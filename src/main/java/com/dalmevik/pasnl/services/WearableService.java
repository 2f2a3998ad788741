/*
 * Answers a message from a paired wearable by connecting a GoogleApiClient. Once connected, a
 * worker thread reads all cards in sorted order and turns each into a WearCardInfo holding the
 * title, id, logo and barcode PNGs and up to four text lines. It then serializes the cards to JSON
 * in batches and sends each batch back to the node that asked. nodeId and mGoogleApiClient are
 * shared between the message callback and the sender. Each new message disconnects the previous
 * client and replaces both, and the client is disconnected once the list has been sent.
 */
package com.dalmevik.pasnl.services;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.Field;
import com.dalmevik.pasnl.scanner.Barcode;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.pixplicity.kandinsky.Kandinsky;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import nl.qbusict.cupboard.QueryResultIterable;

import org.codehaus.jackson.map.ObjectMapper;

public class WearableService
        extends WearableListenerService
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    private static final long CONNECTION_TIME_OUT_MS = 100;
    private String nodeId;
    private GoogleApiClient mGoogleApiClient;

    @Override
    public synchronized void onMessageReceived(final MessageEvent messageEvent)
    {
        if (mGoogleApiClient != null)
        {
            // Drops the previous request's client, so that only the latest message's client gets
            // connected.
            mGoogleApiClient.disconnect();
        }
        nodeId = messageEvent.getSourceNodeId();
        Log.d("pasnl", "Message received" + messageEvent.getPath() + " " +nodeId) ;

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();
        // The connection completes asynchronously, and the list is sent from onConnected rather
        // than here.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint)
    {
        Log.d("pasnl", "Google API Client connected");
        // Each batch blocks on await() in reply, so the sending runs on its own thread instead of
        // the callback thread.
        new Thread(new Runnable() {
            public void run() {
                sendWearableCardList();
            }
        }).start();
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        Log.d("pasnl", "Google API Client failed");
    }

    /**
     * card information object suitable to be json serialized
     */

    public class WearCardInfo
    {
        /**
         * The fields are public so that ObjectMapper writes each one as a JSON property. The PNG
         * byte arrays come out as base64 strings.
         */
        public String title = null;
        public String field1 = null;
        public String field2 = null;
        public String field3 = null;
        public String field4 = null;
        public boolean isUnclassified;
        public String barcode = null;
        public long id = 0;
        public byte[] logo = null;
        public byte[] barcodeImg = null;
    }

    public synchronized void sendWearableCardList()
    {
        // If the client is not connected by the time this runs, nothing is sent and the client is
        // not disconnected here.
        if (!mGoogleApiClient.isConnected())
        {
            return;
        }
        QueryResultIterable<Card> cursor = Card.getAllCardsSorted(this);
        ArrayList<WearCardInfo> cardList = new ArrayList<>();

        if (cursor.getCursor().getCount() > 0) {
            int i = 0;
            for (Iterator<Card> it = cursor.iterator(); it.hasNext() ; ) {
                Card card = it.next();

                WearCardInfo wearInfo = new WearCardInfo();

                if (card.hasBarcode())
                {
                    wearInfo.barcode = card.getBarcode().getCode();
                    wearInfo.barcodeImg = getBarcode(card);
                }
                wearInfo.title = card.getTitle();
                wearInfo.id = card.getId();
                wearInfo.logo = getLogo(card);
                wearInfo.isUnclassified = card.isUnclassified();

                if ( card.isUnclassified() || card.hasActiveFields(this))
                {

                    // Unclassified cards contribute all their fields without captions. Other cards
                    // contribute only their active fields, each prefixed with its caption, such as
                    // "Number: 1234". Barcode and null fields are skipped.
                    Field[] fields = (card.isUnclassified()) ? card.getFields() : card.getActiveFields(this);

                    // prep key-value pairs in order of priority
                    for (Field field : fields)
                    {
                        if (field != null && !field.isBarcode())
                        {
                            String caption = card.isUnclassified() ? "" : field.caption + ": ";

                            // The text lines fill slots field1 to field4 in field order, and any
                            // non-barcode field after the fourth is dropped.
                            if (wearInfo.field1 == null) wearInfo.field1 = caption + field.value;
                            else if (wearInfo.field2 == null)
                                wearInfo.field2 = caption + field.value;
                            else if (wearInfo.field3 == null)
                                wearInfo.field3 = caption + field.value;
                            else if (wearInfo.field4 == null)
                                wearInfo.field4 = caption + field.value;
                        }
                    }
                }
                cardList.add(wearInfo);

                // Compares the loop index with the cursor's row count, so the final card always
                // closes the last batch.
                boolean last = (i == cursor.getCursor().getCount() - 1);

                // send the list in chunks; the first chunk is flagged as start
                if ((i > 0 && i % 9 == 0) || last)
                {
                    // A batch is sent at i = 9, 18, 27 and so on, and at the last card, so the
                    // first batch holds ten cards and later ones nine. start is true only for the
                    // batch ending at i ≤ 9. With 12 cards, cards 0–9 go out with start=true and
                    // end=false, and cards 10–11 with start=false and end=true. A single batch
                    // carries both flags set.
                    send(cardList, i <= 9, last);
                    cardList = new ArrayList<>();
                }
                i++;
            }
        } else
        {
            // With no cards, an empty JSON array is sent flagged as both start and end, so a reply
            // still goes out.
            send(cardList, true, true);
        }

        cursor.close();

        mGoogleApiClient.disconnect();
    }

    private void send(ArrayList<WearCardInfo> cardList, boolean start, boolean end)
    {
        // map object to json
        WearCardInfo r[] = new WearCardInfo[cardList.size()];
        cardList.toArray(r);
        ObjectMapper mapper = new ObjectMapper();

        try
        {
            String written = mapper.writeValueAsString(r);
            byte[] result = written.getBytes();

            reply(result, start, end);

        } catch (IOException e)
        {
            e.printStackTrace();
            // If serialization fails, an empty payload flagged start and end is sent instead, even
            // when earlier batches have already gone out.
            reply(new byte[0], true,true);
        }
    }
    private byte[] getLogo(Card card)
    {
        Bitmap logo = null;

        try {

            // Classified cards load their logo through Kandinsky directly. Unclassified cards use
            // their own logo file, fall back to Kandinsky's stored path, and are scaled square to
            // the list-item card width.
            if (!card.isUnclassified())
            {
                logo = Kandinsky.with(this).load(card).get();
            } else
            {
                File path = card.getLogoPath();
                if (path == null || ! path.exists())
                {
                    path = Kandinsky.with(this).getCardLogoPath(card);
                }
                if (path != null && path.exists())
                {
                    logo = Bitmap.createScaledBitmap(Kandinsky.with(this).load(path).get(), Config.getListItemCardWidth(this), Config.getListItemCardWidth(this), false);
                }
            }

        } catch (Exception e)
        {
            e.printStackTrace();
            // Any failure to load leaves the card without a logo instead of stopping the list.
            logo = null;
        }

        return (logo != null) ? encodeToPng(logo) : null;
    }

    private byte[] getBarcode(Card card)
    {

        Bitmap barcode = null;

        if (card.getBarcode().getCode() != null)
        {

            Barcode displayBarcode = card.getBarcode();
            // Unclassified cards with an incomplete barcode get the default format before being
            // rendered at 100×100.
            if (card.isUnclassified() && ! displayBarcode.isComplete())
            {
                displayBarcode.setFormat(Config.DEFAULT_UNCLASSIFIED_BARCODE_FORMAT);
            }
            barcode = displayBarcode.generateBitmap(100, 100);

        }  else if (card.hasBarcodeInFields())
        {

            card.setBarcodeFromFields();

            // getBarcode is read again after setBarcodeFromFields, so that the barcode taken from
            // the fields is the one rendered.
            Barcode displayBarcode = card.getBarcode();
            if (displayBarcode != null)
            {
                barcode = displayBarcode.generateBitmap(100, 100);
            }
        }

        return (barcode != null) ? encodeToPng(barcode) : null;
    }

    /**
     * Returns raw PNG bytes. The quality value has no effect on lossless PNG.
     */
    private byte[] encodeToPng(Bitmap image)
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The quality argument is ignored for PNG, which is lossless.
        image.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();

        return byteArray;
    }

    private void reply(byte[] message, boolean start, boolean end)
    {

        // The batch flags travel in the message path. For example, the first of several batches
        // goes to card_list+true-false and the final one to card_list+false-true.
        final String path = "card_list+"+start+"-"+end;

        // await() blocks the worker thread until the send completes. A failure is only logged, and
        // the remaining batches are still sent.
        MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(
                mGoogleApiClient, nodeId, path, message

        ).await();

        if (result.getStatus().isSuccess())
        {
            Log.v("pasnl", "Message: " + message + " sent to: " + nodeId);
        } else
        {
            // Log an error
            Log.v("pasnl", "ERROR: failed to send message " + result.getStatus().getStatusMessage() );
        }
    }
}
