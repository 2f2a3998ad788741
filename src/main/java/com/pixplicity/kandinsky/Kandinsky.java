package com.pixplicity.kandinsky;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.Ad;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.CardIdea;
import com.dalmevik.pasnl.api.Coupon;
import com.dalmevik.pasnl.api.Message;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;

import okhttp3.OkHttpClient;

/**
 * An image loading and caching utility based on Picasso that stores images
 * in specific directories, using specific naming conventions. Several
 * convenience methods are available to insert images manually or asynchronously.
 */
@SuppressWarnings("CheckResult")
public class Kandinsky {
	
	public static final String TAG = "Kandinsky";
	
	protected static boolean ENABLE_SD_CACHE = false;
	
	/** Format in which images will be stored. */
	private static final boolean PNG = true;
	private static final boolean JPEG = false;
	
	private static Kandinsky sInstance;
	/** Targets are kept here until their load completes, since Picasso holds them only weakly. */
	private static final Set<Target> sTargets = Collections.synchronizedSet(new HashSet<Target>());
	/**
	 * Replaced on every call to with(); card update and template calls use the most recent
	 * context.
	 */
	private static Context mContext;
	
	private final Picasso mPicasso;
	private final File mCacheDir;
	
	private Kandinsky(File cacheDir, Picasso picasso) {
		this.mCacheDir = cacheDir;
		this.mPicasso = picasso;
	}
	
	public Picasso picasso() {
		return mPicasso;
	}
	
	// <editor-fold file="CacheDir getters">
	
	public String getCacheDirPath() {
		return mCacheDir.getPath();
	}
	
	/**
	 * Returns an appropriate {@link RequestCreator} for the given {@link Card}.
	 * @param card The Card for which to fetch the logo image.
	 * @return A RequestCreator instance that can be used to build the load request.
	 */
	public RequestCreator load(Card card) {
		File file = getCardLogoPath(card);
		// A stored file always wins; otherwise unclassified cards load straight from their URL,
		// cards with a logo URI longer than one character also write it to disk, and all others
		// get the placeholder.
		if (file.exists()) {
			return mPicasso.load(file);
		} else {
			//if the card is unclassified get the unclassifed image url
			if (card.isUnclassified() && card.getUnclassifiedImageUrl(null) != null) {
				return mPicasso.load(card.getUnclassifiedImageUrl(PasNL.getPasNL().getDeviceUuid()));
			}
			if(card.getLogoUri() != null && card.getLogoUri().length() > 1){
				final RequestCreator requestCreator = mPicasso.load(card.getLogoUri());
				// into() starts its own fetch that writes the file; the returned creator is still
				// unstarted and is left to the caller.
				requestCreator.into(getTarget(file.getPath()));
				return requestCreator;
			}
			return mPicasso.load(R.drawable.placeholder_logo);
		}
	}
	
	/**
	 * The write runs on a new thread so file I/O stays off the thread that delivers Picasso
	 * callbacks; errors are only logged.
	 */
	private static Target getTarget(final String url){
		Target target = new Target() {
			@Override
			public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
				sTargets.remove(this);
				new Thread(new Runnable() {
					@Override
					public void run() {
						File file = new File(url);
						try {
							file.createNewFile();
							FileOutputStream ostream = new FileOutputStream(file);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 90, ostream);
							ostream.flush();
							ostream.close();
						} catch (IOException e) {
							Log.e("IOException", e.getLocalizedMessage());
						}
					}
				}).start();
			}

