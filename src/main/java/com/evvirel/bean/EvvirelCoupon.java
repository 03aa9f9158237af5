package com.evvirel.bean;

/**
 * Coupon from the "mycoupons" list. The type is "F" (flat) or "P" (percent), and the value is a
 * number held as a string.
 */
public class EvvirelCoupon {
	private String couponId;
	private String couponTitle;
	private String couponDescription;
	private String couponType;
	private String couponValue;
	private String couponCode = "";
	private Double couponMinOrder = 0.0;
	private String couponExpiryDate = "";
	private String couponStartDate = "";

	public EvvirelCoupon(String couponId, String couponTitle, String couponDescription, String couponType, String couponValue) {
		this.couponId = couponId;
		this.couponTitle = couponTitle;
		this.couponDescription = couponDescription;
		this.couponType = couponType;
		this.couponValue = couponValue;
	}

	public String getCouponTitle() {
		return couponTitle;
	}

	public String getCouponDescription() {
		return couponDescription;
	}

	public String getCouponType() {
		return couponType;
	}

	public String getCouponValue() {
		return couponValue;
	}

	public String getCouponCode() {
		return couponCode;
	}

	public void setCouponCode(String couponCode) {
		this.couponCode = couponCode;
	}

	public void setCouponMinOrder(Double couponMinOrder) {
		this.couponMinOrder = couponMinOrder;
	}

	public String getCouponExpiryDate() {
		return couponExpiryDate;
	}

	public void setCouponExpiryDate(String couponExpiryDate) {
		this.couponExpiryDate = couponExpiryDate;
	}

	public String getCouponStartDate() {
		return couponStartDate;
	}

	public void setCouponStartDate(String couponStartDate) {
		this.couponStartDate = couponStartDate;
	}
}
