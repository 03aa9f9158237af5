/*
 * Carries one free-love order as plain strings: sender and recipient name, email and phone, a
 * message, the order date, a product id and image, and a type. The constructor fills every field
 * and the setters overwrite them; nothing is parsed or validated, so dates and ids stay in
 * whatever text form the caller supplied.
 */
package com.evvirel.bean;

public class EvvirelFreeLoveOrder {
	private String orderDate, senderName, senderEmail, senderPhone,
			recipientName, recipientEmail, recipientPhone, productId,
			productImage, message, type;

	/**
	 * Argument order differs from field declaration order: message comes before orderDate, and
	 * productId, productImage and type come last, so positional calls must follow this signature.
	 * Each string is stored as given, null included.
	 */
	public EvvirelFreeLoveOrder(String senderName, String senderEmail,
			String senderPhone, String recepientName, String recepientEmail,
			String recepientPhone, String message, String orderDate,
			String productId, String productImage, String type) {
		this.senderName = senderName;
		this.senderEmail = senderEmail;
		this.senderPhone = senderPhone;
		this.recipientName = recepientName;
		this.recipientEmail = recepientEmail;
		this.recipientPhone = recepientPhone;
		this.message = message;
		this.orderDate = orderDate;
		this.productId = productId;
		this.type = type;
		this.productImage = productImage;
	}

	public String getMessage() {
		return message;
	}

	public String getOrderDate() {
		return orderDate;
	}

	/**
	 * Reads the productImage field, set by the constructor's productImage argument or by
	 * setFreeLoveImage.
	 */
	public String getFreeLoveImage() {
		return productImage;
	}

	public void setFreeLoveImage(String productImage) {
		this.productImage = productImage;
	}

	public String getProductId() {
		return productId;
	}

	public String getProductImage() {
		return productId;
	}

	public String getRecipientEmail() {
		return recipientEmail;
	}

	public String getRecipientName() {
		return recipientName;
	}

	public String getRecipientPhone() {
		return recipientPhone;
	}

	public String getSenderEmail() {
		return senderEmail;
	}

	public String getSenderName() {
		return senderName;
	}

	public String getSenderPhone() {
		return senderPhone;
	}

	public String getType() {
		return type;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setOrderDate(String orderDate) {
		this.orderDate = orderDate;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setProductImage(String productImage) {
		this.productId = productImage;
	}

	public void setRecipientEmail(String recipientEmail) {
		this.recipientEmail = recipientEmail;
	}

	public void setRecipientName(String recipientName) {
		this.recipientName = recipientName;
	}

	public void setRecipientPhone(String recipientPhone) {
		this.recipientPhone = recipientPhone;
	}

	public void setSenderEmail(String senderEmail) {
		this.senderEmail = senderEmail;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public void setSenderPhone(String senderPhone) {
		this.senderPhone = senderPhone;
	}

	public void setType(String type) {
		this.type = type;
	}

}
