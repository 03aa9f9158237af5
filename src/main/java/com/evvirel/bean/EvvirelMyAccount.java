package com.evvirel.bean;

import java.util.ArrayList;

/**
 * Summary of the user's account: counts plus the lists of pending orders and coupons. Counts are
 * stored apart from the lists and are not computed from them.
 */
public class EvvirelMyAccount {

	private int wishlistItems = 0, myCredits = 0, pendingCredits = 0,
			totalPendingPayments = 0, totalPendingGifts = 0;
	/**
	 * Lists start empty rather than null. The setters store the caller's list, which may be null.
	 */
	private ArrayList<EvvirelOrder> pendingPayments = new ArrayList<EvvirelOrder>(),
			pendingGifts = new ArrayList<EvvirelOrder>();
	private ArrayList<EvvirelCoupon> availableCoupons = new ArrayList<EvvirelCoupon>();

	public EvvirelMyAccount() {

	}

	/**
	 * Sets only the three counts. Credits start at 0 and the lists start empty.
	 */
	public EvvirelMyAccount(int wishlistItems, int totalPendingPayments,
			int totalPendingGifts) {
		this.setWishlistItems(wishlistItems);
		// This total is independent of pendingPayments.size(), so the two can differ.
		this.setTotalPendingPayments(totalPendingPayments);
		this.setTotalPendingGifts(totalPendingGifts);
	}

	/**
	 * @return the pendingCredits
	 */
	public int getPendingCredits() {
		return pendingCredits;
	}

	/**
	 * @param pendingCredits
	 *            the pendingCredits to set
	 */
	public void setPendingCredits(int pendingCredits) {
		this.pendingCredits = pendingCredits;
	}

	/**
	 * @return the availableCoupons
	 */
	public ArrayList<EvvirelCoupon> getAvailableCoupons() {
		return availableCoupons;
	}

	/**
	 * @return the myCredits
	 */
	public int getMyCredits() {
		return myCredits;
	}

	/**
	 * @return the pendingGifts
	 */
	public ArrayList<EvvirelOrder> getPendingGifts() {
		return pendingGifts;
	}

	/**
	 * @return the pendingPayments
	 */
	public ArrayList<EvvirelOrder> getPendingPayments() {
		return pendingPayments;
	}

	/**
	 * @return the totalPendingGifts
	 */
	public int getTotalPendingGifts() {
		return totalPendingGifts;
	}

	/**
	 * @return the totalPendingPayments
	 */
	public int getTotalPendingPayments() {
		return totalPendingPayments;
	}

	/**
	 * @return the wishlistItems
	 */
	public int getWishlistItems() {
		return wishlistItems;
	}

	/**
	 * @param availableCoupons
	 *            the availableCoupons to set
	 */
	public void setAvailableCoupons(ArrayList<EvvirelCoupon> availableCoupons) {
		this.availableCoupons = availableCoupons;
	}

	/**
	 * @param myCredits
	 *            the myCredits to set
	 */
	public void setMyCredits(int myCredits) {
		this.myCredits = myCredits;
	}

	/**
	 * @param pendingGifts
	 *            the pendingGifts to set
	 */
	public void setPendingGifts(ArrayList<EvvirelOrder> pendingGifts) {
		this.pendingGifts = pendingGifts;
	}

	/**
	 * @param pendingPayments
	 *            the pendingPayments to set
	 */
	public void setPendingPayments(ArrayList<EvvirelOrder> pendingPayments) {
		this.pendingPayments = pendingPayments;
	}

	/**
	 * @param totalPendingGifts
	 *            the totalPendingGifts to set
	 */
	public void setTotalPendingGifts(int totalPendingGifts) {
		this.totalPendingGifts = totalPendingGifts;
	}

	/**
	 * @param totalPendingPayments
	 *            the totalPendingPayments to set
	 */
	public void setTotalPendingPayments(int totalPendingPayments) {
		this.totalPendingPayments = totalPendingPayments;
	}

	/**
	 * @param wishlistItems
	 *            the wishlistItems to set
	 */
	public void setWishlistItems(int wishlistItems) {
		this.wishlistItems = wishlistItems;
	}

}
