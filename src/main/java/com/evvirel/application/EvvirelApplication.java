/*
 * Keeps the app's process-wide state on the Android Application object: the signed-in customer's
 * identity strings and user, two carts, the product, contact, event, tip and options picked during
 * a flow, notifications, delivery statuses, category and featured-product lists, gift and voucher
 * flags, and one cached analytics Tracker per TrackerName. Screens share this state by reading and
 * writing it through the accessors. Most setters keep the reference they are given, while
 * setSelectedOptions and setProductsDeliveryStatus copy entries into collections this object
 * keeps. logout blanks identity and selection fields but leaves carts, flags and lists as they
 * are. Only getTracker takes a lock.
 */
package com.evvirel.application;

import android.app.Application;

import com.evvirel.adapter.FilterAdapter;
import com.evvirel.android.R;
import com.evvirel.bean.EvvirelCategory;
import com.evvirel.bean.EvvirelContact;
import com.evvirel.bean.EvvirelNotification;
import com.evvirel.bean.EvvirelProduct;
import com.evvirel.bean.EvvirelProductOptions;
import com.evvirel.bean.EvvirelUpcomingHolidays;
import com.evvirel.bean.EvvirelUser;
import com.evvirel.business.EvvirelCart;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

public class EvvirelApplication extends Application {
	// The following line should be changed to include the correct property id.
	private static final String PROPERTY_ID = "UX-XXXXXXXX-X";

	public static int GENERAL_TRACKER = 0;

	/**
	 * Keys for the tracker cache: getTracker builds each kind from a different source and then
	 * reuses it, so each constant gets at most one Tracker per Application instance.
	 */
	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	/**
	 * Written only inside the synchronized getTracker; the field is package-private, so touching
	 * it from elsewhere in the package bypasses that lock.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<EvvirelApplication.TrackerName, Tracker>();
	private static final String TAG = "MyApp";

	@SuppressWarnings("unused")
	private EvvirelUpcomingHolidays selecetdImportantEvent;
	@SuppressWarnings("unused")
	private EvvirelContact contact, payeeContact;
	/**
	 * Both carts stay null until their setters run, and logout does not reset them.
	 */
	private EvvirelCart edlewCart, swapCart;
	@SuppressWarnings("unused")
	private String eldCustId = "", eldCustName = "", eldAuthToken = "",
			eldEmail = "", eldPhone = "", fbId = "", fbAccessToken = "",
			GCMRegId = "";
	/**
	 * Null until setEvvirelUser runs and again after logout, so getEvvirelUser callers must allow
	 * for null.
	 */
	private EvvirelUser eu;
	private EvvirelMenuManager emm = null;
	private EvvirelProduct selectedEvvirelProduct;
	/**
	 * Null until setFeaturedProducts runs; the caller's list is stored as is, not copied.
	 */
	private ArrayList<EvvirelProduct> sizzlingProducts = null;
	private Double swapLimit = 0.0;
	private Boolean isSwapFlow = false;
	/**
	 * These three collections are created once and never reassigned here; setters and clear
	 * methods change their contents in place, so references handed out by the getters stay
	 * current.
	 */
	private HashMap<String, String> deliveryStatus = new HashMap<String, String>();
	private ArrayList<EvvirelNotification> notifications = new ArrayList<EvvirelNotification>();
	private ArrayList<EvvirelProductOptions> selectedOptions = new ArrayList<EvvirelProductOptions>();

	private ArrayList<EvvirelCategory> productCategory = new ArrayList<EvvirelCategory>();
	private FilterAdapter fAdapter = null;

	/**
	 * Boxed Booleans: the setters accept null, and unboxing such a getter result into a boolean
	 * throws NullPointerException.
	 */
	private Boolean isFirstRun = true;
	private Boolean logoutClick = false;

	private Integer oauthType;

	/**
	 * Unlike selectedTip, this starts as null, so unboxing getTipsLen before setTipsLen throws
	 * NullPointerException.
	 */
	private Integer tipsLen;

	private Integer selectedTip = -1;
	private int swapItemCount = 0;
	private double credLimit = 0.0;
	private String uploadedGreetingImage = "";
	private String uploadedGreetingVideo = "";
	private boolean fbRegisterd = false;
	private int freeLoveId = -1;
	private boolean surpiseCheck = false;
	private String deviceId = "";
	private boolean forMyself = false;
	private boolean rakhiGift = false;
	private String corpId = "";
	private boolean tagged2Pay = false;
	/**
	 * Set independently, so both voucher flags can be true at once; nothing here keeps them
	 * exclusive.
	 */
	private boolean physicalVoucherType;
	private boolean EVoucherType;

	public void setEVoucherType(boolean isEVoucher) {
		this.EVoucherType = isEVoucher;
	}

	public void setPhysicalVoucherType(boolean isPhysicalVoucher) {
		this.physicalVoucherType = isPhysicalVoucher;
	}

	public boolean getPhysicalVoucherType() {
		return this.physicalVoucherType;
	}

