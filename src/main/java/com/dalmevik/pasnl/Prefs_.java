/*
 * Typed access to one SharedPreferences file named "Prefs", opened in private mode, built on the
 * AndroidAnnotations helpers. Reading goes through the outer class: each accessor returns a field
 * object bound to a key and to the default returned when that key is absent. Writing goes through
 * edit(), which wraps the same preferences in a PrefsEditor_ whose accessors name the same keys
 * and return the editor again, so puts can be chained before the chain is applied. Each key string
 * is spelled out in both halves, so renaming it on one side alone splits one value into two keys.
 */
package com.dalmevik.pasnl;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.FloatPrefEditorField;
import org.androidannotations.api.sharedpreferences.FloatPrefField;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.LongPrefEditorField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class Prefs_
		extends SharedPreferencesHelper {

	/**
	 * Any Context from the same app reaches the same named file, so separate Prefs_ instances see
	 * each other's applied writes.
	 */
	public Prefs_(Context context) {
		super(context.getSharedPreferences("Prefs", Context.MODE_PRIVATE));
	}

	/**
	 * Builds a fresh editor on each call; values set through it are staged until the chain is
	 * applied, so reads made in between still return the old values.
	 */
	public PrefsEditor_ edit() {
		return new PrefsEditor_(getSharedPreferences());
	}

	/**
	 * Reads false until a true is stored.
	 */
	public BooleanPrefField isRegistered() {
		return booleanField("isRegistered", false);
	}

	/**
	 * Empty string doubles as the absent value, so a stored empty uuid cannot be told apart from
	 * none.
	 */
	public StringPrefField uuid() {
		return stringField("uuid", "");
	}

	/**
	 * Defaults to -1 rather than 0, so a stored 0 can be told apart from a key never written.
	 */
	public LongPrefField newlyAdded() {
		return longField("newlyAdded", -1L);
	}

	public LongPrefField lastLocationTime() {
		return longField("lastLocationTime", 0L);
	}

	/**
	 * Coordinates are kept as float: between 32 and 64 the gap between float values is 2^-18,
	 * about 0.0000038, so a latitude near 59.9 keeps roughly five decimals. With nothing stored,
	 * lat and lon both read 0.0.
	 */
	public FloatPrefField lastLocationLat() {
		return floatField("lastLocationLat", 0.0f);
	}

	public FloatPrefField lastLocationLon() {
		return floatField("lastLocationLon", 0.0f);
	}

	public StringPrefField lastLocationVenues() {
		return stringField("lastLocationVenues", "");
	}

	/**
	 * The only string default here that is not empty: it reads "-" until written.
	 */
	public StringPrefField debugInfo() {
		return stringField("debugInfo", "-");
	}

	public BooleanPrefField showInstructions() {
		return booleanField("showInstructions", false);
	}

	/**
	 * Both this and currentAppVersion default to 0, so they compare equal until one of them is
	 * written.
	 */
	public IntPrefField registeredAppVersion() {
		return intField("registeredAppVersion", 0);
	}

	public IntPrefField currentAppVersion() {
		return intField("currentAppVersion", 0);
	}

	public BooleanPrefField versionNotUpToDate() {
		return booleanField("versionNotUpToDate", false);
	}

	public StringPrefField email() {
		return stringField("email", "");
	}

	public StringPrefField newEmail() {
		return stringField("newEmail", "");
	}

	public StringPrefField password() {
		return stringField("password", "");
	}

	public StringPrefField accountid() {
		return stringField("accountid", "");
	}

	public BooleanPrefField refreshDrawer() {
		return booleanField("refreshDrawer", false);
	}

	public BooleanPrefField skipNotification() {
		return booleanField("skipNotification", false);
	}

	/**
	 * Reads true until false is stored, unlike most flags here, which default to false.
	 */
	public BooleanPrefField firstStartup() {
		return booleanField("firstStartup", true);
	}

	public BooleanPrefField skippedAccount() {
		return booleanField("skippedAccount", false);
	}

	public BooleanPrefField backedoutOfMailConfirmation() {
		return booleanField("backedoutOfMailConfirmation", false);
	}

	public BooleanPrefField showTermsAndConditions() {
		return booleanField("showTermsAndConditions", true);
	}

	public BooleanPrefField showExtendedBarcode() {
		return booleanField("showExtendedBarcode", false);
	}

	/**
	 * Defaults to true, so with nothing stored a backup reads as completed; the download, update
	 * and delete flags below and keepCopy behave the same way.
	 */
	public BooleanPrefField backupCompleted() {
		return booleanField("backupCompleted", true);
	}

	public BooleanPrefField downloadCompleted() {
		return booleanField("downloadCompleted", true);
	}

	public BooleanPrefField updateCompleted() {
		return booleanField("updateCompleted", true);
	}

	public BooleanPrefField deleteCompleted() {
		return booleanField("deleteCompleted", true);
	}

	public BooleanPrefField keepCopy() {
		return booleanField("keepCopy", true);
	}

	public StringPrefField favsBackup() {
		return stringField("favsBackup", "");
	}

	/**
	 * Cached text defaults to empty; listUpdated is a separate key that starts false, so writing
	 * one never changes the other.
	 */
	public StringPrefField bootstrapCacheList() {
		return stringField("bootstrapCacheList", "");
	}

	public BooleanPrefField listUpdated() {
		return booleanField("listUpdated", false);
	}

	public StringPrefField bootstrapCacheHelp() {
		return stringField("bootstrapCacheHelp", "");
	}

	public StringPrefField bootstrapCacheAds() {
		return stringField("bootstrapCacheAds", "");
	}

	public BooleanPrefField helpUpdated() {
		return booleanField("helpUpdated", false);
	}

	public BooleanPrefField adsUpdated() {
		return booleanField("adsUpdated", false);
	}

	/**
	 * A key of its own beside registeredAppVersion and currentAppVersion; all three default to 0.
	 */
	public IntPrefField versionCode() {
		return intField("versionCode", 0);
	}

	public StringPrefField lastModifiedOnUnclassifiedImage() {
		return stringField("lastModifiedOnUnclassifiedImage", "");
	}

	public StringPrefField registrationId() {
		return stringField("registrationId", "");
	}

	/**
	 * The self-type parameter lets each editor field's setter hand back this PrefsEditor_, so
	 * calls chain across keys of different types.
	 */
	public static final class PrefsEditor_
			extends EditorHelper<PrefsEditor_> {

		/**
		 * Package-private, so code outside the package obtains an editor only through
		 * Prefs_.edit().
		 */
		PrefsEditor_(SharedPreferences sharedPreferences) {
			super(sharedPreferences);
		}

		/**
		 * Editor fields carry only the key; defaults live on the reading side and play no part in
		 * writes.
		 */
		public BooleanPrefEditorField<PrefsEditor_> isRegistered() {
			return booleanField("isRegistered");
		}

		public StringPrefEditorField<PrefsEditor_> uuid() {
			return stringField("uuid");
		}

		public LongPrefEditorField<PrefsEditor_> newlyAdded() {
			return longField("newlyAdded");
		}

		public LongPrefEditorField<PrefsEditor_> lastLocationTime() {
			return longField("lastLocationTime");
		}

		public FloatPrefEditorField<PrefsEditor_> lastLocationLat() {
			return floatField("lastLocationLat");
		}

		public FloatPrefEditorField<PrefsEditor_> lastLocationLon() {
			return floatField("lastLocationLon");
		}

		public StringPrefEditorField<PrefsEditor_> lastLocationVenues() {
			return stringField("lastLocationVenues");
		}

		public StringPrefEditorField<PrefsEditor_> debugInfo() {
			return stringField("debugInfo");
		}

		public BooleanPrefEditorField<PrefsEditor_> showInstructions() {
			return booleanField("showInstructions");
		}

		public IntPrefEditorField<PrefsEditor_> registeredAppVersion() {
			return intField("registeredAppVersion");
		}

		public IntPrefEditorField<PrefsEditor_> currentAppVersion() {
			return intField("currentAppVersion");
		}

		public BooleanPrefEditorField<PrefsEditor_> versionNotUpToDate() {
			return booleanField("versionNotUpToDate");
		}

		public StringPrefEditorField<PrefsEditor_> email() {
			return stringField("email");
		}

		public StringPrefEditorField<PrefsEditor_> newEmail() {
			return stringField("newEmail");
		}

		public StringPrefEditorField<PrefsEditor_> password() {
			return stringField("password");
		}

		public StringPrefEditorField<PrefsEditor_> accountid() {
			return stringField("accountid");
		}

		public BooleanPrefEditorField<PrefsEditor_> refreshDrawer() {
			return booleanField("refreshDrawer");
		}

		public BooleanPrefEditorField<PrefsEditor_> skipNotification() {
			return booleanField("skipNotification");
		}

		public BooleanPrefEditorField<PrefsEditor_> firstStartup() {
			return booleanField("firstStartup");
		}

		public BooleanPrefEditorField<PrefsEditor_> skippedAccount() {
			return booleanField("skippedAccount");
		}

		public BooleanPrefEditorField<PrefsEditor_> backedoutOfMailConfirmation() {
			return booleanField("backedoutOfMailConfirmation");
		}

		public BooleanPrefEditorField<PrefsEditor_> showTermsAndConditions() {
			return booleanField("showTermsAndConditions");
		}

		public BooleanPrefEditorField<PrefsEditor_> showExtendedBarcode() {
			return booleanField("showExtendedBarcode");
		}

		public BooleanPrefEditorField<PrefsEditor_> backupCompleted() {
			return booleanField("backupCompleted");
		}

		public BooleanPrefEditorField<PrefsEditor_> downloadCompleted() {
			return booleanField("downloadCompleted");
		}

		public BooleanPrefEditorField<PrefsEditor_> updateCompleted() {
			return booleanField("updateCompleted");
		}

		public BooleanPrefEditorField<PrefsEditor_> deleteCompleted() {
			return booleanField("deleteCompleted");
		}

		public BooleanPrefEditorField<PrefsEditor_> keepCopy() {
			return booleanField("keepCopy");
		}

		public StringPrefEditorField<PrefsEditor_> favsBackup() {
			return stringField("favsBackup");
		}

		public StringPrefEditorField<PrefsEditor_> bootstrapCacheList() {
			return stringField("bootstrapCacheList");
		}

		public BooleanPrefEditorField<PrefsEditor_> listUpdated() {
			return booleanField("listUpdated");
		}

		public StringPrefEditorField<PrefsEditor_> bootstrapCacheHelp() {
			return stringField("bootstrapCacheHelp");
		}

		public StringPrefEditorField<PrefsEditor_> bootstrapCacheAds() {
			return stringField("bootstrapCacheAds");
		}

		public BooleanPrefEditorField<PrefsEditor_> helpUpdated() {
			return booleanField("helpUpdated");
		}

		public BooleanPrefEditorField<PrefsEditor_> adsUpdated() {
			return booleanField("adsUpdated");
		}

		public IntPrefEditorField<PrefsEditor_> versionCode() {
			return intField("versionCode");
		}

		public StringPrefEditorField<PrefsEditor_> lastModifiedOnUnclassifiedImage() {
			return stringField("lastModifiedOnUnclassifiedImage");
		}

		/**
		 * Uses the same key as the reading registrationId(), so a value set here is what that
		 * accessor returns once the edit is applied.
		 */
		public StringPrefEditorField<PrefsEditor_> registrationId() {
			return stringField("registrationId");
		}

	}

}
