package com.evvirel.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Product as listed, offered and carried in the cart. Prices are Doubles; the cart multiplies the
 * unit price and the shipping price by the quantity.
 */
public class EvvirelProduct {
	private String productId;
	private String productTitle;
	private String productImage;
	private Double productPrice;
	private String productCategoryId = "";
	private String productDescription = "";
	private int productQuantity = 1;
	private Double productFinalPrice = 0.0;
	private Double shippingPrice = 0.0;
	private int is_free = 0;
	private boolean isSelected = false;
	private List<EvvirelProductOptions> selectedOptions = new ArrayList<EvvirelProductOptions>();
	/**
	 * Listing extras: the old price is "" when there is none, the discount an integer string.
	 */
	private String oldPrice = "";
	private String discountVal = "0";
	private boolean isPopular = false;
	/**
	 * Offer fields, set for the sizzling offers.
	 */
	private Double discount = 0.0;
	private String discount_type = "";
	private String couponCode = "";
	private String date = "";

	public EvvirelProduct(String productId, String productTitle, String productImage, Double productPrice) {
		this.productId = productId;
		this.productTitle = productTitle;
		this.productImage = productImage;
		this.productPrice = productPrice;
	}

	public String getProductId() {
		return productId;
	}

	public String getProductTitle() {
		return productTitle;
	}

	public String getProductImage() {
		return productImage;
	}

	public Double getProductPrice() {
		return productPrice;
	}

	public String getProductCategoryId() {
		return productCategoryId;
	}

	public void setProductCategoryId(String productCategoryId) {
		this.productCategoryId = productCategoryId;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public int getProductQuantity() {
		return productQuantity;
	}

	public void setProductQuantity(int productQuantity) {
		this.productQuantity = productQuantity;
	}

	public Double getProductFinalPrice() {
		return productFinalPrice;
	}

	public void setProductFinalPrice(Double productFinalPrice) {
		this.productFinalPrice = productFinalPrice;
	}

	public Double getShippingPrice() {
		return shippingPrice;
	}

	public void setShippingPrice(Double shippingPrice) {
		this.shippingPrice = shippingPrice;
	}

	public int getIs_free() {
		return is_free;
	}

	public void setIs_free(int is_free) {
		this.is_free = is_free;
	}

	public boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public List<EvvirelProductOptions> getSelectedOptions() {
		return selectedOptions;
	}

	public String getOldPrice() {
		return oldPrice;
	}

	public void setOldPrice(String oldPrice) {
		this.oldPrice = oldPrice;
	}

	public String getDiscountVal() {
		return discountVal;
	}

	public void setDiscountVal(String discountVal) {
		this.discountVal = discountVal;
	}

	public boolean getIsPopular() {
		return isPopular;
	}

	public Double getDiscount() {
		return discount;
	}

	public void setDiscount(Double discount) {
		this.discount = discount;
	}

	public String getDiscount_type() {
		return discount_type;
	}

	public void setDiscount_type(String discount_type) {
		this.discount_type = discount_type;
	}

	public String getCouponCode() {
		return couponCode;
	}

	public void setCouponCode(String couponCode) {
		this.couponCode = couponCode;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
