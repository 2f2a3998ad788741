/*
 * Runs the app's remote sync work on one background thread: onStartCommand wraps each start
 * intent's action and extras in a Message, and ServiceHandler dispatches on that action to methods
 * that call the ApiClient, write the results into the local Cupboard tables, and report back
 * mainly through broadcasts whose count extra is -1 for most failures. Every action that
 * handleMessage dispatches runs on the same looper, so those actions execute one after another in
 * arrival order. Shared preferences carry sync state between runs. The backup flow runs
 * backupCards, then fetchUserCards in backup mode, then updateCardsFromAPI, and backupCompleted,
 * downloadCompleted and updateCompleted record how far it got.
 */
package com.dalmevik.pasnl.services;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.StaleDataException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.Ad;
import com.dalmevik.pasnl.api.AdImage;
import com.dalmevik.pasnl.api.ApiClient;
import com.dalmevik.pasnl.api.BootstrapcacheResponse;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.CardApiTokenResponse;
import com.dalmevik.pasnl.api.CardBalanceResponse;
import com.dalmevik.pasnl.api.CardIdea;
import com.dalmevik.pasnl.api.CardIdeaListResponse;
import com.dalmevik.pasnl.api.CardListResponse;
import com.dalmevik.pasnl.api.CardStatusResponse;
import com.dalmevik.pasnl.api.CardTransaction;
import com.dalmevik.pasnl.api.CardTransactionListResponse;
import com.dalmevik.pasnl.api.Coupon;
import com.dalmevik.pasnl.api.CouponMarkAsRead;
import com.dalmevik.pasnl.api.CreateCardRequest;
import com.dalmevik.pasnl.api.CreateCardResponse;
import com.dalmevik.pasnl.api.CreateUnclassifiedCard;
import com.dalmevik.pasnl.api.DeletedCard;
import com.dalmevik.pasnl.api.ExpiredResponse;
import com.dalmevik.pasnl.api.Field;
import com.dalmevik.pasnl.api.HelpResponse;
import com.dalmevik.pasnl.api.MessageMarkAsRead;
import com.dalmevik.pasnl.api.RegisterRequest;
import com.dalmevik.pasnl.api.SuccessResponse;
import com.dalmevik.pasnl.api.UploadClient;
import com.dalmevik.pasnl.db.CupboardSQLiteOpenHelper;
import com.pixplicity.kandinsky.Kandinsky;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.qbusict.cupboard.QueryResultIterable;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.springframework.core.io.FileSystemResource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;

/**
 * AndroidAnnotations generates a subclass from this annotation that fills mPrefs, mApi and
 * mUploadApi. onCreate reads all three, so the service has to be started through that generated
 * class for them to be set.
 */
@EService
public class CardService extends Service {

    private static final String TAG = CardService.class.getSimpleName();

    /**
     * Action strings that handleMessage matches against the action copied from the start intent.
     * An intent whose action matches none of the branches does no work but is still released
     * through stopSelf. FETCH_MESSAGE reads its category from EXTRA_CARD_TYPE, while
     * FETCH_CARD_MESSAGES and the other per-card actions read EXTRA_CATEGORY.
     */
    public static final String FETCH_USER_CARDS = "user_cards";
    public static final String REFRESH_CARDS = "refresh_cards";
    public static final String BOOTSTRAP_CACHE = "bootstrap_cache";
    public static final String FETCH_MESSAGE = "messages";
    public static final String FETCH_ALL_MESSAGES = "all_messages";
    public static final String FETCH_EXPIRED_CARDS = "expired_cards";
    public static final String DELETE_CARD =  "delete_card";
    public static final String MARK_DIRTY_MESSAGES = "mark_dirty_messages";
    public static final String STARTUP_TASKS = "startup_tasks";
    public static final String FETCH_HELP = "help";
    public static final String BACKUP_USER_CARDS = "backup_cards";
    public static final String FETCH_CARD_TRANSACTIONS = "card_transactions";
    public static final String FETCH_CARD_BALANCE = "card_balance";
    public static final String FETCH_COUPON = "coupons";
    public static final String FETCH_CARD_STATUSSES = "card_statusses";
    public static final String FETCH_ALL_COUPONS = "all_coupons";

    /**
     * Extra keys for start intents and result broadcasts. EXTRA_COUNT carries the result of most
     * broadcasts sent here: a number of items, 1 for a balance or status update, 0 for a card
     * deletion, and -1 for most failures.
     */
    public static final String EXTRA_MESSAGE_ID = "message_id";
    public static final String EXTRA_CARD_NAME = "card_name";
    public static final String EXTRA_CARD_ID = "card_id";
    public static final String EXTRA_CARD_TYPE = "card_type";
    public static final String EXTRA_COUNT = "count";
    public static final String EXTRA_ERROR_MESSAGE = "error_message";
    public static final String EXTRA_IS_UPDATE = "is_update";
    public static final String EXTRA_BARCODE = "barcode";
    public static final String EXTRA_CATEGORY = "card_category_id";
    public static final String EXTRA_PROGRESS = "progress";
    public static final String EXTRA_PROGRESS_TOTAL = "progress_total";
    /**
     * Sent as the EXTRA_PROGRESS value of the last upload progress broadcast, after a backup loop
     * that was not interrupted. Real progress indexes start at 0, so receivers can tell completion
     * apart from an index.
     */
    public static final int BACKUP_PROGRESS_FINISHED = -1;

    /**
     * Further actions handled in handleMessage. For messages, coupons and ads, the FETCH_CARD_
     * actions pass a category from EXTRA_CATEGORY. A category of 0, which is also the default when
     * the extra is absent, makes the fetch cover every category.
     */
    public static final String FETCH_ALL_CARDS = "all_cards";
    public static final String FETCH_SUB_CARDS = "sub_cards";
    public static final String FETCH_CARD_MESSAGES = "fetch_messages";
    public static final String FETCH_CARD_COUPONS = "fetch_coupons";
    public static final String FETCH_ALL_ADS = "all_ads";
    public static final String FETCH_CARD_ADS = "fetch_ads";
    public static final String FETCH_Ad = "ads";
    public static final String NEXT_AD_PAGE = "next_ad_page";

    /**
     * Shared preferences that hold sync state across service instances: the registration flag and
     * version code, the bootstrap stamps with their matching *Updated flags, the three backup
     * phase flags, and the favorites snapshot favsBackup.
     */
    @Pref
    protected Prefs_ mPrefs;

    @Bean
    protected ApiClient mApi;

    @Bean
    protected UploadClient mUploadApi;

    /**
     * Handler on the background HandlerThread created in onCreate; every start command is queued
     * to it.
     */
    private ServiceHandler mServiceHandler;
    /**
     * Static, so it is shared by every instance of the service. It is set by the interrupt action,
     * by image load failures in updateCardsFromAPI and by failed requests in backupCards.
     * backupCards clears it on entry and on exit, and its loop stops after the current card once
     * the flag is set.
     */
    private static boolean mInterruptBackup;

