/*
 * Keeps a shopping cart in memory and converts it to and from a JSON string so it can be stored
 * and restored. Products enter through addProduct, which updates the running subtotal, the summed
 * shipping and the item count. The price methods derive a payable amount from those sums plus the
 * discount, credit and voucher fields, and store it in payableAmount as a side effect.
 * toJSONString writes the cart, calling getTotalPrice(true) first so the payableAmount it writes
 * is current, and the string constructor reads the same keys back. toProductJSONString writes only
 * the product list, under its own key.
 */
package com.evvirel.business;

import android.util.Log;

import com.evvirel.bean.EvvirelContact;
import com.evvirel.bean.EvvirelGreetingCard;
import com.evvirel.bean.EvvirelProduct;
import com.evvirel.bean.EvvirelProductOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cart business class.
 */

public class EvvirelCart {


	/**
	 * Set to the creation time in milliseconds by the no-arg constructor, or to the customer id
	 * plus the time by setCustId. It stays null when a restored JSON cart has no cartid key.
	 */
	private String cartId;
	private int numOfItems = 0;
	/**
	 * Running subtotal: addProduct adds price times quantity, and the value is saved and restored
	 * under the subtotal key.
	 */
	private Double totalPrice = 0.0;
	/**
	 * Only read and written through the original-price accessors; it is not saved to JSON.
	 */
	private Double OrigCartPrice = 0.0;
	/**
	 * Holds the result of the last getTotalPrice or getTotalCartPriceVal call; its getter does not
	 * recompute it.
	 */
	private Double payableAmount = 0.0;
	private Double totalShippingPrice = 0.0;
	/**
	 * Set by setDiscount and saved as discountvalue; the total methods subtract discountAmount,
	 * not this value.
	 */
	private Double discountValue = 0.0;
	private String discountType = "";
	private String discountCode = "";
	/**
	 * Subtracted from the subtotal when discountType is P or F; in this class it is only set when
	 * restored from the discounttotal key.
	 */
	private Double discountAmount = 0.0;

	private EvvirelContact recipient = null;
	private EvvirelContact sender = null;
	private  ArrayList<EvvirelProduct> products = new ArrayList<EvvirelProduct>();
	private EvvirelGreetingCard selectedGreetingCard = null;
	private Double redeemCreditAmount = 0.0;
	private Boolean isAllFreeLove = false;
	/**
	 * With the default of -1.0, any subtotal above -1 counts as over the threshold, so
	 * getTotalShippingPrice returns the summed product shipping. Neither this nor minShipping is
	 * saved to JSON.
	 */
	private Double minCartValueForFreeShipping = -1.0;
	/**
	 * Flat shipping charged when the subtotal is at or under the threshold and the cart has items;
	 * it stays -1.0 until set.
	 */
	private Double minShipping = -1.0;
	private String orderIdBeingSwapped = "";
	private Double swapDifference = 0.0;
	private double redeemVoucherAmount = 0.0;
	private String appliedVcCode = "";

	/**
	 * The id comes from the time in milliseconds, so two carts created in the same millisecond
	 * share an id.
	 */
	public EvvirelCart() {	
		this.cartId = String.valueOf(System.currentTimeMillis());
	}

