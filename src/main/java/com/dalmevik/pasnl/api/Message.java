package com.dalmevik.pasnl.api;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.db.CupboardSQLiteOpenHelper;
import com.pixplicity.kandinsky.Kandinsky;

import java.util.Calendar;
import java.util.Date;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;
import nl.qbusict.cupboard.annotation.Column;
import nl.qbusict.cupboard.enums.OnConflict;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class Message extends BaseResponse {

	/**
	 * Results of getExpirationLevel. The numbers do not follow urgency: 3 is closer to expiry than
	 * 2.
	 */
	public static final int ALREADY_EXPIRED = 1;
	public static final int REACHING_EXPIRATION = 2;
	public static final int REALLY_ALLMOST_EXPIRED = 3;
	public static final int NOTHING_ON_THE_HAND = 4;

	public static final String EXTRA_ID = "_idMessage";
	public static final String EXTRA_MESSAGEID = "_messageidMessage";

	/**
	 * Only the card type "All" counts; a null card type gives false.
	 */
	public boolean isPasNLMessage() {
		return (getCardType() != null) ? getCardType().equals("All") : false;
	}

	/**
	 * Links the message to its card. The Card subqueries in getAll and getAllUnread match on it.
	 */
	@JsonProperty
	private long categoryId;

	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}

	public long getCategoryId() {
		return this.categoryId;
	}

	public CardIdea getCardIdea(Context context) {
		return CardIdea.getCardIdea(context, categoryId);
	}

	public String getLogoUri() {
		return image;
	}

	/**
	 * Needs more than one non-blank character, so a value like " x " counts as no image.
	 */
	public boolean hasImage() {
		return image != null && image.trim().length() > 1;
	}

	@JsonProperty
	protected String image;

	@JsonProperty
	private String cardType;

	@Column
	protected boolean isFav = false;

	@Column
	protected boolean isActive = true;

	@Column
	protected boolean isRead = false;

	@Column
	protected boolean isReadDirty = false;

	@JsonProperty
	private String title;

	/**
	 * The server id is unique. Inserting a row with an existing messageId is ignored by SQLite, so
	 * the stored row and its local flags are kept.
	 */
	@Column(onConflict = OnConflict.IGNORE, unique = true, indexed = true)
	@JsonProperty
	protected int messageId;

	@JsonProperty
	protected int templateId;

	/** The date this message was emitted */
	protected Date startDateTime;

	protected Date modifiedDateTime;

	/** The date this message expires */
	protected Date endDateTime;

	@JsonProperty
	protected boolean hasShareButton;

	@Column
	@JsonProperty
	protected String tekstTwitter;

	@Column
	@JsonProperty
	protected String tekstFacebook;

	@Column
	@JsonProperty
	protected String shareOnderwerp;

	@JsonProperty
	protected String descriptionHtml;

	@JsonProperty
	protected String linkReadMore;

	protected Long _id;

	/**
	 * JSON setter for modifiedDatetime. The String overloads below parse with parseDate; the Date
	 * overloads are for code.
	 */
	@JsonProperty
	protected void setModifiedDatetime(String modifiedDateTime) {
		this.modifiedDateTime = PasNL.parseDate(modifiedDateTime);
	}

	/**
	 * Stamps the current time, so this copy compares as newer in isModifiedSince.
	 */
	@JsonIgnore
	public void resetModifiedDateTime() {
		this.modifiedDateTime = Calendar.getInstance().getTime();
	}

	@JsonProperty
	protected void setStartDatetime(String dateTime) {
		this.startDateTime = PasNL.parseDate(dateTime);
	}

	public void setStartDatetime(Date dateTime) {
		this.startDateTime = dateTime;
	}

	@JsonProperty
	protected void setEndDatetime(String dateTime) {
		this.endDateTime = PasNL.parseDate(dateTime);
	}

	public void setEndDatetime(Date dateTime) {
		this.endDateTime = dateTime;
	}

	/**
	 * Markeert de boodschap als favoriet of haalt die markering weg.
	 * 
	 * @param isFav
	 *            “true” of “false”.
	 * @return the current object
	 */
	public Message setFavorite(boolean isFav) {
		this.isFav = isFav;
		return this;
	}

	/**
	 * @return is het bericht gemarkeerd als een favoriet?
	 */
	public boolean isFavorite() {
		return isFav;
	}

	public void setRead(boolean read) {
		this.isRead = read;
	}

	/**
	 * @return is het bericht gemarkeerd als gelezen?
	 */
	public boolean isRead() {
		// Also true while the read mark is still waiting for markAsReadSucceeded, so markAsRead
		// shows at once.
		return this.isRead || this.isReadDirty;
	}

	/**
	 * @return is het bericht nog actief?
	 */
	public boolean isActive() {
		return isActive;
	}

	@Override
	public String toString() {
		return "\ndescriptionHtml: " + descriptionHtml + "\n"
				+ "hasShareButton: " + hasShareButton + "\n" + "isActive: "
				+ isActive + "\n" + "isFav: " + isFav + "\n" + "isRead: "
				+ isRead + "\n" + "linkReadMore: " + linkReadMore + "\n"
				+ "messageId: " + messageId + "\n" + "title: " + getTitle();
	}

	/**
	 * Writes the default title into the field itself, so toString and store see it too.
	 */
	public String getTitle() {
		if (title == null || title.length() == 0) {
			title = "PasNL";
		}
		return title;
	}

	public Long getId() {
		return _id;
	}

	public int getMessageId() {
		return messageId;
	}

	/**
	 * Retrieve a Message from the content provider
	 * 
	 * @param context
	 * @param id
	 *            : # of the desired message, which is different from the
	 *            Message.messageId (well, it's called _id actually)
	 * @return the desired Message, or null if not found
	 */
	public static Message getById(Context context, long id) {
		return CupboardFactory.cupboard().withContext(context)
				.query(Config.ALL_MESSAGES_URI, Message.class)
				.withSelection("_id=?", "" + id).get();
	}

	/**
	 * Retrieve a Message from the content provider based on title
	 * 
	 * @param context
	 * @param title
	 *            : title of the desired message, compared case-insensitively
	 * @return the desired Message, or null if not found
	 */
	public static Message getByTitle(Context context, String title) {
		// title must be non-null. Both sides are lowered, so the match ignores case.
		return CupboardFactory.cupboard().withContext(context)
				.query(Config.ALL_MESSAGES_URI, Message.class)
				.withSelection("LOWER(title)=?", title.toLowerCase()).get();
	}

	/**
	 * Retrieve a Message from the content provider
	 * 
	 * @param context
	 * @param messageId
	 *            : # of the desired message, with respect to the API
	 *            (Message.messageId)
	 * @return the desired Message, or null if not found
	 */
	public static Message getByMessageId(Context context, long messageId) {
		return CupboardFactory.cupboard().withContext(context)
				.query(Config.ALL_MESSAGES_URI, Message.class)
				.withSelection("messageId=?", "" + messageId).get();
	}

	/**
	 * @param context
	 * @return an open cursor to iterate over active messages of the card
	 */
	public static QueryResultIterable<Message> getAll(Context context, String categoryId) {
		// Matches the card and any card whose baseCardId is that card; only active messages.
		return CupboardFactory.cupboard().
				withContext(context)
				.query(Config.ALL_MESSAGES_URI, Message.class)
				.withSelection("categoryId IN (SELECT categoryId FROM Card WHERE categoryId=? OR baseCardId=?) AND isActive=1",
						String.valueOf(categoryId), String.valueOf(categoryId))
				.query();
	}

	/**
	 * @param context
	 * @return an open cursor to iterate over unread messages of the card
	 */
	public static QueryResultIterable<Message> getAllUnread(Context context, String categoryId) {

		// Set the reference to one day ago
		final Calendar EXPIRATION_BEFORE = Calendar.getInstance();
		// A message that ended less than a day ago still counts as unread. For example, one that
		// ended ten hours ago is included. endDateTime is compared in epoch milliseconds.
		EXPIRATION_BEFORE.add(Calendar.DAY_OF_YEAR, -1);
		final long EXPIRATION_BEFORE_MS = EXPIRATION_BEFORE.getTimeInMillis();

		// Create and return the query
		return CupboardFactory.cupboard().withContext(context).query(Config.ALL_MESSAGES_URI, Message.class)
				.withSelection("endDateTime > ? AND isRead=0 AND categoryId IN (SELECT categoryId FROM Card WHERE categoryId=? OR baseCardId=?) AND isActive=1",
						String.valueOf(EXPIRATION_BEFORE_MS), categoryId, categoryId).query();

	}

	/**
	 * Converts object to database record and saves it into the content
	 * provider's database
	 * 
	 * @param context
	 * @return new Uri to created record
	 */
	public Uri store(Context context) {
		Uri uri = CupboardFactory.cupboard().withContext(context).put(Config.MESSAGE_URI, this);
		Log.i("pasnl", "Message " + getTitle() + " stored at " + uri);
		return uri;
	}

	/**
	 * @param context
	 * @return a String that displays an exp_date if the message has an
	 *         endDateTime, otherwise a "valid from" date if the message has a
	 *         startDateTime, otherwise an empty string
	 */
	public CharSequence getDateString(Context context) {
		if (endDateTime != null) {
			return context.getString(R.string.ac_card_exp_date,
					PasNL.printDate(endDateTime));
		} else if (startDateTime != null) {
			return context.getString(R.string.ac_card_valid_from,
					PasNL.printDate(startDateTime));
		} else {
			return "";
		}
	}

	public Date getStartDateTime() {
		return startDateTime;
	}

	/**
	 * endDateTime must be set. Past the end gives ALREADY_EXPIRED; under 3 days left gives
	 * REALLY_ALLMOST_EXPIRED; under 9 days gives REACHING_EXPIRATION; otherwise
	 * NOTHING_ON_THE_HAND.
	 */
	public int getExpirationLevel() {
		final Calendar c = Calendar.getInstance();
		if (this.endDateTime.before(c.getTime())) {
			return ALREADY_EXPIRED;
		}

		c.add(Calendar.DAY_OF_YEAR, 3);
		if (this.endDateTime.before(c.getTime())) {
			return REALLY_ALLMOST_EXPIRED;
		}

		// Adds to the 3 days already added, so this checks a 9-day window.
		c.add(Calendar.DAY_OF_YEAR, 6);
		if (this.endDateTime.before(c.getTime())) {
			return REACHING_EXPIRATION;
		}

		return NOTHING_ON_THE_HAND;
	}

	public String getContent() {
		return descriptionHtml;
	}

	/**
	 * The dirty flag stays set until markAsReadSucceeded, which clears only the flag and leaves
	 * isRead true.
	 */
	public Message markAsRead() {
		this.isRead = true;
		this.isReadDirty = true;
		return this;
	}

	/**
	 * Set dirty bit to false, notify that mark as read succeeded.
	 */
	public Message markAsReadSucceeded() {
		this.isReadDirty = false;
		return this;
	}

	/**
	 * A link starting with a zero-width space counts as no link.
	 * 
	 * @return if there is a read more button.
	 */
	public boolean hasReadMore() {
		return this.linkReadMore != null && this.linkReadMore.length() > 0
				&& this.linkReadMore.charAt(0) != '\u200B';
	}

	/**
	 * @return the link with the more information
	 */
	public String getReadMoreLink() {
		return this.linkReadMore;
	}

	/** @return the text to share via Twitter/other */
	public String getShareText() {
		// Twitter text wins over Facebook text. Returns null when both are null or empty.
		if (this.tekstTwitter != null && this.tekstTwitter.length() > 0) {
			return this.tekstTwitter;
		} else if (this.tekstFacebook != null && this.tekstFacebook.length() > 0) {
			return this.tekstFacebook;
		} else {
			return null;
		}

	}

	/** @return the subject when sharing */
	public String getShareSubject() {
		return this.shareOnderwerp;
	}

	public Message setIsActive(boolean isActive) {
		this.isActive = isActive;
		return this;
	}

	/** @return if to show the share button */
	public boolean hasShareButton() {
		return this.hasShareButton;
	}

	/**
	 * Copies only content fields. Favorite, read and active flags, the ids, category, image and
	 * card type are kept. Persists immediately.
	 */
	public void updateWith(Context context, Message item) {

		Log.v("pasnl", "Message " + getTitle()
				+ " being updated with new api information");

		// Private field modifiedDateTime shouldn't be updated

		this.descriptionHtml = item.descriptionHtml;

		this.endDateTime = item.endDateTime;

		this.hasShareButton = item.hasShareButton;

		this.linkReadMore = item.linkReadMore;

		this.startDateTime = item.startDateTime;

		this.setTitle(item.title);

		this.tekstFacebook = item.tekstFacebook;

		this.tekstTwitter = item.tekstTwitter;

		this.shareOnderwerp = item.shareOnderwerp;

		store(context);

	}

	/**
	 * Both modification dates must be set. An inactive message never counts as modified.
	 */
	public boolean isModifiedSince(Message pivot) {
		return (this.modifiedDateTime.after(pivot.modifiedDateTime) && this.isActive);
	}

	/**
	 * @param deviceID
	 * @return the actionCodeImage of the message
	 */
	public String getActionCodeImage(String deviceID) {
		return String.format(
				"https://api.cardservice.example/api/v2/message/actioncode/?messageId=%s&deviceId=%s",
				messageId, deviceID);

	}

	/**
	 * Needs a non-null card type, unlike isPasNLMessage. "All" maps to the default title.
	 */
	public String getCardTitle() {
		return (getCardType().equals("All")) ? "PasNL" : getCardType();
	}

	public Message setExpired(Context context) {
		final Calendar EXPIRATION_BEFORE = Calendar.getInstance();
		EXPIRATION_BEFORE.add(Calendar.DAY_OF_YEAR, 0);
		final long EXPIRATION_BEFORE_MS = EXPIRATION_BEFORE.getTimeInMillis();

		long nowUtc = this.endDateTime.getTime() + (60L * 60 * 24 * 1000);

		if (nowUtc < EXPIRATION_BEFORE_MS) {
			removeFromDatabase(context);
		} else if (this.endDateTime.getTime() > EXPIRATION_BEFORE_MS) {
			removeFromDatabase(context);
		}

		Log.d("pasnl", "Set expired: " + this.title);

		// Return ourself
		return this;
	}

	/**
	 * Clears the cached image first, then deletes by API messageId directly in the database, not
	 * through the content provider. Returns the number of rows removed, 0 if none.
	 */
	public int removeFromDatabase(Context context) {

		// Remove image from cache
		Kandinsky.with(context).clear(this);

		// Remove from database
		CupboardSQLiteOpenHelper helper = new CupboardSQLiteOpenHelper(context);
		int expiredRows;
		try {
			DatabaseCompartment compartment = CupboardFactory.cupboard().withDatabase(
					helper.getWritableDatabase());
			expiredRows = compartment.delete(Message.class, "messageId=?",
					"" + getMessageId());
		} finally {
			helper.close();
		}

		Log.d("pasnl", "Message deleted: " + expiredRows);

		return expiredRows;
	}

	/**
	 * True when endDateTime is now or earlier; endDateTime must be set.
	 */
	public boolean hasExpired() {
		return !this.endDateTime.after(new Date());
	}

	public Date getEndDate() {
		return this.endDateTime;
	}

	public Date getModifiedDateTime() {
		return modifiedDateTime;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}
}
