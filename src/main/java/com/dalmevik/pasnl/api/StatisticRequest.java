/*
 * Builds the statistics payload that Jackson serializes from the annotated fields. Each
 * constructor stores the type and schermlocatie strings, copies whatever ids the given Coupon,
 * Card or Message exposes, and then calls setGPSLocation, setAppVersion and setDeviceId. Those
 * three fill the rest from the PasNL singleton and the Android package manager. The nested Type
 * and Location classes hold the string values that callers pass as the first two constructor
 * arguments.
 */
package com.dalmevik.pasnl.api;

import android.content.pm.PackageManager;

import com.dalmevik.pasnl.PasNL;

import org.codehaus.jackson.annotate.JsonProperty;

public class StatisticRequest {
	
	
	/**
	 * Values for the type field; each constant is sent exactly as written, so the server sees
	 * strings such as "OffersList".
	 */
	public static class Type {
		
		public static final String MESSAGE_LIST="MessageList";
		public static final String MESSAGE="Message";
		public static final String SCAN_POINT="ScanPoint";
		public static final String FOLDER="Folder";
		public static final String COUPON="Coupon";
		public static final String BARCODE="Barcode";
		public static final String BARCODE_UNCLASSIFIED="BarcodeUnclassified";
		public static final String COUPON_LIST="CouponList";
		public static final String CHANGE_UNCLASSIFIED="ChangeUnclassified";
		public static final String SAVING_CARD="SavingCard";
		public static final String FULL_SAVING_CARD="FullSavingCard";
		public static final String CHANGE="Change";
		public static final String CARD="Card";
		public static final String CARD_OFFERS="CardOffers";
		public static final String CARD_UNCLASSIFIED="CardUnclassified";
		public static final String BEAM="Beam";
		public static final String READ_MORE="ReadMore";
		public static final String WEBSITE="Website";
		public static final String OFFER_LIST="OffersList";
		public static final String SHARE="Share";
		public static final String TRANSACTION="Transaction";
		public static final String ALL_OFFERS="AllOffers";
		
	}
	
	
	/**
	 * Values for the schermlocatie field.
	 */
	public static class Location { 
		public static final String FULL_SCREEN = "FullScreen";
		public static final String COUPON_DETAIL = "CouponDetail";
		public static final String CARD_DETAIL = "CardDetail";

		public static final String MESSAGE_COUPON = "MessageCoupon";
		public static final String MESSAGE_DETAIL = "MessageDetail";
		
		
		public static final String CARD_SAVING_CARD="CardSavingCard";
		public static final String CARD_LIST="CardList"; 
		public static final String SIDE_BAR="SideBar";
	}
	
	@JsonProperty
	protected String type; 
	@JsonProperty
	protected String  deviceId;
	@JsonProperty
	protected String appVersion;
	/**
	 * Stays 0.0 when setGPSLocation finds no last location, so 0.0 cannot be told apart from a
	 * real zero coordinate.
	 */
	@JsonProperty
	protected double latitude;
	@JsonProperty
	protected double longitude;
	
	@JsonProperty
	protected String schermlocatie;
	/**
	 * Only the Coupon constructor sets this; the other constructors leave it null.
	 */
	@JsonProperty
	protected String couponId;
	
	@JsonProperty
	protected String categoryId;
	
	@JsonProperty
	protected String messageId;

	
	
	/**
	 * Both ids are turned into strings with String.valueOf, so a numeric id 17 is sent as "17".
	 */
	public StatisticRequest(String type, String schermlocatie,Coupon coup){
		this.type=type;
		this.schermlocatie=schermlocatie;
		this.couponId=String.valueOf(coup.getCouponId());
		this.categoryId=String.valueOf(coup.getCategoryId());
		setGPSLocation();
		setAppVersion();
		setDeviceId();
	}
	

	/**
	 * Only categoryId is copied from the card, so couponId and messageId stay null.
	 */
	public StatisticRequest(String type, String schermlocatie,Card card ){
		this.type=type;
		this.schermlocatie=schermlocatie;
		this.categoryId=String.valueOf(card.getCategoryId());
		setGPSLocation();
		setAppVersion();
		setDeviceId();
	}
	
	public StatisticRequest(String type, String schermlocatie,Message msg ){
		this.type=type;
		this.schermlocatie=schermlocatie;
		this.messageId=String.valueOf(msg.getMessageId());
		this.categoryId=String.valueOf(msg.getCategoryId());
		setGPSLocation();
		setAppVersion();
		setDeviceId();
	}
	
	/**
	 * For events tied to no coupon, card or message; all three id fields stay null.
	 */
	public StatisticRequest(String type, String schermlocatie) {
		this.type = type;
		this.schermlocatie=schermlocatie;
		setGPSLocation();
		setAppVersion();
		setDeviceId();
	}

	/**
	 * Public, so a caller can call it again later to refresh the id on an existing request.
	 */
	public void setDeviceId(){
		deviceId=PasNL.getPasNL().getDeviceUuid();
	}
	public void setAppVersion(){
		
		
		try {
			// The integer versionCode is turned into a string by concatenation, so code 23 gives
			// "23"; if the package lookup fails, appVersion stays null.
			appVersion=""+PasNL.getContext().getPackageManager().getPackageInfo(PasNL.getContext().getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void setGPSLocation(){
		// Falls back to 0.0 when no location is known yet
		android.location.Location mLastLocation = PasNL.getPasNL().mLastLocation;
		double lat=mLastLocation == null ? 0.0 : mLastLocation.getLatitude();
		double lon=mLastLocation==null ? 0.0 : mLastLocation.getLongitude();
		this.latitude=lat;
		longitude=lon;
	}
}