	/**
	 * Restores a cart from the JSON string produced by toJSONString().
	 * @param JSONCart cart contents as a JSON formatted string; an empty string gives an empty cart
	 */
	public EvvirelCart(String JSONCart) {
		// An empty string skips parsing and leaves every field at its default, giving an empty
		// cart; this matches the empty string toJSONString returns when it fails. A null argument
		// throws on isEmpty.
		if(!JSONCart.isEmpty()){
			try {
				JSONObject cart = new JSONObject(JSONCart);
				// Each top-level scalar key is optional, and a missing key keeps the field's
				// default.
				if(cart.has("cartid")){
					this.cartId = cart.getString("cartid");
				}
				if(cart.has("subtotal")){
					this.totalPrice = cart.getDouble("subtotal");
				}
				if(cart.has("cartshippingvalue")){
					this.totalShippingPrice = cart.getDouble("cartshippingvalue");
				}
				if(cart.has("discounttotal")){
					this.discountAmount = cart.getDouble("discounttotal");
				}
				if(cart.has("discountvalue")){
					this.discountValue = cart.getDouble("discountvalue");
				}
				if(cart.has("orderIdBeingSwapped")){
					this.orderIdBeingSwapped = cart.getString("orderIdBeingSwapped");
				}
				if(cart.has("swapDifference")){
					this.swapDifference = cart.getDouble("swapDifference");
				}
				if(cart.has("discounttype")){
					this.discountType = cart.getString("discounttype");
				}
				if(cart.has("discountcode")){
					this.discountCode = cart.getString("discountcode");
				}
				if(cart.has("redeemcreditamount")){
					this.redeemCreditAmount = cart.getDouble("redeemcreditamount");
				}
				if(cart.has("redeemvoucheramount")){
					this.redeemVoucherAmount = cart.getDouble("redeemvoucheramount");
				}
				if(cart.has("isAllFreeLove")){
					this.isAllFreeLove = cart.getBoolean("isAllFreeLove");
				}

				// cart_items is required. If it or any required product key is missing, the
				// JSONException is caught below, the products parsed so far stay, and no
				// recipient, sender or card is restored.
				JSONArray cartItems = cart.getJSONArray("cart_items");
				int len = cartItems.length();
				for(int i = 0; i < len; i++){
					JSONObject product = cartItems.getJSONObject(i);
					String productId = product.getString("product_id");
					String productTitle = product.getString("product_title");
					String productImage = product.getString("product_image");
					Double productPrice = product.getDouble("product_price");
					String productCategId = product.getString("product_category_id");
					int productQuantity = product.getInt("product_quantity");
					// The item count is rebuilt as the sum of the saved quantities: two entries
					// with quantities 2 and 3 give 5.
					numOfItems += productQuantity;
					// Entries saved without is_free are treated as 0.
					int isFree = 0;
					if(product.has("is_free")){
						isFree = product.getInt("is_free");
					}
					EvvirelProduct ep = new EvvirelProduct(productId, productTitle, productImage, productPrice);
					ep.setProductQuantity(productQuantity);
					ep.setProductCategoryId(productCategId);
					ep.setIs_free(isFree);
					// Options are appended to the product's selected-options list in their saved
					// order.
					JSONArray productOptions = product.getJSONArray("product_options");
					for(int j = 0; j < productOptions.length(); j++){
						JSONObject option = productOptions.getJSONObject(j);
						String optionName = option.getString("optionName");
						String optionValueName = option.getString("optionValueName");
						int optionValueId = option.getInt("optionValueId");
						int optionType = option.getInt("optionType");
						// older carts may lack the option number; fall back to the option type
						int optionNumber = option.optInt("optionNumber", optionType);
						ep.getSelectedOptions().add(new EvvirelProductOptions(optionType, optionName, optionValueId, optionValueName, optionNumber));
					}
					products.add(ep);
				}

				// A recipient field that was null when saved has no key; it comes back as "".
				if(cart.has("recipient")){
					JSONObject rec = cart.getJSONObject("recipient");
					String name = rec.optString("recipient_name");
					String email = rec.optString("recipient_email");
					String type = rec.optString("recipient_type");
					String bday = rec.optString("recipient_bday");
					String phone = rec.optString("recipient_phone");
					String occasion = rec.optString("occasion");
					String id = rec.optString("recipient_id");
					String addr = rec.optString("street_address");
					String city = rec.optString("city");
					String postcode = rec.optString("postcode");
					String state = rec.optString("state");
					recipient = new EvvirelContact(id, name, email, type, bday, phone, occasion);
					recipient.setStreetAddress(addr);
					recipient.setCity(city);
					recipient.setPincode(postcode);
					recipient.setState(state);
					if(rec.has("landmark")){
						String landmark = rec.getString("landmark");
						recipient.setLandmark(landmark);
					}
				}

				// The sender is rebuilt from its name and id only, and its el id is set to the
				// same saved sender_id.
				if(cart.has("sender")){
					JSONObject sen = cart.getJSONObject("sender");
					Log.d("SENDER in cart", "SETTING sender="+sen.getString("sender_name"));
					sender = new EvvirelContact(sen.getString("sender_id"), sen.getString("sender_name"), "", "sender", "", "");
					sender.setElId(sen.getString("sender_id"));
				}

				// Every card key read here is required, so a missing one throws and ends restoring
				// through the catch.
				if(cart.has("card")){
					JSONObject gc = cart.getJSONObject("card");
					selectedGreetingCard = new EvvirelGreetingCard(gc.getInt("card_id"), gc.getInt("cat_id"), gc.getInt("template_id"), gc.getString("card_message"), gc.getInt("bgcolor"));
					selectedGreetingCard.setUserMessage(gc.getString("user_message"));
					selectedGreetingCard.setSelectedCategoryId(gc.getInt("sel_cat_id"));
					selectedGreetingCard.setSelectedCatPosition(gc.getInt("sel_cat_pos"));
					Log.d("CART", "HAVE CARD IN CART");
				}
			} catch (JSONException e) {
				// Failures are only logged, so the constructor still returns a partly filled cart.
				Log.d("EVVIREL CART", e.getMessage());
			}
		}
	}

