/*
 * Shows one card or coupon full screen, with either its barcode side or its card image.
 * onAfterViews reads the current screen brightness and resolves the card or coupon from the intent
 * extras. onResume sets brightness to full and draws the content, and onPause and onStop write the
 * saved brightness back. loadCard picks among barcode, field-built barcode, logo image and card
 * template depending on the card's type and whether the barcode was asked for. Protected cards
 * that are neither expired nor deleted also get two hologram overlays, and memory callbacks trim
 * those images.
 */
package com.dalmevik.pasnl.activities;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.CardIdea;
import com.dalmevik.pasnl.api.Coupon;
import com.dalmevik.pasnl.helpers.picasso.CardLogoCrop;
import com.dalmevik.pasnl.scanner.Barcode;
import com.dalmevik.pasnl.ui.BarcodeView;
import com.dalmevik.pasnl.ui.HologramView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.makeramen.RoundedImageView;
import com.pixplicity.kandinsky.Kandinsky;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import okhttp3.OkHttpClient;

public class FullScreenActivity extends PasNLActivity {

	/**
	 * Intent extra holding a coupon id; it is used only when no "_idCard" extra is present.
	 */
	public static final String EXTRA_COUPON_ID = "full_coupon_id";
	/**
	 * Its presence alone, not its value, makes the screen open on the barcode side.
	 */
	public static final String EXTRA_START_ON_BARCODE = "start_on_barcode";

	/**
	 * Card-image side; it is hidden whenever the barcode side is shown.
	 */
	ViewGroup vg_front;

	/**
	 * Barcode side; it is hidden whenever the card image is shown.
	 */
	ViewGroup vg_back;

	RoundedImageView iv_card;

	TextView tvBarcode;
	TextView tvBarcodeLeft;
	TextView tvBarcodeRight;

	ImageView iv_logo;

	TextView tvBeam;

	BarcodeView bvBarcode;
	BarcodeView bvBarcodeLeft;
	BarcodeView bvBarcodeRight;

	/**
	 * Cleared in onStop, so the next onResume fetches the card again through getCard.
	 */
	protected Card mCard;
	protected Coupon mCoupon;

	/**
	 * Created the first time loadCard runs and shut down in onDestroy.
	 */
	private Picasso mPicasso;

	private ContentResolver mContentResolver;
	/**
	 * Brightness captured before this screen raises it, written back on pause and stop.
	 */
	private int mCurrentBrightness;
	private String mSettingBrightness;
	private boolean mBarcodeClicked;

	HologramView iv_hologram1;
	HologramView iv_hologram2;

	/**
	 * Tapping the barcode or the card closes the screen.
	 */
	protected void onBarcodeClicked() {
		finish();
	}

	protected void onCardClicked() {
		finish();
	}