    /**
     * Re-entry guards for fetchMessages, fetchCoupons and fetchAds: while a flag is set, the
     * matching method returns 0 at once. Each return path taken after a flag is set clears it
     * again, including the catch blocks.
     */
    private boolean isFetchingMessages = false;
    private boolean isFetchingCoupons = false;
    private boolean isFetchingAds = false;

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs each queued start command on the background thread, then releases it with
         * stopSelf(msg.arg1). Because arg1 holds the start id, Service stops only once the most
         * recent start has been handled.
         */
        @Override
        public void handleMessage(Message msg) {
            // When the preferences flag the app version as outdated, every action is skipped and
            // no network call is made; the start is released at once.
            if (mPrefs.versionNotUpToDate().get()) {
                stopSelf(msg.arg1);
                return;
            }
            Config.setMessageConverters(CardService.this, mApi);
            // The key matches the one onStartCommand adds to the extras bundle. A start intent
            // without an action gives null, which matches none of the branches.
            String action = msg.getData().getString("intentaction");
            // bootstrapCache can itself call fetchAllCards when its stamps show the card list is
            // stale, so this action may fetch the catalogue twice. The call here runs
            // unconditionally.
            if (FETCH_ALL_CARDS.equals(action)) {
                bootstrapCache();
                fetchAllCards();
            } else if (FETCH_SUB_CARDS.equals(action)) {
                // A missing EXTRA_CARD_ID gives 0, which is passed on unchanged as the parent card
                // idea id of the sub card request.
                long cardId = msg.getData().getLong(EXTRA_CARD_ID, 0L);
                fetchSubCards(cardId, false);
            } else if (FETCH_USER_CARDS.equals(action)) {
                // Non-silent, non-backup fetch: every returned card overwrites its local copy, and
                // a cards_updated broadcast reports the count.
                bootstrapCache();
                fetchUserCards(false, false);
            } else if (REFRESH_CARDS.equals(action)) {
                bootstrapCache();
                refreshUserCards();
            } else if (BOOTSTRAP_CACHE.equals(action)) {
                bootstrapCache();
            } else if (FETCH_MESSAGE.equals(action)) {
                int categoryId = msg.getData().getInt(EXTRA_CARD_TYPE, 0);
                fetchMessages(categoryId, false);
            } else if (FETCH_ALL_MESSAGES.equals(action)) {
                fetchMessages(0, false);
            } else if (FETCH_EXPIRED_CARDS.equals(action)) {
                fetchExpiredCards();
            } else if (DELETE_CARD.equals(action)) {
                long cardId = msg.getData().getLong(EXTRA_CARD_ID, 0L);
                deleteCard(cardId);
            } else if (MARK_DIRTY_MESSAGES.equals(action)) {
                markOldMessagessAsRead();
            } else if (STARTUP_TASKS.equals(action)) {
                // Startup order: coupon redemptions, card statuses, the bootstrap check and the
                // deletion of soft-removed cards run before messages, coupons and ads are fetched.
                // The locally stored read markers are pushed to the server last.
                Coupon.redeemCoupons(CardService.this, mApi);
                Coupon.redeemFullSavingCards(CardService.this, mApi);
                fetchStatussesOfAllCards();
                bootstrapCache();
                deleteSoftlyRemovedCard();
                fetchMessages(0, false);
                fetchCoupons(false, 0, "");
                fetchAds(false, 0);
                markOldMessagessAsRead();
                markOldCouponsAsRead();
            } else if (FETCH_HELP.equals(action)) {
                fetchHelp();
            } else if (BACKUP_USER_CARDS.equals(action)) {
                // Cards are uploaded first unless an earlier run finished that phase. backupCards
                // calls fetchUserCards(true, true) itself, so a backup that is not interrupted
                // also ends in the download and image phase.
                if (!mPrefs.backupCompleted().get()) {
                    backupCards();
                } else {
                    fetchUserCards(true, true);
                }
            } else if (action != null && action.equals(getString(R.string.broadcast_interrupt_backup))) {
                mInterruptBackup = true;
            } else if (FETCH_CARD_TRANSACTIONS.equals(action)) {
                String barcode = msg.getData().getString(EXTRA_BARCODE, null);
                long cardId = msg.getData().getLong(EXTRA_CARD_ID, 0L);
                // The transaction window runs from one calendar month back until now. Calendar.add
                // clamps the day to the shorter month, so a start on day 31 that follows a 30-day
                // month asks from day 30.
                Calendar startCal = Calendar.getInstance();
                startCal.add(Calendar.MONTH, -1);
                Date startDate = startCal.getTime();
                fetchTransactions(barcode, PasNL.formatForApi(startDate), PasNL.formatForApi(Calendar.getInstance().getTime()), cardId);
            } else if (FETCH_CARD_BALANCE.equals(action)) {
                long cardId = msg.getData().getLong(EXTRA_CARD_ID, 0L);
                fetchCardBalance(cardId);
            } else if (FETCH_CARD_STATUSSES.equals(action)) {
                fetchStatussesOfAllCards();
            } else if (FETCH_ALL_COUPONS.equals(action)) {
                fetchCoupons(false, 0, "");
            } else if (FETCH_ALL_ADS.equals(action)) {
                fetchAds(false, 0);
            } else if (FETCH_CARD_MESSAGES.equals(action)) {
                int categoryId = msg.getData().getInt(EXTRA_CATEGORY, 0);
                fetchMessages(categoryId, false);
            } else if (FETCH_CARD_COUPONS.equals(action)) {
                int categoryId = msg.getData().getInt(EXTRA_CATEGORY, 0);
                String barcode = msg.getData().getString(EXTRA_BARCODE);
                fetchCoupons(false, categoryId, barcode);
            } else if (FETCH_CARD_ADS.equals(action)) {
                int categoryId = msg.getData().getInt(EXTRA_CATEGORY, 0);
                fetchAds(false, categoryId);
            } else if (NEXT_AD_PAGE.equals(action)) {
                // Only relays the next ad page signal as a broadcast with count -1; no API call is
                // made.
                sendBroadCast(R.string.broadcast_ad_next_page, -1);
            }

            stopSelf(msg.arg1);
        }
    }

    /**
     * Prepares both API clients, starts the worker thread, and queues a device registration before
     * any start command can be queued, since onStartCommand runs only after onCreate returns.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Config.prepareApiClient(this, mApi);
        Config.setUploadMessageConverter(this, mUploadApi);

        // Background-priority thread whose looper runs all handler work one message at a time; it
        // lives until onDestroy quits the looper.
        HandlerThread thread = new HandlerThread(CardService.class.getCanonicalName(),
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        // Stays 0 if the package lookup fails, and then the upgrade check below cannot see a newer
        // version.
        int versionCode = 0 ;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pInfo.versionCode;
        }
        catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Registration is queued when the device was never marked registered or when the installed
        // version code is higher than the stored one. The stored code is updated first so that the
        // request carries it. isRegistered is written true right after queuing, whatever the
        // request's outcome, so a later onCreate queues registration again only after the version
        // code rises.
        if(!mPrefs.isRegistered().get() || versionCode > mPrefs.versionCode().get()) {
            mPrefs.versionCode().put(versionCode);
            // onCreate runs on the main thread, where no network call may run, so the registration
            // runs first on the service's thread, ahead of the actions the service is started with.
            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    registerDevice();
                }
            });
            mPrefs.isRegistered().put(true);
        }
    }

    /**
     * Quitting the looper ends the worker thread. Looper.quit discards messages still queued, so
     * pending actions are dropped.
     */
    @Override
    public void onDestroy() {
        mServiceHandler.getLooper().quit();
        super.onDestroy();
    }

    /**
     * Hands the start over to the worker thread and returns at once. intent.getExtras() is reused
     * as the message data, with the action added under "intentaction", so an extra of that name
     * would be overwritten. START_NOT_STICKY means the system does not recreate a killed service
     * unless new starts are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;

        Bundle bundle = intent.getExtras();
        if (bundle == null) bundle = new Bundle();
        bundle.putString("intentaction", intent.getAction());
        msg.setData(bundle);
        mServiceHandler.sendMessage(msg);
        return START_NOT_STICKY;

    }

    /**
     * No binding is offered; all work arrives through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sends the device UUID with the stored version code. isRegistered is set only when the
     * response reports success, and any error is just logged.
     */
    protected void registerDevice() {
        try {
            if (mApi.registerDevice(new RegisterRequest(getDeviceUuid(), mPrefs.versionCode().get())).success) {
                mPrefs.isRegistered().put(true);
            }
        } catch (Exception e) {
            Log.e("pasnl", Log.getStackTraceString(e));
        }
    }

    /**
     * Asks the server for its current version stamps and refetches only what changed: the card
     * list, the help pages, the ads, and the images of unclassified cards. Each part is refetched
     * when no stamp is stored yet, when its *Updated flag shows the previous fetch did not finish,
     * or when the server stamp differs from the stored one. In that last case the flag is cleared
     * first. fetchAllCards, fetchHelp and fetchAds set these flags back to true on their success
     * paths.
     */
    protected void bootstrapCache() {
        try {
            BootstrapcacheResponse response = mApi.bootstrapCache(getDeviceUuid());
            if (response != null) {
                // Example: a list stamp is stored, listUpdated is true, and the server sends a
                // different cwList. listUpdated goes false and the catalogue is refetched. If that
                // fetch fails, the still-false flag forces a refetch on the next bootstrap, even
                // though the new stamp is stored at the end of this method.
                if (TextUtils.isEmpty(mPrefs.bootstrapCacheList().get()) || !mPrefs.listUpdated().get()) {
                    fetchAllCards();
                } else if (!response.cwList.equals(mPrefs.bootstrapCacheList().get())) {
                    mPrefs.listUpdated().put(false);
                    fetchAllCards();
                }
                if (TextUtils.isEmpty(mPrefs.bootstrapCacheHelp().get()) || !mPrefs.helpUpdated().get()) {
                    fetchHelp();
                } else if (!response.help.equals(mPrefs.bootstrapCacheHelp().get())) {
                    mPrefs.helpUpdated().put(false);
                    fetchHelp();
                }
                if (TextUtils.isEmpty(mPrefs.bootstrapCacheAds().get()) || !mPrefs.adsUpdated().get()) {
                    fetchAds(false, 0);
                } else if (!response.ads.equals(mPrefs.bootstrapCacheAds().get())) {
                    mPrefs.adsUpdated().put(false);
                    fetchAds(false, 0);
                }

                // Per-card image stamps. Each key of unclassifiedImage is a card's account
                // verified id as text and each value is that card's image stamp, and both are
                // mirrored in the raw preference file under the same key. Values are ordered with
                // String.compareTo, so a card is queued when it has no stored stamp or its stored
                // stamp sorts lower. For example, a stored "0005" against "0007" queues the card,
                // while against "0003" it does not.
                List<Long> idsThatNeedUpdate = new ArrayList<>();
                String latestUpdateTime = null;
                SharedPreferences sharedPreferences = mPrefs.getSharedPreferences();
                SharedPreferences.Editor editor = sharedPreferences.edit();

                for (Map.Entry<String,String> entry : response.unclassifiedImage.entrySet()) {
                    if (!sharedPreferences.contains(entry.getKey()) || sharedPreferences.getString(entry.getKey(), "").compareTo(entry.getValue()) < 0) {
                        idsThatNeedUpdate.add(Long.parseLong(entry.getKey()));
                        editor.putString(entry.getKey(), entry.getValue());
                    }
                    // latestUpdateTime ends as the highest value in the map, or stays null when
                    // the map is empty.
                    if(latestUpdateTime == null || latestUpdateTime.compareTo(entry.getValue()) < 0) latestUpdateTime = entry.getValue();
                }
                // Images are refetched only when the highest stamp differs from the stored one, or
                // when none is stored. The staged per-card stamps are committed here too, so an
                // empty map writes nothing.
                if (latestUpdateTime != null) {
                    if (TextUtils.isEmpty(mPrefs.lastModifiedOnUnclassifiedImage().get())) {
                        updateUnclassifiedImagesFromAPI(idsThatNeedUpdate);
                    } else if (!latestUpdateTime.equals(mPrefs.lastModifiedOnUnclassifiedImage().get())) {
                        updateUnclassifiedImagesFromAPI(idsThatNeedUpdate);
                    }
                    mPrefs.lastModifiedOnUnclassifiedImage().put(latestUpdateTime);
                    editor.apply();
                }

                // Stamps are stored after the refetch checks, so the next bootstrap compares
                // against this response.
                mPrefs.bootstrapCacheList().put(response.cwList);
                mPrefs.bootstrapCacheHelp().put(response.help);
                mPrefs.showExtendedBarcode().put(response.hasExtendedBarcode);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Checks local database for messages that have been marked as read in the local database,
     * but failed to mark as read in the online database.
     */
    protected void markOldMessagessAsRead() {
        // Without a connection nothing is queried or sent, and the dirty flags stay set for a
        // later run.
        if (!PasNL.hasConnection(CardService.this, true)) return;
        try {
            // Only messages that were read locally, are still active and are flagged isReadDirty
            // are pushed.
            QueryResultIterable<com.dalmevik.pasnl.api.Message> iterator = cupboard().withContext(CardService.this).query(Config.ALL_MESSAGES_URI, com.dalmevik.pasnl.api.Message.class).withSelection("isRead=1 AND isActive=1 AND isReadDirty=1").query();
            if (iterator != null) {
                for (com.dalmevik.pasnl.api.Message message : iterator) {
                    try {
                        // A success response stores markAsReadSucceeded for the message. A
                        // non-success response leaves the message dirty for the next pass, while
                        // an exception closes the cursor and ends the whole pass.
                        if (mApi.messageMarkAsRead(new MessageMarkAsRead(getDeviceUuid(), message.getMessageId())).success) {
                            Log.i("pasnl", "Marking old message '" + message.getTitle() + "' as read... done");
                            message.markAsReadSucceeded().store(CardService.this);
                        } else {
                            Log.i("pasnl", "Marking old message '" + message.getTitle() + "' as read... nope");
                        }
                    } catch (Exception e) {
                        iterator.close();
                        Log.e("pasnl", Log.getStackTraceString(e));
                        break;
                    }
                }
                iterator.close();
            }
        } catch (StaleDataException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes locally read coupons to the server the same way markOldMessagessAsRead does for
     * messages. A success stores markAsReadSucceeded, a refusal leaves the coupon dirty, and an
     * exception ends the pass after closing the cursor.
     */
    protected void markOldCouponsAsRead() {
        if (!PasNL.hasConnection(CardService.this, true)) return;
        QueryResultIterable<Coupon> iterator = cupboard().withContext(CardService.this).query(Config.ALL_COUPONS_URI, Coupon.class).withSelection("isRead=1 AND isActive=1 AND isReadDirty=1").query();
        if (iterator != null) {
            for (Coupon coupon : iterator) {
                try {
                    if (mApi.couponMarkAsRead(new CouponMarkAsRead(getDeviceUuid(), coupon.getCouponId())).success) {
                        Log.i("pasnl", "Marking old message '" + coupon.getTitle() + "' as read... done");
                        coupon.markAsReadSucceeded().store(CardService.this);
                    } else {
                        Log.i("pasnl", "Marking old message '" + coupon.getTitle() + "' as read... nope");
                    }
                } catch (Exception e) {
                    iterator.close();
                    Log.e("pasnl", Log.getStackTraceString(e));
                    break;
                }
            }
            iterator.close();
        }
    }


    /**
     * Fetched expired cards from online database and marks tagged cards as DELETED in the local database.
     */
    private void fetchExpiredCards() {
        // Works in two passes. Cards in the server's expired list are marked deleted, then every
        // local card whose account verified id is absent from that list is marked not deleted, so
        // the list alone decides the flag. A null response changes nothing. An exception sends
        // cards_updated with -1, while success sends no broadcast.
        try {
            ExpiredResponse expiredResponse = mApi.fetchExpiredCards(getDeviceUuid());
            if (expiredResponse != null) {
                if (expiredResponse.rowset.length > 0) {
                    for (ExpiredResponse.ExpiredCard expiredCard : expiredResponse.rowset) {
                        Card card = expiredCard.getCard(this);
                        if (card != null) {
                            card.setDeleted(true);
                            card.store(this);
                        }
                    }
                }
                // Cards that are not in the expired list are no longer marked as deleted
                QueryResultIterable<Card> cards = cupboard().withContext(this).query(Config.USER_CARDS_URI, Card.class).query();
                for (Card card : cards) {
                    boolean found = false;
                    for (ExpiredResponse.ExpiredCard expiredCard : expiredResponse.rowset) {
                        if (expiredCard.cwAccountVerifiedId == card.getAccountVerifiedId()) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        card.setDeleted(false);
                        card.store(this);
                    }
                }
                cards.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendBroadCast(R.string.broadcast_cards_updated, -1);
        }
    }

    /**
     * Copies type and status from the server onto every local card with a matching account
     * verified id, and resets a card missing from the response to type "full" and status "active".
     * Example: with local cards A and B and a response listing only A, A takes the server values
     * and B becomes full and active. The method ends with cardbalance_updated carrying 1; failures
     * are only logged.
     */
    private void fetchStatussesOfAllCards() {
        if (!PasNL.hasConnection(CardService.this, true)) return;
        try {

            CardStatusResponse statusResponse = mApi.fetchStatussesOfAllCards(getDeviceUuid());
            QueryResultIterable<Card> cards = cupboard().withContext(CardService.this).query(Config.USER_CARDS_URI, Card.class).query();
            for (Card card : cards) {
                boolean found = false;
                for (CardStatusResponse.CardStatus cardStatus : statusResponse.rowset) {
                    if (cardStatus.getAccountVerifiedId() == card.getAccountVerifiedId()) {
                        card.setType(cardStatus.getType());
                        card.setStatus(cardStatus.getStatus());
                        card.store(CardService.this);
                        found = true;
                        break;
                    }
                }
                if(!found) {
                    card.setType("full");
                    card.setStatus("active");
                    card.store(CardService.this);
                }

            }
            cards.close();
            sendBroadCast(R.string.broadcast_cardbalance_updated, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the stored sub card ideas of one parent idea, but only when the response has rows,
     * so an empty answer keeps the old ones; registered cards are then re-linked to the ideas.
     * When not silent, it broadcasts the response count on success and -1 on failure.
     */
    public void fetchSubCards(long ideaId, boolean silent) {
        try {
            CardIdeaListResponse subCards = mApi.fetchSubCards(getDeviceUuid(), ideaId);
            Log.d(TAG, subCards.toString());
            if (subCards.rowset.size() > 0) {
                new CupboardSQLiteOpenHelper(CardService.this).deleteAllSubCardIdeas(ideaId);
                for (CardIdea cardIdea : subCards.rowset) {
                    cardIdea.store(CardService.this);
                }
                Card.updateAllRegisteredCardsWithCardIdeas(false);
            }
            if (!silent) {
                sendBroadCast(R.string.broadcast_subcards_updated, subCards.success ? subCards.count : -1);
            }
        } catch (Exception e) {
            Log.e("pasnl", Log.getStackTraceString(e));
            if (!silent) {
                sendBroadCast(R.string.broadcast_subcards_updated, -1);
            }
        }
    }

    /**
     * Refreshes the whole card idea catalogue. Stored ideas are wiped and replaced only for a
     * successful response that carries data, and each idea with sub cards pulls them silently in
     * turn. Server-side deletions are then applied to local cards, logos are fetched after any
     * successful response, and all_cards_updated reports the count or -1.
     */
    private void fetchAllCards() {
        try {
            CardIdeaListResponse cards = mApi.fetchAllCards(getDeviceUuid());
            Log.d(TAG, cards.toString());
            // If no new data, then don't bother.
            if(cards.success && (cards.count > 0 || cards.rowset.size() > 0)) {
                new CupboardSQLiteOpenHelper(CardService.this).deleteAllCardIdeas();
                for (CardIdea cardIdea : cards.rowset) {
                    cardIdea.store(CardService.this);
                    if (cardIdea.hasSubCards()) {
                        fetchSubCards(cardIdea.getId(), true);
                    }
                }
                // Failures while re-linking cards are caught here, so listUpdated is still set and
                // the deletion and logo steps still run.
                try {
                    Card.updateAllRegisteredCardsWithCardIdeas(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mPrefs.listUpdated().put(true);
            }
            // Deletions from earlier calls whose local card was not found yet are retried first,
            // and an entry leaves the list once it is applied. New unmatched deletions from this
            // response are queued below, after this retry, so they wait for the next call.
            if (deletedCards != null) {
                for (Iterator<DeletedCard> iterator = deletedCards.iterator(); iterator.hasNext(); ) {
                    Card card = iterator.next().getCard(CardService.this);
                    if (card != null) {
                        card.setDeleted(true);
                        card.store(CardService.this);
                        iterator.remove();
                    }
                }
            }
            if (cards.hasDeletedCards()) {
                for (DeletedCard deletedCard : cards.deleted) {
                    Card card = deletedCard.getCard(CardService.this);
                    if (card != null) {
                        card.setDeleted(true);
                        card.store(CardService.this);
                    } else {
                        deletedCards.add(deletedCard);
                    }
                }
            }
            if (cards.success) {
                fetchCardLogos();
            }
            sendBroadCast(R.string.broadcast_all_cards_updated, cards.success ? cards.count : -1);
        } catch (Exception e) {
            Log.e("pasnl", Log.getStackTraceString(e));
            sendBroadCast(R.string.broadcast_all_cards_updated, -1);
        }
    }

    /**
     * Pending server deletions that are not yet matched to a local card. As an instance field, it
     * lives only as long as this service instance.
     */
    protected ArrayList<DeletedCard> deletedCards = new ArrayList<>();

    /**
     * Replaces all help pages when the response has at least one; a null or empty response keeps
     * the stored pages. The delete uses the where clause "1", which matches every row. The finally
     * block sends help_updated with -1 on every path, including the early return and success.
     */
    private void fetchHelp() {
        try {
            HelpResponse responses = mApi.fetchHelp();
            if (responses == null || responses.size() == 0) {
                return;
            }
            CupboardSQLiteOpenHelper helper = new CupboardSQLiteOpenHelper(CardService.this);
            cupboard().withDatabase(helper.getWritableDatabase()).delete(HelpResponse.HelpPage.class, "1", null);
            helper.close();
            for (HelpResponse.HelpPage page : responses.getList()) {
                page.store(CardService.this);
            }
            mPrefs.helpUpdated().put(true);

        } catch (Exception e) {
            Log.e("pasnl", Log.getStackTraceString(e));
        } finally {
            sendBroadCast(R.string.broadcast_help_updated, -1);
        }
    }

    /**
     * Deletes every local card row directly in the database, then downloads the list again. The
     * non-backup fetch forces each returned card to be written, so local cards are rebuilt from
     * the server.
     */
    private void refreshUserCards() {
        CupboardSQLiteOpenHelper helper = new CupboardSQLiteOpenHelper(CardService.this);
        cupboard().withDatabase(helper.getWritableDatabase()).delete(Card.class, "1", null);
        helper.close();
        fetchUserCards(true, false);
    }

    /**
     * silent suppresses the cards_updated broadcast, and backup switches to the download phase of
     * the backup flow. The download runs unless backup is set and downloadCompleted is already
     * true. So backup=false always downloads, while backup=true downloads once and later goes
     * straight to counting and updateCardsFromAPI.
     */
    private void fetchUserCards(boolean silent, boolean backup) {
        try {
            //If we want to download user cards but the prefs are set to download completed, continue only to add cards to total count
            if(!mPrefs.downloadCompleted().get() || !backup) {
                if (backup) sendProgressBroadCast(R.string.broadcast_backup, 0, 0);
                CardListResponse cards = mApi.fetchUserCards(getDeviceUuid());
                // Only a successful response with cards changes local data; an empty list deletes
                // nothing locally.
                if(cards.success && cards.hasCards()) {
                    List<Card> delCards = new ArrayList<>();
                    // Favorites are snapshotted before the server data overwrites the cards.
                    // favsBackup is cleared, then each local favorite's backup string is appended,
                    // and storeCardFromApi sets favorite on any card whose string occurs in the
                    // snapshot.
                    Iterable<Card> storedCards = Card.getAllCards(CardService.this);
                    mPrefs.favsBackup().remove();
                    for (Card card : storedCards) {
                        if (card.isFavorite()) {
                            String favs = mPrefs.favsBackup().getOr("") + card.getFavsBackupString();
                            mPrefs.favsBackup().put(favs);
                        }
                    }
                    // forceUpdate is the inverse of backup. A normal fetch writes every returned
                    // card, while the backup download keeps cards already marked
                    // STATUS_DOWNLOADED.
                    for (Card card : cards.rowset) {
                        storeCardFromApi(card, !backup);
                    }
                    for(CardListResponse.UnclassifiedCard unclassifiedCard : cards.rowsetUnclassified) {
                        storeCardFromApi(unclassifiedCard.getCard(), !backup);
                    }
                    // Delete local cards that the API no longer returns.
                    for (Card card : storedCards) {
                        boolean found = false;
                        for(Card returnedCards : cards.rowset) {
                            if(returnedCards.getAccountVerifiedId() == card.getAccountVerifiedId()) {
                                found = true;
                                break;
                            }
                        }
                        if(!found) {
                            for(CardListResponse.UnclassifiedCard returnedCards : cards.rowsetUnclassified) {
                                if(returnedCards.getCard().getAccountVerifiedId() == card.getAccountVerifiedId()) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if(!found) delCards.add(card);
                    }
                    // Deletion is deferred to this second loop, and each deleteCard call sends its
                    // own cards_updated broadcast with count 0.
                    for (Card card : delCards) {
                        deleteCard(card.getId());
                    }
                }
                // Marks the download phase done and the image phase pending, so a later backup run
                // resumes at updateCardsFromAPI.
                if(backup) {
                    mPrefs.downloadCompleted().put(true);
                    mPrefs.updateCompleted().put(false);
                }
            }
            // The count covers active, clean cards in backup status 3. It is sent as cards_updated
            // and, in backup mode, also as the total of the sync progress.
            QueryResultIterable<Card> allCards = cupboard().withContext(this).query(Config.USER_CARDS_URI, Card.class).withSelection("isActive = 1 AND isDirty = 0  AND backup_status=3", (String)null).query();
            int count = allCards.getCursor().getCount();
            allCards.close();
            if (!silent) {
                sendBroadCast(R.string.broadcast_cards_updated, count);
            }
            if(backup) {
                sendProgressBroadCast(R.string.broadcast_sync, 0, count);
                updateCardsFromAPI();
            }
        } catch (Exception e) {
            Log.e("pasnl", Log.getStackTraceString(e));
            if (!silent) {
                sendBroadCast(R.string.broadcast_cards_updated, -1);
            }
            sendBroadCast(R.string.broadcast_backup_failed, 0);
        }

    }

    /**
     * Writes one card from the server into the local table, reusing the local row id when a card
     * with the same account verified id exists. Without forceUpdate, a local copy already in
     * STATUS_DOWNLOADED is left untouched. A card that is written ends in STATUS_DOWNLOADED.
     */
    private void storeCardFromApi(Card card, boolean forceUpdate) {
        // Use the id of our local copy if it exists.
        Card localCard = Card.getCardByAccountVerifiedId(CardService.this, card.getAccountVerifiedId());
        if (localCard != null) {
            card.setId(localCard.getId());
        }
        // Skip cards whose local copy has backup status 3, unless forced
        if (!forceUpdate && localCard != null && localCard.getBackupStatus() == Card.STATUS_DOWNLOADED) {
            return;
        }
        card.getMergedFields(this);
        card.updateModifiedDateTime(CardService.this);
        card.setBarcodeFromFields();
        card.setBarcodeTypeFromCardIdea(CardService.this);
        //set favorite from old favs backup
        if(mPrefs.favsBackup().exists() && mPrefs.favsBackup().get().contains(card.getFavsBackupString())) card.setFavorite(true);
        // The first store returns the row's content URI, whose last path segment is the row id; a
        // URI ending in 42 gives id 42. The id is set and stored again, then the status is set and
        // stored a third time.
        Uri uri = card.store(CardService.this);
        List<String> segments = uri.getPathSegments();
        card.setId(Long.parseLong(segments.get(segments.size()-1)));
        card.store(CardService.this);
        card.setBackedUp(Card.STATUS_DOWNLOADED);
        card.store(CardService.this);
    }

    /**
     * Image phase of the backup. For each active, clean card in status 3, it loads the large
     * template and, unless interrupted, the logo; it then moves the card to
     * STATUS_DOWNLOADED_TOTAL and sends sync progress as index of count. The failure listener sets
     * mInterruptBackup and sends backup_failed once. Once the flag is set, later cards are still
     * iterated but no longer marked or counted. updateCompleted is set at the end either way.
     */
    private void updateCardsFromAPI() {
        QueryResultIterable<Card> allCards = cupboard().withContext(this).query(Config.USER_CARDS_URI, Card.class).withSelection("isActive=1 AND isDirty = 0  AND backup_status=3", (String)null).query();
        int count = allCards.getCursor().getCount();
        int index = 0;
        for (Card card : allCards) {
            boolean hasAccount = !TextUtils.isEmpty(mPrefs.accountid().get());
            CardIdea cardIdea = CardIdea.getCardIdea(CardService.this, card.getCategoryId());
            Kandinsky.with(CardService.this).loadLargeTemplate(card , cardIdea, getDeviceUuid(), true, true, hasAccount, new Picasso.Listener() {

                @Override
                public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
                    if (!mInterruptBackup) {
                        mInterruptBackup = true;
                        sendBroadCast(R.string.broadcast_backup_failed, 0);
                    }
                }
            });
            if (!mInterruptBackup) {
                if (!card.isUnclassified()) {
                    Kandinsky.with(CardService.this).fetchCardLogo(card, cardIdea);
                }
                card.setBackedUp(Card.STATUS_DOWNLOADED_TOTAL);
                card.store(CardService.this);
                index++;
                sendProgressBroadCast(R.string.broadcast_sync, index, count);
            }
        }
        allCards.close();
        mPrefs.updateCompleted().put(true);
    }

    /**
     * Refetches images for unclassified cards whose account verified id is in the given list. The
     * query first narrows to categoryId <= 0, and isUnclassified decides for each card. Both card
     * broadcasts carry the number of images requested, which can be 0.
     */
    private void updateUnclassifiedImagesFromAPI(List<Long> idsThatNeedUpdate) {
        int index = 0;
        QueryResultIterable<Card> allCards = cupboard().withContext(this).query(Config.USER_CARDS_URI, Card.class).withSelection("categoryId<=?", "0").query();
        for (Card card : allCards) {
            if(card.isUnclassified() && idsThatNeedUpdate.contains(card.getAccountVerifiedId())) {
                Kandinsky.with(CardService.this).fetchUnclassifiedCardImage(card, true);
                index++;
            }
        }
        allCards.close();
        sendBroadCast(R.string.broadcast_cards_updated, index);
        sendBroadCast(R.string.broadcast_all_cards_updated, index);
    }

    /**
     * Device UUID held by the application object; it identifies this device in most API calls
     * here.
     */
    private String getDeviceUuid() {
        PasNL cw = (PasNL)getApplication();
        return cw.getDeviceUuid();
    }

    /**
     * Syncs messages for all categories (categoryId 0) or for one category. Stored messages in
     * that scope that the response lacks are removed, as are kept ones whose category has no local
     * card, unless isPasNLMessage holds. Response messages are then updated in place or stored as
     * active, skipping those without a local card under the same exception. The method returns the
     * response length, not the number stored.
     */
    private int fetchMessages(int categoryId, boolean silent) {
        if(!PasNL.hasConnection(CardService.this, true)){
            return 0;
        }
        if (isFetchingMessages) return 0;
        try {
            isFetchingMessages = true;
            DisplayMetrics display = Config.getScreenDimension(CardService.this);
            // Width in scaled pixels minus a margin of 20: a 1080 px wide screen with
            // scaledDensity 3.0 gives 360 - 20 = 340.
            int screenWidth = (int)(display.widthPixels / display.scaledDensity) - 20;
            com.dalmevik.pasnl.api.Message[] response = null;
            try {
                if (categoryId == 0) {
                    response = mApi.fetchAllMessages(getDeviceUuid(), screenWidth);
                } else {
                    response = mApi.fetchCardMessages(categoryId, screenWidth, PasNL.getPasNL().getDeviceUuid());
                }
            } catch (Exception e) {
                e.printStackTrace();
                sendBroadCast(R.string.broadcast_messages_updated, 0);
                isFetchingMessages = false;
                return 0;
            }

            if (response != null) {
                QueryResultIterable<com.dalmevik.pasnl.api.Message> messages;
                // The reconciliation scope follows the request, so a per-category fetch does not
                // remove messages of other categories.
                if (categoryId == 0) {
                    messages = cupboard().withContext(CardService.this).query(Config.ALL_MESSAGES_URI, com.dalmevik.pasnl.api.Message.class).query();
                } else {
                    messages = cupboard().withContext(CardService.this).query(Config.ALL_MESSAGES_URI, com.dalmevik.pasnl.api.Message.class).withSelection("categoryId=?", String.valueOf(categoryId)).query();
                }
                for (com.dalmevik.pasnl.api.Message storedMessage : messages) {
                    boolean found = false;
                    for (com.dalmevik.pasnl.api.Message message : response) {
                        if (message.getMessageId() == storedMessage.getMessageId()) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        storedMessage.removeFromDatabase(CardService.this);
                    } else {
                        QueryResultIterable<Card> c = Card.getCardsByCategoryId(CardService.this, storedMessage.getCategoryId());
                        int numberOfCards = c.getCursor().getCount();
                        c.close();
                        if (numberOfCards == 0  && !storedMessage.isPasNLMessage()) {
                            storedMessage.removeFromDatabase(CardService.this);
                        }
                    }
                }
                messages.close();
                for(com.dalmevik.pasnl.api.Message message: response){
                    QueryResultIterable<Card> c = Card.getCardsByCategoryId(CardService.this, message.getCategoryId());
                    int numberOfCards = c.getCursor().getCount();
                    c.close();
                    if (numberOfCards == 0  && !message.isPasNLMessage()) continue;
                    com.dalmevik.pasnl.api.Message storedMessage = com.dalmevik.pasnl.api.Message.getByMessageId(CardService.this, message.getMessageId());
                    if(storedMessage != null) {
                        storedMessage.updateWith(this, message);
                    } else {
                        message.setIsActive(true).store(CardService.this);
                    }
                }
            }
            if (!silent) {
                sendBroadCast(R.string.broadcast_messages_updated, (response!=null)?response.length:0);
            }
            // The drawer refresh and the badge update run even when the response was null.
            mPrefs.refreshDrawer().put(true);
            PasNL.getPasNL().updateBadges();
            isFetchingMessages = false;
            return (response!=null)?response.length:0;
        } catch (Exception e) {
            Log.e("pasnl", Log.getStackTraceString(e));
            if (!silent) {
                sendBroadCast(R.string.broadcast_messages_updated, -1);
            }
            sendBroadCast(R.string.broadcast_backup_failed, 0);
            isFetchingMessages = false;
        }
        return 0;
    }

    /**
     * Applies the reconciliation of fetchMessages to coupons, with three differences. Coupons with
     * redeemMethod "stampcard" are outside the removal scope. A category without local cards
     * removes or skips the coupon with no exception. A failed request returns 0 without a
     * broadcast.
     */
    private int fetchCoupons(boolean silent, int categoryId, String barcode) {
        if(!PasNL.hasConnection(CardService.this, true)){
            return 0;
        }
        if (isFetchingCoupons) return 0;
        try {
            isFetchingCoupons = true;
            DisplayMetrics display = Config.getScreenDimension(CardService.this);
            int screenWidth = (int)(display.widthPixels / display.scaledDensity) - 20;
            Coupon[] response = null;
            try {
                if (categoryId == 0) {
                    response = mApi.fetchAllCoupons(getDeviceUuid(), screenWidth);
                } else {
                    response = mApi.fetchCoupons(getDeviceUuid(), screenWidth, categoryId, barcode);
                }
            } catch (Exception e) {
                e.printStackTrace();
                isFetchingCoupons = false;
                return 0;
            }

            if (response != null) {
                QueryResultIterable<Coupon> coupons;
                if (categoryId == 0) {
                    coupons = cupboard().withContext(CardService.this).query(Config.ALL_COUPONS_URI, Coupon.class).withSelection("redeemMethod!=?", "stampcard").query();
                } else {
                    // The per-card scope also matches the barcode: coupons with no barcode, an
                    // empty one, or this card's. A null barcode becomes "", so then only the first
                    // two kinds match.
                    String barcodeToUse = (barcode==null)?"":barcode;
                    coupons = cupboard().withContext(CardService.this).query(Config.ALL_COUPONS_URI, Coupon.class).withSelection("redeemMethod!=? AND categoryId=? AND (barcode IS NULL OR barcode = ? OR barcode = '')", "stampcard", ""+categoryId, barcodeToUse).query();
                }
                for (Coupon storedCoupon : coupons) {
                    boolean found = false;
                    for (Coupon coupon : response) {
                        if (coupon.getCouponId() == storedCoupon.getCouponId()) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        storedCoupon.removeFromDatabase(CardService.this);
                    } else {
                        QueryResultIterable<Card> c = Card.getCardsByCategoryId(CardService.this, storedCoupon.getCategoryId());
                        int numberOfCards = c.getCursor().getCount();
                        c.close();
                        if (numberOfCards == 0) {
                            storedCoupon.removeFromDatabase(CardService.this);
                        }
                    }
                }
                coupons.close();
                for(Coupon coupon: response){
                    QueryResultIterable<Card> c = Card.getCardsByCategoryId(CardService.this, coupon.getCategoryId());
                    int numberOfCards = c.getCursor().getCount();
                    c.close();
                    if (numberOfCards == 0) continue;
                    Coupon storedCoupon = Coupon.getByCouponId(CardService.this, coupon.getCouponId());
                    if(storedCoupon != null) {
                        storedCoupon.updateWith(this, coupon);
                    } else {
                        coupon.setIsActive(true).store(CardService.this);
                    }
                }
            }
            if (!silent) {
                sendBroadCast(R.string.broadcast_coupons_updated, (response!=null)?response.length:0);
            }
            mPrefs.refreshDrawer().put(true);
            isFetchingCoupons = false;
            return (response!=null)?response.length:0;
        } catch (Exception e) {
            Log.e("pasnl", Log.getStackTraceString(e));
            if (!silent) {
                sendBroadCast(R.string.broadcast_coupons_updated, -1);
            }
            sendBroadCast(R.string.broadcast_backup_failed, 0);
            isFetchingCoupons = false;
        }
        return 0;
    }

    /**
     * Replaces ads instead of reconciling them. All stored ads, or those of the category, are
     * deleted, then each returned ad is stored and its images are replaced by adId. A failed
     * request returns 0 without a broadcast. Processing without error sets adsUpdated, which
     * bootstrapCache reads.
     */
    private int fetchAds(boolean silent, int categoryId) {
        if(!PasNL.hasConnection(CardService.this, true)){
            return 0;
        }
        if (isFetchingAds) return 0;
        try {
            isFetchingAds = true;
            DisplayMetrics display = Config.getScreenDimension(CardService.this);
            float screenDensity = display.scaledDensity;
            Ad[] response = null;
            try {
                if (categoryId == 0) {
                    response = mApi.fetchAds(getDeviceUuid());
                } else {
                    response = mApi.fetchAdsForCard(categoryId, getDeviceUuid());
                }
            } catch (Exception e) {
                e.printStackTrace();
                isFetchingAds = false;
                return 0;
            }

            if (response != null) {
                if (categoryId == 0) {
                    // The where clause _id >= 0 matches every row with a non-negative id.
                    getContentResolver().delete(Config.ALL_ADS_URI, "_id >= 0", new String[]{});
                } else {
                    getContentResolver().delete(Config.ALL_ADS_URI, "categoryId = ?", new String[]{""+categoryId});
                }
                for (Ad ad : response) {
                    ad.store(CardService.this);
                    getContentResolver().delete(Config.ALL_ADIMAGES_URI, "adId = ?", new String[]{""+ad.getId()});
                    for(AdImage image : ad.getImages()) {
                        image.store(CardService.this);
                    }
                }
            }
            if (!silent) {
                sendBroadCast(R.string.broadcast_ads_updated, (response!=null)?response.length:0);
            }
            mPrefs.refreshDrawer().put(true);
            mPrefs.adsUpdated().put(true);
            isFetchingAds = false;
            return (response!=null)?response.length:0;
        } catch (Exception e) {
            Log.e("pasnl", Log.getStackTraceString(e));
            if (!silent) {
                sendBroadCast(R.string.broadcast_ads_updated, -1);
            }
            sendBroadCast(R.string.broadcast_backup_failed, 0);
            isFetchingAds = false;
        }
        return 0;
    }


    /**
     * Checks local database for cards that have been marked as removed,
     * but failed to be removed from the online database.
     */
    private void deleteSoftlyRemovedCard() {
        // Each card found goes through deleteCard, so every one triggers its own cards_updated
        // broadcast.
        QueryResultIterable<Card> allCards = cupboard().withContext(this).query(Config.USER_CARDS_URI, Card.class).withSelection("isActive=0 AND isDirty = 1 ", (String)null).query();
        for (Card card : allCards) {
            deleteCard(card.getId());
        }
        allCards.close();
    }

    // Delete a card from the user
    private void deleteCard(long cardId) {
        try {
            // A missing card does nothing and sends no broadcast. Otherwise the row is removed,
            // the badges are updated and cards_updated goes out with count 0. Errors are only
            // logged.
            Card card = Card.getCard(this, cardId);
            if (card != null) {
                card.removeFromDatabase(this);
                PasNL.getPasNL().updateBadges();
                Intent intent = new Intent(getString(R.string.broadcast_cards_updated));
                intent.putExtra(EXTRA_COUNT, 0);
                sendOrderedBroadcast(intent, null);
            }
        } catch (Exception e) {
            Log.e("pasnl", Log.getStackTraceString(e));
        }
    }

    /**
     * Gets a new card API token. Token type 1 sends the card's BCrypt key as the credential, and
     * any other type sends its refresh token. On success, the token (plus the refresh token for
     * type 2) is set on the card, and onSuccess is started as a new thread, so the retried fetch
     * runs outside the handler thread. A type 3 refusal clears balance, token and transactions,
     * then sends the matching broadcast with -1 and GET_TOKEN_URL. Other refusals and a null
     * response send nothing.
     */
    private void refreshCardToken(long card_id, String broadcastType, int tokenType, final Thread onSuccess) {
        Card card = Card.getCard(this, card_id);
        String refreshCredential = tokenType == 1 ? card.getBCryptKey() : card.getRefreshToken();
        CardApiTokenResponse cardApiTokenResponse = mApi.getCardToken("" + card.getCategoryId(), card.getBarcode().getCode(), refreshCredential, PasNL.getPasNL().getDeviceUuid());
        if (cardApiTokenResponse != null) {
            if (cardApiTokenResponse.success) {
                card.setToken(cardApiTokenResponse.getToken());
                if(cardApiTokenResponse.getTokenType() == 2) card.setRefreshToken(cardApiTokenResponse.getRefreshToken());
                onSuccess.start();
            } else if (cardApiTokenResponse.getTokenType() == 3) {
                card.setCurrentBalance(null);
                card.deleteToken(this);
                card.deleteCardTransactions();
                card.store(this);
                Intent intent = null;
                if (broadcastType.equalsIgnoreCase(FETCH_CARD_BALANCE)) {
                    intent = new Intent(getString(R.string.broadcast_cardbalance_updated));
                } else if (broadcastType.equalsIgnoreCase(FETCH_CARD_TRANSACTIONS)) {
                    intent = new Intent(getString(R.string.broadcast_transactions_updated));
                }
                if (intent != null) {
                    intent.putExtra(EXTRA_COUNT, -1);
                    intent.putExtra("GET_TOKEN_URL", cardApiTokenResponse.getLoginUrl());
                    sendOrderedBroadcast(intent, null);
                }
            }
        }
    }

    /**
     * Fetches the balance with the card's current token, and returns silently when the card is not
     * stored. A refresh request of type 3 clears balance and token and sends -1 with a login URL.
     * Any other refresh type goes through refreshCardToken, which reruns this method on success. A
     * response with no error message updates the balance fields and sends 1, while anything else
     * sends -1. Exceptions are only logged.
     */
    private void fetchCardBalance(final long cardId) {
        if (!PasNL.hasConnection(CardService.this, true)) return;
        try {
            Card card = Card.getCard(CardService.this, cardId);
            if(card == null) return;
            String token =card.getToken(getApplicationContext());
            CardBalanceResponse cardBalanceResponse = mApi.fetchCardBalance(card.getBarcode().getCode(), card.getCategoryId(), PasNL.getPasNL().getDeviceUuid(), token);

            if (cardBalanceResponse != null && cardBalanceResponse.shouldRefreshToken()) {
                if (cardBalanceResponse.getTokenType() == 3) {
                    card.setCurrentBalance(null);
                    card.deleteToken(this);
                    card.store(CardService.this);
                    Intent intent = new Intent(getString(R.string.broadcast_cardbalance_updated));
                    intent.putExtra(EXTRA_COUNT, -1);
                    intent.putExtra("GET_TOKEN_URL", cardBalanceResponse.getLoginUrl());
                    sendOrderedBroadcast(intent, null);
                } else {
                    // The retry is a fresh call of this method, running on the thread that
                    // refreshCardToken starts.
                    refreshCardToken(cardId, FETCH_CARD_BALANCE, cardBalanceResponse.getTokenType(), new Thread() {
                        @Override
                        public void run() {
                            fetchCardBalance(cardId);
                        }
                    });
                }
            } else if (cardBalanceResponse != null && (cardBalanceResponse.getErrorMessage() == null || cardBalanceResponse.getErrorMessage().equals(""))) {
                if(card.getCreatedDateTime() == null) {
                    card.setCreatedDatetime(cardBalanceResponse.getCreatedDateTime());
                }
                card.setCurrentBalance(cardBalanceResponse.getCurrentBalance());
                card.setMaxBalance(cardBalanceResponse.getMaxBalance());
                card.setTotalBalance(cardBalanceResponse.getBalanceTotal());
                card.setBalanceType(cardBalanceResponse.getBalanceType());
                card.setRewardDescription(cardBalanceResponse.getRewardDescription());
                card.setType(cardBalanceResponse.getType());
                card.setBalanceType(cardBalanceResponse.getBalanceType());
                card.setIsPartial(!cardBalanceResponse.isActive());
                card.setStatus(cardBalanceResponse.getStatus());
                // The card may have been removed while the request ran; in that case the new
                // values are not stored.
                Card stored =  Card.getCardByAccountVerifiedId(CardService.this, card.getAccountVerifiedId());
                if (stored != null) {
                    card.setLastBalanceUpdateString(CardService.this);
                    card.store(CardService.this);
                }
                sendBroadCast(R.string.broadcast_cardbalance_updated, 1);
            } else {
                sendBroadCast(R.string.broadcast_cardbalance_updated, -1);
            }
        } catch (Exception e) {
            Log.e("pasnl", Log.getStackTraceString(e));
        }
    }


    /**
     * Fetches transactions between two API-formatted dates and upserts them by transaction id,
     * tagging each with the barcode and the card's category; createdDateTime is filled only if
     * unset. It then either handles a token refresh like fetchCardBalance or sends
     * transactions_updated with the count or -1. It returns the number of transactions received,
     * or 0 after an exception.
     */
    private int fetchTransactions(final String barcode, final String fromdate, final String untildate, final long cardId) {
        CardTransactionListResponse transactionListResponse;
        try {
            Card card = Card.getCard(this, cardId);
            String token = card.getToken(getApplicationContext());
            transactionListResponse = mApi.fetchTransactions(barcode, fromdate, untildate, card.getCategoryId(), PasNL.getPasNL().getDeviceUuid(), token);

            if (transactionListResponse != null && transactionListResponse.success) {
                if(card.getCreatedDateTime() == null) {
                    card.setCreatedDatetime(transactionListResponse.getCreatedDateTime());
                }
                for (CardTransaction transaction : transactionListResponse.transactions) {
                    CupboardSQLiteOpenHelper helper = new CupboardSQLiteOpenHelper(this);
                    Cursor cursor = cupboard().withContext(this).query(Config.ALL_CARD_TRANSACTIONS_URI, CardTransaction.class).withSelection("id=?", transaction.getId()).getCursor();
                    transaction.setBarcode(barcode);
                    transaction.setCategoryId(card.getCategoryId());
                    // An existing row with the same id is deleted before the new one is stored, so
                    // repeated fetches replace a transaction rather than add a copy.
                    if (cursor.getCount() <= 0) {
                        transaction.store(this);
                    } else {
                        cupboard().withDatabase(helper.getWritableDatabase()).delete(CardTransaction.class, "id= ?", transaction.getId());
                        transaction.store(this);
                    }
                    cursor.close();
                    helper.close();
                }
            }

            // Token handling runs after the upsert, so transactions from a response that is both
            // successful and asking for a refresh are still stored.
            if (transactionListResponse != null && transactionListResponse.shouldRefreshToken()) {
                if (transactionListResponse.getTokenType() == 3) {
                    card.setCurrentBalance(null);
                    card.deleteToken(this);
                    card.store(this);
                    Intent intent = new Intent(getString(R.string.broadcast_transactions_updated));
                    intent.putExtra(EXTRA_COUNT, -1);
                    intent.putExtra("GET_TOKEN_URL", transactionListResponse.getLoginUrl());
                    sendOrderedBroadcast(intent, null);
                } else {
                    refreshCardToken(cardId, FETCH_CARD_TRANSACTIONS, transactionListResponse.getTokenType(), new Thread() {
                        @Override
                        public void run() {
                            fetchTransactions(barcode, fromdate, untildate, cardId);
                        }
                    });
                }
            } else {
                // Sent whenever no token refresh is needed, after success as well as failure.
                // Receivers get the transaction count after success and -1 after failure.
                Intent intent = new Intent(getString(R.string.broadcast_transactions_updated));
                intent.putExtra(EXTRA_COUNT, (transactionListResponse != null && transactionListResponse.success) ? transactionListResponse.transactions.size() : -1);
                sendOrderedBroadcast(intent, null);
            }

        } catch (Exception e) {
            Log.e("pasnl", Log.getStackTraceString(e));
            Intent intent = new Intent(getString(R.string.broadcast_transactions_updated));
            intent.putExtra(EXTRA_COUNT, -1);
            sendOrderedBroadcast(intent, null);
            return 0;
        }
        return transactionListResponse!=null?transactionListResponse.transactions.size():0;
    }

    /**
     * Most result broadcasts go through here: the action is the string resource, EXTRA_COUNT is
     * the result, and the broadcast is sent ordered with no receiver permission.
     */
    private void sendBroadCast(int type, int count) {
        Intent intent = new Intent(getString(type));
        intent.putExtra(EXTRA_COUNT, count);
        sendOrderedBroadcast(intent, null);
    }

    /**
     * Used by backupCards to name the card a backup result refers to.
     */
    private void sendBroadCast(int type, String cardName) {
        Intent intent = new Intent(getString(type));
        intent.putExtra(EXTRA_CARD_NAME, cardName);
        sendOrderedBroadcast(intent, null);
    }

    /**
     * Adds the server's error text for the broadcast of a card that failed to back up.
     */
    private void sendBroadCast(int type, String cardName, String errorMessage) {
        Intent intent = new Intent(getString(type));
        intent.putExtra(EXTRA_CARD_NAME, cardName);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        sendOrderedBroadcast(intent, null);
    }

    /**
     * Progress goes out as a normal, unordered broadcast, unlike the result broadcasts above.
     */
    private void sendProgressBroadCast(int type, int progress, int progressTotal) {
        Intent intent = new Intent(getString(type));
        intent.putExtra(EXTRA_PROGRESS, progress);
        intent.putExtra(EXTRA_PROGRESS_TOTAL, progressTotal);
        sendBroadcast(intent);
    }

    /**
     * Fetches templates and logos for each active, clean, classified card whose card idea is
     * stored locally. It then sends cards_updated with the number of active clean cards queried,
     * and sends nothing when there are none.
     */
    protected void fetchCardLogos() {
        Log.d("Kandinsky", "Fetching all card logos started");
        QueryResultIterable<Card> cards = cupboard().withContext(this).query(Config.USER_CARDS_URI, Card.class).withSelection("isActive = 1 AND isDirty = 0", (String) null).query();
        int count = cards.getCursor().getCount();
        if(count > 0) {
            for (Card card : cards) {
                if(!card.isUnclassified()) {
                    CardIdea cardIdea = CardIdea.getCardIdea(this, card.getCategoryId());
                    if(cardIdea != null) {
                        Kandinsky.with(this).fetchCardTemplates(card, cardIdea, getDeviceUuid(), !TextUtils.isEmpty(mPrefs.accountid().get()), false);
                        Kandinsky.with(this).fetchCardLogo(card, cardIdea);
                    }
                }
            }
            sendBroadCast(R.string.broadcast_cards_updated, count);
        }
        cards.close();
    }

    /**
     * Unclassified cards have no card idea, so null is passed for it.
     */
    protected void fetchCardTemplates(List<Card> cards) {
        Log.d("Kandinsky", "Fetching all templates started");
        for (Card card : cards) {
            if(card.isUnclassified()) {
                Kandinsky.with(this).fetchCardTemplates(card, null, getDeviceUuid(), !TextUtils.isEmpty(mPrefs.accountid().get()), false);
            } else {
                CardIdea cardIdea = CardIdea.getCardIdea(this, card.getCategoryId());
                Kandinsky.with(this).fetchCardTemplates(card, cardIdea, getDeviceUuid(), !TextUtils.isEmpty(mPrefs.accountid().get()), false);
            }
        }
    }

    /**
     * Uploads a card's logo file as the multipart part "image" for the given account verified id.
     * It returns false without a request when the file is missing, unreadable or empty, and false
     * when the response is null; otherwise it returns the response's success flag. A client error
     * from the request surfaces as HttpClientErrorException, which backupCards catches.
     */
    public static boolean uploadImage(UploadClient mUploadApi, Card card, long accountVerifiedId) {
        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<String, Object>();
        File file = card.getLogoPath();

        if (file == null) {
            return false;
        }
        if (!file.exists()) {
            file.getAbsolutePath();
            return false;
        }
        if (!file.canRead()) {
            file.getAbsolutePath();
            return false;
        }
        if (file.length() == 0) {
            file.getAbsolutePath();
            return false;
        }

        Log.i(TAG, "uploadImage: file " + file.getAbsolutePath() + " is ok.");

        String accountId = "";
        if (!TextUtils.isEmpty(accountId)) {
            Log.e(TAG, accountId);
        }

        parts.add("image", new FileSystemResource(file));

        SuccessResponse response = mUploadApi.uploadUnclassifiedImage(accountVerifiedId, parts);
        if (response == null) {
            Log.w(TAG, "response == null");
            return false;
        }
        Log.i(TAG, response.toString());

        return response.success;
    }

    /**
     * Upload phase of the backup. Cards waiting for upload are sent one by one: unclassified cards
     * are created and their image uploaded, and classified cards are registered through a
     * CreateCardRequest. Successes move to STATUS_BACKUP_CLOUD, while server refusals mark or
     * remove the local card and notify. A failed request sets mInterruptBackup, which ends the
     * loop after that card. A run that is not interrupted reports finished progress, removes cards
     * in backup status 2, and hands over to fetchUserCards(true, true).
     */
    protected void backupCards() {
        mInterruptBackup = false;
        QueryResultIterable<Card> allCards = cupboard().withContext(this).query(Config.USER_CARDS_URI, Card.class).withSelection("isActive = 1 AND isDirty = 0 AND backup_status=0 OR backup_status=1", (String)null).query();
        int count = allCards.getCursor().getCount();

        // With nothing to upload, the upload phase counts as done. The favorites snapshot is
        // cleared, the download is marked pending, and the download starts at once.
        if (count == 0) {
            Log.i(TAG, "No cards that need to be backed up");
            if (!mPrefs.accountid().exists()) Log.i(TAG, "No account id present");
            mPrefs.favsBackup().remove();
            mPrefs.backupCompleted().put(true);
            mPrefs.downloadCompleted().put(false);
            allCards.close();
            fetchUserCards(true, true);
            return;
        } else {
            sendProgressBroadCast(R.string.broadcast_backup, 0, count);
        }

        // Registers the device first if the registration flag has never been written.
        if (!mPrefs.isRegistered().exists()) {
            registerDevice();
        }

        int index = 0;

        for (Card card : allCards) {
            CreateCardResponse err = null;

            index++;

            if (card.isUnclassified()) {
                // Status 1 means the card was created on the server in an earlier run and only its
                // image upload is outstanding. err stays null here, so the result step below
                // treats this card as not successful and changes nothing more.
                if (card.getBackupStatus() == 1) {
                    Card uploadCard;
                    try {
                        Log.v(TAG, "Uploading " + (card.getLogoPath() == null ? "null" : card.getLogoPath()));
                        if (CardService.uploadImage(mUploadApi, card, card.getAccountVerifiedId())) {
                            uploadCard = card.setBackedUp(Card.STATUS_BACKUP_CLOUD);
                            uploadCard.store(this);
                        }
                    } catch (HttpClientErrorException e) {
                        e.printStackTrace();
                        mInterruptBackup = true;
                        sendBroadCast(R.string.broadcast_backup_failed, 0);
                    }
                } else {
                    Log.v("pasnl", "Adding unclassified card...");
                    CreateUnclassifiedCard request = new CreateUnclassifiedCard(getDeviceUuid(), card.hasBarcode() ? card.getBarcode().getCode() : "", card.getBarcodeType(), card.getTitle(), card.getLabel(), card.getFields());
                    request.setOverWriteId(card.getAccountVerifiedId());
                    try {
                        err = mApi.createUnclassifiedCard(request);
                    } catch (Exception e) {
                        mInterruptBackup = true;
                        sendBroadCast(R.string.broadcast_backup_failed, 0);
                        e.printStackTrace();
                    }
                    // The server id and status 1 are stored before the image upload. If the upload
                    // fails or is interrupted, the next run takes the status-1 branch and only
                    // retries the image.
                    if(err != null && err.success) {

                        card.setAccountVerifiedId(err.id);
                        card.setBackedUp(1).store(this);

                        Card uploadCard;
                        try {
                            Log.v(TAG, "Uploading " + (card.getLogoPath() == null ? "null" : card.getLogoPath()));
                            if (CardService.uploadImage(mUploadApi, card, card.getAccountVerifiedId())) {
                                uploadCard = card.setBackedUp(Card.STATUS_BACKUP_CLOUD);
                                uploadCard.store(this);
                            }
                        } catch (HttpClientErrorException e) {
                            e.printStackTrace();
                            mInterruptBackup = true;
                            sendBroadCast(R.string.broadcast_backup_failed, 0);
                            // Clearing err keeps the result step below from changing this card,
                            // which stays in status 1.
                            err = null;
                        }
                    }
                }
            } else {
                // A missing card idea is loaded first, from the sub cards of the base idea when
                // there is one, otherwise with the whole catalogue, so the request can be built
                // from it.
                if (CardIdea.getCardIdea(this, card.getCategoryId()) == null) {
                    int baseCardIdeaCategoryId = card.getBaseCardIdeaCategoryId();
                    if (baseCardIdeaCategoryId != 0) {
                        fetchSubCards(baseCardIdeaCategoryId, true);
                    } else {
                        fetchAllCards();
                    }
                }
                CardIdea cardIdea = CardIdea.getCardIdea(this, card.getCategoryId());
                String barcode = null;
                if (card.hasBarcode()) {
                    barcode = card.getBarcode().getCode();
                }
                CreateCardRequest cardToBackup;
                // Card ideas that need registration send the protected form field values
                if (cardIdea != null && (cardIdea.hasBarcodeAndValidation() || cardIdea.registrationRequiresSecurityForm())) {
                    String key = null;
                    String code = null;
                    if (card.getFields() != null) {
                        // An activation-code field wins and ends the scan; otherwise the last
                        // username value becomes the key and the last password value the code. For
                        // example, username "u" and password "p" give key "u" and code "p". An
                        // activation-code field with value "a" placed before them gives key "a"
                        // and code null.
                        for (Field field : card.getFields()) {
                            if (field != null) {
                                if (field.isProtectedWithActivationCode() && field.hasValue()) {
                                    key = field.value;
                                    break;
                                } else if (field.isProtectedWithUsername() && field.hasValue()) {
                                    key = field.value;
                                } else if (field.isProtectedWithPassword() && field.hasValue()) {
                                    code = field.value;
                                }
                            }
                        }
                    }
                    cardToBackup = new CreateCardRequest(getDeviceUuid(), card.getCategoryId(), true, key, code, card.getLabel());
                    if (card.hasBarcode()) {
                        cardToBackup.setBarcode(barcode);
                    }
                } else {
                    cardToBackup = new CreateCardRequest(card, getDeviceUuid(), card.getCategoryId(), false, card.getLabel(), barcode);
                }
                cardToBackup.setOverWriteId(card.getAccountVerifiedId());
                try {
                    err = mApi.createCard(cardToBackup);
                } catch (Exception e) {
                    mInterruptBackup = true;
                    sendBroadCast(R.string.broadcast_backup_failed, 0);
                    e.printStackTrace();
                }
            }
            // On success, a classified card with no id in the response takes its account verified
            // id and created time from the response and moves to STATUS_BACKUP_CLOUD. Unclassified
            // cards already got their id and status in the steps above.
            if (err != null && err.success) {
                if(err.id == null && !card.isUnclassified()) {
                    card.setAccountVerifiedId(err.getAccountVerifiedId()).store(CardService.this);
                    card.setCreatedDatetime(err.getCreatedDatetime());
                    card.setBackedUp(Card.STATUS_BACKUP_CLOUD).store(CardService.this);
                    Log.d(TAG, "New accountVerifiedId: "+ err.getAccountVerifiedId());
                } else {
                    Log.d(TAG, "New id: " + (err.id==null?"null":err.id));
                }
                Log.i(TAG, "Backup card (" + card.getTitle() + ")" + index + " of " + count + " ok");
                card.updateModifiedDateTime(this);
            } else {
                Log.e(TAG, "Backup card " + index + " of " + count + " failed");
                // A refusal from the server resets a card not yet in STATUS_BACKUP_CLOUD to
                // STATUS_NONE and is sorted by its message. The exact first text marks the card
                // deleted and inactive. Text that contains the second phrase, in any letter case,
                // removes the card. Any other text removes it after an error broadcast that
                // carries the server's message. A null err, from an exception or the status-1
                // branch, changes nothing.
                if (err != null && card.getBackupStatus() != Card.STATUS_BACKUP_CLOUD) {
                    card.updateModifiedDateTime(this);
                    card.setBackedUp(Card.STATUS_NONE).store(this);
                    if (err.message.equals("Deze kaart kan niet worden geregistreerd")) {
                        sendBroadCast(R.string.broadcast_backup_invalid_card, card.getTitle());

                        card.setDeleted(true);
                        card.setIsActive(false);
                        card.store(this);
                    } else if (err.message.toLowerCase().contains("niet geldig")) {
                        sendBroadCast(R.string.broadcast_backup_expired, card.getTitle());
                        card.removeFromDatabase(this);
                    } else {
                        sendBroadCast(R.string.broadcast_backup_error_card, card.getTitle(), err.getErrorMessage());
                        card.removeFromDatabase(this);
                    }
                }
            }

            //set this favorite in the local backup string favs
            if (card.isFavorite()) {
                String favs = mPrefs.favsBackup().getOr("") + card.getFavsBackupString();
                mPrefs.favsBackup().put(favs);
            }

            // An interruption ends the loop after the current card, before that card's progress
            // broadcast.
            if (mInterruptBackup) {
                break;
            }
            sendProgressBroadCast(R.string.broadcast_backup, index, count);
        }
        allCards.close();
        // resetPrefs marks all three phases done. The block below then sets downloadCompleted back
        // to false before starting the download, so the state becomes upload done, download
        // pending.
        if (!mInterruptBackup) {
            sendProgressBroadCast(R.string.broadcast_backup, BACKUP_PROGRESS_FINISHED, count);
            resetPrefs();
        } else {

            // Only report the interruption when there is a connection
            if(PasNL.hasConnection(CardService.this, true)){
                sendBroadCast(R.string.broadcast_interrupt_backup, 0);
            }
        }

        if(!mInterruptBackup) {
            // Cards left in backup status 2 are removed, along with their cached images, before
            // the download refills the table.
            Cursor cursor = cupboard().withContext(this).query(Config.USER_CARDS_URI, Card.class).withSelection("backup_status=2", (String) null).getCursor();
            QueryResultIterable<Card> users = cupboard().withCursor(cursor).iterate(Card.class);
            for (Card card : users) {
                card.removeFromDatabase(CardService.this);
                Kandinsky.with(this).clear(card);
            }
            users.close();
            cursor.close();
            mPrefs.backupCompleted().put(true);
            mPrefs.downloadCompleted().put(false);
            fetchUserCards(true, true);
        }
        mInterruptBackup = false;
    }

    /**
     * Marks the upload, download and image phases as complete.
     */
    private void resetPrefs(){
        mPrefs.backupCompleted().put(true);
        mPrefs.downloadCompleted().put(true);
        mPrefs.updateCompleted().put(true);
    }

    /**
     * True when at least one active, clean card is stored; it is static, so callers need no
     * service instance.
     */
    public static boolean hasLocalCards(Context context) {
        Cursor cursor = cupboard().withContext(context).query(Config.USER_CARDS_URI, Card.class).withSelection("isActive= 1 AND isDirty= 0", (String)null).getCursor();
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }
}