	public void setTotalShippingPrice(double shippingPrice){
		this.totalShippingPrice = shippingPrice;
	}

	public Double getTotalCartPrice() {
		return totalPrice;
	}
	public void setTotalCartPrice(Double totalPrice) {
		this.totalPrice = totalPrice;
	}
	public Double getOriginalCartPrice() {
		return OrigCartPrice;
	}
	public void setOriginalCartPrice(Double originalCartPrice) {
		this.OrigCartPrice = originalCartPrice;
	}

	/**
	 * A null product is ignored. For quantity 2 at price 10.0 with shipping 1.5, this adds 20.0 to
	 * the subtotal, 3.0 to the shipping sum and 2 to the item count.
	 */
	public void addProduct(EvvirelProduct ep) {
		if (ep != null) {
			totalPrice += (ep.getProductQuantity() * ep.getProductPrice());	
			totalShippingPrice += (ep.getProductQuantity() * ep.getShippingPrice());
			numOfItems+=ep.getProductQuantity();
			products.add(ep);
			// Adding any non-free product clears the all-free flag; adding free products never
			// sets it back to true.
			if(ep.getIs_free()==0){
				isAllFreeLove = false;
			}
		} 
	}

	/*
	 * Method to empty cart.
	 */
	public void emptyCart() {
		// The sender, swap difference, all-free flag, original price, applied voucher code and
		// cart id are not reset here.
		this.numOfItems = 0;
		this.totalPrice = 0.0;
		this.totalShippingPrice = 0.0;
		this.discountValue = 0.0;
		this.discountType = "";
		this.discountCode = "";
		this.discountAmount = 0.0;
		this.totalShippingPrice = 0.0;
		this.recipient =null;
		this.products.clear();
		this.selectedGreetingCard =null;
		this.redeemCreditAmount = 0.0;
		this.redeemVoucherAmount = 0.0;
		orderIdBeingSwapped = "";
	}

	public Boolean getAllFreeLove() {
		return isAllFreeLove;
	}
	public Double getDiscount() {
		return discountValue;
	}
	public String getDiscountCode() {
		return discountCode;
	}

	public Double getMinCartValueForFreeShipping() {
		return minCartValueForFreeShipping;
	}
	
	public Double getMinShipping() {
		return minShipping;
	}
	
	public String getOrderIdBeingSwapped() {
		return orderIdBeingSwapped;
	}
	
	/**
	 * Returns the value stored by the last total calculation, so call getTotalPrice or
	 * getTotalCartPriceVal first to get a current figure.
	 */
	public Double getpayableAmount() {
		return payableAmount;
	}