	@Override
	protected void onAfterViews() {
		super.onAfterViews();

		mContentResolver = getContentResolver();
		mSettingBrightness = Settings.System.SCREEN_BRIGHTNESS;
		// Used as the value to restore if the brightness setting cannot be read.
		mCurrentBrightness = 255;

		try {
			mCurrentBrightness = Settings.System.getInt(mContentResolver, mSettingBrightness);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		// A card id takes precedence when both a card and a coupon extra are present.
		if (getIntent().hasExtra("_idCard")) {
			getCard();
		} else if (getIntent().hasExtra(EXTRA_COUPON_ID)) {
			getCoupon();
		}

		mBarcodeClicked = getIntent().hasExtra(EXTRA_START_ON_BARCODE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Changes the device-wide brightness setting, not only this window's, which is why onPause
		// and onStop write mCurrentBrightness back.
		Settings.System.putInt(mContentResolver, mSettingBrightness, 255);

		if (getIntent().hasExtra("_idCard")) {
			loadCard();
		} else if (getIntent().hasExtra(EXTRA_COUPON_ID)) {
			loadCoupon();
		}

		if (mCard != null && mCard.isProtected() && !mCard.isExpired() && !mCard.isDeleted()) {

			loadHologram();
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// After a restore without a loaded card, the card is loaded again from the intent extra.
		if (mCard == null && getIntent().hasExtra("_idCard")) {
			loadCard();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		Log.i("pasnl", "FullScreenActivity onPause");

		Settings.System.putInt(mContentResolver, mSettingBrightness, mCurrentBrightness);

		// Passing false trims the holograms on every pause, whether or not they are visible.
		iv_hologram1.trimMemory(false);
		iv_hologram2.trimMemory(false);
	}

	@Override
	protected void onStart() {
		super.onStart();

		Log.i("pasnl", "FullScreenActivty onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Dropping the card here makes getCard read a fresh copy on the next onResume.
		mCard = null;

		Log.i("pasnl", "FullScreenActivity onStop");
		Settings.System.putInt(mContentResolver, mSettingBrightness, mCurrentBrightness);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.i("pasnl", "FullScreenActivity onDestroy");

		mCard = null;
		bvBarcode.trimMemory();
		iv_card.setImageDrawable(null);

		if (mPicasso != null) {
			mPicasso.shutdown();
			mPicasso = null;
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		Log.w("pasnl", "Low on memory; trimming hologram images!");

		// Only holograms on screen are trimmed when memory is low.
		if (iv_hologram1.getVisibility() == View.VISIBLE) {

			iv_hologram1.trimMemory(true);
		}
		if (iv_hologram2.getVisibility() == View.VISIBLE) {
			iv_hologram2.trimMemory(true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (mCard != null) {
			outState.putLong("_idCard", mCard.getId());
		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * Returns false and closes the activity when no card matches the id; a missing extra is read
	 * as id 0.
	 */
	private boolean getCard() {
		if (mCard == null) {
			mCard = Card.getCard(this, getIntent().getLongExtra("_idCard", 0));
		}
		if (mCard == null) {
			finish();
			return false;
		}
		return true;
	}

	/**
	 * Same lookup as getCard for coupons, but the caller must check mCoupon afterwards.
	 */
	private void getCoupon() {
		if (mCoupon == null) {
			mCoupon = Coupon.getById(this, getIntent().getLongExtra(EXTRA_COUPON_ID, 0));

		}
		if (mCoupon == null) {
			finish();
		}
	}

	protected void loadCard() {
		if (!getCard()) {
			return;
		}

		// Setup Picasso once, to load the card logo
		if (mPicasso == null) {
			OkHttpClient okHttp3Client = new OkHttpClient();
			// One Picasso instance with its own OkHttp client, kept until onDestroy.
			mPicasso = new Picasso.Builder(this).downloader(new OkHttp3Downloader(okHttp3Client)).build();
		}
		Picasso picasso = mPicasso;

		CardIdea cardIdea = CardIdea.getCardIdea(this, mCard.getCategoryId());

		setTitle(mCard.getTitle());

		Prefs_ prefs = new Prefs_(PasNL.getContext());
		// Read through a new Prefs_ on the application context; it decides whether the rotated
		// side barcodes are drawn.
		Boolean showExtendedBarcode = prefs.showExtendedBarcode().get();

		// load the barcode or the card image
		if (mCard.isUnclassified()) {
			if (mBarcodeClicked && mCard.hasBarcode()) {
				vg_front.setVisibility(View.GONE);

				Barcode barcode = mCard.getBarcode();

				int width = Config.getBarcodeWidth(this);
				int height;

				// A barcode that is not complete gets the default format for unclassified cards
				// before it is drawn.
				if (!barcode.isComplete()) {
					barcode.setFormat(Config.DEFAULT_UNCLASSIFIED_BARCODE_FORMAT);
				}

				// QR codes are drawn square, so a width of 600 px gives a height of 600 px.
				if (mCard.getBarcodeType().toLowerCase().contains("qr")) {
					height = width;
				} else {
					height = Config.getBarcodeHeight(this);
				}

				bvBarcode.resize(Config.getBarcodeWidth(this), Config.getBarcodeHeight(this)).withBarcode(barcode)
						.intoTextView(tvBarcode).go();

				if (showExtendedBarcode) {
					// Rotated copies of the barcode for the left and right sides
					Matrix matrix = new Matrix();

					// Each side copy is drawn width by height and then rotated, so it ends up
					// height wide and width tall.
					matrix.postRotate(90);
					if (!mCard.getBarcodeType().toLowerCase().contains("qr")) {
						float scale = Resources.getSystem().getDisplayMetrics().density;

						// Non-QR side strips are 80 dp tall before rotation; at a density of 2.0
						// this gives 160 px.
						float px80 = 80 * scale;
						height = (int) px80;
					}
					Bitmap scaledBitmap = Bitmap.createBitmap(barcode.generateBitmap(width, height), 0, 0, width, height, matrix, true);

					bvBarcodeLeft.setImageBitmap(scaledBitmap);

					// This turn adds to the earlier 90 degrees, so the right copy is rotated 270
					// degrees and mirrors the left one.
					matrix.postRotate(180);

					scaledBitmap = Bitmap.createBitmap(barcode.generateBitmap(width, height), 0, 0, width, height, matrix, true);

					bvBarcodeRight.setImageBitmap(scaledBitmap);

					tvBarcodeLeft.setText(tvBarcode.getText());
					tvBarcodeRight.setText(tvBarcode.getText());

				}

			} else {
				// Unclassified cards without a barcode request show their own logo image, cropped
				// to the large card size.
				vg_back.setVisibility(View.GONE);

				Point size = Config.getLargeCardDimension(this);
				iv_card.setAdjustViewBounds(false);
				iv_card.setScaleType(ImageView.ScaleType.CENTER_CROP);

				kandinsky().load(mCard.getLogoPath())
						.placeholder(R.drawable.placeholder_card).resize(size.x, size.y).centerCrop().error(R.drawable.placeholder_card)
						.noFade()
						.into(iv_card, new Kandinsky.Callback() {

							@Override
							public void onSuccess() {
								// The rounded corners and fixed layout size are applied only once
								// the image has loaded.
								int corner = FullScreenActivity.this.getResources().getDimensionPixelSize(R.dimen.card_corner_radius);
								FullScreenActivity.this.iv_card.setCornerRadius((float) corner);

								FullScreenActivity.this.iv_card.setMaxHeight(size.y);
								ViewGroup.LayoutParams lp = FullScreenActivity.this.iv_card.getLayoutParams();
								lp.width = size.x;
								lp.height = size.y;

								FullScreenActivity.this.iv_card.setLayoutParams(lp);
							}

							@Override
							public void onError(Exception e) {
							}
						});

			}

		} else {
			if (mBarcodeClicked && mCard.hasBarcode()) {
				vg_front.setVisibility(View.GONE);

				Barcode barcode = mCard.getBarcode();

				int width = Config.getBarcodeWidth(this);
				int height;

				if (mCard.getBarcodeType().toLowerCase().contains("qr")) {
					height = width;
				} else {
					height = Config.getBarcodeHeight(this);
				}

				bvBarcode.resize(width, height).withBarcode(barcode).intoTextView(tvBarcode).go();

				if (showExtendedBarcode) {
					try {
						// Rotated copies of the barcode for the left and right sides
						Matrix matrix = new Matrix();

						matrix.postRotate(90);
						if (!mCard.getBarcodeType().toLowerCase().contains("qr")) {
							float scale = Resources.getSystem().getDisplayMetrics().density;

							float px80 = 80 * scale;
							height = (int) px80;
						}
						Bitmap scaledBitmap = Bitmap.createBitmap(barcode.generateBitmap(width, height), 0, 0, width, height, matrix, true);

						bvBarcodeLeft.setImageBitmap(scaledBitmap);

						matrix.postRotate(180);

						scaledBitmap = Bitmap.createBitmap(barcode.generateBitmap(width, height), 0, 0, width, height, matrix, true);

						bvBarcodeRight.setImageBitmap(scaledBitmap);

						tvBarcodeLeft.setText(tvBarcode.getText());
						tvBarcodeRight.setText(tvBarcode.getText());

					} catch (Exception e) {
						// A failure in the side copies is recorded, and the main barcode stays on
						// screen.
						FirebaseCrashlytics.getInstance().recordException(e);

					}
				}
				// The logo skips Picasso's memory cache both ways, so a changed logo is fetched
				// each time.
				picasso.load(mCard.getLogoUri()).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
						.transform(new CardLogoCrop(this))
						.into(iv_logo);

			} else if (mBarcodeClicked && mCard.hasFields()) {
				// Builds the barcode from the card's fields; when that gives no code, the card
				// template is shown instead.
				mCard.setBarcodeFromFields();
				Barcode barcode = mCard.getBarcode();

				if (barcode.getCode() != null) {
					vg_front.setVisibility(View.GONE);

					bvBarcode.resize(Config.getBarcodeWidth(this), Config.getBarcodeHeight(this)).withBarcode(barcode)
							.intoTextView(tvBarcode).go();

					picasso.load(mCard.getLogoUri()).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
							.transform(new CardLogoCrop(this))
							.into(iv_logo);

				} else {
					vg_back.setVisibility(View.GONE);
					iv_card.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					Point size2 = Config.getLandscapeCardDimension(this);

					// Load large card
					kandinsky().loadLargeTemplate(mCard, cardIdea, getPasNL().getDeviceUuid(), getPasNL().accountIsConnected())
							.placeholder(R.drawable.placeholder_card).resize(size2.x, size2.y).centerInside().error(R.drawable.placeholder_card)
							.noFade()
							.into(iv_card);
				}

			} else {
				vg_back.setVisibility(View.GONE);
				iv_card.setScaleType(this.mCard.isUnclassified() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE);
				Point size = this.mCard.isUnclassified() ? Config.getLargeCardDimension(this)
						: Config.getLandscapeCardDimension(this);

				// Load large card
				kandinsky().loadLargeTemplate(this.mCard, cardIdea, this.getPasNL().getDeviceUuid(), getPasNL().accountIsConnected())
						.placeholder(R.drawable.placeholder_card).resize(size.x, size.y).centerInside().error(R.drawable.placeholder_card)
						.noFade()
						.into(iv_card, new Kandinsky.Callback() {

							@Override
							public void onSuccess() {
							}

							@Override
							public void onError(Exception e) {
								Log.d("DEBUG", "load card error");
							}
						});

			}
		}

		if (mCard != null && mCard.isProtected() && !mCard.isExpired() && !mCard.isDeleted()) {

			loadHologram();
		}

	}

	/**
	 * Coupons always show their barcode side with the holograms hidden, and nothing is drawn when
	 * the coupon cannot be found.
	 */
	protected void loadCoupon() {
		getCoupon();

		if (mCoupon != null) {

			vg_front.setVisibility(View.GONE);

			// set barcode

			Barcode barcode = mCoupon.getBarcodeObject();

			tvBarcode.setVisibility(View.VISIBLE);

			bvBarcode.resize(Config.getBarcodeWidth(this), Config.getBarcodeHeight(this)).withBarcode(barcode).intoTextView(tvBarcode).go();

			iv_hologram1.setVisibility(View.GONE);

			iv_hologram2.setVisibility(View.GONE);

		}
	}

	/**
	 * Statistics go to the coupon when one is loaded, otherwise to the card; any exception is
	 * logged and recorded instead of being thrown.
	 */
	protected void beamClick() {
		try {
			if (mCoupon != null) {
				PasNL.getPasNL().sendStatistic("FullScreen", "Beam", mCoupon);
			} else {
				PasNL.getPasNL().sendStatistic("FullScreen", "Beam", mCard);

			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			Log.e("pasnl", Log.getStackTraceString(e));
		}

	}

	protected void loadHologram() {

		showHologram();
	}

	protected void showHologram() {

		try {

			// Both hologram views are drawn and raised above their siblings; a failure is recorded
			// and the card stays visible.
			iv_hologram1.showHologram(0, this);
			iv_hologram1.bringToFront();
			iv_hologram2.showHologram(0, this);
			iv_hologram2.bringToFront();

		} catch (Exception ex) {

			FirebaseCrashlytics.getInstance().recordException(ex);

		}

	}

}
