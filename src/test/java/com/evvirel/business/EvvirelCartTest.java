/*
 * Exercises EvvirelCart's pricing and its JSON round trip. Products are added in code or parsed
 * from cart JSON, and the subtotal sums price times quantity. getTotalPrice adds shipping and
 * takes off redemptions, and a set discount type swaps the credits for the discount total.
 * toJSONString writes fields the JSON constructor reads back, so a cart built in code returns with
 * its items, options, contacts and greeting card.
 */
package com.evvirel.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.evvirel.bean.EvvirelContact;
import com.evvirel.bean.EvvirelGreetingCard;
import com.evvirel.bean.EvvirelProduct;
import com.evvirel.bean.EvvirelProductOptions;

@RunWith(RobolectricTestRunner.class)
public class EvvirelCartTest {

	/**
	 * Every test product gets category 12 so the round trip can check that the category survives.
	 */
	private static EvvirelProduct product(String id, double price, int quantity) {
		EvvirelProduct ep = new EvvirelProduct(id, "Gift " + id, "gift" + id + ".jpg", price);
		ep.setProductQuantity(quantity);
		ep.setProductCategoryId("12");
		return ep;
	}

	@Test
	public void addsProductsByQuantityAndTotalsWithShippingCreditsAndVoucher() {
		EvvirelCart cart = new EvvirelCart();
		cart.addProduct(product("1", 250.0, 2));
		cart.addProduct(product("2", 100.0, 1));
		// A null product is ignored, so the list stays at two.
		cart.addProduct(null);

		assertEquals(2, cart.getProducts().size());
		// Quantity sums the products' quantities, 2 + 1 = 3, and the subtotal sums price times
		// quantity, 250 × 2 + 100 × 1 = 600.
		assertEquals(3, cart.getQuantity());
		assertEquals(600.0, cart.getTotalCartPrice(), 0.001);

		cart.setTotalShippingPrice(50.0);
		cart.setRedeemCreditAmount(20.0);
		cart.setRedeemVoucherAmount(30.0);
		// Without redemptions the total is subtotal plus shipping: 600 + 50 = 650.
		assertEquals(650.0, cart.getTotalPrice(false), 0.001);
		// without a discount type, credits and voucher both come off
		assertEquals(600.0, cart.getTotalPrice(true), 0.001);
		// getpayableAmount gives the same figure as getTotalPrice(true): 600 + 50 − 20 − 30 = 600.
		assertEquals(600.0, cart.getpayableAmount(), 0.001);

		// at or below the free-shipping threshold the minimum shipping is charged instead
		cart.setMinCartValueForFreeShipping(600.0);
		cart.setMinShipping(80.0);
		// A subtotal of 600 is not above the 600 threshold, so the minimum shipping of 80 replaces
		// the 50: 600 + 80 = 680.
		assertEquals(680.0, cart.getTotalPrice(false), 0.001);
		cart.setMinCartValueForFreeShipping(599.0);
		// Once the 600 subtotal is above 599, the set shipping of 50 is charged again.
		assertEquals(650.0, cart.getTotalPrice(false), 0.001);
	}

	@Test
	public void aDiscountTakesThePlaceOfCredits() throws Exception {
		// Cart JSON with subtotal, shipping, a discount total and value of type P, a code, both
		// redemptions and one item of three at 200.
		String json = "{\"subtotal\":600.0,\"cartshippingvalue\":50.0,\"discounttotal\":60.0,\"discountvalue\":10.0,"
				+ "\"discounttype\":\"P\",\"discountcode\":\"TEN\",\"redeemcreditamount\":20.0,\"redeemvoucheramount\":30.0,"
				+ "\"cart_items\":[{\"product_id\":\"1\",\"product_title\":\"Rose\",\"product_image\":\"rose.jpg\","
				+ "\"product_price\":200.0,\"product_category_id\":\"12\",\"product_quantity\":3,\"product_options\":[]}]}";
		EvvirelCart cart = new EvvirelCart(json);
		assertEquals(3, cart.getQuantity());
		assertEquals("TEN", cart.getDiscountCode());
		// getDiscount returns discountvalue, 10, not the 60 that comes off the total.
		assertEquals(10.0, cart.getDiscount(), 0.001);
		// With type P the 20 of credits is dropped and the 60 discount total is taken instead,
		// while the 30 voucher still comes off: 600 − 60 + 50 − 30 = 560.
		assertEquals(600.0 - 60.0 + 50.0 - 30.0, cart.getTotalPrice(true), 0.001);

		// A flat discount of 60 lands on the same 560.
		cart.setDiscount("F", 60.0);
		assertEquals(560.0, cart.getTotalPrice(true), 0.001);
		// An empty type means no discount, so the credits come off again: 600 + 50 − 20 − 30 =
		// 600.
		cart.setDiscount("", 0.0);
		assertEquals(600.0 + 50.0 - 20.0 - 30.0, cart.getTotalPrice(true), 0.001);
	}