			@Override
			public void onBitmapFailed(Exception e, Drawable errorDrawable) {
				sTargets.remove(this);
			}

			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {
	
			}
		};
		sTargets.add(target);
		return target;
	}
	
	public RequestCreator load(CardIdea card) {
		File file = getCardLogoPath(card);
		// Refetches when the CardIdea's modification date is newer than the stored file.
		if (file.exists() && !shouldRefresh(card, file)) {
			return mPicasso.load(file);
		} else {
			final RequestCreator requestCreator = mPicasso.load(card.getLogoUri());
			requestCreator.into(getTarget(file.getPath()));
			return requestCreator;
		}
	}
	
	public RequestCreator loadImage(Message message) {
		final File file = getMessageImagePath(message);
		if (file.exists()) {
			return mPicasso.load(file);
		} else {
			// The size query goes to the server; the cached file is keyed by message id only, so
			// later calls read it from disk.
			String link = message.getLogoUri() + "?width=640&height=300";
			asyncLoad(getMessageImagePath(message), link, JPEG, true);
			return mPicasso.load(link);
		}
	}
	
	public RequestCreator loadImage(Coupon coupon) {
		File file = getCouponImagePath(coupon);
		if (file.exists()) {
			return mPicasso.load(file);
		} else {
			String link = coupon.getImage() + "?width=640&height=300";
			asyncLoad(getCouponImagePath(coupon), link, JPEG, true);
			return mPicasso.load(link);
		}
	}
	
	public RequestCreator loadTemplate(Card card) {
		File file = getCardTemplatePath(card);
		if (file.exists()) {
			return mPicasso.load(file);
		} else {
			String uri = card.getTemplateUri();
			asyncLoad(getCardTemplatePath(card), uri, PNG, true);
			return mPicasso.load(card.getTemplateUri());
		}
	}
	
	public RequestCreator loadTemplate(CardIdea card) {
		File file = getCardTemplatePath(card);
		if (file.exists()) {
			return mPicasso.load(file);
		} else {
			String uri = card.getTemplateUri();
			asyncLoad(getCardTemplatePath(card), uri, PNG, true);
			return mPicasso.load(uri);
		}
	}
	
	public RequestCreator loadLargeTemplate(Card card, CardIdea cardInfo, String deviceId, boolean largeCache) {
		return this.loadLargeTemplate(card, cardInfo, deviceId, false, false, largeCache);
	}
	
	public RequestCreator loadLargeTemplate(Card card, CardIdea cardInfo, String deviceId, boolean useCache, boolean sync, boolean largeCache) {
		return this.loadLargeTemplate(card, cardInfo, deviceId, useCache, sync, largeCache, null);
	}
	
	public RequestCreator loadLargeTemplate(Card card, CardIdea cardInfo, String deviceId, boolean useCache, boolean sync, boolean largeCache, Picasso.Listener listener) {
		File file = getLargeCardTemplatePath(card);
		// The stored file is reused only when useCache is false and the card reports no pending
		// update; useCache true always refetches.
		if (file.exists() && !useCache && !card.needsToUpdate(mContext)) {
			return mPicasso.load(file);
		} else {
			String uri = null;
			if (card.isUnclassified()) {
				uri = card.getUnclassifiedImageUrl(deviceId);
			} else {
				// Protected cards whose CardIdea lacks barcode and validation, and any
				// registration needing the security form, get the activation-code template.
				if ((card.isProtected() && cardInfo != null && !cardInfo.hasBarcodeAndValidation()) || (cardInfo != null && cardInfo.registrationRequiresSecurityForm())) {
					uri = card.getActivationCodeTemplate(deviceId);
				} else {
					uri = largeCache ? card.getCompleteTemplateUri(deviceId, true) : card.getBuildTemplate(mContext);
				}
			}
			// Spaces are percent-encoded so the string still parses as a URL.
			if (uri != null && uri.contains(" ")) {
				uri = uri.replace(" ", "%20");
			}
			// Removes the old image first, so exists() reports it missing until the new fetch has
			// been stored.
			if (file.exists()) {
				file.delete();
			}
			// The sync path blocks until the image is stored, so it must not run on the main
			// thread.
			if (sync) {
				syncLoad(getLargeCardTemplatePath(card), uri, PNG, useCache, listener);
			} else {
				asyncLoad(getLargeCardTemplatePath(card), uri, PNG, useCache);
			}

			// Only classified cards get their modified time updated, and in the async case before
			// the download has finished.
			if (!card.isUnclassified()) {
				card.updateModifiedDateTime(mContext);
			}
			return mPicasso.load(uri);
		}
	}
	/**
	 * @see Picasso#load(int)
	 */
	public RequestCreator load(int imageId) {
		return mPicasso.load(imageId);
	}
	
	/**
	 * @see Picasso#load(String)
	 */
	public RequestCreator load(String url) {
		return mPicasso.load(url);
	}
	
	/**
	 * @see Picasso#load(File)
	 */
	public RequestCreator load(File file) {
		return mPicasso.load(file);
	}

	/**
	 * Card logos are keyed by category id, so cards sharing a category share one logo file.
	 */
	public File getCardLogoPath(long id){
		return new File(mCacheDir, "l_" + id + ".png");
	}

	/**
	 * @see #getCardLogoPath(Card)
	 */
	public File getCardLogoPath(CardIdea card) {
		return this.getCardLogoPath(card.getId());
	}

	/**
	 * Returns the path to the PNG file where the card's logo will be cached (specific naming scheme).
	 */
	public File getCardLogoPath(Card card) {
		// Unclassified cards use the same "ut_" file as getLargeCardTemplatePath, so their logo
		// and large template are one file.
		if(card.isUnclassified()){
			return new File(mCacheDir, "ut_"  + card.getId() + ".jpg");
		}
		return getCardLogoPath(card.getCategoryId());
	}

	public File getCardTemplatePath(long id){
		return new File(mCacheDir, "t_"  + id + ".png");
	}

	/**
	 * Returns the path to the PNG file where the card's template will be cached (specific naming scheme).
	 */
	public File getCardTemplatePath(Card card){
		return this.getCardTemplatePath(card.getCategoryId());
	}

	public File getCardTemplatePath(CardIdea card) {
		return this.getCardTemplatePath(card.getId());
	}
	
	public File getLargeCardTemplatePath(Card card) {
		if(card.isUnclassified()){
			return new File(mCacheDir, "ut_"  + card.getId() + ".jpg");
		}
		return new File(mCacheDir, "lt_"  + card.getId() + ".png");
	}
	
	public File getMessageImagePath(Message message) {
		return new File(mCacheDir, "m_"  + message.getMessageId() + ".jpg");
	}
	
	public File getCouponImagePath(Coupon coupon) {
		return new File(mCacheDir, "c_" + coupon.getCouponId() + ".jpg");
	}
	
	public File getCouponActionPath(Coupon coupon) {
		return new File(mCacheDir, "ca_"  + coupon.getCouponId() + ".png");
	}
	
	// </editor-fold>
	
	// <editor-fold file="Convenience fetchers">
	/**
	 * Pre-fetches the image of an unclassified card in a synchronized fashion.
	 * Refer to {@see #syncLoad(File, String, boolean, boolean)}.
	 * @param card The {@link Card} for which to pre-fetch the image.
	 * @param forceLoad {@code True} to always fetch the image, {@code false} to fetch only when it is not stored yet.
	 */
	public void fetchUnclassifiedCardImage(Card card, boolean forceLoad) {
		File file = getLargeCardTemplatePath(card);
		// shouldRefresh returns true whenever detail is null, so this refetches on every call.
		if (forceLoad || shouldRefresh(null, file)) {
			syncLoad(file, card.getUnclassifiedImageUrl(PasNL.getPasNL().getDeviceUuid()), PNG, true);
		}
	}
	
	/**
	 * Pre-fetches the logo of a given card in a synchronized fashion. This can be fetched asynchronously using {@see Kandinsky.load}.
	 * Refer to {@see #syncLoad(File, String, boolean, boolean)}.
	 * @param card The {@link Card} for which to pre-fetch the logo.
	 * @param detail The {@link CardIdea} associated to this Card, if any (used for the last modified date).
	 */
	public void fetchCardLogo(Card card, CardIdea detail) {
		this.fetchCardLogo(card.getLogoUri(), detail, false);
	}
	
	/**
	 * Pre-fetches the logo of a given card in a synchronized fashion. This can be fetched asynchronously using {@see Kandinsky.load}.
	 * Refer to {@see #syncLoad(File, String, boolean, boolean)}.
	 * @param card The {@link CardIdea} for which to pre-fetch the logo.
	 * @param forceLoad {@code True} to force a load from network, {@code false} to use cached image.
	 */
	@SuppressWarnings("SameParameterValue")
	public void fetchCardLogo(CardIdea card, boolean forceLoad) {
		this.fetchCardLogo(card.getLogoUri(), card, forceLoad);
	}
	
	/**
	 * @see #fetchCardLogo(CardIdea, boolean)
	 */
	public void fetchCardLogo(String url, CardIdea card, boolean forceLoad) {
		if(url == null){
			Log.d(TAG, "Skipping 'null' url for card " + card.getId());
			return;
		}
		try {
			File file = getCardLogoPath(card.getId());
			// Any exception is printed and swallowed so one failing logo does not stop the
			// caller's prefetch.
			if (shouldRefresh(card, file) || forceLoad) {
				syncLoad(file, url, PNG, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Pre-fetches the templates of a given card in a synchronized fashion. These can be fetched asynchronously using {@see Kandinsky.load}.
	 * Refer to {@see #syncLoad(File, String, boolean, boolean)}.
	 * @param card The {@link Card} for which to pre-fetch the templates.
	 * @param cardInfo The {@link CardIdea} associated to this Card, if any (used for the last modified date).
	 */
	public void fetchCardTemplates(Card card, CardIdea cardInfo, String deviceId, boolean getBuildUri, boolean forceLoad) {
		File file = getLargeCardTemplatePath(card);
		// A missing CardIdea counts as having no validation.
		boolean noValidation = cardInfo == null || !cardInfo.hasBarcodeAndValidation();
		if (forceLoad || shouldRefresh(cardInfo, file)) {
			syncLoad(file, (card.isProtected() && noValidation) ? card.getActivationCodeTemplate(deviceId) : (getBuildUri ? card.getCompleteTemplateUri(deviceId, true) : card.getBuildTemplate(mContext)), PNG, true);
			// The date is updated and the card stored even when syncLoad failed, since syncLoad
			// only logs its errors.
			card.updateModifiedDateTime(mContext);
			card.store(mContext);
		}
	}

	// </editor-fold>
	
	// <editor-fold file="Internal methods">
	/**
	 * Internal method that loads an image asynchronously.
	 * @param file The {@link File} where the resulting image will be stored.
	 * @param uri The image's URI.
	 * @param lossless {@code True} to store image as PNG, {@code false} to store as JPEG.
	 * @param force {@code True} to fetch websource, {@code false} if it's OK to use a cached one.
	 */
	private void asyncLoad(final File file, final String uri, final boolean lossless, boolean force) {
		// A null or empty uri loads nothing and leaves the file as it is.
		if (uri == null || uri.length() == 0) {
			return;
		}
		RequestCreator creator = mPicasso
				.load(uri);
		
		// Bypasses both Picasso's memory cache and the HTTP cache so the image is fetched again.
		if (force) {
			creator.memoryPolicy(MemoryPolicy.NO_CACHE)
					.networkPolicy(NetworkPolicy.NO_CACHE);
		}
		
		Target target = new TargetHelper() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
				sTargets.remove(this);
				String result = storeImage(file, bitmap, lossless);
				Log.i(TAG, uri + " -> " + result);
			}
			
			@Override
			public void onBitmapFailed(Exception e, Drawable errorDrawable) {
				sTargets.remove(this);
				// Deleting on failure makes the next exists() check trigger a new fetch.
				file.delete();
			}
		};
		sTargets.add(target);
		creator.into(target);
	}


	private void syncLoad(final File file, final String uri, boolean lossless, boolean force) {
		syncLoad(file, uri, lossless, force, null);
	}

	/**
	 * Internal method that loads an image in a blocking or synchronized fashion.
	 * @param file The {@link File} where the resulting image will be stored.
	 * @param uri The image's URI.
	 * @param lossless {@code True} to store image as PNG, {@code false} to store as JPEG.
	 * @param force {@code True} to fetch websource, {@code false} if it's OK to use a cached one.
	 * @param listener Listener notified when loading the image fails.
	 */
	private void syncLoad(final File file, final String uri, boolean lossless, boolean force, Picasso.Listener listener) {
		RequestCreator creator = mPicasso.load(uri);
		if (force) {
			creator.memoryPolicy(MemoryPolicy.NO_CACHE)
					.networkPolicy(NetworkPolicy.NO_CACHE);
		}
		try {
			// get() blocks and throws on failure; every failure ends in the catch below.
			Bitmap bitmap = creator.get();

			String result = storeImage(file, bitmap, lossless);
			Log.i(TAG, uri + " -> " + result);
		} catch (Exception e) {
			Uri errorUri = Uri.parse((uri == null) ? "" : uri);
			// The inner try keeps an exception from the listener from escaping; both failures are
			// only logged.
			try {
				listener.onImageLoadFailed(mPicasso, errorUri, e);
			} catch (Exception e1) {
				Log.w(TAG, e1.toString());
			}
			Log.w(TAG, e.toString());
		}
	}
	
	/**
	 * Internal method that stores a bitmap to a file, either as PNG or as JPEG.
	 * @param file The {@link File} where the resulting image will be stored.
	 * @param bitmap The Bitmap to be stored.
	 * @param png {@code True} to store as PNG, {@code false} to store as JPEG.
	 * @return The absolute path of the file where the image was stored, or {@code null} if an error occurred.
	 */
	private String storeImage(File file, Bitmap bitmap, boolean png) {
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// The quality value affects only JPEG; PNG is written lossless.
			bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			// A partly written file is deleted so it is not mistaken for a cached image.
			file.delete();
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Utility method that determines if an image should be refreshed based on a Card's last modified date.
	 * @param detail The {@link CardIdea} associated to this {@link Card} (used for last modified date).
	 * @param file The File where (or being) an image is stored.
	 * @return {@code True} if the image in {@code File} is older than {@code card.getDateModified()}, {@code false} otherwise.
	 */
	private boolean shouldRefresh(CardIdea detail, File file) {
		// True when the file is missing, when there is no detail, or when the detail's date is
		// newer than the file; a detail must have a non-null modification date.
		boolean shouldUpdate = !file.exists();
		shouldUpdate |= (detail == null);
		shouldUpdate |= (detail == null);
		shouldUpdate |= (detail != null && detail.getDateModified().getTime() > file.lastModified());
		return shouldUpdate;
	}
	
	// </editor-fold>
	
	// <editor-fold file="Cached removal passthroughs">

	public void clear(Ad ad) {
	}

	/**
	 * Manually clears the local cache files for a given {@link Message}.
	 * @param msg The Message for which to clear cached files.
	 */
	public void clear(Message msg) {
		File messageImagePath = getMessageImagePath(msg);
		if (messageImagePath.exists()) {
			// A file that cannot be written is not deleted, and only a warning is logged.
			if (messageImagePath.canWrite() && messageImagePath.delete()) {
				Log.d("pasnl", "Image removed for message " + msg.getId());
			} else {
				Log.w("pasnl", "Unable to remove image for message" + msg.getId());
			}

		}
	}

	/**
	 * Manually clears the local cache files for a given {@link Coupon}.
	 * @param coupon The Coupon for which to clear cached files.
	 */
	public void clear(Coupon coupon) {
		File couponImagePath = getCouponImagePath(coupon);
		if (couponImagePath.exists()) {
			if (couponImagePath.canWrite() && couponImagePath.delete()) {
				Log.d("pasnl", "Image removed for coupon " + coupon.getId());
			} else {
				Log.w("pasnl", "Unable to remove image for coupon " + coupon.getId());
			}
		}
		File couponActionPath = getCouponActionPath(coupon);
		if (couponActionPath.exists()) {
			if (couponActionPath.canWrite() && couponActionPath.delete()) {
				Log.d("pasnl", "Action image removed for coupon " + coupon.getId());
			} else {
				Log.w("pasnl", "Unable to remove action image for coupon " + coupon.getId());
			}
		}
	}
	
	/**
	 * Manually clears the local cache files for a given {@link Card}.
	 * @param card The Card for which to clear cached files.
	 */
	public void clear(Card card) {
		File largeFile = getLargeCardTemplatePath(card);
		if (largeFile.exists()) {
			if (largeFile.canWrite() && largeFile.delete()) {
				Log.d("pasnl", "Image removed for card " + card.getCategoryName());
			} else {
				Log.w("pasnl", "Unable to remove image for card " + card.getCategoryName());
			}
		}
		if(card.isUnclassified()){
			// Deleted without an exists() check; a failure is not logged.
			File logoFile = card.getLogoPath();
			if (logoFile.canWrite() && logoFile.delete()) {
				Log.d("pasnl", "Image removed for card " + card.getCategoryName());
			}
		}
		File file = getCardLogoPath(card);
		if (file.exists()) {
			if (file.canWrite() && file.delete()) {
				Log.d("pasnl", "Logo image removed for card " + card.getCategoryName());
			} else {
				Log.w("pasnl", "Unable to remove logo image for card " + card.getCategoryName());
			}
		}
	}
	
	/**
	 * Removes all cached images in this Kandinsky's CacheDir.
	 */
	public void clearAll() {
		// listFiles() returns null if the directory is missing or unreadable; only direct children
		// are deleted, and non-empty subdirectories remain.
		File[] files = mCacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
	
	// </editor-fold>
	
	// <editor-fold file="Singleton builder">
	/**
	 * Returns the singleton instance of this Kandinsky object.
	 */
	public static Kandinsky with(Context context) {
		// The cache directory and Picasso instance are fixed by the first context seen; later
		// contexts only replace mContext.
		mContext = context.getApplicationContext();
		
		if (sInstance == null) {
			OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
					.url(Config.localUrl(chain.request().url().toString())).build())).build();
			try {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, null, null);
			} catch (GeneralSecurityException e) {
				throw new AssertionError();
			}
			
			// Falls back from external pictures storage (null when unavailable) to internal files
			// and then to the cache directory.
			File externalPath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			if (externalPath == null) {
				externalPath = context.getFilesDir();
			}
			if (externalPath == null) {
				externalPath = context.getCacheDir();
			}
			
			OkHttp3Downloader downloader = new OkHttp3Downloader(client);
			
			sInstance = new Kandinsky(externalPath,
					new Picasso.Builder(context)
							.downloader(downloader)
							.build()
			);
		}
		return sInstance;
	}
	// </editor-fold>

	//<editor-fold file="Helper classes">
	public static class Callback implements com.squareup.picasso.Callback {
		
		@Override
		public void onSuccess() {
		}
		
		@Override
		public void onError(Exception e) {
		}
	}
	
	/**
	 * Leaves onPrepareLoad empty so subclasses implement only the load and failure callbacks.
	 */
	private abstract static class TargetHelper implements Target {
		
		@Override
		public void onPrepareLoad(Drawable placeholderDrawable) {
			// Do nothing
		}
	}
	//</editor-fold>
}