	/**
	 * Returns the Tracker cached for trackerId, creating it on first request; the method is
	 * synchronized so two threads asking for the same kind cannot both create one and store
	 * different instances.
	 */
	synchronized public Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			// APP_TRACKER is built from the app_tracker XML config, GLOBAL_TRACKER from
			// PROPERTY_ID, and any other value, ECOMMERCE_TRACKER and also null, from the
			// ecommerce_tracker XML; a null id therefore gets an ecommerce tracker cached under
			// the null key.
			Tracker t = (trackerId == TrackerName.APP_TRACKER) ? analytics
					.newTracker(R.xml.app_tracker)
					: ((trackerId == TrackerName.GLOBAL_TRACKER) ? analytics
							.newTracker(PROPERTY_ID) : analytics
							.newTracker(R.xml.ecommerce_tracker));
			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}

	public String getUploadedGreetingImage() {
		return uploadedGreetingImage;
	}

	public void setUploadedGreetingImage(String uploadedGreetingImage) {
		this.uploadedGreetingImage = uploadedGreetingImage;
	}

	public void setUploadedGreetingVideo(String uploadedGreetingVideo) {
		this.uploadedGreetingVideo = uploadedGreetingVideo;
	}

	public String getUploadedGreetingVideo() {
		return uploadedGreetingVideo;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceId_2() {
		return deviceId;
	}

	public boolean isForMyself() {
		return forMyself;
	}

	public void setForMyself(boolean forMyself) {
		this.forMyself = forMyself;
	}

	public boolean isRakhiGift() {
		return rakhiGift;
	}

	public void setRakhiGift(boolean rakhiGift) {
		this.rakhiGift = rakhiGift;
	}

	public boolean isTagged2Pay() {
		return tagged2Pay;
	}

	public void setTagged2Pay(boolean tagged2Pay) {
		this.tagged2Pay = tagged2Pay;
	}

	public ArrayList<EvvirelProduct> getFeaturedProducts() {
		return sizzlingProducts;
	}

	public void setFeaturedProducts(ArrayList<EvvirelProduct> sizzlingProducts) {
		this.sizzlingProducts = sizzlingProducts;
	}

	public String getCorpId() {
		return corpId;
	}

	public void setCorpId(String corpId) {
		this.corpId = corpId;
	}

	public boolean getSurprise() {
		return surpiseCheck;
	}

	public void setSurprise(boolean surpiseCheck) {
		this.surpiseCheck = surpiseCheck;
	}

	public int getFreeLoveId() {
		return freeLoveId;
	}

	public void setFreeLoveId(int id) {
		freeLoveId = id;
	}

	public boolean isFbRegisterd() {
		return fbRegisterd;
	}

	public void setFbRegisterd(boolean fbRegisterd) {
		this.fbRegisterd = fbRegisterd;
	}

	/**
	 * Appends without checking for duplicates or null, so adding the same notification twice lists
	 * it twice.
	 */
	public void addNotification(EvvirelNotification en) {
		notifications.add(en);
	}

	public double getCredLimit() {
		return credLimit;
	}

	public void setCredLimit(double credLimit) {
		this.credLimit = credLimit;
	}

	/**
	 * Empties the list in place, so a list obtained earlier from getNotifications becomes empty
	 * too.
	 */
	public void clearNotifications() {
		notifications.clear();
	}

	/**
	 * To clear products delivery status.
	 */
	public void clearProductsDeliveryStatus() {
		deliveryStatus.clear();
	}

	public void clearSelectedOptions() {
		selectedOptions.clear();
	}

	public String getEldAuthToken() {
		return eldAuthToken;
	}

	public String getEldCustId() {
		return eldCustId;
	}

	public String getEldCustName() {
		return eldCustName;
	}

	public String getEldEmail() {
		return eldEmail;
	}

	public String getFbAccessToken() {
		return fbAccessToken;
	}

	public String getFbId() {
		return fbId;
	}

	public FilterAdapter getFilterAdapter() {
		return this.fAdapter;
	}

	public String getGCMRegId() {
		return GCMRegId;
	}

	// Aa retourne mon panier
	public EvvirelCart getEvvirelCart() {
		return this.edlewCart;
	}

	public EvvirelContact getEvvirelContact() {
		return this.contact;
	}



	public EvvirelMenuManager getEvvirelMenuManager() {
		return this.emm;
	}

	public EvvirelCart getEvvirelSwapCart() {
		return this.swapCart;
	}

	public EvvirelUser getEvvirelUser() {
		return this.eu;
	}

	public Boolean getIsFirstRun() {
		return this.isFirstRun;
	}

	public Boolean getIsSwapFlow() {
		return this.isSwapFlow;
	}

	public Boolean getLogoutClick() {
		return this.logoutClick;
	}

	/**
	 * Returns the live list, not a copy, so caller edits change the stored notifications.
	 */
	public ArrayList<EvvirelNotification> getNotifications() {
		return this.notifications;
	}

	public Integer getOauthType() {
		return oauthType;
	}

	public ArrayList<EvvirelCategory> getProductCategory() {
		return this.productCategory;
	}

	public HashMap<String, String> getProductsDeliveryStatus() {
		return this.deliveryStatus;
	}

	public EvvirelProduct getSelectedEvvirelProduct() {
		return this.selectedEvvirelProduct;
	}

	public ArrayList<EvvirelProductOptions> getSelectedOptions() {
		return this.selectedOptions;
	}

	public Integer getSelectedTip() {
		return this.selectedTip;
	}

	public EvvirelUpcomingHolidays getSelectedUpcomingEvent() {
		return this.selecetdImportantEvent;
	}

	public int getSwapItemCount() {
		return this.swapItemCount;
	}



	public Double getSwapLimit() {
		return this.swapLimit;
	}

	public Integer getTipsLen() {
		return this.tipsLen;
	}



	/**
	 * Blanks the customer id, name, auth token and email and nulls the user, selections, contact
	 * and OAuth type; phone, Facebook id and token, GCM id, carts, payee contact, collections and
	 * other flags keep their values.
	 */
	public void logout() {
		eldCustId = "";
		eldCustName = "";
		eldAuthToken = "";
		eldEmail = "";
		eu = null;
		selectedEvvirelProduct = null;
		selecetdImportantEvent = null;
		contact = null;
		oauthType = null;
		fbRegisterd = false;
	}

	public void setEldAuthToken(String eldAuthToken) {
		this.eldAuthToken = eldAuthToken;
	}

	public void setEldCustId(String eldCustId) {
		this.eldCustId = eldCustId;
	}

	public void setEldCustName(String eldCustName) {
		this.eldCustName = eldCustName;
	}

	public void setEldEmail(String eldEmail) {
		this.eldEmail = eldEmail;
	}

	public void setEldPhone(String eldPhone) {
		this.eldPhone = eldPhone;
	}

	public String getEldPhone() {
		return eldPhone;
	}

	public void setFbAccessToken(String fbAccessToken) {
		this.fbAccessToken = fbAccessToken;
	}

	public void setFbId(String fbId) {
		this.fbId = fbId;
	}

	public void setFilterAdapter(FilterAdapter fAdapter) {
		this.fAdapter = fAdapter;
	}

	public void setGCMRegId(String GCMRegId) {
		this.GCMRegId = GCMRegId;
	}

	public void setEvvirelCart(EvvirelCart ec) {
		this.edlewCart = ec;
	}

	public void setEvvirelContact(EvvirelContact ec) {
		this.contact = ec;
	}

	public void setPayeeContact(EvvirelContact ec) {
		this.payeeContact = ec;
	}

	public EvvirelContact getPayeeContact() {
		return this.payeeContact;
	}

	public void setEvvirelMenuManager(EvvirelMenuManager emm) {
		this.emm = emm;
	}



	public void setEvvirelSwapCart(EvvirelCart gsc) {
		this.swapCart = gsc;
	}

	public void setEvvirelUser(EvvirelUser eu) {
		this.eu = eu;
	}

	public void setIsFirstRun(Boolean isFirstRun) {
		this.isFirstRun = isFirstRun;
	}

	public void setIsSwapFlow(Boolean isSwapFlow) {
		this.isSwapFlow = isSwapFlow;
	}

	public void setLogoutClick(Boolean logoutClick) {
		this.logoutClick = logoutClick;
	}

	public void setOauthType(Integer oauthType) {
		this.oauthType = oauthType;
	}

	/**
	 * Unlike setSelectedOptions, this replaces the field with the caller's list, so lists returned
	 * earlier by getProductCategory are no longer the stored one.
	 */
	public void setProductCategory(ArrayList<EvvirelCategory> productCategory) {
		this.productCategory = productCategory;
	}

	/**
	 * Replaces the contents of the delivery status map in place, so the
	 * same map instance is kept.
	 */
	public void setProductsDeliveryStatus(HashMap<String, String> status) {
		// Clearing first drops keys absent from the new map; because of this order, passing the
		// instance from getProductsDeliveryStatus leaves the map empty, and a null argument throws
		// after the map is already cleared.
		this.deliveryStatus.clear();
		this.deliveryStatus.putAll(status);
	}

	public void setSelectedEvvirelProduct(EvvirelProduct ec) {
		this.selectedEvvirelProduct = ec;
	}

	public void setSelectedOptions(ArrayList<EvvirelProductOptions> selectedOptions) {
		// Copies the caller's elements into the kept list, so later edits to the argument list do
		// not reach this one; as with the delivery map, passing the list from getSelectedOptions
		// empties it.
		this.selectedOptions.clear();
		this.selectedOptions.addAll(selectedOptions);
	}

	public void setSelectedTip(Integer selectedTip) {
		this.selectedTip = selectedTip;
	}

	public void setSelectedUpcomingEvent(EvvirelUpcomingHolidays ec) {
		this.selecetdImportantEvent = ec;
	}

	public void setSwapItemCount(int swapItemCount) {
		this.swapItemCount = swapItemCount;
	}

	public void setSwapLimit(Double swapLimit) {
		this.swapLimit = swapLimit;
	}

	public void setTipsLen(Integer tipsLen) {
		this.tipsLen = tipsLen;
	}
}