	public ArrayList<EvvirelProduct> getProducts() {
		return products;
	}
	public int getQuantity() {
		return numOfItems;
	}
	public EvvirelContact getRecipient() {
		return recipient;
	}

	public Double getRedeemCreditAmount() {
		return redeemCreditAmount;
	}
	public EvvirelGreetingCard getSelectedGreetingCard() {
		return selectedGreetingCard;
	}
	public EvvirelContact getSender() {
		return sender;
	}

	public Double getSwapDifference() {
		return swapDifference;
	}
	/**
	 * Get the total cart price.
	 * @param applyDiscountAndRedemption flag to specify if discount and redemption to be taken into account
	 * @return the payable amount, including shipping
	 */
	public Double getTotalPrice(Boolean applyDiscountAndRedemption) {
		// discountType must not be null, since equals is called on it. Both P and F subtract
		// discountAmount and the voucher; only the last branch subtracts the redeem credit.
		// Example with subtotal 100, shipping 10, discountAmount 20, credit 5 and voucher 3: type
		// P gives 100-20+10-3 = 87, and an empty type gives 100+10-5-3 = 102.
		if(applyDiscountAndRedemption){
			if (discountType.equals("P")) {			
				payableAmount = (totalPrice - discountAmount) + getTotalShippingPrice() - redeemVoucherAmount ;
				return payableAmount;			
			}
			else if (discountType.equals("F")) {	
				payableAmount = totalPrice - discountAmount + getTotalShippingPrice() - redeemVoucherAmount ;
				return payableAmount;	

			}
			else {
				payableAmount = totalPrice + getTotalShippingPrice() - redeemCreditAmount - redeemVoucherAmount ;
				return payableAmount;	
			}
		}else{
			// Without discounts the result is the subtotal plus the shipping chosen by
			// getTotalShippingPrice, and it also overwrites payableAmount.
			payableAmount = totalPrice + getTotalShippingPrice();
			return payableAmount;	
		}
	}

	/**
	 * Uses the same branches as getTotalPrice, but the P and F cases still add shipping while the
	 * last two cases leave it out. With subtotal 100, credit 5, voucher 3 and an empty type it
	 * gives 92; with false it gives 100. It also overwrites payableAmount.
	 */
	public Double getTotalCartPriceVal(Boolean applyDiscountAndRedemption) {
		if(applyDiscountAndRedemption){
			if (discountType.equals("P")) {			
				payableAmount = (totalPrice - discountAmount) + getTotalShippingPrice() - redeemVoucherAmount ;
				return payableAmount;			
			}
			else if (discountType.equals("F")) {	
				payableAmount = totalPrice - discountAmount + getTotalShippingPrice() - redeemVoucherAmount ;
				return payableAmount;	

			}
			else {
				payableAmount = totalPrice -  redeemCreditAmount - redeemVoucherAmount ;
				return payableAmount;	
			}
		}else{
			payableAmount = totalPrice ;
			return payableAmount;	
		}
	}

	/**
	 * With threshold 50 and minShipping 5: a subtotal of 40 with 2 items returns 5; a subtotal of
	 * 60 returns the summed product shipping; an empty cart under the threshold returns 0.
	 */
	public Double getTotalShippingPrice() {	
		if(totalPrice>minCartValueForFreeShipping){
			return totalShippingPrice;
		}else{
			if(numOfItems==0){
				return 0.0;
			}
			else{
				return minShipping;
			}
		}
	}

	public double getRedeemVoucherAmount() {
		return redeemVoucherAmount;
	}


	/**
	 * pos must be a valid list index; otherwise ArrayList throws IndexOutOfBoundsException.
	 */
	public void removeProduct(int pos) {
		products.remove(pos);
		numOfItems--;
		// Emptying the list drops the discount type and value, so the total methods take their
		// no-discount branch; discountAmount and discountCode are kept.
		if(products.isEmpty()){
			this.discountType = "";
			this.discountValue = 0.0;
		}
	}

	public void setAllFreeLove(Boolean isFree){
		isAllFreeLove = isFree;
	}

