/*
 * Represents a coupon that arrives as JSON, is kept in a local SQLite table through Cupboard, and
 * is redeemed against a server. Jackson fills the annotated fields and the string date setters.
 * The static queries read coupons back through Config.ALL_COUPONS_URI, while store and
 * removeFromDatabase write them. Redemption state comes from activatedDateTime plus
 * activationTimePeriod minutes: isBeingRedeemed holds inside that window and isRedeemed after it.
 * redeemCoupons and redeemFullSavingCards send pending coupons through ApiClient, along separate
 * paths chosen by redeemMethod, and on success set isRedeemedAtTRX and store the coupon again.
 */
package com.dalmevik.pasnl.api;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.db.CupboardSQLiteOpenHelper;
import com.dalmevik.pasnl.scanner.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.pixplicity.kandinsky.Kandinsky;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;
import nl.qbusict.cupboard.annotation.Column;
import nl.qbusict.cupboard.enums.OnConflict;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class Coupon extends BaseResponse {

	/**
	 * Row key that getById matches on; the delete and redeem paths use couponId instead.
	 */
	protected Long _id;

	public static final String EXTRA_ID = "_idCoupon";

	public static final String EXTRA_TITLE = "title";

	@JsonProperty
	public int templateId;

	/**
	 * Unique and indexed, so SQLite ignores an insert whose couponId already exists instead of
	 * failing; getByCouponId and removeFromDatabase both match on this value.
	 */
	@Column(indexed = true, unique = true, onConflict = OnConflict.IGNORE)
	@JsonProperty
	protected int couponId;

	@JsonProperty
	private String cardType;

	@JsonProperty
	protected long categoryId;

	/**
	 * The Date fields carry no JSON annotation; Jackson fills them through the string setters
	 * below, which parse with PasNL.parseDate.
	 */
	protected Date modifiedDateTime;

	@Column
	protected boolean isActive = true;

	@Column
	protected boolean isRead = false;

	/**
	 * Set together with isRead by markAsRead and cleared only by markAsReadSucceeded; isRead()
	 * reports true while either flag is set.
	 */
	@Column
	protected boolean isReadDirty = false;

	protected Date startDateTime;

	protected Date endDateTime;

	protected Date activatedDateTime;

	@JsonProperty
	protected boolean hasBarcode;
	@JsonProperty
	protected boolean hasShareButton;

	@JsonProperty
	public int activationTimePeriod;

	@JsonProperty
	protected String title;

	@JsonProperty
	protected String actionCode;

	@JsonProperty
	protected String barcode;

	@JsonProperty
	protected String redeemMethod;

	@JsonProperty
	protected String barcodeType;

	@JsonProperty
	protected String tekstFacebook;

	@JsonProperty
	protected String tekstTwitter;

	@JsonProperty
	protected String shareOnderwerp;

	@JsonProperty
	protected String linkReadMore;

	@JsonProperty
	protected String image;

	@JsonProperty
	protected String value;

	@JsonProperty
	protected String descriptionHtml;

	private boolean isFav;

	public Long getId() {
		return _id;
	}
	

	public boolean hasActionCode() {
		// The trimmed length must be at least two, so a single character or plain whitespace
		// counts as no action code.
		return (actionCode != null && actionCode.trim().length() > 1);
	}

	public String getActionCode() {
		return actionCode == null ? "" : actionCode;
	}

	public int getActionCodeAsInteger() {
		// Parses as a float and truncates, so "12.7" gives 12; a null code gives 0, and a
		// non-numeric one throws NumberFormatException.
		return actionCode != null ? (int) Float.parseFloat(actionCode) : 0;
	}

	public void setActionCode(String actionCode) {
		this.actionCode = actionCode;
	}

	public String getBarcode() {
		return barcode == null ? "" : barcode;
	}

	public Barcode getBarcodeObject() {
		// The Barcode takes the action code, not the barcode field; the barcode field instead ties
		// the coupon to a card, as in redeemCoupon and getAll.
		return new Barcode(getActionCode(), this.barcodeType, null);
	}

	/**
	 * Returns the barcodeType of this coupon
	 * 
	 * @return barcodeType type of this coupon.
	 */
	public String getBarcodeType() {
		return this.barcodeType;
	}

	public void setBarcodeType(String barcodeType) {
		// Zero-width spaces (U+200B) become plain spaces, so trim can strip them from the edges.
		barcodeType = barcodeType.replace('\u200b', ' ');
		barcodeType = barcodeType.trim();
		this.barcodeType = barcodeType;
	}

	public String getValue() {
		return value == null ? "" : value;
	}

	public String getContent() {
		return this.descriptionHtml;
	}

	public boolean usesActionCodeAsBarcode() {
		return this.hasBarcode && this.hasActionCode();
	}

	public boolean hasShareButton() {
		return hasShareButton;
	}

	public String getReadMoreLink() {
		return linkReadMore;
	}

	public boolean hasReadMore() {
		// A value that starts with a zero-width space counts as no link.
		return linkReadMore != null && linkReadMore.length() > 0
				&& linkReadMore.charAt(0) != '\u200b';

	}

	public void setCardType(String type) {
		this.cardType = type;
	}

	public String getCardType() {
		return this.cardType;
	}

	public long getCategoryId() {
		return this.categoryId;
	}

	public String getCategoryIdAsString() {
		return String.valueOf(this.categoryId);
	}

	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}

	public Date getEndDate() {
		return this.endDateTime;
	}

	@JsonProperty
	protected void setEndDatetime(String endDateTime) {
		this.endDateTime = PasNL.parseDate(endDateTime);
	}

	public void setEndDatetime(Date endDateTime) {
		this.endDateTime = endDateTime;
	}

	public Date getActivatedDateTime() {
		return this.activatedDateTime;
	}

	@JsonProperty
	protected void setActivatedDatetime(String activatedDateTime) {

		// Only a non-null activation time changes state: it marks the coupon as redeemed at the
		// server and as read. A JSON null leaves a locally set activation untouched.
		if (activatedDateTime != null) {
			this.isRedeemedAtTRX = true;
			markAsRead();
			this.activatedDateTime = PasNL.parseDate(activatedDateTime);
		}
	}

	public String getImage() {
		return this.image;
	}

	public boolean hasImage() {
		return image != null && image.trim().length() > 1;
	}

	public String getActionCodeImage(String deviceId) {
		String imgLink = String
				.format("https://api.loyalty-app.example/api/v2/coupon/actioncode/?couponId=%s&deviceId=%s",
						couponId, deviceId);
		return imgLink;
	}

	public int getCouponId() {
		return this.couponId;
	}

	public void setCouponId(int couponId) {
		this.couponId = couponId;
	}

	@JsonProperty
	protected void setModifiedDatetime(String modifiedDateTime) {
		this.modifiedDateTime = PasNL.parseDate(modifiedDateTime);
	}

	@JsonIgnore
	public void resetModifiedDateTime() {
		this.modifiedDateTime = Calendar.getInstance().getTime();
	}

	@JsonProperty
	protected void setStartDatetime(String startDateTime) {
		this.startDateTime = PasNL.parseDate(startDateTime);
	}

	public void setStartDatetime(Date startDateTime) {
		this.startDateTime = startDateTime;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Coupon setFavorite(boolean on) {
		this.isFav = on;
		return this;
	}

	public boolean isFavorite() {
		return isFav;
	}

	public String getRedeemMethod() {
		return redeemMethod;
	}

	public void setRedeemMethod(String redeemMethod) {
		this.redeemMethod = redeemMethod;
	}

	public Coupon setIsActive(boolean isActive) {
		this.isActive = isActive;
		return this;
	}

	public boolean isActive() {
		return this.isActive;
	}

	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}

	public boolean isRead() {
		boolean isRead = this.isRead || this.isReadDirty;
		return isRead;
	}

	public void setActivationDateTime(Context context) {
			// Starts the activation window now; isBeingRedeemed and isRedeemed measure
			// activationTimePeriod minutes from this moment.
			this.activatedDateTime = Calendar.getInstance().getTime();
	}


	/**
	 * Returns the activationTimePeriod in minutes
	 * 
	 * @return int
	 */
	public int getActivationTimePeriod() {
		return activationTimePeriod;
	}

	public String getActivationDateTime() {
		// isBeingRedeemed and isRedeemed parse this formatted string back into a date.
		return this.activatedDateTime == null ? null : PasNL
				.getDateFormat().format(this.activatedDateTime);

	}

	public boolean isRedeemedAtTRX;

	public boolean isRedeemedInTrxServer() {
		return isRedeemedAtTRX;
	}

	public static int getNewCouponId() {
		QueryResultIterable<Coupon> allCoupons = cupboard()
				.withContext(PasNL.getContext())
				.query(Config.ALL_COUPONS_URI, Coupon.class)
				.query();

		// The scan starts at 10000000, so an empty table gives 10000001, and a highest stored id
		// of 10000005 gives 10000006.
		int highest = 10000000;

		for (Coupon cup : allCoupons) {
			if (cup.getCouponId() > highest) {
				highest = cup.getCouponId();
			}
		}

		allCoupons.close();

		return ++highest;

	}

	public static Coupon getByCouponId(Context context, long couponId) {

		Coupon foundCoupon = cupboard()
				.withContext(context)
				.query(Config.ALL_COUPONS_URI, Coupon.class)
				.withSelection("couponId=?", "" + couponId)
				.get();

		return foundCoupon;
	}

	public static Coupon getById(Context context, long id) {

		Coupon foundCoupon = cupboard()
				.withContext(context)
				.query(Config.ALL_COUPONS_URI, Coupon.class)
				.withSelection("_id=?", "" + id)
				.get();

		return foundCoupon;
	}

	public static Coupon getByTitle(Context context, String title) {

		Coupon foundCoupon = cupboard()
				.withContext(context)
				.query(Config.ALL_COUPONS_URI, Coupon.class)
				.withSelection("LOWER(title)=?", title.toLowerCase())
				.get();

		return foundCoupon;
	}



    public static QueryResultIterable<Coupon> getAll(Context context,
                                                                 String categoryId, String activationCode) {

        // Returns active coupons of one category that are not stampcards and whose barcode is
        // null, empty or equal to the given activation code, so coupons without a barcode apply to
        // every card. SQL comparisons with NULL are never true, so rows whose redeemMethod is NULL
        // are left out too.
        QueryResultIterable<Coupon> result = cupboard()
                .withContext(context)
                .query(Config.ALL_COUPONS_URI, Coupon.class)
                .withSelection(
                        "isActive=1 AND categoryId=? AND redeemMethod != ? AND (barcode IS NULL or barcode = ? or barcode = '')",
                        categoryId, "stampcard", activationCode)
                .query();

        return result;

    }



	public static QueryResultIterable<Coupon> getAllUnread(Context context,
			String categoryId, String activationCode) {
		Calendar calendar = Calendar.getInstance();

		calendar.add(Calendar.DAY_OF_YEAR, -1);
		long timeStamp = calendar.getTimeInMillis();

		// Same filter as getAll with isRead=0 added; only the stored isRead column counts here,
		// not isReadDirty.
		QueryResultIterable<Coupon> result = cupboard()
				.withContext(context)
				.query(Config.ALL_COUPONS_URI, Coupon.class)
				.withSelection(
						"isRead=0 AND isActive=1 AND categoryId=? AND redeemMethod != ? AND (barcode IS NULL or barcode = ? or barcode = '')",
						categoryId, "stampcard", activationCode)
				.query();

		return result;

	}

	public Uri store(Context context) {
		Uri result = cupboard().withContext(context)
				.put(Config.COUPON_URI, this);

		Log.i("pasnl", "Coupon " + getTitle() + " stored at " + result);
		return result;

	}

	public int removeFromDatabase(Context context) {

		Kandinsky.with(context).clear(this);

		// Deletes through a new helper's writable database rather than through the content URI
		// that the queries use. The helper is closed after the delete, and the number of deleted
		// rows is returned, which is 0 when nothing matched.
		CupboardSQLiteOpenHelper helper = new CupboardSQLiteOpenHelper(context);
		DatabaseCompartment dc = cupboard()
				.withDatabase(
						helper
								.getWritableDatabase());

		int affectedRows = dc.delete(Coupon.class, "couponId=?",
				new String[] { "" + this.getCouponId() });
		helper.close();
		Log.d("pasnl", "Coupon deleted: " + affectedRows);

		return affectedRows;
	}

	public String getTitle() {

		this.title = (this.title == null || this.title.length() == 0) ? "PasNL"
				: this.title;

		return this.title;

	}

	/**
	 * Redeems all non-stampcard coupons that are redeemed or being redeemed
	 * but not yet redeemed at the TRX server.
	 * 
	 * @param context
	 * @param api
	 * @return True if successfull. The coupons are set to redeemedInTrx.
	 */
	public static boolean redeemCoupons(Context context, ApiClient api) {

		// Only non-stampcard rows are selected; stampcards go through redeemFullSavingCards.
		QueryResultIterable<Coupon> iterator = cupboard()
				.withContext(context)
				.query(Config.ALL_COUPONS_URI, Coupon.class)
				.withSelection("redeemMethod!=?", "stampcard")
				.query();

		for (Coupon coupon : iterator) {
			if (coupon.isRedeemed() || coupon.isBeingRedeemed()) {
				if (!coupon.isRedeemedInTrxServer()) {
					boolean result = coupon.redeemCoupon(context, api);
					// The first failure stops the loop and leaves the remaining coupons for a
					// later call.
					if (!result) {
						iterator.close();
						return false;
					}
				}
			}
		}

		iterator.close();

		return true;

	}

	/**
	 * Redeems a single coupon at the integration server, if successfull, the
	 * Coupon is set to redeemedInTrx.
	 * 
	 * @param context
	 * @param api
	 * @return true if operation was successfull
	 * 
	 */
	public boolean redeemCoupon(Context context, ApiClient api) {
		return redeemCoupon(context, api, true);
	}

	private boolean redeemCoupon(Context context, ApiClient api, boolean mayRetry) {
		try {
			// The coupon's category and barcode select the card whose activation code and token go
			// into the request; without a card, both stay empty strings.
			Card card = Card.getCardByCategoryIdAndBarcode(context,
					getCategoryIdAsString(), getBarcode());

			String activationCode = "";
			String token = "";
			if (card != null) {
				activationCode = card.getBarcode().getCode();
				token = card.getToken(context);
			}

			SimpleDateFormat zoneString = new SimpleDateFormat("Z");

			// The offset belongs to the current moment, in "Z" form such as +0100, and is appended
			// to the activation time written in the TRX format. A null activatedDateTime throws
			// here and ends in the catch as false.
			String timeZoneOffset = zoneString.format(Calendar.getInstance()
					.getTime());

			SimpleDateFormat format = PasNL.getTrxDateFormat();
			String dateWithTimeZone = format.format(activatedDateTime)
					+ timeZoneOffset;

			RedeemCouponResponse response = api
					.redeemCoupon(new RedeemCouponRequest(PasNL.getPasNL()
							.getDeviceUuid(), couponId, token, activationCode,
							dateWithTimeZone));
			// The flag is stored right away, so later redeemCoupons runs skip this coupon.
			if (response != null && response.success) {
				this.isRedeemedAtTRX = true;
				this.store(context);
				return true;
			} else if (response != null) {

				// With a matching card, the token is fetched again and the redeem retried once
				// when the token call returns something.
				if (mayRetry && card != null && response.shouldRefreshToken()) {
					CardApiTokenResponse tokenResponse = api.getCardToken(
							getCategoryIdAsString(), activationCode,
							card.getBCryptKey(), PasNL.getPasNL()
									.getDeviceUuid());

					if (tokenResponse != null) {
						// A token call that answers without success still leads to the retry,
						// which then uses the old token.
						if (tokenResponse.success && card != null) {
							card.setToken(tokenResponse.getToken());
						}
						// The retry passes mayRetry as false, so at most one retry happens
						// whatever the second response is.
						return redeemCoupon(context, api, false);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public static boolean redeemFullSavingCards(Context context, ApiClient api) {

		QueryResultIterable<Coupon> iterator = cupboard()
				.withContext(context)
				.query(Config.ALL_COUPONS_URI, Coupon.class)
				.withSelection("redeemMethod=? ", "stampcard")
				.query();

		boolean result = true;

		for (Coupon coupon : iterator) {
			if ((coupon.isRedeemed() || coupon.isBeingRedeemed())
					&& !coupon.isRedeemedInTrxServer()) {
				result = coupon.redeemFullSavingCard(context, api);
				if (!result) {
					iterator.close();
					return false;
				}
			} else if (coupon.getActivationDateTime() == null) {
				coupon.removeFromDatabase(context);
			} else if (coupon.isRedeemed() && coupon.isRedeemedInTrxServer()) {
				coupon.removeFromDatabase(context);
			}

		}

		iterator.close();

		return true;

	}

	public synchronized boolean redeemFullSavingCard(Context context,
			ApiClient api) {
		// Synchronized on this instance, so two threads cannot redeem the same coupon object at
		// once; the private overload keeps that lock through its retry.
		return redeemFullSavingCard(context, api, true);
	}

	private boolean redeemFullSavingCard(Context context,
			ApiClient api, boolean mayRetry) {

		Card card = Card.getCardByCategoryIdAndBarcode(context,
				getCategoryIdAsString(), getBarcode());

		String activationCode = "";

		if (card != null) {
			activationCode = card.getBarcode().getCode();
		}

		String token = card != null ? card.getToken(context) : "";

		SimpleDateFormat zoneString = new SimpleDateFormat("Z");

		String timeZoneOffset = zoneString.format(Calendar.getInstance()
				.getTime());

		SimpleDateFormat format = PasNL.getTrxDateFormat();
		// Unlike in redeemCoupon, this formatting happens outside the try block, so an exception
		// here propagates to the caller.
		String dateWithTimeZone = format.format(activatedDateTime)
				+ timeZoneOffset;

		CardBalanceResponse response;
		try {
			 response = api.redeemBalance(new CardPunchRequest(
					PasNL.getPasNL().getDeviceUuid(),
					this.getCategoryId(), token, activationCode,
					this.getActionCode(),
					dateWithTimeZone));

			if (response != null && response.success) {
				this.isRedeemedAtTRX = true;
				this.store(context);
			} else if (response != null) {

				if (mayRetry && response.shouldRefreshToken()) {
					if (card != null) {
						card.refreshApiToken(api);
					}
					// Retried once after the token refresh. Without a card, no refresh happens
					// before the retry.
					return redeemFullSavingCard(context, api, false);
				}

				String errorMsg = response.getErrorMessage();
				// An error message containing "te weinig saldo" removes the coupon locally and
				// counts as handled; any other failed response also ends in the true below.
				if (errorMsg.contains("te weinig saldo")) {
					this.removeFromDatabase(context);
					return true;
				}

			}

		} catch (Exception e) {

			// An exception counts as success only when its message contains "bad request"; any
			// other exception returns false and stops redeemFullSavingCards.
			return e.getMessage() != null && e.getMessage().contains("bad request");

		}

		return true;

	}

	public boolean isBeingRedeemed() {
		String activationDateTime = this.getActivationDateTime();

		if (activationDateTime == null) {
			return false;
		}

		Date date;
		try {
			date = PasNL.getDateFormat().parse(activationDateTime);
		} catch (ParseException e) {

			return false;
		}

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		Calendar current = Calendar.getInstance();

		long activatedTimeStamp = cal.getTimeInMillis();
		long currentTimeSTamp = current.getTimeInMillis();

		// Elapsed seconds are compared with the period in minutes times 60. For example, a period
		// of 30 gives 1800 seconds, so an activation 600 seconds ago is still being redeemed.
		long difference = (currentTimeSTamp - activatedTimeStamp) / 1000;

		int timePeriod = this.getActivationTimePeriod();

		return difference < (timePeriod * 60);

	}

	public boolean isRedeemed() {

		// Any exception that reaches the outer catch, for instance from an unset activation time,
		// gives false. Otherwise the result is the opposite of isBeingRedeemed: with a period of
		// 30 it turns true once 1800 seconds have passed.
		try {

			String activationDateTime = this.getActivationDateTime();
			Date date = null;
			try {
				date = PasNL.getDateFormat().parse(activationDateTime);
			} catch (ParseException pe) {
				pe.printStackTrace();
			}

			Calendar cal = Calendar.getInstance();
			cal.setTime(date);

			Calendar current = Calendar.getInstance();

			long activatedTimeStamp = cal.getTimeInMillis();
			long currentTimeSTamp = current.getTimeInMillis();

			long difference = (currentTimeSTamp - activatedTimeStamp) / 1000;

			int timePeriod = this.getActivationTimePeriod();


			return difference >= (timePeriod * 60);

		} catch (Exception e) {

			return false;
		}
	}

	public int getExpirationLevel() {

		// Levels by the time left until endDateTime: 1 if already past, 3 if within 3 days, 2 if
		// within 9 days, else 4. An end 5 days away passes the 3-day check and returns 2 at the
		// 9-day check.
		Calendar now = Calendar.getInstance();

		// already expired
		if (endDateTime.before(now.getTime())) {
			return 1;
		}

		// expires within 3 days
		now.add(Calendar.DAY_OF_YEAR, 3);

		if (endDateTime.before(now.getTime())) {
			return 3;

		}

		// expires within 9 days
		now.add(Calendar.DAY_OF_YEAR, 6);

		if (endDateTime.before(now.getTime())) {
			return 2;
		}

		return 4;

	}

	public Coupon markAsRead() {
		this.isRead = true;

		this.isReadDirty = true;
		return this;
	}

	public Coupon markAsReadSucceeded() {
		this.isReadDirty = false;
		return this;
	}

	public String getShareText() {
		// Twitter text wins over Facebook text; the result is null when neither is set or both are
		// empty.
		if (this.tekstTwitter != null && this.tekstTwitter.length() > 0) {
			return this.tekstTwitter;
		} else if (this.tekstFacebook != null && this.tekstFacebook.length() > 0) {
			return this.tekstFacebook;
		}
		return null;
	}

	public String getShareSubject() {
		return shareOnderwerp;
	}

	public Coupon setExpired(Context context) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, 0);
		long currentTime = cal.getTimeInMillis();

		if (endDateTime.getTime() + 86400000L < currentTime) {
			this.removeFromDatabase(context);
		} else if (endDateTime.getTime() > currentTime) {
			this.removeFromDatabase(context);
		}
		Log.d("pasnl", "Set expired: " + title);

		return this;
	}

	public boolean isModifiedSince(Coupon otherCoupon) {

		// True only when this copy is newer and still active; an inactive coupon is never reported
		// as modified.
		if (this.modifiedDateTime.after(otherCoupon.modifiedDateTime)
				&& this.isActive) {
		
			return true;
		}

		return false;

	}

	public void updateWith(Context context, Coupon otherCoupon) {

		Log.v("pasnl",
				"Coupon " + this.getTitle()
						+ " being updated with new api information");

		// Copies the server-provided content but keeps local state such as isActive, the read
		// flags, favorite, category, redeem method, image and value. The activation time is taken
		// over only when the other coupon has one.
		this.actionCode = otherCoupon.actionCode;
		this.barcodeType = otherCoupon.barcodeType;
		this.descriptionHtml = otherCoupon.descriptionHtml;
		this.endDateTime = otherCoupon.endDateTime;
		this.barcode = otherCoupon.barcode;
		this.hasBarcode = otherCoupon.hasBarcode;
		this.hasShareButton = otherCoupon.hasShareButton;
		this.linkReadMore = otherCoupon.linkReadMore;
		this.startDateTime = otherCoupon.startDateTime;
		// getTitle on the other coupon substitutes "PasNL" for an empty title, so an empty
		// incoming title becomes that default here.
		this.setTitle(otherCoupon.getTitle());
		this.tekstFacebook = otherCoupon.tekstFacebook;
		this.tekstTwitter = otherCoupon.tekstTwitter;
		this.shareOnderwerp = otherCoupon.shareOnderwerp;
		if (otherCoupon.activatedDateTime != null) {
			this.activatedDateTime = otherCoupon.activatedDateTime;
			this.isRedeemedAtTRX = true;
		}

		// Stored immediately, so callers need not call store themselves.
		this.store(context);

	}

	public boolean isStampCard() {
		return redeemMethod != null
				&& redeemMethod.equalsIgnoreCase("stampcard");
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;

	}

	public boolean isSimpleRedeem() {
		return redeemMethod != null
				&& redeemMethod.equalsIgnoreCase("simple redeem");
	}

	


	public Bitmap getActionCodeImage() {

		// The checks run in order and the first substring match decides. "ean-8" passes none of
		// the earlier tests and reaches "8" for EAN_8, while the late "a" and "e" tests catch
		// whatever the specific names before them missed.
		String test = barcodeType.toLowerCase();

		BarcodeFormat format = null;

		boolean is2d = false;

		if (test.contains("aztec")) {
			is2d = false;
			format = BarcodeFormat.AZTEC;
		} else if (test.contains("coda")) {
			is2d = true;
			format = BarcodeFormat.CODABAR;
		} else if (test.contains("128")) {
			is2d = true;
			format = BarcodeFormat.CODE_128;
		} else if (test.contains("39")) {
			is2d = true;
			format = BarcodeFormat.CODE_39;
		} else if (test.contains("93")) {
			is2d = true;
			format = BarcodeFormat.CODE_93;
		} else if (test.contains("data")) {
			is2d = false;

			format = BarcodeFormat.DATA_MATRIX;
		} else if (test.contains("13")) {
			is2d = true;
			format = BarcodeFormat.EAN_13;
		} else if (test.contains("8")) {
			is2d = true;

			format = BarcodeFormat.EAN_8;
		} else if (test.contains("itf")) {
			is2d = true;

			format = BarcodeFormat.ITF;
		} else if (test.contains("maxi")) {
			is2d = false;

			format = BarcodeFormat.MAXICODE;
		} else if (test.contains("pdf")) {
			is2d = true;

			format = BarcodeFormat.PDF_417;
		} else if (test.contains("qr")) {
			is2d = false;
			format = BarcodeFormat.QR_CODE;
		} else if (test.contains("14")) {
			is2d = true;
			format = BarcodeFormat.RSS_14;
		} else if (test.contains("rss")) {
			is2d = true;
			format = BarcodeFormat.RSS_EXPANDED;
		} else if (test.contains("a")) {
			is2d = true;
			format = BarcodeFormat.UPC_A;
		} else if (test.contains("ean")) {
			is2d = true;
			format = BarcodeFormat.UPC_EAN_EXTENSION;
		} else if (test.contains("e")) {
			is2d = true;
			format = BarcodeFormat.UPC_E;
		}

		MultiFormatWriter mfr = new MultiFormatWriter();
		BitMatrix bm = null;
		try {
			// The matrix is 400 wide and 200 high where the flag was set above, else 400 high; an
			// encoding failure returns null.
			bm = mfr.encode(this.actionCode, format, 400, is2d ? 200 : 400,
					null);
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}

		int width = bm.getWidth();

		int height = bm.getHeight();

		// Each module becomes one black or white pixel, so the RGB_565 bitmap has the same
		// dimensions as the matrix.
		Bitmap bmp = Bitmap.createBitmap(width, height,
				Bitmap.Config.RGB_565);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				bmp.setPixel(x, y, bm.get(x, y) ? Color.BLACK : Color.WHITE);
			}

		}

		return bmp;

	}

	public boolean barcodetypeIs1Dimensional() {
		String test = barcodeType.toLowerCase();

		// Uses the same first-match order as getActionCodeImage, with aztec and qr handled first;
		// a type that matches none of the tests is reported as not one-dimensional.
		if (test.contains("aztec")) {
			return false;
		} else if (test.contains("qr")) {
			return false;
		} else if (test.contains("coda")) {

			return true;
		} else if (test.contains("128")) {

			return true;
		} else if (test.contains("39")) {
			return true;
		} else if (test.contains("93")) {
			return true;
		} else if (test.contains("13")) {
			return true;
		} else if (test.contains("8")) {


			return true;
		} else if (test.contains("itf")) {

			return true;
		} else if (test.contains("pdf")) {

			return true;
		} else if (test.contains("14")) {
			return true;
		} else if (test.contains("rss")) {
			return true;
		} else if (test.contains("a")) {
			return true;
		} else if (test.contains("ean")) {
			return true;
		} else if (test.contains("e")) {
			return true;
		}

		return false;
	}

}
