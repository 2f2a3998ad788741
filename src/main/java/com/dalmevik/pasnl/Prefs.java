/*
 * Declares the keys of the app's shared preferences, and AndroidAnnotations builds the Prefs_
 * accessor from it. PasNL uses that accessor through exists(), get() and put(). Each method name
 * is a key, and its return type fixes the stored value's type.
 */
package com.dalmevik.pasnl;

import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref
public interface Prefs {
    boolean isRegistered();
    int registeredAppVersion();
    int currentAppVersion();
    String registrationId();
    boolean versionNotUpToDate();
    long newlyAdded();
    long lastLocationTime();
    float lastLocationLat();
    float lastLocationLon();
    String lastLocationVenues();
    boolean firstStartup();
    boolean skipNotification();
    boolean skippedAccount();
    String newEmail();
    String email();
    String password();
    String accountid();
    boolean showExtendedBarcode();
    String favsBackup();
    String debugInfo();
    String bootstrapCacheList();
    String bootstrapCacheHelp();
    String bootstrapCacheAds();
    /**
     * Holds the device id that getDeviceUuid stores on first use.
     */
    String uuid();
    boolean showTermsAndConditions();
    boolean showInstructions();
    int versionCode();
    /**
     * Set by updateBadges and accountDisconnected to request a drawer refresh.
     */
    boolean refreshDrawer();
    boolean listUpdated();
    boolean helpUpdated();
    boolean adsUpdated();
    boolean backupCompleted();
    boolean updateCompleted();
    boolean deleteCompleted();
    boolean downloadCompleted();

    boolean backedoutOfMailConfirmation();
    boolean keepCopy();
    String lastModifiedOnUnclassifiedImage();
}