	/**
	 * Replaces the id with the customer id, a colon and the current millisecond count, so for
	 * customer 42 the id starts with 42 followed by a colon.
	 */
	public void setCustId(String custId) {
		this.cartId = custId+":"+String.valueOf(System.currentTimeMillis());
	}

	/**
	 * type picks the branch in the total methods: P, F, or any other value. It must not be null,
	 * since those methods call equals on it.
	 */
	public void setDiscount(String type, Double amt) {
		this.discountType = type;
		this.discountValue = amt;
	}

	public void setDiscountCode(String code) {
		this.discountCode = code;
	}

	public void setMinCartValueForFreeShipping(Double value){
		this.minCartValueForFreeShipping = value;
	}
	
	public void setMinShipping(Double value){
		this.minShipping = value;
	}
	
	public void setOrderIdBeingSwapped(String oid) {
		this.orderIdBeingSwapped = oid;
	}

	public void setRecipient(EvvirelContact rcp) {
		this.recipient = rcp;
	}

	/**
	 * Credit is only subtracted when no P or F discount type is set. A null amount makes the total
	 * methods throw when the value is unboxed.
	 */
	public void setRedeemCreditAmount(Double amt) {
		this.redeemCreditAmount = amt;
	}

	public void setRedeemVoucherAmount(Double amt) {
		this.redeemVoucherAmount = amt;
	}

	public void setAppliedVcCode(String code){
		appliedVcCode = code;
	}

	public String getAppliedVcCode(){
		return appliedVcCode;
	}

	public void setSelectedGreetingCard(EvvirelGreetingCard card) {	
		if(card == null){
			Log.d("CART", "CARD IS BEING SET TO NULL");
		}
		this.selectedGreetingCard = card;
	}
	public void setSender(EvvirelContact sen) {
		this.sender = sen;
	}

	public void setSwapDifference(Double value) {
		this.swapDifference = value;
	}