	@Test
	public void comesBackFromItsJsonWithItemsOptionsRecipientSenderAndCard() throws Exception {
		EvvirelCart cart = new EvvirelCart();
		EvvirelProduct rose = product("7", 199.5, 2);
		// The is_free flag is only carried through the JSON; this item's 199.5 × 2 still counts in
		// the totals below.
		rose.setIs_free(1);
		rose.getSelectedOptions().add(new EvvirelProductOptions(2, "Color", 14, "Red", 1));
		cart.addProduct(rose);
		cart.addProduct(product("8", 100.0, 1));
		cart.setTotalShippingPrice(40.0);
		EvvirelContact recipient = new EvvirelContact("r1", "Asha", "asha@example.com", "phone", "3-14", "9845012345", "Birthday");
		recipient.setStreetAddress("1 Hill Road");
		recipient.setCity("Pune");
		recipient.setPincode("411001");
		recipient.setState("MH");
		recipient.setLandmark("Temple");
		cart.setRecipient(recipient);
		cart.setSender(new EvvirelContact("s1", "Ravi", "", "sender", "", ""));
		EvvirelGreetingCard card = new EvvirelGreetingCard(3, 2, 5, "Happy birthday", -13421773);
		card.setUserMessage("With love");
		cart.setSelectedGreetingCard(card);

		String json = cart.toJSONString();
		JSONObject written = new JSONObject(json);
		// Written total: 199.5 × 2 + 100 + 40 shipping = 539. Nothing sets the all-free flag, so
		// it is written as false.
		assertEquals(539.0, written.getDouble("total"), 0.001);
		assertFalse(written.getBoolean("isAllFreeLove"));

		EvvirelCart back = new EvvirelCart(json);
		assertEquals(3, back.getQuantity());
		// Read back, the subtotal is 399 + 100 = 499, and the total adds the 40 shipping again.
		assertEquals(499.0, back.getTotalCartPrice(), 0.001);
		assertEquals(539.0, back.getTotalPrice(true), 0.001);
		assertEquals(2, back.getProducts().size());
		EvvirelProduct item = back.getProducts().get(0);
		assertEquals("7", item.getProductId());
		assertEquals("Gift 7", item.getProductTitle());
		assertEquals("gift7.jpg", item.getProductImage());
		assertEquals(199.5, item.getProductPrice(), 0.001);
		assertEquals("12", item.getProductCategoryId());
		assertEquals(2, item.getProductQuantity());
		assertEquals(1, item.getIs_free());
		EvvirelProductOptions option = item.getSelectedOptions().get(0);
		assertEquals("Color", option.getProductOptionName());
		assertEquals("Red", option.getOptionValueName());
		assertEquals(14, option.getOptionValueId());
		assertEquals("Asha", back.getRecipient().getName());
		assertEquals("411001", back.getRecipient().getPincode());
		assertEquals("Temple", back.getRecipient().getLandmark());
		assertEquals("Ravi", back.getSender().getName());
		assertEquals("With love", back.getSelectedGreetingCard().getUserMessage());
		assertEquals(-13421773, back.getSelectedGreetingCard().getBackgroundColor());
	}

	@Test
	public void anAllFreeCartWithARecipientsUnsetFieldComesBackWhole() {
		EvvirelCart cart = new EvvirelCart();
		EvvirelProduct hug = product("208", 0.0, 1);
		hug.setIs_free(1);
		cart.addProduct(hug);
		cart.setAllFreeLove(true);
		assertTrue(cart.getAllFreeLove());
		cart.setRecipient(new EvvirelContact("r1", "Asha", "asha@example.com", "phone", null, "9845012345", "Birthday"));
		cart.setSender(new EvvirelContact("s1", "Ravi", "", "sender", "", ""));
		cart.setSelectedGreetingCard(new EvvirelGreetingCard(3, 2, 5, "Happy birthday", -13421773));

		EvvirelCart back = new EvvirelCart(cart.toJSONString());
		assertTrue(back.getAllFreeLove());
		assertEquals("Asha", back.getRecipient().getName());
		// The recipient's null bday reads back as an empty string, and the rest of the cart still
		// parses.
		assertEquals("", back.getRecipient().getBday());
		assertEquals("Ravi", back.getSender().getName());
		assertEquals(3, back.getSelectedGreetingCard().getCardId());
	}

	@Test
	public void removingTheLastProductDropsTheDiscount() {
		EvvirelCart cart = new EvvirelCart();
		cart.addProduct(product("1", 100.0, 1));
		cart.addProduct(product("2", 50.0, 1));
		cart.setDiscount("P", 10.0);

		// Removing index 0 shifts the second product down, and the discount stays while any
		// product remains.
		cart.removeProduct(0);
		assertEquals("2", cart.getProducts().get(0).getProductId());
		assertEquals(10.0, cart.getDiscount(), 0.001);
		// Emptying the cart also zeroes the quantity and clears the discount.
		cart.removeProduct(0);
		assertTrue(cart.getProducts().isEmpty());
		assertEquals(0, cart.getQuantity());
		assertEquals(0.0, cart.getDiscount(), 0.001);
	}
}