	/**
	 * @return Cart contents as a JSON formatted string.
	 */
	public String toJSONString() {

		// Stays empty if building the JSON throws, and the string constructor reads an empty
		// string back as an empty cart.
		String jstr = "";
		try {
			JSONObject cart = new JSONObject();
			cart.put("cartid", cartId);
			if(recipient!=null){
				JSONObject rec = new JSONObject();
				rec.put("recipient_name", recipient.getName());
				rec.put("recipient_id", recipient.getId());
				rec.put("recipient_email", recipient.getEmail());
				rec.put("recipient_phone", recipient.getPhone());
				rec.put("recipient_type", recipient.getType());
				rec.put("recipient_bday", recipient.getBday());
				rec.put("street_address", recipient.getStreetAddress());
				rec.put("city", recipient.getCity());
				rec.put("postcode", recipient.getPincode());
				rec.put("state", recipient.getState());
				rec.put("occasion", recipient.getOccasion());
				rec.put("landmark", recipient.getLandmark());
				cart.put("recipient",rec);
			}

			if (sender!=null){
				JSONObject sen = new JSONObject();
				sen.put("sender_name", sender.getName());
				sen.put("sender_id", sender.getId());
				sen.put("sender_el_id", sender.getElId());
				cart.put("sender",sen);
			}
			cart.put("subtotal", this.totalPrice);
			cart.put("cartshippingvalue", this.totalShippingPrice);
			cart.put("discounttotal", this.discountAmount);
			cart.put("discountvalue",this.discountValue);
			cart.put("discounttype", this.discountType);
			// getTotalPrice(true) runs before payableAmount is written, so the saved payableAmount
			// matches total; the string constructor reads neither key back.
			cart.put("total", this.getTotalPrice(true));
			cart.put("payableAmount", this.payableAmount.toString());
			cart.put("discountcode", this.discountCode);
			cart.put("redeemcreditamount", this.redeemCreditAmount);
			cart.put("redeemvoucheramount", this.redeemVoucherAmount);
			cart.put("isAllFreeLove", isAllFreeLove);
			cart.put("orderIdBeingSwapped", orderIdBeingSwapped);
			cart.put("swapDifference", this.swapDifference);
			JSONArray prds = new JSONArray();	

			for (EvvirelProduct ep : products) {
				JSONObject product = new JSONObject();
				product.put("product_title", ep.getProductTitle());
				product.put("product_id", ep.getProductId());
				product.put("product_category_id", ep.getProductCategoryId());
				product.put("product_quantity", ep.getProductQuantity());
				product.put("product_price", ep.getProductPrice());
				product.put("product_image", ep.getProductImage());
				product.put("is_free", ep.getIs_free());
				// is_selected is written here, but the string constructor does not read it back.
				product.put("is_selected", ep.getIsSelected());
				JSONArray prdOptions = new JSONArray();	
				for(EvvirelProductOptions epo:ep.getSelectedOptions()){
					JSONObject productOption = new JSONObject();
					productOption.put("optionType", epo.getProductOptionType());
					productOption.put("optionName", epo.getProductOptionName());
					productOption.put("optionValueId", epo.getOptionValueId());
					productOption.put("optionValueName", epo.getOptionValueName());
					productOption.put("optionNumber", epo.getOptionNumber());
					prdOptions.put(productOption);
				}
				product.put("product_options", prdOptions);
				prds.put(product);
			}

			cart.put("cart_items", prds);
			if(selectedGreetingCard!=null)
			{
				JSONObject card = new JSONObject();
				card.put("card_id", this.selectedGreetingCard.getCardId());
				card.put("cat_id", this.selectedGreetingCard.getCatId());
				card.put("template_id",this.selectedGreetingCard.getTemplateId());
				card.put("bgcolor", this.selectedGreetingCard.getBackgroundColor());
				card.put("card_message", this.selectedGreetingCard.getCardMessage());
				card.put("user_message", this.selectedGreetingCard.getUserMessage());
				// hexcolor is saved, but the string constructor does not read it back.
				card.put("hexcolor", this.selectedGreetingCard.getHexcolor());
				card.put("sel_cat_pos", this.selectedGreetingCard.getSelectedCatPosition());
				card.put("sel_cat_id", this.selectedGreetingCard.getSelectedCategoryId());
				cart.put("card", card);
			}

			jstr = cart.toString();			
		} catch (Exception e) {
			// Errors are printed rather than rethrown, and the method returns whatever jstr holds,
			// the empty string when building failed.
			e.printStackTrace();
		}

		return jstr;
	}

	/**
	 * Writes only the products, with the same per-product keys as cart_items, as an array under
	 * swapped_product. Any failure is swallowed and gives an empty string.
	 */
	public String toProductJSONString() {

		String jstr = "";

		try{

			JSONObject sProduct = new JSONObject();	

			JSONArray prds = new JSONArray();	

			for (EvvirelProduct ep : products) {
				JSONObject product = new JSONObject();
				product.put("product_title", ep.getProductTitle());
				product.put("product_category_id", ep.getProductCategoryId());
				product.put("product_id", ep.getProductId());
				product.put("product_quantity", ep.getProductQuantity());
				product.put("product_price", ep.getProductPrice());
				product.put("product_image", ep.getProductImage());
				product.put("is_free", ep.getIs_free());
				product.put("is_selected", ep.getIsSelected());
				JSONArray prdOptions = new JSONArray();	
				for(EvvirelProductOptions epo:ep.getSelectedOptions()){
					JSONObject productOption = new JSONObject();
					productOption.put("optionType", epo.getProductOptionType());
					productOption.put("optionName", epo.getProductOptionName());
					productOption.put("optionValueId", epo.getOptionValueId());
					productOption.put("optionValueName", epo.getOptionValueName());
					productOption.put("optionNumber", epo.getOptionNumber());
					prdOptions.put(productOption);
				}

				product.put("product_options", prdOptions);
				prds.put(product);
			}

			Log.i("CartItem", "length = "+products.size());
			sProduct.put("swapped_product", prds);
			
			jstr = sProduct.toString();

		}catch(Exception ex){
			
		}
		return jstr;
	}
}
